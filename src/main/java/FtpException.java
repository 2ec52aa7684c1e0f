/**
 * Checked error for transfer and display failures, with optional message.
 */
public final class FtpException
    extends Exception {

    public FtpException() {
    }

    public FtpException(String str) {
        super(str);
    }
}
