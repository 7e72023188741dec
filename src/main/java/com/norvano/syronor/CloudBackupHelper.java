/*
 * Bridges a cloud save-backup library to the game's native save data. init builds one callback
 * object, then on the UI thread starts the library with the current save version. Through that
 * object the library asks native code to restore, export or clear save data, and it reports
 * finish. The start methods post library calls to the UI thread and raise sCloudBackupCalled.
 * onResumeFromActivity uses that flag to send native code a finish signal when the user returns
 * and the library has not already reported one.
 */
package com.norvano.syronor;

import android.app.Activity;

import java.nio.ByteBuffer;

import jp.syronor.backup.CloudBackup;
import jp.syronor.backup.CloudBackupInterface;

import org.cocos2dx.lib.Cocos2dxHelper;

public class CloudBackupHelper
{
    /**
     * Guards every entry point. Once set it is never cleared, so init runs its body only once per
     * process.
     */
    private static boolean sInitialized = false;
    /**
     * True while a library operation is pending a finish report. Posted Runnables set it. The
     * library's onFinish and onResumeFromActivity clear it, each before calling native onFinish.
     */
    private static boolean sCloudBackupCalled = false;
    /**
     * Created once and reused by every later library call, so all callbacks reach the same
     * handlers.
     */
    private static CloudBackupInterface sCloudBackupInterface;

