/*
 * Connects to an external stream service through an explicit bind, registers a binder callback
 * with it and forwards each mirroring event to one app-supplied Callback. init() binds,
 * setCallback() chooses the receiver, and uninit() clears the receiver, unbinds and drops the
 * shared instance. On connection the stub is registered and a death link is set. If the remote
 * process dies the link triggers a rebind, and a disconnect unregisters the stub. The stub reads
 * the volatile callback field on every call, so setCallback() may come before or after binding;
 * events arriving while it is null are dropped.
 */
package com.cylenor.meetingsdk.ScreenMap;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.eshare.aidl.IStreamCallback;
import com.eshare.aidl.IStreamService;
import com.cylenor.util.L;

public class StreamAPI {
    private final String TAG = "zxq_eshare";

    public static final int STREAM_SPS_PPS = 0x0100;
    public static final int STREAM_H264 = 0x0101;
    private IStreamService mStreamService = null;
    private static StreamAPI mInstance = null;
    private Context mContext = null;
    private final int MSG_BIND_ENTERPRISE = 1;
    private final int MSG_UNBIND_ENTERPRISE = 2;
    /**
     * Runs on the main thread. A bind message tries one bind and then clears any further queued
     * bind requests, whatever the result; an unbind message only clears queued bind requests.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_BIND_ENTERPRISE:
                    Log.i(TAG, "to MSG_BIND_ENTERPRISE in handleMessage");

                    if (BindEnterpriseService()) {
                        Log.d(TAG, "!!MSG_BIND_ENTERPISE bind success");
                        mHandler.removeMessages(MSG_BIND_ENTERPRISE);
                    } else {
                        Log.d(TAG, "failed to......... MSG_BIND_ENTERPISE bind success");
                        mHandler.removeMessages(MSG_BIND_ENTERPRISE);
                    }
                    break;

                case MSG_UNBIND_ENTERPRISE:
                    mHandler.removeMessages(MSG_BIND_ENTERPRISE);
                    break;

                default:
                    break;
            }
        }
    };

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected.");
            try {
                // mStreamService still holds the proxy set in onServiceConnected; a
                // RemoteException here is printed and ignored.
                if (streamCallback != null) {
                    mStreamService.unregisterStreamCallback(streamCallback);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The proxy is kept so later disconnect and death handling can reach the service.
            mStreamService = IStreamService.Stub.asInterface(service);
            Log.d(TAG, "onServiceConnected.");
            try {
                if (streamCallback != null) {
                    mStreamService.registerStreamCallback(streamCallback);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            try {
                // Ties the death of this binder to mDeathRecipient, which rebinds.
                service.linkToDeath(mDeathRecipient, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }

    };

    public interface Callback {
        int MirrorStart(String mac);

        int MirrorStop(String mac);

        int MirrorProcessVideo(String mac, byte[] data, int data_len, int data_type);

        int MirrorProcessAudio(String mac, byte[] data, int data_len);

    }

    /**
     * Runs on binder threads and forwards to callback, read once per call since uninit() may
     * clear it meanwhile. Always returns 0.
     */
    public IStreamCallback streamCallback = new IStreamCallback.Stub() {
        long vts = 0;
        int vcnt = 0;

        @Override
        public int MirrorStop(String mac) throws RemoteException {
            L.i("MirrorStart->hashCode:" + hashCode());
            Callback callback = StreamAPI.this.callback;
            if (callback != null) {
                callback.MirrorStop(mac);
            }
            return 0;
        }

        @Override
        public int MirrorStart(String mac) throws RemoteException {
            Callback callback = StreamAPI.this.callback;
            if (callback != null) {
                callback.MirrorStart(mac);
            }
            return 0;
        }

        @Override
        public int MirrorProcessVideo(String mac, byte[] data, int data_len, int data_type) throws RemoteException {
            Callback callback = StreamAPI.this.callback;
            if (callback != null) {
                callback.MirrorProcessVideo(mac, data, data_len, data_type);
            }
            return 0;
        }

        @Override
        public int MirrorProcessAudio(String mac, byte[] data, int data_len) throws RemoteException {
            Callback callback = StreamAPI.this.callback;
            if (callback != null) {
                callback.MirrorProcessAudio(mac, data, data_len);
            }
            return 0;
        }

        // Full-screen notices are logged only and are not passed on to callback.
        @Override
        public int MirrorPPTFullScreen(String msg, int fullscreen) throws RemoteException {
            Log.i(TAG, "MirrorPPTFullScreen." + Thread.currentThread());
            return 0;
        }
    };

    private IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {

        @Override
        public void binderDied() {
            // Unlinks from the dead binder before rebinding, so the recipient is not left linked
            // to it.
            if (mStreamService != null) {
                IBinder b = mStreamService.asBinder();
                b.unlinkToDeath(mDeathRecipient, 0);
            }
            // Reconnect after the remote service died
            BindEnterpriseService();
        }
    };

    private boolean BindEnterpriseService() {
        boolean bRet = true;

        try {
            Intent eIntent = new Intent();
            eIntent.setClassName("com.ecloud.eairplay", "com.eshare.service.EShareStreamService");
            // Returns the result of bindService. If mContext is null after uninit(), the call
            // throws, the catch logs it and false is returned.
            bRet = mContext.bindService(eIntent, connection, Context.BIND_AUTO_CREATE);

            return bRet;
        } catch (Exception e) {
            Log.d(TAG, "Bind eshare service failed.");
            return false;
        }
    }

    private void UnBindEnterpriseService() {
        if (connection != null) {
            try {
                // Any exception is swallowed, for example from unbinding a connection that was
                // never bound.
                mContext.unbindService(connection);
            } catch (Exception e) {
            }
        }
    }

    private StreamAPI(Context context) {
        mContext = context;
    }

    public static StreamAPI getInstance(Context context) {
        // The first call creates the instance with its context; later calls return that instance
        // and ignore their own context until uninit() clears it.
        if (mInstance == null) {
            synchronized (StreamAPI.class) {
                mInstance = new StreamAPI(context);
            }
        }
        return mInstance;
    }

    public void init() {
        boolean ret = BindEnterpriseService();
        Log.i(TAG, "to connectEShareEnterprise ; ret=" + ret);
    }

    public void uninit() {
        // The callback is cleared before unbinding, so binder calls still in flight stop
        // forwarding.
        callback = null;
        UnBindEnterpriseService();

        mContext = null;
        // The next getInstance() call then builds a new instance with the context it is given.
        mInstance = null;
    }

    private volatile Callback callback = null;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
