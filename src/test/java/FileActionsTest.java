/*
 * Tests the local file actions as a user runs them on the panels: delete, rename, new folder, copy
 * and paste, upload, properties, Как корень and the built-in browser. Where a step opens file
 * connections, openFiles() before and after checks that MicroEmulator holds no more connections
 * than before. The cancel test blocks the copy on a named pipe created with mkfifo, then looks
 * through /proc/self/fd to make sure no descriptor to the target is left. The checks read panel
 * listings, alert texts and the real files under the emulator's root.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** The local file actions: Действия, Правка, Свойства, progress and cancel, Встр. Браузер. */
public class FileActionsTest extends AppTest {

    @Test
    public void deleteAsksRemovesTheMarkedAndReportsARefusal() throws Exception {
        write(file("c/a.txt"), "a", "UTF-8");
        write(file("c/b.txt"), "b", "UTF-8");
        write(file("c/full/x.txt"), "x", "UTF-8");
        start();
        enter("c/");
        focus("a.txt");
        // Key 0 marks the focused entry; a.txt and b.txt are both marked.
        h.key(Canvas.KEY_NUM0);
        focus("b.txt");
        h.key(Canvas.KEY_NUM0);
        menu(1, 1);
        prompt("Подтвердите");
        h.command("Отмена");
        idle();
        // Cancelling the confirmation deletes nothing.
        assertTrue(file("c/a.txt").exists());
        menu(1, 1);
        prompt("Подтвердите");
        h.command("OK");
        idle();
        // Both marked files are gone and only the folder is listed.
        assertEquals(Arrays.asList("full/"), names(0));
        assertFalse(file("c/a.txt").exists() || file("c/b.txt").exists());
        focus("full/"); // not empty: the file system refuses
        int open = openFiles();
        menu(1, 1);
        prompt("Подтвердите");
        h.command("OK");
        idle();
        // The file system's refusal is reported as a read-only message.
        assertTrue(alertText().contains("только для чтения"));
        // The refused delete leaves no file connection open.
        assertEquals(open, openFiles());
        assertTrue(file("c/full/x.txt").exists());
    }

    @Test
    public void renameOffersTheNameWithoutSlashAndCancelKeepsIt() throws Exception {
        file("c/docs").mkdirs();
        start();
        enter("c/");
        focus("docs/");
        menu(1, 2);
        TextBox box = (TextBox) prompt("Переименовать");
        // The box offers the folder name without its trailing slash.
        assertEquals("docs", box.getString());
        h.command("Отмена");
        idle();
        assertTrue(file("c/docs").isDirectory());
        menu(1, 2);
        answer("Переименовать", "папка");
        assertEquals(Arrays.asList("папка/"), names(0));
        assertTrue(file("c/папка").isDirectory());
    }

    @Test
    public void makesAFolderAndIgnoresAnEmptyName() throws Exception {
        file("c").mkdirs();
        start();
        enter("c/");
        int open = openFiles();
        menu(1, 3);
        answer("Создать папку", "");
        // An empty name creates nothing.
        assertEquals(Arrays.asList(), names(0));
        menu(1, 3);
        answer("Создать папку", "new");
        assertEquals(Arrays.asList("new/"), names(0));
        assertTrue(file("c/new").isDirectory());
        // Making a folder leaves no extra connection open.
        assertEquals(open, openFiles());
    }

    @Test
    public void pasteInTheOtherPanelAsksBeforeOverwritingAndReportsFolders() throws Exception {
        write(file("c/src/a.txt"), "new", "UTF-8");
        file("c/src/d").mkdirs();
        write(file("e/a.txt"), "older text", "UTF-8");
        start();
        enter("c/");
        enter("src/");
        menu(2, 4); // Выделить все: d/ and a.txt
        menu(2, 0);
        menu(1, 0);
        menu(1, 0); // the source panel back at the roots list
        h.key(RIGHT);
        menu(0, 0);
        enter("e/");
        // Пасте asks before it overwrites a.txt; with Отмена the old text stays, and folder d/ is
        // still reported.
        menu(2, 1);
        prompt("Подтвердите");
        h.command("Отмена");
        prompt("Ошибка");
        assertEquals("Невозможно копировать папку d/", alertText());
        assertEquals("older text", read(file("e/a.txt"), "UTF-8"));
        h.command("OK");
        menu(2, 1);
        prompt("Подтвердите");
        // With OK the file is overwritten, and the folder is reported again.
        h.command("OK");
        prompt("Ошибка");
        assertEquals("new", read(file("e/a.txt"), "UTF-8"));
        // The target panel lists a.txt only: no folder is copied.
        assertEquals(Arrays.asList("a.txt"), names(1));
    }

    @Test
    public void pasteIntoTheFolderCopiedFromLeavesTheFilesAlone() throws Exception {
        write(file("c/a.txt"), "a", "UTF-8");
        start();
        enter("c/");
        menu(2, 4);
        menu(2, 0);
        menu(2, 1); // the same panel
        assertTrue(h.current() instanceof TextCanvas); // nothing asked
        h.key(RIGHT);
        menu(0, 0);
        enter("c/");
        menu(2, 1); // the other panel, in the same folder
        assertTrue(h.current() instanceof TextCanvas);
        assertEquals("a", read(file("c/a.txt"), "UTF-8"));
    }

