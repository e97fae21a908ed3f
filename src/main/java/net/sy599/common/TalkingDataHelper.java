/*
 * Reports game analytics events as JSON to a remote log endpoint at _URL plus a REST path for each
 * event type. Each public method parses the caller's JSON and takes a fresh envelope from
 * getInitJsonData (appid, plus a context holding deviceid and channelid). It adds the event fields
 * and hands the result to send, which posts a NetSender call to the UI thread. Static state ties
 * the calls together. enterApp must run first, because it stores the _activity that getDeviceCode
 * and send use. initRoll and loginRoll cache _who and _serverid for later events. Most events
 * update _level, which the five-minute heartbeat started by loginRoll reports.
 */
package net.sy599.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import net.sy599.common.utils.NetSender;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;

public class TalkingDataHelper {
    private static Activity _activity;
    private static String _URL = "http://log.reyun.com";
    private static String _APPID = "YOUR_REYUN_APP_ID";
    private static String _CHANNEL = "sy";
    /**
     * Cached device id. An empty value means it has not been fetched yet, so getDeviceCode asks
     * again.
     */
    private static String _deviceCode = "";
    /**
     * Stays "" until initRoll or loginRoll succeeds, and events sent before then carry an empty
     * who.
     */
    private static String _who = "";
    private static String _serverid = "";
    /**
     * The last level seen from any event or from levelup. Each heartbeat sends it.
     */
    private static String _level = "";

    /**
     * Uses a boolean in the "qiji" preferences under "isFirstStart"+_APPID, which defaults to
     * true. On first launch it sends install and then calls itself. The flag is already false at
     * that point, so the second call takes the startup branch and the recursion stops after one
     * level.
     */
    public static void enterApp(Activity activity) {
        _activity = activity;
        SharedPreferences sp = _activity.getSharedPreferences("qiji",Context.MODE_PRIVATE);
        try {
            if(sp.getBoolean("isFirstStart"+_APPID, true) ) {
                String url = _URL + "/receive/rest/install";
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("isFirstStart"+_APPID, false);
                // commit() writes synchronously, so the recursive call below already reads false.
                editor.commit();

                final JSONObject params = getInitJsonData();
                JSONObject context = params.getJSONObject("context");
                send(url,params);

                // run again so the startup event is reported after the install event
                enterApp(_activity);

            } else {
                String url = _URL + "/receive/rest/startup";


                final JSONObject params = getInitJsonData();
                JSONObject context = params.getJSONObject("context");
                // Only the startup event carries these device details. Install sends just the base
                // envelope.
                context.put("resolution",GetLoginParam.getResolution(activity));
                context.put("devicetype",GetLoginParam.devicetype(activity));
                context.put("os",GetLoginParam.getOSRelease(activity));
                context.put("op",GetLoginParam.getOP(activity));
                context.put("network",GetLoginParam.getNetwork(activity));

                send(url,params);
                Log.d("sy599","第二次进去");

            }
        } catch (Exception e) {
            Log.d("sy599","yunce============>enterApp 出错"+e);
        }
    }

    /**
     * Requires flatId, serverId and sex. A sex of "1" is sent as "m", and any other value as "f".
     * The cached level is reset to "1".
     */
    public static void initRoll(String json) {
        try {
            String url = _URL+"/receive/rest/register";
            Log.d("sy599",json);
            JSONObject jsonObj = new JSONObject(json);

            final JSONObject params = getInitJsonData();
            JSONObject context = params.getJSONObject("context");


            _who = jsonObj.getString("flatId");
            // Keeps the last 64 characters: a 70-character id keeps characters 6 to 69.
            if (_who.length()>64){
            _who = _who.substring(_who.length() - 64);
            }
            // getInt followed by +"" turns the server id into a string, for example 12 becomes
            // "12". If the value is not numeric, getInt throws, so nothing is sent and the cached
            // who is left updated.
            _serverid = jsonObj.getInt("serverId")+"";

            params.put("who",_who);

            context.put("serverid",_serverid);
            context.put("gender",jsonObj.getString("sex").equals("1")?"m":"f");
            _level = "1";

            send(url,params);

        }catch (Exception e) {
            Log.d("sy599","talkingdata initRoll error"+e.toString());
        }
    }


