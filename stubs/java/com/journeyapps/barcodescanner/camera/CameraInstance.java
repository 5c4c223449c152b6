/*
 * Stand-in for the scanner library's camera instance: it holds the manager of the open camera.
 */
package com.journeyapps.barcodescanner.camera;

public class CameraInstance {

    private final CameraManager cameraManager;

    public CameraInstance(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }
}
