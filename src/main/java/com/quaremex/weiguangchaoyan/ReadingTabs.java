/*
 * Keeps up to ten in-app reading tabs, each backed by a WebView that is built only when the tab is
 * first shown, and saves them as JSON in the "reading-tabs" SharedPreferences. open() reuses a tab
 * for the same page or adds a new one, then select() marks it active and calls listener.changed().
 * The host then rebuilds its views from content() and strip(). The WebView callbacks update each
 * tab's url, title and scroll, and schedule() batches saves on a main-thread handler. dispose()
 * sets dead, which stops saves and the page callbacks that check it.
 */
package com.quaremex.weiguangchaoyan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import java.net.URI;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReadingTabs {
    /**
     * changed() fires whenever the list, the selection, a tab's URL or a tab's title changes, so
     * the host can rebuild the strip and content. openExternal() receives non-web URLs, document
     * links and downloads.
     */
    interface Listener {
        void changed();

        void openExternal(String url);
    }

    static final class Tab {
        /**
         * The random id is replaced by the saved id on restore, so the active selection still
         * matches after a restart.
         */
        String id = UUID.randomUUID().toString(), url, title;
        boolean external;
        /**
         * Last vertical WebView scroll offset in pixels, as reported by the scroll listener.
         */
        int scroll;
        FrameLayout panel;
        WebView web;
        ProgressBar progress;
        LinearLayout error;
        /**
         * While this is true, the scroll listener ignores changes, so the offset 0 of a freshly
         * loading page cannot overwrite the saved position.
         */
        boolean restoring;
        /**
         * Volatile because shouldInterceptRequest reads it, and WebView may call that off the main
         * thread. refresh() sets it and onPageFinished clears it.
         */
        volatile boolean refreshImages;
    }

    final Activity activity;
    final SharedPreferences prefs;
    final Listener listener;
    /**
     * persist is a single Runnable instance, so removeCallbacks in schedule() can cancel a save
     * that is still pending.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable persist = this::save;
    final ArrayList<Tab> tabs = new ArrayList<>();
    /**
     * An empty selectedId means no tab is selected. reading is true while a tab's page is shown
     * instead of the browse view.
     */
    String selectedId = "";
    boolean reading, dead;

    ReadingTabs(Activity activity, Listener listener) {
        this.activity = activity; this.listener=listener;
        prefs=activity.getSharedPreferences("reading-tabs",Activity.MODE_PRIVATE);
        // Restores at most the first ten saved entries and skips any whose URL fails webUrl. A
        // missing external flag is derived from ContentApi.own, and negative scroll values are
        // clamped to 0. An unknown active id falls back to the first tab, and reading is kept only
        // when a tab ends up active. A parse error stops the loop but keeps the tabs already
        // added.
        try { var saved=new JSONArray(prefs.getString("tabs","[]"));for(int i=0;i<Math.min(saved.length(),10);i++){var t=saved.getJSONObject(i);if(webUrl(t.optString("url"))){var tab=new Tab();tab.id=t.optString("id",tab.id);tab.url=t.getString("url");tab.external=t.optBoolean("external",!ContentApi.own(tab.url));tab.title=t.optString("title","文章");tab.scroll=Math.max(0,t.optInt("scroll"));tabs.add(tab);}}selectedId=prefs.getString("active","");if(active()==null&&!tabs.isEmpty())selectedId=tabs.get(0).id;reading=prefs.getBoolean("reading",false)&&active()!=null;}catch(Exception ignored){}
    }

    /**
     * Linear search by id. Returns null when no tab matches, including when selectedId is empty.
     */
    Tab active(){for(var t:tabs)if(t.id.equals(selectedId))return t;return null;}
    /**
     * Accepts only http or https URLs with a host and no user-info part. A null or malformed
     * string throws inside the try and yields false.
     */
    static boolean webUrl(String u){try{var x=new URI(u);return("https".equalsIgnoreCase(x.getScheme())||"http".equalsIgnoreCase(x.getScheme()))&&x.getHost()!=null&&x.getUserInfo()==null;}catch(Exception e){return false;}}
    // Normalises own-site URLs (no fragment, www host, no trailing slash) so the same page matches one tab
    static String identity(String u){if(!ContentApi.own(u))return u;return Uri.parse(u).buildUpon().fragment(null).build().toString().replace("https://blog.example/","https://www.blog.example/").replaceAll("/$","");}
    /**
     * Prefers the WebView's live URL, which can differ after redirects. Before create() runs, web
     * is null and the stored url is used.
     */
    String currentUrl(Tab t){var live=t.web==null?null:t.web.getUrl();return webUrl(live)?live:t.url;}

    void open(String url,String title){open(url,title,!ContentApi.own(url));}
    void openWeb(String url,String title){open(url,title,true);}
    /**
     * Non-web URLs go straight to the listener. A URL whose identity matches an open tab selects
     * that tab instead of duplicating it. At ten tabs, a dialog offers the overview rather than
     * adding another. A new tab has no WebView yet; content() builds it.
     */
    void open(String url,String title,boolean external){if(!webUrl(url)){listener.openExternal(url);return;}for(var t:tabs)if(identity(t.url).equals(identity(url))){select(t);return;}if(tabs.size()>=10){new android.app.AlertDialog.Builder(activity).setTitle("已打开 10 个标签页").setMessage("请先关闭不再需要的标签，现有阅读位置会保留。").setPositiveButton("管理标签页",(d,w)->overview()).setNegativeButton("取消",null).show();return;}var t=new Tab();t.url=url;t.external=external;t.title=title==null||title.isEmpty()?"正在加载…":title;tabs.add(t);select(t);} 
    /**
     * Saves immediately instead of through schedule(), so a tab switch is stored even if the app
     * is killed right after.
     */
    void select(Tab t){selectedId=t.id;reading=true;listener.changed();save();}
    /**
     * When the closed tab was selected, selection moves to the tab that slid into its index, or to
     * the new last tab. For example, closing C at index 2 of A, B, C gives min(2, 1) = 1, which
     * selects B. Closing B at index 1 selects C.
     */
    void close(Tab t){int i=tabs.indexOf(t);if(i<0)return;tabs.remove(t);destroy(t);if(selectedId.equals(t.id))selectedId=tabs.isEmpty()?"":tabs.get(Math.min(i,tabs.size()-1)).id;if(tabs.isEmpty())reading=false;listener.changed();save();}

    /**
     * Builds the WebView on first display. Returns an empty placeholder View when no tab is
     * active.
     */
    View content(){var t=active();if(t==null)return new View(activity);if(t.web==null)create(t);return t.panel;}

    /**
     * Iterates over a copy, because the close buttons modify tabs. Closing dismisses the dialog
     * and reopens it, so the title count and rows are rebuilt.
     */
    void overview(){var box=Ui.column(activity);box.setPadding(dp(12),dp(8),dp(12),dp(8));var scroll=new ScrollView(activity);scroll.addView(box);var dialog=new android.app.AlertDialog.Builder(activity).setTitle("已打开的标签页 · "+tabs.size()).setView(scroll).setNegativeButton("返回",null).create();if(tabs.isEmpty())box.addView(Ui.text(activity,"点击文章即可在新标签页打开。",15,0xFF636366,false));for(var t:new ArrayList<>(tabs)){var row=Ui.row(activity);var title=Ui.text(activity,t.title,15,0xFF1C1C1E,true);title.setMaxLines(2);title.setPadding(dp(12),dp(16),dp(8),dp(16));title.setBackground(Ui.touch(activity,t==active()?0xFFE8F1FF:0,12));row.addView(title,new LinearLayout.LayoutParams(0,-2,1));title.setOnClickListener(v->{dialog.dismiss();select(t);});var close=Ui.iconButton(activity,"close","关闭标签："+t.title,()->{dialog.dismiss();close(t);overview();});row.addView(close);box.addView(row);}dialog.show();}

    /**
     * The back button appears only while reading. It runs the caller's Runnable to return to the
     * browse view.
     */
    View strip(Runnable back){var bar=Ui.row(activity);bar.setPadding(dp(8),dp(2),dp(4),dp(2));bar.setBackgroundColor(0xFFF2F2F7);if(reading)bar.addView(Ui.iconButton(activity,"back","返回浏览位置",back),new LinearLayout.LayoutParams(dp(48),dp(48)));
        // Strip height follows the font scale: at 1.0 it is 30 + 12 = 42, raised to the 52 dp
        // minimum. At 2.0 it is 60 + 12 = 72 dp.
        int height=dp(Math.max(52,(int)Math.ceil((30f*activity.getResources().getConfiguration().fontScale)+12)));var scroll=new HorizontalScrollView(activity);scroll.setHorizontalScrollBarEnabled(false);var row=Ui.row(activity);scroll.addView(row);bar.addView(scroll,new LinearLayout.LayoutParams(0,height,1));
        // Only the active tab is marked selected, and only while reading. The layout listener
        // later finds that chip through isSelected() to scroll it into view.
        for(var t:tabs){boolean sel=reading&&t==active();var chip=Ui.row(activity);chip.setBackground(Ui.borderedTouch(activity,sel?0xFFE8F1FF:0xFFFFFFFF,sel?0xFF0066CC:0xFFC7C7CC,10));chip.setSelected(sel);var title=Ui.text(activity,t.title,12,sel?0xFF0066CC:0xFF1C1C1E,sel);title.setMaxLines(2);title.setEllipsize(android.text.TextUtils.TruncateAt.END);title.setPadding(dp(8),dp(4),0,dp(4));title.setBackground(Ui.touch(activity,0,10));title.setContentDescription("切换标签："+t.title);title.setTooltipText(t.title);title.setSelected(sel);title.setFocusable(true);title.setOnClickListener(v->select(t));
            // 140 dp is only the initial chip width. The layout listener replaces it once the
            // strip's width is known.
            chip.addView(title,new LinearLayout.LayoutParams(0,-1,1));var close=Ui.iconButton(activity,"close","关闭标签："+t.title,()->close(t));close.setBackground(Ui.touch(activity,0,10));chip.addView(close,new LinearLayout.LayoutParams(dp(44),-1));var p=new LinearLayout.LayoutParams(dp(140),height);p.rightMargin=dp(6);row.addView(chip,p);}
        // On width change, resize the chips to fit the strip and keep the selected one in view
        scroll.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,or,ob)->{if(r-l==or-ol)return;int visible=r-l;int target=Math.max(dp(activity.getResources().getConfiguration().fontScale>1.3f?144:120),Math.min(dp(156),(int)(visible/2.35f)-dp(6)));for(int i=0;i<row.getChildCount();i++){var c=row.getChildAt(i);c.getLayoutParams().width=target;c.requestLayout();}row.post(()->{for(int i=0;i<row.getChildCount();i++)if(row.getChildAt(i).isSelected())scroll.scrollTo(Math.max(0,row.getChildAt(i).getLeft()-dp(6)),0);});});
        return bar;}

    /**
     * Stacks the WebView, a 3 dp progress bar at the top, and a hidden error overlay inside one
     * panel. JavaScript and DOM storage are on, while file access, content access and mixed
     * content are off. Text zoom comes from the activity's "textZoom" preference, defaulting to
     * 100. restoring is set only when a saved offset above zero needs reapplying.
     */
    @SuppressLint({"SetJavaScriptEnabled","ClickableViewAccessibility"})
    void create(Tab t){t.panel=new FrameLayout(activity);t.web=new WebView(activity);var s=t.web.getSettings();s.setJavaScriptEnabled(true);s.setDomStorageEnabled(true);s.setAllowFileAccess(false);s.setAllowContentAccess(false);s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);s.setSafeBrowsingEnabled(true);s.setSupportMultipleWindows(true);s.setJavaScriptCanOpenWindowsAutomatically(false);s.setTextZoom(activity.getPreferences(Activity.MODE_PRIVATE).getInt("textZoom",100));s.setBuiltInZoomControls(true);s.setDisplayZoomControls(false);t.web.setBackgroundColor(0xFFFFFFFF);t.panel.addView(t.web,new FrameLayout.LayoutParams(-1,-1));t.progress=new ProgressBar(activity,null,android.R.attr.progressBarStyleHorizontal);t.panel.addView(t.progress,new FrameLayout.LayoutParams(-1,dp(3),Gravity.TOP));t.error=Ui.column(activity);t.error.setGravity(Gravity.CENTER);t.error.setPadding(dp(24),dp(24),dp(24),dp(24));t.error.setBackgroundColor(0xFFF2F2F7);t.error.addView(Ui.text(activity,"页面暂时无法加载",21,0xFF1C1C1E,true));Ui.space(t.error,12);t.error.addView(Ui.text(activity,"标签和阅读位置仍然保留。",14,0xFF636366,false));Ui.space(t.error,20);t.error.addView(Ui.button(activity,"重试",()->refresh(t)));Ui.space(t.error,12);t.error.addView(Ui.button(activity,"浏览器打开",()->((MainActivity)activity).openBrowser(currentUrl(t))));t.panel.addView(t.error,new FrameLayout.LayoutParams(-1,-1));t.error.setVisibility(View.GONE);t.restoring=t.scroll>0;
        // Own article pages load their images through the ArticleImages cache
        t.web.setWebViewClient(new WebViewClient(){@Override public android.webkit.WebResourceResponse shouldInterceptRequest(WebView view,WebResourceRequest request){String u=request.getUrl().toString();if(t.external||!ContentApi.own(t.url)||request.isForMainFrame()||!"GET".equals(request.getMethod())||!ArticleImages.accepts(u))return null;for(String k:request.getRequestHeaders().keySet())if(k.equalsIgnoreCase("Range")||k.equalsIgnoreCase("Authorization"))return null;try{return ArticleImages.get(activity.getApplicationContext(),u,t.refreshImages).response();}catch(Exception e){return null;}}@Override public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest r){if(!r.isForMainFrame())return false;String u=r.getUrl().toString();String path=r.getUrl().getPath();if(!webUrl(u)){if(r.hasGesture())listener.openExternal(u);return true;}if(path!=null&&path.toLowerCase(Locale.ROOT).matches(".*\\.(pdf|pptx?|docx?|xlsx?|zip|apk)$")){listener.openExternal(u);return true;}if(!t.external&&r.hasGesture()&&"GET".equals(r.getMethod())&&!identity(u).equals(identity(t.url))){open(u,"新标签页");return true;}return false;}
            // Hides any earlier error, records the new URL and schedules a save, so redirects and
            // in-page navigation are persisted.
            @Override public void onPageStarted(WebView v,String u,Bitmap i){t.error.setVisibility(View.GONE);t.progress.setVisibility(View.VISIBLE);if(webUrl(u)){t.url=u;listener.changed();schedule();}}
            // Ignored after dispose. Clearing refreshImages makes later image requests pass false
            // to ArticleImages.get again. The reader style is reapplied on every finish because
            // each load builds a fresh document.
            @Override public void onPageFinished(WebView v,String u){if(dead)return;t.refreshImages=false;t.progress.setVisibility(View.GONE);if(webUrl(u))t.url=u;readerStyle(t);if(t.restoring)restoreScroll(t,0);schedule();}
            // Only main-frame failures show the overlay. Failed images or scripts leave the page
            // visible.
            @Override public void onReceivedError(WebView v,WebResourceRequest r,WebResourceError e){if(r.isForMainFrame()){t.progress.setVisibility(View.GONE);t.error.setVisibility(View.VISIBLE);}}
            // HTTP status 400 or above on the main frame is treated like a load error.
            @Override public void onReceivedHttpError(WebView v,WebResourceRequest r,WebResourceResponse res){if(r.isForMainFrame()&&res.getStatusCode()>=400){t.progress.setVisibility(View.GONE);t.error.setVisibility(View.VISIBLE);}}
            // Returning true keeps the app running after the renderer dies. The posted destroy
            // leaves the tab in the list with web set to null, so the next content() call rebuilds
            // its WebView.
            @Override public boolean onRenderProcessGone(WebView view,android.webkit.RenderProcessGoneDetail detail){handler.post(()->{if(tabs.contains(t)){destroy(t);listener.changed();}});return true;}});
        // Pop-up windows opened by a user gesture are caught by a throwaway WebView and turned into a new tab
        t.web.setWebChromeClient(new WebChromeClient(){@Override public void onProgressChanged(WebView v,int p){t.progress.setProgress(p);if(p==100)t.progress.setVisibility(View.GONE);}@Override public void onReceivedTitle(WebView v,String title){if(!dead&&title!=null&&!title.isEmpty()){t.title=title.replaceAll("\\s+[–—-]\\s+微光超验$","");listener.changed();schedule();}}@Override public boolean onCreateWindow(WebView view,boolean dialog,boolean gesture,Message resultMsg){if(!gesture)return false;WebView temp=new WebView(activity);temp.setWebViewClient(new WebViewClient(){boolean done=false;boolean handle(String url){if(done||url.equals("about:blank"))return false;done=true;handler.post(()->{open(url,"新标签页");temp.destroy();});return true;}@Override public void onPageStarted(WebView v,String url,Bitmap b){handle(url);}@Override public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest r){return handle(r.getUrl().toString());}});((android.webkit.WebView.WebViewTransport)resultMsg.obj).setWebView(temp);resultMsg.sendToTarget();handler.postDelayed(()->{try{temp.destroy();}catch(Exception ignored){}},15000);return true;}});
        // Downloads are handed to the listener instead of being fetched in the WebView. The
        // initial load uses the stored or restored url.
        t.web.setOnScrollChangeListener((v,x,y,ox,oy)->{if(!t.restoring){t.scroll=y;schedule();}});t.web.setDownloadListener((url,ua,cd,mime,len)->listener.openExternal(url));t.web.loadUrl(t.url);}

    /**
     * Does nothing until the tab's WebView exists. The flag is passed to ArticleImages.get until
     * the reloaded page finishes.
     */
    void refresh(Tab t){if(t.web!=null){t.refreshImages=true;t.web.reload();}}

    // Hides the site's header, footer and navigation on own article pages
    void readerStyle(Tab t){if(t.external||!ContentApi.own(t.url)||t.url.contains("/wp-content/")||t.url.endsWith("/s"))return;t.web.evaluateJavascript("(function(){var s=document.getElementById('glimmer-reader-style');if(!s){s=document.createElement('style');s.id='glimmer-reader-style';document.head.appendChild(s);}s.textContent="+JSONObject.quote("#masthead,#wpadminbar,.site-footer,#colophon,.post-navigation,.comments-area,.lca-breadcrumbs{display:none!important}html{margin-top:0!important}body{padding-top:0!important;background:#fff!important}.site-content{padding:12px!important}.content-area{width:100%!important;margin:0!important}main{max-width:860px!important;margin:auto!important}article{padding:8px!important}img{max-width:100%;height:auto}")+";})()",null);}
    // Retries the saved scroll position until the page is tall enough, up to 12 times
    void restoreScroll(Tab t,int n){handler.postDelayed(()->{if(dead||t.web==null||!t.restoring)return;t.web.scrollTo(0,t.scroll);if(Math.abs(t.web.getScrollY()-t.scroll)<dp(8)||n>=12)t.restoring=false;else restoreScroll(t,n+1);},250);}
    /**
     * Also saves, so the tab list and scroll positions are written when the app moves to the
     * background.
     */
    void pause(){for(var t:tabs)if(t.web!=null)t.web.onPause();save();}
    void resume(){for(var t:tabs)if(t.web!=null)t.web.onResume();}
    /**
     * Applies only to WebViews already built. Tabs created later take their zoom from the
     * activity's "textZoom" preference in create().
     */
    void setZoom(int zoom){for(var t:tabs)if(t.web!=null)t.web.getSettings().setTextZoom(zoom);}

    /**
     * Skipped once dead is set. apply() writes asynchronously, and JSON errors are swallowed,
     * leaving the previous saved state in place.
     */
    void save(){if(dead)return;try{JSONArray saved=new JSONArray();for(var t:tabs)saved.put(new JSONObject().put("id",t.id).put("url",t.url).put("title",t.title).put("external",t.external).put("scroll",t.scroll));prefs.edit().putString("tabs",saved.toString()).putString("active",selectedId).putBoolean("reading",reading).apply();}catch(Exception ignored){}}
    /**
     * Each call restarts a 600 ms timer, so a burst of scroll events produces one write 600 ms
     * after the last event.
     */
    void schedule(){handler.removeCallbacks(persist);handler.postDelayed(persist,600);}
    /**
     * Detaches the panel and WebView, stops loading and clears the chrome client before
     * destroying. The null fields let content() rebuild the tab later.
     */
    void destroy(Tab t){if(t.panel!=null&&t.panel.getParent() instanceof ViewGroup)((ViewGroup)t.panel.getParent()).removeView(t.panel);if(t.web!=null){if(t.web.getParent() instanceof ViewGroup)((ViewGroup)t.web.getParent()).removeView(t.web);t.web.stopLoading();t.web.setWebChromeClient(null);t.web.destroy();t.web=null;}t.panel=null;}
    /**
     * Saves before setting dead, because save() returns early once dead is set. Clearing the
     * handler drops pending saves, scroll retries and pop-up cleanups before every WebView is
     * destroyed.
     */
    void dispose(){save();dead=true;handler.removeCallbacksAndMessages(null);for(var t:tabs)destroy(t);} 
    /**
     * Converts density-independent pixels through Ui.dp using this activity.
     */
    int dp(int v){return Ui.dp(activity,v);}
}
