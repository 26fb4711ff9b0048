/*
 * Shows a download progress dialog built by Builder. create inflates the layout, stores the
 * progress bar and percent label on the dialog, and wires the cancel button through
 * CustomDialog.setButton. The button is therefore hidden without text and only dismisses when it
 * has no listener; the caller then calls setProgress as the download advances.
 */
package com.torrerex.hnem.electric.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrerex.hnem.electric.R;

/**
 * 下载进度框：标题、进度条（0-100）、百分比和取消按钮，由 Builder 组装。
 */
public class CustomProgressDialog extends Dialog {
    private ProgressBar progressBar;
    private TextView percent;

    /**
     * Private, so only Builder.create constructs it, which is what gives setProgress its views.
     */
    private CustomProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * @param progress 百分比 0-100
     */
    public void setProgress(int progress) {
        // Uses the views stored by create; for example, 45 moves the bar to 45 and shows "45%".
        progressBar.setProgress(progress);
        percent.setText(progress + "%");
    }

    public static class Builder {
        private Context context;
        private String title;
        private String negativeButtonText;
        private DialogInterface.OnClickListener negativeButtonClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = text;
            this.negativeButtonClickListener = listener;
            return this;
        }

        public CustomProgressDialog create() {
            final CustomProgressDialog dialog = new CustomProgressDialog(context, android.R.style.Theme_Material_Light_Dialog_NoActionBar);
            View layout = LayoutInflater.from(context).inflate(R.layout.widget_custom_progress_dialog, null);
            ((TextView) layout.findViewById(R.id.custom_progress_title)).setText(title);
            // The nested Builder can assign the dialog's private fields directly.
            dialog.progressBar = (ProgressBar) layout.findViewById(R.id.custom_progress_bar);
            dialog.percent = (TextView) layout.findViewById(R.id.custom_progress_percent);
            CustomDialog.setButton((Button) layout.findViewById(R.id.custom_progress_negative), negativeButtonText,
                    negativeButtonClickListener, dialog, DialogInterface.BUTTON_NEGATIVE);
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
