/*
 * Robolectric tests of ReadingTabs. Tabs cap at ten and come back after the activity is destroyed.
 * The tab's WebViewClient decides per link whether to stay, open a tab or hand off to the system.
 * Favourites are stored once and reopen from a dialog, and a text-size choice reaches open and new
 * tabs. Links the app cannot load either go to the system or are refused with a toast.
 */
package com.quaremex.weiguangchaoyan;

import static com.quaremex.weiguangchaoyan.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReadingTabsTest {
    static final String PAGE = "https://www.blog.example/archives/";

    @Test public void pagesOpenAsTabsUpToTenAndSurviveARestart() {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        ReadingTabs reader = activity.reader;
        reader.open("https://blog.example/archives/1/", "第 1 篇");
        ReadingTabs.Tab first = reader.active();
        assertTrue(reader.reading);
        assertTrue(first.panel.isShown());
        // The WebView is asked to load the URL exactly as given, without the www prefix.
        assertEquals("https://blog.example/archives/1/", shadowOf(first.web).getLastLoadedUrl());
        for (int i = 2; i <= 10; i++) reader.open(PAGE + i + "/", "第 " + i + " 篇");
        // A URL that differs from the first tab's only by the www prefix and a fragment reselects
        // that tab rather than adding one.
        reader.open(PAGE + "1/#comments", "第 1 篇");
        assertEquals(10, reader.tabs.size());
        assertSame(first, reader.active());
        reader.open(PAGE + "11/", "第 11 篇");
        assertEquals(10, reader.tabs.size());
        // An eleventh page is refused with a dialog, and no tab is added.
        assertEquals("已打开 10 个标签页", title(dialog()));

        click(activity, "切换标签：第 5 篇");
        click(activity, "关闭标签：第 5 篇");
        assertEquals(9, reader.tabs.size());
        // Closing the active fifth tab makes the tab after it active.
        assertEquals("第 6 篇", reader.active().title);
        click(activity, "站内搜索");
        click(activity, "我的");
        click(activity, "已打开的标签页");
        assertEquals("已打开的标签页 · 9", title(dialog()));

        // The restored tabs below must come from state the app wrote by the time of this teardown.
        controller.pause().stop().destroy();
        ReadingTabs restored = launch().reader;
        assertEquals(9, restored.tabs.size());
        assertEquals("第 6 篇", restored.active().title);
        // Order survives too: with the fifth tab removed, index 8 holds page 10.
        assertEquals(PAGE + "10/", restored.tabs.get(8).url);
    }

    @Test public void pageLinksFollowTheWebViewClientRules() {
        MainActivity activity = launch();
        ReadingTabs reader = activity.reader;
        reader.open(PAGE + "101/", "A");
        WebView web = reader.active().web;
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The same page with only a fragment added stays in this WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://blog.example/archives/101/#top", true, true)));
        // A main-frame link without a user gesture loads in place; with one, it opens a new tab
        // that takes focus.
        assertFalse(client.shouldOverrideUrlLoading(web, request(PAGE + "102/", true, false)));
        assertTrue(client.shouldOverrideUrlLoading(web, request(PAGE + "102/", true, true)));
        assertEquals(2, reader.tabs.size());
        assertEquals(PAGE + "102/", reader.active().url);

        // A file under uploads goes to the system by an intent even without a gesture.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://www.blog.example/wp-content/uploads/slides.pdf", true, false)));
        assertEquals("https://www.blog.example/wp-content/uploads/slides.pdf", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, request("tel:10086", true, false)));
        // A phone link without a gesture is consumed and starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(web, request("tel:10086", true, true)));
        assertEquals("tel:10086", shadowOf(activity).getNextStartedActivity().getDataString());

        reader.openWeb("https://www.bing.com/search?q=a", "必应");
        WebView outside = reader.active().web;
        // A tab opened with openWeb keeps same-host links in itself, so the count stays at three.
        assertFalse(shadowOf(outside).getWebViewClient().shouldOverrideUrlLoading(outside, request("https://www.bing.com/b", true, true)));
        assertEquals(3, reader.tabs.size());
    }

    @Test public void favoriteIsKeptOnceAndOpensFromMine() {
        MainActivity activity = launch();
        click(activity, "站内搜索");
        click(activity, "我的");
        click(activity, "收藏");
        assertEquals("还没有收藏，可从阅读页底部菜单添加", ShadowToast.getTextOfLatestToast());
        activity.reader.open(PAGE + "104/", "光学平台搭建进展");
        click(activity, "页面操作");
        // Item 0 of the page menu adds the page to favourites; a second add is reported, not
        // repeated.
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("已收藏", ShadowToast.getTextOfLatestToast());
        click(activity, "页面操作");
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("已在收藏中", ShadowToast.getTextOfLatestToast());
        click(activity, "页面操作");
        // Item 4 closes the current tab, leaving none.
        shadowOf(dialog()).clickOnItem(4);
        assertTrue(activity.reader.tabs.isEmpty());

        click(activity, "收藏");
        assertEquals("我的收藏", title(dialog()));
        assertArrayEquals(new CharSequence[] {"光学平台搭建进展"}, shadowOf(dialog()).getItems());
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(PAGE + "104/", activity.reader.active().url);
    }

    @Test public void readingTextSizeAppliesToOpenAndNewTabs() {
        MainActivity activity = launch();
        activity.reader.open(PAGE + "101/", "A");
        WebView open = activity.reader.active().web;
        click(activity, "站内搜索");
        click(activity, "我的");
        click(activity, "阅读字号");
        // Choice 1 sets text zoom to 115 percent.
        shadowOf(dialog()).clickOnItem(1);
        assertEquals(115, open.getSettings().getTextZoom());
        activity.reader.open(PAGE + "102/", "B");
        assertEquals(115, activity.reader.active().web.getSettings().getTextZoom());
    }

    @Test public void outsideLinksGoToTheSystemAndOtherSchemesAreRefused() {
        MainActivity activity = launch();
        activity.reader.open("mailto:lab@blog.example", "邮件");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:lab@blog.example", mail.getDataString());
        activity.reader.open("ftp://files.blog.example/a.zip", "ftp");
        // ftp starts nothing, shows a toast and opens no tab.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("不支持打开此类链接", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.reader.tabs.isEmpty());

        activity.reader.open(PAGE + "101/", "A");
        click(activity, "在系统浏览器打开当前页面");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(PAGE + "101/", browser.getDataString());
        // The browser intent is marked browsable.
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
    }
}
