/**
 * Lets one Task at a time run and shows its progress. The user's cancel marks the handle, and the
 * next setCurrent then throws InterruptedException.
 */
public final class ProgressHandle {
    private ProgressController controller;
    private boolean busy;
    private boolean cancelled;

    public final synchronized void acquire() throws InterruptedException {
        while (busy) {
            wait();
        }
        busy = true;
        cancelled = false;
    }

    public final synchronized void release() throws InterruptedException {
        busy = false;
        if (controller != null) {
            controller.hide();
            controller = null;
        }
        notifyAll();
    }

    /**
     * Shows c's bar, or its hourglass (ProgressView(false)), for a job of total bytes.
     */
    public final synchronized void show(ProgressController c, long total, String name) {
        controller = c;
        c.start(total, 0, name);
        c.show();
    }

    /**
     * The user's cancel on c's bar.
     */
    public final synchronized void cancel(ProgressController c) {
        cancelled = true;
    }

    public final void setCurrent(long bytes) throws InterruptedException {
        ProgressController c;
        synchronized (this) {
            if (cancelled) {
                throw new InterruptedException("Операция прервана");
            }
            c = controller;
        }
        if (c != null) {
            c.setProgress(bytes);
        }
    }
}
