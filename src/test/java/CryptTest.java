/*
 * Tests Шифровать and Расшифровать on marked files, the editor's encrypted save, opening an .enc
 * file, and Pbkdf2KeyGenerator. The app's files are checked against a JDK reference: a 16-byte
 * salt, then AES-CBC ciphertext whose key and IV come from one 48-byte PBKDF2-HMAC-SHA1 output of
 * 1000 iterations. Password prompts are Forms; their TextFields are filled on the event thread
 * before OK is pressed. Each step waits for the worker with idle() before it checks files or
 * alerts.
 */
import static org.junit.Assert.*;

import java.util.*;
import javax.crypto.*;
import javax.crypto.spec.*;
import javax.microedition.lcdui.*;
import org.junit.Test;

/** Шифровать, the editor's Зашифровать, opening .enc files; PBKDF2. */
public class CryptTest extends AppTest {
    /**
     * ISO-8859-1 maps each byte 0..255 to exactly one char and back, so random bytes survive the
     * trip through a String in write and read.
     */
    static final String L = "ISO-8859-1";

    void password(String title, String... p) {
        Form f = (Form) prompt(title);
        // The form must have exactly as many fields as passwords given: two for encryption
        // (password and repeat), one for decryption.
        assertEquals(p.length, f.size());
        h.onEventThread(() -> {
            for (int i = 0; i < p.length; i++) ((TextField) f.get(i)).setString(p[i]);
        });
        h.command("OK");
        idle();
    }

