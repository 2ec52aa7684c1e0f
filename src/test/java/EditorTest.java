/*
 * Tests the text editor end to end. It opens files in each codepage and saves the same bytes back.
 * It covers the settings Form and its persistence across restarts, the size and line limits,
 * scrolling, page replacement through Изменить, and new documents with save, save-as and .bak. It
 * also checks full screen, colours and font, and line wrapping. The view's private state (text,
 * topLine, lineOffsets, lineCount) is read by reflection and compared with expected values.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.util.*;
import java.util.List;
import javax.microedition.lcdui.*;
import org.junit.*;

/** Текст.Редактор and the editor canvas. */
public class EditorTest extends AppTest {
    @Before
    public void reset() {
        // Static fields outlive a single test in the same JVM, so they are reset here to keep one
        // test's settings from reaching the next.
        FtpMid.blDubleClick = false;
        FtpMid.kodirowka = FtpMid.byteOrderMark = 0;
    }

    WrappedTextView view() { return (WrappedTextView) get(app, "textView"); }

    String text() { return get(view(), "text").toString(); }

    AppSettings model() { return ((FtpExplorer) get(app, "fileManager")).model; }

    TextCanvas canvas() { return (TextCanvas) get(app, "editorView"); }

    /**
     * Key 1 closes the document and returns to the panels.
     */
    void close() {
        h.key('1');
        idle();
    }

    void fire(String name) {
        focus(name);
        h.key(FIRE);
        idle();
    }

    void edit(String page) { // Изменить: not on the worker
        menu(0);
        answer("Изменить", page);
        // idle() can return before the new page is applied, so this waits until the text holds it.
        MidletHarness.waitFor(() -> text().contains(page), 5000);
    }

    Form settings() {
        menu(5, 2);
        return (Form) prompt("Текстовый Редактор");
    }

    /**
     * Field 0 picks the codepage, the single box of field 1 turns .bak on or off, and field 2
     * takes the text kb.
     */
    void set(Form f, int codepage, boolean bak, String kb) {
        h.onEventThread(() -> {
            ((ChoiceGroup) f.get(0)).setSelectedIndex(codepage, true);
            ((ChoiceGroup) f.get(1)).setSelectedIndex(0, bak);
            ((TextField) f.get(2)).setString(kb);
        });
        h.command("OK");
        idle();
    }

    @Test
    public void opensEachCodepageAndSavesTheSameBytes() throws Exception {
        // Every letter from я down to А, plus ё and Ё (which lie outside that range), with both
        // CRLF and LF line ends.
        String s = " ёЁ\r\nx\n";
        for (char c = 'я'; c >= 'А'; c--) {
            s = c + s;
        }
        // Java's UTF-16 writes a big-endian byte order mark; x-UTF-16LE-BOM writes a little-endian
        // one.
        String[] cs = {"windows-1251", "UTF-8", "KOI8-R", "ISO-8859-5", "UTF-16", "x-UTF-16LE-BOM"};
        for (int k = 0; k < 6; k++) {
            write(file("c/" + k), s, cs[k]);
        }
        start();
        enter("c/");
        for (int k = 0; k < 6; k++) {
            focus("" + k);
            // Math.min sends k = 5 to item 4 as well, so both UTF-16 byte orders open through the
            // same item and are told apart by their mark.
            menu(5, 0, Math.min(k, 4)); // Открыть→Win1251..Unicode
            assertEquals(cs[k], s, text());
            // Deleting first proves that Сохранить writes the file anew with exactly the original
            // bytes.
            file("c/" + k).delete();
            menu(1); // Сохранить
            assertArrayEquals(cs[k], s.getBytes(cs[k]), Files.readAllBytes(file("c/" + k).toPath()));
            close();
        }
    }

    @Test
    public void unicodeWithoutAMarkOrCutIsAnErrorAndANewTextIsWrittenBigEndian() throws Exception {
        file("c").mkdirs();
        // odd has the FE FF mark but one byte left over, nomark has no mark at all, and cut ends
        // in 0xD1, a UTF-8 lead byte with no continuation byte.
        Files.write(file("c/odd").toPath(), new byte[] {-2, -1, 4});
        Files.write(file("c/nomark").toPath(), new byte[] {4, 0x4F});
        Files.write(file("c/cut").toPath(), new byte[] {'a', (byte) 0xD1});
        Files.write(file("c/empty").toPath(), new byte[0]);
        start();
        enter("c/");
        for (String name : new String[] {"odd", "nomark", "cut"}) {
            focus(name);
            // cut is opened as UTF-8 (item 1), the other two as Unicode (item 4).
            menu(5, 0, name.equals("cut") ? 1 : 4);
            assertTrue(alertText().contains("правильной кодировке"));
            h.command("OK");
        }
        focus("empty");
        menu(5, 0, 4); // no mark read: the byte order of the last file stays unknown
        edit("я");
        menu(1);
        // The save writes the mark FE FF and then 04 4F, which is я in big-endian UTF-16.
        assertArrayEquals(new byte[] {-2, -1, 4, 0x4F}, Files.readAllBytes(file("c/empty").toPath()));
    }

