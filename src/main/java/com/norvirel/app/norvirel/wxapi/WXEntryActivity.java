/*
 * Receives WeChat Open SDK callbacks: onCreate hands the launching intent to a new API object,
 * which calls onReq for requests coming from WeChat and onResp for replies to this app's own
 * requests. Every reply code finishes the activity. A successful login reply also starts a token
 * request through Neter, whose callbacks finish the activity again when the network answers.
 * Extending Init means screen metrics and XSystem.currentActivity are set before the intent is
 * handled.
 */
package com.norvirel.app.norvirel.wxapi;

import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.solveza.android.xframe.CallBack;
import com.solveza.android.xframe.Init;
import com.solveza.android.xframe.Neter;
import com.solveza.android.xframe.XSystem;

/**
 * 微信客户端回调activity示例
 */
public class WXEntryActivity extends Init implements IWXAPIEventHandler {

    // IWXAPI 是第三方app和微信通信的openapi接口
    private IWXAPI iwxapi;
    private String openid;
    private String unionid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //通过WXAPIFactory工厂，获取IWXAPI的实例
        WXAPIFactory.createWXAPI(this, (String) XSystem.data.get("WX_APP_ID"), false).handleIntent(getIntent(), this);

    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Requests from WeChat are only logged; no reply is sent.
        switch (baseReq.getType()) {

            case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
                XSystem.print(getIntent());
                break;
            case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
                XSystem.print(baseReq);
                break;
            default:
                break;
        }

    }

    @Override
    public void onResp(BaseResp baseResp) {

        XSystem.print("WECHAT:" + baseResp.errCode);

        switch (baseResp.errCode) {

            case BaseResp.ErrCode.ERR_OK:

                // Only login replies carry a code; other successful replies, such as share
                // results, just finish.
                if (baseResp instanceof SendAuth.Resp) {
                    SendAuth.Resp resp = (SendAuth.Resp) baseResp;
                    getAccessToken(resp.code);
                }

                // finish() runs at once, before the token request answers; the Neter callback
                // still arrives later on this thread and calls finish() again.
                finish();
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                finish();
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                finish();
                break;
            case BaseResp.ErrCode.ERR_BAN:
                finish();
                break;
            default:
                finish();
                break;

        }

    }

    //请求获取token
    private void getAccessToken(String code) {
        //获取授权
        Neter.get(
                "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + XSystem.data.get("WX_APP_ID") +
                        "&secret=" + XSystem.data.get("WX_APP_SECRET") +
                        "&code=" + code +
                        "&grant_type=authorization_code"

                , null, new CallBack.Net() {
                    @Override
                    public void onSuccess(Object data) {
                        // The response body is only printed; none of its fields are stored.
                        XSystem.print(data);
                        finish();
                    }

                    @Override
                    public void onError(Object data) {
                        // A failed token request ends the callback screen as a reply does.
                        XSystem.print(data);
                        finish();
                    }
                }
        );

    }

}
