/*
 * Talks to the Play in-app billing service over a bound AIDL interface: it binds, caches item
 * prices, starts a purchase flow, and validates and consumes the result. Connection state
 * (service, serviceConnected, billingSupported, bound) is written by BillingServiceConnection
 * callbacks, while the methods here read it and may block while waiting for bound. A price query
 * can be deferred through bindWithPendingSku and runs once the connection arrives.
 * handlePurchaseResult reports a numeric status and adds a readable trail to statusLog.
 */
package unnamed;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class BillingHelper
{
    // set once the billing service has connected
    public boolean billingSupported;
    // currency code packed from up to three letters
    public int currencyCode;
    // status log
    public String statusLog;
    // service connected (billingSupported and bind does not guarantue)
    public boolean serviceConnected;
    // bound billing service (null when not connected)
    public BillingService service;
    // prices per product id, in hundredths of the currency unit
    public Map<String, Integer> prices = new HashMap<>();
    // pending sku
    String pendingSku;
    // application package
    String packageName;
    // context reference
    public Context context;
    // activity reference
    public Activity activity;
    // set once the bind attempt has finished (connected or disconnected)
    public boolean bound;
    // service connection interface
    public ServiceConnection connection;
    // product id of the purchase flow last started (null when none)
    public String pendingRequest;

    /**
     * No binding happens here. Binding uses the application context, and the activity is only
     * needed to start the purchase intent.
     */
    public BillingHelper(Activity activity)
    {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        packageName = context.getPackageName();
        statusLog = "";
        currencyCode = 0;
        pendingSku = "";
        serviceConnected = false;
        billingSupported = false;
        service = null;
        connection = new BillingServiceConnection(this);
    }

    // get response code helper
    private int getResponseCode(Bundle bundle)
    {
        return toResponseCode(bundle.get("RESPONSE_CODE"));
    }

    // get response code helper
    private static int toResponseCode(Object obj)
    {
        // A missing RESPONSE_CODE counts as 0, which is treated as success throughout.
        if (obj == null)
        {
            return 0;
        }
        if (obj instanceof Integer)
        {
            return ((Integer) obj).intValue();
        }
        // The code may arrive as an Integer or a Long, and a Long is cast to int.
        if (obj instanceof Long)
        {
            return (int) ((Long) obj).longValue();
        } else
        {
            // Any other type maps to a fixed nonzero value, so callers treat it as a failure.
            return 0x75bcd15;
        }
    }

    // evaluates the result intent of a purchase flow
    public final PurchaseResult handlePurchaseResult(int requestCode, Intent data)
    {
        // expected developer payload
        String sObfu1 = "O";
        // Builds the expected developer payload one character at a time, each derived from
        // characters already appended; the purchase is accepted only if its developerPayload
        // equals the finished string.
        sObfu1 += (char) ((sObfu1.charAt(0) - 56 | 0x30) + 23);
        sObfu1 += (char) ((sObfu1.charAt(0) & 0x14 ^ 0x31) - 37 ^ 0x46);
        sObfu1 += (char) ((sObfu1.charAt(1) + 29 + 50 & 0x18) + 59);
        sObfu1 += (char) ((sObfu1.charAt(2) - 8 + 56 | 0x2c) - 94);
        sObfu1 += (char) (sObfu1.charAt(1) + 16 - 23);
        sObfu1 += (char) (sObfu1.charAt(3) & 2 ^ 0x5b);
        sObfu1 += (char) ((sObfu1.charAt(5) & 0x1b | 0x1e | 0x38) + 25);
        sObfu1 += (char) ((sObfu1.charAt(7) + 32 ^ 8) - 38);
        sObfu1 += (char) (sObfu1.charAt(4) + 46 - 38);
        sObfu1 += (char) (sObfu1.charAt(0) + 38 - 36);
        sObfu1 += (char) (((sObfu1.charAt(4) ^ 0x1b) & 0x3d) + 66);
        sObfu1 += (char) (sObfu1.charAt(5) + 45 & 0xd ^ 0x31 ^ 0x7e);
        sObfu1 += (char) ((sObfu1.charAt(2) ^ 0x35) + 10 - 29);
        sObfu1 += (char) (sObfu1.charAt(3) - 13 ^ 0x16);
        sObfu1 += (char) ((sObfu1.charAt(11) ^ 0x21 | 0x28) - 11 - 15);
        sObfu1 += (char) (sObfu1.charAt(10) + 49 + 43 + 11 - 119);
        sObfu1 += (char) ((sObfu1.charAt(6) | 7) & 0x32 ^ 0x40);
        sObfu1 += (char) (sObfu1.charAt(5) & 0xb ^ 0x40);
        sObfu1 += (char) (sObfu1.charAt(8) + 42 - 12 - 38 ^ 0xc);
        sObfu1 += (char) ((sObfu1.charAt(11) & 0x25 ^ 4 ^ 0x20) + 32);
        sObfu1 += (char) ((sObfu1.charAt(4) - 54 ^ 2) + 44);
        sObfu1 += (char) ((sObfu1.charAt(7) - 54 ^ 0x37) + 53);
        sObfu1 += (char) (sObfu1.charAt(7) + 2 ^ 0x19);
        sObfu1 += (char) (sObfu1.charAt(17) - 8 & 0x20 ^ 0xe ^ 0x5e);
        sObfu1 += (char) (sObfu1.charAt(10) ^ 0x17 ^ 0x3c ^ 0x3d);
        sObfu1 += (char) (sObfu1.charAt(1) + 21 - 19 - 3);
        sObfu1 += (char) (((sObfu1.charAt(20) ^ 0x17 | 0x26) & 0x2e) + 40);
        sObfu1 += (char) (sObfu1.charAt(26) + 33 ^ 0x27);
        sObfu1 += (char) ((sObfu1.charAt(0) ^ 0x26) - 60 + 59 - 30);
        sObfu1 += (char) (sObfu1.charAt(7) - 10 & 0x13 ^ 0x2d ^ 0x7a);
        sObfu1 += (char) (sObfu1.charAt(14) & 0x18 ^ 0xa ^ 0x52);

        // status starts at 0 (completed), and each failed check below returns early with its own
        // code, as listed in PurchaseResult.
        PurchaseResult result = new PurchaseResult(this);
        result.productId = "";
        result.status = 0; // ret is 0 for completed
        // The log is rebuilt on each call, so it describes only the latest purchase result.
        statusLog = "Market:GooglePlay v3\n";
        if (!serviceConnected)
        {
            result.status = 1; // market not available
            statusLog += "Status:" + result.status + "\n";
            return result;
        }
        // an invalid request?
        if (data == null)
        {
            result.status = 2; // no result come back from google market
            statusLog += "Status:" + result.status + "\n";
            return result;
        }
        // The value is compared with -1, which is Activity.RESULT_OK; any other value is reported
        // as a cancel.
        if (requestCode != -1)
        {
            result.status = 3; // user cancelled purchase
            statusLog += "Status:Cancelled\n";
            return result;
        }
        Bundle extras = data.getExtras();
        Object responseCodeObj = extras.get("RESPONSE_CODE");
        // An absent code also passes here, because toResponseCode maps null to 0.
        if (toResponseCode(responseCodeObj) != 0)
        {
            result.status = 4; // request failed
            statusLog += "Status:" + result.status + "\n";
            return result;
        }
        // read the returned purchase data and signature
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        if (purchaseData == null)
        {
            result.status = 5; // empty response
            statusLog += "Status:" + result.status + "\n";
            return result;
        }
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        if (signature == null)
        {
            result.status = 6; // no signature for valiation found
            statusLog += "Status:" + result.status + "\n";
            return result;
        }
        // parse the purchase data and consume the purchase
        try
        {
            JSONObject jsonObject = new JSONObject(purchaseData);
            statusLog += "App:" + jsonObject.optString("packageName") + "\n";
            statusLog += "OrderId:" + jsonObject.optString("orderId") + "\n";
            statusLog += "ProductID:" + jsonObject.optString("productId") + "\n";
            // is it incorrect app?
            String optPackageName = jsonObject.optString("packageName");
            // Purchase data issued for another package is rejected with status 10.
            if ((optPackageName == null) || !packageName.equals(optPackageName))
            {
                // bad package wrong cheater!
                result.status = 10;
                statusLog += "Status:" + result.status + "\n";
                return result;
            }
            // is it proper payload?
            String optPayload = jsonObject.optString("developerPayload");
            // A purchase whose payload differs from the string built above is rejected with status
            // 11.
            if ((optPayload == null) || !sObfu1.equals(optPayload))
            {
                // developer payload mismatch
                result.status = 11;
                statusLog += "Status:" + result.status + "\n";
                return result;
            }
            // get product id
            String productId = jsonObject.optString("productId");
            result.productId = productId;
            // product id required
            if ((productId == null) || (productId.length() == 0))
            {
                // product id missing wrong cheater!
                result.status = 7;
                statusLog += "Status:" + result.status + "\n";
                return result;
            } else if (!productId.equals("android.test.purchased") && ((signature == null) || (signature.length() == 0)))
            {
                // purchase without signature? wrong cheater!
                result.status = 12;
                statusLog += "Status:" + result.status + "\n";
                return result;
            }
            String purchaseToken = jsonObject.optString("purchaseToken");
            if ((purchaseToken == null) || (purchaseToken.length() == 0))
            {
                result.status = 13; // purchase token missing
                statusLog += "Status:" + result.status + "\n";
                return result;
            }

            // Consumes the purchase with API version 3, so the same item can be bought again; any
            // nonzero reply gives status 8.
            int consumeReponse = service.consumePurchase(3, packageName, purchaseToken);
            if (consumeReponse != 0)
            {
                result.status = 8; // consume failed
                statusLog += "Status:" + result.status + "\n";
                return result;
            }
        } catch (Exception e)
        {
            // Malformed JSON or a failing service call both end here as status 9.
            e.printStackTrace();
            result.status = 9; // parsing data failed
            statusLog += "Status:" + result.status + "\n";
            return result;
        }
        statusLog += "Status:Completed\n";
        return result;
    }

    // bind the service with given sku
    public final void bindWithPendingSku(boolean abortMainThread, String sSku)
    {
        // abortMainThread is not used. Binding does not wait, so the stored ids are queried later
        // from onServiceConnected.
        pendingSku = sSku;
        bindService(false);
    }

    // bind the billing service, optionally waiting for the connection
    private void bindService(boolean waitForConnection)
    {
        // An existing connection is reused. Otherwise bound is cleared, so the wait below ends
        // only on a fresh callback.
        if (serviceConnected && (service != null)) return;
        bound = false;
        Intent intentService = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intentService.setPackage("com.android.vending");
        // check if service is installed
        List<ResolveInfo> list = context.getPackageManager().queryIntentServices(intentService, 0);
        // When nothing answers the billing intent, the method returns without binding, and callers
        // then see no service.
        if (list.isEmpty())
        {
            return;
        }
        // service is installed, lets bind with it
        if (!context.bindService(intentService, connection, Context.BIND_AUTO_CREATE))
        {
            // A refused bind leaves the helper disconnected, and bound stays false because no
            // callback will arrive.
            service = null;
            serviceConnected = false;
            return;
        }
        if (waitForConnection)
        {
            // lets wait for the service to actually connect (at most 10 x 500 ms)
            int iLimit = 0;
            // Polls bound every 500 ms, at most 10 times (about 5 s), and returns whether or not
            // the connection arrived. The callback that sets bound is delivered on the main
            // thread.
            while (!bound && (iLimit < 10))
            {
                try
                {
                    Thread.sleep(500);
                    iLimit++;
                } catch (Exception e)
                {
                }
            }
        }
    }

    // convers a char sequence to a currency code (warning currency code can be at most 3 chars)
    private static int currencyCodeToInt(String cCode) {
        // Packs up to three letters, 8 bits each. For example, "usd" becomes 0x55, 0x53, 0x44,
        // giving 0x555344. Other characters are skipped, letters after the third are ignored, and
        // "EU" gives 0x4555.
        int iCode = 0;
        // read each character one by one, and bit shift them into iCode
        // only take the first 3 valid letter sequences of [A-Z]
        int iLettersRead = 0;
        for (int iReadPosition = 0; iReadPosition < cCode.length(); iReadPosition++)
        {
            int iRead = cCode.charAt(iReadPosition);
            if ((iRead>=65) && (iRead<=90)) // is capital character? (then read it)
            {
                iCode=(iCode<<8)|iRead;
                iLettersRead++;
                if (iLettersRead==3) return iCode;
                continue;
            }
            if ((iRead>=97) && (iRead<=122)) // is lowercase character? (then uppercase and read it)
            {
                // Subtracting 32 turns ASCII a–z into A–Z, so lowercase and uppercase codes pack
                // the same.
                iRead-=32;
                iCode=(iCode<<8)|iRead;
                iLettersRead++;
                if (iLettersRead==3) return iCode;
            }
        }
        return iCode;

    }

    // query the prices (google)
    public boolean queryItemPrices(String skusQuery)
    {
        // billingSupported is set only by onServiceConnected, so this returns false until one
        // connection has succeeded.
        if (!billingSupported) return false;
        // try to connect if not connected yet
        if (!serviceConnected) 		bindService(true);
        // still not connected? lets exit and try later in this case
        if ((service == null) || !serviceConnected) 	return false;
        try
        {
            // Ids are split on commas and trimmed, and empty entries are dropped, so a trailing
            // comma is harmless.
            String query[]=skusQuery.split(",");
            ArrayList<String> skuList = new ArrayList<>();
            for (int iIndex = 0; iIndex<query.length; iIndex++) {
                String sQueryItem=query[iIndex];
                sQueryItem=sQueryItem.trim();
                if (sQueryItem.length()>0) skuList.add(sQueryItem);
            }
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("ITEM_ID_LIST", skuList);
            // Asks the service for in-app item details with API version 3; a nonzero response code
            // returns false and leaves the cache as it was.
            Bundle skuDetails = service.getSkuDetails(3, packageName, "inapp", bundle);
            if (getResponseCode(skuDetails) != 0) return false;
            ArrayList responseList = skuDetails.getStringArrayList("DETAILS_LIST");
            Iterator iterator = responseList.iterator();
            while (iterator.hasNext())
            {
                String detailStr = iterator.next().toString();
                JSONObject json = new JSONObject(detailStr);
                String sku = json.getString("productId");
                String priceMicros = json.getString("price_amount_micros");
                String currencyCodeStr = json.getString("price_currency_code");
                int currencyCodeInt=currencyCodeToInt(currencyCodeStr);
                // Only a nonzero code replaces currencyCode, so when several items are returned,
                // the last valid currency wins.
                if (currencyCodeInt>0) currencyCode=currencyCodeInt;
                try {
                    // Dividing micros by 10000 gives hundredths, so 1990000 micros is stored as
                    // 199; an amount that cannot be parsed is stored as 0.
                    int price=(int) (Long.parseLong(priceMicros) / 10000L);
                    prices.put(sku, price);
                }
                catch (Exception e) {
                    prices.put(sku, 0);
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            // Prices already put into the map before the failure stay cached.
            return false; // fetch failed
        }
        return true;
    }

    // purchase result intent will end up in onActivityResult of activity
    public final boolean launchPurchaseFlow(String itemId, String uniquePayload)
    {
        // Cleared so that a stale log from an earlier purchase is not read after this launch.
        statusLog = "";
        if (!billingSupported) return false;
        // try to connect if not connected yet
        if (!serviceConnected) bindService(true);
        // still not connected? lets exit and try later in this case
        if ((service == null) || !serviceConnected) return false;
        try
        {
            // uniquePayload is passed to the service unchanged as the developer payload for this
            // purchase.
            Bundle buyIntentBundle = service.getBuyIntent(3, packageName, itemId, "inapp", uniquePayload);
            if (getResponseCode(buyIntentBundle) != 0) return false;
            PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
            // The result comes back to the activity's onActivityResult under this request code,
            // with an empty fill-in intent and no flags.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 13579246, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
            // Recorded only after the flow has launched, so a failed launch leaves the previous
            // value.
            pendingRequest = itemId;
        } catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

}
