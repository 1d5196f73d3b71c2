/*
 * Receives mirrored screen streams through StreamAPI and queues the H.264 packets for
 * ScreenSharingDecoder. The decoder writes onto a SurfaceTexture that an OES filter draws, while
 * mirrored PCM audio goes to MyAudioPlayer. Rendering happens on demand: each decoded frame calls
 * requestRender, and onDrawFrame latches that frame with updateTexImage. A handler loop runs every
 * ten seconds. It fills the queue with the bundled desk_bg data while the dongle_connected
 * property is not "true", and empties the queue otherwise. destroy stops the callback, the
 * decoder, the audio player and the loop.
 */
package com.cylenor.meetingsdk.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Surface;

import com.cylenor.meetingsdk.R;
import com.cylenor.meetingsdk.ScreenMap.MyAudioPlayer;
import com.cylenor.meetingsdk.ScreenMap.ScreenSharingDecoder;
import com.cylenor.meetingsdk.ScreenMap.StreamAPI;
import com.cylenor.opengles.util.GlesUtil;
import com.cylenor.sdk.QCSDK;
import com.cylenor.sdk.event.MicEvent;
import com.cylenor.util.BaseUtil;
import com.cylenor.util.L;
import com.cylenor.videomodule.opengl.filter.AFilter;
import com.cylenor.videomodule.opengl.filter.OesFilter;

import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 共享屏幕画面渲染视图
 */
public class ScreenSharingGLSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer {


	private Context context;

	/**
	 * Set by destroy, and checked by the handler loop on its next run.
	 */
	private boolean isExit;
	private AFilter mShowFilter;
	public int deSurfaceTextureId;
	/**
	 * Contents of raw desk_bg, loaded off the UI thread in init. It is null until that read
	 * finishes, or if the read fails.
	 */
	byte[] buffer;

	/** 待解码的H.264视频队列 */
	private LinkedBlockingQueue<byte[]> mH264DataQueue = new LinkedBlockingQueue<byte[]>();
	/** 解码线程交互 */
	private ScreenSharingDecoder screenSharingDecoder;
	/** 视图宽 */
	private int viewW;
	/** 视图高 */
	private int viewH;

	public SurfaceTexture deSurfaceTexture = null;

	private boolean needSend = false;   //是否发送桌面数据

	/**
	 * Mirrored audio plays only while this is INPUT_MIRROR or INPUT_BOTH. Synchronized so the
	 * audio callback sees the latest value.
	 */
	private int micInput = MicEvent.INPUT_BOTH;

	/** 播放解码音频 */
	private MyAudioPlayer myAudioPlayer;

	public synchronized void setMicInput(int micInput) {
		this.micInput = micInput;
	}
	public synchronized int getMicInput() {
		return this.micInput;
	}

