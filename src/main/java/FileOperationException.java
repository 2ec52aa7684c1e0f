/**
 * Checked error of a file operation; the message, when there is one, is shown to the user.
 */
public final class FileOperationException
    extends Exception {

    public FileOperationException() {
    }

    public FileOperationException(String str) {
        super(str);
    }
}
