package com.privilia.ads.sdk.http;

import java.nio.charset.StandardCharsets;

import unnamed.AesCipher;

/**
 * Replaces a request body with the text that AesCipher makes of it.
 */
public final class CryptHandler implements HttpClient.Handler {
    @Override
    public byte[] handle(byte[] body) throws Exception {
        return AesCipher.getInstance().encrypt(new String(body, StandardCharsets.UTF_8));
    }
}
