/*
 * Robolectric test of launch records kept in the services preferences. Turning on consent with an
 * alias sends queued records and empties the queue. A changed installation token keeps records
 * queued with a service-unavailable status, and restoring it flushes them on the next launch.
 * Forgetting deletes the server record, turns consent off and removes the queue.
 */
package com.quaremex.weiguangchaoyan;

import static com.quaremex.weiguangchaoyan.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Launch records against the site stand-in (bash stubs/start). */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
    @Test public void consentSendsLaunchRecordsAndForgetDeletesThem() {
        MainActivity activity = launch();
        SharedPreferences prefs = activity.getSharedPreferences("services", 0);
        // Before consent the queue key is absent, which differs from the empty JSON array "[]"
        // that a completed send leaves.
        assertFalse(prefs.contains("queue"));
        click(activity, "站内搜索");
        click(activity, "我的");
        click(activity, "设备与启动记录");
        AlertDialog consent = dialog();
        first(shadowOf(consent).getView(), Switch.class).setChecked(true);
        first(shadowOf(consent).getView(), EditText.class).setText("实验室平板");
        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "[]".equals(prefs.getString("queue", null)) && prefs.getString("telemetry_status", "").startsWith("已连接 · 最近同步 "));
        assertEquals("实验室平板", prefs.getString("alias", ""));

        String token = prefs.getString("installation_token", "");
        prefs.edit().putString("installation_token", "0".repeat(64)).commit();
        // Each launch builds a new activity, whose foreground record the queue is then expected to
        // hold.
        launch();
        waitFor(() -> "记录已暂存 · 服务暂不可用".equals(prefs.getString("telemetry_status", "")));
        assertTrue(prefs.getString("queue", "").contains("\"app_foreground\""));
        prefs.edit().putString("installation_token", token).commit();
        launch();
        waitFor(() -> "[]".equals(prefs.getString("queue", null)));

        click(activity, "设备与启动记录");
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Lets the confirmation dialog appear before it is read.
        idle();
        assertEquals("删除服务端设备记录？", title(dialog()));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "服务端记录已删除".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(prefs.getBoolean("telemetry", true));
        assertFalse(prefs.contains("queue"));
    }
}
