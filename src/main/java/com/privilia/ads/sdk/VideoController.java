/*
 * Bridges an HTML5 video element inside a WebView to native code. Commands go out as javascript:
 * URLs that act on the first video element, and events come back through a Trigger object
 * registered as a JavaScript interface. Each event updates the shared playing and ended flags and
 * a metadata snapshot, may fire tracking reports through the AdResponse, and then posts the
 * matching AdVideoListener callback to the UI thread. init must be called with a response before
 * any tracker reports are sent, and metadata exists only after a load event parses successfully.
 */
package com.privilia.ads.sdk;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

public final class VideoController {
  private final WebView webView;
  private final Trigger trigger;
  /**
   * Volatile because these flags are written by the Trigger event methods and read by callers of
   * isPlaying and isEnded on other threads.
   */
  private volatile boolean playing;
  private volatile boolean ended;
  /**
   * Stays null until init runs; while null, hasVideo returns false and every tracker report is
   * skipped.
   */
  private AdResponse response;

  VideoController(WebView target) {
    webView = target;
    trigger = new Trigger();
    playing = false;
    ended = false;
    // The page script must call methods on this exact global name, for example
    // priviliaVideoEventTrigger.callOnVideoStart(), so renaming it silences every event.
    target.addJavascriptInterface(trigger, "priviliaVideoEventTrigger");
  }

  void init(AdResponse adResponse) {
    response = adResponse;
  }

  @SuppressWarnings("BooleanMethodIsAlwaysInverted")
  public boolean hasVideo() {
    return response != null && response.hasVideo();
  }

  public void play() {
    // Fire-and-forget: this acts only on the first video element and does nothing if there is
    // none, and the playing flag changes only when the page reports the event back.
    webView.loadUrl(
        "javascript:if (document.getElementsByTagName('video').length > 0) document.getElementsByTagName('video')[0].play();");
  }

  public void pause() {
    webView.loadUrl(
        "javascript:if (document.getElementsByTagName('video').length > 0) document.getElementsByTagName('video')[0].pause();");
  }

  public void mute(boolean muted) {
    // The boolean is concatenated as a literal, so mute(true) runs "...muted = true;" in the page.
    webView.loadUrl(
        "javascript:if (document.getElementsByTagName('video').length > 0) document.getElementsByTagName('video')[0].muted = "
            + muted
            + ";");
  }

  @SuppressWarnings("unused")
  public boolean isPlaying() {
    return playing;
  }

  public boolean isEnded() {
    return ended;
  }

  public AdVideoListener getAdVideoListener() {
    return trigger.getAdVideoListener();
  }

  public void setAdVideoListener(AdVideoListener listener) {
    trigger.setAdVideoListener(listener);
  }

  @SuppressWarnings("unused")
  public Metadata getMetadata() {
    // Null until the first load event has been parsed successfully.
    return trigger.metadata;
  }

  // Receives video events from the page's JavaScript and forwards them to the listener on the UI thread.
  class Trigger {
    private AdVideoListener adVideoListener;
    private Metadata metadata;

    private Trigger() {}

    AdVideoListener getAdVideoListener() {
      return adVideoListener;
    }

    void setAdVideoListener(AdVideoListener listener) {
      adVideoListener = listener;
    }

    @JavascriptInterface
    public void callOnVideoLoad(String metadata) {
      // Only the first successful parse is kept, and a later load returns here without notifying
      // the listener. If parsing throws, metadata stays null, the listener is still told
      // onVideoLoad(null), and the next load event tries again.
      if (this.metadata != null) {
        return;
      } else {
        try {
          this.metadata = new Metadata(metadata);
        } catch (JSONException e) {
          Logging.e("Video Metadata", e);
        }
      }

      if (adVideoListener == null) {
        return;
      }

      try {
        // JavaScript interface methods run on a WebView background thread, so listener calls are
        // posted to the UI thread. The listener is read again when the posted task runs, so it may
        // have changed by then; a cleared one hears nothing.
        webView.post(() -> { if (adVideoListener != null) adVideoListener.onVideoLoad(this.metadata); });
      } catch (Throwable e) {
        Logging.w("AdVideoListener", e);
      }
    }

    @JavascriptInterface
    public void callOnVideoStart() {
      playing = true;
      ended = false;
      if (response != null) {
        // Unlike the end and break reports, the begin trackers are sent without metadata.
        response.trackReport("video_play_begin_trackers");
      }

      if (adVideoListener == null) {
        return;
      }

      try {
        webView.post(() -> { if (adVideoListener != null) adVideoListener.onVideoStart(); });
      } catch (Throwable e) {
        Logging.w("AdVideoListener", e);
      }
    }

    @JavascriptInterface
    public void callOnVideoPlay() {
      playing = true;
      ended = false;
      if (metadata != null) {
        // Playing again clears a LOADING or ERROR status back to NORMAL.
        metadata.status = Metadata.STATUS_NORMAL;
      }

      if (adVideoListener == null) {
        return;
      }

      try {
        webView.post(() -> { if (adVideoListener != null) adVideoListener.onVideoPlay(); });
      } catch (Throwable e) {
        Logging.w("AdVideoListener", e);
      }
    }

    @JavascriptInterface
    public void callOnVideoPause() {
      playing = false;
      if (metadata != null) {
        // A pause before the video ends makes the next end report carry TYPE_CONTINUE_PLAY instead
        // of TYPE_FIRST_PLAY.
        metadata.type = Metadata.TYPE_CONTINUE_PLAY;
      }

      if (adVideoListener == null) {
        return;
      }

      try {
        webView.post(() -> { if (adVideoListener != null) adVideoListener.onVideoPause(); });
      } catch (Throwable e) {
        Logging.w("AdVideoListener", e);
      }
    }

