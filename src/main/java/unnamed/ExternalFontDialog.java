package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Asks for the path of a font file. OK stores a file that loads as a font under "fontPath" with
 * "fontType" FONT_EXTERNAL and closes; an empty path or another file is refused with a message
 * in the dialog, which stays open.
 */
public class ExternalFontDialog extends AlertDialog {
    private final EditText pathView;

    public ExternalFontDialog(Context context) {
        super(context);
        View titleView = LayoutInflater.from(context).inflate(LayoutIds.dialog_title, null);
        ((TextView) titleView.findViewById(IdRes.name)).setText(StringIds.font_path);
        setCustomTitle(titleView);

        pathView = new EditText(context);
        pathView.setSingleLine(true);
        int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
        setView(pathView, padding, padding, padding, 0);

        setButton(BUTTON_POSITIVE, context.getString(StringIds.ok), (OnClickListener) null);
        setButton(BUTTON_NEGATIVE, context.getString(StringIds.cancel), (OnClickListener) null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the button's own listener, which would close the dialog on every click.
        getButton(BUTTON_POSITIVE).setOnClickListener(v -> save());
        updateLayout(getContext().getResources().getConfiguration());
    }

    private void save() {
        String path = pathView.getText().toString().trim();
        if (path.isEmpty()) {
            pathView.setError(getContext().getString(StringIds.font_path_empty));
            return;
        }
        if (!isFont(new File(path))) {
            pathView.setError(getContext().getString(StringIds.font_not_loaded));
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        prefs.edit().putString("fontPath", path).putString("fontType", "FONT_EXTERNAL").apply();
        dismiss();
    }

    /**
     * A font file starts with an sfnt version: 0x00010000 or "true" (TrueType), "OTTO" (OpenType
     * with CFF outlines) or "ttcf" (a collection); the typeface must then load from it, where a
     * file the platform cannot read gives an exception or, from API 26, the default typeface.
     */
    private static boolean isFont(File file) {
        byte[] version = new byte[4];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(version);
        } catch (IOException e) {
            return false;
        }
        String tag = new String(version, StandardCharsets.ISO_8859_1);
        if (!tag.equals("\0\1\0\0") && !tag.equals("true") && !tag.equals("OTTO") && !tag.equals("ttcf")) {
            return false;
        }
        try {
            return Typeface.createFromFile(file) != Typeface.DEFAULT;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Fits the dialog's width to the configuration: most of the screen, at most 560dp. */
    public void updateLayout(Configuration configuration) {
        float density = configuration.densityDpi / 160f;
        int width = (int) (Math.min(configuration.screenWidthDp * 0.9f, 560) * density);
        getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
