package com.privilia.ads.sdk;

/**
 * Ad unit subclass for rewarded video ad units.
 *
 */
public class RewardedVideoAd extends InterstitialAd {
    /**
     * Constructs a RewardedVideoAd object for the given ad unit ID.
     *
     * @param adUnitId The ad unit ID of interstitial ad units. The ad unit must be an interstitial
     *                 ad unit that is configured to show rewarded video ads.
     */
    public RewardedVideoAd(String adUnitId) {
        super(adUnitId, REWARDED_VIDEO);
    }

}
