import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Transforms the bytes of a copy. One object works on one side: setOutput, write, flush, finish
 * and close on the writing side; start and read on the reading side.
 */
public abstract class TransferFilter {

    public abstract void setOutput(OutputStream out) throws IOException;

    public abstract void write(byte[] b, int off, int len) throws IOException;

    public abstract void flush() throws IOException;

    public abstract void finish() throws IOException;

    public abstract void close() throws IOException;

    public abstract void start(InputStream in) throws IOException;

    /**
     * Returns -1 at the end of the data.
     */
    public abstract int read(byte[] b, int off, int len) throws IOException, FtpException;

    /**
     * The largest block the filter takes at once.
     */
    public abstract int available();
}
