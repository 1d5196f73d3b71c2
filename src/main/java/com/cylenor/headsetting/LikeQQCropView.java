/*
 * Shows a picture under a centred square frame with a shaded surround, lets the user pan it with
 * one finger and pinch to zoom, and cuts out what lies in the frame. All placement lives in one
 * Matrix that maps picture pixels to view pixels: reset fits it to cover the frame, touches and
 * flips post further scales and translations onto it, and both onDraw and clip draw through it.
 * The frame is recomputed from the current view size on each draw and each clip. reset runs again
 * in onSizeChanged because the frame side is 0 before the first layout.
 */
package com.cylenor.headsetting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Crops a head picture: the picture can be dragged and pinched under a square frame in the
 * middle of the view, flipped, and clipped to the frame with rounded corners.
 */
public class LikeQQCropView extends View {
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Picture-to-view transform shared by drawing, cropping and every gesture; changes are posted,
     * so they act in view coordinates on top of the current placement.
     */
    private final Matrix matrix = new Matrix();
    private final RectF clipRect = new RectF();
    private final ScaleGestureDetector scaleDetector;
    private Bitmap bitmap;
    private float radius;
    private float lastX;
    private float lastY;

    public LikeQQCropView(Context context) {
        this(context, null);
    }

    public LikeQQCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shadePaint.setColor(0x99000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // Scales about the fingers' focus point, so the spot under the pinch stays put.
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                invalidate();
                return true;
            }
        });
    }

    /**
     * Loads the picture at path, decoded down to about reqWidth pixels wide.
     */
    public void setBitmapForWidth(String path, int reqWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Halves the decode until one more halving would drop below reqWidth; e.g. outWidth 4000
        // and reqWidth 1000 give sample 2, then 4 (4000/4 = 1000), and stop at 4000/8 = 500, so
        // the picture decodes 1000 wide.
        while (options.outWidth / (sample * 2) >= reqWidth) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        bitmap = BitmapFactory.decodeFile(path, options);
        // Before layout the frame side is 0, so reset only clears the matrix and onSizeChanged
        // fits the picture later.
        reset();
    }

    /**
     * Side of the square frame: four fifths of the view's shorter side.
     */
    public int getClipWidth() {
        return (int) (Math.min(getWidth(), getHeight()) * 0.8f);
    }

    /**
     * Corner radius of the frame, from 0 (square) to half its side (round).
     */
    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    public void horizontalFlip() {
        flip(-1, 1);
    }

    public void verticalFlip() {
        flip(1, -1);
    }

    public void verticalAndHorizontalFlip() {
        flip(-1, -1);
    }

    private void flip(float sx, float sy) {
        // Mirrors about the view centre, which is also the frame centre, so the framed part of the
        // picture stays in the frame, mirrored.
        matrix.postScale(sx, sy, getWidth() / 2f, getHeight() / 2f);
        invalidate();
    }

    /**
     * Scales the picture to cover the frame and centres it.
     */
    public void reset() {
        matrix.reset();
        int clip = getClipWidth();
        if (bitmap != null && clip > 0) {
            // The larger ratio makes the picture cover the frame on both axes; e.g. 1280x960 in a
            // 1000x800 view has frame 640 and scale max(0.5, 0.667) = 0.667, giving 853x640 placed
            // at (73, 80).
            float scale = Math.max(clip / (float) bitmap.getWidth(), clip / (float) bitmap.getHeight());
            matrix.postScale(scale, scale);
            matrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2f, (getHeight() - bitmap.getHeight() * scale) / 2f);
        }
        invalidate();
    }

    /**
     * The picture inside the frame, corners rounded by the radius over the given background
     * colour (0: transparent); null without a picture.
     */
    public Bitmap clip(int backgroundColor) {
        int clip = getClipWidth();
        if (bitmap == null || clip <= 0) {
            return null;
        }
        updateClipRect();
        // The output is the frame's size in view pixels, so the picture keeps its on-screen scale
        // and radius gives the same corners as drawn.
        Bitmap out = Bitmap.createBitmap(clip, clip, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(backgroundColor);
        Path round = new Path();
        round.addRoundRect(new RectF(0, 0, clip, clip), radius, radius, Path.Direction.CW);
        canvas.clipPath(round);
        // Moves the frame's top-left corner to the origin, so drawing through the same matrix puts
        // the framed part into out.
        canvas.translate(-clipRect.left, -clipRect.top);
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);
        return out;
    }

    private void updateClipRect() {
        float clip = getClipWidth();
        clipRect.set((getWidth() - clip) / 2f, (getHeight() - clip) / 2f, (getWidth() + clip) / 2f, (getHeight() + clip) / 2f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        reset();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Pans only with one finger and no pinch under way; lastX and lastY are still
                // updated below, so a pan after a pinch starts from the current position.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    invalidate();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, matrix, bitmapPaint);
        }
        updateClipRect();
        Path shade = new Path();
        // Even-odd filling darkens only the area between the view's edge and the frame, leaving
        // the frame's inside clear.
        shade.setFillType(Path.FillType.EVEN_ODD);
        shade.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        shade.addRoundRect(clipRect, radius, radius, Path.Direction.CW);
        canvas.drawPath(shade, shadePaint);
        canvas.drawRoundRect(clipRect, radius, radius, framePaint);
    }
}
