/*
 * Checks that GcmIntentService posts a notification for a received message and none for deleted
 * messages. Once the main looper has run, a broadcast of the receive action leaves a started
 * service intent, which the test hands to onHandleIntent directly.
 */
package jp.syronor.kemcosupportlibraly;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import syronor.wws.goldendevil.MainActivity;
import syronor.wws.goldendevil.R;

@RunWith( RobolectricTestRunner.class )
public class GcmIntentServiceTest
{
    @Test
    public void aMessagePostsItsNotificationAndDeletedMessagesPostNothing()
    {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService( Context.NOTIFICATION_SERVICE );
        GcmIntentService service = Robolectric.buildService( GcmIntentService.class ).create().get();
        service.onHandleIntent( new Intent( "com.google.android.c2dm.intent.RECEIVE" ).putExtra( "message_type", "deleted_messages" ) );
        // A deleted_messages intent must post no notification.
        assertTrue( shadowOf( notifications ).getAllNotifications().isEmpty() );

        app.sendOrderedBroadcast( new Intent( "com.google.android.c2dm.intent.RECEIVE" )
            .putExtra( "title", "Golden Devil" ).putExtra( "message", "Stage 5 is open" ), null );
        // Runs the receiver, which queues the service start that is read below.
        ShadowLooper.idleMainLooper();
        service.onHandleIntent( shadowOf( app ).getNextStartedService() );

        // The notification is looked up by the service's own NOTIFICATION_ID.
        Notification posted = shadowOf( notifications ).getNotification( GcmIntentService.NOTIFICATION_ID );
        assertEquals( "Golden Devil", shadowOf( posted ).getContentTitle() );
        assertEquals( "Stage 5 is open", shadowOf( posted ).getContentText() );
        assertEquals( R.drawable.ic_stat_notify_msg, posted.getSmallIcon().getResId() );
        // The notification's icon is ic_stat_notify_msg, and tapping it opens MainActivity.
        assertEquals( MainActivity.class.getName(), shadowOf( posted.contentIntent ).getSavedIntent().getComponent().getClassName() );
    }
}
