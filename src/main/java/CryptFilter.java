/*
 * Runs a password cipher over a stream in pieces, either pushed through write toward an output or
 * pulled through read from an input. Both paths share process. On decryption it holds back the
 * first 16 bytes as salt, and on encryption it emits a fresh salt before any cipher output. It
 * then feeds the rest through the buffered AES cipher, and doFinal adds or checks the padded last
 * block. On the writing side setOutput comes first and finish is called once after the last write;
 * on the reading side start comes first, and read calls doFinal itself at end of input.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * Encrypts or decrypts with a password, on either side of a copy. The encrypted form is a 16 byte
 * salt followed by AES-256-CBC with PKCS7 padding; key and IV come from PBKDF2-HMAC-SHA1 over the
 * UTF-8 password and the salt, 1000 iterations.
 */
public final class CryptFilter extends TransferFilter {
    private final boolean encrypt;
    private final byte[] password;
    /**
     * Filled across calls while decrypting, since the first write or read may hold fewer than 16
     * bytes; saltLength counts how many are in so far.
     */
    private final byte[] salt = new byte[16];
    private int saltLength;
    private PaddedBufferedBlockCipher cipher;
    private OutputStream out;
    private InputStream in;
    /**
     * Cipher output not yet handed to a reader; pendingPos is how much of it read has already
     * copied out, and eof is set once the doFinal output has been loaded.
     */
    private byte[] pending = new byte[0];
    private int pendingPos;
    private boolean eof;

    public CryptFilter(boolean encrypt, String password) {
        this.encrypt = encrypt;
        byte[] p;
        try {
            // If UTF-8 is not supported, the platform default encoding is used instead, so the
            // same password can give other key bytes on such a device.
            p = password.getBytes("UTF-8");
        } catch (IOException e) {
            p = password.getBytes();
        }
        this.password = p;
    }

    /**
     * Starts the cipher once the salt is known: made up when encrypting (and put before the
     * data), taken from the first 16 bytes when decrypting.
     */
    private byte[] process(byte[] b, int off, int len) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        // The cipher is created lazily because the key depends on the salt, which on decryption is
        // only known after 16 input bytes.
        if (cipher == null) {
            if (encrypt) {
                new CryptoRandom().fillBytes(salt);
                result.write(salt, 0, salt.length);
                saltLength = salt.length;
            } else {
                // Takes only as many bytes as the salt still lacks: with 10 bytes then 20, the
                // first call stores 10 and returns nothing, and the second stores 6 and passes the
                // remaining 14 to the cipher.
                int n = Math.min(salt.length - saltLength, len);
                System.arraycopy(b, off, salt, saltLength, n);
                saltLength += n;
                off += n;
                len -= n;
            }
            // Salt still incomplete: returns what was produced so far, which is empty on
            // decryption.
            if (saltLength < salt.length) {
                return result.toByteArray();
            }
            Pbkdf2KeyGenerator generator = new Pbkdf2KeyGenerator();
            generator.init(password, salt, 1000);
            // 384 bits give 48 bytes: bytes 0 to 31 are the AES-256 key and bytes 32 to 47 the CBC
            // IV, matching the offsets passed to init below.
            byte[] key = ((ByteBlock) generator.generateKey(384)).bytes;
            cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
            cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key, 0, 32), key, 32, 16));
        }
        // processBytes may write fewer bytes than the array holds, or none, because it keeps back
        // a partial block, so only the returned count is copied into the result.
        byte[] o = new byte[cipher.getUpdateOutputSize(len)];
        result.write(o, 0, cipher.processBytes(b, off, len, o, 0));
        return result.toByteArray();
    }

    private byte[] doFinal() throws FtpException {
        // An empty call still starts the cipher when encrypting, so an empty input still gets its
        // salt; start holds that salt, or nothing when the cipher already ran.
        byte[] start = process(new byte[0], 0, 0);
        // When decrypting, a cipher that is still null means the input ended before 16 salt bytes
        // arrived.
        if (cipher == null) {
            throw new FtpException("Неверный пароль");
        }
        byte[] o = new byte[start.length + cipher.getOutputSize(0)];
        System.arraycopy(start, 0, o, 0, start.length);
        try {
            // On decryption doFinal checks and removes the PKCS7 padding; a wrong key usually
            // leaves invalid padding and raises InvalidCipherTextException, which gives the same
            // password error.
            int n = start.length + cipher.doFinal(o, start.length);
            byte[] result = new byte[n];
            System.arraycopy(o, 0, result, 0, n);
            return result;
        } catch (InvalidCipherTextException e) {
            throw new FtpException("Неверный пароль");
        }
    }

    public final void setOutput(OutputStream out) throws IOException {
        this.out = out;
    }

    public final void write(byte[] b, int off, int len) throws IOException {
        out.write(process(b, off, len));
    }

    public final void flush() throws IOException {
        out.flush();
    }

    /**
     * Writes the last block, or closes the input on the reading side.
     */
    public final void finish() throws IOException {
        // out is set only on the writing side and in only on the reading side, so the final block
        // is written here only when writing; a reader gets it from read instead.
        if (out != null) {
            try {
                out.write(doFinal());
            } catch (FtpException e) {
                throw new IOException(e.getMessage());
            }
        } else if (in != null) {
            in.close();
        }
    }

    public final void close() throws IOException {
        out.close();
    }

    public final void start(InputStream in) throws IOException {
        this.in = in;
    }

    public final int read(byte[] b, int off, int len) throws IOException, FtpException {
        byte[] buffer = new byte[len];
        // Loops because process can return nothing, for example while the salt is still filling or
        // the cipher holds a partial block, so input is read until there is output or the stream
        // ends.
        while (pendingPos == pending.length) {
            if (eof) {
                return -1;
            }
            int n = in.read(buffer, 0, len);
            if (n == -1) {
                // End of input: the padded last block becomes the final pending data, and eof
                // makes the next empty pass return -1.
                pending = doFinal();
                eof = true;
            } else {
                pending = process(buffer, 0, n);
            }
            pendingPos = 0;
        }
        // Hands out at most len bytes; the rest stays pending for the next call.
        int n = Math.min(len, pending.length - pendingPos);
        System.arraycopy(pending, pendingPos, b, off, n);
        pendingPos += n;
        return n;
    }

    public final int available() {
        return 4096;
    }
}
