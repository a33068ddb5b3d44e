package com.privilia.ads.sdk;

/**
 * Ad unit subclass for splash ad units.
 *
 */
public class SplashAd extends InterstitialAd {
    /**
     * Constructs a SplashAd object for the given ad unit ID.
     *
     * @param adUnitId The ad unit ID of interstitial ad units. The ad unit must be an interstitial
     *                 ad unit that is configured to show splash ads.
     */
    public SplashAd(final String adUnitId) {
        // The splash type locks InterstitialAdActivity to portrait.
        super(adUnitId, SPLASH);
    }

}
