/*
 * Runs the game's Cocos2d-x activity and passes its lifecycle to the helpers. Creation sets up
 * achievements, and GCM with the sender ID from resources. Start and stop bound the analytics
 * session, resume lets backup and billing pick up again, and activity results go to the
 * achievement helper.
 */
package syronor.wws.goldendevil;

import android.content.Intent;
import android.os.Bundle;

import com.norvano.achievement.AchievementHelper;
import com.norvano.google.GoogleAnalyticsHelper;
import com.norvano.syronor.CloudBackupHelper;
import com.norvano.syronor.GCMHandler;
import com.norvano.syronor.SyronorBillingHandler;

import org.cocos2dx.lib.Cocos2dxActivity;

public class MainActivity extends Cocos2dxActivity
{
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        // Every hook calls super first, so the Cocos2d-x base has done its part before a helper
        // runs.
        super.onCreate( savedInstanceState );
        AchievementHelper.init( this );
        GCMHandler.init( this, getString( R.string.gcm_sender_id ) );
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        GoogleAnalyticsHelper.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        GoogleAnalyticsHelper.onStop();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        CloudBackupHelper.onResumeFromActivity();
        SyronorBillingHandler.onResumeFromActivity();
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );
        AchievementHelper.onActivityResult( this, requestCode, resultCode, data );
    }
}
