/*
 * Provides a message list whose pinned section header background is a solid colour that fades to
 * transparent at its bottom edge. The colour depends on setUseBubble and is read whenever the
 * gradient is resized.
 */
package com.zenmevia.android.tablet.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;

import com.zenmevia.android.lib.tablet.R;
import com.zenmevia.android.theme.view.PinnedSectionListView;

public class MessageListView extends PinnedSectionListView {

    private boolean useBubble;

    public MessageListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Drawable getPinnedBackground() {

        ShapeDrawable.ShaderFactory backgroundFactory = new ShapeDrawable.ShaderFactory() {

            @Override
            public Shader resize(int width, int height) {
                // The flag is read at resize time, so setUseBubble changes only gradients built
                // after it is called.
                int color = getContext().getResources().getColor(useBubble ? R.color.message_list_background_color : R.color.window_background_color);
                // Solid for the top 85 percent and fading over the rest; at a height of 100 pixels
                // the fade covers the last 15.
                return new LinearGradient(0, 0, 0, height, new int[] {
                    color,
                    color,
                    Color.argb(0, Color.red(color), Color.green(color), Color.blue(color))
                }, new float[] {
                    0, 0.85f, 1
                }, Shader.TileMode.MIRROR);
            }
        };

        PaintDrawable background = new PaintDrawable();
        background.setShape(new RectShape());
        background.setShaderFactory(backgroundFactory);
        return background;
    }

    public void setUseBubble(boolean useBubble) {
        this.useBubble = useBubble;
    }
}
