// Stand-in for Google's User Messaging Platform consent SDK (no consent service here): only what
// ConsentManager calls.
package com.google.android.ump;

import android.content.res.Resources;

import java.util.Arrays;
import java.util.List;

public class ConsentInformation {

    public enum PrivacyOptionsRequirementStatus {
        NOT_REQUIRED, REQUIRED
    }

    /** The EEA (the EU, Iceland, Liechtenstein, Norway) and the UK. */
    private static final List<String> REGULATED = Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
            "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO", "GB");

    ConsentInformation() {
    }

    /**
     * Required when the device is in the EEA or the UK. The SDK locates the device by its
     * network; here the device's region setting (the system locale's country) stands for it.
     */
    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        String country = Resources.getSystem().getConfiguration().locale.getCountry();
        return REGULATED.contains(country) ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    }
}
