/**
 * Unit of work run with a ProgressHandle; may fail with file or FTP errors.
 */
public interface Task {
    void run(ProgressHandle handle)
        throws FileOperationException, FtpException;
}
