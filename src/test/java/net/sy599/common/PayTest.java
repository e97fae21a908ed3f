/*
 * Tests the pay flows in SDKHelper, with AppActivity launched and sdkInit called before each test.
 * Alipay answers on another thread, so its test polls the sy599 log. WeChat is checked both
 * without the client and with a registered com.tencent.mm package; in the second case the request
 * goes out, then comes back through WXPayEntryActivity, which toasts and finishes. A last test
 * drives WXCallBack directly with chosen error codes.
 */
package net.sy599.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.tencent.mm.sdk.modelbase.BaseResp;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.wxapi.WXPayEntryActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

    /**
     * A payType 1 order whose payExt fields fill the WeChat PayReq; one test looks for prepayid
     * and sign in the log.
     */
    private static final String WECHAT_ORDER = "{\"payType\":1,\"payExt\":{\"appid\":\"wxa\",\"partnerid\":\"p1\","
            + "\"package\":\"Sign=WXPay\",\"prepayid\":\"wx201\",\"noncestr\":\"n1\",\"timestamp\":\"1700\",\"sign\":\"s1\"}}";

    @Before
    public void start() {
        Robolectric.buildActivity(AppActivity.class).setup();
        SDKHelper.sdkInit();
    }

    /**
     * True when any message logged under the sy599 tag equals msg exactly.
     */
    private static boolean logged(String msg) {
        return ShadowLog.getLogsForTag("sy599").stream().anyMatch(log -> log.msg.equals(msg));
    }

    @Test
    public void alipayLogsTheUnpaidResultFromItsOwnThread() throws Exception {
        SDKHelper.sdkPay("{\"payType\":0,\"payExt\":\"order=1\"}");
        String result = "支付宝支付result:resultStatus={6001};memo={not paid};result={}";
        // Up to 250 checks 20 ms apart, about 5 seconds in all, for the pay thread to log. The
        // loop stops early once the line appears, and the assert after it fails if the line never
        // does.
        for (int i = 0; i < 250 && !logged(result); i++) {
            Thread.sleep(20);
        }
        assertTrue(logged(result));
    }

    @Test
    public void wechatPayWithoutTheClientSaysSo() {
        SDKHelper.sdkPay(WECHAT_ORDER);
        assertEquals("您还未安装微信客户端,暂时无法进行充值", ShadowToast.getTextOfLatestToast());
        // Without the client, no activity may be started for the request.
        assertNull(shadowOf(AppActivity.app).getNextStartedActivity());
    }

    @Test
    public void wechatCancelComesBackThroughTheEntryActivity() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // With a package of this name installed, isWXAppInstalled returns true, so sdkPay sends
        // the request.
        shadowOf(AppActivity.app.getPackageManager()).installPackage(wechat);
        SDKHelper.sdkPay(WECHAT_ORDER);
        assertTrue(logged("request.prepayId=wx201"));
        assertTrue(logged("request.sign=s1"));
        Intent sent = shadowOf(AppActivity.app).getNextStartedActivity();
        assertEquals(WXPayEntryActivity.class.getName(), sent.getComponent().getClassName());
        // Only create is run here. onCreate handles the intent and onResp calls finish, which
        // isFinishing then confirms.
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, sent).create().get();
        assertEquals("支付取消", ShadowToast.getTextOfLatestToast());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void wxCallBackToastsFailuresOnly() {
        // Type 5 is the pay response type that WXCallBack receives.
        BaseResp resp = new BaseResp(5);
        resp.errCode = -1;
        resp.errStr = "签名错误";
        SDKHelper.WXCallBack(resp);
        assertEquals("支付失败,签名错误", ShadowToast.getTextOfLatestToast());
        resp.errStr = null;
        SDKHelper.WXCallBack(resp);
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        resp.errCode = 0;
        SDKHelper.WXCallBack(resp);
        // errCode 0 shows no toast, so the count stays at the two failures above.
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
