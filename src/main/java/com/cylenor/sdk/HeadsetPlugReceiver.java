/*
 * Chooses the audio route among speaker, wired headset and Bluetooth SCO from headset and
 * Bluetooth broadcasts, then restarts the audio processing module to match it. The constructor
 * starts a first module and registers for the broadcasts. onReceive maps each event to
 * setBluetooth or setSpeakerphoneOn, which set the AudioManager mode, SCO and speaker state and
 * record the route in the static type and isPlug fields. Both then call switchEcho, which rebuilds
 * the module at most once per second, guarded by lock_switch and switchAudioTime. A receiver must
 * be built before the static methods run, since they read the static context and module.
 */
package com.cylenor.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.widget.Toast;

import com.cylenor.meetingsdk.SDKApplication;
import com.cylenor.util.L;
import com.cylenor.videomodule.opengl.record.video.EncoderRenderer;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class HeadsetPlugReceiver extends BroadcastReceiver {

    private static final String TAG = "HeadsetPlugReceiver";
    /**
     * True while a wired headset is reported plugged in. Wired takes priority over Bluetooth in
     * setBluetooth and after an ACL disconnect.
     */
    private        boolean               hasHeadset_plug = false;
    /**
     * Static, so each new receiver overwrites the context the static switchEcho uses.
     */
    private static Context               context;
    /**
     * The running audio module; replaced by the constructor and by each rebuild in switchEcho,
     * stopped by onDestroy.
     */
    private static IQCAudioModule mAudioProcess;
    private AudioManager audioManager;
    private static final int                  type_spk = 0;
    private static final int                  type_hp = 1;
    private static final int                  type_bt = 2;
    /**
     * Last route chosen: type_spk after setSpeakerphoneOn(true), type_hp after
     * setSpeakerphoneOn(false), type_bt after setBluetooth. A toast shows only when it changes,
     * and the headset toast is also suppressed when isFishBox is set.
     */
    private static int type = type_spk;
    /**
     * Passed to each new audio module through SetIsPlug. True for the wired or Bluetooth routes,
     * false for the speaker.
     */
    private static boolean                    isPlug = false;

    /**
     * Taken around a module rebuild or an audio output toggle. Callers use tryLock and skip their
     * work when it is held, rather than wait.
     */
    static Lock               lock_switch = new ReentrantLock();
    /**
     * Time in ms of the last rebuild attempt. It starts at 0, so the first switchEcho passes the
     * one-second check.
     */
    static long               switchAudioTime = 0;
    public HeadsetPlugReceiver(Context context) {

        this.context = context;
        L.i(TAG, "HeadsetPlugReceiver->HeadsetPlugReceiver->");
        if (audioManager == null)
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The first module starts with plug off, before any broadcast has chosen a route.
        mAudioProcess = new QCAudioModule(SDKApplication.getInstance());
        mAudioProcess.SetIsLine(SDKApplication.getInstance().isVideoAuthorize);
        mAudioProcess.SetIsPlug(false);
        if(SDKApplication.getInstance().isFishBox)
            mAudioProcess.SetIsFishBox(true);
        mAudioProcess.startProcess();

        L.i("HeadsetPlugReceiver->---0 ->Priority:" + Process.getThreadPriority(0));
        L.i("HeadsetPlugReceiver->---1 ->Priority:" + Thread.currentThread().getPriority());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
        intentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Registers itself, so onDestroy must be called to unregister.
        context.registerReceiver(this, intentFilter);

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        L.i(TAG, "HeadsetPlugReceiver->onReceive->intent->" + intent.toString());

        String action = intent.getAction();
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        L.i(TAG, "HeadsetPlugReceiver->action->" + action + " device->" + device);
        // An ACL connect changes nothing; routing waits for the headset profile or SCO broadcasts.
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
        }
        else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            // After a Bluetooth link drops, a wired headset keeps the headset route; otherwise
            // audio goes to the speaker.
            if (hasHeadset_plug || audioManager.isWiredHeadsetOn()) {
                setSpeakerphoneOn(false);
            } else {
                setSpeakerphoneOn(true);
            }
        } else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
            int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
            L.d(TAG, "Audio SCO state: " + state);

            if (AudioManager.SCO_AUDIO_STATE_CONNECTED == state) {
                L.d(TAG, "连接sco成功");
                setBluetooth();

            } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                L.d(TAG, "断开sco hasHeadset_plug:" + hasHeadset_plug);

                try {
                    // Blocks the receiving thread for 500 ms before reading the headset profile
                    // state.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (isBluetoothHeadsetConnected()) {
                    L.i(TAG, "断开sco 有  蓝牙耳机");
                    setBluetooth();

                } else {
                    L.i(TAG, "断开sco 无  蓝牙耳机 hasHeadset_plug->" + hasHeadset_plug);
                    setSpeakerphoneOn(!hasHeadset_plug);
                }
            }
        } else if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(action)) {
            // 这是在耳机插入或断开时的广播
            // 如果插入就是CONNECTED，断开了，就是DISCONNECTED
            int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);

            Log.e(TAG, "BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED  state:" + state);
            switch (state) {
                case BluetoothHeadset.STATE_AUDIO_CONNECTED: {
                    setBluetooth();
                }
                break;
                case BluetoothHeadset.STATE_AUDIO_DISCONNECTED: {
                    // If audio stops while the headset profile is still connected, the Bluetooth
                    // route is set again. Otherwise the route is left as it was.
                    if (isBluetoothHeadsetConnected()) {
                        setBluetooth();

                    } else {
                        L.i(TAG, "ACTION_AUDIO_STATE_CHANGED 无  蓝牙耳机");
                    }
                }
                break;
                case BluetoothHeadset.STATE_AUDIO_CONNECTING:
                    break;
            }

        } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);

            Log.e(TAG, "BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED  state:" + state);
            // Only STATE_CONNECTED changes the route; the other states are just logged.
            switch (state) {
                case BluetoothProfile.STATE_CONNECTED:
                    Log.e(TAG, "BluetoothProfile.STATE_CONNECTED");
                    setBluetooth();
                    break;
                case BluetoothProfile.STATE_CONNECTING:
                    Log.e(TAG, "BluetoothProfile.STATE_CONNECTING");
                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                    Log.e(TAG, "BluetoothProfile.STATE_DISCONNECTING");
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    Log.e(TAG, "BluetoothProfile.STATE_DISCONNECTED");
                    break;
            }
            L.e(TAG, "isWiredHeadsetOn:" + audioManager.isWiredHeadsetOn()
                    + " isBluetoothHeadsetConnected:" + isBluetoothHeadsetConnected());
        } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
            if (intent.hasExtra("state")) {
                int state = intent.getIntExtra("state", 0);
                int scoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                L.e(TAG, "HEADSET_PLUG->state:" + state + " state1:" + scoState);
                if (0 == state) {//断开
                    hasHeadset_plug = false;
                    if (isBluetoothHeadsetConnected()) {
                        L.i(TAG, "HEADSET_PLUG 默认->有蓝牙耳机");
                        setBluetooth();
                    } else {
                        L.i(TAG, "HEADSET_PLUG 默认->无蓝牙耳机 to setSpeakerphoneOn");
                        setSpeakerphoneOn(true);
                    }

                } else if (1 == state) {//插入
                    hasHeadset_plug = true;
                    // Reset to type_spk so setSpeakerphoneOn(false) sees a change to type_hp and
                    // shows its toast, even if the route was already the headset.
                    type = type_spk;
                    L.i(TAG, "HEADSET_PLUG->切换至有线耳机");
                    setSpeakerphoneOn(false);

                } else {
                    // Any state other than 0 or 1 is treated as unplugged and goes to the speaker.
                    hasHeadset_plug = false;
                    setSpeakerphoneOn(true);
                    L.i(TAG, "HEADSET_PLUG->setSpeakerphoneOn");
                }
            } else {
                // A plug broadcast without a state extra also falls back to the speaker.
                setSpeakerphoneOn(true);
                L.i(TAG, "HEADSET_PLUG->no state->setSpeakerphoneOn");
            }
        }
    }

    /**
     * Static synchronized, so it locks the class, the same monitor as switchAudio and switchEcho.
     * Returns false when there is no adapter, the adapter is off, or the headset profile is not
     * connected.
     */
    public static synchronized boolean isBluetoothHeadsetConnected() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()
                && mBluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET)
                == BluetoothHeadset.STATE_CONNECTED;
    }

    private synchronized void setBluetooth() {
        L.e(TAG, "HeadsetPlugReceiver>------setBluetooth----" + hasHeadset_plug);
        // A plugged wired headset wins over Bluetooth.
        if (hasHeadset_plug) {
            setSpeakerphoneOn(false);
        } else {
            isPlug = true;

            if (audioManager != null) {
                if (type != type_bt) {
                    type = type_bt;
                    Toast.makeText(SDKApplication.getInstance(), "切换至蓝牙耳机", Toast.LENGTH_LONG).show();
                }
                // Communication mode with SCO started and the speaker off sends audio over the
                // Bluetooth headset.
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setBluetoothScoOn(true);
                audioManager.startBluetoothSco();
                audioManager.setSpeakerphoneOn(false);
                L.e(TAG, "------setBluetooth----on");
            }
            // Called while holding this instance's monitor; switchEcho then also takes the class
            // monitor.
            switchEcho();
        }

    }

    private synchronized void setSpeakerphoneOn(boolean on) {
        L.e(TAG, "HeadsetPlugReceiver>-------setSpeakerphoneOn----");
        // True for the headset route and false for the speaker, set before the module is rebuilt.
        isPlug = !on;
        if (audioManager != null) {
            if (on) {
                if (type != type_spk) {
                    type = type_spk;
                    Toast.makeText(SDKApplication.getInstance(), "切换至扬声器", Toast.LENGTH_LONG).show();
                }
                // The speaker route uses MODE_IN_CALL, while the headset route below uses
                // MODE_IN_COMMUNICATION. Both stop SCO.
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
                audioManager.setSpeakerphoneOn(true);
                L.e(TAG, "-------setSpeakerphone 扬声器");
            } else {
                if (type != type_hp) {
                    type = type_hp;
                    if(!SDKApplication.getInstance().isFishBox)
                        Toast.makeText(SDKApplication.getInstance(), "切换至有线耳机", Toast.LENGTH_LONG).show();
                }
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
                audioManager.setSpeakerphoneOn(false);
                L.e(TAG, "-------setSpeakerphone 有线耳机");
            }
        }
        // Runs even when audioManager is null, so the module is still rebuilt with the new isPlug.
        switchEcho();
    }

    public synchronized void onDestroy() {
        try {
            // Any exception here, such as unregistering a receiver that is not registered, is
            // ignored.
            context.unregisterReceiver(this);
        } catch(Exception e){

        }
        if (mAudioProcess != null) {
            mAudioProcess.stopProcess();
            mAudioProcess = null;
        }

        if(audioManager != null) {
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
        }
    }

    public static synchronized void switchAudio(boolean open) {

        // If lock_switch is held by another thread, the whole call is skipped and audio output is
        // left unchanged.
        if (lock_switch.tryLock()) {
            L.i(TAG, "HeadsetPlugReceiver->switchAudioMode: isVideoAuthorize=" + SDKApplication.getInstance().isVideoAuthorize + "; open="+open + " type:"+type);
            QCSDK.getInstance(SDKApplication.getInstance())._setIsEnableAudioOutput(open);
            // Released before switchEcho, which takes lock_switch again for its rebuild.
            lock_switch.unlock();
            if(open) {
                switchEcho();
            }
        }

    }
    public static synchronized void switchEcho() {
        L.i("HeadsetPlugReceiver->synchronized->type:"+type);
        // On the speaker route, the mode and speaker state are reapplied on every call, even when
        // the rebuild below is skipped.
        if (type == type_spk) {
            // Reads the static context, so a receiver must have been constructed first.
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
            audioManager.setSpeakerphoneOn(true);
        }
        // Rebuilds only when video is authorized and more than 1000 ms have passed since the last
        // attempt. For example, if the last attempt ended at 5000 ms, a call at 5500 is skipped
        // and one at 6200 rebuilds.
        if ((System.currentTimeMillis() - switchAudioTime) > 1000  && SDKApplication.getInstance().isVideoAuthorize) {//防抖动
            if (lock_switch.tryLock()) {
                try{
                    if (mAudioProcess != null) {
                        // The old module is stopped and 100 ms pass before the new one starts.
                        mAudioProcess.stopProcess();
                        mAudioProcess = null;
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    L.i("HeadsetPlugReceiver->--2--startProcess ->Priority:" + Thread.currentThread().getPriority());
                    L.i(TAG, "HeadsetPlugReceiver->switchEcho: isVideoAuthorize=" + SDKApplication.getInstance().isVideoAuthorize + "; isPlug="+isPlug);
                    // The new module takes the current isVideoAuthorize, isPlug and isFishBox
                    // values.
                    mAudioProcess = new QCAudioModule(SDKApplication.getInstance());
                    mAudioProcess.SetIsLine(SDKApplication.getInstance().isVideoAuthorize);
                    mAudioProcess.SetIsPlug(isPlug);
                    if(SDKApplication.getInstance().isFishBox)
                        mAudioProcess.SetIsFishBox(true);
                    mAudioProcess.startProcess();
                    L.i("HeadsetPlugReceiver->--4--thread ->Priority:" + Thread.currentThread().getPriority());
                }catch (Exception e){

                }finally {
                    // Released in finally, and any exception above is swallowed, so a failed
                    // rebuild does not block later ones.
                    lock_switch.unlock();
                }

            }
            // Updated even when tryLock failed, so a skipped rebuild still starts a new one-second
            // window.
            switchAudioTime = System.currentTimeMillis();
        }
    }

    /**
     * Runs the same steps as messages, chosen by the what code, on the Looper of the thread that
     * builds it. It keeps its own module field, apart from the outer static one, but shares
     * lock_switch and switchAudioTime.
     */
    private static class MyHandler extends Handler {
        private WeakReference<EncoderRenderer> mWeakEncoder;
        private IQCAudioModule mAudioProcess;
        /**
         * Yields the what codes init 0, switchEcho 1 and onDestroy 2.
         */
        public static int init = 0;
        public static int switchEcho = init+1;
        public static int onDestroy = switchEcho + 1;

        public MyHandler() {
        }

        @Override
        public void handleMessage(Message inputMessage) {

            if(inputMessage.what == init) {
                try {
                    mAudioProcess = new QCAudioModule(SDKApplication.getInstance());
                    mAudioProcess.SetIsLine(SDKApplication.getInstance().isVideoAuthorize);
                    mAudioProcess.SetIsPlug(false);
                    if(SDKApplication.getInstance().isFishBox)
                        mAudioProcess.SetIsFishBox(true);
                    mAudioProcess.startProcess();
                }catch (Exception e)
                {

                }
            }else if(inputMessage.what == switchEcho) {

                // Uses the same one-second debounce and lock as the outer switchEcho.
                if ((System.currentTimeMillis() - switchAudioTime) > 1000  && SDKApplication.getInstance().isVideoAuthorize) {//防抖动
                    if (lock_switch.tryLock()) {
                        try {
                            if (mAudioProcess != null) {
                                mAudioProcess.stopProcess();
                                mAudioProcess = null;
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            L.i("HeadsetPlugReceiver->--2--startProcess ->Priority:" + Thread.currentThread().getPriority());
                            L.i(TAG, "HeadsetPlugReceiver->switchEcho: isVideoAuthorize=" + SDKApplication.getInstance().isVideoAuthorize + "; isPlug=" + isPlug);
                            mAudioProcess = new QCAudioModule(SDKApplication.getInstance());
                            mAudioProcess.SetIsLine(SDKApplication.getInstance().isVideoAuthorize);
                            mAudioProcess.SetIsPlug(isPlug);
                            if (SDKApplication.getInstance().isFishBox)
                                mAudioProcess.SetIsFishBox(true);
                            mAudioProcess.startProcess();
                            L.i("HeadsetPlugReceiver->--4--thread ->Priority:" + Thread.currentThread().getPriority());
                        } catch (Exception e) {

                        } finally {
                            lock_switch.unlock();
                        }

                    }
                    switchAudioTime = System.currentTimeMillis();
                }
            } else if(inputMessage.what == onDestroy) {
                // Stops only this handler's module.
                if (mAudioProcess != null) {
                    mAudioProcess.stopProcess();
                    mAudioProcess = null;
                }
            }
        }
    }

}
