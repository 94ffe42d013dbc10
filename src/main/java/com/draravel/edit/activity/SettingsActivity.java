package com.draravel.edit.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.draravel.edit.fragment.SettingsFragment;

import unnamed.ThemeUtils;

/**
 * Hosts SettingsFragment under the theme stored in the settings. Orientation and screen size
 * changes are handled here (see the manifest), so the fragment's onConfigurationChanged can refit
 * an open font dialog.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }
}
