import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

/**
 * Gzip on the writing side (GzipWriter), gunzip on the reading side.
 */
public final class GzipFilter extends TransferFilter {
    private OutputStream out;
    private GzipWriter writer;
    private InputStream in;

    public final void setOutput(OutputStream out) throws IOException {
        this.out = out;
        writer = new GzipWriter(out);
    }

    public final void write(byte[] b, int off, int len) throws IOException {
        writer.write(b, off, len);
    }

    public final void flush() throws IOException {
        writer.flush();
    }

    /**
     * Writes the trailer, or closes the input on the reading side.
     */
    public final void finish() throws IOException {
        if (writer != null) {
            writer.finish();
        } else if (in != null) {
            in.close();
        }
    }

    /**
     * GzipWriter.close would finish a second time, so only the output is closed.
     */
    public final void close() throws IOException {
        out.close();
    }

    public final void start(InputStream in) throws IOException {
        this.in = new GZIPInputStream(in);
    }

    public final int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    public final int available() {
        return 4096;
    }
}
