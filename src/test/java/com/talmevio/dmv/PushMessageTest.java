/*
 * Checks that push broadcasts become notifications carrying each message's text.
 */
package com.talmevio.dmv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// its own class: PushMessageReceiver registers once per process, and each class runs in a fresh JVM
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Test
    public void pushedMessagesAreShownAsNotifications() {
        Context app = RuntimeEnvironment.getApplication();
        // Setting up MainActivity is the only step before broadcasting, so the test relies on it
        // to register the receiver.
        Robolectric.buildActivity(MainActivity.class).setup();
        for (String message : new String[] {"今日练习已更新", "考试时间提醒"}) {
            // The action must match the package name plus .PUSH_MESSAGE, the filter the receiver
            // registers with.
            app.sendBroadcast(new Intent("com.talmevio.dmv.PUSH_MESSAGE").putExtra("message", message));
        }
        // The broadcasts are delivered only when the main looper idles.
        Launch.runLooper();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // containsAll ignores order and extra notifications; both texts survive only because each
        // message got its own notification id.
        assertTrue(shadowOf(manager).getAllNotifications().stream()
                .map(notification -> String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))
                .collect(Collectors.toList()).containsAll(List.of("今日练习已更新", "考试时间提醒")));
    }
}
