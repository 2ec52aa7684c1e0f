import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * HMAC over a HashDigest.
 */
public final class HmacEngine {
    private final HMac mac;
    public int macSize;

    public HmacEngine(HashDigest digest) {
        mac = new HMac(digest);
        macSize = mac.getMacSize();
    }

    public final void init(CipherParams key) {
        mac.init(new KeyParameter(((ByteBlock) key).bytes));
    }

    public final void update(byte[] in, int off, int len) {
        mac.update(in, off, len);
    }

    public final int doFinal(byte[] out, int off) {
        return mac.doFinal(out, off);
    }
}