    /** The file format by the JDK: salt, AES-256-CBC/PKCS7, key+IV by PBKDF2-HMAC-SHA1. */
    static Cipher jdk(int mode, String p, byte[] salt) throws Exception {
        // 384 bits give 48 bytes: bytes 0..31 become the AES-256 key and bytes 32..47 the IV.
        byte[] k = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
            .generateSecret(new PBEKeySpec(p.toCharArray(), salt, 1000, 384)).getEncoded();
        // The JDK's PKCS5Padding name pads 16-byte AES blocks the same way as PKCS7.
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(k, 0, 32, "AES"), new IvParameterSpec(k, 32, 16));
        return c;
    }

    String decrypt(String path, String p) throws Exception {
        byte[] f = read(file(path), L).getBytes(L);
        // The first 16 bytes of the file are the salt; the rest is ciphertext.
        return new String(jdk(Cipher.DECRYPT_MODE, p, Arrays.copyOf(f, 16)).doFinal(f, 16, f.length - 16), L);
    }

    @Test
    public void encryptAsksTwiceAndGivesEachMarkedFileAnEncCopyThatDecryptsBack() throws Exception {
        // Sizes around the 16-byte block edge plus one large file, so padding of a full extra
        // block (for 0 and 16) is covered.
        int[] sizes = {0, 15, 16, 17, 40000};
        String[] data = new String[5];
        for (int i = 0; i < 5; i++) {
            byte[] b = new byte[sizes[i]];
            new Random(i).nextBytes(b);
            write(file("c/f" + i), data[i] = new String(b, L), L);
        }
        start();
        enter("c/");
        menu(2, 4); // Выделить все
        menu(3, 0);
        prompt("Зашифровать");
        // Cancelling the password form must encrypt nothing.
        h.command("Отмена");
        idle();
        menu(3, 0);
        password("Зашифровать", "пароль", "пароли");
        assertEquals("Ошибка: Пароли не совпадают", alertText());
        h.command("OK");
        // The mismatch wrote no files: only the 5 originals are listed.
        assertEquals(5, names(0).size());
        menu(3, 0);
        password("Зашифровать", "пароль", "пароль");
        for (int i = 0; i < 5; i++) {
            String f = "c/f" + i + ".enc";
            // Padding always adds 1 to 16 bytes; for example, 16 bytes give 16 + 2*16 = 48 and 0
            // bytes give 16 + 16 = 32.
            assertEquals(16 + (sizes[i] / 16 + 1) * 16, file(f).length());
            assertEquals(data[i], decrypt(f, "пароль"));
            // The originals are removed so that decryption below has to recreate them.
            file("c/f" + i).delete();
        }
        // Обновить picks up the deletions, so Выделить все then marks only the .enc files.
        menu(1, 4); // Обновить
        menu(2, 4);
        menu(3, 1);
        password("Расшифровать", "пароль");
        for (int i = 0; i < 5; i++) assertEquals(data[i], read(file("c/f" + i), L));
    }

    @Test
    public void decryptSkipsAFileWithoutEncAndReportsAWrongPassword() throws Exception {
        byte[] salt = "fixed salt 16 b.".getBytes();
        byte[] c = jdk(Cipher.ENCRYPT_MODE, "ключ", salt).doFinal("secret".getBytes());
        // A wrong password here must fail on padding in the JDK, which makes the app's Неверный
        // пароль report a certain outcome rather than a chance one.
        try { // no valid padding by chance
            jdk(Cipher.DECRYPT_MODE, "wrong", salt).doFinal(c);
            fail();
        } catch (BadPaddingException e) {
        }
        // The file holds salt then ciphertext, written as Latin-1 so that each byte is kept.
        write(file("c/s.txt.enc"), new String(salt) + new String(c, L), L);
        write(file("c/plain.txt"), "plain", "UTF-8");
        start();
        enter("c/");
        menu(2, 4);
        menu(3, 1);
        password("Расшифровать", "ключ");
        assertEquals("Файл без расширения .enc: plain.txt", alertText());
        assertEquals("secret", read(file("c/s.txt"), "UTF-8"));
        h.command("OK");
        focus("s.txt.enc");
        // The replace question is answered first with Отмена, then with OK; the error is awaited
        // only after OK.
        for (String answer : new String[] {"Отмена", "OK"}) { // s.txt is there: replace it?
            menu(3, 1);
            password("Расшифровать", "wrong");
            assertEquals("Файл s.txt уже существует. Заменить?", alertText());
            h.command(answer);
            idle();
        }
        prompt("Ошибка");
        assertEquals("Ошибка: Неверный пароль", alertText());
        assertFalse(file("c/s.txt").exists()); // no garbage left
    }

    @Test
    public void editorEncryptsTheDocumentAndOpenAsksThePasswordAndShowsTheText() throws Exception {
        write(file("c/note.txt"), "Привет", "UTF-8");
        start();
        enter("c/");
        focus("note.txt");
        menu(5, 0, 1); // Текст.Редактор→Открыть→UTF-8
        menu(3); // the editor's Зашифровать
        // Save-as offers the document's name with .enc appended.
        assertEquals("note.txt.enc", ((TextBox) prompt("Сохранить как")).getString());
        h.command("OK");
        password("Зашифровать", "pw", "pw");
        menu(6); // Закрыть
        focus("note.txt.enc");
        menu(5, 0, 1);
        // Opening an .enc file asks a single password, then shows the plain text under the name
        // without .enc.
        password("Пароль", "pw");
        WrappedTextView v = (WrappedTextView) get(h.current(), "currentPanel");
        assertEquals("Привет", get(v, "text").toString());
        assertEquals("note.txt", v.fileName);
    }

    static String pbkdf2(String p, String s, int n, int bits) {
        Pbkdf2KeyGenerator g = new Pbkdf2KeyGenerator();
        g.init(p.getBytes(), s.getBytes(), n);
        // BigInteger drops leading zero bytes, so the hex is zero-padded to bits/4 digits, for
        // example 40 digits for 160 bits.
        return String.format("%0" + bits / 4 + "x", new java.math.BigInteger(1, ((ByteBlock) g.generateKey(bits)).bytes));
    }

    @Test
    public void pbkdf2GivesTheRfc6070Vectors() {
        // Iteration counts 1, 2 and 4096 with a single SHA-1 block of output.
        assertEquals("0c0420aeb2698345cf5eac70bf2d83c965ad8ee6", pbkdf2("password", "salt", 1, 160));
        assertEquals("ea600e44311f192490414fa62d3027f05da0c066", pbkdf2("password", "salt", 2, 160));
        assertEquals("4b26e5f19ecd8cad1b1bff6b7839d8b12183b633", pbkdf2("password", "salt", 4096, 160));
        // 200 bits is 25 bytes, more than one 20-byte SHA-1 block, so a second block is generated
        // and cut short.
        assertEquals("3d2eec4fe41c849b80c8d83662c0e44a8b291a964cf2f07038",
            pbkdf2("passwordPASSWORDpassword", "saltSALTsaltSALTsaltSALTsaltSALTsalt", 4096, 200));
    }
}