    //================================================================
    public static boolean init()
    {
        boolean success = false;

        if( !sInitialized )
        {
            sCloudBackupCalled = false;

            final Activity activity = Cocos2dxHelper.getActivity();
            if( activity != null )
            {
                success = true;

                if( sCloudBackupInterface == null )
                {
                    sCloudBackupInterface = new CloudBackupInterface()
                    {
                        //クラウド復旧リクエスト
                        public void requestDownload( byte[] dataIn, String versionIn )
                        {
                            // Restores only data whose version, parsed as an integer, is no newer
                            // than the local save version. For example, cloud "3" against local
                            // "5" restores, while cloud "6" against local "5" is ignored silently
                            // with no completion sent. A version string that is not an integer
                            // makes parseInt throw NumberFormatException.
                            if( Integer.parseInt( versionIn ) <= Integer.parseInt( CloudBackup.getSaveDataVersion( activity ) ) )
                            {
                                // A direct buffer is used because it is handed to native code.
                                // After put, its position is at the end of the data.
                                final ByteBuffer byteBuffer = ByteBuffer.allocateDirect( dataIn.length );
                                if( byteBuffer != null )
                                {
                                    byteBuffer.put( dataIn );

                                    if( restoreSaveDataFromByteBuffer( byteBuffer ) )
                                    {
                                        activity.runOnUiThread( new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                // Completion is committed only when native restore
                                                // reports success. A failed restore leaves the
                                                // download uncommitted.
                                                byteBuffer.position( 0 );
                                                CloudBackup.commitDownloadCompletion( activity );
                                            }
                                        } );
                                    }
                                }
                            }
                        }

                        //機種変更用クラウドバックアップリクエスト
                        public void requestDeviceChangeUpload()
                        {
                            // Native code supplies the save as a buffer. The whole capacity, read
                            // from position 0, is copied into an array so the library gets plain
                            // bytes on the UI thread.
                            ByteBuffer byteBuffer = getByteBufferFromSaveData();
                            if( byteBuffer != null )
                            {
                                final byte[] bytes = new byte[ byteBuffer.capacity() ];
                                byteBuffer.position( 0 );
                                byteBuffer.get( bytes, 0, byteBuffer.capacity() );

                                activity.runOnUiThread( new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        CloudBackup.startUploadDeviceChangeSave( bytes, activity, sCloudBackupInterface );
                                    }
                                } );
                            }
                        }

                        //クラウド全削除リクエスト
                        public void requestClearAllData()
                        {
                            // The clear-all request is acknowledged to the library only after
                            // native code has cleared the save successfully.
                            if( clearSaveData() )
                            {
                                activity.runOnUiThread( new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        CloudBackup.commitUploadCompletion( activity );
                                    }
                                } );
                            }
                        }

                        //バックアップ用プロセス終了通知
                        public void onFinish()
                        {
                            // The flag is cleared before native code is told, so a later
                            // onResumeFromActivity does not report this finish a second time.
                            sCloudBackupCalled = false;
                            CloudBackupHelper.onFinish();
                        }
                    };
                }

                // Set before the UI-thread start runs, so calls that arrive meanwhile already pass
                // the initialized check.
                sInitialized = true;

                activity.runOnUiThread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        sCloudBackupCalled = true;
                        // getSaveDataCurrentVersion is called on the UI thread when this runs, not
                        // when init was called.
                        CloudBackup.init( activity, sCloudBackupInterface, getSaveDataCurrentVersion() );
                    }
                } );
            }
        }

        return success;
    }

    //================================================================
    public static boolean isLogin()
    {
        if( sInitialized )
        {
            Activity activity = Cocos2dxHelper.getActivity();
            if( activity != null )
            {
                // Unlike the start methods, this queries the library directly on the caller's
                // thread.
                return CloudBackup.isLogin( activity );
            }
        }

        return false;
    }

    //================================================================
    public static boolean startLogin()
    {
        if( sInitialized )
        {
            final Activity activity = Cocos2dxHelper.getActivity();
            if( activity != null && sCloudBackupInterface != null )
            {
                activity.runOnUiThread( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            sCloudBackupCalled = true;
                            CloudBackup.startLogin( activity, sCloudBackupInterface );
                        }
                    } );
                // true means only that the login request was posted. The outcome arrives later
                // through the callback object.
                return true;
            }
        }

        return false;
    }

    //================================================================
    public static boolean startShowLoginStatus()
    {
        if( sInitialized )
        {
            final Activity activity = Cocos2dxHelper.getActivity();
            if( activity != null && sCloudBackupInterface != null )
            {
                activity.runOnUiThread( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            sCloudBackupCalled = true;
                            CloudBackup.startShowLoginStatus( activity, sCloudBackupInterface );
                        }
                    } );
                return true;
            }
        }

        return false;
    }

    //================================================================
    public static boolean startUploadNormalSave()
    {
        boolean success = false;

        if( sInitialized )
        {
            final Activity activity = Cocos2dxHelper.getActivity();
            if( activity != null && sCloudBackupInterface != null )
            {
                // The save is read on the calling thread, so the upload carries the data as it was
                // at this moment, even though the upload starts later on the UI thread. If native
                // code returns null, nothing is posted and the result is false.
                ByteBuffer byteBuffer = getByteBufferFromSaveData();
                if( byteBuffer != null )
                {
                    final byte[] bytes = new byte[ byteBuffer.capacity() ];
                    byteBuffer.position( 0 );
                    byteBuffer.get( bytes, 0, byteBuffer.capacity() );

                    activity.runOnUiThread( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                sCloudBackupCalled = true;
                                CloudBackup.startUploadNormalSave( bytes, activity, sCloudBackupInterface );
                            }
                        } );

                    success = true;
                }
            }
        }

        return success;
    }

    //================================================================
    public static void onResumeFromActivity()
    {
        // Returning from the library's screens with an operation still flagged is treated as that
        // operation ending. The flag is cleared first so a second resume does not repeat the call.
        if( sInitialized && sCloudBackupCalled )
        {
            sCloudBackupCalled = false;
            onFinish();
        }
    }

    //================================================================
    public static native boolean clearSaveData();
    public static native boolean restoreSaveDataFromByteBuffer( ByteBuffer byteBuffer );
    public static native ByteBuffer getByteBufferFromSaveData();
    public static native String getSaveDataCurrentVersion();
    public static native void onFinish();
}
