package unnamed;

class HostTask implements Runnable {
    final TaskHost host;

    HostTask(TaskHost host) {
        this.host = host;
    }

    public void run() {
        TrackingCore.flush();
    }
}
