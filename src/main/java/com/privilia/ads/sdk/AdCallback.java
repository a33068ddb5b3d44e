package com.privilia.ads.sdk;

/**
 * Gets the result of one ad request: either the response or the failure, the other is null.
 */
interface AdCallback {
    void call(AdResponse response, Exception e);
}
