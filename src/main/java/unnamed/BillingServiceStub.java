/*
 * Turns BillingService calls into binder transactions. asInterface returns the object itself when
 * the binder is in-process, and otherwise wraps the binder in Proxy. Each Proxy method starts a
 * parcel with request, appends its own arguments, sends it under a fixed transaction code through
 * transact, then reads the reply with readInt or readBundle. The parcel carries no field names, so
 * argument order and codes must match the service's interface exactly. Parcels are pooled:
 * transact always recycles the request, and the reader recycles the reply.
 */
package unnamed;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

// reaches the Play Store's in-app billing service through its binder
public final class BillingServiceStub
{
    static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    // the local object when the binder holds one, else a proxy over the binder
    public static BillingService asInterface(IBinder binder)
    {
        if (binder == null)
        {
            return null;
        }
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        // A local interface that is not a BillingService is not cast; it falls through to the
        // proxy.
        if (local instanceof BillingService)
        {
            return (BillingService) local;
        }
        return new Proxy(binder);
    }

    private static final class Proxy implements BillingService
    {
        private final IBinder remote;

        Proxy(IBinder remote)
        {
            this.remote = remote;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException
        {
            Parcel data = request(apiVersion, packageName);
            data.writeString(type);
            return readInt(transact(1, data));
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException
        {
            Parcel data = request(apiVersion, packageName);
            data.writeString(type);
            writeBundle(data, skusBundle);
            return readBundle(transact(2, data));
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException
        {
            Parcel data = request(apiVersion, packageName);
            data.writeString(sku);
            data.writeString(type);
            data.writeString(developerPayload);
            return readBundle(transact(3, data));
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException
        {
            Parcel data = request(apiVersion, packageName);
            data.writeString(purchaseToken);
            return readInt(transact(5, data));
        }

        /**
         * Every request opens with the interface token, which the receiving binder checks against
         * DESCRIPTOR, then the API version and package name, in the order all four calls share.
         */
        private static Parcel request(int apiVersion, String packageName)
        {
            Parcel data = Parcel.obtain();
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(apiVersion);
            data.writeString(packageName);
            return data;
        }

        // sends the call and returns the reply past its exception header
        private Parcel transact(int code, Parcel data) throws RemoteException
        {
            Parcel reply = Parcel.obtain();
            try
            {
                // Flags 0 make this a blocking call; the reply is filled when it returns.
                remote.transact(code, data, reply, 0);
                // Rethrows an exception the service wrote at the head of the reply, and leaves the
                // read position at the result.
                reply.readException();
                return reply;
            } catch (RuntimeException | RemoteException e)
            {
                reply.recycle();
                throw e;
            } finally
            {
                data.recycle();
            }
        }

        /**
         * A leading 0 marks a null bundle and a 1 a present one, the same flag that readBundle
         * expects in the reply.
         */
        private static void writeBundle(Parcel data, Bundle bundle)
        {
            if (bundle == null)
            {
                data.writeInt(0);
                return;
            }
            data.writeInt(1);
            bundle.writeToParcel(data, 0);
        }

        private static int readInt(Parcel reply)
        {
            int result = reply.readInt();
            reply.recycle();
            return result;
        }

        private static Bundle readBundle(Parcel reply)
        {
            Bundle bundle = (reply.readInt() != 0) ? Bundle.CREATOR.createFromParcel(reply) : null;
            reply.recycle();
            return bundle;
        }
    }
}
