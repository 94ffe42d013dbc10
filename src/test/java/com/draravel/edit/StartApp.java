/*
 * Starts MainActivity, or SettingsActivity when the start property is "settings", under
 * Robolectric. When the text property is set and MainActivity is shown, it types that text into
 * the editor through the editor's input connection. It then prints the visible texts of the window
 * and renders the decor view into a PNG under target. print and find both walk the view tree depth
 * first from the decor view, and find supplies the TouchView that receives the typed text.
 */
package com.draravel.edit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.draravel.edit.activity.MainActivity;
import com.draravel.edit.activity.SettingsActivity;
import com.draravel.edit.view.TouchView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, its host here (see README):
 * mvn -B test -Dtest=StartApp [-Dstart=settings] [-Dtext="typed text"] [-Drobolectric.graphicsMode=NATIVE]
 * Prints the texts the window shows and saves a PNG of it under target/ (drawn only in Robolectric's
 * native graphics mode, which it has on x86_64 Linux, macOS and Windows).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        boolean settings = "settings".equals(System.getProperty("start"));
        Class<? extends Activity> start = settings ? SettingsActivity.class : MainActivity.class;
        // setup() drives the activity through create, start and resume, so its views exist before
        // the main looper is drained of posted work.
        Activity activity = Robolectric.buildActivity(start).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String text = System.getProperty("text");
        if (!settings && text != null) {
            TouchView view = find(activity.getWindow().getDecorView(), TouchView.class);
            // The property holds escaped sequences, so a literal backslash-n becomes a newline and
            // backslash-t a tab before the text is committed with the caret after it. If the
            // window has no TouchView, find returns null and this line throws.
            view.onCreateInputConnection(new EditorInfo()).commitText(text.replace("\\n", "\n").replace("\\t", "\t"), 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
        print(root);
        // The bitmap takes the decor view's laid-out size, and a width or height of zero makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved " + png.getAbsolutePath());
    }

    /**
     * Skips invisible and gone subtrees. A TextView with empty text prints nothing, and only views
     * that are neither TextView nor TouchView are descended into.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof TouchView) {
            System.out.println(((TouchView) view).getTextBuffer());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Returns the first match in pre-order, the view itself before its children, or null when
     * nothing matches.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
