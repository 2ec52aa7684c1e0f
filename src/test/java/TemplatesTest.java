/*
 * Covers the template list opened by the Шаблоны command of a text prompt: adding and deleting
 * items, the list kept across restarts, Записать writing it as Shablon.shb, and Читать loading a
 * .shb file. Each test starts with c/a.txt holding "ab" and panel 0 inside c/. The helpers chain
 * keys and commands and wait on a prompt title before the next step, so each command reaches the
 * screen it is meant for.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.*;
import java.util.List;
import javax.microedition.lcdui.*;
import org.junit.*;

/** Templates: the list behind Изменить's text box, RecordStore "shablon" and .shb files. */
public class TemplatesTest extends AppTest {
    @Before
    public void reset() throws Exception {
        // The static list would otherwise carry over from an earlier test in the same JVM.
        LocalFileBrowser.templateNames = null;
        // Two chars, so caret 1 in the pick test sits between a and b.
        write(file("c/a.txt"), "ab", "UTF-8");
        start();
        enter("c/");
    }

    /** Opens a.txt, Изменить, Шаблоны. */
    javax.microedition.lcdui.List templates() {
        focus("a.txt");
        h.key(FIRE);
        idle();
        // Изменить on the opened file gives the text box that carries the Шаблоны command.
        menu(0);
        prompt("Изменить");
        h.command("Шаблоны");
        return (javax.microedition.lcdui.List) prompt("Шаблоны");
    }

    void add(String name) {
        h.command("Новый");
        TextBox box = (TextBox) prompt("Новый шаблон");
        h.onEventThread(() -> box.setString(name));
        h.command("OK");
        // Waits until the list is back on screen, so the next command goes to it.
        waitTitle("Шаблоны");
    }

    static List<String> items(javax.microedition.lcdui.List l) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < l.size(); i++) {
            items.add(l.getString(i));
        }
        return items;
    }

    @Test
    public void pickInsertsAtTheCaretAndBackInsertsNothing() throws Exception {
        templates();
        add("hi");
        // Назад returns to the same box and must leave "ab" unchanged.
        h.command("Назад");
        TextBox box = (TextBox) prompt("Изменить");
        assertEquals("ab", box.getString());
        // Fetched reflectively and made accessible; caret 1 with the template "hi" gives "a" +
        // "hi" + "b" = "ahib".
        Method caret = TextBox.class.getDeclaredMethod("setCaretPosition", int.class);
        caret.setAccessible(true);
        h.onEventThread(() -> { try { caret.invoke(box, 1); } catch (Exception e) { throw new AssertionError(e); } });
        h.command("Шаблоны");
        prompt("Шаблоны");
        h.command(javax.microedition.lcdui.List.SELECT_COMMAND);
        assertSame(box, prompt("Изменить"));
        assertEquals("ahib", box.getString());
    }

    @Test
    public void aNamePickedForAnotherPromptEndsWithItsOk() throws Exception {
        // The Создать папку prompt offers templates too; picking "d" fills its name, and OK
        // creates c/d and returns to the canvas.
        menu(1, 3);
        prompt("Создать папку");
        h.command("Шаблоны");
        prompt("Шаблоны");
        add("d");
        h.command(javax.microedition.lcdui.List.SELECT_COMMAND);
        prompt("Создать папку");
        h.command("OK");
        idle();
        assertTrue(file("c/d").isDirectory());
        assertTrue(h.current() instanceof TextCanvas);
    }

    @Test
    public void newDeleteAndKeptAcrossRestarts() throws Exception {
        javax.microedition.lcdui.List l = templates();
        add("x");
        // The empty name is not added: the list below holds only x and y.
        add("");
        add("y");
        assertEquals(Arrays.asList("x", "y"), items(l));
        // Selects "y", so Удалить leaves only "x".
        h.onEventThread(() -> l.setSelectedIndex(1, true));
        h.command("Удалить");
        assertEquals(Arrays.asList("x"), items(l));
        h.command("Назад");
        prompt("Изменить");
        h.command("Отмена");
        idle();
        h.key('1');
        idle();
        restart();
        enter("c/");
        // Only "x" survives the restart, so the delete was stored as well as the adds.
        assertEquals(Arrays.asList("x"), items(templates()));
    }

    @Test
    public void writeMakesShablonShbAndSavingWritesIt() throws Exception {
        templates();
        add("a");
        add("b");
        // Each item is written followed by a newline, giving "a\nb\n".
        h.command("Записать");
        WrappedTextView view = (WrappedTextView) get(app, "textView");
        MidletHarness.waitFor(() -> "Shablon.shb".equals(view.fileName), 5000);
        assertEquals("a\nb\n", get(view, "text").toString());
        menu(1);
        // 4 bytes is "a\nb\n" in UTF-8, so the save wrote the whole text.
        MidletHarness.waitFor(() -> file("c/Shablon.shb").length() == 4, 5000);
    }

    @Test
    public void afterWriteEachAnswerReachesThePromptOnScreen() throws Exception {
        templates();
        add("a");
        h.command("Записать"); // the Изменить box stays unanswered
        menu(1);
        h.key('1');
        idle();
        focus("a.txt");
        h.key(FIRE);
        idle();
        menu(0);
        // The answer must reach this new prompt, not the box left open before the write.
        answer("Изменить", "NEW");
        h.key('1');
        assertEquals("Сохранить изменения?", alertText());
        h.command("Отмена");
        // Waits for the editor to close before reading, so declining the save is checked after it
        // is done.
        MidletHarness.waitFor(() -> !(Boolean) get(app, "editorActive"), 5000);
        assertEquals("ab", read(file("c/a.txt"), "UTF-8"));
    }

    @Test
    public void readOpensAShbFileIntoTheListAndRefusesOthers() throws Exception {
        // The empty middle line is kept as an item, unlike an empty name typed in add.
        write(file("c/t.shb"), "x\n\ny", "UTF-8");
        templates();
        h.command("Читать");
        idle();
        assertEquals(Arrays.asList("c/", "e/"), names(0));
        enter("c/");
        focus("a.txt");
        // a.txt is refused with an alert, while t.shb opens as the template list.
        menu(5, 0, 0);
        assertEquals("Файл a.txt не является файлом шаблонов!", alertText());
        h.command("OK");
        focus("t.shb");
        menu(5, 0, 0);
        assertEquals(Arrays.asList("x", "", "y"), items((javax.microedition.lcdui.List) prompt("Шаблоны")));
    }
}