    @Test
    public void settingsAreAppliedAndKeptAcrossRestarts() throws Exception {
        write(file("c/k.txt"), "Ёж", "KOI8-R");
        start();
        set(settings(), 2, false, "1");
        restart();
        Form f = settings();
        // After the restart the form shows the stored values.
        assertEquals(2, ((ChoiceGroup) f.get(0)).getSelectedIndex());
        assertFalse(((ChoiceGroup) f.get(1)).isSelected(0));
        assertEquals("1", ((TextField) f.get(2)).getString());
        set(f, 0, true, "");
        // An empty third field is rejected, so the stored settings stay at codepage 2 with no
        // .bak.
        assertEquals("Некорректное число", alertText());
        h.command("OK");
        enter("c/");
        fire("k.txt"); // the default codepage
        // Codepage 2 decodes the KOI8-R file correctly.
        assertEquals("Ёж", text());
        menu(1);
        assertEquals(Arrays.asList("k.txt"), names(0)); // no .bak
    }

    @Test
    public void refusesTooBigFilesAndAsksToCutTooManyLines() throws Exception {
        // 1025 NUL chars are 1025 bytes in UTF-8, above the limit the form was given.
        write(file("c/big.txt"), new String(new char[1025]), "UTF-8");
        write(file("c/u.txt"), "Ёж", "UTF-8");
        write(file("c/lines.txt"), "1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11\n12", "UTF-8");
        start();
        set(settings(), 0, true, "1");
        enter("c/");
        fire("big.txt");
        assertTrue(alertText().contains("Файл слишком большой"));
        h.command("OK");
        focus("u.txt");
        menu(5, 0, 1); // UTF-8, not the default of the refused fire
        assertEquals("Ёж", text());
        close();
        model().maxFileSize = 100; // room for 10 lines: fewer than a screen
        fire("lines.txt");
        // The line limit is reported with a question, not a refusal.
        assertTrue(alertText().startsWith("Слишком много строк"));
        h.command("OK");
        idle();
        // After OK the editor canvas is shown.
        assertSame(canvas(), h.current());
    }

    @Test
    public void scrollsLinesAndPages() throws Exception {
        write(file("c/a.txt"), String.join("\n", Collections.nCopies(60, "line")), "UTF-8");
        start();
        enter("c/");
        fire("a.txt");
        int page = (Integer) get(view(), "visibleLines");
        // Traced tops: 8 and DOWN move down one line, 2 moves up one, 6 and RIGHT move down a
        // page, 4 moves up a page, UP moves up one (1 + page becomes page), and LEFT and 4 stop at
        // 0.
        int[] keys = {'8', DOWN, '2', '6', RIGHT, '4', UP, LEFT, '4'};
        int[] tops = {1, 2, 1, 1 + page, 1 + 2 * page, 1 + page, page, 0, 0};
        for (int i = 0; i < keys.length; i++) {
            h.key(keys[i]);
            assertEquals(tops[i], get(view(), "topLine"));
        }
    }

    @Test
    public void editReplacesTheVisiblePageAndCancelLeavesIt() throws Exception {
        write(file("c/a.txt"), "0\n1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11\n12\n13\n14\n15\n16\n17", "UTF-8");
        start();
        enter("c/");
        fire("a.txt");
        h.key('8');
        edit("new\n"); // lines 1..15
        assertEquals("0\nnew\n16\n17", text());
        menu(0);
        prompt("Изменить");
        // Cancel leaves the text unchanged.
        h.command("Отмена");
        idle();
        assertEquals("0\nnew\n16\n17", text());
    }

    @Test
    public void createsEmptyDocumentsAndSavingAsksANameAndKeepsABak() throws Exception {
        write(file("c/a.txt"), "a longer old text", "UTF-8");
        start();
        enter("c/");
        menu(5, 1, 1); // HTML файл
        // The HTML document starts with a set name and empty text.
        assertEquals("new_file.html", view().fileName);
        assertEquals("", text());
        close();
        menu(5, 1, 0); // Новый файл
        assertNull(view().fileName);
        assertEquals("", text());
        edit("short");
        menu(1);
        // A document with no name asks for one on save.
        answer("Сохранить как", "a.txt");
        assertEquals("short", read(file("c/a.txt"), "UTF-8")); // no old tail
        // The previous content of a.txt is kept in a.txt.bak.
        assertEquals("a longer old text", read(file("c/a.txt.bak"), "UTF-8"));
        assertEquals("a.txt", view().fileName);
    }

