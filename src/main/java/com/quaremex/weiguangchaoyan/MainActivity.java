/*
 * Builds the whole app UI in code. A root column is padded by system-bar and keyboard insets and
 * holds a navigation bar plus a main area, which stacks an article tab strip, a content host and a
 * reader action bar. Screen state lives in section, knowledgeCategory and reader.reading. Each
 * handler changes these fields and then calls show(), which rebuilds the bars, creates section
 * views on first use and picks which cached host child is visible. ReadingTabs reports back
 * through changed() and openExternal(). The section, text zoom and favorites are kept in the
 * activity's private preferences.
 */
package com.quaremex.weiguangchaoyan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements ReadingTabs.Listener so the reader can ask for a re-render through changed() and hand
 * off links through openExternal().
 */
public final class MainActivity extends Activity implements ReadingTabs.Listener {
  /**
   * Static, so it survives activity recreation within the process: the first onStart records
   * "app_launch" and every later one records "app_foreground".
   */
  private static boolean processStarted = false;
  private ContentApi api;
  ReadingTabs reader;
  private LinearLayout root;
  private LinearLayout main;
  private LinearLayout articleStrip;
  private FrameLayout host;
  private LinearLayout readerActions;
  private LinearLayout nav;
  /**
   * Index into names, icons and sections, 0 to 5. It is saved under "section" in onStop and
   * restored in onCreate.
   */
  private int section;
  /**
   * Views built on first use by createSection. The settings page is the only one replaced later,
   * when its telemetry status changes.
   */
  private View[] sections = new View[6];
  private final String[] names = {"首页", "组会", "知识", "工具", "站内搜索", "我的"}, icons = {"home", "group", "book", "tools", "search", "person"};
  private boolean built;
  private OnBackInvokedCallback backCallback;
  private AppServices services;
  SearchHome searchHome;
  EditText siteSearchInput;
  /**
   * 0 means the knowledge category list. Any other value is a category id keying knowledgePages,
   * shown in place of sections[2] while section is 2.
   */
  int knowledgeCategory;
  /**
   * One post list per category id, created once in category() and then reused, so its loaded rows
   * and scroll position remain.
   */
  final HashMap<Integer, View> knowledgePages = new HashMap<>();

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    getWindow().setStatusBarColor(0xfff2f2f7);
    getWindow().setNavigationBarColor(0xffffffff);
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    // On API 30+ the window draws behind the system bars, and the root insets listener below
    // supplies the padding.
    if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
    // The reader starts out closed, so the first show() draws browsing content.
    section = getPreferences(MODE_PRIVATE).getInt("section", 0); api = new ContentApi(this); reader = new ReadingTabs(this, this); reader.reading = false;
    services = new AppServices(this);
    root = Ui.column(this); root.setBackgroundColor(0xfff2f2f7);
    // On API 30+ the keyboard inset is combined with the system bars, so an open keyboard pushes
    // content up. Older versions use the system window insets. The insets are returned unconsumed.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      if (Build.VERSION.SDK_INT >= 30) {
        Insets i = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
        view.setPadding(i.left, i.top, i.right, i.bottom);
      }
      else view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets;
    });
    setContentView(root);
    // Order inside main: the tab strip on top, the host taking all remaining height by weight,
    // then the reader action bar.
    main = Ui.column(this); articleStrip = Ui.column(this); main.addView(articleStrip);
    host = new FrameLayout(this); main.addView(host, new LinearLayout.LayoutParams(-1, 0, 1));
    readerActions = Ui.row(this); readerActions.setPadding(dp(8), dp(4), dp(8), dp(4)); readerActions.setBackgroundColor(0xffffffff); main.addView(readerActions);
    // show() does nothing while built is false, so it must be set before the first layout() and
    // show().
    built = true; layout(); show();
    // On API 33+ back gestures go through the dispatcher to goBack(). The callback is unregistered
    // in onDestroy. Older versions reach goBack() through onBackPressed().
    if (Build.VERSION.SDK_INT >= 33) {
      backCallback = this::goBack;
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
    }
    services.checkUpdate(false);
  }
  @Override protected void onStart() {
    super.onStart();
    // Records the event before setting the flag, so the very first start in a process is logged as
    // a launch, and then flushes.
    if (services != null) { services.record(processStarted ? "app_foreground" : "app_launch"); processStarted = true; services.flush(); }
    if (reader != null) reader.resume();
  }
  /**
   * Pauses the reader and persists the current section so the next onCreate reopens it.
   */
  @Override protected void onStop() { if (reader != null) reader.pause(); getPreferences(MODE_PRIVATE).edit().putInt("section", section).apply(); super.onStop(); }
  @Override protected void onDestroy() { if (reader != null) reader.dispose(); if (Build.VERSION.SDK_INT >= 33 && backCallback != null) getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback); super.onDestroy(); }
  /**
   * A width change can cross the 600dp threshold, so the navigation is laid out again before
   * re-rendering.
   */
  @Override public void onConfigurationChanged(Configuration c) { super.onConfigurationChanged(c); layout(); if (searchHome != null) searchHome.adapt(); show(); }
  @Override public void onBackPressed() { goBack(); }
  /**
   * Back is handled in this order: an external tab with web history steps back inside its page;
   * otherwise the reader closes. A knowledge category returns to the category list, "我的" (5)
   * returns to search (4), and any other section returns home. On home the default back behaviour
   * runs. For example, from section 5 three presses go 5 → 4 → 0 → exit.
   */
  private void goBack() {
    if (reader.reading) { ReadingTabs.Tab t = reader.active(); if (t != null && t.external && t.web != null && t.web.canGoBack()) { t.web.goBack(); return; } reader.reading = false; reader.save(); }
    else if (section == 2 && knowledgeCategory != 0) { backToKnowledge(); return; }
    else if (section == 5) section = 4;
    else if (section != 0) section = 0;
    else { super.onBackPressed(); return; }
    // Reached by every branch that changed state without returning early.
    show();
  }
  /**
   * main is detached first because it is still a child of the root that is about to be cleared. At
   * 600dp or wider (for example 640dp) an 88dp side rail sits left of main. Otherwise main sits
   * above a 72dp bottom bar.
   */
  private void layout() {
    detach(main); root.removeAllViews();
    boolean horizontal = getResources().getConfiguration().screenWidthDp >= 600;
    root.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
    nav = horizontal ? Ui.column(this) : Ui.row(this); nav.setBackgroundColor(0xffffffff);
    if (horizontal) { nav.setPadding(0, dp(14), 0, 0); root.addView(nav, new LinearLayout.LayoutParams(dp(88), -1)); root.addView(main, new LinearLayout.LayoutParams(0, -1, 1)); }
    else { root.addView(main, new LinearLayout.LayoutParams(-1, 0, 1)); root.addView(nav, new LinearLayout.LayoutParams(-1, dp(72))); }
    // Builds the navigation buttons inside the newly created nav container.
    navigation();
  }
  /**
   * Rebuilt on every show() so the highlight follows section. Only the first five names get
   * buttons, so while section is 5 no item is highlighted.
   */
  private void navigation() {
    nav.removeAllViews(); boolean horizontal = root.getOrientation() == LinearLayout.HORIZONTAL;
    for (int i = 0; i < 5; i++) {
      LinearLayout item = Ui.column(this); item.setGravity(Gravity.CENTER); item.setContentDescription(names[i]); item.setBackground(Ui.touch(this, 0, 16));
      FrameLayout pill = new FrameLayout(this); pill.setBackground(Ui.shape(i == section ? 0xffe8f1ff : 0, 16, this));
      pill.addView(new Ui.Icon(this, icons[i], i == section ? 0xff0066cc : 0xff636366), new FrameLayout.LayoutParams(-1, -1));
      item.addView(pill, new LinearLayout.LayoutParams(dp(56), dp(30)));
      TextView label = Ui.text(this, names[i], 12, i == section ? 0xff0066cc : 0xff636366, i == section); label.setGravity(Gravity.CENTER);
      LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-1, dp(24)); labelParams.topMargin = dp(3); item.addView(label, labelParams);
      // Choosing a section also leaves the reader and saves the reader state.
      item.setSelected(i == section); final int index = i; item.setOnClickListener(v -> { section = index; reader.reading = false; reader.save(); show(); });
      // In the side rail each item is a full-width 72dp row. In the bottom bar the items share the
      // width equally by weight.
      nav.addView(item, horizontal ? new LinearLayout.LayoutParams(-1, dp(72)) : new LinearLayout.LayoutParams(0, -1, 1));
    }
  }
  /**
   * Re-renders from current state: reader bar, tab strip, visible host child and navigation
   * highlight.
   */
  private void show() {
    if (!built || isFinishing()) return;
    readerActions.removeAllViews(); readerActions.setVisibility(reader.reading ? View.VISIBLE : View.GONE);
    if (reader.reading) {
      readerActions.addView(Ui.iconButton(this, "back", "后退", this::goBack));
      // With no active tab the URL is empty, and Uri.parse("") has no host, so the label falls
      // back to "网页".
      ReadingTabs.Tab active = reader.active(); String url = active == null ? "" : reader.currentUrl(active); Uri uri = Uri.parse(url);
      TextView location = Ui.text(this, uri.getHost() == null ? "网页" : uri.getHost(), 12, 0xff636366, false);
      location.setSingleLine(); location.setEllipsize(TextUtils.TruncateAt.MIDDLE); location.setPadding(dp(8), 0, dp(8), 0);
      readerActions.addView(location, new LinearLayout.LayoutParams(0, dp(48), 1));
      TextView browser = Ui.button(this, "浏览器打开", () -> { ReadingTabs.Tab t = reader.active(); if (t != null) openBrowser(reader.currentUrl(t)); });
      browser.setContentDescription("在系统浏览器打开当前页面"); readerActions.addView(browser, new LinearLayout.LayoutParams(dp(112), dp(48)));
      readerActions.addView(Ui.iconButton(this, "more", "页面操作", this::articleMenu));
    }
    // The tab strip is shown whenever any tab exists, even while browsing. Tapping it with the
    // callback below closes the reader.
    articleStrip.removeAllViews(); articleStrip.setVisibility(reader.tabs.isEmpty() ? View.GONE : View.VISIBLE);
    if (!reader.tabs.isEmpty()) articleStrip.addView(reader.strip(() -> { reader.reading = false; reader.save(); show(); }));
    // The current section is created here on first visit, even when the reader is showing.
    if (sections[section] == null) sections[section] = createSection(section);
    View content = reader.reading ? reader.content() : browsingContent();
    // Moves the chosen view into the host if it currently lives elsewhere.
    if (content.getParent() != host) { detach(content); host.addView(content, new FrameLayout.LayoutParams(-1, -1)); }
    // Keep cached section, knowledge and tab views in the host but hidden; drop anything else.
    for (int i = host.getChildCount() - 1; i >= 0; i--) {
      // Walks backwards so that removing a child does not shift the indexes still to be visited.
      View child = host.getChildAt(i); boolean keep = child == content; for (View section : sections) keep |= section == child;
      for (View page : knowledgePages.values()) keep |= page == child; for (ReadingTabs.Tab tab : reader.tabs) keep |= tab.panel == child;
      if (!keep) host.removeViewAt(i); else child.setVisibility(child == content ? View.VISIBLE : View.INVISIBLE);
    }
    // The visible view is brought in front of its invisible siblings in the FrameLayout. The
    // navigation is redrawn, the reader is resumed and a redraw of the active web view is
    // requested.
    content.bringToFront(); navigation(); reader.resume(); if (reader.reading && reader.active() != null && reader.active().web != null) reader.active().web.postInvalidate();
  }
  /**
   * Called by ReadingTabs after its tab state changes.
   */
  @Override public void changed() { show(); }
  /**
   * The knowledge page is always present here, because category() stores it before setting
   * knowledgeCategory.
   */
  View browsingContent() { return section == 2 && knowledgeCategory != 0 ? knowledgePages.get(knowledgeCategory) : sections[section]; }
  private void backToKnowledge() { knowledgeCategory = 0; reader.reading = false; section = 2; show(); }
  /**
   * Section 1 is the post list for category 5, which postList titles "最近更新". Index 5 and any other
   * value build settings.
   */
  private View createSection(int index) { switch (index) { case 0: return home(); case 1: return postList(5, "组会记录", ""); case 2: return library(); case 3: return tools(); case 4: return siteSearch(); default: return settings(); } }

  /**
   * Wraps content in a scroll view that fills the viewport, and gives the content the standard
   * page padding.
   */
  private ScrollView page(LinearLayout content) { ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setClipToPadding(false); content.setPadding(dp(16), dp(8), dp(16), dp(20)); scroll.addView(content); return scroll; }
  private void heading(LinearLayout parent, String title, String detail) {
    Ui.space(parent, 8); parent.addView(Ui.text(this, title, 24, 0xff1c1c1e, true));
    if (detail != null) { Ui.space(parent, 8); TextView view = Ui.text(this, detail, 14, 0xff636366, false); view.setLineSpacing(dp(3), 1); parent.addView(view); }
    Ui.space(parent, 20);
  }
  private View home() {
    searchHome = new SearchHome(this); return searchHome.root;
  }
  /**
   * Builds a full-width tappable card with an icon, a title, an optional detail line and a
   * trailing arrow. The title doubles as the accessibility label.
   */
  private View entry(String icon, String title, String detail, Runnable action) {
    LinearLayout item = Ui.row(this); item.setPadding(dp(14), dp(13), dp(10), dp(13)); item.setBackground(Ui.borderedTouch(this, 0xffffffff, 0xffc7c7cc, 14));
    item.addView(new Ui.Icon(this, icon, 0xff0066cc), new LinearLayout.LayoutParams(dp(28), dp(32)));
    LinearLayout text = Ui.column(this); text.setPadding(dp(14), 0, dp(8), 0); text.addView(Ui.text(this, title, 16, 0xff1c1c1e, true));
    if (detail != null) { Ui.space(text, 5); text.addView(Ui.text(this, detail, 12, 0xff636366, false)); }
    item.addView(text, new LinearLayout.LayoutParams(0, -2, 1)); item.addView(new Ui.Icon(this, "arrow", 0xff636366), new LinearLayout.LayoutParams(dp(24), dp(24)));
    LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(-1, -2); itemParams.bottomMargin = dp(8); item.setLayoutParams(itemParams); item.setContentDescription(title); item.setOnClickListener(v -> action.run()); return item;
  }
  /**
   * Builds one article card. The cover image is added only when a cover URL exists. The date line
   * shows whether a password is needed. The excerpt is cut to two lines. A tap opens the post in a
   * reader tab.
   */
  private View postRow(ContentApi.Post post) {
    LinearLayout item = Ui.column(this); item.setPadding(dp(16), dp(17), dp(16), dp(17)); item.setBackground(Ui.borderedTouch(this, 0xffffffff, 0xffc7c7cc, 14));
    if (!post.cover.isEmpty()) { ImageView image = new ImageView(this); image.setContentDescription("文章题图：" + post.title); image.setScaleType(ImageView.ScaleType.CENTER_CROP); image.setBackground(Ui.shape(0xffe8f1ff, 10, this)); image.setClipToOutline(true); item.addView(image, new LinearLayout.LayoutParams(-1, dp(156))); Ui.space(item, 12); CoverImages.load(image, post.cover); }
    TextView title = Ui.text(this, post.title, 17, 0xff1c1c1e, true); title.setMaxLines(3); title.setLineSpacing(dp(3), 1); item.addView(title);
    Ui.space(item, 8); item.addView(Ui.text(this, post.date + (post.locked ? "  ·  需要密码" : "  ·  在新标签页打开"), 12, 0xff636366, false));
    if (!post.excerpt.isEmpty()) { Ui.space(item, 8); TextView p = Ui.text(this, post.excerpt, 14, 0xff636366, false); p.setMaxLines(2); p.setEllipsize(TextUtils.TruncateAt.END); p.setLineSpacing(dp(3), 1); item.addView(p); }
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.bottomMargin = dp(10); item.setLayoutParams(params);
    Ui.space(item, 12); item.addView(Ui.text(this, "打开文章  ›", 14, 0xff0066cc, true)); item.setContentDescription(post.title); item.setOnClickListener(v -> reader.open(post.url, post.title)); return item;
  }
  /**
   * Category 0 means search results for query, 5 means recent posts, and any other positive id is
   * a knowledge category with a back button. For example, (39, "情报周报") gets an 18sp bold title and
   * a back arrow. The page has a header bar, then a scrolling column of rows, a status line and a
   * load-more button.
   */
  private View postList(int category, String title, String query) {
    LinearLayout page = Ui.column(this);
    LinearLayout bar = Ui.row(this); bar.setPadding(dp(16), 0, dp(12), 0); boolean knowledge = category > 0 && category != 5;
    if (knowledge) bar.addView(Ui.iconButton(this, "back", "返回知识分类", this::backToKnowledge));
    TextView heading = Ui.text(this, knowledge ? title : category == 5 ? "最近更新" : "搜索结果", knowledge ? 18 : 14, knowledge ? 0xff1c1c1e : 0xff636366, knowledge);
    heading.setSingleLine(); heading.setPadding(knowledge ? dp(10) : 0, 0, dp(8), 0); bar.addView(heading, new LinearLayout.LayoutParams(0, dp(48), 1));
    // The click handlers here and on the load-more button are placeholders, replaced once the
    // Loader exists below.
    TextView refresh = Ui.compactButton(this, "刷新", () -> {}); refresh.setContentDescription("刷新文章列表"); bar.addView(refresh, new LinearLayout.LayoutParams(dp(64), dp(44))); page.addView(bar);
    LinearLayout content = Ui.column(this); page.addView(page(content), new LinearLayout.LayoutParams(-1, 0, 1)); LinearLayout rows = Ui.column(this); content.addView(rows); TextView status = Ui.text(this, "正在同步…", 13, 0xff636366, false); content.addView(status); TextView more = Ui.button(this, "加载更多", () -> {}); Ui.space(content, 10); content.addView(more);
    // Single-element arrays let the local class and the API callback change these counters.
    final int[] nextPage = {0}; final int[] requestSerial = {0}; final boolean[] loading = {false};
    // A fresh load bumps the serial so that replies to older requests are ignored.
    class Loader { void load(boolean after, boolean doRefresh) {
      // Load-more is ignored while a request runs. A fresh load bumps the serial and restarts at
      // page 1. existing is the number of rows to keep: all of them when appending, none when
      // reloading.
      if (loading[0] && after) return; if (!after) { requestSerial[0]++; nextPage[0] = 0; } final int serial = requestSerial[0]; int target = nextPage[0] + 1; final int existing = after ? rows.getChildCount() : 0;
      loading[0] = true; more.setEnabled(false); status.setText("正在同步…");
      // The callback can arrive more than once per request, and running tells whether more is
      // coming. An error with no cached data keeps the old rows and turns the button into "重试".
      api.posts(category, target, query, doRefresh, (posts, cached, note, running) -> { if (isDestroyed() || requestSerial[0] != serial) return; loading[0] = running; more.setEnabled(!running); if (note != null && !cached) { status.setText(note); more.setText("重试"); more.setVisibility(View.VISIBLE); return; }
        // Rows past existing are trimmed first, so a second reply for the same request replaces
        // rows instead of duplicating them. For example, with 15 rows, loading page 2 sets
        // existing to 15. A cached reply adds 15 rows; a later reply trims back to 15 and adds
        // them again. Fewer than 15 posts hides the button, and an empty first page shows
        // "没有匹配的文章".
        while (rows.getChildCount() > existing) rows.removeViewAt(rows.getChildCount() - 1); for (ContentApi.Post post : posts) rows.addView(postRow(post)); nextPage[0] = target; status.setText(note == null ? (posts.isEmpty() && target == 1 ? "没有匹配的文章" : "") : note); more.setVisibility(posts.size() < 15 ? View.GONE : View.VISIBLE); more.setText("加载更多"); }); } }
    // Wires the real handlers and starts the first load as soon as the page is built.
    Loader loader = new Loader(); refresh.setOnClickListener(v -> loader.load(false, true)); more.setOnClickListener(v -> loader.load(true, false)); loader.load(false, false); return page;
  }
  /**
   * Lists six knowledge categories with fixed ids, in the same order as names and details. Only
   * the first uses the course icon. A final entry opens the sparks page in a reader tab.
   */
  private View library() {
    LinearLayout content = Ui.column(this); ScrollView page = page(content);
    String[] names = {"课程", "阅读笔记", "情报周报", "知识节点", "每月收获", "研究成果"}; String[] details = {"课程介绍与学习资料", "读过的书与新的思考", "每周的研究线索", "方法、概念与资源", "按月份回看积累", "论文与研究介绍"}; int[] ids = {4, 8, 39, 34, 40, 52};
    for (int i = 0; i < names.length; i++) { final int category = ids[i]; final String title = names[i]; content.addView(entry(i == 0 ? "course" : "book", names[i], details[i], () -> category(category, title))); }
    content.addView(entry("document", "闪念簿", "零散想法与类比", () -> reader.open(ContentApi.SITE + "/sparks", "闪念簿"))); return page;
  }
  /**
   * Builds the list for a category only on its first visit and then switches to it.
   */
  private void category(int category, String title) { section = 2; reader.reading = false; knowledgeCategory = category; if (!knowledgePages.containsKey(category)) knowledgePages.put(category, postList(category, title, "")); show(); }
  /**
   * Each tool opens its HTML page under the uploads path in a reader tab. An empty slug would fall
   * back to /s. "search-hub" instead switches to the home section.
   */
  private View tools() {
    LinearLayout content = Ui.column(this); ScrollView page = page(content);
    String[][] tools = {{"search", "搜索聚合", "跨站搜索", "search-hub"}, {"book", "学术链接", "常用学术资源", "academic-resources"}, {"document", "常用文本", "快速查找与复制", "quick-text-tool"}, {"tools", "提示词组合器", "组合写作与研究指令", "prompt-generator"}, {"document", "论文意见生成", "整理评审意见", "review-feedback-composer"}, {"tools", "配色选择器", "论文、图表和演示配色", "research-color-picker"}, {"clock", "倒计时工具", "课堂与汇报计时", "countdown-timer"}, {"tools", "抽题器", "课堂抽题", "question-picker"}};
    for (String[] tool : tools) { String url = tool[3].isEmpty() ? ContentApi.SITE + "/s" : ContentApi.SITE + "/wp-content/uploads/" + tool[3] + ".html"; content.addView(entry(tool[0], tool[1], tool[2], () -> { if (tool[3].equals("search-hub")) { section = 0; reader.reading = false; show(); } else reader.open(url, tool[1]); })); }
    return page;
  }
  /**
   * Builds the "我的" page: back to search, version line, tab overview, favorites, text size, update
   * check, telemetry settings and the site home page.
   */
  private View settings() {
    LinearLayout content = Ui.column(this); ScrollView page = page(content); LinearLayout top = Ui.row(this); top.addView(Ui.iconButton(this, "back", "返回站内搜索", () -> { section = 4; show(); }));
    TextView title = Ui.text(this, "我的", 18, 0xff1c1c1e, true); title.setPadding(dp(10), 0, 0, 0); top.addView(title); content.addView(top);
    Ui.space(content, 10); content.addView(Ui.text(this, "微光超验 0.8.0 · 内部试用版", 12, 0xff636366, false));
    Ui.space(content, 14); content.addView(entry("tabs", "已打开的标签页", "切换和关闭文章，保留各自阅读位置", () -> reader.overview()));
    content.addView(entry("bookmark", "收藏", "保存值得回看的文章", this::favorites));
    // The stored zoom maps to a choice: 100 → 0, 115 → 1, and any other value → 2. Picking a
    // choice stores 100, 115 or 130 and applies it to every open tab.
    content.addView(entry("book", "阅读字号", "适用于所有已打开的文章", () -> new AlertDialog.Builder(this).setTitle("阅读字号").setSingleChoiceItems(new String[]{"标准", "较大", "大"}, getPreferences(MODE_PRIVATE).getInt("textZoom", 100) == 100 ? 0 : getPreferences(MODE_PRIVATE).getInt("textZoom", 100) == 115 ? 1 : 2, (d, w) -> { int zoom = new int[]{100, 115, 130}[w]; getPreferences(MODE_PRIVATE).edit().putInt("textZoom", zoom).apply(); reader.setZoom(zoom); d.dismiss(); }).show()));
    content.addView(entry("download", "检查更新", services.updateStatus(), () -> services.checkUpdate(true)));
    // After the telemetry settings change, this page is rebuilt so its status line shows the new
    // value.
    content.addView(entry("person", "设备与启动记录", services.telemetryStatus(), () -> services.telemetrySettings(() -> { sections[5] = settings(); show(); })));
    content.addView(entry("home", "网站首页", "在独立标签页查看网站", () -> reader.open(ContentApi.SITE + "/", "微光超验网站"))); return page;
  }
  /**
   * Submitting trims the query, ignores an empty one, hides the keyboard and replaces the results
   * area with a fresh category-0 post list. The page itself takes focus at the end, so the search
   * field does not start focused.
   */
  private View siteSearch() {
    LinearLayout page = Ui.column(this); page.setPadding(dp(20), dp(12), dp(20), 0); LinearLayout bar = Ui.row(this);
    bar.addView(Ui.text(this, "搜索文章", 18, 0xff1c1c1e, true), new LinearLayout.LayoutParams(0, dp(48), 1));
    TextView me = Ui.button(this, "我的", () -> { section = 5; reader.reading = false; show(); }); me.setContentDescription("我的"); bar.addView(me); page.addView(bar); Ui.space(page, 12);
    LinearLayout inputRow = Ui.row(this); siteSearchInput = new EditText(this); siteSearchInput.setSingleLine(); siteSearchInput.setTextSize(16); siteSearchInput.setHint("搜索文章"); siteSearchInput.setContentDescription("站内搜索关键词"); siteSearchInput.setPadding(dp(12), 0, dp(8), 0); siteSearchInput.setBackground(Ui.outline(this, 0xffffffff, 0xffc7c7cc, 12)); siteSearchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH); inputRow.addView(siteSearchInput, new LinearLayout.LayoutParams(0, dp(48), 1));
    FrameLayout resultHost = new FrameLayout(this); Runnable submit = () -> { String q = siteSearchInput.getText().toString().trim(); if (q.isEmpty()) return; ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(siteSearchInput.getWindowToken(), 0); resultHost.removeAllViews(); resultHost.addView(postList(0, "搜索结果", q), new FrameLayout.LayoutParams(-1, -1)); };
    TextView go = Ui.primaryButton(this, "搜索", submit); go.setContentDescription("提交站内搜索"); LinearLayout.LayoutParams goParams = new LinearLayout.LayoutParams(dp(72), dp(48)); goParams.leftMargin = dp(8); inputRow.addView(go, goParams); page.addView(inputRow); Ui.space(page, 12); page.addView(resultHost, new LinearLayout.LayoutParams(-1, 0, 1));
    siteSearchInput.setOnEditorActionListener((v, action, event) -> { if (action == EditorInfo.IME_ACTION_SEARCH) { submit.run(); return true; } return false; }); page.setFocusableInTouchMode(true); page.requestFocus(); return page;
  }
  /**
   * Only URLs accepted by ReadingTabs.webUrl are handed to another app.
   */
  void openBrowser(String url) {
    if (!ReadingTabs.webUrl(url)) { toast("当前页面无法在浏览器中打开"); return; }
    // Target the default handler for plain web links, unless that is the system chooser.
    try { Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE); Intent browserProbe = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/")).addCategory(Intent.CATEGORY_BROWSABLE); ResolveInfo browser = getPackageManager().resolveActivity(browserProbe, PackageManager.MATCH_DEFAULT_ONLY); if (browser != null && browser.activityInfo != null && !browser.activityInfo.packageName.equals("android")) intent.setPackage(browser.activityInfo.packageName); startActivity(intent); }
    catch (Exception e) { toast("没有可用的浏览器"); }
  }
  /**
   * Menu positions: 0 saves a favorite, 1 reloads, 2 shares the title and URL on two lines, 3
   * opens a browser, and 4 closes the tab.
   */
  private void articleMenu() {
    ReadingTabs.Tab tab = reader.active(); if (tab == null) return; new AlertDialog.Builder(this).setTitle("页面操作").setItems(new String[]{"收藏文章", "刷新当前标签", "分享原文链接", "在浏览器打开", "关闭当前标签"}, (d, w) -> {
      if (w == 0) saveFavorite(tab);
      else if (w == 1) reader.refresh(tab);
      else if (w == 2) startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, tab.title + "\n" + tab.url), "分享原文"));
      else if (w == 3) openBrowser(reader.currentUrl(tab));
      else reader.close(tab);
    }).show();
  }
  /**
   * Skips the save if any stored favorite has the same ReadingTabs.identity as this tab's URL.
   * Otherwise a {title, url} object is appended. Stored data that cannot be parsed ends in the
   * failure toast.
   */
  private void saveFavorite(ReadingTabs.Tab tab) {
    try { JSONArray items = new JSONArray(getPreferences(MODE_PRIVATE).getString("favorites", "[]"));
      for (int i = 0; i < items.length(); i++) if (ReadingTabs.identity(items.getJSONObject(i).getString("url")).equals(ReadingTabs.identity(tab.url))) { toast("已在收藏中"); return; }
      items.put(new JSONObject().put("title", tab.title).put("url", tab.url)); getPreferences(MODE_PRIVATE).edit().putString("favorites", items.toString()).apply(); toast("已收藏");
    } catch (Exception e) { toast("收藏失败，请重试"); }
  }
  /**
   * Shows the stored titles in order. A pick opens that entry's URL in a reader tab.
   */
  private void favorites() {
    try { JSONArray items = new JSONArray(getPreferences(MODE_PRIVATE).getString("favorites", "[]")); if (items.length() == 0) { toast("还没有收藏，可从阅读页底部菜单添加"); return; }
      String[] labels = new String[items.length()]; for (int i = 0; i < items.length(); i++) labels[i] = items.getJSONObject(i).getString("title");
      new AlertDialog.Builder(this).setTitle("我的收藏").setItems(labels, (d, w) -> { JSONObject item = items.optJSONObject(w); if (item != null) reader.open(item.optString("url"), item.optString("title")); }).setNegativeButton("关闭", null).show();
    } catch (Exception e) { toast("收藏数据暂不可用"); }
  }
  /**
   * Only the listed schemes are opened. A URL without a scheme gives null, which is not in the
   * list and is rejected.
   */
  @Override public void openExternal(String url) {
    try { Uri uri = Uri.parse(url); String scheme = uri.getScheme(); if (!Arrays.asList("https", "http", "mailto", "tel", "sms", "smsto").contains(scheme)) { toast("不支持打开此类链接"); return; } startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
    catch (Exception e) { toast("没有可打开此链接的应用"); }
  }
  void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
  /**
   * Removes the view from its current parent, since ViewGroup.addView throws for a child that
   * already has one.
   */
  private static void detach(View view) { if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view); }
  private int dp(int v) { return Ui.dp(this, v); }
}
