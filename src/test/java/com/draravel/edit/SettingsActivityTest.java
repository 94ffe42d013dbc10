/*
 * Robolectric tests that drive SettingsActivity through its preference list. Each test calls
 * start() to build the activity and locate SettingsFragment. The helpers then tap rows, dialog
 * list entries or the positive button, idling the main looper after each tap so posted work runs.
 * Assertions read the same default SharedPreferences the app writes, along with row summaries, the
 * latest dialog, started intents and Analytics log entries. Rows are found by their English
 * titles, so the tests depend on the default strings.
 */
package com.draravel.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.draravel.edit.activity.LinkActivity;
import com.draravel.edit.activity.SettingsActivity;
import com.draravel.edit.fragment.SettingsFragment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import unnamed.AttrIds;
import unnamed.DebugLog;
import unnamed.ExternalFontDialog;
import unnamed.ThemeUtils;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Message text the latest dialog is expected to show after changing a setting that needs a
     * restart.
     */
    private static final String APPLY = "The setting takes effect after the app restarts.";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;
    private SettingsFragment fragment;
    /**
     * This is the application's default store, the same one the activity reads, so values seeded
     * here before start() are visible to it.
     */
    private SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void screenShowsSixCategoriesAndEveryRowsSummary() {
        start();
        PreferenceScreen root = fragment.getPreferenceScreen();
        List<String> categories = new ArrayList<>();
        for (int i = 0; i < root.getPreferenceCount(); i++) {
            categories.add(root.getPreference(i).getTitle().toString());
        }
        assertEquals(Arrays.asList("General", "Input method", "View", "Auto save", "Look and feel", "About"), categories);
        ListAdapter rows = list().getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            Object row = rows.getItem(i);
            // Every non-category row must show a summary; categories are exempt.
            assertTrue(row instanceof PreferenceCategory || !TextUtils.isEmpty(((Preference) row).getSummary()));
        }
        assertEquals("Auto", summary("Language"));
        assertEquals("Keyboard suggestions: Off (default)", summary("Suggestions"));
        assertEquals("Font: Normal (default)", summary("Font"));
        assertEquals("Font size: 16sp", summary("Font size"));
        assertEquals("Line spacing: 2sp", summary("Line spacing"));
        assertEquals("Save every 1 minute (default)", summary("Auto save interval"));
        // The interval row starts disabled because auto save is off by default;
        // autoSaveEnablesTheIntervalChoice shows it becoming enabled.
        assertFalse(row("Auto save interval").isEnabled());
        assertEquals("1.0 (v1)", summary("Version"));
        assertNotNull(row("Remove ads"));
        // In this default setup, with no EEA locale and the debug flag off, neither of these rows
        // exists; the privacy and bug report tests change those conditions first.
        assertNull(row("Privacy settings"));
        assertNull(row("Send Bug Report"));
    }

    @Test
    public void languageChangeIsStoredShownAndLoggedButReChoosingDoesNothing() {
        start();
        click("Language");
        choose(2);
        // Tapping an entry alone stores nothing; only OK commits the language.
        assertNull(prefs.getString("language", null));
        button();
        assertEquals("de", prefs.getString("language", null));
        assertEquals("Deutsch", summary("Language"));
        assertEquals(APPLY, message());
        // Index 0 is the first Analytics entry, proving the change was logged exactly once before
        // the re-open below.
        assertEquals("change_locale: de", ShadowLog.getLogsForTag("Analytics").get(0).msg);

        // Re-opening and pressing OK with the same language must still show and close a dialog,
        // but it must add no second log entry.
        ShadowDialog.getLatestDialog().dismiss();
        int shown = ShadowDialog.getShownDialogs().size();
        click("Language");
        button();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, ShadowLog.getLogsForTag("Analytics").size());

        // Running the application's onCreate again stands in for a restart, so the new activity is
        // built with the stored "de" locale.
        RuntimeEnvironment.getApplication().onCreate(); // the app starts again
        start();
        assertEquals("de", activity.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void defaultEncodingIsStoredOnOk() {
        start();
        click("Default encoding");
        choose(1);
        button();
        assertEquals("UTF-8", prefs.getString("defaultEncoding", null));
    }

    @Test
    public void okWithNothingChosenStoresNothingAndCloses() {
        // commit() writes synchronously, so the value is in place before the activity starts and
        // reads it.
        prefs.edit().putString("defaultEncoding", "EUC-KR").commit();
        start();
        click("Default encoding");
        // OK is pressed with no entry tapped, so the seeded encoding must survive and the dialog
        // must still close.
        button();
        assertEquals("EUC-KR", prefs.getString("defaultEncoding", null));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void lineBreakIsStoredByOneTap() {
        start();
        click("Line break");
        // Unlike the encoding dialog, this one stores on the tap itself and dismisses without OK.
        choose(2);
        assertEquals("CRLF", prefs.getString("lineBreak", null));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void fileAssociationOpensThisAppsSystemSettings() {
        start();
        click("File association");
        // The row starts LinkActivity. That activity then starts the system app details screen for
        // this package and finishes itself.
        Intent link = next();
        assertEquals(LinkActivity.class.getName(), link.getComponent().getClassName());
        LinkActivity linkActivity = Robolectric.buildActivity(LinkActivity.class, link).create().get();
        Intent details = shadowOf(linkActivity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.draravel.edit", details.getDataString());
        assertTrue(linkActivity.isFinishing());
    }

    @Test
    public void indentationIsStoredByOneTap() {
        start();
        click("Indentation");
        // Row 2 is checked because nothing is stored and "4" sits at index 2 of
        // IndentationDialog.VALUES.
        assertEquals(2, find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).getCheckedItemPosition());
        choose(0);
        assertEquals("TAB", prefs.getString("indentation", null));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void switchesStoreTheirKeys() {
        // Session keys are seeded so that turning Resume session off can be seen to clear them.
        prefs.edit().putString("sessionUris", "content://a").putString("sessionCaches", "a").commit();
        start();
        click("Word wrap");
        assertTrue(prefs.getBoolean("lineWrap", false));
        click("Resume session");
        // The fallback passed here is true, so reading false proves that false was actually
        // stored.
        assertFalse(prefs.getBoolean("resumeSession", true));
        assertFalse(prefs.contains("sessionUris") || prefs.contains("sessionCaches"));
        click("Full screen");
        assertTrue(prefs.getBoolean("fullScreen", false));
        assertEquals(APPLY, message());
    }

    @Test
    public void suggestionsChoiceUpdatesTheSummary() {
        start();
        click("Suggestions");
        choose(0);
        // Entry 0 stores "ON". Its summary lacks the default marker because ImeDefaults gives
        // "OFF" as the default.
        assertEquals("ON", prefs.getString("imeBehavior", null));
        assertEquals("Keyboard suggestions: On", summary("Suggestions"));
    }

    @Test
    public void externalFontIsStoredFromAFontFile() throws Exception {
        File font = tmp.newFile("AndroidClock.ttf");
        // newFile leaves an empty file. It is deleted because Files.copy without REPLACE_EXISTING
        // fails when the target already exists.
        font.delete();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("fonts/AndroidClock.ttf")) {
            Files.copy(in, font.toPath());
        }
        start();
        ExternalFontDialog dialog = openFontDialog();
        // Opening the dialog alone must not switch the font type yet.
        assertFalse(prefs.contains("fontType"));
        find(dialog.getWindow().getDecorView(), EditText.class).setText(font.getPath());
        button();
        assertEquals(font.getPath(), prefs.getString("fontPath", null));
        assertEquals("FONT_EXTERNAL", prefs.getString("fontType", null));
        assertFalse(dialog.isShowing());
        // The summary shows only the file's name, not its full path.
        assertEquals("Font: AndroidClock.ttf", summary("Font"));
    }

    @Test
    public void fontDialogRefusesBadPathsAndRefitsOnRotation() throws Exception {
        start();
        ExternalFontDialog dialog = openFontDialog();
        EditText path = find(dialog.getWindow().getDecorView(), EditText.class);
        // OK with an empty path keeps the dialog open and sets this error on the field.
        button();
        assertEquals("Enter the path of a font file", path.getError().toString());
        File text = tmp.newFile("notes.ttf");
        Files.write(text.toPath(), "not a font".getBytes());
        // A file that exists but is not a font and a path that does not exist both produce the
        // same error.
        for (File file : new File[]{text, new File(tmp.getRoot(), "missing.ttf")}) {
            path.setText(file.getPath());
            button();
            assertEquals("This file does not load as a font", path.getError().toString());
        }
        assertTrue(dialog.isShowing());
        assertFalse(prefs.contains("fontPath"));

        // The width is taken in portrait. After switching to landscape, the same activity instance
        // must remain, so the dialog is refitted rather than recreated, and it must grow wider.
        int width = dialog.getWindow().getAttributes().width;
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertSame(activity, controller.get());
        assertTrue(dialog.getWindow().getAttributes().width > width);
    }

    @Test
    public void fontSizeIsPickedAndShown() {
        start();
        click("Font size");
        // The picker is set directly; OK then stores the value as an int, not a string.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), NumberPicker.class).setValue(20);
        button();
        assertEquals(20, prefs.getInt("fontSize", 0));
        assertEquals("Font size: 20sp", summary("Font size"));
    }

    @Test
    public void autoSaveEnablesTheIntervalChoice() {
        start();
        click("Auto save");
        assertTrue(prefs.getBoolean("autoSave", false));
        assertTrue(row("Auto save interval").isEnabled());
        click("Auto save interval");
        // Entry 2 stores "180" and the summary reads three minutes; the default row's summary
        // reads one minute.
        choose(2);
        assertEquals("180", prefs.getString("autoSaveInterval", null));
        assertEquals("Save every 3 minutes", summary("Auto save interval"));
    }

    @Test
    public void themeChoiceRestartsUnderTheNewTheme() {
        start();
        // The accent color under the light theme must differ from the value checked after the
        // restart under the dark theme.
        assertEquals(0xFF00897B, ThemeUtils.resolveColor(activity, AttrIds.colorAccent));
        click("Theme");
        choose(1);
        assertEquals("THEME_DARK", prefs.getString("theme", null));
        // Choosing a theme finishes the activity and starts SettingsActivity again. Building an
        // activity from that intent shows the new theme applied.
        assertTrue(activity.isFinishing());
        Intent restart = next();
        assertEquals(SettingsActivity.class.getName(), restart.getComponent().getClassName());
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class, restart).setup().get();
        assertEquals(0xFF4DB6AC, ThemeUtils.resolveColor(again, AttrIds.colorAccent));
    }

    @Test
    public void aboutRowsOpenTheirPages() {
        start();
        click("Version");
        // Each About row starts a view intent with its own data URI. next() consumes one intent
        // per click.
        assertEquals("market://details?id=com.draravel.edit", next().getDataString());
        click("Follow us");
        assertEquals("https://www.facebook.com/ExamplePage", next().getDataString());
        click("Send feedback");
        assertEquals("http://forum.xda-developers.com/example-thread", next().getDataString());
        click("Remove ads");
        assertEquals("market://details?id=com.draravel.edit.pro", next().getDataString());
    }

    @Test
    public void privacyFormInTheEeaRecordsTheUpdate() {
        // A German region puts the device in the EEA, so the privacy row exists and opens a form.
        // OK then records consentUpdated.
        RuntimeEnvironment.setQualifiers("de-rDE");
        start();
        click("Privacy settings");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(prefs.contains("consentUpdated"));
        button();
        assertTrue(prefs.getBoolean("consentUpdated", false));
    }

    @Test
    public void failedPrivacyFormShowsTheError() {
        RuntimeEnvironment.setQualifiers("en-rGB");
        start();
        // The activity is finished before the click, and the form is then expected to fail, show
        // its error and record nothing.
        activity.finish();
        click("Privacy settings");
        assertTrue(message().startsWith("The privacy options form cannot be shown"));
        assertFalse(prefs.contains("consentUpdated"));
    }

    @Test
    public void bugReportAttachesTheLogcatFileThroughFileProvider() {
        // Turning on the debug flag makes the Send Bug Report row appear.
        DebugLog.debugEnabled = true;
        start();
        Uri logcat = Uri.parse("content://com.draravel.edit/external_cache/logcat.txt");
        click("Send Bug Report");
        // With no mail app registered, the started intent carries a SENDTO fallback. That fallback
        // holds the logcat content URI as a single stream.
        Intent fallback = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, fallback.getAction());
        assertEquals(logcat, fallback.getParcelableExtra(Intent.EXTRA_STREAM));

        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "org.example.mail";
        mail.activityInfo.name = "org.example.mail.Compose";
        mail.nonLocalizedLabel = "Mail";
        // Registers an app that answers the mailto SENDTO intent. The second click then wraps a
        // send intent aimed at that app in a chooser, with the stream given as a list.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@editor.example", null)), mail);
        click("Send Bug Report");
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("org.example.mail.Compose", send.getComponent().getClassName());
        assertEquals(Arrays.asList(logcat), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    private void start() {
        // setup() runs the activity through create, start, resume and visible. The fragment is
        // then looked up in the content container.
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
        fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private ListView list() {
        return fragment.getView().findViewById(android.R.id.list);
    }

    /** The row with this title, or null. */
    private Preference row(String title) {
        // Walks the adapter's items, skipping categories, and returns the first row whose title
        // text matches.
        ListAdapter rows = list().getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            Preference row = (Preference) rows.getItem(i);
            if (!(row instanceof PreferenceCategory) && title.equals(String.valueOf(row.getTitle()))) {
                return row;
            }
        }
        return null;
    }

    private String summary(String title) {
        return row(title).getSummary().toString();
    }

    private void click(String title) {
        Preference row = row(title);
        ListAdapter rows = list().getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // The row is matched by identity to find its adapter position. A title with no row
            // clicks nothing.
            if (rows.getItem(i) == row) {
                list().performItemClick(null, i, i);
            }
        }
        // Idling runs the work the click posted, such as showing a dialog, before the test reads
        // state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps entry i of the latest dialog's list. */
    private void choose(int i) {
        // Uses the first ListView found in the latest dialog's views.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the latest dialog's OK button. */
    private void button() {
        // button1 is the positive button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private Intent next() {
        // Each call returns the next intent the activity started and consumes it, so calls pair up
        // with clicks in order.
        return shadowOf(activity).getNextStartedActivity();
    }

    private ExternalFontDialog openFontDialog() {
        click("Font");
        // Entry 4 of the font list is the one expected to open the external font dialog.
        choose(4);
        assertTrue(fragment.fontDialog.isShowing());
        return fragment.fontDialog;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Searches depth-first and checks the view itself before its children, returning the first
        // match of the type or null.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
