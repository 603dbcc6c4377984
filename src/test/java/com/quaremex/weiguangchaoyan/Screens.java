/*
 * Test helpers shared by the Robolectric classes. start seeds the last update check and builds
 * MainActivity, and all and find walk the shown view tree for a label. click taps and drains the
 * main looper, first finds a view by type, and dialog and title read the latest AlertDialog.
 * request fakes a WebView request, and waitFor polls the looper until a condition holds or 20
 * seconds pass.
 */
package com.quaremex.weiguangchaoyan;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts MainActivity as Robolectric does, finds shown views by label and waits for the site's replies. */
final class Screens {
    /** The app has checked for updates today, so no automatic check pops up unless a test asks for one. */
    static ActivityController<MainActivity> start() {
        // Written before the activity is built, so the check at startup already sees the current
        // timestamp.
        RuntimeEnvironment.getApplication().getSharedPreferences("services", 0).edit()
                .putLong("last_check", System.currentTimeMillis()).commit();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static MainActivity launch() { return start().get(); }

    /** Shown views under root whose text or content description is label. */
    static List<View> all(View root, String label) {
        List<View> found = new ArrayList<>();
        // isShown also checks ancestors, so a hidden view prunes its whole subtree.
        if (!root.isShown()) return found;
        if (label.equals(String.valueOf(root.getContentDescription()))
                || root instanceof TextView && label.equals(((TextView) root).getText().toString())) found.add(root);
        // Depth-first, parent before children, so find returns the outermost, earliest match.
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(all(((ViewGroup) root).getChildAt(i), label));
        return found;
    }

    static View find(View root, String label) {
        List<View> found = all(root, label);
        // fail throws, so the get below is reached only with at least one match.
        if (found.isEmpty()) fail("nothing shown is labelled " + label);
        return found.get(0);
    }

    static View find(MainActivity activity, String label) { return find(activity.getWindow().getDecorView(), label); }

    /**
     * Draining the looper after the click runs whatever the click posted before the test goes on.
     */
    static void click(MainActivity activity, String label) { find(activity, label).performClick(); idle(); }

    static <T extends View> T first(View root, Class<T> type) {
        // Unlike all, this does not check visibility, and null means no match.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            T found = first(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    /**
     * No dialog yet gives an empty title instead of throwing.
     */
    static String title(AlertDialog dialog) { return dialog == null ? "" : String.valueOf(shadowOf(dialog).getTitle()); }

    /** A request as the WebView hands it to the tab's WebViewClient. */
    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            // Never a redirect, always GET with no headers; only the URL, frame and gesture vary.
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until condition holds, while the app's own threads talk to the stand-in. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            // Fails with "timed out" once 20 seconds pass without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The short sleep lets the app's background threads make progress between polls; an
            // interrupt fails the test.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
