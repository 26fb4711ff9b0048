/*
 * Builds a vertical LinearLayout with the toolbar layout first and the page layout below it. An
 * activity passes getContentView to setContentView and getToolBar to setSupportActionBar, and sets
 * the centred title through setmTitle.
 */
package com.torrerex.hnem.electric.utils;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrerex.hnem.electric.R;

/**
 * 把标题栏（带返回图标和居中标题的 Toolbar）放在页面布局之上。
 * 返回图标在 setSupportActionBar 之前就已设置，所以 ActionBar 会打开 Up，
 * 点击时以 android.R.id.home 交给 onOptionsItemSelected。
 */
public class ToolBarHelper {
    private LinearLayout mContentView;
    private Toolbar mToolBar;
    private TextView mTitle;

    public ToolBarHelper(Context context, int layoutResID) {
        LayoutInflater inflater = LayoutInflater.from(context);
        mContentView = new LinearLayout(context);
        mContentView.setOrientation(LinearLayout.VERTICAL);
        // Inflating the toolbar before the page layout places it at the top of the vertical stack.
        inflater.inflate(R.layout.widget_toolbar, mContentView);
        mToolBar = (Toolbar) mContentView.findViewById(R.id.widget_toolbar);
        mTitle = (TextView) mContentView.findViewById(R.id.widget_toolbar_title);
        inflater.inflate(layoutResID, mContentView);
    }

    public View getContentView() {
        return mContentView;
    }

    public Toolbar getToolBar() {
        return mToolBar;
    }

    public void setmTitle(String title) {
        // Writes the centred TextView, not the Toolbar's own title.
        mTitle.setText(title);
    }
}
