/*
 * Stand-in for Google Cloud Messaging in Play services (play-services-gcm is not served, and the
 * service is not here): registration gives the app an id of its own, and fails as GCM does where
 * Play services can't be reached; message types are read as GCM delivers them.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleCloudMessaging
{
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private final Context mContext;

    private GoogleCloudMessaging( Context context )
    {
        mContext = context;
    }

    public static GoogleCloudMessaging getInstance( Context context )
    {
        return new GoogleCloudMessaging( context.getApplicationContext() );
    }

    /** The same id each time for the same app and senders. */
    public String register( String... senderIds ) throws IOException
    {
        if( senderIds == null || senderIds.length == 0 )
        {
            throw new IllegalArgumentException( "No senderIds" );
        }
        if( GooglePlayServicesUtil.isGooglePlayServicesAvailable( mContext ) != ConnectionResult.SUCCESS )
        {
            throw new IOException( "SERVICE_NOT_AVAILABLE" );
        }
        String app = mContext.getPackageName() + ":" + TextUtils.join( ",", senderIds );
        return UUID.nameUUIDFromBytes( app.getBytes( StandardCharsets.UTF_8 ) ).toString().replace( "-", "" );
    }

    /** Null for an intent that is no GCM message. */
    public String getMessageType( Intent intent )
    {
        if( !"com.google.android.c2dm.intent.RECEIVE".equals( intent.getAction() ) )
        {
            return null;
        }
        String type = intent.getStringExtra( "message_type" );
        return ( type != null ) ? type : MESSAGE_TYPE_MESSAGE;
    }
}
