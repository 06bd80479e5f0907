package com.zenmevia.android.theme.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.zenmevia.android.theme.MysmsTheme;
import com.zenmevia.android.theme.R;
import com.zenmevia.android.theme.ThemePreferences;

/**
 * Lists the themes with the active one checked. Tapping a theme makes it active; its edit button
 * hands it to onThemeEditClick.
 */
public class SelectThemeActivity extends ThemedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.theme_select_activity);
        initToolbar();
        setTitle(R.string.theme_select_title);

        final int activeId = ThemePreferences.getActiveThemeId(this);
        ListView list = findViewById(R.id.themeList);
        list.setAdapter(new ArrayAdapter<MysmsTheme>(this, 0, ThemePreferences.getThemes(this)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.theme_list_item, parent, false);
                }
                final MysmsTheme theme = getItem(position);
                CheckedTextView name = convertView.findViewById(R.id.themeName);
                name.setText(theme.getName());
                name.setChecked(theme.getId() == activeId);
                convertView.findViewById(R.id.themeEdit).setOnClickListener(v -> onThemeEditClick(theme));
                return convertView;
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            MysmsTheme theme = (MysmsTheme) parent.getItemAtPosition(position);
            if (theme.getId() != activeId) {
                ThemePreferences.setActiveThemeId(this, theme.getId());
                // The new theme has to be set before the views exist, so the screen starts over.
                recreate();
            }
        });
    }

    /**
     * Opens the customizing screen for the theme; the host app declares CustomizeThemeActivity
     * or overrides this to open its own variant.
     */
    protected void onThemeEditClick(MysmsTheme theme) {
        Intent intent = new Intent(this, CustomizeThemeActivity.class);
        intent.putExtra(CustomizeThemeActivity.EXTRA_SELECTED_THEME_ID, theme.getId());
        startActivity(intent);
    }
}
