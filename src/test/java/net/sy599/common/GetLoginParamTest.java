/*
 * Robolectric tests for the login parameters. start launches AppActivity so the static app and cid
 * are set, then gives the shadow telephony service a device id and an operator name. One test
 * fakes an active Wi-Fi network and checks every key from SDKHelper.getLoginParams against the
 * sources GetLoginParam reads. The other toggles the phone-state permission to show getIMEI
 * falling back to "".
 */
package net.sy599.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GetLoginParamTest {

    private AppActivity activity;

    private TelephonyManager telephony;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        telephony = activity.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setDeviceId("864000");
        shadowOf(telephony).setNetworkOperatorName("中国移动");
    }

    @Test
    public void loginParamsCarryTheDeviceDetails() throws Exception {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // getNetwork reports getTypeName, so the private type-name field is set by reflection to
        // the expected "WIFI".
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(cm).setActiveNetworkInfo(wifi);
        JSONObject params = new JSONObject(SDKHelper.getLoginParams());
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        assertEquals("864000", params.getString("deviceid"));
        // channelid is AppActivity.cid, which onCreate reads from the cid string resource; in the
        // test resources that is "0".
        assertEquals("0", params.getString("channelid"));
        assertEquals(dm.widthPixels + "*" + dm.heightPixels, params.getString("resolution"));
        assertEquals(Build.MODEL, params.getString("devicetype"));
        assertEquals(Build.VERSION.RELEASE, params.getString("os"));
        assertEquals("中国移动", params.getString("op"));
        assertEquals("WIFI", params.getString("network"));
    }

    @Test
    public void deviceIdNeedsThePhoneStatePermission() {
        // Without the permission, the shadow's getDeviceId throws SecurityException, and getIMEI
        // turns it into "".
        shadowOf(telephony).setReadPhoneStatePermission(false);
        assertEquals("", GetLoginParam.getIMEI(activity));
        shadowOf(telephony).setReadPhoneStatePermission(true);
        assertEquals("864000", GetLoginParam.getIMEI(activity));
    }
}