    @Test
    public void saveAsWritesThereAndClosingAChangedDocumentAsks() throws Exception {
        write(file("c/a.txt"), "abc", "UTF-8");
        start();
        enter("c/");
        fire("a.txt");
        edit("xyz");
        menu(2); // Сохранить как
        answer("Сохранить как", "b.txt");
        assertEquals("xyz", read(file("c/b.txt"), "UTF-8"));
        assertEquals("abc", read(file("c/a.txt"), "UTF-8"));
        edit("q");
        // The right soft key on a changed document asks first; OK saves it under its current name,
        // b.txt, and goes back to the local panel view.
        h.key(SOFT_RIGHT);
        prompt("Подтвердите");
        h.command("OK");
        idle();
        assertEquals("q", read(file("c/b.txt"), "UTF-8"));
        assertSame(get(app, "localView"), h.current());
        fire("a.txt");
        menu(6); // Закрыть: unchanged, no question
        assertSame(get(app, "localView"), h.current());
    }

    @Test
    public void fullScreenIsKeptAcrossOpeningsAndRestarts() throws Exception {
        write(file("c/a.txt"), "abc", "UTF-8");
        start();
        enter("c/");
        fire("a.txt");
        assertFalse(canvas().isMenuHidden());
        menu(4); // Во весь экран
        assertTrue(canvas().isMenuHidden());
        close();
        h.key(Canvas.KEY_STAR); // the panels' bar: new canvases start with it
        fire("a.txt");
        assertTrue(canvas().isMenuHidden());
        close();
        restart();
        // The full-screen choice is stored in the model and survives the restart.
        assertTrue(model().editorFullScreen);
    }

    @Test
    public void lookChangesColoursAndFont() throws Exception {
        write(file("c/a.txt"), "abc", "UTF-8");
        start();
        enter("c/");
        fire("a.txt");
        menu(5, 0, 1); // white background
        menu(5, 1, 8); // red text
        menu(5, 2, 2);
        menu(5, 3, 1);
        menu(5, 4, 2);
        // A 176 x 220 image; the pixel at (170, 100) lies near the right edge, away from the text
        // abc, so it shows the background.
        Image image = Image.createImage(176, 220);
        canvas().paint(image.getGraphics());
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 170, 100, 1, 1);
        assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
        // The red chosen in the text-colour submenu is stored as 0x8B0000.
        assertEquals(0x8B0000, model().textColor);
        Font f = (Font) get(view(), "font");
        assertEquals(Font.FACE_MONOSPACE, f.getFace());
        assertEquals(Font.STYLE_BOLD, f.getStyle());
        assertEquals(Font.SIZE_LARGE, f.getSize());
    }

    @Test
    public void aNewFontWrapsAgainAndShowsTheTextFromTheTop() throws Exception {
        // One paragraph of 2000 words, which wraps into many lines.
        write(file("c/a.txt"), String.join(" ", Collections.nCopies(2000, "word")), "UTF-8");
        start();
        enter("c/");
        fire("a.txt");
        // The test keeps this array reference, so the assertion below relies on re-wrapping
        // refilling the same array.
        int[] at = (int[]) get(view(), "lineOffsets");
        int first = at[1];
        for (int i = 0; i < 4; i++) {
            h.key('6');
        }
        menu(5, 4, 2);
        // A larger font fits fewer chars per line, so the second line starts earlier, and the view
        // goes back to the top after the four page-downs.
        assertTrue(at[1] < first);
        assertEquals(0, get(view(), "topLine"));
    }

    @Test
    public void wrapsAtSpacesAndScreenWidthAndBreaksOnceOnCrLf() throws Exception {
        String x = new String(new char[60]).replace('\0', 'x');
        String s = "one two three four five six seven eight nine ten eleven twelve\r\n" + x + "\r\n\r\nend\r\n";
        write(file("c/a.txt"), s, "UTF-8");
        start();
        enter("c/");
        fire("a.txt");
        int n = (Integer) get(view(), "lineCount");
        int[] at = (int[]) get(view(), "lineOffsets");
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            lines.add(s.substring(at[i], i + 1 < n ? at[i + 1] : s.length()));
        }
        // The first sentence breaks after seven at a space. The 60 x's split into 35 and then 25
        // plus CRLF. The blank line is one CRLF, counted as a single break.
        assertEquals(Arrays.asList("one two three four five six seven ", "eight nine ten eleven twelve\r\n",
            x.substring(25), x.substring(35) + "\r\n", "\r\n", "end\r\n"), lines);
    }
}
