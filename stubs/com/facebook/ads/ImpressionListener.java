package com.facebook.ads;

/** Stand-in for the Facebook Audience Network SDK's impression listener: the call InterstitialAdReceiver makes. */
public interface ImpressionListener {
    void onLoggingImpression(InterstitialAd ad);
}
