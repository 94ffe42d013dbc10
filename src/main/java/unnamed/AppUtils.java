/*
 * Static helpers shared by the screens: error and message dialogs, a store link with a web
 * fallback, and package checks. The free or pro edition is decided only by this app's own package
 * name.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

public final class AppUtils {
    public static final String PRO_PACKAGE = "com.draravel.edit.pro";

    public static void dismissDialog(Dialog dialog) {
        try {
            // A null dialog, or one not showing, is skipped. Any exception from dismiss is logged
            // instead of thrown.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /** Shows the error under the given title; log also writes it to the app's log. */
    public static void showError(Context context, int titleRes, Throwable t, boolean log) {
        if (log) {
            DebugLog.logException(t);
        }
        // For example, a NullPointerException with no message shows "NullPointerException".
        String message = t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
        new AlertDialog.Builder(context).setTitle(titleRes).setMessage(message)
                .setPositiveButton(StringIds.ok, null).create().show();
    }

    /** Shows a message; with finish set, closing it also finishes the activity. */
    public static void showMessageDialog(final Context context, CharSequence message, CharSequence title, boolean cancelable, final boolean finish) {
        Dialog dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setCancelable(cancelable).setPositiveButton(StringIds.ok, null).create();
        // finish works only when the context is an Activity; otherwise the flag has no effect. The
        // listener fires on any dismissal, including a cancel when cancelable is true.
        if (finish && context instanceof Activity) {
            dialog.setOnDismissListener(d -> ((Activity) context).finish());
        }
        dialog.show();
    }

    /** Opens the app store's page of the package, or its web page when no store app is there. */
    public static void openMarket(Context context, String packageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static boolean isFreeVersion(Context context) {
        // Every package name other than PRO_PACKAGE counts as free.
        return !PRO_PACKAGE.equals(context.getPackageName());
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flags 0 only checks that the package exists; NameNotFoundException means it is not
            // installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
