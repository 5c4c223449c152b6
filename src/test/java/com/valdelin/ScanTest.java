/*
 * Drives the scan-to-sticker path against a local HTTP photo service. Each test starts the service
 * on a free port and points the JVM-wide proxy properties at it. scan() then pushes a synthetic
 * NV21 frame holding a QR code through the camera's preview callback, and the test waits for the
 * app to react. The service field and the proxy properties are set in @Before and undone in
 * @After, so no proxy leaks from one test into the next.
 */
package com.valdelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.hardware.Camera;
import android.os.Environment;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;

import photoservice.PhotoService;

/** Job 2, against the photo-service stand-in reached through the JVM's proxy settings. */
public class ScanTest extends AppTestBase {

    private HttpServer service;

    @Before
    public void startService() throws Exception {
        service = PhotoService.start(new File("stubs/photoservice/pictures"), 0);
        proxy(service.getAddress().getPort());
    }

    @After
    public void stopService() {
        // Stops at once without waiting for open exchanges; the properties are cleared afterwards
        // because they are process-wide and would outlive the test.
        service.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Shows the camera a frame holding a QR code with this text. */
    private void scan(String text) throws Exception {
        Camera.Size size = camera().getParameters().getPreviewSize();
        // An NV21 frame is a full-size luma plane plus a chroma plane half that size, so 640×480
        // needs 640*480*3/2 = 460800 bytes; filling with 255 makes every luma pixel white, the
        // background the code is drawn on.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        for (int y = 0; y < code.getHeight(); y++)
            for (int x = 0; x < code.getWidth(); x++)
                if (code.get(x, y)) frame[(y + 90) * size.width + x + 170] = 0;
        shadowOf(camera()).invokePreviewCallback(frame);
    }

    @Test
    public void scannedPlaceGivesItsPictureAsSticker() throws Exception {
        launch();
        scan("{\"placeID\": \"cafe-rio\"}");
        await(() -> stickerView() != null);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Valdelin/Logos/cafe-rio.png").isFile());
                assertEquals(View.GONE, activity.findViewById(R.id.ic_qr_frame).getVisibility());
        assertTrue(activity.findViewById(R.id.take_photo).isEnabled());

        activity.findViewById(R.id.cancel).performClick();
        scan("{\"placeID\": \"park-north\"}");
        await(() -> stickerView() != null);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Valdelin/Stickers/park-north.png").isFile());
    }

    /** The message of the dialog on screen, other than the progress. */
    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so it is left out here; otherwise a wait on
        // message() would end as soon as the progress appears.
        return dialog == null || dialog instanceof ProgressDialog ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void failedLookupsAreShownAndEndTheProgress() throws Exception {
        launch();
        scan("{\"placeID\": \"nowhere\"}");
        await(() -> message() != null);
        assertEquals("Place not found", message());

        // Clears the recorded dialogs so the earlier error is not read again as the next message.
        ShadowAlertDialog.reset();
        // A port taken from a just-closed server socket has no listener, so proxied requests fail
        // to connect and the app must show its internet error.
        try (ServerSocket closed = new ServerSocket(0)) {
            proxy(closed.getLocalPort());
        }
        activity.findViewById(R.id.cancel).performClick();
        scan("{\"placeID\": \"cafe-rio\"}");
        await(() -> message() != null);
        assertEquals(activity.getString(R.string.internet_error), message());

        activity.findViewById(R.id.cancel).performClick();
        // Text that is not the expected JSON should raise no result dialog: only the progress,
        // already hidden, and no sticker.
        scan("not a place");
        idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertFalse(progress.isShowing());
        assertNull(stickerView());
    }
}
