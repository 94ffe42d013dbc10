package com.facebook.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Relays the interstitial broadcasts addressed to one InterstitialAd to that ad's listeners.
 */
class InterstitialAd$a extends BroadcastReceiver {
   final InterstitialAd a;

   InterstitialAd$a(InterstitialAd interstitialAd) {
      this.a = interstitialAd;
   }

   // Listens for the interstitial events broadcast for this ad's unique id.
   public void a() {
      IntentFilter filter = new IntentFilter();
      // The ":" + uniqueId suffix means only broadcasts for this ad instance match the filter.
      filter.addAction("com.facebook.ads.interstitial.displayed:" + this.a.uniqueId);
      filter.addAction("com.facebook.ads.interstitial.dismissed:" + this.a.uniqueId);
      filter.addAction("com.facebook.ads.interstitial.clicked:" + this.a.uniqueId);
      filter.addAction("com.facebook.ads.interstitial.impression.logged:" + this.a.uniqueId);
      LocalBroadcastManager.getInstance(this.a.context).registerReceiver(this, filter);
   }

   public void b() {
      try {
         // Any exception from unregistering is ignored, so b() always returns normally.
         LocalBroadcastManager.getInstance(this.a.context).unregisterReceiver(this);
      } catch (Exception e) {
         return;
      }
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      // The base action names contain no colon, so element 0 is the action without its id suffix.
      String action = intent.getAction().split(":")[0];
      // Impression events pass even with no adListener; they are delivered only through
      // impListener.
      if(this.a.adListener != null || action.equals("com.facebook.ads.interstitial.impression.logged")) {
         if("com.facebook.ads.interstitial.clicked".equals(action)) {
            this.a.adListener.onAdClicked(this.a);
         } else if("com.facebook.ads.interstitial.dismissed".equals(action)) {
            this.a.adListener.onInterstitialDismissed(this.a);
         } else if("com.facebook.ads.interstitial.displayed".equals(action)) {
            this.a.adListener.onInterstitialDisplayed(this.a);
         } else if("com.facebook.ads.interstitial.impression.logged".equals(action) && this.a.impListener != null) {
            this.a.impListener.onLoggingImpression(this.a);
         }

      }
   }
}
