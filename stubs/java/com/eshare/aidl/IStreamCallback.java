/*
 * Stand-in for the mirroring box's AIDL callback interface (see IStreamService): the mirror
 * events the box's stream service delivers to StreamAPI, with their Binder plumbing.
 */
package com.eshare.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Lets the mirror callbacks cross a Binder. Stub registers itself under DESCRIPTOR, so asInterface
 * returns the object itself within one process and wraps any other binder in Proxy. Proxy writes
 * the interface token, the string, the byte array if there is one, and then the ints.
 * Stub.onTransact reads them back in that same order, so the two must change together. The five
 * transaction codes are consecutive from FIRST_CALL_TRANSACTION, which lets one range check send
 * every other code to Binder. Each reply holds the no-exception header and then the int result.
 */
public interface IStreamCallback extends IInterface {

    int MirrorStop(String mac) throws RemoteException;

    int MirrorStart(String mac) throws RemoteException;

    int MirrorProcessVideo(String mac, byte[] data, int dataLen, int dataType) throws RemoteException;

    int MirrorProcessAudio(String mac, byte[] data, int dataLen) throws RemoteException;

    int MirrorPPTFullScreen(String msg, int fullscreen) throws RemoteException;

    abstract class Stub extends Binder implements IStreamCallback {
        static final String DESCRIPTOR = "com.eshare.aidl.IStreamCallback";
        static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_start = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_video = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_audio = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_ppt = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IStreamCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IStreamCallback) {
                return (IStreamCallback) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code < TRANSACTION_stop || code > TRANSACTION_ppt) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            String text = data.readString();
            int result;
            if (code == TRANSACTION_stop) {
                result = MirrorStop(text);
            } else if (code == TRANSACTION_start) {
                result = MirrorStart(text);
            } else if (code == TRANSACTION_ppt) {
                result = MirrorPPTFullScreen(text, data.readInt());
            } else {
                byte[] bytes = data.createByteArray();
                int len = data.readInt();
                result = code == TRANSACTION_video ? MirrorProcessVideo(text, bytes, len, data.readInt())
                        : MirrorProcessAudio(text, bytes, len);
            }
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }

        private static class Proxy implements IStreamCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private int call(int code, String text, byte[] bytes, int... ints) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(text);
                    if (bytes != null) {
                        data.writeByteArray(bytes);
                    }
                    for (int i : ints) {
                        data.writeInt(i);
                    }
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int MirrorStop(String mac) throws RemoteException {
                return call(TRANSACTION_stop, mac, null);
            }

            @Override
            public int MirrorStart(String mac) throws RemoteException {
                return call(TRANSACTION_start, mac, null);
            }

            @Override
            public int MirrorProcessVideo(String mac, byte[] data, int dataLen, int dataType) throws RemoteException {
                return call(TRANSACTION_video, mac, data, dataLen, dataType);
            }

            @Override
            public int MirrorProcessAudio(String mac, byte[] data, int dataLen) throws RemoteException {
                return call(TRANSACTION_audio, mac, data, dataLen);
            }

            @Override
            public int MirrorPPTFullScreen(String msg, int fullscreen) throws RemoteException {
                return call(TRANSACTION_ppt, msg, null, fullscreen);
            }
        }
    }
}
