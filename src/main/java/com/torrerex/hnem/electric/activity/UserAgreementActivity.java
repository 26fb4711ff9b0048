/*
 * Shows the user agreement as a web page from the API server. The page loads in onResume, so it is
 * fetched again every time the screen returns to the front.
 */
package com.torrerex.hnem.electric.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.torrerex.hnem.electric.R;
import com.torrerex.hnem.electric.utils.Util;

public class UserAgreementActivity extends BaseActivity {
    private WebView content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_agreement);
        setTitle("用户协议");
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        content.loadUrl(Util.URL.API_URL_PREFIX+"/api/app/user/hnem/agreement");
    }

    private void initView() {
        // The WebView is found here and then loaded by onResume.
        content=(WebView) findViewById(R.id.tx_agreement_content);
    }

}
