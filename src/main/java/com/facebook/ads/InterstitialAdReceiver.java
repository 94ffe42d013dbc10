/*
 * Turns local broadcasts about one interstitial ad into calls on that ad's listeners. register()
 * subscribes to four actions, each suffixed with ':' and the ad's uniqueId, so only this ad's
 * events arrive. onReceive strips the suffix and dispatches on the bare action, and unregister()
 * detaches the receiver.
 */
package com.facebook.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The ad's fields are read again on every call, so listeners set after register() still receive
 * events.
 */
class InterstitialAdReceiver extends BroadcastReceiver {
   final InterstitialAd ad;

   InterstitialAdReceiver(InterstitialAd interstitialAd) {
      this.ad = interstitialAd;
   }

   // Listens for the interstitial events broadcast for this ad's unique id.
   public void register() {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.facebook.ads.interstitial.displayed:" + this.ad.uniqueId);
      filter.addAction("com.facebook.ads.interstitial.dismissed:" + this.ad.uniqueId);
      filter.addAction("com.facebook.ads.interstitial.clicked:" + this.ad.uniqueId);
      filter.addAction("com.facebook.ads.interstitial.impression.logged:" + this.ad.uniqueId);
      LocalBroadcastManager.getInstance(this.ad.context).registerReceiver(this, filter);
   }

   public void unregister() {
      try {
         // Any exception from unregistering is ignored, so unregister() always returns normally.
         LocalBroadcastManager.getInstance(this.ad.context).unregisterReceiver(this);
      } catch (Exception e) {
         return;
      }
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      // Only the part before the first ':' is kept, so "...clicked:abc" becomes "...clicked".
      String action = intent.getAction().split(":")[0];
      // Impression events pass even without an adListener, since they go to impListener, which is
      // checked for null separately.
      if(this.ad.adListener != null || action.equals("com.facebook.ads.interstitial.impression.logged")) {
         if("com.facebook.ads.interstitial.clicked".equals(action)) {
            this.ad.adListener.onAdClicked(this.ad);
         } else if("com.facebook.ads.interstitial.dismissed".equals(action)) {
            this.ad.adListener.onInterstitialDismissed(this.ad);
         } else if("com.facebook.ads.interstitial.displayed".equals(action)) {
            this.ad.adListener.onInterstitialDisplayed(this.ad);
         } else if("com.facebook.ads.interstitial.impression.logged".equals(action) && this.ad.impListener != null) {
            this.ad.impListener.onLoggingImpression(this.ad);
         }

      }
   }
}
