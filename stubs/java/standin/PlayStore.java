/*
 * Stand-in for Play billing (the store), which is not rebuilt: it answers unpaid, so a purchase
 * ends unpaid and nothing is owned. Only a test's own call to pay() makes the next purchase of a
 * product paid; the store then owns it and gives its signed data and signature.
 */
package standin;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class PlayStore
{
    public static class Purchase
    {
        public final String productId;
        public final String signedData;
        public final String signature;

        Purchase( String productId, String signedData, String signature )
        {
            this.productId = productId;
            this.signedData = signedData;
            this.signature = signature;
        }
    }

    private static final Set<String> sPaying = Collections.synchronizedSet( new HashSet<String>() );
    private static final List<Purchase> sOwned = Collections.synchronizedList( new ArrayList<Purchase>() );

    /** A test's call: the player pays for the next purchase of the product. */
    public static void pay( String productId )
    {
        sPaying.add( productId );
    }

    /** A test's call: a store where nothing is owned or paid for. */
    public static void reset()
    {
        sPaying.clear();
        sOwned.clear();
    }

    /** The paid purchase, or null when it ends unpaid. */
    public static Purchase purchase( Context context, String productId )
    {
        if( !sPaying.remove( productId ) )
        {
            return null;
        }
        String signedData = "{\"orderId\":\"" + UUID.randomUUID() + "\",\"packageName\":\"" + context.getPackageName()
            + "\",\"productId\":\"" + productId + "\",\"purchaseTime\":" + System.currentTimeMillis() + "}";
        Purchase purchase = new Purchase( productId, signedData, UUID.randomUUID().toString() );
        sOwned.add( purchase );
        return purchase;
    }

    public static List<Purchase> owned()
    {
        synchronized( sOwned )
        {
            return new ArrayList<Purchase>( sOwned );
        }
    }

    /** Whether the store sold this purchase: the verification server's question. */
    public static boolean holds( String signedData, String signature )
    {
        for( Purchase purchase : owned() )
        {
            if( purchase.signedData.equals( signedData ) && purchase.signature.equals( signature ) )
            {
                return true;
            }
        }
        return false;
    }
}
