/*
 * Adapts a list of image URI strings to grid cells, each holding one ImageView that
 * UIUtils.loadImage fills from the string.
 */
package com.valdelin.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.valdelin.R;
import com.valdelin.utils.UIUtils;

import java.util.List;

public class StickersAdaper extends ArrayAdapter<String> {

    public StickersAdaper(Context context, List<String> stickers) {
        // Resource id 0 is passed because getView inflates item_sticker itself and never uses the
        // default text layout.
        super(context, 0, stickers);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String file = getItem(position);
        final ViewHolder viewHolder;
        // A recycled cell keeps its ViewHolder in the tag, so findViewById runs once per inflated
        // cell. The image is loaded again on every call because a recycled cell still shows its
        // previous file.
        if (convertView == null) {
            // Find View
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_sticker, parent, false);
            viewHolder.mSticker = (ImageView) convertView.findViewById(R.id.sticker);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        new UIUtils().loadImage(file, viewHolder.mSticker);
        return convertView;
    }

    private static class ViewHolder {
        private ImageView mSticker;
    }
}
