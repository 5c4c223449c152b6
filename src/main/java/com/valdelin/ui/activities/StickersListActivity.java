/*
 * Shows a grid of files from the app's logos folder on external storage, with a toggle to the
 * stickers folder, and returns the tapped file's URI string to the caller. onCreate first copies
 * the bundled default logo into the logos folder and then lists both folders once. The lists are
 * not read again while the activity lives. The stickers button swaps the grid adapter between the
 * two lists and flips isLogos, which also picks the title. Listeners are attached in onResume and
 * removed in onPause, so taps only count while the activity is in the foreground.
 */
package com.valdelin.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdelin.R;
import com.valdelin.ui.adapters.StickersAdaper;
import com.valdelin.utils.Consts;
import com.valdelin.utils.UIUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class StickersListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    private GridView mGridView;
    private TextView mCancel, mTitle;
    private List<String> mLogosList, mStickersList;
    private ImageView mStickers;
    /**
     * True while the grid shows mLogosList. It starts true in onCreate and flips on each click of
     * mStickers.
     */
    private boolean isLogos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Init
        mGridView = (GridView) findViewById(R.id.grid_view);
        mCancel = (TextView) findViewById(R.id.cancel);
        mTitle = (TextView) findViewById(R.id.title);
        mStickers = (ImageView) findViewById(R.id.stickers);

        String rootSd = Environment.getExternalStorageDirectory() + Consts.FOLDER_PATH + Consts.LOGOS_PATH;

        // Add Default Logo
        defaultLogo(rootSd);

        // Logos List
        mLogosList = getFilesList(rootSd);
        isLogos = true;
        // Stickers List
        rootSd = Environment.getExternalStorageDirectory() + Consts.FOLDER_PATH + Consts.STICKERS_PATH;
        mStickersList = getFilesList(rootSd);

        mGridView.setAdapter(new StickersAdaper(this, mLogosList));
        // With no stickers files the toggle stays invisible and takes no clicks, so the user can
        // never switch to an empty grid.
        mStickers.setVisibility(mStickersList.isEmpty() ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Turns every entry of the folder into a file URI string, in the order listFiles returns them.
     * A missing folder or one that cannot be read makes listFiles return null, which gives an
     * empty list.
     */
    private List<String> getFilesList(String rootSd) {
        List<String> list = new ArrayList<>();
        File file = new File(rootSd);
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                list.add(Uri.fromFile(f).toString());
            }
        }
        return list;
    }

    /**
     * Copies the asset named DEFAULT_LOGO_NAME into the logos folder in 1 KB chunks. An existing
     * copy is overwritten each time the activity is created. Any failure, for example with storage
     * access, is swallowed without a message.
     */
    private void defaultLogo(String rootSd) {
        try {
            new UIUtils().createFolder(Consts.FOLDER_PATH);
            new UIUtils().createFolder(Consts.FOLDER_PATH + Consts.LOGOS_PATH);
            File f = new File(rootSd + Consts.DEFAULT_LOGO_NAME);
            InputStream in = getAssets().open(Consts.DEFAULT_LOGO_NAME);
            try {
                OutputStream out = new FileOutputStream(f);
                try {
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0)
                        out.write(buf, 0, len);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (Exception ignored) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGridView.setOnItemClickListener(this);
        mStickers.setOnClickListener(this);
        mCancel.setOnClickListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mGridView.setOnItemClickListener(null);
        mStickers.setOnClickListener(null);
        mCancel.setOnClickListener(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Grid items are the URI strings from getFilesList, so this is the chosen file's URI. It
        // goes back to the caller under Consts.FILE_PATH with RESULT_OK.
        String path = (String) parent.getItemAtPosition(position);
        Intent resultIntent = new Intent();
        resultIntent.putExtra(Consts.FILE_PATH, path);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                // Finishing through back sets no result, so the caller receives RESULT_CANCELED.
                onBackPressed();
                break;
            case R.id.stickers:
                isLogos = !isLogos;
                mGridView.setAdapter(new StickersAdaper(this, isLogos ? mLogosList : mStickersList));
                mTitle.setText(getString(isLogos ? R.string.logo : R.string.sticker));
                break;
        }
    }
}
