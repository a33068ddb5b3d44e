/*
 * Holds the listeners for one ad and delivers each event to them by posting it to a Handler, so
 * listener code runs on the looper thread that created this object, in the order the events were
 * posted. A listener exception is caught and logged, so one failing callback cannot stop later
 * events. Named custom events go to the listener registered for that name, or else to the default
 * custom listener. The opened flag pairs callOnAdOpened with callOnAdClosed, so a close is
 * delivered only after an open and only once for each open.
 */
package com.privilia.ads.sdk;

import android.os.Handler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

final class AdEventTrigger {
  private AdListener adListener;
  private AdDefaultCustomListener adDefaultCustomListener;
  /**
   * A ConcurrentHashMap rejects null keys and values, so registering a null event name or listener
   * throws NullPointerException; registering a name a second time replaces the earlier listener.
   */
  private Map<String, AdCustomListener> adCustomListeners = new ConcurrentHashMap<>();
  private AtomicBoolean opened = new AtomicBoolean(false);
  /**
   * new Handler() binds to the looper of the constructing thread, so this class must be created on
   * a thread that has one, such as the main thread.
   */
  private final Handler handler = new Handler();

  AdListener getAdListener() {
    return this.adListener;
  }

  void setAdListener(AdListener adListener) {
    this.adListener = adListener;
  }

  AdDefaultCustomListener getAdDefaultCustomListener() {
    return this.adDefaultCustomListener;
  }

  void setAdDefaultCustomListener(AdDefaultCustomListener adCustomListener) {
    this.adDefaultCustomListener = adCustomListener;
  }

  AdCustomListener getAdCustomListener(String event) {
    return this.adCustomListeners.get(event);
  }

  void setAdCustomListener(String event, AdCustomListener adCustomListener) {
    this.adCustomListeners.put(event, adCustomListener);
  }

  void removeAdCustomListener(String event) {
    this.adCustomListeners.remove(event);
  }

  void removeAllAdCustomListener() {
    this.adCustomListeners.clear();
  }

  /**
   * The lookup runs inside the posted task, so the listener used is the one registered when the
   * task runs, not when dispatch was called. An event with neither a named nor a default listener
   * is dropped.
   */
  void dispatch(String event, String data) {
    handler.post(() -> {
      try {
        final AdCustomListener listener = getAdCustomListener(event);
        if (listener != null) {
          listener.on(data);
        } else if (adDefaultCustomListener != null) {
          adDefaultCustomListener.on(event, data);
        }
      } catch (Throwable e) {
        Logging.w("AdCustomListener", e);
      }
    });
  }

  void callOnAdRendered() {
    // With no listener set at call time nothing is posted; every call... method below follows the
    // same pattern.
    if (adListener == null) return;
    handler.post(() -> {
      try {
        adListener.onAdRendered();
      } catch (Throwable ex) {
        Logging.w("AdListener", ex);
      }
    });
  }

  void callOnAdImpressionFinished() {
    if (adListener == null) return;
    handler.post(() -> {
      try {
        adListener.onAdImpressionFinished();
      } catch (Throwable ex) {
        Logging.w("AdListener", ex);
      }
    });
  }

  void callOnAdImpressionReceivedError(final int errorCode, final String description) {
    if (adListener == null) return;
    handler.post(() -> {
      try {
        adListener.onAdImpressionReceivedError(errorCode, description);
      } catch (Throwable ex) {
        Logging.w("AdListener", ex);
      }
    });
  }

  void callOnAdLoaded() {
    if (adListener == null) return;
    handler.post(() -> {
      try {
        adListener.onAdLoaded();
      } catch (Throwable ex) {
        Logging.w("AdListener", ex);
      }
    });
  }

  void callOnAdFailedToLoad(final Exception error) {
    if (adListener == null) return;
    handler.post(() -> {
      try {
        adListener.onAdFailedToLoad(error);
      } catch (Throwable ex) {
        Logging.w("AdListener", ex);
      }
    });
  }

  void callAdClicked() {
    if (adListener == null) return;
    handler.post(() -> {
      try {
        adListener.onAdClicked();
      } catch (Throwable ex) {
        Logging.w("AdListener", ex);
      }
    });
  }

  void callOnAdLeftApplication() {
    if (adListener == null) return;
    handler.post(() -> {
      try {
        adListener.onAdLeftApplication();
      } catch (Throwable ex) {
        Logging.w("AdListener", ex);
      }
    });
  }

  void callOnAdOpened() {
    if (adListener == null) return;
    // Set before posting and only when a listener exists, so an open with no listener never allows
    // a later close.
    opened.set(true);
    handler.post(() -> {
      try {
        adListener.onAdOpened();
      } catch (Throwable ex) {
        Logging.w("AdListener", ex);
      }
    });
  }

  void callOnAdClosed() {
    // Example: open, close, close delivers one onAdClosed, because the second compareAndSet finds
    // the flag already false.
    if (adListener == null || !opened.compareAndSet(true, false)) return;
    handler.post(() -> {
      try {
        adListener.onAdClosed();
      } catch (Throwable ex) {
        Logging.w("AdListener", ex);
      }
    });
  }
}
