/*
 * Bridges the Cocos2d-x JavaScript layer to the Android platform SDKs through static methods that
 * the game calls. sdkInit creates and registers the shared wxApi on the UI thread and then calls
 * back into JavaScript on the GL thread. sdkPay parses a JSON order and hands it to either Alipay,
 * on a background thread, or WeChat, through wxApi.sendReq. WeChat's answer comes back through
 * WXCallBack, which only shows toasts. wxApi is set only by sdkInit, so sdkInit must run before a
 * WeChat payment. The exit and notice dialogs end the process after scheduling a push through
 * PushManager.
 */
package net.sy599.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import net.sy599.push.PushManager;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class SDKHelper {

    /**
     * Passed both to createWXAPI and to registerApp, so the two calls always use the same id.
     */
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";

    private  static Boolean hasLogined = false;

    /**
     * Null until the UI-thread runnable posted by sdkInit has run. The WeChat branch of sdkPay
     * dereferences it.
     */
    public static IWXAPI wxApi;

    private static String cpserverId="1";

    /**
     * The registration and the JavaScript callback are posted to two different threads: the
     * Android UI thread and the Cocos GL thread.
     */
    public static void sdkInit() {
        Log.d("sy599","初始化开始");
        AppActivity.app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                wxApi = WXAPIFactory.createWXAPI(AppActivity.app, APP_ID);
                wxApi.registerApp(APP_ID);
            }
        });
		AppActivity.app.runOnGLThread(new Runnable(){
            @Override
            public void run() {
                // evalString runs script in the JavaScript engine, so it is posted to the GL
                // thread rather than called from the caller's thread.
                Cocos2dxJavascriptJavaBridge.evalString("SdkUtil.sdkInitcb()");
            }
        });
    }

    public static void sdkLog(String msg) {

        Log.d("sy599",msg);
    }

    public static void sdkLogin() {
        Log.d("sy599","登陆开始");
    }

    /**
     * Serializes the JSONObject built by GetLoginParam.get(). It is logged and returned as a
     * string because the JavaScript bridge passes strings.
     */
    public static String getLoginParams() {
        JSONObject jsonExData = GetLoginParam.get();
        Log.d("sy599", "get login params:" + jsonExData.toString());
        return jsonExData.toString();
    }

    /**
     * Expects JSON such as {"payType":1,"payExt":...}, where 0 selects Alipay and 1 selects
     * WeChat. If parsing fails, payType stays 0 and info stays "", so the Alipay branch runs with
     * an empty order. Any other payType matches no case and does nothing.
     */
    public static void sdkPay(String jsonStr) {
        Log.d("sy599", "sdkPay:" + jsonStr);

        AppActivity.app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int payType = 0;
                String info = "";
                try {
                    JSONObject json = new JSONObject(jsonStr);

                    payType = json.getInt("payType");
                    // get().toString() accepts payExt either as a string or as a nested object.
                    // For WeChat the result is parsed again as JSON.
                    info = json.get("payExt").toString();
                }catch (Exception e){
                    Log.d("sy599","支付解析参数出错:"+e.toString());
                }
                switch (payType) {
                    case 0:
                        Log.d("sy599", "支付宝info:" + info);


                        final String orderInfo = info;

                        // PayTask.pay blocks until Alipay returns a result string, so it runs on
                        // its own thread instead of the UI thread. The result is only logged.
                        final Runnable payRunnable = new Runnable() {

                            @Override
                            public void run() {
                                PayTask alipay = new PayTask(AppActivity.app);
                                String result = alipay.pay(orderInfo, true);
                                Log.d("sy599", "支付宝支付result:" + result);
                            }
                        };
                        Thread payThread = new Thread(payRunnable);
                        payThread.start();

                        break;
                    case 1:
                        Log.d("sy599", "微信");
                        String prepayId = "";
                        String nonceStr = "";
                        String timeStamp = "";
                        String sign = "";
                        String appId = "";
                        String partnerId = "";

                        // Keys are read in order, so a missing key throws, and it and every later
                        // field keep "". The request is still built and sent with those empty
                        // values.
                        try {
                            JSONObject paramObj = new JSONObject(info);
                            appId = paramObj.getString("appid");
                            partnerId = paramObj.getString("partnerid");
                            // The "package" key must be present, or the fields after it are
                            // skipped. Its value is not used, because packageValue is fixed to
                            // "Sign=WXPay" below.
                            paramObj.getString("package");
                            prepayId = paramObj.getString("prepayid");
                            nonceStr = paramObj.getString("noncestr");
                            timeStamp = paramObj.getString("timestamp");
                            sign = paramObj.getString("sign");
                        } catch (Exception ex) {
                            Log.d("sy599", "解析支付参数错误" + ex.getMessage());
                        }

                        PayReq request = new PayReq();
                        request.appId = appId;
                        request.partnerId = partnerId;
                        request.prepayId = prepayId;
                        request.packageValue = "Sign=WXPay";
                        request.nonceStr = nonceStr;
                        request.timeStamp = timeStamp;
                        request.sign = sign;

                        Log.d("sy599", "request.appId=" + request.appId);
                        Log.d("sy599", "request.partnerId=" + request.partnerId);
                        Log.d("sy599", "request.prepayId=" + request.prepayId);
                        Log.d("sy599", "request.packageValue=" + request.packageValue);
                        Log.d("sy599", "request.nonceStr=" + request.nonceStr);
                        Log.d("sy599", "request.timeStamp=" + request.timeStamp);
                        Log.d("sy599", "request.sign=" + request.sign);

                        // The return leaves the runnable, so without the WeChat app installed no
                        // request is sent and only the toast is shown.
                        if(!wxApi.isWXAppInstalled()){
                            Toast.makeText(AppActivity.app, "您还未安装微信客户端,暂时无法进行充值",Toast.LENGTH_SHORT).show();
                            return;
                        }

                        wxApi.sendReq(request);
                        break;
                }
            }
        });

        AppActivity.app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Only responses whose getType() is 5 are handled. errCode 0 shows nothing. -2 shows the
     * cancel toast. Any other code shows the failure toast, with errStr appended when it is not
     * null.
     */
    public static void WXCallBack(BaseResp resp){
        Log.d("sy599", "微信返回 resp:"+resp.getType());

        switch (resp.getType()) {
            case 5:
                if (resp.errCode != 0){
                    if(resp.errCode == -2) {
                        Toast.makeText(AppActivity.app, "支付取消", Toast.LENGTH_SHORT).show();
                    }else{
                        if(resp.errStr != null) {
                            Toast.makeText(AppActivity.app, "支付失败,"+resp.errStr, Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(AppActivity.app, "支付失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
        }

    }

    public static void sdkSubmitData(String roleJson) {
    }

    /**
     * The dialog is not cancelable, so only its two buttons close it. Confirming finishes the
     * activity, schedules the push, and then ends the process.
     */
    public static void sdkExit() {

        Log.d("sy599","退出开始");
        AppActivity.app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = new AlertDialog.Builder(AppActivity.app).setTitle("退出").setCancelable(false)
                        .setMessage("您确定要退出游戏吗?")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                AppActivity.app.finish();
                                dialog.dismiss();
                                // PushManager.addPush is called before System.exit(0), because no
                                // code after exit runs.
                                PushManager.addPush(AppActivity.context);
                                System.exit(0);
                            }
                        }).setNeutralButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
                dialog.show();
            }
        });
    }

    /**
     * Returns {"accountManage":false,"switchAccount":false,"feedBoard":false}. The matching
     * methods below only show a "not supported" toast.
     */
    public static String getOtherFunctionList() {
        JSONObject json = new JSONObject();
        try {
            json.put("accountManage", false);
            json.put("switchAccount", false);
            json.put("feedBoard", false);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("sy599",json.toString());
        return json.toString();
    }

    public static void accountManage() {
        AppActivity.app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppActivity.app, "平台暂不支持此功能", Toast.LENGTH_SHORT).show();
            }
        });
    }


    public static void switchAcount(){
        AppActivity.app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppActivity.app, "平台暂不支持此功能", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Unlike sdkExit, this method does not post to the UI thread itself, so it must be called from
     * the UI thread. Its only button ends the process in the same order as sdkExit.
     */
    private static void msgExitApp() {
        Dialog dialog = new AlertDialog.Builder(AppActivity.app).setTitle("提示").setCancelable(false)
                .setMessage("初始化失败，请重新启动游戏")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        AppActivity.app.finish();
                        dialog.dismiss();
                        PushManager.addPush(AppActivity.context);
                        System.exit(0);
                    }
                }).create();
        dialog.show();
    }

    /**
     * Retrying calls sdkLogin, which in this class only writes a log line. The dialog cannot be
     * dismissed any other way.
     */
    private static void msgLogin() {
        Dialog dialog = new AlertDialog.Builder(AppActivity.app).setTitle("提示").setCancelable(false)
                .setMessage("平台登陆失败，点击确定重新登陆")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        sdkLogin();
                    }
                }).create();
        dialog.show();
    }

    /**
     * Logs and then posts an empty runnable to the UI thread.
     */
    public static void feed() {
        Log.d("sy599","开始分享");
        AppActivity.app.runOnUiThread(new Runnable() {
            @Override
            public void run() {


            }
        });
    }
}
