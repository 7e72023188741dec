/*
 * Checks SendMailHelper's dialog: yes starts a mail to send, neutral opens the FAQ page, and no
 * starts nothing.
 */
package com.norvano.syronor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import syronor.wws.goldendevil.MainActivity;
import syronor.wws.goldendevil.R;
import syronor.wws.goldendevil.Run;

@RunWith( RobolectricTestRunner.class )
public class SendMailHelperTest
{
    @Test
    public void inquiryMailsTheIdsAndVersionFaqOpensItsPageCancelOpensNothing() throws Exception
    {
        MainActivity game = Robolectric.setupActivity( MainActivity.class );
        SendMailHelper.open();
        assertEquals( game.getString( R.string.sm_dialog_body ), Run.press( DialogInterface.BUTTON_POSITIVE ) );
        Intent mail = shadowOf( game ).getNextStartedActivity();
        // The ID that the mail carries is the SYRONOR_UUID kept in the preferences named after the
        // package.
        String transactionID = game.getSharedPreferences( game.getPackageName(), 0 ).getString( "SYRONOR_UUID", null );
        assertEquals( Intent.ACTION_SENDTO, mail.getAction() );
        // The body is sm_mail_body filled with wws_goldendevil, that ID and sm_version for 1.0.
        assertEquals( game.getString( R.string.sm_mail_body, "wws_goldendevil", transactionID,
            game.getString( R.string.sm_version, "1.0" ) ), mail.getStringExtra( Intent.EXTRA_TEXT ) );

        SendMailHelper.open();
        Run.press( DialogInterface.BUTTON_POSITIVE );
        // A second inquiry carries the same ID, so the ID is kept between openings.
        assertTrue( shadowOf( game ).getNextStartedActivity().getStringExtra( Intent.EXTRA_TEXT ).contains( transactionID ) );

        SendMailHelper.open();
        Run.press( DialogInterface.BUTTON_NEUTRAL );
        Intent faq = shadowOf( game ).getNextStartedActivity();
        assertEquals( Intent.ACTION_VIEW, faq.getAction() );
        assertEquals( game.getString( R.string.sm_faq_url ), faq.getDataString() );

        SendMailHelper.open();
        Run.press( DialogInterface.BUTTON_NEGATIVE );
        // Cancel must leave no started activity; the earlier intents were already taken from the
        // queue, so the queue is empty here.
        assertNull( shadowOf( game ).getNextStartedActivity() );
    }
}
