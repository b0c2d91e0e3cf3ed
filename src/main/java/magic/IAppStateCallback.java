/*
 * Defines a two-method binder callback with a hand-written Stub and Proxy. A caller wraps an
 * IBinder with Stub.asInterface and gets either the Stub itself in-process or a Proxy that writes
 * the arguments into a Parcel and transacts. On the receiving side, Stub.onTransact reads them
 * back in the same order and calls the implementation. Both ends must agree on the descriptor, the
 * transaction codes and the argument order.
 */
package magic;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * AIDL-style callback the host hands over with "app_callback": told when the plugin app is
 * created and when it launches an activity, with its storage sizes.
 */
public interface IAppStateCallback extends IInterface {

    void onApplicationCreate(String pkg, String msg, Bundle extras) throws RemoteException;

    void onLaunchActivity(Bundle extras) throws RemoteException;

    abstract class Stub extends Binder implements IAppStateCallback {
        private static final String DESCRIPTOR = "magic.IAppStateCallback";
        /**
         * Codes follow the method order, and the Proxy and onTransact must use the same numbers.
         */
        static final int TRANSACTION_onApplicationCreate = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onLaunchActivity = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Registers this object for its descriptor, so queryLocalInterface on it returns this
            // and in-process callers skip parcelling.
            attachInterface(this, DESCRIPTOR);
        }

        public static IAppStateCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IAppStateCallback ? (IAppStateCallback) local : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onApplicationCreate:
                    // This rejects a Parcel whose interface token is not this descriptor. The read
                    // order of pkg, msg, then extras matches the Proxy's writes.
                    data.enforceInterface(DESCRIPTOR);
                    onApplicationCreate(data.readString(), data.readString(), readBundle(data));
                    // Lets the Proxy's readException see success.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onLaunchActivity:
                    data.enforceInterface(DESCRIPTOR);
                    onLaunchActivity(readBundle(data));
                    reply.writeNoException();
                    return true;
            }
            // Any other code goes to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /** A Bundle goes as AIDL sends it: a non-null flag, then the Bundle. */
        private static Bundle readBundle(Parcel data) {
            return data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
        }

        private static void writeBundle(Parcel data, Bundle bundle) {
            // A 0 flag stands for null, so a null Bundle survives the trip, and readBundle checks
            // the same flag.
            data.writeInt(bundle != null ? 1 : 0);
            if (bundle != null) {
                bundle.writeToParcel(data, 0);
            }
        }

        private static class Proxy implements IAppStateCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onApplicationCreate(String pkg, String msg, Bundle extras) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(pkg);
                data.writeString(msg);
                writeBundle(data, extras);
                call(TRANSACTION_onApplicationCreate, data);
            }

            @Override
            public void onLaunchActivity(Bundle extras) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                writeBundle(data, extras);
                call(TRANSACTION_onLaunchActivity, data);
            }

            private void call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 make a two-way call that blocks until the other side returns, and
                    // readException rethrows any exception it reported.
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels are recycled here, so the caller's data Parcel must not be used
                    // afterwards.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
