/*
 * Runs the reminder end to end. addPush schedules an alarm, and the test fires that alarm's
 * PendingIntent by hand and idles the main looper so onReceive runs. It then checks the single
 * posted notification's title and that tapping it opens AppActivity.
 */
package net.sy599.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {

    @Test
    public void reminderIsDueInADayAndPostsANotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long day = 24 * 60 * 60 * 1000L;
        long before = System.currentTimeMillis();
        PushManager.addPush(app);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // The exact moment addPush reads the clock is unknown, so the trigger time is bracketed by
        // the clock before and after the call, each plus one day.
        assertTrue(alarm.getTriggerAtMs() >= before + day && alarm.getTriggerAtMs() <= System.currentTimeMillis() + day);

        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification reminder = shadowOf(nm).getAllNotifications().get(0);
        // The title is the application label, which the test resources set to "游戏".
        assertEquals("游戏", shadowOf(reminder).getContentTitle());
        assertEquals(AppActivity.class.getName(),
                shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
