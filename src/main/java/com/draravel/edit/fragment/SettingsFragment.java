/*
 * Builds the editor's settings screen in code and keeps each preference's summary in step with
 * what is stored. onCreate fills the parallel label/value arrays for fonts, suggestion behaviour
 * and auto-save intervals, then calls buildPreferenceScreen, which reads those arrays, so the
 * order of those two steps matters. Settings live in the default SharedPreferences;
 * ChoicePreference shows a single-choice dialog and writes the picked value string under its key.
 * Between onResume and onPause the fragment listens for preference changes and calls the update
 * methods to refresh the font, suggestion and auto-save summaries and the interval's enabled
 * state. A debug-only entry calls sendLogcat, which dumps the log to a cache file and offers it to
 * email apps.
 */
package com.draravel.edit.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.draravel.edit.activity.BaseApplication;
import com.draravel.edit.activity.LinkActivity;
import com.draravel.edit.activity.SettingsActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import unnamed.AppUtils;
import unnamed.Analytics;
import unnamed.ArrayRes;
import unnamed.AttrIds;
import unnamed.ConsentManager;
import unnamed.DebugLog;
import unnamed.EncodingRegistry;
import unnamed.ExternalFontDialog;
import unnamed.IdRes;
import unnamed.ImeDefaults;
import unnamed.IndentationDialog;
import unnamed.LanguageRegistry;
import unnamed.LayoutIds;
import unnamed.NumberPickerDialog;
import unnamed.StringIds;
import unnamed.ThemeUtils;

import static android.os.Build.VERSION.SDK_INT;
import static android.os.Build.VERSION_CODES.LOLLIPOP;

/**
 * Keeps the arrays built in onCreate and the preferences whose summaries change later, so the
 * change listener can update them directly without searching the screen.
 */
public class SettingsFragment extends PreferenceFragment implements OnSharedPreferenceChangeListener {

    /**
     * Assigned in buildPreferenceScreen; updateFontSummary writes its summary, so that method
     * cannot run before the screen has been built.
     */
    public Preference fontPreference;

    /**
     * Parallel arrays: label i is shown for stored value i, and updateFontSummary relies on both
     * arrays having the same length and order.
     */
    public String[] fontNames;
    public String[] fontValues;

    /**
     * Non-null only while the external font dialog is open; its dismiss listener clears it, and
     * onConfigurationChanged uses it to relayout that dialog.
     */
    public ExternalFontDialog fontDialog;

    /**
     * Parallel arrays pairing each suggestion label with the stored values "ON", "OFF" and
     * "AGGRESSIVE", in that order.
     */
    public String[] imeNames;
    public String[] imeValues;

    /**
     * Assigned in buildPreferenceScreen before updateImeSummary is first called, which writes into
     * it.
     */
    public Preference imePreference;

    /**
     * Its enabled state follows the "autoSave" boolean, both when the screen is built and in
     * onSharedPreferenceChanged.
     */
    public Preference autoSaveIntervalPreference;

    /**
     * Values are seconds as strings, paired by index with labels; for example "180" sits at index
     * 2 next to the "3 minutes" label.
     */
    public String[] autoSaveIntervalNames;
    public String[] autoSaveIntervalValues;

    /**
     * A plain Preference that behaves like a list preference: a click opens a dialog of radio
     * rows, and the chosen value string is stored under the key. With needsConfirm a tap only
     * moves the check mark until OK is pressed; without it a tap saves and closes the dialog at
     * once.
     */
    public static class ChoicePreference extends Preference {
        public final String[] entries;
        public final String[] values;
        /**
         * Fallback used when nothing is stored under the key yet; it comes from setDefaultValue
         * and is not changed when a selection is saved.
         */
        public String currentValue;
        public final boolean needsConfirm;

        public ChoicePreference(Context context, String[] entries, String[] values, boolean needsConfirm) {
            super(context);
            this.entries = entries;
            this.values = values;
            this.needsConfirm = needsConfirm;

            // Before Lollipop a custom row layout replaces the platform one, as the categories and
            // other rows in this file do too.
            if (SDK_INT < LOLLIPOP) {
                setLayoutResource(LayoutIds.pref_item);
            }

            setOnPreferenceClickListener(new OnPreferenceClickListener() {
                // These live in the click listener, so they persist between openings of the
                // dialog; each click replaces the dialog and adapter.
                private Dialog dialog;
                private ArrayAdapter<String> adapter;

                // -1 means no row is checked; saveSelection ignores it. If the stored value
                // matches no entry, the index left by the previous opening is kept.
                private int selectedIndex = -1;

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    View titleView = LayoutInflater.from(getContext()).inflate(LayoutIds.dialog_title, null);
                    ((TextView) titleView.findViewById(IdRes.name)).setText(getTitle());

                    // The stored value is read on each click, falling back to currentValue; for
                    // the language setting with nothing stored this is "", which matches the Auto
                    // row at index 0.
                    String currentValue = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(getKey(), ChoicePreference.this.currentValue);
                    for (int i = 0; i < values.length; i++) {
                        if (TextUtils.equals(values[i], currentValue)) {
                            selectedIndex = i;
                            break;
                        }
                    }

                    ListView listView = new ListView(getContext());

                    // Row text comes from entries; each row's radio button is checked only when
                    // its position equals selectedIndex, so notifyDataSetChanged is enough to move
                    // the mark.
                    adapter = new ArrayAdapter<String>(getContext(), LayoutIds.single_choice, IdRes.text, entries) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View view = super.getView(position, convertView, parent);
                            RadioButton button = view.findViewById(IdRes.radio);
                            button.setChecked(selectedIndex == position);

                            return view;
                        }
                    };
                    listView.setDivider(null);
                    listView.setAdapter(adapter);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                            .setCustomTitle(titleView).setView(listView)
                            .setNegativeButton(StringIds.cancel, null);

                    // The OK button exists only in confirm mode, and it saves whatever row is
                    // selected at the moment it is pressed.
                    if (needsConfirm)
                        builder.setPositiveButton(StringIds.ok, new Dialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                saveSelection(selectedIndex);
                            }
                        });

