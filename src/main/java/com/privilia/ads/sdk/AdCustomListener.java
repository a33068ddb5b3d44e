package com.privilia.ads.sdk;

public interface AdCustomListener {
    void on(String data);
}