    @JavascriptInterface
    public void callOnVideoEnd() {
      playing = false;
      ended = true;
      if (metadata != null) {
        // Worked trace: after load, type is FIRST_PLAY and ended is false. A pause sets type to
        // CONTINUE_PLAY, and the first end then only sets ended to true. The second end sees ended
        // already true and switches type to REPLAY. Type is never reset, and ended is never
        // cleared.
        if (metadata.ended) {
          metadata.type = Metadata.TYPE_REPLAY;
        }

        metadata.ended = true;
      }

      if (response != null) {
        // The metadata passed here is null if no load event has parsed yet.
        response.videoTrackReport("video_play_ended_trackers", metadata);
      }

      if (adVideoListener == null) {
        return;
      }

      try {
        webView.post(() -> { if (adVideoListener != null) adVideoListener.onVideoEnd(); });
      } catch (Throwable e) {
        Logging.w("AdVideoListener", e);
      }
    }

    @JavascriptInterface
    public void callOnVideoVolumeChange(double volume, boolean muted) {
      if (metadata != null) {
        // If this arrives before load, the new values are dropped from metadata but still reach
        // the listener.
        metadata.volume = volume;
        metadata.muted = muted;
      }

      if (adVideoListener == null) {
        return;
      }

      try {
        webView.post(() -> { if (adVideoListener != null) adVideoListener.onVideoVolumeChange(volume, muted); });
      } catch (Throwable e) {
        Logging.w("AdVideoListener", e);
      }
    }

    @JavascriptInterface
    public void callOnVideoTimeUpdate(double currentTime, double duration) {
      // A time update counts as playback, so one arriving after an end clears ended again.
      playing = true;
      ended = false;
      if (metadata != null) {
        // Duration is forwarded to the listener but not stored, so metadata keeps the duration
        // read at load.
        metadata.currentTime = currentTime;
      }

      if (adVideoListener == null) {
        return;
      }

      try {
        webView.post(() -> { if (adVideoListener != null) adVideoListener.onVideoTimeUpdate(currentTime, duration); });
      } catch (Throwable e) {
        Logging.w("AdVideoListener", e);
      }
    }

    @JavascriptInterface
    public void callOnVideoError() {
      // An error stops playback but leaves ended and metadata.type unchanged.
      playing = false;
      if (metadata != null) {
        metadata.status = Metadata.STATUS_ERROR;
      }

      if (adVideoListener == null) {
        return;
      }

      try {
        webView.post(() -> { if (adVideoListener != null) adVideoListener.onVideoError(); });
      } catch (Throwable e) {
        Logging.w("AdVideoListener", e);
      }
    }

    @JavascriptInterface
    public void callOnVideoBreak() {
      // A break sends its own trackers with the current metadata and touches neither ended nor
      // metadata.
      playing = false;
      if (response != null) {
        response.videoTrackReport("video_play_break_trackers", metadata);
      }

      if (adVideoListener == null) {
        return;
      }

      try {
        webView.post(() -> { if (adVideoListener != null) adVideoListener.onVideoBreak(); });
      } catch (Throwable e) {
        Logging.w("AdVideoListener", e);
      }
    }
  }

  /**
   * A mutable snapshot of the video state, filled at load and then updated field by field from the
   * Trigger event methods without synchronization.
   */
  public static class Metadata {
    public static final int STATUS_NORMAL = 0;
    public static final int STATUS_LOADING = 1;
    public static final int STATUS_ERROR = 2;
    public static final int TYPE_FIRST_PLAY = 1;
    public static final int TYPE_CONTINUE_PLAY = 2;
    public static final int TYPE_REPLAY = 3;

    /**
     * The raw load JSON, returned by toString; it is never updated, so it keeps showing the values
     * from load time.
     */
    private String data;
    private double currentTime;
    private double duration;
    private double videoWidth;
    private double videoHeight;
    private boolean autoplay;
    private boolean muted;
    private double volume;
    private int type;
    private int status;
    private boolean ended;

    /**
     * All seven keys are required. getDouble and getBoolean throw JSONException when a key is
     * missing or cannot be converted, and callOnVideoLoad then logs the error and leaves metadata
     * null. The snapshot starts as TYPE_FIRST_PLAY and STATUS_LOADING.
     */
    Metadata(String metadata) throws JSONException {
      type = TYPE_FIRST_PLAY;
      status = STATUS_LOADING;
      ended = false;
      data = metadata;
      JSONObject json = new JSONObject(metadata);
      currentTime = json.getDouble("currentTime");
      duration = json.getDouble("duration");
      videoWidth = json.getDouble("videoWidth");
      videoHeight = json.getDouble("videoHeight");
      autoplay = json.getBoolean("autoplay");
      muted = json.getBoolean("muted");
      volume = json.getDouble("volume");
    }

    @SuppressWarnings("unused")
    public double getCurrentTime() {
      return currentTime;
    }

    @SuppressWarnings("unused")
    public double getDuration() {
      return duration;
    }

    @SuppressWarnings("unused")
    public double getVideoWidth() {
      return videoWidth;
    }

    @SuppressWarnings("unused")
    public double getVideoHeight() {
      return videoHeight;
    }

    @SuppressWarnings("unused")
    public boolean isAutoplay() {
      return autoplay;
    }

    @SuppressWarnings("unused")
    public boolean isMuted() {
      return muted;
    }

    @SuppressWarnings("unused")
    public double getVolume() {
      return volume;
    }

    @SuppressWarnings("unused")
    public int getType() {
      return type;
    }

    @SuppressWarnings("unused")
    public int getStatus() {
      return status;
    }

    @Override
    public String toString() {
      return data;
    }
  }
}
