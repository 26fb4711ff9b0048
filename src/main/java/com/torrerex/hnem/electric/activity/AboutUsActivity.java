/*
 * Shows the "about us" page by loading a server URL built from Util.URL.API_URL_PREFIX into a
 * WebView.
 */
package com.torrerex.hnem.electric.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.torrerex.hnem.electric.R;
import com.torrerex.hnem.electric.utils.Util;

/**
 * 关于我们
 */

public class AboutUsActivity extends BaseActivity {

    private WebView content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        setTitle("关于我们");
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page is reloaded on every resume, not only on creation, so returning to it fetches
        // the content again.
        String  url = Util.URL.API_URL_PREFIX+"/api/app/user/hnem/aboutUs";
        content.loadUrl(url);

    }

    private void initView(){
        content = (WebView) findViewById(R.id.tx_content);
    }


}
