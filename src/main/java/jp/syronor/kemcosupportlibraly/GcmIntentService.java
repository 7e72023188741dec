/*
 * Handles each intent passed on by GcmBroadcastReceiver on a worker thread. It reads the GCM
 * message type and the "message" and "title" extras. Only for a regular GCM message does it post a
 * notification, which opens the activity named in the app's "PlayMainActivity" manifest metadata.
 * Send errors and deleted-message notices fall through silently, and the receiver's wake lock is
 * released after the type check whether or not anything was posted.
 */
package jp.syronor.kemcosupportlibraly;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {
	/** デバッグ用タグ */
    static final String TAG = "GCMDemo";
    /**
     * A fixed id is passed to notify(), so each new message replaces the previous notification
     * instead of adding another.
     */
    public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;

    private NotificationManager mNotificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        String msg = intent.getStringExtra("message");
        String title = intent.getStringExtra("title");

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type. Only regular GCM
             * messages produce a notification; send errors and deleted
             * messages are ignored.
             **/
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {

                // msg and title were read before the type check and are null if the sender left
                // those extras out; they are passed on unchanged.
                sendNotification(msg,title);
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    
    /**
     * Any failure while building the notification is caught and ends the method with nothing
     * shown, such as missing metadata, an unknown class name or a failed package lookup.
     */
    private void sendNotification(String msg, String title) {
    	try{
    		ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        	// アプリのMain Activity取得
        	String mainActivity = appInfo.metaData.getString("PlayMainActivity");

    		// The second argument false loads the class without initializing it; the class is only
    		// needed as the explicit target of the tap intent.
    		Class<?> clazz = Class.forName(mainActivity,false,this.getClassLoader());
    		
    	// The icon is found by resource name at run time, so the host app must ship a drawable
    	// named ic_stat_notify_msg; getIdentifier returns 0 when it is absent.
    	int res_iconID = getResources().getIdentifier("ic_stat_notify_msg", "drawable", this.getPackageName());

    	mNotificationManager = (NotificationManager)this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, clazz), 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(res_iconID)
        .setContentTitle(title)
        .setContentText(msg);
        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    	}catch (Exception e) {
		}
    }
}
