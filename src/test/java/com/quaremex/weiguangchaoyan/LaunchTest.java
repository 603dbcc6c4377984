/*
 * Robolectric tests of the navigation shell. The home search page shows first, the five section
 * entries share one bar, and back returns home. A 720dp-wide configuration turns the root
 * horizontal, with the bar first and 88dp wide, without replacing the activity. A tool entry opens
 * its page as a reading tab.
 */
package com.quaremex.weiguangchaoyan;

import static com.quaremex.weiguangchaoyan.Screens.*;
import static org.junit.Assert.*;

import android.content.res.Configuration;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test public void opensOnHomeAndNavigatesBetweenSections() {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        assertTrue(activity.searchHome.root.isShown());
        LinearLayout nav = (LinearLayout) find(activity, "首页").getParent();
        // Exactly five entries, each a direct child of the same bar.
        assertEquals(5, nav.getChildCount());
        for (String name : new String[] {"首页", "组会", "知识", "工具", "站内搜索"}) assertEquals(nav, find(activity, name).getParent());
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) nav.getParent()).getOrientation());

        click(activity, "知识");
        assertTrue(find(activity, "阅读笔记").isShown());
        assertFalse(activity.searchHome.root.isShown());
        activity.onBackPressed();
        assertTrue(activity.searchHome.root.isShown());

        Configuration wide = new Configuration(activity.getResources().getConfiguration());
        wide.screenWidthDp = 720;
        // configurationChange keeps the same instance only when the activity handles the change
        // itself; otherwise Robolectric recreates it, which the last assertion would catch.
        controller.configurationChange(wide);
        // Looked up again because the layout may be rebuilt for the new width.
        nav = (LinearLayout) find(activity, "首页").getParent();
        LinearLayout root = (LinearLayout) nav.getParent();
        assertEquals(LinearLayout.HORIZONTAL, root.getOrientation());
        assertEquals(nav, root.getChildAt(0));
        assertEquals(Ui.dp(activity, 88), nav.getLayoutParams().width);
        assertEquals(activity, controller.get());
    }

    @Test public void toolsOpenTheirPagesAndSearchHubGoesHome() {
        MainActivity activity = launch();
        click(activity, "工具");
        click(activity, "配色选择器");
        assertEquals("https://www.blog.example/wp-content/uploads/research-color-picker.html", activity.reader.active().url);
        activity.onBackPressed();
        click(activity, "搜索聚合");
        assertTrue(activity.searchHome.root.isShown());
        // Back leaves the tool's tab open and going home adds none, so exactly one tab remains.
        assertEquals(1, activity.reader.tabs.size());
    }
}