    /**
     * Same id handling as initRoll, but it sends the caller's level instead of a gender. Any
     * exception before send also skips the heartbeat.
     */
    public static void loginRoll(String json) {
        try {

            Log.d("sy599",json);
            String url = _URL+"/receive/rest/loggedin";
            JSONObject jsonObj = new JSONObject(json);

            final JSONObject params = getInitJsonData();
            JSONObject context = params.getJSONObject("context");


            _who = jsonObj.getString("flatId");
            if (_who.length()>64){
            _who = _who.substring(_who.length() - 64);
            }
            _serverid = jsonObj.getInt("serverId")+"";

            params.put("who",_who);

            context.put("serverid",_serverid);
            context.put("level",jsonObj.getString("level"));
            _level = jsonObj.getString("level");

            send(url,params);
            // Each call replaces the previous login's heartbeat on the shared timer.
            sendInLine();
        }catch (Exception e) {
            Log.d("sy599","talkingdata initRoll error"+e.toString());
        }
    }

    /**
     * Uses the cached who, but takes serverid and level from this JSON instead of the cache. Every
     * field is read with getString, so one missing key drops the whole payment event.
     */
    public static void successPay(String json) {
        try {
            Log.d("sy599",json);
            JSONObject jsonObj = new JSONObject(json);

            String url = _URL+"/receive/rest/payment";

            final JSONObject params = getInitJsonData();
            JSONObject context = params.getJSONObject("context");

            params.put("who",_who);
            context.put("transactionid",jsonObj.getString("orderId"));
            context.put("paymenttype","unknown");
            context.put("currencytype","CNY");
            context.put("currencyamount",jsonObj.getString("amount"));
            context.put("virtualcoinamount",jsonObj.getString("yuanbao"));
            context.put("iapname",jsonObj.getString("shangpin"));
            context.put("iapamount",jsonObj.getString("shangpinNum"));
            context.put("serverid",jsonObj.getString("serverId"));
            context.put("level",jsonObj.getString("level"));
            _level = jsonObj.getString("level");

            send(url,params);

        }catch (Exception e) {
            Log.d("sy599","talkingdata startPay error");
        }
    }

    /**
     * The spend is sent as a positive total, for example a yuanbao of "-50" becomes 50. A value
     * that is not an integer throws NumberFormatException, which the catch logs.
     */
    public static void useYuanbao(String json) {
        try {
            Log.d("sy599",json);
            JSONObject jsonObj = new JSONObject(json);
            String url = _URL+"/receive/rest/economy";

            final JSONObject params = getInitJsonData();
            JSONObject context = params.getJSONObject("context");
            params.put("who",_who);

            context.put("itemname",jsonObj.getString("reason"));
            context.put("itemamount","1");
            context.put("itemtotalprice",Math.abs(Integer.parseInt(jsonObj.getString("yuanbao"))));
            context.put("level",jsonObj.getString("level"));
            _level = jsonObj.getString("level");

            send(url,params);

        }catch (Exception e) {
            Log.d("sy599","talkingdata useYUANBAO error"+e.toString());
        }
    }


    /**
     * Sent as an event whose name is fixed to "addYuanbao". The caller's fields travel unchanged
     * inside the context.
     */
    public static void addYuanbao(String json) {
        try {
            Log.d("sy599",json);
            String url = _URL+"/receive/rest/event";
            JSONObject jsonObj = new JSONObject(json);
            String eventName = "addYuanbao";

            final JSONObject params = getInitJsonData();
            JSONObject context = params.getJSONObject("context");
            // The caller's JSON becomes the whole context, with the device id and channel copied
            // over from the standard context and the cached serverid added.
            jsonObj.put("deviceid",context.get("deviceid"));
            jsonObj.put("channelid",context.get("channelid"));
            params.put("context", jsonObj);
            params.put("who",_who);
            params.put("what",eventName);
            // jsonObj is the same object that params now holds as its context, so a serverid added
            // after the put still reaches the sent payload.
            jsonObj.put("serverid",_serverid);
            send(url,params);
        }catch (Exception e) {
            Log.d("sy599","talkingdata cpEvent error"+e.toString());
        }
    }

