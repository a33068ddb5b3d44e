package com.privilia.ads.sdk;

public interface AdVideoListener {
    void onVideoLoad(VideoController.Metadata metadata);

    void onVideoStart();

    void onVideoPlay();

    void onVideoPause();

    void onVideoEnd();

    void onVideoVolumeChange(double volume, boolean muted);

    void onVideoTimeUpdate(double currentTime, double duration);

    void onVideoError();

    void onVideoBreak();
}
