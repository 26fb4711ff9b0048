/*
 * Shows a dialog with a title, a message and up to two buttons. Builder stores the settings, and
 * create inflates the layout and wires each button through setButton. setButton is package-visible
 * so that CustomProgressDialog wires its cancel button the same way.
 */
package com.torrerex.hnem.electric.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torrerex.hnem.electric.R;

/**
 * 自定义提示框：标题、内容和两个按钮，由 Builder 组装。
 */
public class CustomDialog extends Dialog {

    /**
     * Private, so instances come only from Builder.create.
     */
    private CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * The setters only store values and return this for chaining. Nothing is inflated until
     * create, so setters called after create do not change a dialog already built.
     */
    public static class Builder {
        private Context context;
        private String title;
        private String message;
        private String positiveButtonText;
        private String negativeButtonText;
        private DialogInterface.OnClickListener positiveButtonClickListener;
        private DialogInterface.OnClickListener negativeButtonClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = text;
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = text;
            this.negativeButtonClickListener = listener;
            return this;
        }

        public CustomDialog create() {
            // Each call builds a new dialog with its own layout, using the Material light dialog
            // theme without an action bar, so one Builder can yield several independent dialogs.
            final CustomDialog dialog = new CustomDialog(context, android.R.style.Theme_Material_Light_Dialog_NoActionBar);
            View layout = LayoutInflater.from(context).inflate(R.layout.widget_custom_dialog, null);
            ((TextView) layout.findViewById(R.id.custom_dialog_title)).setText(title);
            ((TextView) layout.findViewById(R.id.custom_dialog_message)).setText(message);
            // Passing which lets a single listener serve both buttons and tell them apart.
            setButton((Button) layout.findViewById(R.id.custom_dialog_positive), positiveButtonText,
                    positiveButtonClickListener, dialog, DialogInterface.BUTTON_POSITIVE);
            setButton((Button) layout.findViewById(R.id.custom_dialog_negative), negativeButtonText,
                    negativeButtonClickListener, dialog, DialogInterface.BUTTON_NEGATIVE);
            dialog.setContentView(layout);
            return dialog;
        }
    }

    // 没有文字的按钮隐藏；没有监听的按钮只关闭对话框（CustomProgressDialog 也用它）
    static void setButton(Button button, String text, final DialogInterface.OnClickListener listener,
                          final Dialog dialog, final int which) {
        if (text == null) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // When a listener is set, the click does not dismiss the dialog, so the
                    // listener must call dismiss itself to close it.
                    listener.onClick(dialog, which);
                } else {
                    dialog.dismiss();
                }
            }
        });
    }
}
