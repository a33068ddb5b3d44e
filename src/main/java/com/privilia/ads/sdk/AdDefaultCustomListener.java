package com.privilia.ads.sdk;

public interface AdDefaultCustomListener {
    void on(String event, String data);
}