    @Test
    public void uploadCopiesTheMarkedIntoTheOtherPanelsFolder() throws Exception {
        write(file("c/a.txt"), "A", "UTF-8");
        write(file("c/b.txt"), "B", "UTF-8");
        start();
        h.key(RIGHT);
        menu(0, 0);
        enter("e/");
        h.key(LEFT);
        enter("c/");
        menu(2, 4);
        // The marked files go into the folder shown in the other panel.
        menu(2, 2);
        assertEquals(Arrays.asList("a.txt", "b.txt"), names(1));
        assertEquals("B", read(file("e/b.txt"), "UTF-8"));
    }

    @Test
    public void theBarShowsAndTheRightSoftKeyCancelsTheCopy() throws Exception {
        file("c").mkdirs();
        File fifo = file("c/big.bin"); // holds the copy mid-run until the test writes more
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        start();
        enter("c/");
        focus("big.bin");
        menu(2, 0);
        menu(1, 0);
        enter("e/");
        for (int key : new int[] {SOFT_LEFT, DOWN, DOWN, FIRE, DOWN, FIRE}) {
            h.key(key); // Правка→Вставить without waiting for the worker
        }
        File target = file("e/big.bin");
        try (RandomAccessFile in = new RandomAccessFile(fifo, "rw")) { // opens without a reader
            in.write(new byte[40000]);
            // The first 40000 bytes have reached the target while the copy waits for more.
            MidletHarness.waitFor(() -> target.length() == 40000, 10000);
            ProgressBar bar = ((TextCanvas) h.current()).progressBar;
            // While the copy is held, the progress bar has both visible and fullBar set.
            assertTrue(bar.visible && bar.fullBar);
            h.key(SOFT_RIGHT);
            in.write(new byte[1000]); // the copy goes on reading, sees the cancel and stops
            assertEquals("Операция прервана", alertText());
        }
        idle();
        // After the cancel the worker is no longer busy.
        assertFalse((Boolean) get(get(get(app, "fileManager"), "handle"), "busy"));
        // /proc/self/fd lists the JVM's open descriptors; none may point at the target, so the
        // output file was closed.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(target.getCanonicalPath(), fd.getCanonicalPath());
        }
        // The source stays in place after the cancel.
        assertEquals(Arrays.asList("big.bin"), names(0));
    }

    @Test
    public void propertiesShowTheEntryAndApplyTheBoxes() throws Exception {
        write(file("c/a.txt"), "hello", "UTF-8");
        start();
        enter("c/");
        focus("a.txt");
        int open = openFiles();
        menu(6);
        prompt("Свойства");
        String text = ((StringItem) get(app, "propsItem")).getText();
        // Name, type, a date ending in a 2xxx year, the size (5 bytes for hello) and the free
        // space with its unit.
        assertTrue(text, text.matches("Имя: a.txt\nТип: Файл\nДата: .*2\\d{3}\nРазмер: 5 Bytes\nДоступно: [\\d.]+ [KMG]b"));
        ChoiceGroup boxes = (ChoiceGroup) get(app, "permissionsGroup");
        // Both boxes are turned on: hidden and read-only.
        h.onEventThread(() -> boxes.setSelectedFlags(new boolean[] {true, true}));
        h.command("OK");
        // MicroEmulator's setHidden does nothing; setWritable(false) makes the file read-only
        assertTrue(alertText().contains("Нельзя установить 'Скрытый'"));
        // The owner write bit is cleared, so the file is read-only.
        assertFalse(Files.getPosixFilePermissions(file("c/a.txt").toPath()).contains(PosixFilePermission.OWNER_WRITE));
        assertEquals(open, openFiles());
    }

    @Test
    public void asRootMakesTheFolderTheStartOfLocalAlsoAfterARestart() throws Exception {
        write(file("c/docs/a.txt"), "a", "UTF-8");
        start();
        enter("c/");
        enter("docs/");
        // Как корень makes /c/docs/ the start of local.
        menu(2, 3);
        h.key(RIGHT);
        menu(0, 0);
        // The other panel opened at the start shows /c/docs/.
        assertEquals("/c/docs/", panel(1).path);
        assertEquals(Arrays.asList("a.txt"), names(1));
        restart();
        // After the restart the start folder is still /c/docs/.
        assertEquals("/c/docs/", panel(0).path);
    }

    @Test
    public void browserHandsTheFirstMarkedFileToThePlatform() throws Exception {
        write(file("c/a.txt"), "a", "UTF-8");
        write(file("c/b.txt"), "b", "UTF-8");
        start();
        enter("c/");
        focus("a.txt");
        h.key(Canvas.KEY_NUM0);
        focus("b.txt");
        Vector<String> seen = new Vector<>();
        // Collects MicroEmulator's messages to catch the URL the platform is handed.
        org.microemu.app.ui.Message.addListener((level, title, text, e) -> seen.add(text));
        menu(0, 3); // MicroEmulator answers false and passes the URL on as an info message
        MidletHarness.waitFor(() -> seen.contains("MIDlet requests that the device handle the following URL: file://0:/c/a.txt"), 10000);
    }

    @Test
    public void listsFoldersFirstAndSortsYoAsYeWhateverTheCase() throws Exception {
        for (String n : new String[] {"Жук.txt", "ёлка.txt", "ежи.txt"}) {
            write(file("c/" + n), n, "UTF-8");
        }
        file("c/Яма").mkdirs();
        file("c/abc").mkdirs();
        start();
        enter("c/");
        // Folders come first, and ё sorts as е whatever the case: ежи comes before ёлка, which
        // comes before Жук.
        assertEquals(Arrays.asList("abc/", "Яма/", "ежи.txt", "ёлка.txt", "Жук.txt"), names(0));
    }
}
