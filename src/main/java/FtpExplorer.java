/*
 * Turns UI commands for two file panels into tasks on a queue that one worker thread, started by
 * the constructor, takes in order, so the I/O of most commands runs off the UI thread. Each Job
 * holds the shared ProgressHandle while execute dispatches on an operation code to listing,
 * copying, converting, editing or settings work, and its exceptions become error messages. Copies
 * and conversions go through copy, which moves one file between two FileSources with optional
 * filters on the reading and writing side. Settings are read from a record store when the
 * controller is built and written back on change and on close.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

/**
 * Controller behind FtpMid: one FileSource per panel, the open document, the clipboard and the
 * settings. Every job that waits for the user or for I/O runs as a Task on the worker thread, one
 * at a time through the ProgressHandle; the UI thread only queues.
 */
public final class FtpExplorer implements Runnable {
    public FtpMid midlet;
    public AppSettings model;
    /**
     * Index 0 and 1 are the two panels; execute swaps an entry for a new source when a panel
     * changes file system.
     */
    private FileSource[] sources = new FileSource[2];
    private ProgressHandle handle = new ProgressHandle();
    /**
     * Shared by the UI thread, which adds tasks, and the worker, which removes them; every access
     * is synchronized on the vector itself, which also serves as the wait and notify monitor.
     */
    private Vector queue = new Vector();
    private boolean closed;

    /**
     * The open document, its name (null until it is saved or opened), and the panel it is written
     * back into.
     */
    private TextEditor editor;
    private String editorName;
    private int editorPanel;

    /**
     * What the last copy command captured: the entries, the source object they came from and that
     * source's folder at that moment.
     */
    private FileEntry[] clipboard;
    private FileSource clipSource;
    private String clipPath;

    // Operations run by Job.
    private static final int LIST = 0, LOCAL = 1, ENTER = 2, UP = 3, DELETE = 4, MKDIR = 5, PASTE = 6, ATTRIBUTES = 7,
        CONNECT = 8, OPEN = 9, NEW_TEXT = 10, EDIT = 11, SAVE = 12, CLOSE_EDITOR = 13, CRYPT = 14, ARCHIVE = 15,
        REGISTER = 16, NAG = 17, SETTINGS = 18;

    public FtpExplorer(FtpMid midlet) {
        this.midlet = midlet;
        model = new AppSettings();
        // If the settings cannot be read, for example on first start, the exception is ignored and
        // the defaults built above stay.
        try {
            DataInput in = LocalFileBrowser.openRecordStoreForRead("settings");
            model.read(in);
            LocalFileBrowser.closeRecordStoreRead(in, "settings");
        } catch (Exception e) {
        }
        if (model.servers.entries.size() == 0) {
            model.servers.addDefaultEntries();
        }
        // Both panels start on the local file system at the saved local root.
        for (int i = 0; i < sources.length; i++) {
            sources[i] = new LocalFileBrowser(model.localRoot.path);
        }
        // The worker is started before the about text may be shown, so tasks queued from then on
        // are picked up.
        new Thread(this).start();
        if (model.connectionId == -1) {
            midlet.About_Show(aboutText());
        }
    }

    public static FtpMid getMidlet(FtpExplorer explorer) {
        return explorer.midlet;
    }

    public static FileSource[] getSources(FtpExplorer explorer) {
        return explorer.sources;
    }

    public static void listPanel(FtpExplorer explorer, int panel, boolean force) throws FtpException, FileOperationException {
        explorer.list(panel, force);
    }

