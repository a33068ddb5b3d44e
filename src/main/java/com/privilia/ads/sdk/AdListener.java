package com.privilia.ads.sdk;

public interface AdListener {
    void onAdLoaded();

    void onAdFailedToLoad(Exception e);

    void onAdRendered();

    void onAdImpressionFinished();

    void onAdImpressionReceivedError(int errorCode, String description);

    void onAdClicked();

    void onAdOpened();

    void onAdLeftApplication();

    void onAdClosed();
}