    /**
     * Only updates the cache. Nothing is sent until the next heartbeat or level-bearing event.
     */
    public static void levelup(String level) {
        try {
            _level = level;
        }catch (Exception e) {
            Log.d("sy599", "=========>level up error");
        }
    }


    /**
     * Chapter quest start: status "a", with questid taken from the caller's "data".
     */
    public static void onBeginPass(String json) {
        try {
            Log.d("sy599",json);
            JSONObject jsonObj = new JSONObject(json);

            String url = _URL+"/receive/rest/quest";
            final JSONObject params = getInitJsonData();
            JSONObject context = params.getJSONObject("context");

            params.put("who",_who);

            context.put("serverid",_serverid);
            context.put("questid",jsonObj.getString("data"));
            context.put("queststatus","a");
            context.put("questtype","chapter");
            context.put("level",jsonObj.getString("level"));
            _level = jsonObj.getString("level");

            send(url,params);

        }catch (Exception e) {
            Log.d("sy599","talkingdata onBegin error"+e.toString());
        }
    }

    /**
     * Chapter quest completion: status "c". Otherwise it builds the same fields as onBeginPass.
     */
    public static void onEndPass(String json) {
        try {
            Log.d("sy599",json);
            JSONObject jsonObj = new JSONObject(json);

            String url = _URL+"/receive/rest/quest";
            final JSONObject params = getInitJsonData();
            JSONObject context = params.getJSONObject("context");

            params.put("who",_who);

            context.put("serverid",_serverid);
            context.put("questid",jsonObj.getString("data"));
            context.put("queststatus","c");
            context.put("questtype","chapter");
            context.put("level",jsonObj.getString("level"));
            _level = jsonObj.getString("level");

            send(url,params);

        }catch (Exception e) {
            Log.d("sy599","talkingdata onBegin error"+e.toString());
        }
    }

    /**
     * Chapter quest failure: status "f". Otherwise it builds the same fields as onBeginPass.
     */
    public static void onFailPass(String json) {
        try {
            Log.d("sy599",json);
            JSONObject jsonObj = new JSONObject(json);

            String url = _URL+"/receive/rest/quest";
            final JSONObject params = getInitJsonData();
            JSONObject context = params.getJSONObject("context");

            params.put("who",_who);

            context.put("serverid",_serverid);
            context.put("questid",jsonObj.getString("data"));
            context.put("queststatus","f");
            context.put("questtype","chapter");
            context.put("level",jsonObj.getString("level"));
            _level = jsonObj.getString("level");

            send(url,params);

        }catch (Exception e) {
            Log.d("sy599","talkingdata onFailPass error"+e.toString());
        }
    }

    /**
     * The caller's whole JSON, including eventName, becomes the context, and eventName is also
     * sent as "what".
     */
    public static void cpEvent(String json) {
        try {
            Log.d("sy599",json);
            String url = _URL+"/receive/rest/event";
            JSONObject jsonObj = new JSONObject(json);
            String eventName = jsonObj.getString("eventName");

            final JSONObject params = getInitJsonData();
            JSONObject context = params.getJSONObject("context");
            jsonObj.put("deviceid",context.get("deviceid"));
            jsonObj.put("channelid",context.get("channelid"));
            params.put("context", jsonObj);
            params.put("who",_who);
            params.put("what",eventName);
            jsonObj.put("serverid",_serverid);
            send(url,params);
        }catch (Exception e) {
            Log.d("sy599","talkingdata cpEvent error"+e.toString());
        }
    }


    /**
     * Builds the same payload as cpEvent, but with who fixed to "1000" and serverid 0, so it does
     * not depend on a role having been cached.
     */
    public static void cpUnUserEvent(String json) {
        try {
            Log.d("sy599",json);
            String url = _URL+"/receive/rest/event";
            JSONObject jsonObj = new JSONObject(json);
            String eventName = jsonObj.getString("eventName");

            final JSONObject params = getInitJsonData();
            JSONObject context = params.getJSONObject("context");
            jsonObj.put("deviceid",context.get("deviceid"));
            jsonObj.put("channelid",context.get("channelid"));
            params.put("context", jsonObj);
            params.put("who","1000");
            params.put("what",eventName);
            jsonObj.put("serverid",0);
            send(url,params);
        }catch (Exception e) {
            Log.d("sy599","talkingdata cpEvent error"+e.toString());
        }
    }

