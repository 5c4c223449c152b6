/*
 * Covers picking a sticker from the list screen and editing a placed sticker by touch. Robolectric
 * does not deliver results between activities, so openList() builds the list from the intent
 * Robolectric recorded, and the chosen result is handed back to the main activity by hand. drawn()
 * finds the sticker's on-screen box by its pure green pixels, and the touch steps aim at that box.
 */
package com.valdelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.valdelin.ui.activities.StickersListActivity;
import com.valdelin.utils.StickerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Jobs 3 and 4. */
public class StickersTest extends AppTestBase {

    private StickersListActivity openList() {
        activity.findViewById(R.id.logos).performClick();
        // Robolectric records startActivityForResult instead of starting anything; building from
        // the recorded intent gives the list the same extras the app sent.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(StickersListActivity.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(StickersListActivity.class, started.intent).setup().get();
    }

    @Test
    public void chosenLogoOrStickerComesBackAsTheSticker() throws Exception {
        launch();
        StickersListActivity list = openList();
        File logos = new File(Environment.getExternalStorageDirectory(), "Valdelin/Logos");
        assertTrue(new File(logos, "default_logo.png").isFile());
        GridView grid = list.findViewById(R.id.grid_view);
        // With no Stickers folder yet, only the default logo is listed and the stickers tab is
        // expected hidden.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(View.INVISIBLE, list.findViewById(R.id.stickers).getVisibility());
        list.findViewById(R.id.cancel).performClick();
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());

        File stickers = new File(Environment.getExternalStorageDirectory(), "Valdelin/Stickers");
        stickers.mkdirs();
        // Files.copy fails if mine.png already exists, so this relies on storage starting empty
        // for each test.
        Files.copy(Paths.get(sticker()), new File(stickers, "mine.png").toPath());
        list = openList();
        list.findViewById(R.id.stickers).performClick();
        assertEquals(list.getString(R.string.sticker), ((TextView) list.findViewById(R.id.title)).getText().toString());
        grid = list.findViewById(R.id.grid_view);
        assertEquals(1, grid.getAdapter().getCount());
        shadowOf(grid).performItemClick(0);
        Intent result = shadowOf(list).getResultIntent();
        assertEquals("file://" + new File(stickers, "mine.png").getPath(), result.getStringExtra("File_path"));

        // Delivers the result to the main activity's onActivityResult, along with the request
        // intent that opened the list.
        shadowOf(activity).receiveResult(list.getIntent(), Activity.RESULT_OK, result);
        assertNotNull(stickerView());
        assertTrue(activity.findViewById(R.id.take_photo).isEnabled());
    }

    /** Where the sticker's (green) pixels are on screen. */
    private static Rect drawn(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Starts inverted (left = width, right = -1): the first green pixel sets left and top, and
        // later ones push right and bottom; if nothing is exactly Color.GREEN the box stays
        // inverted and width() is negative.
        Rect bounds = new Rect(bitmap.getWidth(), bitmap.getHeight(), -1, -1);
        for (int y = 0; y < bitmap.getHeight(); y++)
            for (int x = 0; x < bitmap.getWidth(); x++)
                if (bitmap.getPixel(x, y) == Color.GREEN) bounds.union(x, y);
        return bounds;
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and meta state are 0, and the event goes straight to the view rather than
        // through the window.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private static void drag(View view, float x, float y, float dx, float dy) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(view, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    @Test
    public void stickerMovesScalesAndIsDeleted() throws Exception {
        launch();
        activity.addStickerView(sticker(), activity.getState());
        idle();
        StickerView sticker = stickerView();
        Rect before = drawn(sticker);
        assertTrue(before.width() > 100);

        // Grabbing the middle should move the sticker by exactly the drag, 40 right and 30 down.
        drag(sticker, before.centerX(), before.centerY(), 40, 30);
        Rect moved = drawn(sticker);
        assertEquals(before.left + 40, moved.left);
        assertEquals(before.top + 30, moved.top);

        // Dragging from the bottom-right corner is expected to scale, growing the width by more
        // than the 30 pixels moved.
        drag(sticker, moved.right, moved.bottom, 30, 30);
        Rect scaled = drawn(sticker);
        assertTrue(scaled.width() > moved.width() + 30);

        // A press on the top-left corner is expected to delete the sticker and return to scanning.
        touch(sticker, MotionEvent.ACTION_DOWN, scaled.left, scaled.top);
        assertNull(stickerView());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ic_qr_frame).getVisibility());
        assertFalse(activity.findViewById(R.id.take_photo).isEnabled());
    }
}
