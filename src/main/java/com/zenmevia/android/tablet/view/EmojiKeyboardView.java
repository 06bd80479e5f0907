/*
 * Inflated from a layout, the view finds its grid and two keys in onFinishInflate and reports taps
 * through two listener interfaces that are set afterwards. The emoji come from two parallel arrays
 * holding a code point and a picture at each index. The grid adapter and the static lookups
 * getEmoji and getDrawableId read them.
 */
package com.zenmevia.android.tablet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenmevia.android.lib.tablet.R;

/**
 * The emoji popup: a grid of the emoji, a backspace key and a key back to the keyboard.
 */
public class EmojiKeyboardView extends LinearLayout {

    public interface Callbacks {
        void onBackspaceSelected();

        void onEmojiHidden();

        void onEmojiSelected(String unicode, boolean addSpace);

        void onEmojiShown(boolean imeOpen);
    }

    public interface OnKeyboardSelectedListener {
        void onKeyboardSelected();
    }

    /**
     * Must keep the same length and order as DRAWABLES. The grid counts DRAWABLES but reads its
     * text from here, so a shorter array throws on the last cells.
     */
    private static final int[] CODE_POINTS = { 0x1f600, 0x1f602, 0x1f609, 0x1f60d, 0x1f60e, 0x1f622, 0x1f621,
            0x1f44d, 0x1f44e, 0x1f44f, 0x1f64f, 0x2764, 0x1f389, 0x1f31e, 0x1f355, 0x26bd };
    private static final int[] DRAWABLES = { R.drawable.emoji_1f600, R.drawable.emoji_1f602, R.drawable.emoji_1f609,
            R.drawable.emoji_1f60d, R.drawable.emoji_1f60e, R.drawable.emoji_1f622, R.drawable.emoji_1f621,
            R.drawable.emoji_1f44d, R.drawable.emoji_1f44e, R.drawable.emoji_1f44f, R.drawable.emoji_1f64f,
            R.drawable.emoji_2764, R.drawable.emoji_1f389, R.drawable.emoji_1f31e, R.drawable.emoji_1f355,
            R.drawable.emoji_26bd };

    private Callbacks callbacks;
    private OnKeyboardSelectedListener keyboardListener;

    public EmojiKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static String getEmoji(int index) {
        // toChars gives two chars for code points above 0xFFFF and one char for those below, so
        // the strings differ in length.
        return new String(Character.toChars(CODE_POINTS[index]));
    }

    /**
     * The picture of an emoji of this keyboard, 0 for any other text.
     */
    public static int getDrawableId(String unicode) {
        // Builds each emoji string afresh and compares the whole text, so text with any extra
        // character does not match.
        for (int i = 0; i < CODE_POINTS.length; i++) {
            if (getEmoji(i).equals(unicode)) {
                return DRAWABLES[i];
            }
        }
        return 0;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The children exist only once inflation ends, so the layout must hold views with these
        // three ids.
        GridView grid = findViewById(R.id.emoji_grid);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return DRAWABLES.length;
            }

            @Override
            public Object getItem(int position) {
                return getEmoji(position);
            }

            @Override
            public long getItemId(int position) {
                // The ids are the positions, since the arrays hold no other key.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Every cell is an ImageView built here, so a recycled view can be cast back to
                // one.
                ImageView view = convertView != null ? (ImageView) convertView : new ImageView(getContext());
                view.setImageResource(DRAWABLES[position]);
                view.setContentDescription(getEmoji(position));
                return view;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listeners read the fields at tap time, so callbacks set after inflation
                // still apply, and a tap before then does nothing.
                if (callbacks != null) {
                    // Grid taps never ask for a trailing space.
                    callbacks.onEmojiSelected(getEmoji(position), false);
                }
            }
        });
        findViewById(R.id.emoji_backspace).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callbacks != null) {
                    callbacks.onBackspaceSelected();
                }
            }
        });
        findViewById(R.id.emoji_keyboard).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (keyboardListener != null) {
                    keyboardListener.onKeyboardSelected();
                }
            }
        });
    }

    public void setCallbacks(Callbacks callbacks) {
        // Replaces any earlier callbacks, and null silences the keys.
        this.callbacks = callbacks;
    }

    public void setOnKeyboardSelectedListener(OnKeyboardSelectedListener listener) {
        this.keyboardListener = listener;
    }

    /**
     * Over an open soft keyboard the keyboard key brings it back; with a hardware keyboard there is
     * no soft keyboard to return to.
     */
    public void setImeOpen(boolean imeOpen) {
        // GONE also frees the key's space in the layout.
        findViewById(R.id.emoji_keyboard).setVisibility(imeOpen ? VISIBLE : GONE);
    }
}
