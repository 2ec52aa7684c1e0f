/**
 * A file system that a panel browses: the local one (LocalFileBrowser), an FTP server
 * (RemoteFileBrowser) or the open document (TextEditor).
 */
public abstract class FileSource {

    /**
     * ".." is passed for going up one level; recursive is whatever flag the caller gave with the
     * folder name.
     */
    public abstract void changeDirectory(String subdir, boolean recursive) throws FtpException, FileOperationException;

    public abstract void setMode(byte mode);

    public abstract String getCurrentPath();

    /**
     * force asks for a fresh listing rather than one kept from an earlier call; the result starts
     * with the current folder as entry 0.
     */
    public abstract FileEntry[] listFiles(boolean force, boolean showHidden) throws FtpException, FileOperationException;

    /**
     * dir may be null, meaning the current folder.
     */
    public abstract FileEntry loadEntryInfo(FileEntry entry, String dir);

    /**
     * -1 means no free-space figure.
     */
    public long getFreeSpace() {
        // Sources that can report free space override this.
        return -1L;
    }

    public abstract void setAttributes(FileEntry entry) throws FtpException, FileOperationException;

    public abstract boolean exists(FileEntry entry) throws FtpException;

    /**
     * The returned sink receives the file's bytes, passed through filter when one is given, before
     * they reach the entry.
     */
    public abstract DataSink openOutputStream(FileEntry entry, boolean append, TransferFilter filter) throws FileOperationException, FtpException;

    public abstract void copyFileTo(FileEntry entry, DataSink output, ProgressHandle handle, String path, TransferFilter filter) throws FtpException, FileOperationException, InterruptedException;

    public abstract void closeConnection();

    public abstract void deleteFile(FileEntry entry) throws FtpException, FileOperationException;

    public abstract String getLabel();

    public abstract void setLabel(FileEntry entry, String label) throws FtpException, FileOperationException;

    public abstract void renameFile(FileEntry entry, String newName) throws FtpException, FileOperationException;

    public abstract void createDirectory(String name) throws FtpException, FileOperationException;
}
