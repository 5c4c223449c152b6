/*
 * Holds stateless helpers for dialogs, loading and turning pictures, and making the final image.
 * prepareMergeBitmap renders the framed image view and the sticker onto one canvas and crops the
 * result to the chosen ratio. drawFinalImage writes that bitmap as a JPEG under the app's folder
 * on external storage and asks the media scanner to index it.
 */
package com.valdelin.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import com.baoyz.actionsheet.ActionSheet;
import com.valdelin.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UIUtils {

    public void showDialog(Activity activity, ActionSheet.ActionSheetListener listener, String[] items) {
        // The cancel label comes from R.string.cancel and is the sheet's last button; the listener
        // receives the chosen item.
        new ActionSheet(activity, activity.getString(R.string.cancel), items, listener).show();
    }

    public void showDialog(Context context, String message) {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * The dialog is shown by its caller once a code has been read.
     */
    public ProgressDialog showProgressDialog(Activity activity) {
        // Indeterminate and not cancellable, so it stays up until the caller dismisses it.
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.loading));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Shows the picture at a file:// or content:// URI.
     */
    public void loadImage(String uri, ImageView imageView) {
        try {
            // An IOException from opening or closing the stream is dropped; if opening fails, the
            // view keeps its previous picture.
            InputStream in = imageView.getContext().getContentResolver().openInputStream(Uri.parse(uri));
            imageView.setImageBitmap(BitmapFactory.decodeStream(in));
            in.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * The path is given from the root of the external storage, e.g. "/Valdelin/Logos/".
     */
    public void createFolder(String path) {
        // mkdirs also creates missing parent folders. Its result is ignored, and a folder that
        // already exists is left as it is.
        new File(Environment.getExternalStorageDirectory() + path).mkdirs();
    }

    public Bitmap imageOrientationValidator(Bitmap bitmap, String path) throws IOException {
        // Reads the orientation tag from the file at path; a missing tag counts as normal.
        int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
            // Normal, mirrored and every other orientation return the same bitmap object; only the
            // three rotations make a new bitmap.
            default:
                return bitmap;
        }
        // createBitmap applies the rotation and sizes the result to match, so a 40x30 bitmap
        // tagged ROTATE_90 comes back 30x40.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public Bitmap flipBitmap(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        // A scale of -1 on x mirrors the image left to right; createBitmap places the result back
        // at positive coordinates.
        matrix.preScale(-1, 1);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The image as framed with the sticker on it, without its edit marks, cut to the centred
     * width x width square (1:1) or to the centred width x 4/3 width frame, no taller than the view
     * (4:3).
     */
    public Bitmap prepareMergeBitmap(boolean isOne, ZoomableImageView imageView, StickerView stickerView) {
        int width = imageView.getWidth();
        int height = imageView.getHeight();
        Bitmap merge = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(merge);
        // Draws the image view with its current image matrix, so the picture comes out zoomed and
        // moved as framed, with any empty bands.
        imageView.draw(canvas);
        // Edit is switched off before drawing so the frame, mark and handle stay out of the merge.
        // The sticker is left out of edit afterwards.
        stickerView.setInEdit(false);
        stickerView.draw(canvas);
        // Example: a 360x640 view gives a 360 px crop for 1:1 and min(640, 360 * 4 / 3 = 480) for
        // 4:3, taken from y = (640 - crop) / 2.
        int cropHeight = isOne ? width : Math.min(height, width * 4 / 3);
        return Bitmap.createBitmap(merge, 0, (height - cropHeight) / 2, width, cropHeight);
    }

    /**
     * Writes the merge as a JPEG under /Valdelin/Images/ and returns its path.
     */
    public String drawFinalImage(Context context, Bitmap bitmap) {
        createFolder(Consts.FOLDER_PATH + Consts.IMAGES_PATH);
        // The file name is the current time in milliseconds, so saves made at different times do
        // not overwrite each other.
        String path = Environment.getExternalStorageDirectory() + Consts.FOLDER_PATH + Consts.IMAGES_PATH
                + System.currentTimeMillis() + ".jpeg";
        try {
            OutputStream out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            out.close();
            // Scanning after the stream is closed lets gallery apps list the new image.
            MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
        } catch (IOException e) {
            // A write failure is only logged; the path is returned either way.
            Log.e("drawFinalImage", e.toString());
        }
        return path;
    }
}
