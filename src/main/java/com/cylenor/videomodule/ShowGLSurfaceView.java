package com.cylenor.videomodule;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.cylenor.videomodule.util.L;

/**
 * The GL view of the meeting video. Full screen it is a 16:9 strip across its parent, centred
 * vertically; otherwise a quarter-width window in the parent's bottom-right corner. A double tap
 * hands its point to setIndex.
 */
public class ShowGLSurfaceView extends GLSurfaceView {
    /** The view's size in pixels, kept up to date by onSizeChanged. */
    protected int width;
    protected int height;
    private volatile boolean isFullscreen = true;
    private GestureDetector gestureDetector;

    public ShowGLSurfaceView(Context context) {
        super(context);
        initGesture(context);
    }

    public ShowGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGesture(context);
    }

    private void initGesture(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                setIndex((int) e.getX(), (int) e.getY());
                return true;
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    /**
     * The point of a double tap, in view pixels from the top left. Subclasses map it to what is
     * drawn there.
     */
    public void setIndex(int x, int y) {
        L.i("ShowGLSurfaceView->setIndex->x:" + x + " y:" + y);
    }

    public boolean getFullscreen() {
        return isFullscreen;
    }

    public void setFullscreen(boolean isFullscreen) {
        this.isFullscreen = isFullscreen;
        View parent = (View) getParent();
        int parentWidth = parent != null && parent.getWidth() > 0 ? parent.getWidth()
                : getResources().getDisplayMetrics().widthPixels;
        RelativeLayout.LayoutParams params;
        if (isFullscreen) {
            params = new RelativeLayout.LayoutParams(parentWidth, (int) (parentWidth * 9f / 16));
            params.addRule(RelativeLayout.CENTER_VERTICAL);
        } else {
            int w = parentWidth / 4;
            params = new RelativeLayout.LayoutParams(w, (int) (w * 9f / 16));
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        clearAnimation();
        setLayoutParams(params);
    }
}
