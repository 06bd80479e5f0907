/*
 * Offers a call bar with a number field and a call button, visible only when remote calling is
 * possible, enabled in preferences and no call is active. While attached to a window it listens
 * for broadcasts that refresh its visibility when calls change and reload the field's suggestions
 * when contacts change. Pressing the call button normalizes the entered number, clears the field
 * and hands the number to CallsCache.
 */
package com.zenmevia.android.tablet.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.zenmevia.android.lib.tablet.R;
import com.zenmevia.android.tablet.App;
import com.zenmevia.android.tablet.cache.CallsCache;
import com.zenmevia.android.tablet.i18n.I18n;

public class InitCallView extends LinearLayout implements View.OnClickListener {

  private CallUpdateReceiver receiver;

  private View separator;
  private CallAddressView addressView;
  private View call;

  private class CallUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      if ("com.zenmevia.android.tablet.CALLS_UPDATED".equals(intent.getAction())) {
        updateVisibility();
      } else if ("com.zenmevia.android.tablet.CONTACTS_UPDATED".equals(intent.getAction())) {
        addressView.loadRecipients();
      }
    }
  }

  protected InitCallView() {
    super(null);
  }

  public InitCallView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  private void placeCall() {
    // The number is read before reset, which clears both the picked address and the text.
    String msisdn = I18n.normalizeMsisdn(addressView.getAddress());

    addressView.reset();

    CallsCache.getInstance().placeCall(msisdn);
  }

  private void updateVisibility() {
    boolean hasActiveCalls = !CallsCache.getInstance().getActiveCalls().isEmpty();
    // Shown only when all three conditions hold; any active call hides the bar.
    setVisibility(CallsCache.PLACE_CALLS_REMOTELY && App.getPreferences().isCallInitEnabled()
        && !hasActiveCalls ? View.VISIBLE : View.GONE);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    updateVisibility();

    Context context = getContext();
    if (context != null) {
      receiver = new CallUpdateReceiver();
      // The receiver is registered on attach and unregistered on detach. It keeps the visibility
      // current while calls change, and the suggestions while contacts load.
      IntentFilter filter = new IntentFilter("com.zenmevia.android.tablet.CALLS_UPDATED");
      filter.addAction("com.zenmevia.android.tablet.CONTACTS_UPDATED");
      context.registerReceiver(receiver, filter);
    }
  }

  @Override
  public void onClick(View view) {
    if (view.equals(call)) {
      placeCall();
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    Context context = getContext();
    // The null check and clearing below stop a second detach from unregistering the same receiver
    // twice.
    if (context != null && receiver != null) {
      context.unregisterReceiver(receiver);
      receiver = null;
    }
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    separator = findViewById(R.id.separator);

    addressView = (CallAddressView) findViewById(R.id.address);

    call = findViewById(R.id.call);
    // onClick compares against this view, so the button must be found before any click arrives.
    call.setOnClickListener(this);
  }
}
