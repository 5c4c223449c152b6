/*
 * Stand-in for the scanner library's compound view: a frame holding the camera preview view.
 */
package com.journeyapps.barcodescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CompoundBarcodeView extends FrameLayout {

    public final BarcodeView barcodeView;

    public CompoundBarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Adds only the camera view, without the library's viewfinder and status text.
        barcodeView = new BarcodeView(context);
        addView(barcodeView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void resume() {
        barcodeView.resume();
    }

    public void pause() {
        barcodeView.pause();
    }
}
