/*
 * Loads ad data for one ad unit and caches the JSON, its fetch time and its preload URLs in the
 * "privilia_cache" preferences. It shows the ad by starting InterstitialAdActivity with that data.
 * The constructor registers the event trigger in a static map keyed by ad unit id and starts
 * loading at once. isLoaded() treats cached data older than an hour as absent and needs every
 * preload URL to be found by CacheManager. Failed loads retry with a doubling delay, and show()
 * polls until the ad is ready or its time limit passes. After showing, the cache entry is cleared
 * and, except for splash ads, the next load starts.
 */
package com.privilia.ads.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class InterstitialAd {
  static final int INTERSTITIAL = 0;
  static final int SPLASH = 1;
  static final int REWARDED_VIDEO = 2;

  /**
   * Static and keyed by ad unit id, so a second instance with the same id replaces the first one's
   * trigger here.
   */
  final static Map<String, AdEventTrigger> triggers = new ConcurrentHashMap<>();
  final static Map<String, AdVideoListener> adVideoListeners = new ConcurrentHashMap<>();

  private final AdEventTrigger trigger = new AdEventTrigger();
  private String adUnitId;
  /**
   * Retry delay in milliseconds; it starts at 1000 and doubles after each failure.
   */
  private final AtomicInteger interval = new AtomicInteger(1000);
  private final Handler handler = new Handler();
  private boolean loading = false;
  private int adType;
  private boolean immersiveModeEnabled = true;
  private long startTime = 0;
  private int autoRetry = 5;
  private int retried = 0;

  private SharedPreferences preferences;
  private String data;
  private boolean loaded;
  private Set<String> preloads;

  private static final long millisOfHour = 1000 * 60 * 60;

  private void loadFromCache() {
    Context context = SDK.getContext();
    preferences = context.getSharedPreferences("privilia_cache", Context.MODE_PRIVATE);
    data = preferences.getString(adUnitId, null);
    long date = preferences.getLong(adUnitId + "_date", 0);
    preloads = preferences.getStringSet(adUnitId + "_preloads", null);
    // A missing date reads as 0, so absent data is also treated as stale after one hour.
    if (date + millisOfHour < System.currentTimeMillis()) data = null;
    loaded = data != null && !data.isEmpty();
  }

  public AdVideoListener getAdVideoListener() {
    return adVideoListeners.get(getAdUnitId());
  }

  public void setAdVideoListener(AdVideoListener adVideoListener) {
    adVideoListeners.put(getAdUnitId(), adVideoListener);
  }

  public AdListener getAdListener() {
    return trigger.getAdListener();
  }

  public void setAdListener(AdListener adListener) {
    trigger.setAdListener(adListener);
  }

  public String getAdUnitId() {
    return adUnitId;
  }

  public boolean isLoaded() {
    if (!loaded) loadFromCache();
    if (loaded) {
      // A null set means no preload list was stored, so the data alone counts as ready.
      if (preloads == null) return true;
      for (String url : preloads) {
        if (CacheManager.get(url) == null) return false;
      }
    }
    return loaded;
  }

  public void autoRetry(int count) {
    autoRetry = count;
  }

  private void loadAd() {
    // isLoaded() runs loadFromCache() when not loaded, which sets preferences before the success
    // callback and showAd() write to it.
    if (isLoaded()) return;
    if (loading) return;
    loading = true;
    int width = ScreenInfo.getWidth(), height = ScreenInfo.getHeight();
    // Interstitials always request 640x960 whatever the screen size; other types use the screen
    // dimensions.
    if (adType == INTERSTITIAL) {
      width = 640;
      height = 960;
    }
    AdRequest.request(adUnitId, width, height, (response, e) -> {
      loading = false;
      if (e != null) {
        trigger.callOnAdFailedToLoad(e);
        // With autoRetry 5, retries wait 1000, 2000, 4000, 8000 and 16000 ms; once the stored
        // delay reaches 30000 or more, it stops doubling.
        if (retried++ < autoRetry) {
          int interval = this.interval.get();
          if (interval < 30000) this.interval.set(interval * 2);
          handler.postDelayed(() -> {
            loadAd();
          }, interval);
        }
      } else {
        CacheManager.cache(response.getJsPath());
        CacheManager.cache(response.getPreloads());
        data = response.getJSON().toString();
        preloads = new HashSet<>(Arrays.asList(response.getPreloads()));
        preferences.edit()
            .putString(adUnitId, data)
            .putLong(adUnitId + "_date", System.currentTimeMillis())
            .putStringSet(
                adUnitId + "_preloads", new HashSet<>(Arrays.asList(response.getPreloads())))
            .apply();
        loaded = true;
        trigger.callOnAdLoaded();
      }
    });
  }

  public InterstitialAd(String adUnitId) {
    this(adUnitId, INTERSTITIAL);
  }

  public InterstitialAd(String adUnitId, int adType) {
    this.adUnitId = adUnitId;
    this.adType = adType;
    triggers.put(adUnitId, trigger);
    loadAd();
  }

  public AdDefaultCustomListener getAdDefaultCustomListener() {
    return trigger.getAdDefaultCustomListener();
  }

  public void setAdDefaultCustomListener(AdDefaultCustomListener adDefaultCustomListener) {
    trigger.setAdDefaultCustomListener(adDefaultCustomListener);
  }

  public AdCustomListener getAdCustomListener(String element) {
    return trigger.getAdCustomListener(element);
  }

  public void setAdCustomListener(String element, AdCustomListener adCustomListener) {
    trigger.setAdCustomListener(element, adCustomListener);
  }

  public void removeAdCustomListener(String element) {
    trigger.removeAdCustomListener(element);
  }

  public void setImmersiveMode(boolean immersiveModeEnabled) {
    this.immersiveModeEnabled = immersiveModeEnabled;
  }

  public void show(long max) {
    startTime = System.currentTimeMillis();
    showAd(max);
  }

  public void show() {
    show(3000);
  }

  private void showAd(long max) {
    // With show()'s default of 3000 ms, this checks about 15 times at 200 ms intervals, then gives
    // up without showing.
    if (System.currentTimeMillis() - startTime >= max) return;
    if (isLoaded()) showAd();
    else {
      handler.postDelayed(() -> {
        showAd(max);
      }, 200);
    }
  }

  private void showAd() {
    Context context = SDK.getContext();
    Intent i = new Intent(context, InterstitialAdActivity.class);
    i.putExtra("ad_unit_id", getAdUnitId());
    i.putExtra("data", data);
    i.putExtra("immersive", immersiveModeEnabled);
    i.putExtra("ad_type", adType);
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(i);
    // Clearing memory and preferences makes the next isLoaded() false, so the same data is not
    // shown twice.
    data = null;
    loaded = false;
    preferences.edit()
        .remove(adUnitId)
        .remove(adUnitId + "_date")
        .remove(adUnitId + "_preloads")
        .apply();
    // Splash ads do not fetch another ad after showing.
    if (adType != SPLASH) loadAd();
  }
}
