/*
 * Stand-in for the scanner library's camera settings: which camera to open.
 */
package com.journeyapps.barcodescanner.camera;

public class CameraSettings {

    private int requestedCameraId;

    public int getRequestedCameraId() {
        return requestedCameraId;
    }

    public void setRequestedCameraId(int requestedCameraId) {
        this.requestedCameraId = requestedCameraId;
    }
}
