/*
 * An activity built on a barcode-capture screen that also works as a photo editor. It starts by
 * scanning codes, and can then take a photo or load one from the gallery, frame it at 4:3 or 1:1,
 * place a sticker on it, and save or share the merged picture. mCurrentMode holds the State, and
 * enableCamera moves the UI between the live scanner, the live camera and a still image. Photos
 * arrive in CustomPictureCallback, which saves them off the UI path and posts TakePhotoRunnable.
 * Sticker and final choices come back through ActionSheet listeners and onActivityResult. Every
 * nested helper holds the activity only through a WeakReference and does nothing once it is gone.
 */
package com.valdelin.ui.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.actionsheet.ActionSheet;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.journeyapps.barcodescanner.camera.CameraSettings;
import com.valdelin.R;
import com.valdelin.utils.Consts;
import com.valdelin.utils.CustomCaptureManager;
import com.valdelin.utils.OnSwipeTouchListener;
import com.valdelin.utils.StickerView;
import com.valdelin.utils.UIUtils;
import com.valdelin.utils.ZoomableImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Reuses the scanner's preview and camera for photos: the base capture plumbing (capture,
 * barcodeScannerView) is driven from here rather than replaced.
 */
public class MainActivity extends CaptureActivity implements View.OnClickListener {

    /**
     * isFrontFacing is set by the camera switch and read by the picture callback to skip the flash
     * reset and to mirror the shot; isOneMode is set by swipes and decides the crop in
     * prepareMergeBitmap.
     */
    private boolean isFrontFacing, isOneMode;

    private ZoomableImageView mZoomImage;

    private TextView mFourThree, mOneOne, mNext, mCenter, mTopPanel, mBottomPanel, mTitle, mBack, mSaveResult;
    private RelativeLayout mContentRootView;
    private ImageView mEnableLight, mChooseCamera, mQRFrame;
    private RelativeLayout mPanelLayout, mCellView;
    private LinearLayout mSwipeLayout;
    private StickerView mStickerView;
    private Animation mFadeInAnimation, mFadeOutAnimation;
    /**
     * Built by showPreviewImage and consumed by drawFinalImage; it stays null until a save is
     * started with a sticker present.
     */
    private Bitmap mMergeBitmap;
    private ImageButton mGallery, mTakePhoto, mLogos;
    private State mCurrentMode;
    /**
     * Index of the camera last requested by the switch button; it starts at 0, so the first switch
     * looks for any other camera.
     */
    private int mLastCamera;
    /**
     * Used both as a folder to create and as the path prefix for saved shots under external
     * storage.
     */
    private final static String DIRECTORY_IMAGES = Consts.FOLDER_PATH + Consts.IMAGES_PATH;

    /**
     * Installs CustomCaptureManager in place of the default manager and starts decoding at once,
     * so the screen opens in scanning mode.
     */
    @Override
    protected void initializeCaptureManager(Bundle savedInstanceState) {
        capture = new CustomCaptureManager(this, barcodeScannerView);
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        capture.decode();
    }

