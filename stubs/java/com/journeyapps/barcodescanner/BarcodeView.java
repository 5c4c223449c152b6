/*
 * Stand-in for the scanner library's camera view: resume opens the requested camera and starts
 * its preview, pause releases it; while a decode is asked for, preview frames (NV21) are decoded
 * with zxing until one holds a code.
 */
package com.journeyapps.barcodescanner;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.journeyapps.barcodescanner.camera.CameraManager;
import com.journeyapps.barcodescanner.camera.CameraSettings;

public class BarcodeView extends SurfaceView implements Camera.PreviewCallback {

    interface Callback {
        void barcodeResult(BarcodeResult result);
    }

    private CameraSettings cameraSettings = new CameraSettings();
    private CameraInstance cameraInstance;
    private Callback callback;

    public BarcodeView(Context context) {
        super(context);
    }

    public void resume() {
        if (cameraInstance != null) return;
        // Opens the camera at once on the calling thread; the library opens it on a background
        // camera thread.
        Camera camera = Camera.open(cameraSettings.getRequestedCameraId());
        try {
            camera.setPreviewDisplay(getHolder());
        } catch (Exception ignored) {
            // the preview still runs without a surface, it is only not shown
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
        cameraInstance = new CameraInstance(new CameraManager(camera));
    }

    public void pause() {
        if (cameraInstance == null) return;
        Camera camera = cameraInstance.getCameraManager().getCamera();
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        cameraInstance = null;
    }

    void decodeSingle(Callback callback) {
        this.callback = callback;
    }

    public void stopDecoding() {
        callback = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (callback == null) return;
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Decodes the whole frame on the thread that delivers it, unlike the library, which
        // decodes a cropped area on its own decoder thread and posts the result back.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            BarcodeResult result = new BarcodeResult(
                    new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))));
            Callback done = callback;
            callback = null;
            done.barcodeResult(result);
        } catch (NotFoundException ignored) {
            // no code in this frame: wait for the next one
        }
    }

    public CameraSettings getCameraSettings() {
        return cameraSettings;
    }

    public void setCameraSettings(CameraSettings cameraSettings) {
        this.cameraSettings = cameraSettings;
    }

    public CameraInstance getCameraInstance() {
        return cameraInstance;
    }
}
