/*
 * Draws a square bitmap at least 64 px on a side. It is a rounded square filled with a colour
 * chosen by hashing the lower-cased address, with the address's first letter or digit centred on
 * it in white bold text. Callers go through the shared INSTANCE, and each call builds a new
 * bitmap.
 */
package com.garvefen.push;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.Locale;

import kotlin.text.StringsKt;

/**
 * A sender's initial on a rounded square, as a {@link Bitmap} for a
 * notification's large icon.
 */
public final class Avatar {
    public static final Avatar INSTANCE = new Avatar();

    private Avatar() {}

    // Background colours; one is picked per address from its hash.
    private static final int[] COLORS = {
        0xFF1E2A78,
        0xFF0F766E,
        0xFF9A3412,
        0xFF6D28D9,
        0xFF0369A1,
        0xFFB91C1C,
        0xFF4D7C0F,
        0xFFA16207,
    };

    public Bitmap of(final Context context, final String email) {
        // 64 dp converted to pixels, so a density of 2.0 gives 128 px; the clamp keeps densities
        // below 1.0 from going under 64 px.
        int size = (int) (64 * context.getResources().getDisplayMetrics().density);
        if (size < 64) size = 64;
        final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Masking with MAX_VALUE clears the sign bit so the modulo can never be negative, and
        // lower-casing first gives "Ann@x" and "ann@x" the same colour.
        paint.setColor(COLORS[(email.toLowerCase(Locale.ROOT).hashCode() & Integer.MAX_VALUE) % COLORS.length]);
        // The corner radius is 28% of the side, so a 128 px icon gets a radius of 35.84.
        canvas.drawRoundRect(new RectF(0f, 0f, size, size), size * 0.28f, size * 0.28f, paint);

        // The first letter or digit after any quotes, upper-cased; "@" if there is none.
        String initial = "@";
        // The address is trimmed and both kinds of quote are removed before scanning, so
        // "\"bob\"@x" gives B, while an address with no letter or digit keeps "@".
        for (char ch : StringsKt.trim(email).toString().replace("\"", "").replace("'", "").toCharArray()) {
            if (Character.isLetterOrDigit(ch)) {
                initial = Character.toString(Character.toUpperCase(ch));
                break;
            }
        }

        final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.WHITE);
        text.setTextSize(size * 0.46f);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        // Ascent is negative, so subtracting the mean of descent and ascent centres the glyph
        // vertically: with size 128, ascent -50 and descent 13, the baseline is 64 + 18.5 = 82.5.
        final float baseline = size / 2f - (text.descent() + text.ascent()) / 2f;
        canvas.drawText(initial, size / 2f, baseline, text);
        return bitmap;
    }
}
