/*
 * Base for the app's Robolectric tests. Before each test it gives the shadow device a back camera,
 * a front camera and a flash. launch() starts the launcher activity as the system would and then
 * idles the main looper. The other helpers make test pictures on the device, wait for background
 * work, press action sheet buttons, and find the open camera and the sticker on screen. camera()
 * and stickerView() read the activity that launch() sets, so tests call launch first.
 */
package com.valdelin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;

import com.baoyz.actionsheet.ActionSheet;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.valdelin.ui.activities.MainActivity;
import com.valdelin.utils.StickerView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Starts the app as Android does: the launcher activity that the manifest names, in its Application. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {

    /**
     * Set by launch(); it drives the activity through its lifecycle.
     */
    protected ActivityController<? extends Activity> controller;
    protected MainActivity activity;

    @Before
    public void setUpDevice() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera id 0 is the back camera and id 1 the front, so switching away from the first
        // camera should open id 1.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        // Reporting a flash lets the flash button change the flash mode rather than show its
        // toast.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
    }

    protected MainActivity launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first activity in this package that answers the launcher intent. Its class is
        // loaded by name, so the test follows whatever the manifest declares.
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent, 0).get(0).activityInfo.name;
        // setup() takes the activity through create, start, resume and becoming visible.
        controller = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
        // The cast fails unless the launcher activity is a MainActivity.
        activity = (MainActivity) controller.get();
        idle();
        return activity;
    }

    protected static void idle() {
        // Runs every task queued on the paused main looper, including tasks the activity posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work done on other threads. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Tries up to 200 rounds of 25 ms, about five seconds. If the condition never holds it
        // returns quietly, so callers assert afterwards.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(25);
        }
        idle();
    }

    /** Picks a choice of the action sheet on screen; the last index is its cancel button. */
    protected static void choose(int index) {
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The sheet's buttons are the first child of its content view, in the order shown, with
        // cancel last.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) sheet.findViewById(android.R.id.content)).getChildAt(0);
        buttons.getChildAt(index).performClick();
        idle();
    }

    /** A green 60x60 picture on the device, as a downloaded or chosen sticker is. */
    protected static String sticker() throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        // Always written to the same sticker.png at the root of external storage, so each call
        // overwrites the file.
        File file = new File(Environment.getExternalStorageDirectory(), "sticker.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** A 40x30 JPEG, red in its upper left quarter, with this EXIF orientation. */
    protected static byte[] jpeg(int orientation) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        // Red fills x 0 to 19 and y 0 to 14, the upper left quarter of the 40x30 picture.
        for (int x = 0; x < 20; x++) for (int y = 0; y < 15; y++) bitmap.setPixel(x, y, Color.RED);
        File file = File.createTempFile("shot", ".jpeg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // The tag is written after compressing, so the returned bytes carry it.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return Files.readAllBytes(file.toPath());
    }

    protected static boolean isRed(int color) {
        // Loose bounds allow for JPEG colour error near the red.
        return Color.red(color) > 200 && Color.blue(color) < 60;
    }

    protected Camera camera() {
        CompoundBarcodeView view = activity.findViewById(R.id.barcode_scanner);
        // Goes through the scanner view's fields to reach the camera that is open now, which
        // changes after a switch.
        return view.barcodeView.getCameraInstance().getCameraManager().getCamera();
    }

    protected StickerView stickerView() {
        ViewGroup root = activity.findViewById(R.id.content_root);
        for (int i = 0; i < root.getChildCount(); i++)
            if (root.getChildAt(i) instanceof StickerView) return (StickerView) root.getChildAt(i);
        return null;
    }

    protected static boolean sheetShowing() {
        // True only while the latest dialog is an action sheet that is still showing.
        return ShadowDialog.getLatestDialog() instanceof ActionSheet && ShadowDialog.getLatestDialog().isShowing();
    }
}
