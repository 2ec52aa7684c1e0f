import java.util.Random;

import org.bouncycastle.crypto.digests.SHA1Digest;

/**
 * Random whose output comes from SHA-1. Seeds are mixed into the digest state, and each
 * further block is hashed from the counter and the previous block.
 */
public final class CryptoRandom
    extends Random {
    private byte[] blockBuffer;
    private SHA1Digest digest;
    private long counter;
    private byte[] intBuffer;
    private byte[] longBuffer;

    public CryptoRandom() {
	// Random's constructor passes 0 to the overridden setSeed before digest exists. setSeed
	// ignores zero, so that call does nothing.
	super(0L);
	counter = 1L;
	digest = new SHA1Digest();
	blockBuffer = new byte[digest.getDigestSize()];
	intBuffer = new byte[4];
	longBuffer = new byte[8];
	setSeed(System.currentTimeMillis());
    }

    public final void mixIn(byte[] bytes) {
	digest.update(bytes, 0, bytes.length);
    }

    public final void fillBytes(byte[] result) {
	int index = 0;
	// The first block is the digest of everything mixed in so far.
	digest.doFinal(blockBuffer, 0);

	for (int i = 0; i != result.length; ++i) {
	    if (index == blockBuffer.length) {
		byte[] counterBytes = longToBytes(counter++);
		digest.update(counterBytes, 0, counterBytes.length);
		digest.update(blockBuffer, 0, blockBuffer.length);
		digest.doFinal(blockBuffer, 0);
		index = 0;
	    }
	    result[i] = blockBuffer[index++];
	}
	// Feeds the counter and the last block back into the digest, so the next call starts from a
	// new state.
	byte[] counterBytes = longToBytes(counter++);
	digest.update(counterBytes, 0, counterBytes.length);
	digest.update(blockBuffer, 0, blockBuffer.length);
    }

    public final void setSeed(long seed) {
	if (seed != 0L) {
	    mixIn(longToBytes(seed));
	}
    }

    public final int nextInt() {
	fillBytes(intBuffer);
	int result = 0;
	for (int i = 0; i < 4; i++) {
	    // Bytes are combined big-endian.
	    result = (result << 8) + (intBuffer[i] & 0xFF);
	}
	return result;
    }

    /**
     * Little-endian. The shared buffer is overwritten by the next call, so callers must use it at
     * once.
     */
    private byte[] longToBytes(long value) {
	for (int i = 0; i != 8; i++) {
	    longBuffer[i] = (byte) value;
	    value >>>= 8;
	}
	return longBuffer;
    }

    static {
	new CryptoRandom();
    }
}