	/**
	 * While no dongle is connected, each run puts buffer into the queue ten times so the decoder
	 * keeps receiving the background data. Once a dongle is connected, each run drops all queued
	 * packets. The queue is unbounded, so put does not block. If buffer is still null, put throws
	 * NullPointerException and the loop stops at the first try.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (isExit) {
				return;
			}
			boolean dongle_connected = "true".equals(BaseUtil.getProp("dongle_connected"));
			if (!dongle_connected) {
				for (int i = 0; i < 10; i++) {
					try {
						mH264DataQueue.put(buffer);
					} catch (Exception e) {
						break;
					}
				}
			} else {
				mH264DataQueue.clear();
			}
			// Re-arms itself, so the check repeats every 10000 ms until destroy().
			sendEmptyMessageDelayed(0, 10000);
		}
	};

	public ScreenSharingGLSurfaceView(Context context) {
		super(context);
		L.i("[0]ScreenSharingGLSurfaceView: constrctor.....  this=" + this);
		this.context = context;

		// Requests a GLES 2 context. setRenderMode is valid only after setRenderer, and WHEN_DIRTY
		// means frames are drawn only on requestRender.
		setEGLContextClientVersion(2);
		setRenderer(this);
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		init();
	}
	public ScreenSharingGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		L.i("[0]ScreenSharingGLSurfaceView: constrctor.....  deskcontext=" + context);
		this.context = context;
		setEGLContextClientVersion(2);
		setRenderer(this);
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		init();
	}
	/**
	 * Reads the background data on a new thread, and the end of that read starts the handler loop.
	 * It then creates the filter, builds and starts MyAudioPlayer with 44100, and registers the
	 * StreamAPI callback.
	 */
	private void init() {
		new Thread() {
			public void run() {
				super.run();
				try {
					InputStream is = getResources().openRawResource(R.raw.desk_bg);
					int len = is.available();
					buffer = new byte[len];
					is.read(buffer);
					is.close();
				} catch (Exception e) {
					L.i("ScreenSharingGLSurfaceView->Thread->e:"+e);
					e.printStackTrace();
				}
				// Sent even when the read failed, so the loop always starts. The first run happens
				// at once.
				handler.sendEmptyMessage(0);
			}
		}.start();

		L.i("ScreenSharingGLSurfaceView===init===->" + this.hashCode());

		mShowFilter = new OesFilter(context.getResources());
		myAudioPlayer = new MyAudioPlayer(44100);
		myAudioPlayer.startPlayAudio();
		L.i("ScreenSharingGLSurfaceView===init2===");

		StreamAPI.getInstance(context).init();
		StreamAPI.getInstance(context).setCallback(new StreamAPI.Callback() {
			// Counts video callbacks so the details reach L.i once per 100 packets, at counts 0,
			// 100, 200 and so on.
			private int pl = 0;
			long mirrorPl = 0;
			public int MirrorStop(String ipAddress) {
				L.i("MirrorStop->hashCode:" + hashCode());
				return 0;
			}
			public int MirrorStart(String ipAddress) {
				L.i("MirrorStart->hashCode:" + hashCode());
				return 0;
			}
			public int MirrorProcessVideo(String ipAddress, byte[] data, int data_len, int data_type) {
				if (pl++%100==0) L.i("MirrorProcessVideo->ipAddress:" + ipAddress + " data_len=" + data_len + " data_type=" + data_type + " size:" + mH264DataQueue.size());

				// SPS/PPS packets and H.264 packets go into the one queue in arrival order, and
				// other data types are dropped.
				if (data_type == StreamAPI.STREAM_SPS_PPS) {

					try {
						mH264DataQueue.put(data);
					} catch (Exception ee) {
					}
				} else if (data_type == StreamAPI.STREAM_H264) {
					try {
						mH264DataQueue.put(data);
					} catch (Exception ee) {
					}
				}
				return 0;
			}
			public int MirrorProcessAudio(String ipAddress, byte[] data, int data_len) {
				// In the mirror or both modes, audio is played locally. It is also forwarded when
				// needSend is set and QCSDK returns an instance. In any other mode the audio is
				// dropped.
				int micInput = getMicInput();

				if (micInput == MicEvent.INPUT_MIRROR || micInput == MicEvent.INPUT_BOTH) {
					myAudioPlayer.playPcm(data, 0, data_len);
					if (QCSDK.getInstance(null) != null && needSend) {
						QCSDK.getInstance(null)._sendDeskAudio(data);
					}
				}
				return 0;
			}
		});
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		L.i("ScreenSharingGLSurfaceView->onSurfaceCreated-");
		// A new GL context replaces the decoder and the texture of the old one.
		if (screenSharingDecoder != null) {
			screenSharingDecoder.destroy();
			deSurfaceTexture.release();
		}
		// External OES texture shared by the filter and the SurfaceTexture. The decoder writes
		// into it through a Surface that wraps that SurfaceTexture.
		deSurfaceTextureId = GlesUtil.createCameraTexture();
		mShowFilter.create();
		mShowFilter.setTextureId(deSurfaceTextureId);
		deSurfaceTexture = new SurfaceTexture(deSurfaceTextureId);
		deSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
			@Override
			public void onFrameAvailable(SurfaceTexture surfaceTexture) {
				if (pl++%100==0) L.i("got a decoder frame++++++++++: mIsSendDesk=");
				requestRender();
			}
		});
		// The decoder gets the same queue that the callback and the handler fill, and starts
		// consuming it at once.
		screenSharingDecoder = new ScreenSharingDecoder(mH264DataQueue, new Surface(deSurfaceTexture));
		L.i("enter ScreenSharingGLSurfaceView::mDecoderTexture=" + deSurfaceTexture);
		screenSharingDecoder.start();
	}

	private void rawRead() {
	}


	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		L.i("ScreenSharingGLSurfaceView->onSurfaceChanged->width:" + width + " height:" + height);
		viewW = width;
		viewH = height;

	}
	private int pl = 0;

	@Override
	public void onDrawFrame(GL10 gl) {

		try {
			// Runs on the GL thread, where updateTexImage has to be called, and latches the newest
			// decoded frame before the filter draws it. Errors are printed and that frame is
			// skipped.
			deSurfaceTexture.updateTexImage();
			mShowFilter.draw();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks exit first, so a pending handler run returns without re-arming. It then unregisters
	 * and uninitialises StreamAPI and stops the decoder and the audio player.
	 */
	public void destroy() {
		L.i("ScreenSharingGLSurfaceView->destroy");
		isExit = true;
		StreamAPI.getInstance(context).setCallback(null);
		StreamAPI.getInstance(context).uninit();
		if (screenSharingDecoder != null) {
			screenSharingDecoder.destroy();
		}
		myAudioPlayer.stopPlay();
	}
}
