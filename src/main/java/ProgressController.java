/**
 * Front for ProgressBar used by tasks. start sets a fixed title, stores total and resets the fill
 * to 0, ignoring its current and name arguments. The set methods update the fill and message, and
 * show, hide and setFullBar pass straight through.
 */
public final class ProgressController {
    public ProgressBar progressBar;

    public ProgressController(ProgressBar bar) {
        this.progressBar = bar;
    }

    public final void setProgress(long value) {
        progressBar.setCurrent(value);
    }

    public final void setProgressMessage(long value, String message) {
        progressBar.message = message;
        progressBar.setCurrent(value);
    }

    /**
     * Resets progress to 0 of total. The bar title is always "Загрузка".
     */
    public final void start(long total, long current, String name) {
        progressBar.title = "Загрузка";
        progressBar.total = total;
        progressBar.setCurrent(0);
    }

    public final void hide() {
        progressBar.hide();
    }

    public final void show() {
        progressBar.show();
    }

    public final void setFullBar(boolean fullBar) {
        progressBar.fullBar = fullBar;
    }
}
