/*
 * Stand-in for the scanner library's camera manager: it holds the open camera.
 */
package com.journeyapps.barcodescanner.camera;

import android.hardware.Camera;

public class CameraManager {

    private final Camera camera;

    public CameraManager(Camera camera) {
        this.camera = camera;
    }

    public Camera getCamera() {
        return camera;
    }
}
