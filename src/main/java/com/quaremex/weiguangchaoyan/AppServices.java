/*
 * Runs self-update checks and opt-in launch-event reporting for MainActivity, keeping both kinds
 * of state in the private "services" preferences. checkUpdate reads release JSON on ContentApi.IO
 * and then, in a callback posted to ContentApi.MAIN, decides whether to offer a download. download
 * streams the APK into the cache and checks its size, SHA-256, package name, version and signing
 * certificates before renaming it to verified.apk for install. record appends events to a JSON
 * queue under EVENT_LOCK, and flush sends a snapshot on the single EVENT_IO thread and then
 * removes only the events it sent. UI callbacks check alive() before touching the activity.
 */
package com.quaremex.weiguangchaoyan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppServices {
    static final String API = ContentApi.SITE + "/wp-json/glimmer/v1";
    static final int VERSION = 8;
    static final String VERSION_NAME = "0.8.0";
    /**
     * Static, so at most one flush request is in flight across all instances; compareAndSet in
     * flush claims it and the finally block releases it.
     */
    private static final AtomicBoolean SENDING = new AtomicBoolean();
    /**
     * Guards every read-modify-write of the "queue" preference and the telemetry switch, so an
     * event cannot be appended after the queue has been cleared.
     */
    private static final Object EVENT_LOCK = new Object();
    /**
     * One thread, so flush and forget requests run strictly one after another in submission order.
     */
    private static final ExecutorService EVENT_IO = Executors.newSingleThreadExecutor();
    final MainActivity activity;
    final SharedPreferences prefs;
    /**
     * Set here and cleared in callbacks posted to ContentApi.MAIN; they stop a second check or
     * download from starting while one is running.
     */
    boolean checking = false;
    boolean downloading = false;

    /**
     * The id and token are created together only when installation_id is absent; the token is 32
     * random bytes, which hex turns into 64 characters.
     */
    AppServices(MainActivity host) {
        activity = host;
        prefs = host.getSharedPreferences("services", Context.MODE_PRIVATE);
        if (!prefs.contains("installation_id")) {
            byte[] bytes = new byte[32]; new SecureRandom().nextBytes(bytes);
            prefs.edit().putString("installation_id", UUID.randomUUID().toString())
                    .putString("installation_token", hex(bytes)).apply();
        }
    }

    /**
     * Falls back to a text naming the current version until a check writes update_status.
     */
    String updateStatus() { return prefs.getString("update_status", "当前 " + VERSION_NAME + " · 点击检查新版本"); }
    String telemetryStatus() {
        if (!prefs.getBoolean("telemetry", false)) return "未启用 · 由你决定是否发送";
        return prefs.getString("telemetry_status", "已开启 · 等待连接网站服务");
    }

    void checkUpdate(boolean manual) {
        if (checking) { if (manual) activity.toast("正在检查更新"); return; }
        long now = System.currentTimeMillis();
        // Automatic checks are skipped if the last successful check was under 24 hours ago
        // (86,400,000 ms) or any attempt was under 15 minutes ago. For example, a failed attempt
        // 10 minutes ago makes this return.
        if (!manual && (now - prefs.getLong("last_check", 0) < 86_400_000L || now - prefs.getLong("last_attempt", 0) < 15 * 60_000L)) return;
        // last_attempt is written before the request, so failed attempts also count toward the
        // 15-minute throttle.
        checking = true; prefs.edit().putLong("last_attempt", now).apply();
        if (manual) activity.toast("正在检查更新…");
        ContentApi.IO.execute(() -> {
            JSONObject release = null;
            String error = null;
            try {
                release = new JSONObject(ContentApi.request(API + "/release", null, null));
                // A release for another package name is treated like a network failure and
                // produces the same error path.
                if (!release.optString("packageName").equals(activity.getPackageName())) throw new IOException("发布信息尚未配置");
            } catch (Exception ignored) {
                error = "更新服务暂不可用。网站端服务可能尚未部署，请稍后重试。";
            }
            final JSONObject finalRelease = release;
            final String finalError = error;
            ContentApi.MAIN.post(() -> {
                // Cleared on every outcome, so a failure never blocks later checks.
                checking = false;
                if (finalError != null) {
                    prefs.edit().putString("update_status", "更新服务暂不可用 · 点击重试").apply();
                    if (manual && alive()) new AlertDialog.Builder(activity).setTitle("无法检查更新").setMessage(finalError).setPositiveButton("知道了", null).show();
                    return;
                }
                // last_check only advances on success; the status text compares the release
                // versionCode with VERSION.
                prefs.edit().putLong("last_check", System.currentTimeMillis())
                        .putString("update_status", finalRelease.optInt("versionCode") > VERSION ? "发现新版本 " + finalRelease.optString("versionName") : "已检查 · 当前为最新发布版本").apply();
                if (!alive()) return;
                if (finalRelease.optInt("versionCode") <= VERSION) {
                    if (manual) activity.toast("当前已是最新发布版本 " + VERSION_NAME);
                    return;
                }
                // A release without minSdk is treated as needing API 26.
                if (finalRelease.optInt("minSdk", 26) > Build.VERSION.SDK_INT) {
                    if (manual) new AlertDialog.Builder(activity).setTitle("新版本需要更高系统版本").setMessage("当前设备暂不支持此版本，可以继续使用现有版本。").setPositiveButton("知道了", null).show();
                    return;
                }
                new AlertDialog.Builder(activity).setTitle("发现新版本 " + finalRelease.optString("versionName"))
                        .setMessage(finalRelease.optString("changelog") + "\n\n下载后校验安装包，由系统确认安装。")
                        .setPositiveButton("下载更新", (d, w) -> download(finalRelease)).setNegativeButton("稍后", null).show();
            });
        });
    }

    void download(JSONObject release) {
        if (downloading) return;
        // Lowercased so it can be compared directly with hex(), which always emits lowercase
        // digits.
        String url = release.optString("apkUrl"), sha = release.optString("sha256").toLowerCase(Locale.ROOT);
        long size = release.optLong("sizeBytes");
        // Only download from our own host, with a valid digest and a bounded size
        if (!ContentApi.own(url) || !sha.matches("[0-9a-f]{64}") || size <= 0 || size > 150L * 1024 * 1024) {
            activity.toast("发布信息不完整，无法安全下载"); return;
        }
        downloading = true;
        // The dialog cannot be dismissed by back or an outside tap, so the cancel button is the
        // only way to stop; the IO loop polls this flag between reads.
        AtomicBoolean cancelled = new AtomicBoolean();
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setTitle("下载更新"); dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); dialog.setMax(100); dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", (d, w) -> cancelled.set(true)); dialog.show();
        ContentApi.IO.execute(() -> {
            File dir = new File(activity.getCacheDir(), "apk"); dir.mkdirs();
            File partFile = new File(dir, "download.part"), verified = new File(dir, "verified.apk");
            String error = null; HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                // Redirects are not followed, so a 3xx response fails the 200 check instead of
                // fetching from another location.
                connection.setConnectTimeout(15000); connection.setReadTimeout(20000); connection.setInstanceFollowRedirects(false);
                if (connection.getResponseCode() != 200) throw new IOException("下载失败");
                MessageDigest digest = MessageDigest.getInstance("SHA-256"); long total = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                    byte[] buffer = new byte[32 * 1024]; int read, lastProgress = -1;
                    while ((read = in.read(buffer)) != -1) {
                        if (cancelled.get()) throw new IOException("已取消下载");
                        // The running total is checked before the chunk is written, so a body
                        // longer than sizeBytes aborts without writing past the declared size.
                        total += read; if (total > size) throw new IOException("文件大小不符"); out.write(buffer, 0, read); digest.update(buffer, 0, read);
                        // Integer percentage of the declared size. For example, 12,500,000 of
                        // 50,000,000 bytes gives 25. A post is made only when the value changes,
                        // so there are at most about 101 posts.
                        int progress = (int) (total * 100 / size);
                        if (progress != lastProgress) { lastProgress = progress; int value = progress; ContentApi.MAIN.post(() -> { if (alive()) dialog.setProgress(value); }); }
                    }
                }
                // Catches a cancel pressed after the final read.
                if (cancelled.get()) throw new IOException("已取消下载");
                // Both the exact byte count and the digest must match the release metadata.
                if (total != size || !hex(digest.digest()).equals(sha)) throw new IOException("下载校验失败，请重试");
                verifyPackage(partFile, release.optInt("versionCode"));
                // The part file is renamed only after every check has passed, so verified.apk only
                // ever holds an archive that passed them.
                if (verified.exists() && !verified.delete()) throw new IOException("无法替换旧安装包");
                if (!partFile.renameTo(verified)) throw new IOException("无法保存安装包");
            } catch (Exception ex) { error = ex.getMessage(); partFile.delete(); }
            finally { if (connection != null) connection.disconnect(); }
            // downloading is cleared before the alive() check, so a later download can start even
            // if the activity went away.
            String finalError = error; ContentApi.MAIN.post(() -> { downloading = false; if (!alive()) return; dialog.dismiss();
                if (finalError != null) new AlertDialog.Builder(activity).setTitle("更新未完成").setMessage(finalError).setPositiveButton("重试", (d, w) -> download(release)).setNegativeButton("关闭", null).show();
                else install(verified); });
        });
    }

    /**
     * Throws IOException unless the archive parses, has this app's package name, has exactly the
     * expected versionCode above VERSION, and carries the same number of signing certificates as
     * the installed app, each of whose SHA-256 appears among the installed app's certificate
     * hashes.
     */
    void verifyPackage(File file, int versionCode) throws Exception {
        PackageManager packages = activity.getPackageManager();
        PackageInfo current = packages.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
        PackageInfo update = packages.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
        if (update == null || !activity.getPackageName().equals(update.packageName) || update.versionCode != versionCode || update.versionCode <= VERSION) throw new IOException("安装包或版本不匹配");
        if (current.signatures == null || update.signatures == null || current.signatures.length != update.signatures.length) throw new IOException("安装包签名不兼容");
        HashSet<String> trusted = new HashSet<>();
        for (Signature signature : current.signatures) trusted.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        for (Signature signature : update.signatures) if (!trusted.contains(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())))) throw new IOException("安装包签名不兼容");
    }

    /**
     * Returns early when the file is missing. Without install permission it shows a settings
     * prompt; otherwise it hands the system installer a content URI with read access granted.
     */
    void install(File file) {
        if (!file.exists()) { activity.toast("安装包已清理，请重新下载"); return; }
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity).setTitle("允许安装此更新").setMessage("请在系统设置中允许本 App 安装更新，返回后再次点击“安装”。")
                    .setPositiveButton("打开系统设置", (d, w) -> {
                        try { activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
                            // Shown right after settings opens, so on return the user can tap
                            // install, which calls install again and rechecks the permission.
                            new AlertDialog.Builder(activity).setTitle("更新已下载").setPositiveButton("安装", (x, y) -> install(file)).setNegativeButton("稍后", null).show(); }
                        catch (Exception ex) { activity.toast("无法打开系统安装设置"); } }).setNegativeButton("取消", null).show();
            return;
        }
        try {
            // The URI is built from the package name plus ".updates" and names verified.apk, the
            // file download writes in cache/apk.
            Uri uri = Uri.parse("content://" + activity.getPackageName() + ".updates/verified.apk");
            Intent install = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(install);
        } catch (Exception ex) { activity.toast("系统无法打开安装程序"); }
    }

    /**
     * Builds the consent dialog from the current preferences; nothing is saved until the positive
     * button is pressed, and refresh runs after a save.
     */
    void telemetrySettings(Runnable refresh) {
        LinearLayout box = Ui.column(activity); int pad = Ui.dp(activity, 24); box.setPadding(pad, pad, pad, pad);
        TextView notice = Ui.text(activity, "发送到 www.blog.example，仅管理员可查看：随机安装标识、设备品牌型号、系统/App 版本及启动时间。\n\n不发送通讯录、IMEI 或位置。重装后标识会改变；关闭后停止发送并清除待发送记录。服务端明细保留 90 天。", 14, 0xFF636366, false);
        notice.setLineSpacing(Ui.dp(activity, 4), 1); box.addView(notice); Ui.space(box, 16);
        Switch enabled = new Switch(activity); enabled.setText("允许发送启动记录"); enabled.setChecked(prefs.getBoolean("telemetry", false)); box.addView(enabled);
        EditText alias = new EditText(activity); alias.setSingleLine(); alias.setHint("设备备注（可选）"); alias.setText(prefs.getString("alias", "")); box.addView(alias);
        Ui.space(box, 12); box.addView(Ui.text(activity, "安装标识：" + prefs.getString("installation_id", "").substring(0, 8) + "\n" + telemetryStatus(), 12, 0xFF636366, false));
        new AlertDialog.Builder(activity).setTitle("设备与启动记录").setView(box).setPositiveButton("保存", (d, w) -> {
            // The switch and queue clearing happen under EVENT_LOCK so record cannot slip an event
            // in between. The alias is trimmed and cut to at most 40 characters.
            boolean wasOn = prefs.getBoolean("telemetry", false); synchronized (EVENT_LOCK) { prefs.edit().putBoolean("telemetry", enabled.isChecked()).putString("alias", alias.getText().toString().trim().substring(0, Math.min(40, alias.getText().toString().trim().length()))).apply(); if (!enabled.isChecked()) prefs.edit().remove("queue").apply(); }
            // consent_enabled is recorded only on an off-to-on change, and then flush sends it
            // along with anything already queued.
            if (enabled.isChecked()) { if (!wasOn) record("consent_enabled"); flush(); } refresh.run();
        }).setNeutralButton("删除服务端记录", (d, w) -> forget(refresh)).setNegativeButton("取消", null).show();
    }

    /**
     * Does nothing while telemetry is off. Otherwise it rebuilds the queue with recent entries
     * plus the new event, and any JSON or preference error drops the event silently.
     */
    void record(String type) {
        synchronized (EVENT_LOCK) {
            if (!prefs.getBoolean("telemetry", false)) return;
            try {
                JSONArray array = new JSONArray(prefs.getString("queue", "[]")); JSONArray fresh = new JSONArray();
                long keepAfter = System.currentTimeMillis() - 7L * 86_400_000L;
                // Copying starts at length minus 199, so with the new event the queue holds at
                // most 200 entries. Entries older than 7 days are dropped. With 250 entries,
                // indices 51 to 249 are considered.
                for (int i = Math.max(0, array.length() - 199); i < array.length(); i++) if (array.getJSONObject(i).optLong("occurredAt") >= keepAfter) fresh.put(array.getJSONObject(i));
                fresh.put(new JSONObject().put("eventId", UUID.randomUUID().toString()).put("type", type).put("occurredAt", System.currentTimeMillis()).put("version", VERSION_NAME));
                prefs.edit().putString("queue", fresh.toString()).apply();
            } catch (Exception ignored) {}
        }
    }

    void flush() {
        // Returns at once if telemetry is off or another flush already holds SENDING.
        if (!prefs.getBoolean("telemetry", false) || !SENDING.compareAndSet(false, true)) return;
        EVENT_IO.execute(() -> {
            try {
                JSONArray snapshot;
                synchronized (EVENT_LOCK) { snapshot = new JSONArray(prefs.getString("queue", "[]")); }
                // A return inside the try still runs the finally block, so SENDING is always
                // released.
                if (snapshot.length() == 0) return;
                JSONObject body = new JSONObject().put("installationId", prefs.getString("installation_id", "")).put("brand", Build.MANUFACTURER)
                        .put("model", Build.MODEL).put("android", Build.VERSION.RELEASE).put("version", VERSION_NAME).put("alias", prefs.getString("alias", ""))
                        .put("events", snapshot);
                // Checked again because telemetry may have been switched off while the body was
                // being built.
                if (!prefs.getBoolean("telemetry", false)) return;
                if (!new JSONObject(ContentApi.request(API + "/events", body.toString(), prefs.getString("installation_token", ""))).optBoolean("ok")) throw new IOException("上报未确认");
                synchronized (EVENT_LOCK) {
                    // Only the event ids in the sent snapshot are removed; events recorded during
                    // the request stay queued for the next flush.
                    HashSet<String> sent = new HashSet<>(); for (int i = 0; i < snapshot.length(); i++) sent.add(snapshot.getJSONObject(i).getString("eventId"));
                    JSONArray current = new JSONArray(prefs.getString("queue", "[]")); JSONArray retained = new JSONArray();
                    for (int i = 0; i < current.length(); i++) if (!sent.contains(current.getJSONObject(i).optString("eventId"))) retained.put(current.getJSONObject(i));
                    prefs.edit().putString("queue", retained.toString()).putString("telemetry_status", "已连接 · 最近同步 " + new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date())).apply();
                }
            } catch (Exception ignored) { prefs.edit().putString("telemetry_status", "记录已暂存 · 服务暂不可用").apply(); }
            finally { SENDING.set(false); }
        });
    }

    /**
     * Asks for confirmation. It then turns telemetry off and drops the queue locally before the
     * server request, so nothing new is queued even if the request fails.
     */
    void forget(Runnable refresh) {
        new AlertDialog.Builder(activity).setTitle("删除服务端设备记录？").setMessage("删除此安装实例的记录并关闭后续上报。网络不可用时会保留删除重试入口。")
                .setPositiveButton("删除", (d, w) -> {
                    synchronized (EVENT_LOCK) { prefs.edit().putBoolean("telemetry", false).remove("queue").apply(); }
                    // The default message covers any exception from the request or from JSON
                    // parsing.
                    EVENT_IO.execute(() -> { String result = "已停止上报；服务端删除未完成，请联网后重试";
                        try { JSONObject response = new JSONObject(ContentApi.request(API + "/forget", new JSONObject().put("installationId", prefs.getString("installation_id", "")).toString(), prefs.getString("installation_token", "")));
                            result = response.optBoolean("ok") ? "服务端记录已删除" : "删除未确认，请重试"; } catch (Exception ignored) {}
                        final String finalResult = result; ContentApi.MAIN.post(() -> { if (alive()) { activity.toast(finalResult); refresh.run(); } }); });
                }).setNegativeButton("取消", null).show();
    }

    /**
     * Masks each byte with 0xFF so negatives print as two digits; a byte of -1 becomes "ff", and
     * 32 bytes give 64 characters.
     */
    static String hex(byte[] bytes) { StringBuilder out = new StringBuilder(); for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 0xFF)); return out.toString(); }
    /**
     * Dialogs and toasts are skipped once the activity is finishing or destroyed.
     */
    boolean alive() { return !activity.isFinishing() && !activity.isDestroyed(); }
}
