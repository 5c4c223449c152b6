/*
 * Stand-in for the scanner library's capture manager: it runs the camera of the barcode view
 * while the activity is resumed, and decode() starts one decode that ends in returnResult.
 */
package com.journeyapps.barcodescanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public abstract class CaptureManager {

    private final Activity activity;
    protected CompoundBarcodeView barcodeView;

    public CaptureManager(Activity activity, CompoundBarcodeView barcodeView) {
        this.activity = activity;
        this.barcodeView = barcodeView;
    }

    /** The stand-in takes no scan options from the intent or the saved state. */
    public void initializeFromIntent(Intent intent, Bundle savedInstanceState) {
    }

    public void decode() {
        barcodeView.barcodeView.decodeSingle(new BarcodeView.Callback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                returnResult(result);
            }
        });
    }

    /**
     * Abstract here; the library's returnResult instead sets the activity's result intent and
     * finishes the activity.
     */
    protected abstract void returnResult(BarcodeResult rawResult);

    public Activity getActivity() {
        return activity;
    }

    public void onResume() {
        barcodeView.resume();
    }

    public void onPause() {
        barcodeView.pause();
    }
}
