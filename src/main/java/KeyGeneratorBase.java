/*
 * Stores a password, salt and iteration count through init, for subclasses to derive cipher
 * parameters of the requested bit length in generateKey.
 */
import org.bouncycastle.crypto.CipherParameters;

/**
 * Password based key generator.
 */
public abstract class KeyGeneratorBase {
    protected byte[] password;
    protected byte[] salt;
    protected int iterationCount;

    public void init(byte[] password, byte[] salt, int iterations) {
        this.password = password;
        this.salt = salt;
        this.iterationCount = iterations;
    }

    public abstract CipherParameters generateKey(int bits);
}
