// Stand-in for the WeChat open SDK (com.tencent.mm.sdk): makes the plain WXApiImpl.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXApiImpl(appId);
    }
}
