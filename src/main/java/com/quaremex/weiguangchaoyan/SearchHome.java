/*
 * Builds a search screen with three parts: a query field saved to SharedPreferences, a horizontal
 * row of category tabs, and a scrolling grid of engine buttons read from a JSON asset. The
 * constructor builds the views, loads the catalog, restores the chosen category by name and calls
 * render. render rebuilds the tabs and the grid from catalog, selected and columns. adapt calls
 * render again only when screen width or font scale has changed. Tapping an engine puts the
 * trimmed, URI-encoded query into that engine's URL template and passes the result to
 * activity.reader.openWeb. Engine icons are decoded once per asset path and cached, and a
 * LetterIcon is drawn when no bitmap is available.
 */
package com.quaremex.weiguangchaoyan;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class SearchHome {

    final MainActivity activity;
    final SharedPreferences prefs;
    final LinearLayout root;
    final EditText input;
    final LinearLayout categories;
    final ScrollView scroll;
    final LinearLayout results;
    /**
     * Array of category objects, each with a name and an engines array; it stays empty when the
     * asset can't be read or parsed.
     */
    JSONArray catalog = new JSONArray();
    /**
     * Cache keyed by asset path; a failed decode is stored as null so the same path is not opened
     * again.
     */
    final HashMap<String, Bitmap> icons = new HashMap<>();
    /**
     * selected is 0 for the synthetic all-categories tab, otherwise catalog index plus one;
     * columns is recomputed on every render.
     */
    int selected, columns;
    /**
     * Configuration seen by the last render, compared in adapt to skip needless rebuilds.
     */
    private int lastWidth;
    private float lastFontScale;

    SearchHome(MainActivity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("search-home", Context.MODE_PRIVATE);

        root = Ui.column(activity);
        root.setPadding(dp(16), dp(8), dp(16), 0);
        root.addView(Ui.text(activity, "聚合搜索", 18, 0xFF1C1C1E, true));
        Ui.space(root, 8);

        LinearLayout bar = Ui.row(activity);
        LinearLayout box = Ui.row(activity);
        box.setPadding(dp(10), 0, 0, 0);
        box.setBackground(Ui.outline(activity, 0xFFFFFFFF, 0xFFC7C7CC, 14));
        box.addView(new Ui.Icon(activity, "search", 0xFF636366), new LinearLayout.LayoutParams(dp(30), dp(48)));
        input = new EditText(activity);
        input.setSingleLine();
        input.setTextSize(16);
        input.setTextColor(0xFF1C1C1E);
        input.setHintTextColor(0xFF636366);
        input.setHint("搜索");
        input.setContentDescription("聚合搜索关键词");
        input.setBackgroundColor(Color.TRANSPARENT);
        input.setPadding(dp(8), 0, dp(12), 0);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        // Restored before the TextWatcher is attached, so filling the field here does not write
        // the same value back.
        input.setText(prefs.getString("query", ""));
        box.addView(input, new LinearLayout.LayoutParams(0, dp(48), 1f));
        bar.addView(box, new LinearLayout.LayoutParams(0, dp(48), 1f));
        LinearLayout.LayoutParams clearParams =
                new LinearLayout.LayoutParams(dp(48), dp(48));
        clearParams.leftMargin = dp(8);
        bar.addView(Ui.iconButton(activity, "close", "清除搜索关键词", () -> input.setText("")),
                clearParams);
        root.addView(bar);
        Ui.space(root, 4);

        Ui.space(root, 4);
        HorizontalScrollView tabScroll = new HorizontalScrollView(activity);
        tabScroll.setHorizontalScrollBarEnabled(false);
        categories = Ui.row(activity);
        tabScroll.addView(categories);
        root.addView(tabScroll);
        Ui.space(root, 4);

        scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        results = Ui.column(activity);
        results.setPadding(0, 0, 0, dp(24));
        scroll.addView(results);
        // Zero height with weight 1 makes the results take all height left under the header, bar
        // and tabs.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // Reads the whole asset in 8 KB chunks, then parses it as UTF-8; on any failure the
        // catalog stays empty and a notice is shown.
        try (InputStream in = activity.getAssets().open("search-engines.json");
                ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] data = new byte[8192];
            int read;
            while ((read = in.read(data)) != -1) out.write(data, 0, read);
            catalog = new JSONArray(out.toString(StandardCharsets.UTF_8.name()));
        } catch (Exception ignored) {
            results.addView(Ui.text(activity, "搜索目录暂时无法读取", 15, 0xFF636366, false));
        }
        // Matching by name keeps the choice after catalog reordering; an unknown name leaves 0,
        // and with duplicate names the last match wins.
        String saved = prefs.getString("categoryName", "全部");
        selected = 0;
        for (int index = 0; index < catalog.length(); index++) {
            if (saved.equals(catalog.optJSONObject(index).optString("name"))) selected = index + 1;
        }
        render();
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                prefs.edit().putString("query", s.toString()).apply();
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        input.setOnEditorActionListener((field, action, event) -> {
            if (action != EditorInfo.IME_ACTION_DONE) return false;
            InputMethodManager manager =
                    (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(input.getWindowToken(), 0);
            input.clearFocus();
            return true;
        });
        // Focus moves to the root so the search field does not start focused.
        root.setFocusableInTouchMode(true);
        root.requestFocus();
    }

    /**
     * Meant for configuration changes; the scroll restore is posted because the rebuilt children
     * are laid out only after this call returns.
     */
    void adapt() {
        int width = activity.getResources().getConfiguration().screenWidthDp;
        float fontScale = activity.getResources().getConfiguration().fontScale;
        if (width == lastWidth && fontScale == lastFontScale) return;
        int position = scroll.getScrollY();
        render();
        scroll.post(() -> scroll.scrollTo(0, position));
    }

    /**
     * Adds weighted 1-pixel placeholders for empty cells so buttons in a short row keep full-row
     * widths; with columns 3 and used 1, two fillers are added and only the first gets a right
     * margin.
     */
    void padRow(LinearLayout line, int used) {
        if (line == null) return;
        for (int index = used; index < columns; index++) {
            LinearLayout.LayoutParams filler =
                    new LinearLayout.LayoutParams(0, 1, 1);
            if (index < columns - 1) filler.rightMargin = dp(6);
            line.addView(new View(activity), filler);
        }
    }

    void render() {
        int width = activity.getResources().getConfiguration().screenWidthDp;
        lastWidth = width;
        lastFontScale =
                activity.getResources().getConfiguration().fontScale;
        // Subtracts 32 for the root's 16 dp side padding, plus 88 at 600 dp and wider; 411 gives
        // 379 and 3 columns, 900 gives 780 and 4, and font scale above 1.15 always forces 2.
        int contentWidth = width - (width >= 600 ? 88 : 0) - 32;
        columns = lastFontScale > 1.15f ? 2 : contentWidth >= 700 ? 4 : contentWidth >= 330 ? 3 : 2;
        categories.removeAllViews();
        if (catalog.length() > 0) results.removeAllViews(); // an unreadable catalog keeps its notice
        // Runs one past the catalog length because tab 0 is the synthetic all tab, so tab i maps
        // to catalog entry i - 1, matching the meaning of selected.
        for (int index = 0; index <= catalog.length(); index++) {
            String name = index == 0 ? "全部" : catalog.optJSONObject(index - 1).optString("name");
            int value = index;
            // A tap saves the category by name, rebuilds everything and jumps back to the top;
            // value is a copy because the lambda needs an effectively final variable.
            TextView tab = Ui.compactButton(activity, name, () -> {
                selected = value;
                prefs.edit().putString("categoryName", name).apply();
                render();
                scroll.scrollTo(0, 0);
            });
            tab.setSingleLine();
            tab.setSelected(index == selected);
            tab.setContentDescription("搜索分类：" + name);
            tab.setTextColor(index == selected ? 0xFFFFFFFF : 0xFF636366);
            tab.setBackground(Ui.touch(activity, index == selected ? 0xFF0066CC : 0, 12));
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(-2, dp(44));
            params.rightMargin = dp(6);
            categories.addView(tab, params);
        }
        // With the all tab, every category is drawn under its own header; otherwise only the
        // matching one is drawn, with no header.
        for (int index = 0; index < catalog.length(); index++) {
            if (selected != 0 && selected != index + 1) continue;
            renderCategory(catalog.optJSONObject(index), selected == 0);
        }
    }

    /**
     * Group labels are emitted whenever the group changes from the previous engine, so engines of
     * one group must be adjacent or the label repeats; engines without a group at the start get no
     * label because group starts empty.
     */
    void renderCategory(JSONObject category, boolean header) {
        if (category == null) return;
        if (header) {
            Ui.space(results, 16);
            results.addView(Ui.text(activity, category.optString("name"), 15, 0xFF1C1C1E, true));
        }
        JSONArray engines = category.optJSONArray("engines");
        if (engines == null) return;
        String group = "";
        LinearLayout line = null;
        int used = 0;
        for (int index = 0; index < engines.length(); index++) {
            JSONObject engine = engines.optJSONObject(index);
            String engineGroup = engine.optString("group");
            if (!engineGroup.equals(group)) {
                padRow(line, used);
                Ui.space(results, 8);
                results.addView(Ui.text(activity, engineGroup, 12, 0xFF636366, true));
                Ui.space(results, 6);
                group = engineGroup;
                line = null;
                used = 0;
            }
            // A new row starts after a group change or when the current one already holds columns
            // buttons.
            if (line == null || used == columns) {
                line = Ui.row(activity);
                line.setGravity(Gravity.TOP);
                results.addView(line);
                used = 0;
            }
            // Removes that fixed suffix from the name used for the description, the reader title
            // and the letter icon; the visible label falls back to this cleaned name.
            String name = engine.optString("name").replace(" \ud83d\uddfa\ufe0f", "");
            TextView button = Ui.compactButton(activity, engine.optString("label", name),
                    () -> search(engine.optString("url"), name));
            button.setTextColor(0xFF1C1C1E);
            button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            button.setBackground(Ui.borderedTouch(activity, 0xFFFFFFFF, 0xFFDFE3EB, 12));
            button.setCompoundDrawablePadding(dp(7));
            button.setCompoundDrawables(icon(engine, name), null, null, null);
            button.setContentDescription("搜索平台：" + name);
            button.setMaxLines(2);
            button.setEllipsize(TextUtils.TruncateAt.END);
            // Under large font scale the height wraps content so two-line labels aren't clipped by
            // the fixed 48 dp.
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(0,
                            lastFontScale > 1.15f ? -2 : dp(48), 1);
            params.bottomMargin = dp(6);
            // The last column has no right margin, so row edges line up with padRow's fillers.
            if (used < columns - 1) params.rightMargin = dp(6);
            line.addView(button, params);
            used++;
        }
        padRow(line, used);
        Ui.space(results, 8);
    }

    /**
     * containsKey separates a cached null, a known failure, from a path not tried yet. Bounds must
     * be set because setCompoundDrawables uses the drawable's own bounds.
     */
    Drawable icon(JSONObject engine, String name) {
        String path = engine.optString("icon");
        Bitmap bitmap = icons.get(path);
        if (!icons.containsKey(path)) {
            try (InputStream in = activity.getAssets().open(path)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception ignored) {
                // a missing icon falls back to a letter icon
            }
            icons.put(path, bitmap);
        }
        Drawable drawable = bitmap != null ? new BitmapDrawable(activity.getResources(), bitmap)
                : new LetterIcon(name);
        drawable.setBounds(0, 0, dp(20), dp(20));
        return drawable;
    }

    // Fills the engine URL template with the encoded query.
    static String searchUrl(String template, String query) {
        // Every %s is replaced; a template ending q=%s with query " a b " becomes q=a%20b, since
        // Uri.encode turns spaces into %20.
        return template
                .replace("{inputEncoding}", "utf-8")
                .replace("%s", Uri.encode(query.trim()));
    }

    /**
     * An empty query does not search: it focuses the field and asks for the keyboard instead.
     * Otherwise the keyboard is hidden and the page title is the engine name, a middle dot, then
     * the query.
     */
    void search(String template, String title) {
        String query = input.getText().toString().trim();
        if (query.isEmpty()) {
            input.requestFocus();
            InputMethodManager manager =
                    (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            return;
        }
        InputMethodManager manager =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(input.getWindowToken(), 0);
        activity.reader.openWeb(searchUrl(template, query), title + " · " + query);
    }

    int dp(int value) {
        return Ui.dp(activity, value);
    }

    /**
     * Fallback icon, a tinted rounded square showing the first character of the engine name.
     */
    static final class LetterIcon extends Drawable {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String letter;

        LetterIcon(String name) {
            // offsetByCodePoints keeps a surrogate pair whole, so a name starting outside the BMP
            // isn't cut in half; an empty name shows a question mark.
            letter = name.isEmpty() ? "?" : name.substring(0,
                    name.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT);
        }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            paint.setColor(0xFFE8F1FF);
            canvas.drawRoundRect(new RectF(bounds), bounds.width() * 0.22f,
                    bounds.height() * 0.22f, paint);
            paint.setColor(0xFF0066CC);
            paint.setTextSize(bounds.height() * 0.65f);
            paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            paint.setTextAlign(Paint.Align.CENTER);
            // ascent is negative and descent positive, so subtracting their average from the
            // center puts the glyph box in the middle vertically.
            float baseline = bounds.exactCenterY() - (paint.ascent() + paint.descent()) / 2f;
            canvas.drawText(letter, bounds.exactCenterX(), baseline, paint);
        }

        @Override public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }

        /**
         * Translucent because the rounded corners leave transparent pixels.
         */
        @Override public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
