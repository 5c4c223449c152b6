/*
 * Drives the camera screen through a shadow camera whose takePicture hands back the JPEG held in
 * the static jpeg field, so every test sets that field before pressing the shutter. The tests
 * cover the flash toggle and its toast when no flash exists, switching to the front camera and its
 * mirrored picture, and saving a shot byte for byte. They also check that the shot is shown turned
 * by its EXIF tag with the action sheet open, and that a failed save is reported while the preview
 * keeps running.
 */
package com.valdelin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;


import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Jobs 5, 6 and 7 on Robolectric's camera; its pictures are a JPEG that the test makes. */
@Config(shadows = CameraTest.PictureCamera.class)
public class CameraTest extends AppTestBase {

    /**
     * Static because the shadow has no link to the test instance.
     */
    private static byte[] jpeg;

    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        @RealObject
        private Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback picture) {
            // The preview is stopped first, so a test that later finds the preview running shows
            // that the app restarted it.
            camera.stopPreview(); // as a device does while it takes the picture
            // The picture callback runs at once, on the calling thread.
            picture.onPictureTaken(jpeg, camera);
        }
    }

    @Test
    public void flashTurnsTheTorchOnAndOff() throws Exception {
        launch();
        Camera.Parameters parameters = camera().getParameters();
        // Starts from flash off so the first click has a known state to toggle from.
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera().setParameters(parameters);
        activity.findViewById(R.id.enable_flash_light).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        activity.findViewById(R.id.enable_flash_light).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());

        // Without the feature, a click must show the toast instead.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        activity.findViewById(R.id.enable_flash_light).performClick();
        assertEquals(activity.getString(R.string.availability_flash_in_device), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraIconSwitchesToTheOtherCamera() throws Exception {
        launch();
        Camera back = camera();
        activity.findViewById(R.id.choose_camera).performClick();
        // Id 1 is the front camera added in AppTestBase.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The old camera must be released and the new one previewing.
        assertTrue(shadowOf(back).isReleased());
        assertTrue(shadowOf(camera()).isPreviewing());

        // front shots are mirrored: the red corner, turned to the upper right, comes to the upper left
        jpeg = jpeg(ExifInterface.ORIENTATION_ROTATE_90);
        activity.addStickerView(sticker(), activity.getState());
        activity.findViewById(R.id.take_photo).performClick();
        // Turned 90 degrees clockwise, the red corner covers x 15 to 29 of the 30 px width;
        // mirrored, it covers x 0 to 14, so (5, 5) is red and (25, 5) is not.
        assertTrue(isRed(shownImage().getPixel(5, 5)));
        assertFalse(isRed(shownImage().getPixel(25, 5)));
    }

    private Bitmap shownImage() {
        // The cast assumes the shown drawable is a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.zoom_image)).getDrawable()).getBitmap();
    }

    @Test
    public void photoIsSavedTurnedAndShown() throws Exception {
        jpeg = jpeg(ExifInterface.ORIENTATION_ROTATE_90);
        launch();
        activity.addStickerView(sticker(), activity.getState());
        activity.findViewById(R.id.logos).performClick(); // drops the sticker; the list is left open
        activity.findViewById(R.id.take_photo).performClick();
        idle();

        // The folder the app saves shots into, relative to external storage.
        File[] images = new File(Environment.getExternalStorageDirectory(), "Valdelin/Images").listFiles();
        assertEquals(1, images.length);
        // Digits then .jpeg, as a millisecond time stamp gives.
        assertTrue(images[0].getName().matches("\\d+\\.jpeg"));
        // The saved file is the camera's JPEG byte for byte, so the turn is applied only to the
        // picture shown.
        assertArrayEquals(jpeg, Files.readAllBytes(images[0].toPath()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.zoom_image).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.barcode_scanner).getVisibility());
        Bitmap shown = shownImage();
        assertEquals(30, shown.getWidth());
        // A 40x30 picture tagged ROTATE_90 is shown as 30x40.
        assertEquals(40, shown.getHeight());
        // turned clockwise: the red upper left quarter is now the upper right one
        assertTrue(isRed(shown.getPixel(25, 5)));
        assertFalse(isRed(shown.getPixel(5, 5)));
        assertTrue(sheetShowing());
    }

    @Test
    public void photoThatCannotBeSavedIsReportedAndThePreviewGoesOn() throws Exception {
        jpeg = jpeg(ExifInterface.ORIENTATION_NORMAL);
        launch();
        File folder = new File(Environment.getExternalStorageDirectory(), "Valdelin");
        folder.mkdirs();
        assertTrue(new File(folder, "Images").createNewFile()); // a file stands where the images go
        activity.addStickerView(sticker(), activity.getState());
        activity.findViewById(R.id.take_photo).performClick();
        idle();

        // The toast text is compared as a literal string, not read from a resource.
        assertEquals("Ошибка камеры", ShadowToast.getTextOfLatestToast());
        // The preview runs again after the failed save, even though the shadow's takePicture
        // stopped it.
        assertTrue(shadowOf(camera()).isPreviewing());
    }

}
