/*
 * Robolectric tests of the theme screens. The list in SelectTabletThemeActivity shows two themes,
 * checks the active one, opens CustomizeTabletThemeActivity for editing and switches the active
 * theme, with night mode following. List text must contrast with the window in both themes. Edits
 * in the customize screen are stored at once and applied while that theme is active, until
 * resetActiveTheme.
 */
package com.zenmevia.android.tablet.theming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.zenmevia.android.tablet.ServerTestCase;
import com.zenmevia.android.theme.R;
import com.zenmevia.android.theme.ThemePreferences;
import com.zenmevia.android.theme.util.ThemeUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ThemeScreensTest extends ServerTestCase {

    @Test
    public void themeListPicksTheActiveThemeAndEditsOne() {
        SelectTabletThemeActivity activity = Robolectric.buildActivity(SelectTabletThemeActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.themeList);
        assertEquals(2, list.getCount());
        // Theme 1 is expected to be active at first, so the first row is checked.
        assertTrue(((CheckedTextView) list.getAdapter().getView(0, null, list).findViewById(R.id.themeName)).isChecked());

        list.getAdapter().getView(1, null, list).findViewById(R.id.themeEdit).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomizeTabletThemeActivity.class.getName(), edit.getComponent().getClassName());
        // The edit button of row 1 passes theme id 2, so ids run one above positions here.
        assertEquals(2, edit.getIntExtra("selected_theme_id", 0));

        // Picking row 1 makes theme 2 active, and an activity built afterwards uses night mode.
        shadowOf(list).performItemClick(1);
        assertEquals(2, ThemePreferences.getActiveThemeId(activity));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, Robolectric.buildActivity(SelectTabletThemeActivity.class)
                .setup().get().getDelegate().getLocalNightMode());
    }

    @Test
    public void listTextStandsOutFromTheWindowInTheLightAndTheDarkTheme() {
        // A new activity is built for each theme after that theme is made active.
        for (int theme : new int[] { 1, 2 }) {
            ThemePreferences.setActiveThemeId(app, theme);
            SelectTabletThemeActivity activity = Robolectric.buildActivity(SelectTabletThemeActivity.class).setup().get();
            ListView list = activity.findViewById(R.id.themeList);
            int text = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.themeName))
                    .getCurrentTextColor();
            TypedArray window = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
            int background = window.getColor(0, 0);
            // Rules out 0xFFFF00FF as the text colour, then requires a luminance gap over 0.5
            // between text and window background.
            assertNotEquals("theme " + theme, 0xFFFF00FF, text);
            assertTrue("theme " + theme, Math.abs(Color.luminance(text) - Color.luminance(background)) > 0.5f);
            // Only theme 2 has a dark background, with luminance below 0.5.
            assertEquals(theme == 2, Color.luminance(background) < 0.5f);
        }
    }

    @Test
    public void customizedThemeIsAppliedWhenActiveUntilReset() {
        Intent intent = new Intent(app, CustomizeTabletThemeActivity.class).putExtra("selected_theme_id", 2);
        CustomizeTabletThemeActivity activity = Robolectric.buildActivity(CustomizeTabletThemeActivity.class, intent)
                .setup().get();
        CheckBox dark = activity.findViewById(R.id.themeDark);
        // Theme 2 starts dark; the changes below are expected to be stored without any save step.
        assertTrue(dark.isChecked());
        dark.setChecked(false);
        ((RadioGroup) activity.findViewById(R.id.themeFontSize)).check(R.id.themeFontLarge);
        ((CheckBox) activity.findViewById(R.id.themeBubble)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.themeBubbleOutline)).setChecked(true);

        // Making theme 2 active exposes its stored settings through ThemePreferences.
        ThemePreferences.setActiveThemeId(app, 2);
        assertTrue(ThemePreferences.getBoolean(app, ThemePreferences.KEY_MESSAGE_LIST_BUBBLE, false));
        assertTrue(ThemePreferences.getBoolean(app, ThemePreferences.KEY_MESSAGE_LIST_BUBBLE_OUTLINE, false));
        SelectTabletThemeActivity themed = Robolectric.buildActivity(SelectTabletThemeActivity.class).setup().get();
        // Unchecking dark gives night mode off, and the large font choice maps to the FontLarge
        // text appearance.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, themed.getDelegate().getLocalNightMode());
        TypedArray text = themed.getTheme().obtainStyledAttributes(new int[] { android.R.attr.textAppearanceMedium });
        assertEquals(R.style.TextAppearance_FontLarge_Medium, text.getResourceId(0, 0));

        // Resetting returns the active id to the default.
        ThemeUtil.resetActiveTheme(app);
        assertEquals(ThemePreferences.DEFAULT_THEME_ID, ThemePreferences.getActiveThemeId(app));
    }
}
