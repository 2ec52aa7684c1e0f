import org.bouncycastle.crypto.CipherParameters;

public final class ByteBlock implements CipherParameters
{
    public byte[] bytes;

    public ByteBlock(byte[] array) {
	this(array, 0, array.length);
    }

    /**
     * Copies length bytes starting at offset, so later changes to array don't affect this block.
     */
    public ByteBlock(byte[] array, int offset, int length) {
	this.bytes = new byte[length];
	System.arraycopy(array, offset, this.bytes, 0, length);
    }
}
