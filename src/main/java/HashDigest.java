import org.bouncycastle.crypto.digests.SHA1Digest;

/**
 * SHA-1.
 */
public final class HashDigest extends SHA1Digest {
}
