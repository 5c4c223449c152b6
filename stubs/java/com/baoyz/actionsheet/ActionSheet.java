/*
 * Stand-in for the action-sheet library (not served): a dialog with one button a choice and a
 * cancel button. A choice reaches onOtherButtonClick with its index; cancel, back or a touch
 * outside dismiss it as cancelled.
 */
package com.baoyz.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class ActionSheet extends Dialog {

    public interface ActionSheetListener {
        void onDismiss(ActionSheet actionSheet, boolean isCancel);

        void onOtherButtonClick(ActionSheet actionSheet, int index);
    }

    private boolean isCancel;

    public ActionSheet(Context context, String cancelTitle, String[] titles, final ActionSheetListener listener) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < titles.length; i++) {
            final int index = i;
            Button button = new Button(context);
            button.setText(titles[i]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A choice only reports its index and leaves this sheet showing, while the
                    // library's sheet dismisses itself on a choice.
                    listener.onOtherButtonClick(ActionSheet.this, index);
                }
            });
            layout.addView(button);
        }
        Button cancel = new Button(context);
        cancel.setText(cancelTitle);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        layout.addView(cancel);
        setContentView(layout);
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                isCancel = true;
            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onDismiss(ActionSheet.this, isCancel);
            }
        });
    }
}
