/*
 * Gathers device and network details from the running game activity into one JSONObject for login
 * and analytics. get reads the static AppActivity.app and AppActivity.cid, so it needs
 * AppActivity.onCreate to have run first, and then calls each getter in turn. Each getter reads
 * one value from Build, the display metrics or a system service, and getIMEI and getOP share the
 * telephony helper. A JSONException from put is logged, and the object built so far is returned,
 * which may leave the result with fewer keys.
 */
package net.sy599.common;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device and channel details sent with the login and the analytics events.
 */
public class GetLoginParam {

    public static JSONObject get() {
        Activity activity = AppActivity.app;
        JSONObject json = new JSONObject();
        try {
            json.put("deviceid", getIMEI(activity));
            json.put("channelid", AppActivity.cid);
            json.put("resolution", getResolution(activity));
            json.put("devicetype", devicetype(activity));
            json.put("os", getOSRelease(activity));
            json.put("op", getOP(activity));
            json.put("network", getNetwork(activity));
        } catch (JSONException e) {
            Log.d("sy599", "get login params error" + e);
        }
        return json;
    }

    // "" when the device gives no id or READ_PHONE_STATE is not granted.
    public static String getIMEI(Activity activity) {
        // getDeviceId throws SecurityException when the phone-state permission is missing. That
        // case and a null id both become "", so deviceid is put as a string either way.
        try {
            String id = telephony(activity).getDeviceId();
            return id == null ? "" : id;
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getResolution(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Width comes first, joined by '*': a 1080 by 1920 display gives "1080*1920".
        return dm.widthPixels + "*" + dm.heightPixels;
    }

    public static String devicetype(Activity activity) {
        return Build.MODEL;
    }

    public static String getOSRelease(Activity activity) {
        return Build.VERSION.RELEASE;
    }

    public static String getOP(Activity activity) {
        return telephony(activity).getNetworkOperatorName();
    }

    public static String getNetwork(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network, info is null and "" is reported instead of throwing; otherwise
        // the type name, such as "WIFI", is returned.
        return info == null ? "" : info.getTypeName();
    }

    private static TelephonyManager telephony(Activity activity) {
        return (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
