package com.privilia.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.privilia.ads.sdk.AdListener;
import com.privilia.ads.sdk.AdSize;
import com.privilia.ads.sdk.AdView;
import com.privilia.ads.sdk.InterstitialAd;
import com.privilia.ads.sdk.SDK;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.TrackingCore;

/**
 * What an app does with the two libraries: start them, show a banner, preload an interstitial
 * and record an event.
 */
public class ExampleActivity extends Activity {
    public static final List<String> heard = Collections.synchronizedList(new ArrayList<>());

    public AdView adView;
    public InterstitialAd interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDK.init(getApplicationContext());
        TrackingCore.init(getApplicationContext(), "example-app-key");

        adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdListener(new Printer("banner"));
        setContentView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        adView.loadAd("banner");

        interstitial = new InterstitialAd("interstitial");
        interstitial.setAdListener(new Printer("interstitial"));

        Map<String, Object> params = new HashMap<>();
        params.put("screen", "main");
        TrackingCore.setEvent("example_opened", params);
    }

    public void showInterstitial() {
        interstitial.show();
    }

    static final class Printer implements AdListener {
        private final String name;

        Printer(String name) {
            this.name = name;
        }

        private void heard(String event) {
            heard.add(name + ": " + event);
        }

        public void onAdLoaded() {
            heard("onAdLoaded");
        }

        public void onAdFailedToLoad(Exception e) {
            heard("onAdFailedToLoad " + e);
        }

        public void onAdRendered() {
            heard("onAdRendered");
        }

        public void onAdImpressionFinished() {
            heard("onAdImpressionFinished");
        }

        public void onAdImpressionReceivedError(int errorCode, String description) {
            heard("onAdImpressionReceivedError " + errorCode + " " + description);
        }

        public void onAdClicked() {
            heard("onAdClicked");
        }

        public void onAdOpened() {
            heard("onAdOpened");
        }

        public void onAdLeftApplication() {
            heard("onAdLeftApplication");
        }

        public void onAdClosed() {
            heard("onAdClosed");
        }
    }
}