    /**
     * Main quest step: the caller's "type" is passed through unchanged as the status.
     */
    public static void guild(String json) {
        try {
            Log.d("sy599",json);

            JSONObject jsonObj = new JSONObject(json);

            String url = _URL+"/receive/rest/quest";
            final JSONObject params = getInitJsonData();
            JSONObject context = params.getJSONObject("context");

            params.put("who",_who);

            context.put("serverid",_serverid);
            context.put("questid",jsonObj.getString("id"));
            context.put("queststatus",jsonObj.getString("type"));
            context.put("questtype","main");
            context.put("level",jsonObj.getString("level"));
            _level = jsonObj.getString("level");

            send(url,params);
        }catch (Exception e) {
            Log.d("sy599","talkingdata onBegin error"+e.toString());
        }
    }

    /**
     * Builds the same payload as guild with questtype "new", and does not log its input.
     */
    public static void guildSmall(String json) {
        try {

            JSONObject jsonObj = new JSONObject(json);

            String url = _URL+"/receive/rest/quest";
            final JSONObject params = getInitJsonData();
            JSONObject context = params.getJSONObject("context");

            params.put("who",_who);

            context.put("serverid",_serverid);
            context.put("questid",jsonObj.getString("id"));
            context.put("queststatus",jsonObj.getString("type"));
            context.put("questtype","new");
            context.put("level",jsonObj.getString("level"));
            _level = jsonObj.getString("level");

            send(url,params);
        }catch (Exception e) {
            Log.d("sy599","talkingdata onBegin error"+e.toString());
        }
    }

    /**
     * Builds a new object on each call, so callers can add fields without affecting each other.
     * channelid is AppActivity.cid unless that is "" or "0", in which case it is "sy". If anything
     * throws, the partly filled params is returned. A params without a context makes each caller's
     * getJSONObject("context") throw, and that caller's catch drops the event.
     */
    private static JSONObject getInitJsonData() {
        JSONObject params = new JSONObject();
        JSONObject context = new JSONObject();

        try {
        context.put("deviceid",getDeviceCode());
        if(!AppActivity.cid.equals("") && !AppActivity.cid.equals("0")){
            context.put("channelid",AppActivity.cid);
        }else {
            context.put("channelid",_CHANNEL);
        }
        params.put("appid", _APPID);
        params.put("context", context);


        }catch (Exception e) {
            Log.d("sy599","yunce============>getInitJsonData 出错");
        }
        return params;
    }

    /**
     * Reads the IMEI once through _activity, so enterApp must have set _activity. An empty result
     * is fetched again on the next call.
     */
    private static String getDeviceCode() {
        if (_deviceCode.equals("")){
            _deviceCode = GetLoginParam.getIMEI(_activity);
        }
        return _deviceCode;
    }

    /**
     * Every request is posted to the UI thread with a new NetSender. This also applies to
     * heartbeats that start on the Timer thread.
     */
    private static void send(final String url, final JSONObject json) {
        _activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                NetSender sender = new NetSender();
                sender.sendToRemote(url, json);
            }
        });
    }

    /**
     * A single Timer thread runs every heartbeat task.
     */
    final static Timer timer = new Timer();
    // the heartbeat of the last login; the next login cancels it before it schedules its own
    private static HeartbeatTask heartbeat;

    // sends a heartbeat now and then every 5 minutes
    private static void sendInLine(){
        if (heartbeat != null) {
            heartbeat.cancel();
        }
        HeartbeatTask task = new HeartbeatTask();
        heartbeat = task;
        task.run();
        timer.schedule(task, 5 * 60 * 1000, 5 * 60 * 1000);
    }

    /**
     * Reads _who and _level on each run, so every heartbeat reflects the latest cached values.
     * Failures are swallowed, so a failed beat does not stop later ones.
     */
    static class HeartbeatTask extends TimerTask
    {
        public void run()
        {
            try{
                String _url = _URL+"/receive/rest/heartbeat";
                JSONObject params = getInitJsonData();
                JSONObject context = params.getJSONObject("context");

                params.put("who",_who);
                context.put("level",_level);

                send(_url,params);
            }catch (Exception e){

            }
        }

    }
}
