/*
 * Tests the archiver from the user's side: Архивация writes a .gz copy beside each marked file,
 * and Разархивация restores a file named without .gz. It also calls GzipWriter directly. Files are
 * marked with key 0 or Выделить все, and the menu is driven by item indexes. The results are
 * checked through alert texts, panel listings and the files on disk. The JDK's GZIPInputStream is
 * the reference decoder throughout.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.*;
import org.junit.Test;

/** Архиватор: Архивация and Разархивация beside the files; GzipWriter's header and trailer. */
public class ArchiveTest extends AppTest {

    /**
     * Decodes a whole gzip stream in memory, so the test fails with an IOException on any header,
     * data or trailer mismatch.
     */
    static byte[] gunzip(byte[] gz) throws IOException {
        return new GZIPInputStream(new ByteArrayInputStream(gz)).readAllBytes(); // checks CRC and length
    }

    byte[] bytes(String path) throws IOException {
        return Files.readAllBytes(file(path).toPath());
    }

    @Test
    public void archiveGivesEachMarkedFileAValidGzipBesideItAndReportsFolders() throws Exception {
        // Covers empty input, short repetitive text that compresses well, and 100000 random bytes;
        // seed 1 makes the random file the same on every run.
        byte[][] data = {new byte[0], "text ".repeat(9).getBytes(), new byte[100000]};
        new Random(1).nextBytes(data[2]); // its deflate output passes the 4096 byte buffer
        for (int i = 0; i < 3; i++) {
            Files.write(file("c/f" + i).toPath(), data[i]);
        }
        // A subfolder with a file in it, so the marked set holds a folder that the archiver has to
        // refuse.
        write(file("c/d/x"), "x", "UTF-8");
        start();
        enter("c/");
        menu(2, 4); // Выделить все
        // Архивация on the marks: the folder is reported in an alert while each file still gets
        // its .gz copy.
        menu(4, 0);
        assertEquals("Невозможно копировать папку d/", alertText());
        // Each .gz sits next to its source, and the sources stay in place.
        assertEquals(Arrays.asList("d/", "f0", "f0.gz", "f1", "f1.gz", "f2", "f2.gz"), names(0));
        // The folder is left untouched, still holding only x.
        assertEquals(1, file("c/d").list().length);
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(data[i], gunzip(bytes("c/f" + i + ".gz")));
        }
    }

    @Test
    public void unpackGivesTheNameWithoutGzAndReportsOtherAndDamagedFiles() throws Exception {
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (OutputStream out = new GZIPOutputStream(gz)) {
            out.write("Привет".repeat(2000).getBytes("UTF-8"));
        }
        Files.createDirectories(file("c").toPath());
        Files.write(file("c/t.txt.gz").toPath(), gz.toByteArray());
        // Drops the last 4 bytes of the gzip stream, which cuts into its trailer, so decoding must
        // fail.
        Files.write(file("c/cut.gz").toPath(), Arrays.copyOf(gz.toByteArray(), gz.size() - 4));
        write(file("c/plain.txt"), "plain", "UTF-8");
        start();
        enter("c/");
        focus("plain.txt");
        h.key('0');
        focus("t.txt.gz");
        h.key('0');
        menu(4, 1);
        // plain.txt is reported, yet the marked t.txt.gz is still unpacked to t.txt.
        assertEquals("Файл без расширения .gz: plain.txt", alertText());
        assertEquals("Привет".repeat(2000), read(file("c/t.txt"), "UTF-8"));
        h.command("OK");
        focus("cut.gz");
        menu(4, 1);
        assertTrue(alertText().startsWith("Ошибка"));
        // A failed unpack leaves no partial output file behind.
        assertFalse(file("c/cut").exists());
    }

    @Test
    public void gzipWriterHeaderAndTrailerHoldTheCrcAndLengthOfTheInput() throws Exception {
        byte[] text = "abcdefghij".repeat(1000).getBytes();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GzipWriter w = new GzipWriter(out, 16);
        // The 10000 bytes go in as a 3000-byte slice, one single byte and a 6999-byte slice (3000
        // + 1 + 6999 = 10000), so both write forms feed the same output.
        w.write(text, 0, 3000);
        w.write(text[3000]);
        w.write(text, 3001, 6999);
        // finish ends the stream; gunzip below then checks the CRC and length of the whole input.
        w.finish();
        assertArrayEquals(text, gunzip(out.toByteArray()));
    }
}
