/**
 * A BufferBase whose capacity is fixed at 65536 bytes.
 */
public final class Buffer64K
    extends BufferBase {
    public Buffer64K() {
        super(65536);
    }
}
