package com.zenmevia.android.theme.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Letter avatars and header colours for people without a picture. The colour depends only on an
 * identifier, so the same person gets the same colour everywhere and every time.
 */
public final class ColoredAvatarUtil {

    private static final int[] COLORS = {
        0xFFE53935, 0xFFD81B60, 0xFF8E24AA, 0xFF5E35B1, 0xFF3949AB, 0xFF1E88E5,
        0xFF039BE5, 0xFF00897B, 0xFF43A047, 0xFF7CB342, 0xFFF4511E, 0xFF6D4C41
    };

    private static final int AVATAR_SIZE_DP = 64;

    private ColoredAvatarUtil() {
    }

    public static int getColorFromIdentifier(long id) {
        // Negative ids (e.g. sums that overflowed) map into the palette as well.
        int index = (int) (((id % COLORS.length) + COLORS.length) % COLORS.length);
        return COLORS[index];
    }

    /**
     * A square in the colour for id with the first letter of name in white; "#" when there is no
     * name.
     */
    public static Bitmap create(Context context, String name, long id) {
        int size = Math.round(AVATAR_SIZE_DP * context.getResources().getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(getColorFromIdentifier(id));

        String trimmed = name == null ? "" : name.trim();
        String letter = TextUtils.isEmpty(trimmed) ? "#"
                : trimmed.substring(0, Character.charCount(trimmed.codePointAt(0))).toUpperCase(Locale.getDefault());

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(size / 2f);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        // The baseline sits so that the glyph box is centred, not the baseline.
        float y = size / 2f - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(letter, size / 2f, y, paint);
        return bitmap;
    }
}
