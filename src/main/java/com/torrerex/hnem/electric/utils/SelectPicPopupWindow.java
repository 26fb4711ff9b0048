/*
 * Shows a full-width popup with take-photo, pick-photo and cancel buttons. The first two share the
 * caller's listener, while cancel only dismisses the window.
 */
package com.torrerex.hnem.electric.utils;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.torrerex.hnem.electric.R;

/**
 * 头像来源选择：拍照、从相册选择交给调用者的监听器，取消只关闭窗口。
 */
public class SelectPicPopupWindow extends PopupWindow {

    public SelectPicPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.widget_select_pic_popup, null);
        // Both buttons report to the same listener, so it must tell them apart by v.getId() and
        // dismiss the window itself if it should close.
        view.findViewById(R.id.btn_take_photo).setOnClickListener(itemsOnClick);
        view.findViewById(R.id.btn_pick_photo).setOnClickListener(itemsOnClick);
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 点击窗口外或返回键关闭
        setFocusable(true);
        // A transparent background keeps the layout's own look; on older platform versions a popup
        // also needs a background before outside touches dismiss it.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
