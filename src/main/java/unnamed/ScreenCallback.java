package unnamed;

interface ScreenCallback {
    void onScreenUnlock();

    void onScreenOn();

    void onScreenOff();
}
