/*
 * Builds and styles Android views in code. It makes vertical layouts, rounded backgrounds scaled
 * by screen density, button and input styles drawn from the fixed palette, and text placeholder
 * bitmaps for images. The Context is used only to read display density or to create views, and
 * nothing is cached between calls.
 */
package com.fentatix.xunqiu64.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Shared view helpers in the screens' palette: yellow 246,196,61 for primary actions, greys 45,
 * 51 and 78 for surfaces and strokes, green 0xff16a34a as the accent.
 */
public final class UiKit {
    private static final int YELLOW = Color.rgb(246, 196, 61);
    private static final int DARK = Color.rgb(45, 45, 45);
    private static final int SURFACE = Color.rgb(51, 51, 51);
    private static final int LINE = Color.rgb(78, 78, 78);
    private static final int GREEN = 0xff16a34a;

    private UiKit() {}

    public static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * The radius is given in dp and the stroke is one dp rounded, but at least 1 px. Example: at
     * density 2.75, a radius of 4 becomes 11 px and the stroke becomes 3 px.
     */
    public static GradientDrawable rounded(Context context, int fill, int radiusDp, int stroke) {
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(radiusDp * density);
        drawable.setStroke(Math.max(1, Math.round(density)), stroke);
        return drawable;
    }

    /** kind is "primary" (yellow), "secondary" (grey) or "accent" (green). */
    public static void styleButton(Context context, Button button, String kind) {
        // An unknown kind falls through to the grey surface. Only secondary gets the lighter
        // outline; every other kind strokes in its own fill, so no border shows.
        int fill = "primary".equals(kind) ? YELLOW : "accent".equals(kind) ? GREEN : SURFACE;
        int stroke = "secondary".equals(kind) ? LINE : fill;
        button.setAllCaps(false);
        button.setTextSize(12);
        button.setPadding(0, 0, 0, 0);
        // Dark text goes on the yellow fill and light text on the grey and green fills.
        button.setTextColor("primary".equals(kind) ? Color.rgb(35, 35, 35) : Color.rgb(232, 232, 232));
        button.setBackground(rounded(context, fill, 4, stroke));
    }

    public static void styleInput(Context context, EditText input) {
        // 12 dp of padding is converted to whole pixels for all four sides.
        int pad = Math.round(12 * context.getResources().getDisplayMetrics().density);
        input.setTextColor(Color.rgb(232, 232, 232));
        input.setHintTextColor(Color.rgb(150, 150, 150));
        input.setTextSize(14);
        input.setPadding(pad, pad, pad, pad);
        input.setBackground(rounded(context, DARK, 4, LINE));
    }

    public static void styleTab(Context context, Button button, boolean active) {
        styleButton(context, button, active ? "primary" : "secondary");
    }

    /** A dark bitmap with the label centred, shown until a real picture is there. */
    public static Bitmap placeholderBitmap(Context context, int width, int height, String label) {
        // Sizes are clamped to at least 1, because Bitmap.createBitmap rejects zero or negative
        // dimensions.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(DARK);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(170, 170, 170));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 * context.getResources().getDisplayMetrics().density);
        // ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // until the glyphs sit centred on the vertical midpoint.
        canvas.drawText(label == null ? "" : label, width / 2f, height / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        return bitmap;
    }
}
