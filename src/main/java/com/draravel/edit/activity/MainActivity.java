/*
 * The theme is applied before super.onCreate and before any view exists, so the whole window and
 * editor use it. onCreate builds the editor view once. onResume then copies the input preferences
 * into it each time the activity comes to the front, including the return from SettingsActivity.
 * The single options item opens that settings screen.
 */
package com.draravel.edit.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

import com.draravel.edit.R;
import com.draravel.edit.view.TouchView;

import unnamed.ImeDefaults;
import unnamed.IndentSettings;
import unnamed.TextBuffer;
import unnamed.ThemeUtils;

/** The launcher: the editor on an empty buffer. */
public class MainActivity extends AppCompatActivity {
    /**
     * Assigned in onCreate; onResume relies on it being non-null, which the lifecycle order
     * guarantees.
     */
    public TouchView touchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("fullScreen", false)) {
            // Read only here, so a change to fullScreen takes effect only when the activity is
            // created again.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        touchView = new TouchView(this);
        // Each new activity starts on its own empty buffer; nothing from an earlier one is carried
        // over.
        touchView.setTextBuffer(new TextBuffer());
        ScrollView scrollView = new ScrollView(this);
        // The editor fills the screen even while its text is short, so a tap anywhere reaches it.
        scrollView.setFillViewport(true);
        scrollView.addView(touchView);
        setContentView(scrollView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // When "imeBehavior" was never set, the default is computed from the other preferences by
        // ImeDefaults.
        touchView.setInputMode(prefs.getString("imeBehavior", ImeDefaults.getDefault(prefs)));
        touchView.setCapSentences(prefs.getBoolean("autoCap", false));
        touchView.setIndentSettings(IndentSettings.fromPreferences(prefs));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu.FIRST is the item's id; onOptionsItemSelected matches the same constant.
        menu.add(0, Menu.FIRST, 0, R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == Menu.FIRST) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        // Any other item, such as a superclass's, is handled by AppCompatActivity.
        return super.onOptionsItemSelected(item);
    }
}
