/*
 * Derives key bytes with PBKDF2, using HMAC-SHA1 as the pseudorandom function. generateKey takes a
 * size in bits, and deriveKey works out how many 20-byte blocks cover it. computeBlock then fills
 * each block from the password, salt and iteration count held by KeyGeneratorBase, plus a 1-based
 * block index written big-endian.
 */
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

public final class Pbkdf2KeyGenerator extends KeyGeneratorBase
{
    private HMac prf;

    public Pbkdf2KeyGenerator() {
	this.prf = new HMac(new SHA1Digest());
    }

    /**
     * The first round is HMAC(password, salt followed by counter), and each later round hashes the
     * previous result and XORs it into the block. A count of 0 is rejected, but only after the
     * first round has been copied into output.
     */
    private void computeBlock(byte[] s, byte[] salt, int iterations, byte[] counter, byte[] output, int offset) {
	final byte[] t = new byte[this.prf.getMacSize()];
	final KeyParameter k = new KeyParameter(s);
	this.prf.init(k);
	if (salt != null) {
	    this.prf.update(salt, 0, salt.length);
	}
	this.prf.update(counter, 0, counter.length);
	this.prf.doFinal(t, 0);
	System.arraycopy(t, 0, output, offset, t.length);
	if (iterations == 0) {
	    throw new IllegalArgumentException("iteration count must be at least 1.");
	}
	for (int i = 1; i < iterations; ++i) {
	    this.prf.init(k);
	    this.prf.update(t, 0, t.length);
	    this.prf.doFinal(t, 0);
	    for (int j = 0; j != t.length; ++j) {
		output[offset + j] ^= t[j];
	    }
	}
    }

    private void intToBytes(byte[] array, final int n) {
	array[0] = (byte)(n >>> 24);
	array[1] = (byte)(n >>> 16);
	array[2] = (byte)(n >>> 8);
	array[3] = (byte)n;
    }

    private byte[] deriveKey(final int length) {
	final int blockSize = this.prf.getMacSize();
	// Ceiling division: a 16-byte key needs (16+19)/20 = 1 block, and a 32-byte key needs 2
	// blocks, which is 40 output bytes.
	final int blockCount = (length + blockSize - 1) / blockSize;
	final byte[] counter = new byte[4];
	final byte[] output = new byte[blockCount * blockSize];
	for (int i = 1; i <= blockCount; ++i) {
	    this.intToBytes(counter, i);
	    this.computeBlock(super.password, salt, super.iterationCount, counter, output, (i - 1) * blockSize);
	}
	return output;
    }

    public final CipherParameters generateKey(final int n) {
	// Converts bits to bytes: 128 gives 16, and only the first 16 of the 20 derived bytes are
	// kept.
	final int keyLength = n / 8;
	final byte[] deriveKey = this.deriveKey(keyLength);
	return new ByteBlock(deriveKey, 0, keyLength);
    }
}
