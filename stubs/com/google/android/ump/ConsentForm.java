// Stand-in for Google's User Messaging Platform consent SDK (no consent service here): only what
// ConsentManager calls.
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        /** formError is null when the form was shown and closed. */
        void onConsentFormDismissed(FormError formError);
    }
}
