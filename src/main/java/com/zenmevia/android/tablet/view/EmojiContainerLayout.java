/*
 * Shows an emoji keyboard in a PopupWindow beneath this layout and keeps it in step with the soft
 * keyboard. Each layout pass compares the root view's height with this view's height to decide
 * whether the soft keyboard is up, then repositions or dismisses the popup and tells
 * onImeShownListener of changes. Without a usable hardware keyboard the popup takes the soft
 * keyboard's place and showEmojiPopup asks for the keyboard to open; otherwise a bottom margin
 * reserves room. Emoji and backspace events from the popup are passed on to callbacks.
 */
package com.zenmevia.android.tablet.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.zenmevia.android.lib.tablet.R;
import com.zenmevia.android.tablet.App;
import com.zenmevia.android.tablet.view.EmojiKeyboardView.Callbacks;
import com.zenmevia.android.tablet.view.EmojiKeyboardView.OnKeyboardSelectedListener;

public class EmojiContainerLayout extends LinearLayout implements OnKeyboardSelectedListener,
    Callbacks {

  /**
   * Resource value in dp converted to pixels; a value of 100 at density 2 gives a 200 pixel
   * threshold.
   */
  private static final int MIN_HEIGHT_DIFF = (int) (App
      .getContext()
      .getResources()
      .getInteger(R.integer.emoji_keyboard_height_diff) * App.getContext().getResources()
      .getDisplayMetrics().density);

  private static final boolean IS_PHONE_LAYOUT = App.getContext().getResources().getBoolean(R.bool.phone_layout);
  
  public interface OnImeShownListener {
    public void onImeHidden();

    public void onImeShown();
  }

  private OnImeShownListener onImeShownListener = null;
  private Callbacks callbacks = null;

  private boolean imeShown = false;
  private boolean emojiShown = false;
  private boolean marginSet = false;
  /**
   * Set when showEmojiPopup asks for the soft keyboard, so the next layout that sees it shown
   * repositions the popup; cleared there.
   */
  private boolean forceShowEmoji = false;

  private PopupWindow emojiPopup = null;
  /**
   * Cleared each time the popup is placed and set on the first emoji pick, which triggers one
   * extra layout pass.
   */
  private boolean emojiFixed = false;

  private EmojiKeyboardView emojiView = null;

  public EmojiContainerLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  private void createEmojiView() {
    if (emojiView == null) {
      emojiView = (EmojiKeyboardView) LayoutInflater.from(getContext()).inflate(
          R.layout.emoji_keyboard_view, this, false);
      emojiView.setCallbacks(this);
      emojiView.setOnKeyboardSelectedListener(this);
    }
  }

  private void handleImeHidden() {
    hideEmojiPopup();

    // Listeners hear only transitions, not every layout pass that finds the keyboard hidden.
    if (imeShown) {
      if (onImeShownListener != null) {
        onImeShownListener.onImeHidden();
      }
    }

    imeShown = false;
  }

  private void handleImeShown() {
    if (emojiShown || forceShowEmoji) {
      // Set height of popup
      showEmojiPopupView();
      forceShowEmoji = false;
    }

    if (!imeShown) {
      if (onImeShownListener != null) {
        onImeShownListener.onImeShown();
      }
    }

    imeShown = true;
  }

  private void showEmojiPopupView() {
    emojiFixed = false;

    int[] loc = new int[2];
    getLocationOnScreen(loc);

    // The popup starts at this view's bottom edge and fills the rest of the screen; with a 1920
    // pixel screen and a view ending at 1200 it is 720 pixels tall.
    int y = loc[1] + getHeight();
    int height = getResources().getDisplayMetrics().heightPixels;
    height -= y;

    if (emojiPopup == null) {
      createEmojiView();
      emojiPopup = new PopupWindow(emojiView, getWidth(), height, false);
      // The window is shown only once after creation; later calls just move and resize it.
      emojiPopup.showAtLocation(this, Gravity.TOP | Gravity.LEFT, 0, y);
    } else {
      emojiPopup.update(0, y, getWidth(), height);
    }
    
    boolean imeOpen = useImeOverlay();
    onEmojiShown(imeOpen);
    emojiView.setImeOpen(imeOpen);
    
    emojiShown = true;
  }

  private boolean useImeOverlay() {
    Configuration c = getResources().getConfiguration();
    // True when the device has no hardware keys or its hardware keyboard is hidden.
    return c.keyboard == Configuration.KEYBOARD_NOKEYS
        || c.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES;
  }

  public void hideEmojiPopup() {
    if (emojiPopup != null) {
      emojiPopup.dismiss();
      emojiPopup = null;
    }

    // Only a margin added by showEmojiPopup is removed, so other margins are left alone when none
    // was set.
    if (marginSet) {
      ViewGroup.LayoutParams params = getLayoutParams();
      if (params instanceof ViewGroup.MarginLayoutParams) {
        ((ViewGroup.MarginLayoutParams) params).setMargins(0, 0, 0, 0);
        requestLayout();
      }

      marginSet = false;
    }

    emojiShown = false;

    onEmojiHidden();
  }

  @Override
  public void onBackspaceSelected() {
    if (callbacks != null) {
      callbacks.onBackspaceSelected();
    }
  }

  @Override
  public void onEmojiHidden() {
    if (callbacks != null) {
      callbacks.onEmojiHidden();
    }
  }

  @Override
  public void onEmojiSelected(String unicode, boolean addSpace) {
    if (!emojiFixed) {
      emojiFixed = true;
      requestLayout();
    }

    if (callbacks != null) {
      callbacks.onEmojiSelected(unicode, addSpace);
    }
  }

  @Override
  public void onEmojiShown(boolean imeOpen) {
    if (callbacks != null) {
      callbacks.onEmojiShown(imeOpen);
    }
  }

  @Override
  public void onKeyboardSelected() {
    hideEmojiPopup();
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);

    // With a root height of 1920 and this view at 1000, the difference is 920; anything above the
    // threshold counts as the keyboard being shown, and anything else dismisses the popup.
    int heightDiff = getRootView().getHeight() - getHeight();

    if (heightDiff > MIN_HEIGHT_DIFF) {
      handleImeShown();
    } else {
      handleImeHidden();
    }
  }

  public void setCallbacks(Callbacks callbacks) {
    this.callbacks = callbacks;
  }

  public void setOnImeShownListener(OnImeShownListener listener) {
    this.onImeShownListener = listener;
  }

  public void showEmojiPopup() {
    showEmojiPopupView();

    if (useImeOverlay()) {
      if (!imeShown) {
        forceShowEmoji = true;
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
            Context.INPUT_METHOD_SERVICE);
        // The popup is already placed, but forceShowEmoji makes the layout after the keyboard
        // opens place it again for the new size.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
      }
    } else {
      if (!marginSet) {
        // Reserve space at the bottom
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
          ((ViewGroup.MarginLayoutParams) params).setMargins(
              0,
              0,
              0,
              (int) getResources().getDimension(R.dimen.emoji_container_height));

          marginSet = true;
          requestLayout();
        }
      }
    }
  }
}
