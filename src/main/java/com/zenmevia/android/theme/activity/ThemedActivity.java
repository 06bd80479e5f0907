package com.zenmevia.android.theme.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.LayoutInflaterCompat;

import com.zenmevia.android.theme.CustomLayoutInflaterFactory;
import com.zenmevia.android.theme.R;
import com.zenmevia.android.theme.ThemePreferences;
import com.zenmevia.android.theme.util.ThemeUtil;

/**
 * An activity drawn in the active theme: its parent style (light or dark), its font size, and
 * view colours from CustomLayoutInflaterFactory. A screen left in the back stack while the theme
 * changed is recreated when the user comes back to it.
 */
public class ThemedActivity extends ToolbarActivity {

    private String appliedParent;
    private int appliedFontSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both must happen before AppCompat's onCreate: the factory before AppCompat installs its
        // own, and the theme before any view is inflated with it.
        LayoutInflaterCompat.setFactory2(getLayoutInflater(), new CustomLayoutInflaterFactory(getDelegate()));
        appliedParent = ThemePreferences.getParentTheme(this);
        appliedFontSize = ThemePreferences.getFontSize(this);
        applyTheme(appliedFontSize);
        super.onCreate(savedInstanceState);
    }

    /**
     * Sets the theme for the given font size (see ThemeUtil.getFontThemeResId). Runs before the
     * content exists; subclasses replace it to use their own parent styles.
     */
    public void applyTheme(int font) {
        boolean dark = ThemePreferences.PARENT_DARK.equals(ThemePreferences.getParentTheme(this));
        getDelegate().setLocalNightMode(dark ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        setTheme(ThemeUtil.getFontThemeResId(font, dark ? R.style.MysmsTabletDark : R.style.MysmsTablet));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (!ThemePreferences.getParentTheme(this).equals(appliedParent)
                || ThemePreferences.getFontSize(this) != appliedFontSize) {
            recreate();
        }
    }
}
