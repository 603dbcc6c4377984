/*
 * Checks the search home in Robolectric: an engine button turns the typed query into a reader tab
 * with that engine's URL and title, an empty query opens nothing and refocuses the input, a
 * category switch swaps the engine buttons, and a second launch keeps both the query and the
 * category.
 */
package com.quaremex.weiguangchaoyan;

import static com.quaremex.weiguangchaoyan.Screens.*;
import static org.junit.Assert.*;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchHomeTest {
    @Test public void engineButtonOpensTheFilledSearchInATab() {
        MainActivity activity = launch();
        SearchHome home = activity.searchHome;
        home.input.setText("量子 纠缠");
        click(activity, "搜索平台：百度");
        ReadingTabs.Tab tab = activity.reader.active();
        assertEquals("https://www.baidu.com/s?wd=" + Uri.encode("量子 纠缠") + "&ie=utf-8", tab.url);
        assertEquals("百度 · 量子 纠缠", tab.title);
        assertTrue(activity.reader.reading);

        activity.onBackPressed();
        home.input.setText("");
        click(activity, "搜索平台：必应");
        // Still only the Baidu tab from the first search, so the empty Bing search opened none.
        assertEquals(1, activity.reader.tabs.size());
        assertTrue(home.input.hasFocus());

        home.input.setText("长城");
        click(activity, "搜索分类：地图");
        assertTrue(all(home.root, "搜索平台：必应").isEmpty());
        click(activity, "搜索平台：高德地图");
        assertEquals("高德地图 · 长城", activity.reader.active().title);

        SearchHome again = launch().searchHome;
        assertEquals("长城", again.input.getText().toString());
        // The map category picked above is held as index 3.
        assertEquals(3, again.selected);
        assertFalse(all(again.root, "搜索平台：百度地图").isEmpty());
        assertTrue(all(again.root, "搜索平台：百度").isEmpty());
    }
}
