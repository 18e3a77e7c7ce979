/*
 * Checks MainActivity's startup behavior: where the pane goes, the no-network dialog, the first
 * Back press and the analytics calls across the lifecycle.
 */
package com.talmevio.dmv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void startPutsThePaneIntoRootContainer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment pane = activity.getSupportFragmentManager().findFragmentById(R.id.root_container);
        // The pane's view must be a direct child of root_container, not merely somewhere inside
        // it.
        assertSame(activity.findViewById(R.id.root_container), pane.getView().getParent());
    }

    @Test
    public void noNetworkShowsTheDialogAndItsSettingsButtonOpensWirelessSettings() {
        Context app = RuntimeEnvironment.getApplication();
        // A null active network makes checkNetworkAvailable false, which is what brings up the
        // dialog with the text_network message.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = Launch.showingDialog();
        assertEquals(app.getString(R.string.text_network), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.runLooper();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void firstBackPressAsksForASecond() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // onKeyDown returning true means the first Back was consumed: a toast asks for a second
        // press and the activity keeps running.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void lifecycleReportsToAnalytics() {
        // setup runs create, start and resume before pause; MobclickAgent logs one line per call,
        // so the expected list fixes both which calls happen and their order.
        Robolectric.buildActivity(MainActivity.class).setup().pause();
        assertEquals(List.of("onError MainActivity", "onResume MainActivity", "onPause MainActivity"),
                ShadowLog.getLogsForTag("MobclickAgent").stream().map(item -> item.msg).collect(Collectors.toList()));
    }
}
