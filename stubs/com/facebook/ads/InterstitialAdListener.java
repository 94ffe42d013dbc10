package com.facebook.ads;

/** Stand-in for the Facebook Audience Network SDK's interstitial listener: the calls InterstitialAdReceiver makes. */
public interface InterstitialAdListener {
    void onInterstitialDisplayed(InterstitialAd ad);

    void onInterstitialDismissed(InterstitialAd ad);

    void onAdClicked(InterstitialAd ad);
}
