/*
 * Holds one connector's settings (id, name, color, encodings, recipient regex, national and
 * foreign priorities, recipient and length limits) behind plain getters and setters, plus a send
 * icon recolored to its color. getIcon builds that icon from the white send drawable on its first
 * call and caches it, so a later setColor does not change an icon already built.
 * getIconDefaultColorId maps the id to a fixed color resource.
 */
package com.zenmevia.android.tablet.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.zenmevia.android.lib.tablet.R;
import com.zenmevia.android.tablet.App;

public class SmsConnector {
    private int id;
    private String name;
    private int color;
    private int encodings;
    private String recipientRegex;
    private int priorityNational;
    private int priorityForeign;
    private int maxRecipients;
    private int maxLength;
    private Bitmap icon = null;

    public SmsConnector() {
    }

    /**
     * Apply a color transformation to a source bitmap icon
     *
     * @param sourceIcon     the source icon
     * @param targetColor    the target color
     * @return a recolored bitmap
     */
    private Bitmap createBitmap(int sourceIcon, int targetColor) {
        Bitmap bitmap = BitmapFactory.decodeResource(App.getContext().getResources(), sourceIcon);
        // Decoded resources are immutable and setPixel needs a mutable bitmap, so the icon is
        // drawn into a fresh ARGB_8888 bitmap of the same size first.
        Bitmap converted = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),  Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(converted);
        canvas.drawBitmap(bitmap, 0, 0, new Paint());

        float[] hsvSource = new float[3];
        float[] hsvTarget = new float[3];
        // The center pixel is the reference color; every pixel is shifted by its HSV distance to
        // the target. For example, a pure white center (H 0, S 0, V 1) and a pure red target (H 0,
        // S 1, V 1) give deltas 0, -1, 0, so each opaque pixel gains full saturation and turns
        // red.
        int pixel = converted.getPixel(converted.getWidth() / 2, converted.getHeight() / 2);
        Color.colorToHSV(pixel, hsvSource);

        float hSource = hsvSource[0];
        float sSource = hsvSource[1];
        float vSource = hsvSource[2];
        Color.colorToHSV(targetColor, hsvTarget);
        float hTarget = hsvTarget[0];
        float sTarget = hsvTarget[1];
        float vTarget = hsvTarget[2];
        float deltaH = hSource - hTarget;
        float deltaS = sSource - sTarget;
        float deltaV = vSource - vTarget;

        for (int x = 0; x < converted.getWidth(); x++) {
            for (int y = 0; y < converted.getHeight(); y++) {
                pixel = converted.getPixel(x, y);
                int a = Color.alpha(pixel);
                // Fully transparent pixels are left as they are, and the alpha of the rest is
                // passed back into HSVToColor so the icon's edges keep their shape.
                if (a > 0) {
                    Color.colorToHSV(pixel, hsvSource);
                    hsvSource[0] -= deltaH;
                    hsvSource[1] -= deltaS;
                    hsvSource[2] -= deltaV;
                    // Shifts can leave the valid ranges, so values are clamped rather than
                    // wrapped: a hue of 350 shifted by 30 gives 380 and becomes 360.
                    hsvSource[0] = Math.max(0, Math.min(360, hsvSource[0]));
                    hsvSource[1] = Math.max(0, Math.min(1, hsvSource[1]));
                    hsvSource[2] = Math.max(0, Math.min(1, hsvSource[2]));
                    converted.setPixel(x, y, Color.HSVToColor(a, hsvSource));
                }
            }
        }
        return converted;
    }

    public int getColor() {
        return color;
    }

    public int getEncodings() {
        return encodings;
    }

    public Bitmap getIcon() {
        // Built lazily on first access and reused afterwards; the color used is whatever setColor
        // stored before this first call.
        if (icon == null) {
            icon = createBitmap(R.drawable.send_white, color);
        }
        return icon;
    }

    /**
     * Only ids 0 to 3 have a color resource; any other id returns -1, which callers must check
     * before using it as a resource id.
     */
    public int getIconDefaultColorId() {
        if (id == 1) {
            return R.color.send_button_mysms_color;
        } else if (id == 2) {
            return R.color.friends_color;
        } else if (id == 0) {
            return R.color.send_button_sim_color;
        } else if (id == 3) {
            return R.color.send_button_sim_mms_color;
        }
        return -1;
    }

    public int getId() {
        return id;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public int getMaxRecipients() {
        return maxRecipients;
    }

    public String getName() {
        return name;
    }

    public int getPriorityForeign() {
        return priorityForeign;
    }

    public int getPriorityNational() {
        return priorityNational;
    }

    public String getRecipientRegex() {
        return recipientRegex;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setEncodings(int encodings) {
        this.encodings = encodings;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setMaxRecipients(int maxRecipients) {
        this.maxRecipients = maxRecipients;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPriorityForeign(int priorityForeign) {
        this.priorityForeign = priorityForeign;
    }

    public void setPriorityNational(int priorityNational) {
        this.priorityNational = priorityNational;
    }

    public void setRecipientRegex(String recipientRegex) {
        this.recipientRegex = recipientRegex;
    }
}