    /**
     * Binds every view and puts the UI into scanner mode; the returned CompoundBarcodeView is the
     * scanner view the base activity then drives.
     */
    @Override
    protected CompoundBarcodeView initializeContent() {
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mBack = (TextView) findViewById(R.id.cancel);
        mTitle = (TextView) findViewById(R.id.title);
        mNext = (TextView) findViewById(R.id.next);
        mSaveResult = (TextView) findViewById(R.id.save_result);

        mContentRootView = (RelativeLayout) findViewById(R.id.content_root);
        mCellView = (RelativeLayout) findViewById(R.id.cell_layout);
        mPanelLayout = (RelativeLayout) findViewById(R.id.cut_screen_layout);
        mZoomImage = (ZoomableImageView) findViewById(R.id.zoom_image);
        mQRFrame = (ImageView) findViewById(R.id.ic_qr_frame);
        mChooseCamera = (ImageView) findViewById(R.id.choose_camera);
        mEnableLight = (ImageView) findViewById(R.id.enable_flash_light);

        mGallery = (ImageButton) findViewById(R.id.gallery);
        mTakePhoto = (ImageButton) findViewById(R.id.take_photo);
        mLogos = (ImageButton) findViewById(R.id.logos);

        mFourThree = (TextView) findViewById(R.id.four_to_three);
        mCenter = (TextView) findViewById(R.id.center);
        mOneOne = (TextView) findViewById(R.id.one_to_one);
        mTopPanel = (TextView) findViewById(R.id.top_panel);
        mBottomPanel = (TextView) findViewById(R.id.bottom_panel);
        // Shooting is only allowed in camera or image mode; enableCamera enables it when leaving
        // the scanner.
        mTakePhoto.setEnabled(false);
        mFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);
        mFadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fadeout);

        showTakePhotoBtn(true);

        isFrontFacing = false;
        mCurrentMode = State.mScanner;

        // Starts at 4:3 with the crop panels hidden; the panel heights are not touched because
        // isOne is false, so it does not matter that the root may not be measured yet.
        setMode(false);

        mSwipeLayout = (LinearLayout) findViewById(R.id.swipe_layout);
        mSwipeLayout.setOnTouchListener(new SwipeListener(this));

        return (CompoundBarcodeView) findViewById(R.id.barcode_scanner);
    }

    /**
     * Click handlers live only between onResume and onPause, so any new clickable view must be
     * added to both lists to stay in step.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mEnableLight.setOnClickListener(this);
        mChooseCamera.setOnClickListener(this);
        mGallery.setOnClickListener(this);
        mTakePhoto.setOnClickListener(this);
        mLogos.setOnClickListener(this);
        mSaveResult.setOnClickListener(this);
        mNext.setOnClickListener(this);
        mBack.setOnClickListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mEnableLight.setOnClickListener(null);
        mChooseCamera.setOnClickListener(null);
        mGallery.setOnClickListener(null);
        mTakePhoto.setOnClickListener(null);
        mLogos.setOnClickListener(null);
        mSaveResult.setOnClickListener(null);
        mNext.setOnClickListener(null);
        mBack.setOnClickListener(null);
        // Cancels a fade still running on the crop panels so it does not continue while paused.
        mPanelLayout.clearAnimation();
    }

    /**
     * Shows the chosen ratio in the centre label and the other ratio on the side you swipe toward:
     * in 1:1 mode the left label reads 4:3, the centre 1:1 and the right is empty. In 1:1 mode the
     * top and bottom panels mask the area outside a centred square.
     */
    private void setMode(boolean isOne) {
        isOneMode = isOne;
        mFourThree.setVisibility(isOne ? View.VISIBLE : View.INVISIBLE);
        mOneOne.setVisibility(isOne ? View.INVISIBLE : View.VISIBLE);
        mFourThree.setText(isOne ? getString(R.string.four_to_three) : "");
        mCenter.setText(getString(isOne ? R.string.one_to_one : R.string.four_to_three));
        mOneOne.setText(isOne ? "" : getString(R.string.one_to_one));

        // Height of each mask panel: for a 1080 x 1920 root this is (1920 - 1080) / 2 = 420 px,
        // leaving a 1080 x 1080 square between the panels.
        int difference = (mContentRootView.getHeight() - mContentRootView.getWidth()) / 2;

        mPanelLayout.setVisibility(isOne ? View.VISIBLE : View.INVISIBLE);
        mPanelLayout.startAnimation(isOne ? mFadeInAnimation : mFadeOutAnimation);
        if (isOne) {
            // Both panels share one LayoutParams instance, so they always get the same height.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, difference);
            mTopPanel.setLayoutParams(layoutParams);
            mBottomPanel.setLayoutParams(layoutParams);
        }

    }

    /**
     * Central mode switch; every mode re-enables gallery and stickers. The scanner drops any
     * sticker and restarts decoding. The camera keeps the live preview but stops decoding so a
     * code in view does not fire while shooting. Image mode hides the preview and the flash and
     * camera buttons, which only act on a live camera.
     */
    private void enableCamera(State mode) {
        mCurrentMode = mode;
        mGallery.setEnabled(true);
        mLogos.setEnabled(true);

        if (State.mScanner == mode) {
            mCellView.setVisibility(View.GONE);
            mBack.setVisibility(View.INVISIBLE);
            mTakePhoto.setEnabled(false);
            showTakePhotoBtn(true);
            mQRFrame.setVisibility(View.VISIBLE);
            // The sticker belongs to the editing flow, so returning to the scanner discards both
            // the view and the reference.
            mContentRootView.removeView(mStickerView);
            mStickerView = null;
            barcodeScannerView.setVisibility(View.VISIBLE);
            mZoomImage.setVisibility(View.GONE);
            mEnableLight.setVisibility(View.VISIBLE);
            mChooseCamera.setVisibility(View.VISIBLE);
            // decode re-arms scanning, and the pause/resume pair restarts the camera preview with
            // it.
            capture.decode();
            barcodeScannerView.barcodeView.pause();
            barcodeScannerView.barcodeView.resume();
        } else if (State.mCamera == mode) {
            mBack.setText(getString(R.string.reset));
            mBack.setVisibility(View.VISIBLE);
            mQRFrame.setVisibility(View.GONE);
            mTakePhoto.setEnabled(true);
            barcodeScannerView.setVisibility(View.VISIBLE);
            mZoomImage.setVisibility(View.GONE);
            mEnableLight.setVisibility(View.VISIBLE);
            mChooseCamera.setVisibility(View.VISIBLE);
            barcodeScannerView.barcodeView.stopDecoding();
        } else if (State.mImage == mode) {
            mBack.setText(getString(R.string.reset));
            mBack.setVisibility(View.VISIBLE);
            mQRFrame.setVisibility(View.GONE);
            mTakePhoto.setEnabled(true);
            barcodeScannerView.setVisibility(View.GONE);
            mZoomImage.setVisibility(View.VISIBLE);
            mEnableLight.setVisibility(View.GONE);
            mChooseCamera.setVisibility(View.GONE);
        }
    }

    /**
     * The take-photo and save-result buttons share one slot; exactly one of them is visible after
     * each call.
     */
    private void showTakePhotoBtn(boolean show) {
        mTakePhoto.setVisibility(show ? View.VISIBLE : View.GONE);
        mSaveResult.setVisibility(!show ? View.VISIBLE : View.GONE);
    }

    /**
     * Camera settings are read up front because only the camera switch ends with break; every
     * other case of the eight views registered in onResume returns before the settings are
     * reapplied.
     */
    @Override
    public void onClick(View v) {
        CameraSettings settings = barcodeScannerView.barcodeView.getCameraSettings();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        switch (v.getId()) {
            case R.id.enable_flash_light:
                setFlashLight();
                return;
            case R.id.choose_camera:
                // Picks the first camera whose index differs from mLastCamera and faces front or
                // back. With camera 0 at the back and camera 1 at the front, clicks alternate 0 to
                // 1 (front) and 1 to 0 (back).
                int camerasCnt = Camera.getNumberOfCameras();
                for (int camIdx = 0; camIdx < camerasCnt; camIdx++) {
                    Camera.getCameraInfo(camIdx, cameraInfo);
                    if (mLastCamera != camIdx && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        isFrontFacing = true;
                        settings.setRequestedCameraId(camIdx);
                        mLastCamera = camIdx;
                        break;
                    } else if (mLastCamera != camIdx && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        isFrontFacing = false;
                        settings.setRequestedCameraId(camIdx);
                        mLastCamera = camIdx;
                        break;
                    }
                }
                break;
            case R.id.gallery:
                openGallery();
                return;
            case R.id.take_photo:
                try {
                    Camera camera = barcodeScannerView.barcodeView.getCameraInstance().getCameraManager().getCamera();
                    Camera.Parameters param = camera.getParameters();
                    List<Camera.Size> sizes = param.getSupportedPictureSizes();
                    Camera.Size size;

                    // A lone supported size is kept as the starting point, so it is used even if
                    // wider than 2560; with several sizes the search starts from 0 x 0. For widths
                    // 4000, 2560 and 1920 the loop picks 2560.
                    if (sizes.size() == 1) {
                        size = sizes.get(0);
                    } else {
                        size = camera.new Size(0, 0);
                    }

                    // pick the widest supported picture size not exceeding 2560 px
                    for (Camera.Size item : sizes)
                        if (item.width > size.width && item.width <= 2560)
                            size = item;

                    param.setPictureSize(size.width, size.height);
                    // The JPEG rotation is 270 for camera id 1 and 90 for any other id.
                    param.setRotation(settings.getRequestedCameraId() == 1 ? 270 : 90);
                    camera.setParameters(param);
                    // Only a JPEG callback is given; saving and display continue asynchronously in
                    // CustomPictureCallback.
                    camera.takePicture(null, null, new CustomPictureCallback(this));
                } catch (Exception ex) {
                    Toast.makeText(this, "Ошибка камеры", Toast.LENGTH_LONG).show();
                    finish();
                }
                return;
            case R.id.save_result:
                // Saving only starts when a sticker is placed; otherwise the click does nothing.
                if (mStickerView != null)
                    showPreviewImage();
                return;
            case R.id.next:
                // Flattens the zoomable image's current pan and zoom into a bitmap the size of the
                // view and puts it back, so later merging uses exactly what is on screen.
                Bitmap result = Bitmap.createBitmap(mZoomImage.getWidth(), mZoomImage.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(result);
                mZoomImage.draw(canvas);
                mZoomImage.setImageBitmap(result);
                editPhotoMode(false);

                mSwipeLayout.setVisibility(View.INVISIBLE);

                // Without a sticker, offers the sticker-load choices handled by
                // LoadStickerDialogClickListener.
                if (mStickerView == null)
                    new UIUtils().showDialog(this, new LoadStickerDialogClickListener(MainActivity.this),
                            getResources().getStringArray(R.array.load_sticker_items));

                return;

            case R.id.logos:
                openStickers();
                return;
            case R.id.cancel:
                // The cancel button, shown as reset outside the scanner, throws away the edit and
                // returns to scanning.
                enableCamera(State.mScanner);
                return;

        }
        // Applies the newly requested camera id; the pause/resume pair reopens the camera with it.
        barcodeScannerView.barcodeView.setCameraSettings(settings);
        barcodeScannerView.barcodeView.pause();
        barcodeScannerView.barcodeView.resume();
    }

    /**
     * Toggles between off and torch: any flash mode other than off counts as on, so an auto mode
     * is switched off. A missing flash and a camera error show the same toast.
     */
    private void setFlashLight() {
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            try {
                Camera cam = barcodeScannerView.barcodeView.getCameraInstance().getCameraManager().getCamera();
                Camera.Parameters p = cam.getParameters();

                // getFlashMode is compared against the off constant, so this line needs the camera
                // to report a flash mode.
                boolean isOn = !p.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF);
                p.setFlashMode(isOn ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
                cam.setParameters(p);
                // Restarts the preview after the new parameters are set.
                cam.startPreview();
            } catch (Exception e) {
                Toast.makeText(this, getString(R.string.availability_flash_in_device), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.availability_flash_in_device), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The picked image comes back in onActivityResult under GALLERY_INTENT.
     */
    private void openGallery() {
        Intent photoPicker = new Intent(Intent.ACTION_PICK);
        photoPicker.setType("image/*");
        startActivityForResult(photoPicker, Consts.GALLERY_INTENT);
    }

    /**
     * Drops the current sticker before the list opens, so the one returned under STICKER_INTENT
     * replaces it instead of adding a second.
     */
    private void openStickers() {
        if (null != mStickerView) {
            mContentRootView.removeView(mStickerView);
            mStickerView = null;
        }
        Intent intent = new Intent(this, StickersListActivity.class).putExtra(Consts.STICKER_MODE, true);
        startActivityForResult(intent, Consts.STICKER_INTENT);
    }

    /**
     * Switches to the given mode first, then decodes the file and sizes the sticker against the
     * root's height. It attaches the sticker full-screen on top of the content and makes it the
     * one being edited.
     */
    public void addStickerView(String photoPath, State mode) {
        enableCamera(mode);

        final StickerView stickerView = new StickerView(this);
        Bitmap bitmap = BitmapFactory.decodeFile(photoPath);
        stickerView.setBitmap(bitmap, mContentRootView.getHeight());
        stickerView.setOperationListener(new StickerView.OperationListener() {
            @Override
            public void onDeleteClick() {
                // Deleting a sticker over the live camera returns to scanning; in image mode the
                // photo stays on screen.
                enableCamera(mCurrentMode == State.mCamera ? State.mScanner : mCurrentMode);
                mContentRootView.removeView(stickerView);
                mStickerView = null;
            }

            @Override
            public void onEdit(StickerView view) {
                // Selecting another sticker moves edit focus only while some sticker is already
                // current.
                if (null != mStickerView) {
                    mStickerView.setInEdit(false);
                    mStickerView = view;
                    mStickerView.setInEdit(true);
                }
            }
        });

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mContentRootView.addView(stickerView, lp);
        setCurrentEdit(stickerView);
    }

    /**
     * Only one sticker is in edit mode at a time: the previous one is turned off before the new
     * one becomes current.
     */
    private void setCurrentEdit(StickerView stickerView) {
        if (null != mStickerView) mStickerView.setInEdit(false);
        mStickerView = stickerView;
        mStickerView.setInEdit(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored except for the share chooser's. Returning from it
        // restores the camera with the current sticker.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case Consts.STICKER_INTENT:
                    String filePath = data.getExtras().getString(Consts.FILE_PATH);
                    if (null != filePath) {
                        filePath = filePath.replace("file://", "");
                        // getState turns scanner mode into camera mode, so a sticker picked while
                        // scanning puts the live camera behind it.
                        addStickerView(filePath, getState());
                    }
                    break;
                case Consts.GALLERY_INTENT:
                    Uri selectedImage = data.getData();
                    showTakePhotoBtn(true);
                    // The content URI string is passed as-is to loadImage.
                    String path = selectedImage.toString();
                    addImage(path);
                    break;
            }
        } else if (Consts.SHARE_INTENT == requestCode) {
            continueWithCurrentSticker();
        }
    }

    /**
     * Returns to the live camera with the last sticker still shown. Removing and re-adding the
     * sticker puts it back on top, and also restores it after share removed it. Any exception on
     * the way closes the activity.
     */
    private void continueWithCurrentSticker() {
        try {
            enableCamera(State.mCamera);
            showTakePhotoBtn(true);
            barcodeScannerView.barcodeView.pause();
            barcodeScannerView.barcodeView.resume();
            mContentRootView.removeView(mStickerView);
            mContentRootView.addView(mStickerView);
        } catch (Exception ex) {
            finish();
        }
    }

    /**
     * Maps scanner mode to camera mode and returns the other modes unchanged.
     */
    public State getState() {
        return mCurrentMode == State.mScanner ? State.mCamera : mCurrentMode;
    }

    /**
     * Shows the picked image in the zoom view and enters framing mode so it can be panned and
     * cropped before a sticker is added.
     */
    private void addImage(String path) {
        enableCamera(State.mImage);
        new UIUtils().loadImage(path, mZoomImage);
        editPhotoMode(true);
    }

    /**
     * In framing mode the cell grid, next and back are shown, shooting, gallery and stickers are
     * blocked, and any sticker is hidden. Leaving it reverses all of this and shows the save
     * button in place of take-photo.
     */
    private void editPhotoMode(boolean editMode) {
        mCellView.setVisibility(editMode ? View.VISIBLE : View.GONE);
        mTakePhoto.setEnabled(!editMode);
        mGallery.setEnabled(!editMode);
        mLogos.setEnabled(!editMode);
        showTakePhotoBtn(editMode);
        mNext.setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);
        mBack.setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);
        if (mStickerView != null) mStickerView.setVisibility(editMode ? View.GONE : View.VISIBLE);
    }

    /**
     * The merge bitmap is built right away with the current ratio, so swiping after the dialog
     * opens does not change this merge.
     */
    private void showPreviewImage() {
        UIUtils uiUtils = new UIUtils();
        uiUtils.showDialog(this, new FinalDialogClickListener(MainActivity.this),
                getResources().getStringArray(R.array.final_items));
        mSwipeLayout.setVisibility(View.VISIBLE);

        mMergeBitmap = uiUtils.prepareMergeBitmap(isOneMode, mZoomImage, mStickerView);
    }

    /**
     * Writes the final image to a file and sends its file URI through a chooser. A cancelled
     * chooser comes back under SHARE_INTENT and restores the camera with the sticker.
     */
    private void share() {
        Intent shareIntent = new Intent();
        String path = drawFinalImage();
        shareIntent.setAction(Intent.ACTION_SEND);
        Uri uri = Uri.fromFile(new File(path));
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType("image/*");
        startActivityForResult(Intent.createChooser(shareIntent, getString(R.string.share_via)), Consts.SHARE_INTENT);
        mContentRootView.removeView(mStickerView);
    }

    /**
     * Writes mMergeBitmap out through UIUtils and returns the saved file's path.
     */
    private String drawFinalImage() {
        return new UIUtils().drawFinalImage(this, mMergeBitmap);
    }

    /**
     * mScanner decodes codes from the live preview, mCamera shows the preview for shooting, and
     * mImage shows a still picture in the zoom view.
     */
    public enum State {
        mScanner, mCamera, mImage;
    }

    /**
     * Handles the sheet shown after a photo is framed: item 0 leaves the photo without a sticker
     * and goes to the save step, and item 1 opens the sticker list.
     */
    private static class LoadStickerDialogClickListener implements ActionSheet.ActionSheetListener {

        private WeakReference<MainActivity> mWeakRef;

        private LoadStickerDialogClickListener(MainActivity activity) {
            mWeakRef = new WeakReference<>(activity);
        }

        @Override
        public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
        }

        @Override
        public void onOtherButtonClick(ActionSheet actionSheet, int index) {
            MainActivity activity = mWeakRef.get();
            if (null != activity) {
                switch (index) {
                    case 0:
                        activity.enableCamera(State.mScanner);
                        // The save button replaces take-photo, and gallery and stickers stay
                        // blocked until the save dialog finishes.
                        activity.showTakePhotoBtn(false);
                        activity.mGallery.setEnabled(false);
                        activity.mLogos.setEnabled(false);
                        break;
                    case 1:
                        activity.openStickers();
                        break;
                }
                // The recorded mode becomes mImage after either item, so a later getState returns
                // mImage even though case 0 went through scanner mode.
                activity.mCurrentMode = State.mImage;
                actionSheet.dismiss();
            }

        }
    }

    /**
     * Handles the final sheet: item 0 saves and keeps shooting with the same sticker, item 1
     * discards the result and returns to scanning, and item 2 shares. Cancelling the sheet also
     * returns to scanning.
     */
    private static class FinalDialogClickListener implements ActionSheet.ActionSheetListener {

        private WeakReference<MainActivity> mWeakRef;

        private FinalDialogClickListener(MainActivity activity) {
            mWeakRef = new WeakReference<>(activity);
        }

        @Override
        public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
            if (isCancel) {

                MainActivity activity = mWeakRef.get();
                if (activity != null) {
                    activity.enableCamera(State.mScanner);
                    activity.mContentRootView.removeView(activity.mStickerView);
                }

            }
        }

        @Override
        public void onOtherButtonClick(ActionSheet actionSheet, int index) {
            MainActivity activity = mWeakRef.get();
            if (null != activity) {
                switch (index) {
                    case 0:
                        activity.drawFinalImage();
                        activity.continueWithCurrentSticker();
                        break;
                    case 1:
                        activity.enableCamera(State.mScanner);
                        activity.mContentRootView.removeView(activity.mStickerView);
                        break;
                    case 2:
                        activity.share();
                        break;
                }
                actionSheet.dismiss();
            }
        }
    }

    /**
     * A right swipe selects 4:3 and a left swipe selects 1:1.
     */
    private static class SwipeListener extends OnSwipeTouchListener {
        private WeakReference<MainActivity> mWeakRef;

        public SwipeListener(MainActivity ctx) {
            super(ctx);
            mWeakRef = new WeakReference<>(ctx);
        }

        @Override
        public void onSwipeRight() {
            MainActivity activity = mWeakRef.get();
            if (null != activity) activity.setMode(false);
        }

        @Override
        public void onSwipeLeft() {
            MainActivity activity = mWeakRef.get();
            if (null != activity) activity.setMode(true);
        }
    }

    /**
     * Saves the raw JPEG bytes to a timestamped file and decodes a bitmap from the same bytes. It
     * then fixes the bitmap's orientation using the saved file, mirrors front-camera shots and
     * hands the bitmap to TakePhotoRunnable on the UI thread.
     */
    private static class CustomPictureCallback implements Camera.PictureCallback {

        private WeakReference<MainActivity> mWeakRef;

        private CustomPictureCallback(MainActivity activity) {
            mWeakRef = new WeakReference<>(activity);
        }

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            MainActivity activity = mWeakRef.get();
            if (activity != null) {
                try {
                    UIUtils uiUtils = new UIUtils();
                    // The parent folder is created before the images subfolder inside it.
                    uiUtils.createFolder(Consts.FOLDER_PATH);
                    uiUtils.createFolder(DIRECTORY_IMAGES);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

                    // The file name is the capture time in milliseconds, e.g.
                    // /Valdelin/Images/<millis>.jpeg under external storage.
                    String pathToImage = Environment.getExternalStorageDirectory() + DIRECTORY_IMAGES + "%d.jpeg";
                    pathToImage = String.format(pathToImage, System.currentTimeMillis());

                    File file = new File(pathToImage);
                    file.createNewFile();
                    FileOutputStream outStream = new FileOutputStream(pathToImage);
                    try {
                        outStream.write(data);
                    } finally {
                        outStream.close();
                    }

                    // After a back-camera shot the flash is set to off. The preview is restarted
                    // only on models whose name contains a7 or on API 23 and above.
                    if (!activity.isFrontFacing && activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                        Camera.Parameters p = camera.getParameters();
                        p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        camera.setParameters(p);
                        if (Build.MODEL.toLowerCase().contains("a7") || Build.VERSION.SDK_INT >= 23)
                            camera.startPreview();
                    }

                    bitmap = uiUtils.imageOrientationValidator(bitmap, pathToImage);
                    // Mirrors front-camera shots.
                    if (activity.isFrontFacing)
                        bitmap = uiUtils.flipBitmap(bitmap);

                    activity.runOnUiThread(new TakePhotoRunnable(activity, bitmap));

                } catch (Exception ex) {
                    // The shot is lost: the user is told, and the preview that stopped for it goes on.
                    Log.e("onPictureTaken", "The photo was not saved", ex);
                    camera.startPreview();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "Ошибка камеры", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Shows a new photo on the UI thread. It holds the bitmap strongly until it runs, then follows
     * the same steps as the next button, with the captured bitmap as the source.
     */
    private static class TakePhotoRunnable implements Runnable {
        private WeakReference<MainActivity> mWeakRef;
        private Bitmap mResult;

        private TakePhotoRunnable(MainActivity activity, Bitmap result) {
            mWeakRef = new WeakReference<>(activity);
            mResult = result;
        }

        @Override
        public void run() {
            MainActivity activity = mWeakRef.get();
            if (activity != null) {
                // Image mode hides the preview; editPhotoMode(false) then shows the save button
                // and any existing sticker over the photo.
                activity.enableCamera(State.mImage);
                activity.mZoomImage.setImageBitmap(mResult);
                activity.editPhotoMode(false);

                activity.mSwipeLayout.setVisibility(View.INVISIBLE);

                if (activity.mStickerView == null)
                    new UIUtils().showDialog(activity, new LoadStickerDialogClickListener(activity),
                            activity.getResources().getStringArray(R.array.load_sticker_items));
            }
        }
    }
}
