/*
 * Declares the four billing calls that BillingServiceStub's proxy turns into binder transactions.
 * Every call leads with the API version and the package name, and a failed remote call surfaces as
 * RemoteException.
 */
package unnamed;

import android.os.Bundle;
import android.os.RemoteException;

// the Play Store's in-app billing service (version 3), as BillingHelper calls it
public interface BillingService
{
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;
}
