/**
 * Task that either renames an entry or edits its permissions, chosen by the static FtpMid.blChmod
 * flag, and it holds the progress handle meanwhile. In rename mode the path, minus a trailing
 * slash, is offered for editing, and renameFile runs only for non-empty text that differs from it.
 * In CHMOD mode the midlet's strChmod is edited, converted by encodePermissions and applied
 * through setLabel. Both modes relist the panel afterwards. After success and after file or FTP
 * errors the flag is cleared and the handle released; an interrupt only shows its message.
 */
public final class RenameAction implements Task {
    private final FtpExplorer controller;
    private final int index;
    private final FileEntry item;

    public RenameAction(FtpExplorer controller, FileEntry item, int index) {
        super();
        this.controller = controller;
        this.item = item;
        this.index = index;
    }

    public final void run(ProgressHandle handle)
        throws FileOperationException, FtpException {
	try {
	    handle.acquire();
	    String name = item.path;

	    if (name.endsWith("/")) {
		name = name.substring(0, name.length() - 1);
	    }
	    String text;
	    if (!FtpMid.blChmod) {
		text = FtpExplorer.getMidlet(controller).TextEditor_InicialTextBox("Переименовать",
		name, false);
		if (text != null && text.length() != 0
		&&   !text.equals(name)) {
		    FtpExplorer.getSources(controller)[index].renameFile(item, text);
		    FtpExplorer.listPanel(controller, index, false);
		}
	    } else {
		text = FtpExplorer.getMidlet(controller).TextEditor_InicialTextBox(
		"Редактировать CHMOD",
		FtpExplorer.getMidlet(controller).strChmod,
		false);
		if (text != null && text.length() != 0) {
		    // CHMOD text goes through encodePermissions before it is sent.
		    String mode = controller.encodePermissions(text, true);
		    FtpExplorer.getSources(controller)[index].setLabel(item, mode);
		    FtpExplorer.listPanel(controller, index, true);
		}
	    }
	    FtpMid.blChmod = false;
	    handle.release();
	} catch (InterruptedException ex) {
	    FtpExplorer.getMidlet(controller).ErrorShow(ex.getMessage());
	    return;
	} catch (FileOperationException ex) {
	    FtpExplorer.getMidlet(controller).ErrorShow("Ошибка: " + ex.getMessage());
	    FtpMid.blChmod = false;
	    try {
		handle.release();
	    } catch (InterruptedException ex1) {
		ex1.printStackTrace();
	    }
	    return;
	} catch (FtpException ex) {
	    FtpExplorer.getMidlet(controller).ErrorShow("Ошибка: " + ex.getMessage());
	    FtpMid.blChmod = false;
	    try {
		handle.release();
	    } catch (InterruptedException ex1) {
		ex1.printStackTrace();
	    }
	    return;
	}
    }
}
