/*
 * Robolectric tests of the post lists, each load awaited with waitFor. The group-meeting list
 * pages, refreshes and opens a post. ContentApi.posts answers a repeat call from its cache and
 * gives a note with an empty list when it gets nothing. A knowledge category lists its posts, and
 * site search shows only matching rows or an empty-result message.
 */
package com.quaremex.weiguangchaoyan;

import static com.quaremex.weiguangchaoyan.Screens.*;
import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The post lists against the site stand-in (bash stubs/start). */
@RunWith(RobolectricTestRunner.class)
public class PostsTest {
    /**
     * A post row's parent is the list container, so its child count is the number of rows shown.
     */
    static ViewGroup rows(MainActivity activity, String title) { return (ViewGroup) find(activity, title).getParent(); }

    @Test public void groupMeetingsListPagesAndRefresh() {
        MainActivity activity = launch();
        click(activity, "组会");
        waitFor(() -> !all(activity.getWindow().getDecorView(), "量子测量的误差分析").isEmpty());
        View first = find(activity, "量子测量的误差分析");
        // Searching inside the row view checks that row's own subtitle line.
        find(first, "2026-11-28  ·  在新标签页打开");
        find(find(activity, "光学平台搭建进展"), "2026-11-25  ·  需要密码");
        ViewGroup rows = rows(activity, "量子测量的误差分析");
        // The first page holds 15 rows; loading more adds exactly one.
        assertEquals(15, rows.getChildCount());

        click(activity, "加载更多");
        waitFor(() -> rows.getChildCount() == 16);
        assertEquals("年终总结与展望", rows.getChildAt(15).getContentDescription());
        click(activity, "刷新文章列表");
        // Refresh drops the extra row, returning to the first page.
        waitFor(() -> rows.getChildCount() == 15);

        first.performClick();
        assertEquals("https://www.blog.example/archives/101/", activity.reader.active().url);
    }

    @Test public void cacheAnswersWithinFifteenMinutesAndRefusalsGiveANote() {
        MainActivity activity = launch();
        ContentApi api = new ContentApi(activity);
        Object[][] replies = new Object[3][];
        // Results go into a holder array because the callbacks cannot assign local variables.
        api.posts(5, 2, "", false, (posts, cached, note, more) -> replies[0] = new Object[] {posts, cached, note});
        waitFor(() -> replies[0] != null);
        assertEquals(false, replies[0][1]);
        api.posts(5, 2, "", false, (posts, cached, note, more) -> replies[1] = new Object[] {posts, cached, note, more});
        waitFor(() -> replies[1] != null);
        // The same arguments a second time are answered from the cache, with no note.
        assertEquals(true, replies[1][1]);
        assertNull(replies[1][2]);
        assertEquals(1, ((List<?>) replies[1][0]).size());

        // Only the second argument changes, and the reply is an empty list with the network-error
        // note.
        api.posts(5, 3, "", false, (posts, cached, note, more) -> replies[2] = new Object[] {posts, cached, note});
        waitFor(() -> replies[2] != null);
        assertTrue(((List<?>) replies[2][0]).isEmpty());
        assertEquals("暂时无法获取内容，请检查网络后重试。", replies[2][2]);
    }

    @Test public void knowledgeCategoryListsItsPostsAndGoesBack() {
        MainActivity activity = launch();
        click(activity, "知识");
        click(activity, "阅读笔记");
        waitFor(() -> !all(activity.getWindow().getDecorView(), "读《科学革命的结构》").isEmpty());
        assertEquals(1, rows(activity, "读《科学革命的结构》").getChildCount());
        click(activity, "返回知识分类");
        assertTrue(find(activity, "情报周报").isShown());
        click(activity, "闪念簿");
        assertEquals("https://www.blog.example/sparks", activity.reader.active().url);
        assertTrue(activity.reader.reading);
    }

    @Test public void siteSearchListsOnlyMatchingPosts() {
        MainActivity activity = launch();
        click(activity, "站内搜索");
        EditText input = activity.siteSearchInput;
        click(activity, "提交站内搜索");
        // An empty query submits nothing, so no results heading appears.
        assertTrue(all(activity.getWindow().getDecorView(), "搜索结果").isEmpty());

        input.setText("量子");
        click(activity, "提交站内搜索");
        find(activity, "搜索结果");
        waitFor(() -> !all(activity.getWindow().getDecorView(), "量子力学入门课程").isEmpty());
        ViewGroup rows = rows(activity, "量子力学入门课程");
        assertEquals(3, rows.getChildCount());
        find(rows, "量子测量的误差分析");
        find(rows, "量子纠缠实验复现");

        input.setText("不存在的关键词");
        click(activity, "提交站内搜索");
        waitFor(() -> !all(activity.getWindow().getDecorView(), "没有匹配的文章").isEmpty());
        // Earlier results are cleared when a search matches nothing.
        assertTrue(all(activity.getWindow().getDecorView(), "量子力学入门课程").isEmpty());
    }
}
