import org.bouncycastle.crypto.CipherParameters;

public final class ByteBlock implements CipherParameters
{
    public byte[] bytes;

    public ByteBlock(byte[] array) {
	this(array, 0, array.length);
    }

    /**
     * Copies n2 bytes starting at offset n, so later changes to array don't affect this block.
     */
    public ByteBlock(byte[] array, int n, int n2) {
	this.bytes = new byte[n2];
	System.arraycopy(array, n, this.bytes, 0, n2);
    }
}
