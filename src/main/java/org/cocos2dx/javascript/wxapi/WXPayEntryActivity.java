/*
 * Receives the WeChat pay result. onCreate builds an API object for SDKHelper.APP_ID and has it
 * parse the launching intent, which calls onResp with the response. onResp passes it on to
 * SDKHelper.WXCallBack and closes the activity.
 */
package org.cocos2dx.javascript.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import net.sy599.common.SDKHelper;

/**
 * WeChat delivers its pay result to this activity, which hands it on to SDKHelper.WXCallBack.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, SDKHelper.APP_ID).handleIntent(getIntent(), this);
    }

    @Override
    public void onResp(BaseResp resp) {
        SDKHelper.WXCallBack(resp);
        finish();
    }
}
