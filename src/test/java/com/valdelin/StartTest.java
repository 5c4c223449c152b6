/*
 * Checks the first screen after launch, and that cancel takes a placed-sticker screen back to
 * scanning; the first test also renders the window into a PNG for a visual check.
 */
package com.valdelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.valdelin.application.ValdelinApp;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

public class StartTest extends AppTestBase {

    /** Job 1; also writes the first screen to target/start-screen.png. */
    @Test
    public void startShowsTheScanner() throws Exception {
        launch();
        assertNotNull(ValdelinApp.mRequestQueue);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.barcode_scanner).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ic_qr_frame).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.enable_flash_light).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.choose_camera).getVisibility());
        assertTrue(activity.findViewById(R.id.gallery).isEnabled());
        assertFalse(activity.findViewById(R.id.take_photo).isEnabled());
        assertTrue(activity.findViewById(R.id.logos).isEnabled());
        assertEquals("4:3", ((TextView) activity.findViewById(R.id.center)).getText().toString());
        assertEquals("1:1", ((TextView) activity.findViewById(R.id.one_to_one)).getText().toString());

        View screen = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so this relies on launch() having laid
        // out the decor view.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(picture));
        // FileOutputStream does not create folders, so the target directory must already exist.
        try (FileOutputStream out = new FileOutputStream(new File("target", "start-screen.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Job 11. */
    @Test
    public void resetReturnsToTheScanner() throws Exception {
        launch();
        // Places a sticker straight from the test file, skipping the scan and the photo service.
        activity.addStickerView(sticker(), activity.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cancel).getVisibility());
        activity.findViewById(R.id.cancel).performClick();
        // After cancel the scanner frame is expected back, cancel itself invisible (still taking
        // its space) and photo-taking disabled again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ic_qr_frame).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.cancel).getVisibility());
        assertFalse(activity.findViewById(R.id.take_photo).isEnabled());
    }
}
