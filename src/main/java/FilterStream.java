import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream that passes its bytes on to out.
 */
public class FilterStream extends OutputStream {
    protected OutputStream out;

    public FilterStream(OutputStream out) {
        this.out = out;
    }

    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    public void flush() throws IOException {
        out.flush();
    }

    public void close() throws IOException {
        out.close();
    }
}
