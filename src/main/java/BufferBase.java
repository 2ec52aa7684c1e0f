/**
 * A byte buffer of fixed capacity.
 */
public class BufferBase {
    public final byte[] data;

    public BufferBase(int capacity) {
        data = new byte[capacity];
    }
}
