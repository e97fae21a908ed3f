/*
 * Schedules a one-shot return reminder and shows it. addPush sets a wake-up alarm for 24 hours
 * from now, and the alarm's PendingIntent broadcasts back to this same receiver. onReceive then
 * posts a notification, titled with the app's label, that opens AppActivity when tapped and clears
 * itself.
 */
package net.sy599.push;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.cocos2dx.javascript.AppActivity;

/**
 * The return reminder: addPush sets an alarm a day ahead, whose broadcast comes back here and
 * posts a notification that opens the game.
 */
public class PushManager extends BroadcastReceiver {

    private static final String CHANNEL_ID = "push";

    private static final long DAY = 24 * 60 * 60 * 1000L;

    public static void addPush(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The same request code 0 and the same explicit intent yield an equal PendingIntent on
        // every call. A second addPush therefore replaces the pending alarm instead of adding
        // another one.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                new Intent(context, PushManager.class), PendingIntent.FLAG_IMMUTABLE);
        // RTC_WAKEUP counts wall-clock milliseconds and wakes the device when it fires; DAY is
        // 86,400,000 ms.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + DAY, pi);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence title = context.getApplicationInfo().loadLabel(context.getPackageManager());
        PendingIntent open = PendingIntent.getActivity(context, 0,
                new Intent(context, AppActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText("好久不见，快回来继续游戏吧！")
                .setContentIntent(open)
                .setAutoCancel(true);
        // Notification channels exist from API 26 on, and there a notification needs one to be
        // shown. Creating an existing channel id again does no harm.
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId(CHANNEL_ID);
        }
        // The fixed id 1 means a later reminder replaces the earlier notification instead of
        // stacking beside it.
        nm.notify(1, builder.build());
    }
}
