/*
 * Stand-in for the mirroring box's AIDL interface (the box's stream service, which this project
 * can't have): the Binder plumbing of the calls StreamAPI makes, written from StreamAPI's use.
 */
package com.eshare.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IStreamService extends IInterface {

    void registerStreamCallback(IStreamCallback callback) throws RemoteException;

    void unregisterStreamCallback(IStreamCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IStreamService {
        static final String DESCRIPTOR = "com.eshare.aidl.IStreamService";
        static final int TRANSACTION_register = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_unregister = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IStreamService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IStreamService) {
                return (IStreamService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_register && code != TRANSACTION_unregister) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            IStreamCallback callback = IStreamCallback.Stub.asInterface(data.readStrongBinder());
            if (code == TRANSACTION_register) {
                registerStreamCallback(callback);
            } else {
                unregisterStreamCallback(callback);
            }
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IStreamService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private void call(int code, IStreamCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerStreamCallback(IStreamCallback callback) throws RemoteException {
                call(TRANSACTION_register, callback);
            }

            @Override
            public void unregisterStreamCallback(IStreamCallback callback) throws RemoteException {
                call(TRANSACTION_unregister, callback);
            }
        }
    }
}
