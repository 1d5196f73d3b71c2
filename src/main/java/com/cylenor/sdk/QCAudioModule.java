/*
 * Drives the device's voice engine through a single voiceobj. The constructor builds and
 * initializes it at 16 kHz, the setters turn booleans into one-byte native command codes, and
 * startProcess and stopProcess bracket the audio session behind a running flag. Without a context
 * no voiceobj exists, so every call becomes a no-op apart from flipping that flag.
 */
package com.cylenor.sdk;

import android.content.Context;

import com.cylenor.util.L;

public class QCAudioModule implements IQCAudioModule
{
    public final static int sampleRate = 16000;
    private static final String TAG = "java-"+QCAudioModule.class.getSimpleName();
    /**
     * This is null when the module is built without a context and again after stopProcess, and
     * every use checks for null first.
     */
    private voiceobj mVoiceobj;
    private boolean mIsRunning;
    private Context mContext;
    private final int CMD_TO_NATIVE_IS_LINE = 32;
    private final int CMD_TO_NATIVE_NOT_LINE = 33;
    private final int CMD_TO_NATIVE_HEADSET_PLUGGED = 34;
    private final int CMD_TO_NATIVE_HEADSET_UNPLUGGED = 35;
    private final int CMD_TO_NATIVE_IS_FISH_BOX = 38;

    public QCAudioModule(Context context)
    {
        mVoiceobj = null;
        mIsRunning = false;
        L.i("QCAudioModule enter: "+QCUIUtil.getMethodName()+" ctx:"+context);
        if(context == null ){
            mVoiceobj = null;
        }
        else
        {
            mVoiceobj = new voiceobj(context);
            // The last argument is written to the engine as a one-byte config right after the
            // engine is created.
            mVoiceobj.Init(context,sampleRate,1);

        }
        mContext = context;
        mIsRunning = false;
    }

    @Override
    public void SetIsLine(boolean isLine)
    {
        if( mVoiceobj != null )
        {
            if( isLine )
            {
                mVoiceobj.SendCmd(CMD_TO_NATIVE_IS_LINE);
            }
            else
            {
                mVoiceobj.SendCmd(CMD_TO_NATIVE_NOT_LINE);
            }
        }
    }

    @Override
    public void SetIsPlug(boolean isPlug)
    {
        if( mVoiceobj != null )
        {
            if( isPlug )
            {
                mVoiceobj.SendCmd(CMD_TO_NATIVE_HEADSET_PLUGGED);
            }
            else
            {
                mVoiceobj.SendCmd(CMD_TO_NATIVE_HEADSET_UNPLUGGED);
            }
        }
    }

    @Override
    public void SetIsFishBox(boolean isFishBox)
    {
        if( mVoiceobj != null )
        {
            // Only the true case sends a command; passing false leaves the native side unchanged.
            if( isFishBox )
            {
                mVoiceobj.SendCmd(CMD_TO_NATIVE_IS_FISH_BOX);
            }
        }

    }

    @Override
    public void startProcess()
    {
        L.i(TAG, "enter: "+QCUIUtil.getMethodName());
        L.i("QCAudioModule->----startProcess ->Priority:"+Thread.currentThread().getPriority());
        if (!mIsRunning)
        {
            if (null != mVoiceobj)
            {
                mVoiceobj.StartPlayer();
                mVoiceobj.StartRecoder();
            }
            // This is set even when no voiceobj exists, so a second call only logs.
            mIsRunning = true;
        }
        else
        {
            L.i(TAG, "voice has been running ..........");
        }
    }

    @Override
    public void stopProcess() {
        L.i(TAG, "enter: "+QCUIUtil.getMethodName());
        if (mIsRunning)
        {
            if (null != mVoiceobj)
            {
                mVoiceobj.StopRecoder();

                mVoiceobj.StopPlayer();

                mVoiceobj.Exit();
            }
            mIsRunning = false;
            // Dropping the exited voiceobj makes stopping final: a later startProcess only sets
            // the flag, and a new QCAudioModule is needed to get audio back.
            mVoiceobj = null;
        }
        else
        {
            L.i(TAG, "voice isn't running ..........");
        }
    }


}