                    // Kept in the field so saveSelection can dismiss it after an immediate save.
                    dialog = builder.create();

                    listView.setOnItemClickListener(new ListView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The index is updated before the redraw so the tapped row is the one
                            // drawn as checked; in non-confirm mode the same index is saved
                            // straight away.
                            selectedIndex = position;
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                            if (!needsConfirm)
                                saveSelection(selectedIndex);
                        }
                    });

                    dialog.show();

                    return true;
                }

                // Stores values[selectedIndex] only when the index is in range and the value is
                // non-null, and only if callChangeListener returns true; a listener returning
                // false, as the font listener does for an external font, stops the write. The
                // dialog is dismissed in every case.
                private void saveSelection(int selectedIndex) {
                    if (selectedIndex >= 0 && selectedIndex < values.length) {
                        String value = values[selectedIndex];
                        if (value != null) {
                            if (callChangeListener(value)) {
                                // apply writes in the background; the fragment's shared-preference
                                // listener then refreshes summaries that depend on this key.
                                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString(getKey(), value).apply();
                            }
                        }
                    }
                    AppUtils.dismissDialog(dialog);
                }
            });
        }

        /**
         * Besides the platform default handling, keeps the value's string form as the dialog's
         * fallback; a null default leaves the earlier fallback in place.
         */
        @Override
        public void setDefaultValue(Object defaultValue) {
            super.setDefaultValue(defaultValue);
            if (defaultValue != null) {
                this.currentValue = defaultValue.toString();
            }
        }
    }

    /**
     * Creates the root screen with six categories: general, input, view, auto save, look and feel,
     * and about. It reads the arrays built in onCreate and assigns the three preference fields
     * that the update methods write to, so it must run after those arrays exist.
     */
    public final PreferenceScreen buildPreferenceScreen() {
        final PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());

        // Used only for the initial summaries and enabled states; the listeners read the store
        // again when they run.
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // general settings
        PreferenceCategory generalCategory = new PreferenceCategory(getActivity());
        // Before Lollipop, categories get the custom category layout.
        if (SDK_INT < LOLLIPOP) {
            generalCategory.setLayoutResource(LayoutIds.pref_category);
        }
        generalCategory.setTitle(StringIds.general_settings);
        root.addPreference(generalCategory);

        Map<String, String> languages = LanguageRegistry.getLanguages();
        List<String> names = new ArrayList<>();
        List<String> values = new ArrayList<>();

        // The Auto label is placed at index 0 and paired with an empty value, which is also the
        // preference's default.
        names.add(getString(StringIds.auto));
        values.add("");

        // Keys are display names and values are language codes; keySet and values of the same map
        // iterate in matching order, so each label stays paired with its code.
        names.addAll(languages.keySet());
        values.addAll(languages.values());

        final Preference languagePreference = new ChoicePreference(getActivity(), names.toArray(new String[0]), values.toArray(new String[0]), true);
        languagePreference.setKey("language");
        languagePreference.setTitle(StringIds.language);
        languagePreference.setDefaultValue("");

        // If the stored code has no display name, the summary shows the Auto label instead.
        String language = LanguageRegistry.getDisplayName(sharedPreferences.getString("language", ""));
        if (TextUtils.isEmpty(language)) {
            languagePreference.setSummary(getString(StringIds.auto));
        } else {
            languagePreference.setSummary(language);
        }
        // Writes the new language itself before returning true, then ChoicePreference stores the
        // same value again. An unchanged choice skips the summary update, the apply-setting dialog
        // and the analytics event.
        languagePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String language = (String) newValue;
                final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
                String currentLanguage = sharedPreferences.getString("language", "");
                if (!TextUtils.equals(language, currentLanguage)) {
                    sharedPreferences.edit().putString("language", language).apply();

                    String name = LanguageRegistry.getDisplayName(language);
                    if (TextUtils.isEmpty(name)) {
                        languagePreference.setSummary(getString(StringIds.auto));
                    } else {
                        languagePreference.setSummary(name);
                    }

                    // show the apply setting dialog
                    View titleView = LayoutInflater.from(getActivity()).inflate(LayoutIds.dialog_title, null);
                    ((TextView) titleView.findViewById(IdRes.name)).setText(StringIds.language);
                    new AlertDialog.Builder(getActivity()).setCustomTitle(titleView)
                            .setMessage(getString(StringIds.apply_setting))
                            .setPositiveButton(StringIds.ok, null)
                            .create().show();

                    Analytics.logEvent("change_locale", language);
                }
                return true;
            }
        });
        generalCategory.addPreference(languagePreference);

        List<EncodingRegistry.EncodingItem> common = EncodingRegistry.getCommonEncodings();
        // Both arrays are one longer than the common list because slot 0 is reserved for
        // auto-detect; with two common encodings they have length 3 and common item 0 lands at
        // index 1.
        String[] encodingNames = new String[common.size() + 1];
        String[] encodingValues = new String[common.size() + 1];

        encodingNames[0] = getString(StringIds.auto_detect) + " (" + getString(StringIds.default_value) + ")";
        encodingValues[0] = "autoDetect";
        for (int i = 1; i <= common.size(); i++) {
            EncodingRegistry.EncodingItem item = common.get(i - 1);
            String name;
            // A label resource of -1 means the charset name alone is shown; otherwise the label is
            // followed by the charset in parentheses.
            if (item.labelRes == -1) {
                name = item.charset;
            } else {
                name = getString(item.labelRes) + " (" + item.charset + ")";
            }
            encodingNames[i] = name;
            encodingValues[i] = item.charset;
        }

        // Confirm mode, so the encoding is stored only when OK is pressed.
        Preference defaultEncoding = new ChoicePreference(getActivity(), encodingNames, encodingValues, true);
        defaultEncoding.setKey("defaultEncoding");
        defaultEncoding.setTitle(StringIds.default_encoding);
        defaultEncoding.setSummary(StringIds.default_encoding_desc);
        defaultEncoding.setDefaultValue("autoDetect");

        generalCategory.addPreference(defaultEncoding);

        Preference fileAssociation = createPreference();
        fileAssociation.setTitle(StringIds.file_association);
        fileAssociation.setSummary(StringIds.file_association_desc);
        fileAssociation.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // File type associations are managed in LinkActivity; this entry only starts it.
                Intent intent = new Intent(getActivity(), LinkActivity.class);
                startActivity(intent);
                return true;
            }
        });
        generalCategory.addPreference(fileAssociation);

        String[] breakNames = getResources().getStringArray(ArrayRes.line_breaks);
        // Values are matched to the line_breaks array by position, so the resource must list its
        // labels in this same order.
        String[] breakValues = new String[]{"AUTO", "LF", "CRLF", "CR"};

        Preference defaultLineBreak = new ChoicePreference(getActivity(), breakNames, breakValues, false);
        defaultLineBreak.setKey("lineBreak");
        defaultLineBreak.setTitle(StringIds.line_break);
        defaultLineBreak.setSummary(StringIds.line_break_desc);
        defaultLineBreak.setDefaultValue("AUTO");

        generalCategory.addPreference(defaultLineBreak);

        // The key is set, but the click shows IndentationDialog instead of storing anything here.
        Preference indentation = createPreference();
        indentation.setKey("indentation");
        indentation.setTitle(StringIds.indentation);
        indentation.setSummary(StringIds.indentation_desc);
        indentation.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                IndentationDialog indentationDialog = new IndentationDialog(getActivity());
                indentationDialog.show();
                return true;
            }
        });
        generalCategory.addPreference(indentation);

        // The booleans passed here become the switch defaults used until the user changes them.
        generalCategory.addPreference(createCheckPreference("lineWrap", StringIds.word_wrap, StringIds.word_wrap_desc, false));

        generalCategory.addPreference(createCheckPreference("folderDrawer", StringIds.folder_drawer, StringIds.folder_drawer_msg, true));

        generalCategory.addPreference(createCheckPreference("autoIndent", StringIds.auto_indent, StringIds.auto_indent_desc, true));

        generalCategory.addPreference(createCheckPreference("backKeyUndo", StringIds.back_btn_undo, StringIds.back_btn_undo_desc, false));

        generalCategory.addPreference(createCheckPreference("fileFilter", StringIds.file_filter, StringIds.file_filter_desc, true));

        Preference resumePrefs = createCheckPreference("resumeSession", StringIds.resume_session, StringIds.resume_session_desc, true);
        // Switching session resume off clears both stored session strings; putString with null
        // removes a key in SharedPreferences. Returning true lets the switch store its new value.
        resumePrefs.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (Boolean.FALSE.equals(newValue)) {
                    getPreferenceManager().getSharedPreferences().edit().putString("sessionUris", null).putString("sessionCaches", null).apply();
                }
                return true;
            }
        });
        generalCategory.addPreference(resumePrefs);

        PreferenceCategory inputCategory = new PreferenceCategory(getActivity());
        if (SDK_INT < LOLLIPOP) {
            inputCategory.setLayoutResource(LayoutIds.pref_category);
        }
        inputCategory.setTitle(StringIds.input_method);
        root.addPreference(inputCategory);

        // Relies on imeNames and imeValues from onCreate. The default comes from ImeDefaults using
        // the current stored preferences, so it is worked out once when the screen is built.
        imePreference = new ChoicePreference(getActivity(), imeNames, imeValues, false);
        imePreference.setKey("imeBehavior");
        imePreference.setDefaultValue(ImeDefaults.getDefault(sharedPreferences));
        imePreference.setTitle(StringIds.show_suggestions);
        // Must come after imePreference is assigned, because updateImeSummary writes into that
        // field.
        updateImeSummary(sharedPreferences);
        inputCategory.addPreference(imePreference);

        inputCategory.addPreference(createCheckPreference("autoCap", StringIds.auto_cap, StringIds.auto_cap_desc, false));

        inputCategory.addPreference(createCheckPreference("accessoryView", StringIds.accessory_view, StringIds.accessory_view_desc, false));

        PreferenceCategory viewCategory = new PreferenceCategory(getActivity());
        if (SDK_INT < LOLLIPOP) {
            viewCategory.setLayoutResource(LayoutIds.pref_category);
        }
        viewCategory.setTitle(StringIds.view_settings);
        root.addPreference(viewCategory);

        Preference showLinePref = createCheckPreference("lineNumbers", StringIds.line_number, StringIds.line_number_desc, true);
        viewCategory.addPreference(showLinePref);

        fontPreference = new ChoicePreference(getActivity(), fontNames, fontValues, false);
        fontPreference.setKey("fontType");
        fontPreference.setDefaultValue("FONT_NORMAL");
        fontPreference.setTitle(StringIds.font_type);
        // Must follow the assignment of fontPreference for the same reason.
        updateFontSummary(sharedPreferences);
        fontPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Picking the external font while hosted in an AppCompatActivity opens the font
                // dialog and returns false, so ChoicePreference does not store "FONT_EXTERNAL"
                // here. In any other host the value is stored directly.
                if ("FONT_EXTERNAL".equals(newValue) && getActivity() instanceof AppCompatActivity) {
                    fontDialog = new ExternalFontDialog(getActivity());
                    fontDialog.show();
                    // The dismiss listener clears the field so onConfigurationChanged stops
                    // relaying out a dialog that is closed.
                    fontDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            fontDialog = null;
                        }
                    });
                    return false;
                }
                return true;
            }
        });
        viewCategory.addPreference(fontPreference);

        final Preference fontSize = createPreference();
        fontSize.setKey("fontSize");
        fontSize.setTitle(StringIds.font_size);
        // The default size is 16, giving a summary built from "16sp".
        final int fontValue = sharedPreferences.getInt("fontSize", 16);
        fontSize.setSummary(MessageFormat.format(getString(StringIds.font_size_desc), fontValue + "sp"));
        fontSize.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The size is read again at click time so the picker opens on the latest stored
                // value, not the one captured when the screen was built.
                int fontValue = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("fontSize", 16);

                NumberPickerDialog fontSizeDialog = new NumberPickerDialog(getActivity(), StringIds.font_size, 8, 56, fontValue, 16) {
                    @Override
                    public void onValueSelected(int value) {
                        // The choice is stored and the summary rebuilt by hand, because no change
                        // listener refreshes this key.
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("fontSize", value).apply();
                        fontSize.setSummary(MessageFormat.format(getString(StringIds.font_size_desc), value + "sp"));
                    }
                };
                fontSizeDialog.show();

                return true;
            }
        });
        viewCategory.addPreference(fontSize);

        final Preference lineSpacing = createPreference();
        lineSpacing.setKey("lineSpacing");
        lineSpacing.setTitle(StringIds.line_spacing);
        // The default spacing is 2, giving a summary built from "2sp"; clicks read the stored
        // value again in the same way as the font size.
        int spacingValue = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("lineSpacing", 2);
        lineSpacing.setSummary(MessageFormat.format(getString(StringIds.line_spacing_desc), spacingValue + "sp"));
        lineSpacing.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                int spacingValue = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("lineSpacing", 2);

                NumberPickerDialog spacingDialog = new NumberPickerDialog(getActivity(), StringIds.line_spacing, 0, 6, spacingValue, 2) {
                    @Override
                    public void onValueSelected(int value) {
                        // As with font size, nothing else refreshes this summary, so it is set
                        // here right after the write.
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("lineSpacing", value).apply();
                        lineSpacing.setSummary(MessageFormat.format(getString(StringIds.line_spacing_desc), value + "sp"));
                    }
                };
                spacingDialog.show();

                return true;
            }
        });
        viewCategory.addPreference(lineSpacing);

        // auto save
        PreferenceCategory autoSaveCategory = new PreferenceCategory(getActivity());
        if (SDK_INT < LOLLIPOP) {
            autoSaveCategory.setLayoutResource(LayoutIds.pref_category);
        }
        autoSaveCategory.setTitle(StringIds.auto_save);
        root.addPreference(autoSaveCategory);

        autoSaveCategory.addPreference(createCheckPreference("autoSave", StringIds.auto_save, StringIds.auto_save_desc, false));

        // The "60" default matches the label marked as default, "1 minute", at index 1.
        autoSaveIntervalPreference = new ChoicePreference(getActivity(), autoSaveIntervalNames, autoSaveIntervalValues, false);
        autoSaveIntervalPreference.setKey("autoSaveInterval");
        autoSaveIntervalPreference.setDefaultValue("60");
        autoSaveIntervalPreference.setTitle(StringIds.auto_save_interval);
        autoSaveCategory.addPreference(autoSaveIntervalPreference);

        // The interval can be chosen only while auto save is on; onSharedPreferenceChanged keeps
        // this in step afterwards.
        autoSaveIntervalPreference.setEnabled(sharedPreferences.getBoolean("autoSave", false));
        updateAutoSaveSummary(sharedPreferences);

        PreferenceCategory lookFeelCategory = new PreferenceCategory(getActivity());
        if (SDK_INT < LOLLIPOP) {
            lookFeelCategory.setLayoutResource(LayoutIds.pref_category);
        }
        lookFeelCategory.setTitle(StringIds.look_feel);
        root.addPreference(lookFeelCategory);

        // Stored values are matched to the themes array by position, so that resource must list
        // light, dark and black in this order.
        Preference themePreference = new ChoicePreference(getActivity(), getResources().getStringArray(ArrayRes.themes), new String[]{"THEME_LIGHT", "THEME_DARK", "THEME_BLACK"}, false);
        themePreference.setKey("theme");
        themePreference.setTitle(StringIds.theme);
        themePreference.setSummary(StringIds.theme_desc);
        themePreference.setDefaultValue("THEME_LIGHT");
        // A theme change finishes the settings activity and starts it again with no transition
        // animation, so the screen is rebuilt under the new theme. Returning true still lets
        // ChoicePreference store the value.
        themePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();

                    Intent intent = new Intent();
                    // CLEAR_TOP with NEW_TASK makes the new SettingsActivity replace any copy
                    // still on top of the stack.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setClass(getActivity(), SettingsActivity.class);
                    activity.startActivity(intent);

                    activity.overridePendingTransition(0, 0);
                }
                return true;
            }
        });
        lookFeelCategory.addPreference(themePreference);

        Preference fullScreen = createCheckPreference("fullScreen", StringIds.full_screen, StringIds.full_screen_desc, false);
        // The full-screen switch only tells the user the setting applies later; returning true
        // lets the switch store the value.
        fullScreen.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // show the apply setting dialog
                View titleView = LayoutInflater.from(getActivity()).inflate(LayoutIds.dialog_title, null);
                ((TextView) titleView.findViewById(IdRes.name)).setText(StringIds.full_screen);
                new AlertDialog.Builder(getActivity()).setCustomTitle(titleView)
                        .setMessage(getString(StringIds.apply_setting))
                        .setPositiveButton(StringIds.ok, null)
                        .create().show();

                return true;
            }
        });
        lookFeelCategory.addPreference(fullScreen);

        // about software
        PreferenceCategory aboutCategory = new PreferenceCategory(getActivity());
        if (SDK_INT < LOLLIPOP) {
            aboutCategory.setLayoutResource(LayoutIds.pref_category);
        }
        aboutCategory.setTitle(StringIds.about);
        root.addPreference(aboutCategory);

        // If the package lookup throws, the version row is left out and the error is only logged.
        try {
            Preference versionPreference = createPreference();
            versionPreference.setTitle(StringIds.version);
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            // The summary joins the version name and code; name "1.2" with code 12 gives "1.2
            // (v12)".
            versionPreference.setSummary(packageInfo.versionName + " (v" + packageInfo.versionCode + ")");
            versionPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppUtils.openMarket(getActivity(), getActivity().getPackageName());
                    return true;
                }
            });
            aboutCategory.addPreference(versionPreference);
        } catch (Exception e) {
            DebugLog.logError("package not found: ", e);
        }

        Preference developerPreference = createPreference();
        developerPreference.setTitle(StringIds.developer);
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        developerPreference.setSummary("\u00A9 " + (year > 2014 ? "2014~" + year : "2014") + " Acme Labs");
        aboutCategory.addPreference(developerPreference);

        Preference followPreference = createPreference();
        followPreference.setTitle(StringIds.follow_us);
        followPreference.setSummary(StringIds.follow_us_msg);
        followPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            // Uses the page deep link only if the app package is installed and enabled. A missing
            // package raises NameNotFoundException, and both that and a disabled app fall through
            // to the web page.
            public Intent facebookIntent(PackageManager pm) {
                try {
                    boolean enabled = pm.getApplicationInfo("com.facebook.katana", 0).enabled;
                    if (enabled) {
                        return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"));
                    }
                } catch (PackageManager.NameNotFoundException ignored) {
                }
                return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExamplePage"));
            }

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = facebookIntent(preference.getContext().getPackageManager());
                // If no activity can open the chosen link, the web page link is started instead.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExamplePage")));
                }
                return true;
            }
        });
        aboutCategory.addPreference(followPreference);

        Preference feedbackPreference = createPreference();
        feedbackPreference.setTitle(StringIds.send_feedback);
        feedbackPreference.setSummary(StringIds.report_issue);
        feedbackPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the feedback thread in whatever app handles web links.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://forum.xda-developers.com/example-thread"));
                SettingsFragment.this.startActivity(intent);
                return true;
            }
        });
        aboutCategory.addPreference(feedbackPreference);

        // Only the free build gets the upgrade entry, which opens the store page of the other
        // package.
        if (AppUtils.isFreeVersion(getActivity())) {
            Preference proPreference = createPreference();
            proPreference.setTitle(StringIds.remove_ad);
            proPreference.setSummary(StringIds.downloadAdfree);
            proPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppUtils.openMarket(getActivity(), "com.draravel.edit.pro");
                    return true;
                }
            });
            aboutCategory.addPreference(proPreference);
        }

        // privacy settings
        if (BaseApplication.getInstance() != null) {
            ConsentManager consentManager = BaseApplication.getInstance().getConsentManager();
            if (consentManager != null && consentManager.isPrivacyOptionsRequired()) {
                Preference privacyPreference = new Preference(getActivity());
                privacyPreference.setTitle(StringIds.privacy);
                privacyPreference.setSummary("EEA & UK");
                privacyPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // When the form fails, the error is logged and shown; when it succeeds,
                        // the consent manager is marked as updated.
                        consentManager.showPrivacyForm(getActivity(), new ConsentManager.ConsentCallback() {
                            @Override
                            public void onResult(boolean failed, String err, int errorCode) {
                                if (failed) {
                                    DebugLog.logException(new IllegalStateException("Consent form error with error code: " + errorCode + " and message: " + err));
                                    AppUtils.showMessageDialog(getActivity(), err, null, true, false);
                                } else {
                                    consentManager.setConsentUpdated(true);
                                }
                            }
                        });
                        return true;
                    }
                });
                aboutCategory.addPreference(privacyPreference);
            }
        }

        // The bug report entry is added only when debug logging is on; Throwable is caught so any
        // failure in sendLogcat ends in an error dialog.
        if (DebugLog.debugEnabled) {
            Preference debugPreference = createPreference();
            debugPreference.setTitle("Send Bug Report");
            debugPreference.setSummary("Send bug report with application log.");
            debugPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        sendLogcat(preference.getContext());
                    } catch (Throwable t) {
                        AppUtils.showError(preference.getContext(), StringIds.operation_failed, t, true);
                    }
                    return true;
                }
            });
            aboutCategory.addPreference(debugPreference);
        }

        return root;
    }

    /**
     * From Lollipop on, a SwitchPreference is used. On older systems a CheckBoxPreference is used
     * instead, and the custom row and switch widget layouts are written straight into Preference's
     * private layout fields; if the field lookup or the write throws, the public setters are
     * called instead.
     */
    public final Preference createCheckPreference(String key, int title, int summary, boolean defaultValue) {
        Preference pref;
        if (SDK_INT < LOLLIPOP) {
            pref = new CheckBoxPreference(getActivity());

            try {
                Field field = Preference.class.getDeclaredField("mLayoutResId");
                field.setAccessible(true);
                field.setInt(pref, LayoutIds.pref_item);
            } catch (Exception e) {
                pref.setLayoutResource(LayoutIds.pref_item);
            }

            try {
                Field field = Preference.class.getDeclaredField("mWidgetLayoutResId");
                field.setAccessible(true);
                field.setInt(pref, LayoutIds.pref_switch);
            } catch (Exception e) {
                pref.setWidgetLayoutResource(LayoutIds.pref_switch);
            }
        } else {
            pref = new SwitchPreference(getActivity());
        }

        pref.setKey(key);
        pref.setTitle(title);
        pref.setSummary(summary);
        // The boolean becomes the stored default, so readers of the same key must use the same
        // fallback; "autoSave" is read elsewhere in this file with false, matching the false given
        // here.
        pref.setDefaultValue(defaultValue);

        return pref;
    }

    /**
     * Creates a plain clickable row, with the custom row layout before Lollipop.
     */
    public final Preference createPreference() {
        Preference preference = new Preference(getActivity());
        if (SDK_INT < LOLLIPOP) {
            preference.setLayoutResource(LayoutIds.pref_item);
        }
        return preference;
    }

    /**
     * Writes the log to a file in the external cache and builds a body with app and device
     * details. It then looks up every activity that answers a mailto SENDTO and, for each one,
     * builds a SEND_MULTIPLE intent aimed at that activity with the file attached. These are
     * offered through a chooser, or, if none are found, the plain SENDTO intent is.
     */
    public final void sendLogcat(Context context) {
        File logcat = new File(context.getExternalCacheDir(), "logcat.txt");
        try {
            // A failure to start logcat is only logged. The report is still composed and sent.
            // logcat appends to the file, so a dump left by an earlier report is deleted first; -d
            // makes it dump the log and exit.
            logcat.delete();
            Runtime.getRuntime().exec("logcat -d -f " + logcat.getAbsolutePath());
        } catch (IOException e) {
            DebugLog.logException(e);
        }

        String name = context.getString(StringIds.app_name);
        String packageName = context.getPackageName();

        StringBuilder builder = new StringBuilder();
        builder.append("\n\n====================\n\n");
        builder.append(name).append(":\n\n");
        // The package line is always present; the version lines are added only if the package
        // lookup succeeds.
        builder.append("Package: ").append(packageName);

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            builder.append("\nVersion Name: ").append(info.versionName);
            builder.append("\nVersion Code: ").append(info.versionCode);
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        builder.append("\n\nDevice Info:\n\n");
        builder.append("OS Release: ").append(Build.VERSION.RELEASE);
        builder.append("\nOS Version: ").append(System.getProperty("os.version")).append("(").append(Build.VERSION.INCREMENTAL).append(")");
        builder.append("\nOS API Level: ").append(Build.VERSION.SDK_INT);
        builder.append("\nDevice: ").append(Build.DEVICE);
        builder.append("\nModel: ").append(Build.MODEL);
        builder.append("\nProduct: ").append(Build.PRODUCT);
        builder.append("\nBuild: ").append(Build.DISPLAY);

        // This SENDTO intent serves to find email apps; it is only started itself when no app
        // answers it.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@editor.example", null));
        intent.putExtra(Intent.EXTRA_SUBJECT, name + " bug report with logcat");

        List<ResolveInfo> resInfos = context.getPackageManager().queryIntentActivities(intent, 0);
        List<LabeledIntent> intentList = new ArrayList<>();

        ArrayList<Uri> uris = new ArrayList<>();
        // FileProvider.getUriForFile uses the package name as the provider authority, and it
        // throws if the file is not under one of that provider's configured paths.
        uris.add(FileProvider.getUriForFile(context, context.getPackageName(), logcat));

        for (ResolveInfo resInfo : resInfos) {
            Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE);

            send.setComponent(new ComponentName(resInfo.activityInfo.packageName, resInfo.activityInfo.name));
            send.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@editor.example"});
            send.putExtra(Intent.EXTRA_SUBJECT, name + " bug report with logcat");
            send.putExtra(Intent.EXTRA_TEXT, builder.toString());
            send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

            // LabeledIntent keeps each app's own label and icon, so the chooser lists the apps by
            // name.
            intentList.add(new LabeledIntent(send, resInfo.activityInfo.packageName, resInfo.loadLabel(context.getPackageManager()), resInfo.icon));
        }

        // A chooser needs one main target, so the last intent becomes it and the rest go into
        // EXTRA_INITIAL_INTENTS; with three email apps, the third is the target and the first two
        // are extras.
        if (intentList.size() > 0) {
            // Remove last intent from initial list into a new Intent to be the chooser
            Intent chooserIntent = Intent.createChooser(intentList.remove(intentList.size() - 1), "Send logcat by email...");

            // convert intentList to array
            LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[0]);

            // Add remaining intents to the chooser
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);

            // Fire chooser
            startActivity(chooserIntent);
        } else {
            // In the fallback the attachment and body are put on the SENDTO intent, which had
            // neither until now.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName(), logcat));
            intent.putExtra(Intent.EXTRA_TEXT, builder.toString());

            // no email client resolved, fall back to a plain chooser
            startActivity(Intent.createChooser(intent, "Send logcat by email..."));
        }
    }

    /**
     * The list background is taken from a theme attribute: the content shadow drawable when the
     * theme asks for it, and the top shadow otherwise.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (view != null) {
            if (ThemeUtils.useContentShadow(inflater.getContext())) {
                view.setBackground(ThemeUtils.getAttrDrawable(inflater.getContext(), AttrIds.contentShadow));
            } else {
                view.setBackground(ThemeUtils.getAttrDrawable(inflater.getContext(), AttrIds.topShadow));
            }
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The standard list id is looked up, and the divider is removed only if that list is
        // present.
        ListView listView = view.findViewById(android.R.id.list);
        if (listView != null) {
            listView.setDivider(null);
        }
    }

    /**
     * Looks up the stored interval in the value array and shows the label at the same index; "300"
     * gives "5 minutes". A value with no match, such as "45", falls back to the first label, "30
     * seconds".
     */
    public final void updateAutoSaveSummary(SharedPreferences sharedPreferences) {
        String summary = autoSaveIntervalNames[0];

        String value = sharedPreferences.getString("autoSaveInterval", "60");
        for (int i = 0; i < autoSaveIntervalValues.length; i++) {
            if (autoSaveIntervalValues[i].equals(value)) {
                summary = autoSaveIntervalNames[i];
                break;
            }
        }
        autoSaveIntervalPreference.setSummary(MessageFormat.format(getString(StringIds.auto_save_interval_desc), summary));
    }

    /**
     * For the external font, the summary is the file name after the last slash of the stored path,
     * so "/fonts/Mono.ttf" gives "Mono.ttf" and a path with no slash is shown whole. For other
     * values, the label at the matching index is used.
     */
    public final void updateFontSummary(SharedPreferences sharedPreferences) {
        // font type
        String value = sharedPreferences.getString("fontType", "FONT_NORMAL");

        String summary = null;
        if ("FONT_EXTERNAL".equals(value)) {
            String path = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("fontPath", null);
            if (path != null) {
                int index = path.lastIndexOf('/');
                if (index == -1) {
                    summary = path;
                } else {
                    summary = path.substring(index + 1);
                }
            }
        } else {
            for (int i = 0; i < fontValues.length; i++) {
                if (fontValues[i].equals(value)) {
                    summary = fontNames[i];
                    break;
                }
            }
        }

        // A missing path or an unmatched value falls back to the "normal" label.
        if (summary == null) {
            summary = getString(StringIds.normal);
        }

        fontPreference.setSummary(MessageFormat.format(getString(StringIds.font_type_desc), summary));
    }

    /**
     * Only "ON" and "AGGRESSIVE" get their own labels; "OFF" and any unmatched value show the off
     * label marked as default.
     */
    public final void updateImeSummary(SharedPreferences sharedPreferences) {
        String value = sharedPreferences.getString("imeBehavior", ImeDefaults.getDefault(sharedPreferences));

        String summary = getString(StringIds.off) + " (" + getString(StringIds.default_value) + ")";

        if ("ON".equals(value)) {
            summary = getString(StringIds.on);
        } else if ("AGGRESSIVE".equals(value)) {
            summary = getString(StringIds.off) + " (" + getString(StringIds.aggressive) + ")";
        }

        imePreference.setSummary(MessageFormat.format(getString(StringIds.show_suggestions_desc), summary));
    }

    /**
     * Only a font dialog that is still showing is relaid out for the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (fontDialog != null && fontDialog.isShowing()) {
            fontDialog.updateLayout(newConfig);
        }
    }

    /**
     * The labels are built from string resources in the same order as the value arrays beside
     * them, and all of them must exist before buildPreferenceScreen runs.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        fontNames = new String[]{getString(StringIds.normal) + " (" + getString(StringIds.default_value) + ")", "Sans Serif", "Serif", "Monospace", getString(StringIds.external)};
        fontValues = new String[]{"FONT_NORMAL", "FONT_SANS_SERIF", "FONT_SERIF", "FONT_MONOSPACE", "FONT_EXTERNAL"};

        imeNames = new String[]{getString(StringIds.on), getString(StringIds.off) + " (" + getString(StringIds.default_value) + ")", getString(StringIds.off) + " (" + getString(StringIds.aggressive) + ")"};
        imeValues = new String[]{"ON", "OFF", "AGGRESSIVE"};

        String second = getString(StringIds.seconds);
        String minute = getString(StringIds.minute);
        String minutes = getString(StringIds.minutes);

        // Labels pair with the values below by index: 30 seconds, then 1, 3, 5 and 10 minutes.
        autoSaveIntervalNames = new String[]{
                "30 " + second,
                "1 " + minute + " (" + getString(StringIds.default_value) + ")",
                "3 " + minutes, "5 " + minutes, "10 " + minutes
        };
        autoSaveIntervalValues = new String[]{"30", "60", "180", "300", "600"};

        this.setPreferenceScreen(buildPreferenceScreen());
    }

    /**
     * The listener is unregistered while paused, so changes made during that time do not refresh
     * the summaries.
     */
    @Override
    public void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * The listener is registered again on every resume, matching the unregister in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Sends each key to the summary or state it affects; a font path change refreshes the font
     * summary because the external font summary shows that path's file name.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("fontType".equals(key) || "fontPath".equals(key)) {
            updateFontSummary(sharedPreferences);
        } else if ("autoSave".equals(key)) {
            autoSaveIntervalPreference.setEnabled(sharedPreferences.getBoolean("autoSave", false));
        } else if ("autoSaveInterval".equals(key)) {
            updateAutoSaveSummary(sharedPreferences);
        } else if ("imeBehavior".equals(key)) {
            updateImeSummary(sharedPreferences);
        }
    }
}
