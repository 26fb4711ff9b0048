/*
 * Reacts only to pay-type WeChat responses, received as in the WXEntryActivity it extends: success
 * calls Common.SetIndividual(""), while a user cancel or any other code shows a short toast.
 */
package com.torrerex.hnem.electric.wxapi;

import android.widget.Toast;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.torrerex.hnem.electric.commonInterface.Common;

/**
 * 微信支付回调：支付成功通知 RecordActivity 刷新余额，否则提示失败或取消。
 * 接收回调的方式与 WXEntryActivity 相同。
 */
public class WXPayEntryActivity extends WXEntryActivity {

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                Common.SetIndividual("");
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                Toast.makeText(this, "支付已取消", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show();
            }
        }
        // Reached for every response, pay or not, so the activity closes after each callback.
        finish();
    }
}
