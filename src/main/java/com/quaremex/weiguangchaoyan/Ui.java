/*
 * Builds the app's views in code: density conversion, vertical and horizontal LinearLayouts,
 * styled text, spacers, and rounded backgrounds that swap to a darker copy while pressed. The
 * three button factories and iconButton all go through touch or borderedTouch, which build a
 * normal and a pressed GradientDrawable from one colour via pressed and wrap them in a
 * StateListDrawable. The text buttons share control for size, padding and click wiring. iconButton
 * instead uses the nested Icon view, which draws a path made in 24 units scaled to the space it
 * gets.
 */
package com.quaremex.weiguangchaoyan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

final class Ui {
    /**
     * Rounds dp to pixels at the screen's density; for example, 44dp at density 2.75 gives 121px.
     * Every size in this class goes through here.
     */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    static LinearLayout row(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    static TextView text(Context context, String value, int sp, int color, boolean bold) {
        TextView view = new TextView(context);
        // setTextSize with one argument takes scaled pixels, so sp follows the user's font size
        // setting.
        view.setText(value); view.setTextSize(sp); view.setTextColor(color);
        view.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        return view;
    }

    static void space(LinearLayout parent, int height) {
        // Width -1 is MATCH_PARENT, so only the height, given in dp, takes room in a vertical
        // parent.
        parent.addView(new View(parent.getContext()),
                new LinearLayout.LayoutParams(-1, dp(parent.getContext(), height)));
    }

    static GradientDrawable shape(int color, int radius, Context context) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color); shape.setCornerRadius(dp(context, radius));
        return shape;
    }

    static GradientDrawable outline(Context context, int color, int stroke, int radius) {
        GradientDrawable shape = shape(color, radius, context);
        // The border is always 1dp wide; stroke is its colour, not its width.
        shape.setStroke(dp(context, 1), stroke);
        return shape;
    }

    // A pressed control darkens its fill; a transparent one gets a grey veil.
    static Drawable touch(Context context, int color, int radius) {
        return pressable(shape(color, radius, context), shape(pressed(color), radius, context));
    }

    static Drawable borderedTouch(Context context, int color, int stroke, int radius) {
        return pressable(outline(context, color, stroke, radius),
                outline(context, pressed(color), stroke, radius));
    }

    private static int pressed(int color) {
        // Only the top byte is tested, so a colour such as 0x00FF0000 also gets the veil; scaling
        // its RGB would still draw nothing.
        if (color >>> 24 == 0) return 0x1F000000;
        // Otherwise alpha is kept and each channel is cut to four fifths with integer division:
        // 0xFF0066CC becomes 0xFF0051A3 (0x66 to 0x51, 0xCC to 0xA3), and white becomes
        // 0xFFCCCCCC.
        return (color & 0xFF000000) | (((color >> 16 & 0xFF) * 4 / 5) << 16)
                | (((color >> 8 & 0xFF) * 4 / 5) << 8) | ((color & 0xFF) * 4 / 5);
    }

    private static Drawable pressable(Drawable normal, Drawable pressed) {
        StateListDrawable states = new StateListDrawable();
        // The pressed state must be added first, because a StateListDrawable uses the first entry
        // that matches, and the empty state set added next matches every state.
        states.addState(new int[] {android.R.attr.state_pressed}, pressed);
        states.addState(new int[0], normal);
        return states;
    }

    static TextView button(Context context, String label, Runnable action) {
        // White fill with a light grey 1dp border, 12dp corners and bold 15sp blue text; when
        // pressed, the fill turns 0xFFCCCCCC and the border stays.
        return control(context, label, 15, 0xFF0066CC,
                borderedTouch(context, 0xFFFFFFFF, 0xFFC7C7CC, 12), action);
    }

    static TextView compactButton(Context context, String label, Runnable action) {
        // Transparent until pressed, when the veil from pressed appears.
        TextView button = control(context, label, 13, 0xFF0066CC, touch(context, 0, 10), action);
        // Replaces the 16dp side padding that control set, so it must come after that call.
        button.setPadding(dp(context, 10), 0, dp(context, 10), 0);
        return button;
    }

    static TextView primaryButton(Context context, String label, Runnable action) {
        // Blue fill with white text; when pressed it darkens to 0xFF0051A3.
        return control(context, label, 15, 0xFFFFFFFF, touch(context, 0xFF0066CC, 12), action);
    }

    private static TextView control(Context context, String label, int sp, int color,
            Drawable background, Runnable action) {
        TextView button = text(context, label, sp, color, true);
        // 44dp is only a minimum, so a taller label still grows the button; the text is centred
        // both ways.
        button.setGravity(Gravity.CENTER); button.setMinHeight(dp(context, 44));
        button.setPadding(dp(context, 16), 0, dp(context, 16), 0);
        // The action is called on every click; a null action fails only at the first click, when
        // run is invoked on it.
        button.setBackground(background); button.setOnClickListener(v -> action.run());
        return button;
    }

    // Sized 48dp square for layouts that add it without layout params.
    static View iconButton(Context context, String icon, String description, Runnable action) {
        Icon button = new Icon(context, icon, 0xFF1C1C1E);
        // A 24dp radius on a 48dp square makes the pressed veil a circle.
        button.setContentDescription(description); button.setBackground(touch(context, 0, 24));
        button.setOnClickListener(v -> action.run());
        button.setLayoutParams(new LinearLayout.LayoutParams(dp(context, 48), dp(context, 48)));
        return button;
    }

    /** Draws one simple line glyph by name, centred in the view, at most 24dp. */
    static final class Icon extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path(); // in a 24-unit glyph space that onDraw scales

        Icon(Context context, String name, int color) {
            super(context);
            paint.setColor(color); paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(2); // in the glyph space too
            // A null name throws NullPointerException, as any switch on a String does; an unknown
            // name falls to the default circle.
            switch (name) {
                case "home":
                    path.moveTo(3, 11); path.lineTo(12, 3); path.lineTo(21, 11);
                    path.addRect(6, 11, 18, 21, Path.Direction.CW); break;
                case "group":
                    path.addCircle(8, 8, 3, Path.Direction.CW); path.addCircle(16, 8, 3, Path.Direction.CW);
                    path.moveTo(2, 20); path.quadTo(8, 11, 12, 17); path.quadTo(16, 11, 22, 20); break;
                case "book":
                    path.addRect(3, 4, 21, 20, Path.Direction.CW); path.moveTo(12, 4); path.lineTo(12, 20); break;
                case "tools":
                    path.moveTo(4, 5); path.lineTo(20, 5); path.moveTo(12, 5); path.lineTo(12, 21); break;
                case "search":
                    path.addCircle(10, 10, 6, Path.Direction.CW); path.moveTo(14.5f, 14.5f); path.lineTo(21, 21); break;
                case "person":
                    path.addCircle(12, 8, 4, Path.Direction.CW); path.moveTo(4, 21); path.quadTo(12, 10, 20, 21); break;
                case "course":
                    path.moveTo(2, 9); path.lineTo(12, 4); path.lineTo(22, 9); path.lineTo(12, 14); path.close();
                    path.moveTo(6, 11); path.lineTo(6, 17); path.quadTo(12, 21, 18, 17); path.lineTo(18, 11); break;
                case "document":
                    path.addRect(5, 3, 19, 21, Path.Direction.CW);
                    // Three rules at y 8, 12 and 16.
                    for (int y = 8; y <= 16; y += 4) { path.moveTo(8, y); path.lineTo(16, y); } break;
                case "clock":
                    path.addCircle(12, 12, 9, Path.Direction.CW); path.moveTo(12, 7); path.lineTo(12, 12); path.lineTo(16, 14); break;
                case "tabs":
                    path.addRect(3, 7, 17, 21, Path.Direction.CW);
                    path.moveTo(7, 3); path.lineTo(21, 3); path.lineTo(21, 17); break;
                case "bookmark":
                    path.moveTo(6, 3); path.lineTo(18, 3); path.lineTo(18, 21); path.lineTo(12, 16);
                    path.lineTo(6, 21); path.close(); break;
                case "download":
                    path.moveTo(12, 3); path.lineTo(12, 16); path.moveTo(7, 11); path.lineTo(12, 16);
                    path.lineTo(17, 11); path.moveTo(4, 21); path.lineTo(20, 21); break;
                case "arrow":
                    path.moveTo(9, 5); path.lineTo(16, 12); path.lineTo(9, 19); break;
                case "back":
                    path.moveTo(15, 5); path.lineTo(8, 12); path.lineTo(15, 19); break;
                case "close":
                    path.moveTo(6, 6); path.lineTo(18, 18); path.moveTo(18, 6); path.lineTo(6, 18); break;
                case "more":
                    // Dots at x 5, 12 and 19.
                    for (int x = 5; x <= 19; x += 7) path.addCircle(x, 12, 1, Path.Direction.CW); break;
                default:
                    path.addCircle(12, 12, 8, Path.Direction.CW);
            }
        }

        @Override protected void onDraw(Canvas canvas) {
            // The glyph side s is the smaller view side, capped at 24dp, so the glyph never grows
            // past 24dp but shrinks in a smaller view.
            float s = Math.min(Math.min(getWidth(), getHeight()), dp(getContext(), 24));
            // Centres the s-by-s square in the view; for example, a 96px square at density 2 gives
            // s = 48 and a 24px offset on each axis.
            canvas.translate((getWidth() - s) / 2f, (getHeight() - s) / 2f);
            // Scales the 24-unit path to s, so the 2-unit stroke scales too: 4px in that example.
            canvas.scale(s / 24f, s / 24f);
            canvas.drawPath(path, paint);
        }
    }
}
