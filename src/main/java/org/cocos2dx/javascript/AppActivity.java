package org.cocos2dx.javascript;

import android.content.Context;
import android.os.Bundle;

import net.sy599.common.TalkingDataHelper;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity. SDKHelper and TalkingDataHelper reach the running game through app,
 * context and the channel id cid.
 */
public class AppActivity extends Cocos2dxActivity {

    public static AppActivity app;

    public static Context context;

    public static String cid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = this;
        context = getApplicationContext();
        cid = getString(R.string.cid);
        TalkingDataHelper.enterApp(this);
    }
}
