package com.quaremex.weiguangchaoyan;

import static com.quaremex.weiguangchaoyan.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Self-update against the site stand-in (bash stubs/start). */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    static JSONObject release() throws Exception { return new JSONObject(ContentApi.request(AppServices.API + "/release", null, null)); }

    /**
     * The device's part, which Robolectric doesn't parse from an apk: the package info of the
     * archive being downloaded (version 9) and the installed app's signature.
     */
    static void signatures(MainActivity activity, String archived, String installed) {
        PackageManager packages = activity.getPackageManager();
        PackageInfo archive = new PackageInfo();
        archive.packageName = activity.getPackageName();
        archive.versionCode = 9;
        archive.signatures = new Signature[] {new Signature(archived)};
        // The archive info is registered only under apk/download.part in the cache, so the app has
        // to read the package info from that path.
        shadowOf(packages).setPackageArchiveInfo(new File(activity.getCacheDir(), "apk/download.part").getPath(), archive);
        // This overwrites the installed package's signatures: equal strings pass the comparison,
        // and different ones, as in the second test, fail it.
        shadowOf(packages).getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[] {new Signature(installed)};
    }

    @Test public void manualCheckDownloadsVerifiesAndHandsTheApkToTheInstaller() throws Exception {
        MainActivity activity = launch();
        JSONObject release = release();
        signatures(activity, "0a0b0c", "0a0b0c");
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);

        click(activity, "站内搜索");
        click(activity, "我的");
        click(activity, "检查更新");
        waitFor(() -> title(dialog()).equals("发现新版本 0.9.0"));
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith(release.getString("changelog")));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.parse("content://com.quaremex.weiguangchaoyan.updates/verified.apk"), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        byte[] apk;
        // Reading the apk back through the content URI shows that the provider serves the verified
        // file, not just that the intent names it.
        try (InputStream in = activity.getContentResolver().openInputStream(install.getData())) { apk = in.readAllBytes(); }
        assertEquals(release.getInt("sizeBytes"), apk.length);
        assertEquals(release.getString("sha256"), AppServices.hex(MessageDigest.getInstance("SHA-256").digest(apk)));
    }

    static String failure(AppServices services, JSONObject release) {
        // Keeping the dialog that was showing lets the wait below tell the new failure dialog from
        // one a previous call left open.
        AlertDialog before = dialog();
        services.download(release);
        waitFor(() -> dialog() != before && title(dialog()).equals("更新未完成"));
        return shadowOf(dialog()).getMessage().toString();
    }

    @Test public void rejectedDownloadsLeaveNoApkAndAutomaticChecksAreThrottled() throws Exception {
        MainActivity activity = launch();
        AppServices services = new AppServices(activity);
        // The replaced hash no longer matches the file that is served, so verification fails.
        assertEquals("下载校验失败，请重试", failure(services, release().put("sha256", "0".repeat(64))));
        signatures(activity, "0a0b0c", "0d0e0f");
        assertEquals("安装包签名不兼容", failure(services, release()));
        // Neither rejection may leave the verified copy or the partial download in the cache.
        assertFalse(new File(activity.getCacheDir(), "apk/verified.apk").exists());
        assertFalse(new File(activity.getCacheDir(), "apk/download.part").exists());

        // last_check is cleared and the last attempt is set one minute back, which is still too
        // recent, so the automatic check does not start.
        services.prefs.edit().putLong("last_check", 0).putLong("last_attempt", System.currentTimeMillis() - 60_000).commit();
        services.checkUpdate(false);
        assertFalse(services.checking);
        // Sixteen minutes back is past the wait, so the check starts; the wait therefore lies
        // between one and sixteen minutes.
        services.prefs.edit().putLong("last_attempt", System.currentTimeMillis() - 16 * 60_000).commit();
        services.checkUpdate(false);
        assertTrue(services.checking);
        waitFor(() -> !services.checking);
        assertEquals("发现新版本 0.9.0", services.updateStatus());
    }
}
