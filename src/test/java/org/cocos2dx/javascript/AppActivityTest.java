/*
 * Tests what launching AppActivity sets up and how SDKHelper's calls behave afterwards. It covers
 * the static app, context and cid, and sdkInit creating the WeChat API and calling back into the
 * script. It also covers the optional feature list being all off, with those calls only toasting,
 * and the exit dialog's neutral button just dismissing the dialog.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import net.sy599.common.SDKHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    private AppActivity launch() {
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @Test
    public void launchSetsAppContextAndChannel() {
        AppActivity activity = launch();
        assertSame(activity, AppActivity.app);
        assertSame(activity.getApplicationContext(), AppActivity.context);
        // cid comes from the cid string resource, which is "0" in the test resources.
        assertEquals("0", AppActivity.cid);
    }

    @Test
    public void sdkInitCreatesWxApiAndCallsBackTheScript() {
        launch();
        // Cleared first so the assertion proves that sdkInit itself creates the API, since static
        // fields can carry over from another test.
        SDKHelper.wxApi = null;
        SDKHelper.sdkInit();
        // Runs anything sdkInit posted to the main looper before the bridge's log is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(SDKHelper.wxApi);
        // The bridge logs each evalString script under its tag, so this exact message shows
        // sdkInit asked the script to run SdkUtil.sdkInitcb().
        assertTrue(ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge").stream()
                .anyMatch(log -> log.msg.equals("evalString: SdkUtil.sdkInitcb()")));
    }

    @Test
    public void optionalFeaturesAreDeclined() throws Exception {
        launch();
        JSONObject features = new JSONObject(SDKHelper.getOtherFunctionList());
        assertEquals(3, features.length());
        assertFalse(features.getBoolean("accountManage"));
        assertFalse(features.getBoolean("switchAccount"));
        assertFalse(features.getBoolean("feedBoard"));
        SDKHelper.accountManage();
        SDKHelper.switchAcount();
        // Both calls toast, and a count of 2 shows each one toasted exactly once.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("平台暂不支持此功能", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitDialogCancelClosesItOnly() {
        AppActivity activity = launch();
        SDKHelper.sdkExit();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // After the neutral button, the dialog is gone and the activity is not finishing.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }
}
