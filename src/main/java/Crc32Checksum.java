import java.util.zip.CRC32;

/**
 * CRC32 of the bytes passed to update.
 */
public final class Crc32Checksum {
    private final CRC32 crc = new CRC32();

    public final void update(byte[] b, int off, int len) {
        crc.update(b, off, len);
    }

    public final long getValue() {
        return crc.getValue();
    }
}