    /**
     * The worker thread: runs the queued tasks in order until close.
     */
    public final void run() {
        while (true) {
            Task task;
            synchronized (queue) {
                // Waits in a loop so that a wakeup without a task or a close goes back to waiting.
                while (queue.isEmpty() && !closed) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                    }
                }
                // Once closed, tasks still in the queue are dropped.
                if (closed) {
                    return;
                }
                task = (Task) queue.elementAt(0);
                queue.removeElementAt(0);
            }
            // The task runs outside the lock, so the UI thread can keep queuing while it works.
            try {
                task.run(handle);
            } catch (Exception e) {
                midlet.ErrorShow("Ошибка: " + e.getMessage());
            }
        }
    }

    private void queue(Task task) {
        synchronized (queue) {
            queue.addElement(task);
            // Wakes the single worker if it is waiting on an empty queue.
            queue.notify();
        }
    }

    private void queue(int op, int panel, Object arg, boolean flag) {
        queue(new Job(op, panel, arg, flag));
    }

    /**
     * Queues once the command being handled on the UI thread is done.
     */
    private void queueLater(final int op, final int panel, final Object arg) {
        // callSerially runs the Runnable after the event currently being handled, so state set by
        // the caller after this call is in place when the job is queued.
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                queue(op, panel, arg, false);
            }
        });
    }

    /**
     * A job of this controller: holds the handle while it runs and shows its error.
     */
    private final class Job implements Task {
        private final int op;
        private final int panel;
        private final Object arg;
        private final boolean flag;

        Job(int op, int panel, Object arg, boolean flag) {
            this.op = op;
            this.panel = panel;
            this.arg = arg;
            this.flag = flag;
        }

        public final void run(ProgressHandle h) {
            try {
                // Interrupted while waiting for the handle, the job is dropped without running.
                h.acquire();
            } catch (InterruptedException e) {
                return;
            }
            try {
                execute(op, panel, arg, flag);
            } catch (InterruptedException e) {
                // An interruption here is a cancelled transfer, so its message is shown without
                // the error prefix.
                midlet.ErrorShow(e.getMessage());
            } catch (FileOperationException e) {
                midlet.ErrorShow("Ошибка: " + e.getMessage());
            } catch (FtpException e) {
                midlet.ErrorShow("Ошибка: " + e.getMessage());
            } catch (RuntimeException e) {
                // Unexpected runtime errors are printed and shown with their class name, since
                // their message may be empty.
                e.printStackTrace();
                midlet.ErrorShow("Ошибка: " + e);
            } finally {
                // The handle is released in every case, so the next job can acquire it.
                try {
                    h.release();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    private void execute(int op, int panel, Object arg, boolean flag) throws InterruptedException, FileOperationException, FtpException {
        // The source is taken before the switch; LOCAL and CONNECT replace sources[panel] but
        // still close this old one.
        FileSource source = sources[panel];
        switch (op) {
            case LIST:
                list(panel, flag);
                break;
            case LOCAL:
                source.closeConnection();
                sources[panel] = new LocalFileBrowser(model.localRoot.path);
                list(panel, true);
                break;
            case ENTER:
                // flag is passed on as the recursive argument of changeDirectory.
                source.changeDirectory((String) arg, flag);
                list(panel, false);
                break;
            case UP:
                source.changeDirectory("..", false);
                list(panel, false);
                break;
            case DELETE:
                FileEntry[] entries = (FileEntry[]) arg;
                if (midlet.Alert_Show("Удалить " + (entries.length == 1 ? entries[0].path : entries.length + " объектов") + "?")) {
                    // The folder is listed again in finally, so files already deleted disappear
                    // from the panel even when a later delete fails.
                    try {
                        for (int i = 0; i < entries.length; i++) {
                            source.deleteFile(entries[i]);
                        }
                    } finally {
                        list(panel, true);
                    }
                }
                break;
            case MKDIR:
                String name = midlet.TextEditor_InicialTextBox("Создать папку", "", false);
                // A cancelled prompt (null) or an empty name creates nothing.
                if (name != null && name.length() != 0) {
                    source.createDirectory(name);
                    list(panel, true);
                }
                break;
            case PASTE:
                Object[] clip = (Object[]) arg;
                copyEntries((FileSource) clip[0], (String) clip[1], (FileEntry[]) clip[2], source, panel);
                break;
            case ATTRIBUTES:
                source.setAttributes((FileEntry) arg);
                list(panel, true);
                break;
            case CONNECT:
                Object[] p = (Object[]) arg;
                // The remote source is built before the old one is closed, so if building it
                // throws, the panel keeps its old source.
                FileSource remote = new RemoteFileBrowser((String) p[0], ((Integer) p[1]).intValue(), (String) p[2], (String) p[3], model);
                source.closeConnection();
                sources[panel] = remote;
                list(panel, true);
                break;
            case OPEN:
                openDocument((FileEntry) arg, panel);
                break;
            case NEW_TEXT:
                StringBuffer text = new StringBuffer();
                // Set by a template command: the stored template names become the new text, one
                // per line, and the flag is cleared so the next new text starts empty.
                if (midlet.blShablon_Save) {
                    for (int i = 0; i < LocalFileBrowser.templateNames.size(); i++) {
                        text.append((String) LocalFileBrowser.templateNames.elementAt(i)).append('\n');
                    }
                    midlet.blShablon_Save = false;
                }
                editorName = (String) arg;
                editorPanel = panel;
                editor = new TextEditor(null, source, model, text);
                midlet.TextEditor_Show(editor.text, editorName, false);
                break;
            case EDIT:
                int[] range = (int[]) arg;
                // arg holds the begin and end of the text range; a null result means the box was
                // cancelled and the document stays as it is.
                String page = midlet.TextEditor_InicialTextBox("Изменить", editor.getTextRange(range[0], range[1]), false);
                if (page != null) {
                    midlet.TextEditor_Show(editor.replaceText(page, range[0], range[1]), editorName, false);
                }
                break;
            case SAVE:
                // arg carries the saveAs and encrypt flags in that order.
                writeDocument(panel, ((boolean[]) arg)[0], ((boolean[]) arg)[1]);
                break;
            case CLOSE_EDITOR:
                // flag carries the editor's full-screen state into the saved settings.
                model.editorFullScreen = flag;
                if (editor.modified && midlet.Alert_Show("Сохранить изменения?")) {
                    writeDocument(editorPanel, false, false);
                }
                midlet.TextEditor_Close();
                editor.closeConnection();
                editor = null;
                break;
            case CRYPT:
            case ARCHIVE:
                convertFiles(op == CRYPT, flag, (FileEntry[]) arg, panel);
                break;
            case REGISTER:
                if (midlet.TextEditor_InicialTextBox("Регистрация", "", false) != null) {
                    midlet.ErrorShow("Неверный код регистрации");
                }
                break;
            case NAG:
                // Whole days since the first start, rounded down: 86400000 ms is one day, so 3
                // days and 5 hours shows 3.
                long days = (System.currentTimeMillis() - model.createdTime) / 86400000L;
                midlet.Reg_NagScreen("Программа не зарегистрирована.\nДней использования: " + days, 3000L);
                break;
            case SETTINGS:
                saveSettings();
                // Both panels are listed again, since settings such as showing hidden files change
                // every listing.
                list(0, true);
                list(1, true);
                break;
        }
    }

    /**
     * Lists the panel's folder, showing the hourglass meanwhile.
     */
    private void list(int panel, boolean force) throws FtpException, FileOperationException {
        // A size of 0 and no name give the plain waiting view rather than a progress bar.
        handle.show(midlet.ProgressView(false), 0, "");
        FileEntry[] entries = sources[panel].listFiles(force, model.showHidden);
        midlet.refreshPanel(panel, entries, sources[panel].getCurrentPath());
    }

    /**
     * Copies entries from a folder of one source into the current folder of another, through
     * filters on the reading and writing side; folders are skipped and reported.
     */
    private void copyEntries(FileSource from, String fromPath, FileEntry[] entries, FileSource to, int panel) throws InterruptedException, FileOperationException, FtpException {
        String skipped = "";
        // A file is never copied onto itself.
        boolean itself = (from == to || from instanceof LocalFileBrowser && to instanceof LocalFileBrowser) && fromPath.equals(to.getCurrentPath());
        try {
            for (int i = 0; i < entries.length; i++) {
                if (entries[i].isDirectory()) {
                    skipped += " " + entries[i].path;
                } else {
                    // Type 2 marks a file (type 1 is a folder), and the name is kept as it is in
                    // the target folder.
                    FileEntry target = new FileEntry(entries[i].path, (byte) 2);
                    if (!itself && mayReplace(to, target)) {
                        copy(from, entries[i], fromPath, to, target, null, null);
                    }
                }
            }
        } finally {
            // Listing in finally shows the files copied so far even when a later copy fails or is
            // cancelled.
            list(panel, true);
        }
        if (skipped.length() != 0) {
            midlet.ErrorShow("Невозможно копировать папку" + skipped);
        }
    }

    /**
     * True when the target is not there yet, or the user agrees to replace it.
     */
    private boolean mayReplace(FileSource to, FileEntry target) throws FtpException {
        // Asks only when the target exists; a cancelled question keeps the old file and skips this
        // one.
        return !to.exists(target) || midlet.Alert_Show("Файл " + target.path + " уже существует. Заменить?");
    }

    /**
     * One file with the progress bar; a cancel closes the target and ends the job, an error in a
     * conversion (a filter on either side) also removes the target.
     */
    private void copy(FileSource from, FileEntry entry, String fromPath, FileSource to, FileEntry target, TransferFilter readFilter, TransferFilter writeFilter) throws InterruptedException, FileOperationException, FtpException {
        // The file's size from its source sets the full length of the progress bar.
        handle.show(midlet.ProgressView(true), from.loadEntryInfo(entry, fromPath).size, entry.path);
        // An FTP connection carries one transfer at a time, so within one it reads the file first.
        MemorySink buffer = from == to && from instanceof RemoteFileBrowser ? new MemorySink() : null;
        DataSink out = buffer != null ? buffer : to.openOutputStream(target, false, writeFilter);
        try {
            from.copyFileTo(entry, out, handle, fromPath, readFilter);
        } catch (Exception e) {
            try {
                // Errors while closing are ignored so that the original exception is what the job
                // reports.
                out.close2();
            } catch (Exception e1) {
            }
            // The partial target is deleted only when it was written directly, the job was not
            // cancelled, and a filter was involved; a plain copy keeps what arrived.
            if (out != buffer && !(e instanceof InterruptedException) && (readFilter != null || writeFilter != null)) {
                to.deleteFile(target);
            }
            throw e;
        }
        if (buffer != null) {
            out = to.openOutputStream(target, false, writeFilter);
            byte[] data = buffer.toByteArray();
            // Writes in steps of the target's available(); for example, if it reports 4096, a
            // 10000 byte file goes out as 4096, 4096 and 1808 bytes.
            for (int i = 0; i < data.length; i += out.available()) {
                out.write(data, i, Math.min(out.available(), data.length - i));
            }
        }
        out.close2();
    }

    private static final class MemorySink extends ByteArrayOutputStream implements DataSink {
        /**
         * Closing does nothing, so the collected bytes stay readable by toByteArray after
         * copyFileTo.
         */
        public final void close2() {
        }

        public final int available() {
            // The chunk size the copier is offered while filling memory: 15360 bytes.
            return 15 * 1024;
        }
    }

    /**
     * Encrypts or decrypts (crypt), compresses or unpacks (archive) each file beside itself;
     * folders, and files without the extension to take off, are skipped and reported.
     */
    private void convertFiles(boolean crypt, boolean forward, FileEntry[] entries, int panel) throws InterruptedException, FileOperationException, FtpException {
        String ext = crypt ? EntryInfoProvider.EXTENSION : EntryDetailProvider.EXTENSION;
        // Attribute 3 marks encrypted files and 4 gzip files, matching the extension chosen above.
        byte attribute = crypt ? (byte) 3 : (byte) 4;
        String password = null;
        // A cancelled password prompt ends the job before any file is touched.
        if (crypt && (password = askPassword(forward ? "Зашифровать" : "Расшифровать", forward)) == null) {
            return;
        }
        FileSource source = sources[panel];
        String path = source.getCurrentPath();
        String skipped = "";
        String folders = "";
        try {
            for (int i = 0; i < entries.length; i++) {
                FileEntry entry = entries[i];
                if (entry.isDirectory()) {
                    folders += " " + entry.path;
                    continue;
                }
                // Going back needs the extension's attribute on the entry, since the code below
                // cuts ext.length() characters off the name.
                if (!forward && !entry.getAttribute(attribute)) {
                    skipped += " " + entry.path;
                    continue;
                }
                // Forward adds the extension, "notes.txt" becoming "notes.txt.enc"; backward
                // removes it, "notes.txt.gz" becoming "notes.txt".
                String name = forward ? entry.path + ext : entry.path.substring(0, entry.path.length() - ext.length());
                // A new filter for every file, because each holds the stream state of one file,
                // such as the salt and cipher.
                TransferFilter filter = crypt ? new CryptFilter(forward, password) : new GzipFilter();
                FileEntry target = new FileEntry(name, (byte) 2);
                if (!mayReplace(source, target)) {
                    continue;
                }
                // Encryption, decryption and unpacking run on the reading side; only compression
                // filters the writing side.
                if (crypt || !forward) {
                    copy(source, entry, path, source, target, filter, null);
                } else {
                    copy(source, entry, path, source, target, null, filter);
                }
            }
        } finally {
            // Listed in finally, so files already converted show up even if a later one fails.
            list(panel, true);
        }
        String report = folders.length() != 0 ? "Невозможно копировать папку" + folders + "\n" : "";
        if (skipped.length() != 0) {
            report += "Файл без расширения " + ext + ":" + skipped;
        }
        if (report.length() != 0) {
            midlet.ErrorShow(report.trim());
        }
    }

    /**
     * The password the user typed, twice when confirm; null when cancelled.
     */
    private String askPassword(String title, boolean confirm) throws FtpException {
        String[] p = new String[2];
        // A true result means the user cancelled, which gives null.
        if (midlet.Password_Input(title, p, confirm)) {
            return null;
        }
        // With confirm, the two typed passwords must match or the job ends with an error.
        if (confirm && !p[0].equals(p[1])) {
            throw new FtpException("Пароли не совпадают");
        }
        return p[0];
    }

    /**
     * Reads a file of the panel into a new TextEditor and shows it, or fills the template list.
     */
    private void openDocument(FileEntry entry, int panel) throws InterruptedException, FileOperationException, FtpException {
        FileSource source = sources[panel];
        TransferFilter filter = null;
        String name = entry.path;
        // Attribute 3 marks an encrypted file: the password is asked first, and the shown name
        // loses ".enc".
        if (entry.getAttribute((byte) 3)) {
            String password = askPassword("Пароль", false);
            if (password == null) {
                return;
            }
            filter = new CryptFilter(false, password);
            name = name.substring(0, name.length() - EntryInfoProvider.EXTENSION.length());
        }
        TextEditor document = new TextEditor(entry, source, model);
        handle.show(midlet.ProgressView(true), source.loadEntryInfo(entry, null).size, entry.path);
        // The decrypting filter sits on the document's input side, so copyFileTo itself runs
        // without a filter.
        DataSink out = document.openOutputStream(entry, false, filter);
        source.copyFileTo(entry, out, handle, null, null);
        out.close2();
        // Read for the template list: the text goes to the template vector and the open editor
        // stays as it was.
        if (midlet.blShablon_Read) {
            midlet.Shablon_InicialVectorIsFile(document.text.toString());
            return;
        }
        editor = document;
        editorName = name;
        editorPanel = panel;
        midlet.TextEditor_Show(document.text, name, false);
    }

    /**
     * Writes the document into the panel's folder, asking a name when there is none or for save
     * as, and a password twice when encrypting.
     */
    private void writeDocument(int panel, boolean saveAs, boolean encrypt) throws InterruptedException, FileOperationException, FtpException {
        String name = editorName;
        if (saveAs || name == null) {
            // The suggested name gets ".enc" when saving encrypted; a cancelled or empty name ends
            // the save.
            name = midlet.TextEditor_InicialTextBox("Сохранить как", name == null ? "" : encrypt ? name + EntryInfoProvider.EXTENSION : name, false);
            if (name == null || name.length() == 0) {
                return;
            }
        }
        TransferFilter filter = null;
        if (encrypt) {
            String password = askPassword("Зашифровать", true);
            if (password == null) {
                return;
            }
            filter = new CryptFilter(true, password);
        }
        FileSource target = sources[panel];
        FileEntry entry = new FileEntry(name, (byte) 2);
        // With automatic backup, an existing file becomes "<name>.bak": an older backup is deleted
        // first so the rename has a free name, "a.txt" becoming "a.txt.bak".
        if (model.autoBackup && target.exists(entry)) {
            FileEntry backup = new FileEntry(name + ".bak", (byte) 2);
            if (target.exists(backup)) {
                target.deleteFile(backup);
            }
            target.renameFile(entry, backup.path);
        }
        // The progress total is the text length, in characters.
        handle.show(midlet.ProgressView(true), editor.text.length(), name);
        DataSink out = target.openOutputStream(entry, false, filter);
        editor.copyFileTo(entry, out, handle, name, null);
        out.close2();
        // An encrypted save leaves editorName unchanged, so the document keeps its plain name for
        // the next plain save.
        if (!encrypt) {
            editorName = name;
            midlet.TextEditor_Show(null, name, true);
        }
        list(panel, true);
    }

    private void saveSettings() {
        // Any failure is reported, and the settings in memory stay as they were.
        try {
            DataOutput out = LocalFileBrowser.openRecordStoreForWrite("settings");
            model.write(out);
            LocalFileBrowser.writeRecordStore(out, "settings");
        } catch (Exception e) {
            midlet.ErrorShow("Ошибка записи настроек");
        }
    }

    private String aboutText() {
        return "Файловый менеджер с FTP-клиентом, текстовым редактором, шифрованием и архиватором.\nПрограмма не зарегистрирована.";
    }

    // Panels

    public final void openLocal(int panel) {
        queue(LOCAL, panel, null, false);
    }

    public final void enterDirectory(int panel, String path, boolean flag) {
        queue(ENTER, panel, path, flag);
    }

    public final void goUp(int panel) {
        queue(UP, panel, null, false);
    }

    public final void rescan(int panel) {
        queue(LIST, panel, null, true);
    }

    // File actions

    public final void removeFiles(FileEntry[] entries, int panel) {
        queue(DELETE, panel, entries, false);
    }

    public final void renameItem(FileEntry entry, int panel) {
        queue(new RenameAction(this, entry, panel));
    }

    public final void makeDirectory(int panel) {
        queue(MKDIR, panel, null, false);
    }

    public final void copyToClipboard(FileEntry[] entries, int panel) {
        clipboard = entries;
        clipSource = sources[panel];
        // Source object and folder are kept from this moment, so a later paste still reads from
        // there even after the panel has moved elsewhere.
        clipPath = sources[panel].getCurrentPath();
    }

    public final void pasteFromClipboard(int panel) {
        if (clipboard != null) {
            queue(PASTE, panel, new Object[] { clipSource, clipPath, clipboard }, false);
        }
    }

    public final void copyToOtherPanel(int panel, FileEntry[] entries) {
        // 1 - panel is the other panel: 0 gives 1 and 1 gives 0.
        queue(PASTE, 1 - panel, new Object[] { sources[panel], sources[panel].getCurrentPath(), entries }, false);
    }

    /**
     * "Как корневая": the active local panel's folder becomes the root of Локальное.
     */
    public final void setAsRoot(int panel) {
        // Remote panels are ignored, since only a local path can be the local root.
        if (sources[panel] instanceof LocalFileBrowser) {
            model.localRoot.path = sources[panel].getCurrentPath();
        }
    }

    public final FileEntry loadEntryInfo(FileEntry entry, int panel) {
        return sources[panel].loadEntryInfo(entry, null);
    }

    public final long getFreeSpace(int panel) {
        return sources[panel].getFreeSpace();
    }

    /**
     * Queued once the properties form has handed the screen back, so that an error shows over it.
     */
    public final void applyAttributes(FileEntry entry, int panel) {
        queueLater(ATTRIBUTES, panel, entry);
    }

    public final String getPanelPath(int panel) {
        return sources[panel].getCurrentPath();
    }

    public final void cancelProgress(ProgressController controller) {
        handle.cancel(controller);
    }

    // FTP

    public final void connectPanel(FtpServerList profile, int panel) {
        String login = profile.anonymous ? "anonymous" : profile.login;
        String password = profile.anonymous ? model.anonymousPassword : profile.password;
        queue(CONNECT, panel, new Object[] { profile.host, new Integer(profile.port), login, password }, false);
    }

    public final void disconnect(int panel) {
        queue(new IndexedAction(this, panel));
    }

    /**
     * Closes the panel's connection and gives it the local file system again.
     */
    public final void closePanel(int panel) {
        try {
            // Runs directly on the calling thread instead of through the queue, without acquiring
            // the handle.
            execute(LOCAL, panel, null, false);
        } catch (Exception e) {
            midlet.ErrorShow("Ошибка: " + e.getMessage());
        }
    }

    /**
     * Permissions "rwxr-xr-x" as the number "755": always toward the server, for display only
     * with "CHMOD -как число".
     */
    public final String encodePermissions(String text, boolean toServer) {
        // Text of another length than 9, such as an already numeric "755", is returned unchanged.
        if ((!toServer && !model.chmodAsNumber) || text.length() != 9) {
            return text;
        }
        int n = 0;
        for (int i = 0; i < 9; i++) {
            // Each character adds one bit, '-' giving 0 and any other 1: "rwxr-xr-x" gives binary
            // 111101101, which is 493, and in base 8 "755".
            n = n * 2 + (text.charAt(i) == '-' ? 0 : 1);
        }
        return Integer.toString(n, 8);
    }

    // Editor

    public final void openItem(FileEntry entry, int panel) {
        if (entry.isDirectory()) {
            enterDirectory(panel, entry.path, false);
        } else {
            queue(OPEN, panel, entry, false);
        }
    }

    /**
     * Queued once the current command has been handled, so that a blShablon_Save set by the
     * caller right after this call is seen.
     */
    public final void openTextEditor(String name, int panel) {
        // queueLater defers the job until the command being handled is done.
        queueLater(NEW_TEXT, panel, name);
    }

    /**
     * On a thread of its own: the template list, opened from this text box, may leave the box
     * for good (Записать, Читать) and go on with jobs of the worker.
     */
    public final void editPage(final int begin, final int end) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Runs EDIT without the queue or the handle, so a worker job can run at the
                    // same time.
                    execute(EDIT, 0, new int[] { begin, end }, false);
                } catch (Exception e) {
                    midlet.ErrorShow("Ошибка: " + e.getMessage());
                }
            }
        }).start();
    }

    public final void save(int panel, boolean saveAs, boolean encrypt) {
        queue(SAVE, panel, new boolean[] { saveAs, encrypt }, false);
    }

    public final void closeEditor(boolean menuHidden) {
        queue(CLOSE_EDITOR, 0, null, menuHidden);
    }

    public final void setEditorSettings(String charset, int sizeKb, int codepage, boolean backup) {
        model.encodingName = charset;
        // The size comes in kilobytes and is stored in bytes: 64 becomes 65536.
        model.maxFileSize = sizeKb * 1024;
        model.defaultCodepage = codepage;
        model.autoBackup = backup;
        saveSettings();
    }

    // Templates

    public final void loadTemplates(String name) {
        try {
            // The store is created if it does not exist yet, so a first read gives an empty list.
            RecordStore store = RecordStore.openRecordStore(name, true);
            LocalFileBrowser.readTemplateNames(store);
            store.closeRecordStore();
        } catch (Exception e) {
            midlet.ErrorShow("Ошибка: " + e.getMessage());
        }
    }

    public final void saveTemplates(String name, boolean create) {
        if (LocalFileBrowser.templateNames == null) {
            return;
        }
        try {
            try {
                // The old store is deleted first so that the list is written whole into a fresh
                // store; a failed delete, such as when the store is absent, is ignored.
                RecordStore.deleteRecordStore(name);
            } catch (Exception e) {
            }
            RecordStore store = RecordStore.openRecordStore(name, create);
            LocalFileBrowser.writeTemplateNames(store, LocalFileBrowser.templateNames);
            store.closeRecordStore();
        } catch (Exception e) {
            midlet.ErrorShow("Ошибка: " + e.getMessage());
        }
    }

    // Crypt and archive

    public final void cryptFiles(boolean encrypt, FileEntry[] entries, int panel) {
        queue(CRYPT, panel, entries, encrypt);
    }

    public final void archiveFiles(boolean compress, FileEntry[] entries, int panel) {
        queue(ARCHIVE, panel, entries, compress);
    }

    // Help menu

    public final void showAbout() {
        midlet.About_Show(aboutText());
    }

    public final void showHelp() {
        midlet.InformShow("Помощь", "Левая софт-клавиша - меню, правая или 7 - назад.\n"
            + "2/8 - вверх/вниз, 4/6 - другая панель, 5 - открыть, 0 - выделить, * - скрыть меню.\n"
            + "Соединение: локальные файлы, FTP-профили, разъединить.\nДействия: назад, удалить, переименовать, создать папку, обновить.\n"
            + "Правка: копировать, вставить, загрузить в другую панель, корневая папка, выделение.\n"
            + "Шифровать, Архиватор: файлы .enc и .gz.\nТекст.Редактор: открыть в кодировке, создать, настройки.\n"
            + "В редакторе: 2/8 строки, 4/6 страницы, 1 - закрыть.");
    }

    public final void showRegistration() {
        queue(REGISTER, 0, null, false);
    }

    public final void checkTrial() {
        // Only while connectionId is still -1, the same test that shows the about text at start.
        if (model.connectionId == -1) {
            queue(NAG, 0, null, false);
        }
    }

    public final void setModel(AppSettings settings) {
        // The new settings are used at once; saving and listing both panels again run later on the
        // worker.
        model = settings;
        queue(SETTINGS, 0, null, false);
    }

    /**
     * Saves the settings, closes both panels' connections and ends the MIDlet.
     */
    public final void close() {
        // Settings are saved and connections closed on the calling thread before the worker is
        // told to stop.
        saveSettings();
        for (int i = 0; i < sources.length; i++) {
            sources[i].closeConnection();
        }
        synchronized (queue) {
            // The worker sees closed after its current task, ends its loop, and drops any tasks
            // still queued.
            closed = true;
            queue.notify();
        }
        midlet.dispose();
    }
}
