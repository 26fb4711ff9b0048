/*
 * Shows the app's version name; if Util.getVersionName throws, the error is only printed and the
 * label keeps its layout text.
 */
package com.torrerex.hnem.electric.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.torrerex.hnem.electric.R;
import com.torrerex.hnem.electric.utils.Util;

/**
 * 版本介绍页面
 *
 */
public class AboutImActivity extends BaseActivity {

	TextView banbenhao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutim);
		setTitle("版本信息");
		banbenhao = (TextView) findViewById(R.id.banbenhao);
		try {
			banbenhao.setText("版本号: " + Util.getVersionName(this));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
