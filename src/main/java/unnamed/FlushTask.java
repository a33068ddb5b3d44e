package unnamed;

class FlushTask implements Runnable {
    final ActivityLifecycleListener listener;

    FlushTask(ActivityLifecycleListener listener) {
        this.listener = listener;
    }

    public void run() {
        TrackingCore.flush();
    }
}
