/*
 * Opens a support-mail screen on the UI thread. It passes the app ID from the manifest meta-data
 * and an ID taken from stored purchase data, so the message can be matched to this install.
 */
package com.norvano.syronor;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import jp.syronor.billing.gplay.inapp.savePreData;
import jp.syronor.sendmail.SendMail;

import org.cocos2dx.lib.Cocos2dxHelper;

public class SendMailHelper
{
    public static void open()
    {
        final Activity activity = Cocos2dxHelper.getActivity();
        if( activity != null )
        {
            activity.runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    // Stays empty if the lookup fails for any reason, including a missing
                    // meta-data bundle. The exception is swallowed so the mail screen still opens.
                    String appID = "";

                    try
                    {
                        PackageManager pm = activity.getPackageManager();
                        ApplicationInfo appInfo = pm.getApplicationInfo( activity.getPackageName(), PackageManager.GET_META_DATA );
                        Bundle metaData = appInfo.metaData;
                        appID = metaData.getString( "appID" );
                    }
                    catch( Exception e )
                    {
                    }

                    // resUuid on the stored purchase data is passed to the mail screen as the
                    // transaction ID.
                    savePreData pre_data = new savePreData( activity, activity.getPackageName() );
                    String transactionID = pre_data.resUuid();

                    SendMail.otoiawase( activity, appID, transactionID );
                }
            } );
        }
    }
}
