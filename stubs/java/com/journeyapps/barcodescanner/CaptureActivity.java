/*
 * Stand-in for the scanner library's capture activity (no served version has the members the app
 * uses): it builds the content, then the capture manager, and hands resume and pause on to it.
 */
package com.journeyapps.barcodescanner;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public abstract class CaptureActivity extends AppCompatActivity {

    protected CaptureManager capture;
    protected CompoundBarcodeView barcodeScannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        barcodeScannerView = initializeContent();
        initializeCaptureManager(savedInstanceState);
    }

    protected abstract CompoundBarcodeView initializeContent();

    protected abstract void initializeCaptureManager(Bundle savedInstanceState);

    @Override
    protected void onResume() {
        super.onResume();
        capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
    }
}
