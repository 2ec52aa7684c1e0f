import java.io.IOException;
import java.io.OutputStream;

/**
 * Compresses what is written with its DeflateEngine into out.
 */
public class DeflateOutputStream extends FilterStream {
    protected DeflateEngine deflater;
    private final byte[] buffer;

    public DeflateOutputStream(OutputStream out, DeflateEngine deflater, int bufferSize) {
        super(out);
        this.deflater = deflater;
        buffer = new byte[bufferSize];
    }

    public void write(byte[] b, int off, int len) throws IOException {
        deflater.setInput(b, off, len);
        while (!deflater.needsInput()) {
            deflate();
        }
    }

    private void deflate() throws IOException {
        int n = deflater.deflate(buffer, 0, buffer.length);
        if (n > 0) {
            out.write(buffer, 0, n);
        }
    }

    public void finish() throws IOException {
        deflater.finish();
        while (!deflater.finished()) {
            deflate();
        }
    }

    public void close() throws IOException {
        finish();
        out.close();
    }
}
