/*
 * One-off tutorial screen opened from the subscription screen; it picks a light or dark tutorial
 * style from the stored parent theme and closes when the close view is tapped.
 */
package com.zenmevia.android.mirror.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;

import com.zenmevia.android.mirror.R;
import com.zenmevia.android.tablet.theming.ThemedTabletActivity;
import com.zenmevia.android.theme.ThemePreferences;
import com.zenmevia.android.theme.util.ThemeUtil;

public class TutorialActivity extends ThemedTabletActivity implements View.OnClickListener {

	private View close = null;

	@Override
	public void applyTheme(int themeBase) {
		// A stored parent theme of "1" selects the dark tutorial style with night mode forced on;
		// any other value, including null, selects the light style with night mode off.
		boolean darkTheme = "1".equals(ThemePreferences.getParentTheme(this));
		
		int parentTheme = darkTheme ? R.style.MysmsTabletDark_Tutorial : R.style.MysmsTablet_Tutorial;		
		getDelegate().setLocalNightMode(parentTheme == R.style.MysmsTabletDark_Tutorial
				? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
		
		// The chosen parent style is combined with themeBase into the font theme that is applied.
		setTheme(ThemeUtil.getFontThemeResId(themeBase, parentTheme));
	}

	@Override
	public void onClick(View v) {
		if (v.equals(close)) {
			finish();
		} 
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tutorial_activity);
		
		super.initToolbar(false);	
		// The small logo, tinted with the action bar title colour, becomes the toolbar's
		// navigation icon.
		getToolbar().setNavigationIcon(ThemeUtil.getTintDrawable(this, getResources().getDrawable(R.drawable.logo_small), R.color.actionbar_title_color, true));
		
		close = findViewById(R.id.close);
		close.setOnClickListener(this);
	}
}
