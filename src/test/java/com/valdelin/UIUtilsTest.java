/*
 * Checks two UIUtils helpers directly: turning a decoded photo by its EXIF orientation, and
 * merging photo and sticker into a bitmap cut to 1:1 or 4:3.
 */
package com.valdelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.view.View;

import com.valdelin.utils.StickerView;
import com.valdelin.utils.UIUtils;
import com.valdelin.utils.ZoomableImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The rules that photos and merges rest on. */
public class UIUtilsTest extends AppTestBase {

    private static Bitmap turned(int orientation) throws Exception {
        // Goes through a real file because the validator reads EXIF from a path, not from the
        // bitmap.
        File file = File.createTempFile("shot", ".jpeg");
        Files.write(file.toPath(), jpeg(orientation));
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        Bitmap turned = new UIUtils().imageOrientationValidator(bitmap, file.getPath());
        // When no turn is needed, the same bitmap instance is expected back, not a copy.
        if (orientation == ExifInterface.ORIENTATION_NORMAL) assertSame(bitmap, turned);
        return turned;
    }

    @Test
    public void exifOrientationTurnsThePhoto() throws Exception {
        // From the asserts, the photo is 40×30 with red near (5, 5). A half turn moves that to
        // about (34, 24), checked at (35, 25). ROTATE_270 turns the photo a quarter
        // counterclockwise to 30×40, moving the red to about (5, 34), checked at (5, 35).
        Bitmap upsideDown = turned(ExifInterface.ORIENTATION_ROTATE_180);
        assertEquals(40, upsideDown.getWidth());
        assertTrue(isRed(upsideDown.getPixel(35, 25)));
        Bitmap counterclockwise = turned(ExifInterface.ORIENTATION_ROTATE_270);
        assertEquals(30, counterclockwise.getWidth());
        assertTrue(isRed(counterclockwise.getPixel(5, 35)));
        assertTrue(isRed(turned(ExifInterface.ORIENTATION_NORMAL).getPixel(5, 5)));
    }

    private static void layOut(View view, int width, int height) {
        // EXACTLY specs plus layout give the views a fixed size without attaching them to a
        // window.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Test
    public void mergeIsCutToTheRatioWithoutEditMarks() throws Exception {
        ZoomableImageView image = new ZoomableImageView(RuntimeEnvironment.getApplication(), null);
        Bitmap picture = Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        image.setImageBitmap(picture);
        layOut(image, 300, 600);
        StickerView sticker = new StickerView(RuntimeEnvironment.getApplication());
        sticker.setBitmap(BitmapFactory.decodeFile(sticker()), 600);
        // Edit mode is switched on so that the no-red check below shows the merge leaves out what
        // edit mode draws.
        sticker.setInEdit(true);
        layOut(sticker, 300, 600);

        // From the 300-pixel width, 1:1 gives 300×300 and 4:3 gives 300 × 300*4/3 = 400.
        Bitmap square = new UIUtils().prepareMergeBitmap(true, image, sticker);
        assertEquals(300, square.getWidth());
        assertEquals(300, square.getHeight());
        Bitmap fourThree = new UIUtils().prepareMergeBitmap(false, image, sticker);
        assertEquals(400, fourThree.getHeight());
        for (int y = 0; y < 400; y++)
            for (int x = 0; x < 300; x++)
                assertFalse(isRed(fourThree.getPixel(x, y)));
        // The centre of the 4:3 crop, (150, 200), is expected to be sticker green.
        assertEquals(Color.GREEN, fourThree.getPixel(150, 200));
    }
}
