/*
 * Downloads one picture URL on a background thread into the logos or stickers folder on external
 * storage. A progress dialog is shown and a partial wake lock is held meanwhile. The constructor
 * builds the dialog, and onPreExecute takes the lock and shows the dialog. doInBackground streams
 * the body to disk and publishes percent progress, then onPostExecute releases both and passes the
 * saved path to MainActivity. doInBackground returns null on success and a message string on
 * failure, and the context must be a MainActivity because it is cast to one on success.
 */
package com.valdelin.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.PowerManager;

import com.valdelin.R;
import com.valdelin.ui.activities.MainActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<String, Integer, String> {

    private Context mContext;
    private PowerManager.WakeLock mWakeLock;
    private ProgressDialog mProgressDialog;
    private int mType;
    /**
     * Full path of the file being written. It is set in doInBackground before writing starts and
     * read in onPostExecute on success.
     */
    private String mPath;

    public DownloadTask(Context context, int type) {
        this.mContext = context;
        this.mType = type;
        initProgressDialog();
    }

    private void initProgressDialog() {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage(mContext.getString(R.string.downloading));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setOnCancelListener(new DialogCancelListener(this));
    }

    @Override
    protected String doInBackground(String... sUrl) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            // Url Init
            URL url = new URL(sUrl[0]);
            // The last part of the URL split on slashes becomes the file name, e.g. a URL ending
            // in /img/star.png gives star.png.
            String[] urlPart = url.toString().split("/");
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            // Expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }
            // this will be useful to display download percentage might be -1: server did not report the length
            int fileLength = connection.getContentLength();
            // Create Inputstream
            input = connection.getInputStream();
            // Create Folders
            String path = Consts.FOLDER_PATH;
            new UIUtils().createFolder(path);
            // mType equal to LOGO_CODE selects Logos/, and any other value selects Stickers/.
            path += (mType == Consts.LOGO_CODE ? Consts.LOGOS_PATH : Consts.STICKERS_PATH);
            new UIUtils().createFolder(path);
            // Create File
            String name = "fail.png";
            try {
                name = urlPart[urlPart.length - 1];
            } catch (Exception ignored) {
            }
            // An existing file with the same name is overwritten, because FileOutputStream
            // truncates it.
            path = Environment.getExternalStorageDirectory() + path + name;
            mPath = path;
            output = new FileOutputStream(path);
            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // stop if the task was cancelled
                if (isCancelled()) {
                    input.close();
                    // A cancelled task returns here, and AsyncTask then calls onCancelled instead
                    // of onPostExecute.
                    return null;
                }
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            // Any exception becomes its string form, which onPostExecute shows after the
            // download_error text.
            return e.toString();
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }
            // Streams are closed first and the connection is dropped last. Close errors are
            // ignored because the return value is already fixed.
            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // take CPU lock to prevent CPU from going off if the user presses the power button during download
        PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        mWakeLock.acquire();
        mProgressDialog.show();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // if we get here, length is known, now set indeterminate to false
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        mWakeLock.release();
        mProgressDialog.dismiss();
        if (result != null)
            new UIUtils().showDialog(mContext, mContext.getString(R.string.download_error) + result);
        if (result == null)
            ((MainActivity) mContext).addStickerView(mPath, ((MainActivity) mContext).getState());
    }

    private static class DialogCancelListener implements DialogInterface.OnCancelListener {

        private WeakReference<DownloadTask> mWeakRef;

        private DialogCancelListener(DownloadTask downloadTask) {
            this.mWeakRef = new WeakReference<>(downloadTask);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            final DownloadTask downloadTask = mWeakRef.get();
            if (downloadTask != null) {
                // cancel(true) also interrupts the worker thread, and the read loop in
                // doInBackground checks isCancelled after each read.
                downloadTask.cancel(true);
            }
        }
    }
}
