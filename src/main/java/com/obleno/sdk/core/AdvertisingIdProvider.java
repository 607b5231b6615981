/*
 * Produces a listener identifier for the SDK by asking the Google Play services advertising-id
 * service over a raw Binder connection, and falls back to a random UUID. getListenerId caches its
 * result in a static field, while isLimitAdTrackingEnabled binds again on every call. Both lookups
 * bind, block for the binder, make one transaction through AdvertisingIdProxy and unbind, so they
 * must run off the main thread.
 */
package com.obleno.sdk.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

class AdvertisingIdProvider {

    private static volatile String listenerId = null;

    /**
     * The main-thread check matters because waitForBinder blocks until onServiceConnected runs,
     * and Android delivers that callback on the main thread, so waiting there would never return.
     */
    public synchronized static String getListenerId(Context context) {

        //We cannot do blocking I/O on the main thread
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new IllegalStateException("Cannot be called from the main thread");

        // Because the UUID fallback is cached too, once any id is stored the advertising service
        // is not asked again.
        if (listenerId != null)
            return listenerId;

        if (context == null) {
            Logger.log(LoggingBehavior.ERRORS, "ListenerId", "OpenHLS context not set, can't generate listenerId");
            // Returns null here without caching anything, so a later call that has a context can
            // still produce an id.
            return listenerId;
        }

        // fetchAdvertisingId yields null when the Play Store package is absent, binding fails,
        // tracking is limited or the remote call throws; each of those cases ends in the UUID
        // below.
        listenerId = fetchAdvertisingId(context);
        if (listenerId != null) {
            Logger.log(LoggingBehavior.INFORMATIONAL, "ListenerId", String.format("got advertising id: %s", listenerId));
            return listenerId;
        }

        listenerId = UUID.randomUUID().toString();
        Logger.log(LoggingBehavior.INFORMATIONAL, "ListenerId", String.format("got UUID from randomUUID: %s", listenerId));
        return listenerId;
    }

    public synchronized static boolean isLimitAdTrackingEnabled(Context context) {
        //We cannot do blocking I/O on the main thread
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new IllegalStateException("Cannot be called from the main thread");

        //Make sure the Play Store is installed on this device
        try {
            // getPackageInfo throws when the package is not installed; any exception is reported
            // as tracking not limited.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
        } catch (Exception e) {
            return false;
        }

        AdvertisingServiceConnection serviceConnection = new AdvertisingServiceConnection();
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");

        if (context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            try {
                // Blocks until the service connects; an exception from the wait or the transaction
                // is swallowed and the method reports false.
                AdvertisingIdProxy advertisingIdProxy = new AdvertisingIdProxy(serviceConnection.waitForBinder());
                return advertisingIdProxy.isAdTrackingLimited(true);
            } catch (Exception e) {
            } finally {
                // Unbinding in finally releases the connection whether the transaction succeeded
                // or threw.
                context.unbindService(serviceConnection);
            }
        }

        return false;
    }

    private static String fetchAdvertisingId(Context context) {

        //Make sure the Play Store is installed on this device.
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
        } catch (Exception e) {
            return null;
        }

        AdvertisingServiceConnection serviceConnection = new AdvertisingServiceConnection();
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        if (context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            try {
                AdvertisingIdProxy advertisingIdProxy = new AdvertisingIdProxy(serviceConnection.waitForBinder());
                // The id is returned only when the service reports that tracking is not limited;
                // otherwise null makes the caller fall back to a UUID.
                if (!advertisingIdProxy.isAdTrackingLimited(true))
                    return advertisingIdProxy.getAdvertisingId();
            } catch (Exception e) {
            } finally {
                context.unbindService(serviceConnection);
            }
        }

        return null;
    }


    /**
     * One-shot connection: the binder is handed from the connection callback to the waiting
     * thread, and a second waitForBinder call throws IllegalStateException.
     */
    private static final class AdvertisingServiceConnection implements ServiceConnection {
        private boolean bound = false;
        /**
         * Capacity one, so take() blocks until the single binder arrives.
         */
        private final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>(1);

        public IBinder waitForBinder() throws InterruptedException {
            if (bound)
                throw new IllegalStateException();

            bound = true;
            return binderQueue.take();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                binderQueue.put(service);
            } catch (InterruptedException e) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    }

    private final static class AdvertisingIdProxy implements IInterface {

        private IBinder remote;

        public AdvertisingIdProxy(IBinder remote) {
            this.remote = remote;
        }

        public String getAdvertisingId() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            String id;
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                remote.transact(1, data, reply, 0);
                // readException throws if the remote side reported an exception, so readString
                // runs only on success; both parcels are recycled in finally either way.
                reply.readException();
                id = reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }

            return id;
        }

        public boolean isAdTrackingLimited(boolean limitAdTrackingEnabled) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            boolean isAdTrackingLimited;
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // The boolean travels as int 1 or 0, and any nonzero int in the reply is read as
                // true.
                data.writeInt(limitAdTrackingEnabled ? 1 : 0);
                remote.transact(2, data, reply, 0);
                reply.readException();
                isAdTrackingLimited = 0 != reply.readInt();
            } finally {
                reply.recycle();
                data.recycle();
            }

            return isAdTrackingLimited;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }
    }
}
