/*
 * Drives the picture editing path. A gallery pick is shown in the zoomable view, zoomed with
 * synthetic two-finger events and framed with the next button. A sticker is then chosen from the
 * list and the result sheet opened. The tests check the framed bitmap, the ratio switch made by
 * swiping the strip, and the sheet's choices: save, discard, share and cancel. Each choice ends
 * either back at the camera with the same sticker or with the sticker gone. fingers() builds
 * multi-pointer MotionEvents, and size() reads an image's bounds without decoding its pixels.
 */
package com.valdelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdelin.utils.StickerView;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

/** Jobs 8, 9 and 10. */
public class ImageTest extends AppTestBase {

    /** Picks a 100x100 gallery picture, red in its upper left quarter, and frames it zoomed in twice. */
    private void pickAndZoom() {
        Bitmap picture = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        // Red over x and y 0 to 49, the upper left quarter.
        for (int x = 0; x < 50; x++) for (int y = 0; y < 50; y++) picture.setPixel(x, y, Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // Registered with the shadow resolver, so opening this content URI reads these PNG bytes.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));

        activity.findViewById(R.id.gallery).performClick();
        // The gallery button starts an ACTION_PICK activity for a result, and the test answers it
        // with the registered URI.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        View zoom = activity.findViewById(R.id.zoom_image);
        assertEquals(View.VISIBLE, zoom.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cell_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.next).getVisibility());

        // two fingers 100 px apart about the middle move to 200 px apart
        float x = zoom.getWidth() / 2f, y = zoom.getHeight() / 2f;
        // Fingers at x - 50 and x + 50 give a span of 100. Moving them to x ± 100 gives 200 with
        // the same centroid, so the view scales by 2 about its middle.
        zoom.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, x - 50, y));
        // The pointer index 1 goes into the action's index bits, marking the second finger as the
        // one going down.
        zoom.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x - 50, y, x + 50, y));
        zoom.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, x - 100, y, x + 100, y));
        // Next frames the zoomed picture as the drawable that the test then reads.
        activity.findViewById(R.id.next).performClick();
        idle();
    }

    private static MotionEvent fingers(int action, float... xy) {
        // Coordinates come as x, y pairs, and pointer i gets id i.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down time 0 and event time now; meta and button state 0, precision 1, and device, edge
        // flags, source and flags 0.
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void galleryPictureIsFramedThenGivenASticker() throws Exception {
        launch();
        pickAndZoom();
        ImageView zoom = activity.findViewById(R.id.zoom_image);
        Bitmap framed = ((BitmapDrawable) zoom.getDrawable()).getBitmap();
        // The framed bitmap is as wide as the view.
        assertEquals(zoom.getWidth(), framed.getWidth());
        // fitted, the picture left bands above and below it; zoomed in twice it fills the corner
        assertEquals(Color.RED, framed.getPixel(2, 2));
        // Framing hides the cell grid and opens the sheet.
        assertEquals(View.GONE, activity.findViewById(R.id.cell_layout).getVisibility());
        assertTrue(sheetShowing());
        // Here index 1 opens the sticker list.
        choose(1);
        assertEquals("com.valdelin.ui.activities.StickersListActivity",
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    private void swipe(float fromX, float toX) {
        View strip = activity.findViewById(R.id.swipe_layout);
        // A down and an up on the strip with no moves between them. y stays 20, so the motion is
        // purely sideways.
        strip.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, fromX, 20));
        strip.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, toX, 20));
    }

    @Test
    public void swipesSwitchTheRatio() throws Exception {
        launch();
        // A 200 px swipe to the left, past the 50dp minimum.
        swipe(300, 100);
        idle();
        View root = activity.findViewById(R.id.content_root);
        assertEquals("1:1", ((TextView) activity.findViewById(R.id.center)).getText().toString());
        assertEquals("4:3", ((TextView) activity.findViewById(R.id.four_to_three)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cut_screen_layout).getVisibility());
        // In 1:1, the panels above and below each take half of the height that a square as wide as
        // the root leaves over.
        assertEquals((root.getHeight() - root.getWidth()) / 2, activity.findViewById(R.id.top_panel).getHeight());
        assertEquals((root.getHeight() - root.getWidth()) / 2, activity.findViewById(R.id.bottom_panel).getHeight());

        // No idle runs before the asserts, so the switch back to 4:3 must happen while the touch
        // is handled.
        swipe(100, 300);
        assertEquals("4:3", ((TextView) activity.findViewById(R.id.center)).getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.cut_screen_layout).getVisibility());
    }

    /** Job 8 and a sticker chosen from the list: a framed picture with a sticker on it. */
    private StickerView pictureWithSticker() throws Exception {
        pickAndZoom();
        choose(1);
        Intent list = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(list, Activity.RESULT_OK, new Intent().putExtra("File_path", "file://" + sticker()));
        idle();
        // save_result opens the result sheet.
        activity.findViewById(R.id.save_result).performClick();
        idle();
        assertTrue(sheetShowing());
        return stickerView();
    }

    private static int[] size(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds fills outWidth and outHeight without decoding pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return new int[]{options.outWidth, options.outHeight};
    }

    private void assertCameraWith(StickerView sticker) {
        // Back at the camera: the scanner is visible, the QR frame hidden, and the very same
        // sticker view is still attached.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.barcode_scanner).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ic_qr_frame).getVisibility());
        assertSame(sticker, stickerView());
    }

    @Test
    public void saveWritesTheSquareMergeAndGoesOn() throws Exception {
        launch();
        // Switching to 1:1 first means the saved merge must be square.
        swipe(300, 100);
        StickerView sticker = pictureWithSticker();
        choose(0);
        File[] images = new File(Environment.getExternalStorageDirectory(), "Valdelin/Images").listFiles();
        assertEquals(1, images.length);
        int width = activity.findViewById(R.id.zoom_image).getWidth();
        // Both sides equal the view width, since the 1:1 crop is width x width.
        assertEquals(width, size(images[0])[0]);
        assertEquals(width, size(images[0])[1]);
        assertCameraWith(sticker);
    }

    @Test
    public void shareSendsTheMergeAndComesBackToTheCamera() throws Exception {
        launch();
        StickerView sticker = pictureWithSticker();
        choose(2);
        // Share starts a chooser whose EXTRA_INTENT is a SEND intent carrying the merge file as
        // its stream.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File merge = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        View zoom = activity.findViewById(R.id.zoom_image);
        // With no swipe the ratio stays 4:3, so the height is min(view height, width * 4 / 3).
        assertEquals(Math.min(zoom.getHeight(), zoom.getWidth() * 4 / 3), size(merge)[1]);
        // The sticker is detached while the chooser is open.
        assertNull(stickerView());

        // Cancelling the chooser brings the same sticker back at the camera.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertCameraWith(sticker);
    }

    @Test
    public void discardOrCancelDropsTheSticker() throws Exception {
        launch();
        pictureWithSticker();
        // Discard, index 1, removes the sticker and shows the QR frame again.
        choose(1);
        assertNull(stickerView());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ic_qr_frame).getVisibility());

        pictureWithSticker();
        // Cancel, the last of the four buttons, does the same.
        choose(3);
        assertNull(stickerView());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ic_qr_frame).getVisibility());
    }
}
