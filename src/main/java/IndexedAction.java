/**
 * Task that closes panel index of its FtpExplorer while it holds the progress handle, and releases
 * the handle both after closing and when an interrupt occurs.
 */
public final class IndexedAction implements Task {
    private final FtpExplorer owner;
    private final int index;

    public IndexedAction(FtpExplorer owner, int index) {
	super();
	this.owner = owner;
	this.index = index;
    }

    public final void run(ProgressHandle handle) {
	try {
	    handle.acquire();
	    owner.closePanel(index);
	} catch (InterruptedException ex) {
	    try {
		handle.release();
	    } catch (InterruptedException ex1) {
	    }
	    return;
	}
	try {
	    handle.release();
	} catch (InterruptedException ex) {
	}
    }
}
