/*
 * Builds its swatch and three sliders in code, with no layout file. Any slider change recolours
 * the swatch from getColor, which reads the three sliders back, so the colour lives only in the
 * sliders' progress.
 */
package com.zenmevia.android.tablet.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Picks an opaque colour with one slider each for red, green and blue over a swatch of the
 * result.
 */
public class ColorPickerView extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

    /**
     * The index order is red, green, blue, matching the channel order used by setColor and
     * getColor. These entries only tint the sliders.
     */
    private static final int[] CHANNEL_COLORS = { Color.RED, Color.GREEN, Color.BLUE };

    private final View preview;
    private final SeekBar[] channels = new SeekBar[CHANNEL_COLORS.length];

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        preview = new View(context);
        // 48dp is converted to pixels, so at a density of 2.0 the swatch is 96 pixels tall.
        addView(preview, LayoutParams.MATCH_PARENT, (int) (48 * getResources().getDisplayMetrics().density));
        for (int i = 0; i < channels.length; i++) {
            channels[i] = new SeekBar(context);
            // 0 to 255 is the range of one colour channel, as Color.rgb expects.
            channels[i].setMax(255);
            channels[i].setProgressTintList(ColorStateList.valueOf(CHANNEL_COLORS[i]));
            channels[i].setThumbTintList(ColorStateList.valueOf(CHANNEL_COLORS[i]));
            channels[i].setOnSeekBarChangeListener(this);
            addView(channels[i], LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
        // All sliders start at 0, so the swatch is black until setColor runs.
        preview.setBackgroundColor(getColor());
    }

    /**
     * An LED has no transparency, so the alpha of the given colour is dropped.
     */
    public void setColor(int color) {
        // Each setProgress that changes a value calls onProgressChanged, so the swatch follows
        // without a call here.
        channels[0].setProgress(Color.red(color));
        channels[1].setProgress(Color.green(color));
        channels[2].setProgress(Color.blue(color));
    }

    public int getColor() {
        return Color.rgb(channels[0].getProgress(), channels[1].getProgress(), channels[2].getProgress());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        preview.setBackgroundColor(getColor());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
