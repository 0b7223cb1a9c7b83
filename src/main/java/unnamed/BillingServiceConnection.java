/*
 * Receives bind callbacks for BillingHelper and writes its connection fields. On connect it checks
 * in-app billing support with API version 3, marks the helper connected, sets bound so any waiting
 * bind returns, and runs the price query deferred in pendingSku.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class BillingServiceConnection implements ServiceConnection
{

    private BillingHelper helper;

    BillingServiceConnection(BillingHelper helper)
    {
        this.helper = helper;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder iService)
    {
        try
        {
            helper.service = BillingServiceStub.asInterface(iService);
            // A nonzero support reply makes the service unusable, but bound is still set so that a
            // waiting bindService stops polling.
            if (helper.service.isBillingSupported(3, helper.packageName, "inapp") != 0)
            {
                helper.serviceConnected = false;
                helper.service = null;
                helper.bound = true;
                return;
            }
            helper.billingSupported = true;
            helper.serviceConnected = true;
            helper.bound = true;
            // query prices that were requested before the service was connected
            String skuQuery=helper.pendingSku;
            // Cleared before the query runs, so a later reconnect does not repeat the same ids.
            helper.pendingSku = "";
            if ((skuQuery.length()>0) && (helper.service!=null)) {
                helper.queryItemPrices(skuQuery);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            helper.serviceConnected = false;
            helper.service = null;
            helper.bound = true;
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        helper.serviceConnected = false;
        helper.service = null;
        // A lost connection drops the service, and the next query or purchase binds again.
        helper.bound = true;
    }

}
