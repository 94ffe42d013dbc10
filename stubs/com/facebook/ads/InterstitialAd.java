package com.facebook.ads;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for the Facebook Audience Network SDK's interstitial ad (no ad service here): only the
 * fields that InterstitialAdReceiver reads. Each ad gets its own id, which its broadcasts carry.
 */
public class InterstitialAd {
    public final Context context;
    public final String uniqueId = UUID.randomUUID().toString();
    public InterstitialAdListener adListener;
    public ImpressionListener impListener;

    public InterstitialAd(Context context) {
        this.context = context;
    }
}
