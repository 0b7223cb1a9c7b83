/*
 * Stand-in for the Play Store's in-app billing service (version 3): not the store, which is a
 * host that can't be had here. A binder that answers the four calls the game makes from its own
 * catalogue and purchases. Its purchase screen answers unpaid; only a test's own call pays.
 */
package playstore;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlayStoreStandIn extends Binder
{
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    private final Context context;
    private int billingSupportedAnswer = 0;
    private final Map<String, JSONObject> catalogue = new LinkedHashMap<>();
    private final Set<String> openTokens = new HashSet<>();
    private boolean paid;
    private int orders;

    // item lists asked for prices, in order
    public final List<List<String>> askedItemLists = new ArrayList<>();
    // product, payload and package of the last buy intent
    public String boughtProduct;
    public String developerPayload;
    private String buyerPackage;
    // tokens consumed, in order
    public final List<String> consumedTokens = new ArrayList<>();

    public PlayStoreStandIn(Context context)
    {
        this.context = context;
    }

    public void answerBillingSupported(int responseCode)
    {
        billingSupportedAnswer = responseCode;
    }

    public void addItem(String productId, long priceMicros, String currencyCode) throws JSONException
    {
        catalogue.put(productId, new JSONObject().put("productId", productId)
                .put("price_amount_micros", priceMicros).put("price_currency_code", currencyCode));
    }

    // the buyer pays on the purchase screen
    public void pay()
    {
        paid = true;
    }

    // what the purchase screen hands back to the activity
    public int resultCode()
    {
        return paid ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
    }

    public Intent resultData() throws JSONException
    {
        Intent data = new Intent();
        if (!paid)
        {
            return data.putExtra("RESPONSE_CODE", 1);
        }
        orders++;
        String token = "token-" + orders + "-" + boughtProduct;
        openTokens.add(token);
        JSONObject purchase = new JSONObject().put("packageName", buyerPackage).put("orderId", "order-" + orders)
                .put("productId", boughtProduct).put("developerPayload", developerPayload).put("purchaseToken", token);
        // The signature is a hex string hash of the purchase JSON, not the Base64 RSA signature
        // the real store produces.
        return data.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase.toString())
                .putExtra("INAPP_DATA_SIGNATURE", Integer.toHexString(purchase.toString().hashCode()));
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
    {
        // Transaction code 4, which is getPurchases in the real billing service, is not answered
        // here and goes to the default Binder handling, so owned purchases can't be listed.
        if ((code < 1) || (code > 5) || (code == 4))
        {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        int apiVersion = data.readInt();
        String packageName = data.readString();
        reply.writeNoException();
        switch (code)
        {
            case 1:
                reply.writeInt(("inapp".equals(data.readString()) && (apiVersion == 3)) ? billingSupportedAnswer : 3);
                break;
            case 2:
                // The item type is read and ignored in this stub, and the API version is checked
                // only in isBillingSupported, unlike the real service.
                data.readString();
                Bundle asked = (data.readInt() != 0) ? Bundle.CREATOR.createFromParcel(data) : new Bundle();
                writeBundle(reply, skuDetails(asked.getStringArrayList("ITEM_ID_LIST")));
                break;
            case 3:
                boughtProduct = data.readString();
                data.readString();
                developerPayload = data.readString();
                buyerPackage = packageName;
                Bundle buy = new Bundle();
                buy.putInt("RESPONSE_CODE", 0);
                buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0,
                        new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
                writeBundle(reply, buy);
                break;
            default:
                String token = data.readString();
                if (openTokens.remove(token))
                {
                    consumedTokens.add(token);
                    reply.writeInt(0);
                } else
                {
                    reply.writeInt(8);
                }
        }
        return true;
    }

    private Bundle skuDetails(ArrayList<String> itemIds)
    {
        askedItemLists.add(itemIds);
        ArrayList<String> details = new ArrayList<>();
        for (String itemId : itemIds)
        {
            if (catalogue.containsKey(itemId))
            {
                details.add(catalogue.get(itemId).toString());
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    private static void writeBundle(Parcel reply, Bundle bundle)
    {
        reply.writeInt(1);
        bundle.writeToParcel(reply, 0);
    }
}
