package com.privilia.ads.sdk;

/**
 * The size of an ad in dp. NATIVE has no fixed shape: its aspect ratio is NaN.
 */
public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize NATIVE = new AdSize(0, 0);
    public static final AdSize NATIVE_2TO1 = new AdSize(320, 160);
    public static final AdSize NATIVE_3TO2 = new AdSize(300, 200);
    public static final AdSize NATIVE_16TO9 = new AdSize(320, 180);
    public static final AdSize NATIVE_4TO3 = new AdSize(320, 240);
    public static final AdSize NATIVE_1TO1 = new AdSize(320, 320);
    public static final AdSize NATIVE_11TO4 = new AdSize(330, 120);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public float getAspectRatio() {
        return (float) width / height;
    }

    public int getWidthInPixels() {
        return (int) (width * ScreenInfo.getPxRatio());
    }

    public int getHeightInPixels() {
        return (int) (height * ScreenInfo.getPxRatio());
    }
}
