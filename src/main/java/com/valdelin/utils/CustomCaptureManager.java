/*
 * Extends the barcode capture flow so that a scanned code is read as JSON holding a place id. That
 * id is looked up with a Volley request, and the picture named in the reply is downloaded through
 * DownloadTask. returnResult shows the progress dialog and queues the request. QRResponse and
 * QRErrorResponse reach the manager through weak references, and every path closes the dialog
 * again.
 */
package com.valdelin.utils;

import android.app.Activity;
import android.app.ProgressDialog;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.valdelin.R;
import com.valdelin.application.ValdelinApp;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class CustomCaptureManager extends CaptureManager {

    private ProgressDialog mDialog;

    public CustomCaptureManager(Activity activity, CompoundBarcodeView barcodeView) {
        super(activity, barcodeView);
        // Created once and reused for every scan. It is shown in returnResult and hidden by
        // dismissDialog.
        mDialog = new UIUtils().showProgressDialog(activity);
    }

    @Override
    protected void returnResult(BarcodeResult rawResult) {
        // Resumes the camera at once instead of ending the scan, so the scanner stays live while
        // the request runs.
        barcodeView.resume();
        mDialog.show();
        try {
            // The scan text must be a JSON object with a placeID entry. Plain text or a missing
            // key throws, which only closes the dialog and shows no message.
            JSONObject jsonObject = new JSONObject(rawResult.getText());
            String id = jsonObject.getString(Consts.PLACE_ID_KEY);
            String url = Consts.BASE_URL + id
                    + Consts.DEVICE_URL
                    + (getActivity().getResources().getBoolean(R.bool.isTablet) ? Consts.TAB_URL : Consts.TEL_URL);
            StringRequest stringRequest = new StringRequest(url, new QRResponse(this), new QRErrorResponse(this));
            ValdelinApp.mRequestQueue.add(stringRequest);
        } catch (Exception ex) {
            dismissDialog();
        }
    }

    private void readJson(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            int code = jsonObject.getInt(Consts.CODE_KEY);
            // A zero code means the data object carries a picture URL and a type, and DownloadTask
            // uses the type to choose the logos or stickers folder. Any other code shows the
            // server's errorText in a dialog.
            if (code == Consts.CODE_SUCCESS) {
                JSONObject jsonData = jsonObject.getJSONObject(Consts.DATA_KEY);
                String pictureUrl = jsonData.getString(Consts.PICTURE_KEY);
                int type = jsonData.getInt(Consts.TYPE_KEY);
                new DownloadTask(getActivity(), type).execute(pictureUrl);
            } else {
                String result = jsonObject.getString(Consts.ERROR_KEY);
                new UIUtils().showDialog(getActivity(), result);
            }
        } catch (Exception ex) {
            new UIUtils().showDialog(getActivity(), getActivity().getString(R.string.download_error) + ex.toString());
        } finally {
            // Runs on every path, including after DownloadTask starts, because that task shows its
            // own progress dialog.
            dismissDialog();
        }
    }

    private void dismissDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    // Handling Response From The Server
    private static class QRResponse implements Response.Listener<String> {

        /**
         * A weak reference, so a pending request does not hold the manager and its activity. If
         * the manager is already collected, the response is dropped.
         */
        private WeakReference<CustomCaptureManager> mWeakRef;

        private QRResponse(CustomCaptureManager customCaptureManager) {
            this.mWeakRef = new WeakReference<>(customCaptureManager);
        }

        @Override
        public void onResponse(String response) {
            final CustomCaptureManager customCaptureManager = mWeakRef.get();
            if (customCaptureManager != null) {
                customCaptureManager.readJson(response);
            }
        }
    }

    // Handling Error From The Server
    private static class QRErrorResponse implements Response.ErrorListener {

        private WeakReference<CustomCaptureManager> mWeakRef;

        private QRErrorResponse(CustomCaptureManager customCaptureManager) {
            this.mWeakRef = new WeakReference<>(customCaptureManager);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            final CustomCaptureManager customCaptureManager = mWeakRef.get();
            if (customCaptureManager != null) {
                customCaptureManager.dismissDialog();
                String text;
                // A missing connection gets a localized text. Any other error shows the
                // VolleyError message as it is.
                if (error instanceof NoConnectionError) {
                    text = customCaptureManager.getActivity().getString(R.string.internet_error);
                } else {
                    text = error.getMessage();
                }
                new UIUtils().showDialog(customCaptureManager.getActivity(), text);
            }
        }
    }
}
