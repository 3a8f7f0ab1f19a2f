/*
 * Reads the device's Google advertising ID by binding to the Google Play services identifier
 * service and calling it through raw Binder transactions. fetchAdvertisingId runs
 * getAdvertisingInfo on a new thread and stores the ID in SdkConfig.uaid. getAdvertisingInfo
 * rejects the main thread and requires the Play Store package. It then binds, blocks until the
 * connection delivers the binder, makes the two calls and unbinds.
 */
package com.syrelia.sdk.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.syrelia.sdk.SdkConfig;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

public class AdvertisingIdHelper {

    /**
     * Passes the binder from onServiceConnected, which Android calls on the main thread, to the
     * worker thread blocked in waitForBinder. The one-slot queue holds the binder until it is
     * taken.
     */
    private static final class AdvIdServiceConnection implements ServiceConnection {
        boolean connected = false;
        private final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<IBinder>(1);

        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                binderQueue.put(service);
            } catch (InterruptedException localInterruptedException) {
            }
        }

        public void onServiceDisconnected(ComponentName name) {
        }

        /**
         * Usable once per connection; a second call throws IllegalStateException. take() blocks
         * with no timeout until the service connects.
         */
        public IBinder waitForBinder() throws InterruptedException {
            if (connected) {
                throw new IllegalStateException();
            }
            connected = true;
            return binderQueue.take();
        }
    }

    public static final class AdvertisingIdInfo {
        private final String advertisingId;

        AdvertisingIdInfo(String advertisingId, boolean limitAdTrackingEnabled) {
            this.advertisingId = advertisingId;
        }

        public String getId() {
            return advertisingId;
        }
    }

    private static final class AdvIdServiceProxy implements IInterface {

        private IBinder binder;

        public AdvIdServiceProxy(IBinder pBinder) {
            this.binder = pBinder;
        }

        public IBinder asBinder() {
            return binder;
        }

        /**
         * Transaction 1 returns the ID string, and readException rethrows any exception the
         * service wrote into the reply. Both parcels are recycled in finally whether or not the
         * call throws.
         */
        public String getAdvertisingId() throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            String id;
            try {
                _data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                binder.transact(1, _data, _reply, 0);
                _reply.readException();
                id = _reply.readString();
            } finally {
                _reply.recycle();
                _data.recycle();
            }
            return id;
        }

        /**
         * Transaction 2 sends the flag as 1 or 0 and treats any nonzero reply int as true.
         */
        public boolean isLimitAdTrackingEnabled(boolean paramBoolean) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            boolean limitAdTracking;
            try {
                _data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                _data.writeInt(paramBoolean ? 1 : 0);
                binder.transact(2, _data, _reply, 0);
                _reply.readException();
                limitAdTracking = 0 != _reply.readInt();
            } finally {
                _reply.recycle();
                _data.recycle();
            }
            return limitAdTracking;
        }
    }

    /**
     * Runs and returns at once: failures are only printed, and SdkConfig.uaid keeps its earlier
     * value.
     */
    public static void fetchAdvertisingId(final Context context) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    AdvertisingIdHelper.AdvertisingIdInfo adInfo = AdvertisingIdHelper.getAdvertisingInfo(context);
                    SdkConfig.uaid = adInfo.getId();
                    Log.i("AdvId", SdkConfig.uaid + "");
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static AdvertisingIdInfo getAdvertisingInfo(Context context) throws Exception {
        // The caller blocks while waiting for the service, which would freeze the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }
        try {
            // Throws NameNotFoundException when the Play Store package is not installed, which
            // ends the lookup before any bind.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
        } catch (Exception e) {
            throw e;
        }
        AdvertisingIdInfo adInfo;
        AdvIdServiceConnection connection = new AdvIdServiceConnection();
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        try {
            // bindService returns false when no service could be bound; this is reported as an
            // IOException.
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                throw new IOException("Google Play connection failed");
            }
        } catch (Exception e2) {
            throw e2;
        }


        try {
            AdvertisingIdHelper.AdvIdServiceProxy binder = new AdvertisingIdHelper.AdvIdServiceProxy(connection.waitForBinder());
            adInfo = new AdvertisingIdInfo(binder.getAdvertisingId(), binder.isLimitAdTrackingEnabled(true));

        } catch (Exception e3) {
            throw e3;

        } finally {
            // Once binding has succeeded, this unbinds whether the calls succeed or throw.
            context.unbindService(connection);
        }


        return adInfo;
    }

}
