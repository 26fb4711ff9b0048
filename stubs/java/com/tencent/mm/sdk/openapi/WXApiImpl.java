/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.sdk): plain, no WeChat app is involved.
 * sendReq hands the request to no app; it only keeps it in lastRequest for tests to read.
 * WeChat is "installed" and "supported". Nothing here ever makes a sign-in or payment succeed.
 *
 * handleIntent turns the extras the WeChat app would send into a response for the handler:
 *   "_wxapi_command_type"          int: 1 sign-in (SendAuth.Resp), 2 share (SendMessageToWX.Resp),
 *                                  5 payment (PayResp); absent or other: not handled, returns false
 *   "_wxapi_baseresp_errcode"      int errCode (0 = OK); absent: -1 (BaseResp.ErrCode.ERR_COMM)
 *   "_wxapi_baseresp_errstr"       String errStr
 *   "_wxapi_baseresp_transaction"  String transaction
 *   "_wxapi_sendauth_resp_token"   String SendAuth.Resp.code
 *   "_wxapi_sendauth_resp_state"   String SendAuth.Resp.state
 *   "_wxapi_payresp_prepayid"      String PayResp.prepayId
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;
import android.util.Log;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXApiImpl implements IWXAPI {
    public static BaseReq lastRequest;
    private String appId;

    WXApiImpl(String appId) {
        this.appId = appId;
    }

    @Override
    public boolean registerApp(String appId) {
        this.appId = appId;
        return true;
    }

    @Override
    public boolean isWXAppInstalled() {
        return true;
    }

    @Override
    public boolean isWXAppSupportAPI() {
        return true;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        Log.i("WXApi", "sendReq type " + req.getType() + " app " + appId);
        lastRequest = req;
        return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (intent == null || handler == null) return false;
        BaseResp resp;
        switch (intent.getIntExtra("_wxapi_command_type", 0)) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                SendAuth.Resp auth = new SendAuth.Resp();
                auth.code = intent.getStringExtra("_wxapi_sendauth_resp_token");
                auth.state = intent.getStringExtra("_wxapi_sendauth_resp_state");
                resp = auth;
                break;
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                resp = new SendMessageToWX.Resp();
                break;
            case ConstantsAPI.COMMAND_PAY_BY_WX:
                PayResp pay = new PayResp();
                pay.prepayId = intent.getStringExtra("_wxapi_payresp_prepayid");
                resp = pay;
                break;
            default:
                return false;
        }
        resp.errCode = intent.getIntExtra("_wxapi_baseresp_errcode", BaseResp.ErrCode.ERR_COMM);
        resp.errStr = intent.getStringExtra("_wxapi_baseresp_errstr");
        resp.transaction = intent.getStringExtra("_wxapi_baseresp_transaction");
        handler.onResp(resp);
        return true;
    }
}
