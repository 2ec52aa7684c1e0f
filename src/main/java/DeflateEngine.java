import java.util.zip.Deflater;

/**
 * Deflate compressor; nowrap gives raw deflate data without the zlib header.
 */
public final class DeflateEngine extends Deflater {

    public DeflateEngine(int level, boolean nowrap) {
        super(level, nowrap);
    }
}
