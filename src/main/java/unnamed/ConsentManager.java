package unnamed;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

/** The user's privacy choices, kept by the consent SDK. */
public class ConsentManager {

    public interface ConsentCallback {
        /** failed tells whether the form could not be shown or used; err and errorCode say why. */
        void onResult(boolean failed, String err, int errorCode);
    }

    private final Context context;
    private final ConsentInformation consentInformation;

    public ConsentManager(Context context) {
        this.context = context;
        consentInformation = UserMessagingPlatform.getConsentInformation(context);
    }

    /** True where the user must be able to change the privacy choices (the EEA and the UK). */
    public boolean isPrivacyOptionsRequired() {
        return consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    public void showPrivacyForm(Activity activity, final ConsentCallback callback) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity, formError -> {
            if (formError != null) {
                callback.onResult(true, formError.getMessage(), formError.getErrorCode());
            } else {
                callback.onResult(false, null, 0);
            }
        });
    }

    /** Records that the user went through the privacy form. */
    public void setConsentUpdated(boolean updated) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("consentUpdated", updated).apply();
    }
}
