/*
 * Keeps a bitmap and one Matrix that maps bitmap coordinates to view coordinates. Drawing, the
 * corner marks and the hit tests all go through that matrix, and every move, scale or rotation is
 * a post-multiplied change to it. A gesture picks its mode on the down event from where the finger
 * lands. Each move event then applies the change from the previous touch position. A listener
 * hears of taps on the delete mark and of a drag starting.
 */
package com.valdelin.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A sticker over the picture: a drag on it moves it, the handle at its lower right corner scales
 * and rotates it about its centre, and the mark at its upper left corner deletes it. The frame,
 * mark and handle are drawn only while it is in edit.
 */
public class StickerView extends View {

    /**
     * Callbacks to the view's owner. Both are optional, since every call checks for a null
     * listener.
     */
    public interface OperationListener {
        void onDeleteClick();

        void onEdit(StickerView stickerView);
    }

    private static final int NONE = 0, DRAG = 1, ROTATE_SCALE = 2;

    private final Matrix mMatrix = new Matrix();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Radius of the drawn delete mark and handle, 16dp in pixels; it is also the touch radius for
     * hitting them.
     */
    private final float mMarkRadius;
    private Bitmap mBitmap;
    private boolean isInEdit;
    private OperationListener mOperationListener;
    private int mMode = NONE;
    /**
     * Touch position at the previous event, the base for each move's delta.
     */
    private float mLastX, mLastY;

    public StickerView(Context context) {
        super(context);
        mMarkRadius = 16 * context.getResources().getDisplayMetrics().density;
        // Line width of the frame and marks: an eighth of the radius, so 2dp.
        mPaint.setStrokeWidth(mMarkRadius / 8);
    }

    /**
     * The sticker's longer side is a third of the root's height, and it is placed in the middle.
     */
    public void setBitmap(Bitmap bitmap, int rootHeight) {
        mBitmap = bitmap;
        // Example: a root height of 1200 and a 60x60 bitmap give 1200 / 3 / 60 = 6.67, so the
        // sticker shows 400 px across.
        float scale = rootHeight / 3f / Math.max(bitmap.getWidth(), bitmap.getHeight());
        mMatrix.setScale(scale, scale);
        // The scale is set first so that the translate moves the scaled bitmap. The horizontal
        // centre uses the display width and the vertical centre uses the root height.
        mMatrix.postTranslate((getResources().getDisplayMetrics().widthPixels - bitmap.getWidth() * scale) / 2,
                (rootHeight - bitmap.getHeight() * scale) / 2);
        invalidate();
    }

    public void setOperationListener(OperationListener operationListener) {
        mOperationListener = operationListener;
    }

    public void setInEdit(boolean inEdit) {
        isInEdit = inEdit;
        invalidate();
    }

    /**
     * The corners, clockwise from the upper left one, as x, y pairs on the view.
     */
    private float[] corners() {
        float[] points = {0, 0, mBitmap.getWidth(), 0, mBitmap.getWidth(), mBitmap.getHeight(), 0, mBitmap.getHeight()};
        // Maps the four bitmap corners through the current matrix, so they follow any drag, scale
        // or rotation.
        mMatrix.mapPoints(points);
        return points;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until setBitmap has run, since corners() needs the bitmap.
        if (mBitmap == null) return;
        canvas.drawBitmap(mBitmap, mMatrix, null);
        if (!isInEdit) return;
        float[] c = corners();
        mPaint.setColor(Color.WHITE);
        // Joins each corner to the next one; the (i + 2) % 8 wrap closes the frame from the lower
        // left back to the upper left.
        for (int i = 0; i < 8; i += 2)
            canvas.drawLine(c[i], c[i + 1], c[(i + 2) % 8], c[(i + 3) % 8], mPaint);
        mPaint.setColor(Color.RED);
        // The red circle sits on the upper left corner (the delete mark) and the blue one on the
        // lower right (the handle).
        canvas.drawCircle(c[0], c[1], mMarkRadius, mPaint);
        mPaint.setColor(Color.BLUE);
        canvas.drawCircle(c[4], c[5], mMarkRadius, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a bitmap the view declines the gesture, so the touch goes on to views below.
        if (mBitmap == null) return false;
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float[] c = corners();
                // The delete mark is tested before the handle, so on a sticker small enough for
                // the two to overlap, the tap deletes it. The event is consumed and no mode is
                // set.
                if (isInEdit && Math.hypot(x - c[0], y - c[1]) <= mMarkRadius) {
                    if (mOperationListener != null) mOperationListener.onDeleteClick();
                    return true;
                }
                // The handle counts only in edit; outside edit, a touch there falls through to the
                // contains test.
                if (isInEdit && Math.hypot(x - c[4], y - c[5]) <= mMarkRadius) {
                    mMode = ROTATE_SCALE;
                } else if (contains(x, y)) {
                    mMode = DRAG;
                    if (mOperationListener != null) mOperationListener.onEdit(this);
                } else {
                    // A down outside the sticker returns false, so this view gets no more events
                    // of that gesture.
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mMode == DRAG) {
                    mMatrix.postTranslate(x - mLastX, y - mLastY);
                } else if (mMode == ROTATE_SCALE) {
                    // The centre is mapped again on each move, so it stays fixed through scaling
                    // and rotating wherever the sticker has been dragged.
                    float[] centre = {mBitmap.getWidth() / 2f, mBitmap.getHeight() / 2f};
                    mMatrix.mapPoints(centre);
                    // Example: dragging the handle from 100 px to 150 px away from the centre
                    // gives a scale of 1.5. Its angle about the centre going from 0 to 90 degrees
                    // rotates the sticker 90 degrees.
                    float scale = (float) (Math.hypot(x - centre[0], y - centre[1])
                            / Math.hypot(mLastX - centre[0], mLastY - centre[1]));
                    float degrees = (float) Math.toDegrees(Math.atan2(y - centre[1], x - centre[0])
                            - Math.atan2(mLastY - centre[1], mLastX - centre[0]));
                    mMatrix.postScale(scale, scale, centre[0], centre[1]);
                    mMatrix.postRotate(degrees, centre[0], centre[1]);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mMode = NONE;
                break;
        }
        // Stored after every event, the down included, so the first move measures from where the
        // finger landed.
        mLastX = x;
        mLastY = y;
        return true;
    }

    private boolean contains(float x, float y) {
        // Maps the touch back into bitmap coordinates through the inverse matrix, so the test
        // follows the sticker's rotation rather than an axis-aligned box.
        Matrix inverse = new Matrix();
        mMatrix.invert(inverse);
        float[] point = {x, y};
        inverse.mapPoints(point);
        return point[0] >= 0 && point[1] >= 0 && point[0] <= mBitmap.getWidth() && point[1] <= mBitmap.getHeight();
    }
}
