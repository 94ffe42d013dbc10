/*
 * Checks that InterstitialAdReceiver turns local broadcasts into calls on the listeners of the
 * InterstitialAd it wraps. Each action is the interstitial prefix, an event name, a colon and an
 * ad's uniqueId. Only actions carrying this ad's id are relayed, and the impression event goes to
 * impListener rather than adListener.
 */
package com.facebook.ads;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdReceiverTest {
    /**
     * JUnit builds a new instance for each test, so each test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();

    @Test
    public void relaysTheBroadcastsOfItsOwnAdUntilUnregistered() {
        InterstitialAd ad = new InterstitialAd(RuntimeEnvironment.getApplication());
        ad.adListener = new InterstitialAdListener() {
            public void onInterstitialDisplayed(InterstitialAd a) { calls.add("displayed"); }
            public void onInterstitialDismissed(InterstitialAd a) { calls.add("dismissed"); }
            public void onAdClicked(InterstitialAd a) { calls.add("clicked"); }
        };
        ad.impListener = a -> calls.add("impression");
        InterstitialAdReceiver receiver = new InterstitialAdReceiver(ad);
        receiver.register();

        send(ad, "displayed:" + ad.uniqueId);
        send(ad, "clicked:" + ad.uniqueId);
        send(ad, "dismissed:" + ad.uniqueId);
        send(ad, "impression.logged:" + ad.uniqueId);
        // An action with another ad's id is ignored, so four calls are recorded in the order they
        // were sent.
        send(ad, "clicked:another-ad");
        assertEquals(Arrays.asList("displayed", "clicked", "dismissed", "impression"), calls);

        // After unregister the receiver gets no more broadcasts, so the count stays at four.
        receiver.unregister();
        send(ad, "clicked:" + ad.uniqueId);
        assertEquals(4, calls.size());
    }

    @Test
    public void impressionsArriveWithoutAnAdListener() {
        InterstitialAd ad = new InterstitialAd(RuntimeEnvironment.getApplication());
        ad.impListener = a -> calls.add("impression");
        new InterstitialAdReceiver(ad).register();

        // With no adListener set the click is dropped, while the impression still reaches
        // impListener.
        send(ad, "clicked:" + ad.uniqueId);
        send(ad, "impression.logged:" + ad.uniqueId);
        assertEquals(Arrays.asList("impression"), calls);
    }

    private static void send(InterstitialAd ad, String action) {
        // sendBroadcastSync delivers to the registered receivers before it returns, so the
        // assertions can follow at once.
        LocalBroadcastManager.getInstance(ad.context).sendBroadcastSync(new Intent("com.facebook.ads.interstitial." + action));
    }
}
