package unnamed;

final class DelayedThread extends Thread {
    final TrackingWorker worker;
    final long delayMillis;
    final Runnable runnable;

    DelayedThread(TrackingWorker worker, long delayMillis, Runnable runnable) {
        this.worker = worker;
        this.delayMillis = delayMillis;
        this.runnable = runnable;
    }

    public void run() {
        try {
            sleep(delayMillis);
        } catch (InterruptedException e) {
            return;
        }
        worker.post(runnable);
    }
}
