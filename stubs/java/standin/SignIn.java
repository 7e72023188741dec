/*
 * Stand-in for the sign-in service, which is not rebuilt: the signed-in account is the device's
 * first Google account (under Robolectric, one that the run adds to the AccountManager), none when
 * the device has none.
 */
package standin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class SignIn
{
    public static String account( Context context )
    {
        Account[] accounts = AccountManager.get( context ).getAccountsByType( "com.google" );
        return ( accounts.length > 0 ) ? accounts[ 0 ].name : null;
    }
}
