/*
 * Keeps its own Matrix as the image matrix. fit() resets it whenever the drawable or the view size
 * changes, and touch moves edit it in place. Each touch event is reduced to the centroid of the
 * fingers still down and the distance between the first two of them. A move event applies the
 * change of both since the previous event.
 */
package com.valdelin.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows its picture fitted in the middle; two fingers zoom it about their midpoint and one finger
 * moves it, so that draw(canvas) renders the picture as framed.
 */
public class ZoomableImageView extends ImageView {

    private Matrix mMatrix;
    private float mLastX, mLastY, mLastSpan;

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // setScaleType(MATRIX) makes ImageView draw through whatever matrix setImageMatrix is
        // given.
        mMatrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    private void fit() {
        Drawable drawable = getDrawable();
        // Waits until there is both a drawable and a laid-out width. mMatrix can be null here if
        // the super constructor sets a drawable before this class's constructor body runs.
        if (mMatrix == null || drawable == null || getWidth() == 0) return;
        // CENTER scales uniformly to fit inside the view and centres the picture, so a 100x100
        // picture in a 360x500 view becomes 360x360 with 70 px bands above and below.
        mMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(mMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A finger that is being lifted no longer counts, so the picture does not jump.
        int lifted = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        int count = 0;
        float x = 0, y = 0, x0 = 0, y0 = 0, span = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == lifted) continue;
            if (count == 0) {
                x0 = event.getX(i);
                y0 = event.getY(i);
            } else if (count == 1) {
                span = (float) Math.hypot(event.getX(i) - x0, event.getY(i) - y0);
            }
            x += event.getX(i);
            y += event.getY(i);
            count++;
        }
        // Count is at least 1, because a lifted finger is skipped only on ACTION_POINTER_UP, when
        // another finger remains. With one finger the centroid is that finger and span stays 0.
        x /= count;
        y /= count;
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            mMatrix.postTranslate(x - mLastX, y - mLastY);
            // Scaling happens only when two fingers were down both now and at the previous event.
            // Spans of 100 then 200 scale the picture by 2 about the centroid.
            if (span > 0 && mLastSpan > 0) mMatrix.postScale(span / mLastSpan, span / mLastSpan, x, y);
            setImageMatrix(mMatrix);
        }
        // Saved on every event, including downs and pointer changes, so the next move measures
        // from the current set of fingers.
        mLastX = x;
        mLastY = y;
        mLastSpan = span;
        return true;
    }
}
