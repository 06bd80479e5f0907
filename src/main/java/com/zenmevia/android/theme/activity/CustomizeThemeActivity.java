package com.zenmevia.android.theme.activity;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import com.zenmevia.android.theme.MysmsTheme;
import com.zenmevia.android.theme.R;
import com.zenmevia.android.theme.ThemePreferences;

/**
 * Edits one theme's settings (the extra "selected_theme_id", else the active theme). Each change
 * is stored at once; a change to the parent or font of the active theme recreates the screen so
 * it shows.
 */
public class CustomizeThemeActivity extends ThemedActivity {

    public static final String EXTRA_SELECTED_THEME_ID = "selected_theme_id";

    private static final int[] FONT_BUTTONS = { R.id.themeFontSmall, R.id.themeFontNormal, R.id.themeFontLarge };

    private int themeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.theme_customize_activity);
        initToolbar();

        themeId = getIntent().getIntExtra(EXTRA_SELECTED_THEME_ID, ThemePreferences.getActiveThemeId(this));
        MysmsTheme theme = ThemePreferences.getTheme(this, themeId);
        if (theme == null) {
            themeId = ThemePreferences.getActiveThemeId(this);
            theme = ThemePreferences.getTheme(this, themeId);
        }
        setTitle(theme.getName());

        // Listeners come after the initial states, so showing the stored values stores nothing.
        CheckBox dark = findViewById(R.id.themeDark);
        dark.setChecked(theme.isDark());
        dark.setOnCheckedChangeListener((button, checked) -> {
            ThemePreferences.setParentTheme(this, themeId,
                    checked ? ThemePreferences.PARENT_DARK : ThemePreferences.PARENT_LIGHT);
            recreateIfActive();
        });

        RadioGroup fontSize = findViewById(R.id.themeFontSize);
        // No stored size means the parent style's size, which is the normal one.
        fontSize.check(FONT_BUTTONS[theme.getFontSize() < 0 ? 1 : Math.min(theme.getFontSize(), 2)]);
        fontSize.setOnCheckedChangeListener((group, checkedId) -> {
            for (int size = 0; size < FONT_BUTTONS.length; size++) {
                if (FONT_BUTTONS[size] == checkedId) {
                    ThemePreferences.setFontSize(this, themeId, size);
                    recreateIfActive();
                }
            }
        });

        CheckBox bubble = findViewById(R.id.themeBubble);
        bubble.setChecked(theme.isMessageListBubble());
        bubble.setOnCheckedChangeListener((button, checked) ->
                ThemePreferences.setBoolean(this, themeId, ThemePreferences.KEY_MESSAGE_LIST_BUBBLE, checked));

        CheckBox bubbleOutline = findViewById(R.id.themeBubbleOutline);
        bubbleOutline.setChecked(theme.isMessageListBubbleOutline());
        bubbleOutline.setOnCheckedChangeListener((button, checked) ->
                ThemePreferences.setBoolean(this, themeId, ThemePreferences.KEY_MESSAGE_LIST_BUBBLE_OUTLINE, checked));
    }

    /**
     * This screen is drawn in the active theme, so editing any other theme changes nothing here.
     */
    private void recreateIfActive() {
        if (themeId == ThemePreferences.getActiveThemeId(this)) {
            recreate();
        }
    }
}
