/*
 * Screen shown while the signed-in user's subscription is inactive. A Timer polls SubscriptionUtil
 * every 5 seconds and launches the subscription flow each time a new timer is created. Once the
 * subscription is active, the timer stops and, on the UI thread, the screen either runs a
 * CachePreloader or finishes with RESULT_OK. Back and the home button sign the user out and return
 * to login. The timer is shared state: startTimer creates one only when none exists, and onPause
 * and onDestroy cancel it.
 */
package com.zenmevia.android.mirror.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.zenmevia.android.mirror.R;
import com.zenmevia.android.mirror.util.MirrorPreferences;
import com.zenmevia.android.tablet.App;
import com.zenmevia.android.tablet.dagger.DaggerActivity;
import com.zenmevia.android.tablet.manager.PushManager;
import com.zenmevia.android.tablet.util.AccountUtil;
import com.zenmevia.android.tablet.util.CachePreloader;
import com.zenmevia.android.tablet.util.SubscriptionUtil;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

public class SubscriptionRequiredActivity extends DaggerActivity implements View.OnClickListener {

	private View back = null;
	private Timer timer = null;
	private CachePreloader cachePreloader = null;
	
	@Inject PushManager pushManager;
	
	/**
	 * The task runs on the Timer's own thread, so finishing is posted with runOnUiThread.
	 */
	private class UpdateSubscriptionTimerTask extends TimerTask {

		@Override
		public void run() {
			SubscriptionUtil.getInstance().getSubscription(new SubscriptionUtil.GetSubscriptionCallback() {

				@Override
				public void onCallback(int status, Date subscriptionEnd, int credit) {
					// Checks SubscriptionUtil's active state rather than the callback arguments;
					// stopping the timer here ends further polls before the screen closes.
					if (SubscriptionUtil.getInstance().isSubscriptionActive()) {
						stopTimer();
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								doFinish();
							}
						});
					}
				}
			});
		}
	}
	
	private void doFinish() {
		Intent intent = getIntent();
		// With the do_cache_preload extra the cache is warmed first, and the preloader's onFinish
		// then finishes with RESULT_OK.
		if (intent.hasExtra("do_cache_preload")) {
			startCachePreloader(); 
		} else {
			finish(RESULT_OK);			
		}
	}
	
	private void finish(int result) {
		// When the activity is embedded in a parent, the result goes to the parent.
		if (getParent() == null) {
			setResult(result);
		} else {
			getParent().setResult(result);
		}
		
		// Opens the conversation list only when no caller waits for a result, so a launch through
		// showIfSubscriptionInactive's startActivityForResult just returns RESULT_OK.
		if (result == RESULT_OK && getCallingActivity() == null) {
			Intent intent = new Intent(this, ConversationListActivity.class);
			startActivity(intent);			
		}
		
		finish();
	}
	
	private void handleBack() {
		AccountUtil.signOut();
		
		Intent intent = App.getLoginIntent();
		// CLEAR_TOP removes activities above an existing login screen in the task.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		
		finish();
	}
	
	/**
	 * Returns true after starting this screen with request code 1111 only when credentials exist
	 * and the subscription is inactive; a signed-out user gets false.
	 */
	public static boolean showIfSubscriptionInactive(Activity activity) {
		if (App.getApiAuthHandler().hasCredentials()) {
			if (!SubscriptionUtil.getInstance().isSubscriptionActive()) {
				Intent intent = new Intent(activity, SubscriptionRequiredActivity.class);
				activity.startActivityForResult(intent, 1111);			
				return true;
			}
		}
		return false;
	}
	
    private void startCachePreloader() {
    	cachePreloader = new CachePreloader(SubscriptionRequiredActivity.this) {
			@Override
			public void onFinish() {
				SubscriptionRequiredActivity.this.finish(RESULT_OK);
			}
		};
    	cachePreloader.start();    	
    }
    
	private void startTimer() {
		if (timer == null) {
			timer = new Timer();
			// The first poll runs after 5000 ms, then every 5000 ms.
			timer.scheduleAtFixedRate(new UpdateSubscriptionTimerTask(), 5000L, 5000L);	
			SubscriptionUtil.getInstance().launchSubscription(1);
		}
	}
	
	private void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}	
	}
	
	@Override
	public void onClick(View v) {
		if (v.equals(back)) {
			handleBack();
		} 
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.subscription_required_activity);

		initToolbar();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		back = findViewById(R.id.back);
		back.setOnClickListener(this);
		
		TextView info = (TextView)findViewById(R.id.info);
		info.setText(getString(R.string.subscription_required_info_text, App.getPreferences().getMsisdn()));
		
		MirrorPreferences preferences = MirrorPreferences.getInstance();
		// On the first visit the flag is stored and the tutorial opens instead of the timer;
		// onResume still starts the timer later.
		if (!preferences.isTutorialShown()) {
			preferences.setTutorialShown(true);
			Intent intent = new Intent(this, TutorialActivity.class);
			startActivity(intent);			
		} else {
			startTimer();
		}
		
		if (getIntent().hasExtra("do_cache_preload")) {
			pushManager.checkRegistration();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (cachePreloader != null) {
			// Stops a preload that doFinish started, if any.
			cachePreloader.stop();
		}
		
		stopTimer();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		    case android.R.id.home: {
		    	handleBack();
		        return true;
		    }
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Polling runs only while the screen is in the foreground; onResume restarts it, which
		// also launches the subscription flow again.
		stopTimer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		startTimer();
	}
}
