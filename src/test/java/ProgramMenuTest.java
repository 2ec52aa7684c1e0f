/*
 * Tests the settings form, registration, help, the about screen and the trial nag through the UI,
 * plus the write and read of the settings record. settingsForm() opens the form and returns its
 * three items. edit() changes those items on the event thread, and flags() renders them as a
 * string such as "[true, true, false]anonymous,2" for comparison. The last test round-trips a
 * filled-in AppSettings through a byte stream. It then shows that a record saved under another
 * version number leaves the defaults in place.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.*;

import org.junit.Test;

/** Main menu 7: Настройки, Регистрация, Помощь, О программе with the trial nag; the settings record. */
public class ProgramMenuTest extends AppTest {

    AppSettings model() {
        // Reaches the live settings through the running app's fileManager field.
        return ((FtpExplorer) get(app, "fileManager")).model;
    }

    Item[] settingsForm() {
        menu(7, 0);
        Form f = (Form) prompt("Настройки");
        return new Item[] { f.get(0), f.get(1), f.get(2) };
    }

    /**
     * Only the second flag, hidden files, changes; the password is always set to me@x.
     */
    void edit(Item[] form, boolean hidden, String cache) {
        h.onEventThread(() -> {
            ((ChoiceGroup) form[0]).setSelectedIndex(1, hidden);
            ((TextField) form[1]).setString("me@x");
            ((TextField) form[2]).setString(cache);
        });
    }

    /**
     * Produces the three flags in Arrays.toString form, then the password, a comma and the cache
     * text.
     */
    static String flags(Item[] form) {
        boolean[] f = new boolean[3];
        ((ChoiceGroup) form[0]).getSelectedFlags(f);
        return Arrays.toString(f) + ((TextField) form[1]).getString() + "," + ((TextField) form[2]).getString();
    }

    @Test
    public void settingsShowApplyReListAndSurviveARestart() throws Exception {
        write(file("c/.hid"), "h", "UTF-8");
        write(file("c/a.txt"), "a", "UTF-8");
        start();
        enter("c/");
        // Hidden files are shown by default, so .hid is listed ahead of a.txt.
        assertEquals(Arrays.asList(".hid", "a.txt"), names(0));
        Item[] form = settingsForm();
        assertEquals("[true, true, false]anonymous,2", flags(form));
        edit(form, false, "5");
        h.command("OK");
        idle();
        // OK applies the change at once, and the panel re-lists without the dot-file.
        assertEquals(Arrays.asList("a.txt"), names(0));
        // restart() keeps the memory RMS, so the saved record must restore both the listing
        // behaviour and the form values.
        restart();
        enter("c/");
        assertEquals(Arrays.asList("a.txt"), names(0));
        assertEquals("[true, false, false]me@x,5", flags(settingsForm()));
    }

    @Test
    public void settingsBackAndCancelChangeNothingAndABadNumberIsReported() throws Exception {
        start();
        for (String label : new String[] { "Назад", "Отмена" }) {
            edit(settingsForm(), false, "7");
            // Both labels must discard the edits, so the reopened form still shows the defaults;
            // Назад then closes it before the next round.
            h.command(label);
            idle();
            assertEquals("[true, true, false]anonymous,2", flags(settingsForm()));
            h.command("Назад");
            idle();
        }
        // An empty cache field is not a number, so OK must raise an alert instead of saving.
        edit(settingsForm(), true, "");
        h.command("OK");
        assertEquals("Некорректное число", alertText());
    }

    @Test
    public void registrationRefusesTheCode() throws Exception {
        start();
        menu(7, 1);
        answer("Регистрация", "1234-5678-ABCD");
        assertEquals("Неверный код регистрации", alertText());
        // The refused code leaves connectionId at -1.
        assertEquals(-1, model().connectionId);
        h.command("OK");
        idle();
        restart(); // About and the nag again
    }

    @Test
    public void helpListsKeysAndMenus() throws Exception {
        start();
        menu(7, 2);
        String text = ((StringItem) ((Form) prompt("Помощь")).get(0)).getText();
        assertTrue(text, text.contains("Соединение") && text.contains("Текст.Редактор") && text.contains("0 - выделить"));
        h.command("OK");
        h.sync();
        assertTrue(h.current() instanceof TextCanvas);
    }

    @Test
    public void aboutThenTheNagThatCannotBeDismissedGivesTheDays() throws Exception {
        start();
        // Three days and one minute ago: 3 × 86400000 = 259200000 ms plus 60000, so the whole-day
        // count is 3 and not sitting on a boundary.
        model().createdTime = System.currentTimeMillis() - 3 * 86400000L - 60000;
        menu(7, 3);
        prompt("О программе");
        h.command("OK");
        h.sync();
        Form nag = (Form) prompt("Незарегистрированная");
        assertTrue(((StringItem) nag.get(0)).getText().endsWith(": 3"));
        boolean ok = true;
        try {
            // findCommand throws AssertionError when no command has the label, which is the
            // expected outcome here.
            MidletHarness.findCommand(nag, "OK");
        } catch (AssertionError expected) {
            ok = false;
        }
        assertFalse("the nag has OK", ok);
        // With no OK to press, the nag must give way to the text canvas on its own within 10 s.
        MidletHarness.waitFor(() -> h.current() instanceof TextCanvas, 10000);
    }

    @Test
    public void recordReadsBackWhatWasWrittenAndAnotherVersionKeepsTheDefaults() throws Exception {
        AppSettings a = new AppSettings();
        a.servers.addDefaultEntries();
        a.localRoot.path = "/e/docs/";
        // n counts every public field, not only the ones that are set, so each value is the
        // field's position and no two fields share one. Booleans are flipped from their defaults
        // instead.
        int n = 0;
        for (Field f : AppSettings.class.getFields()) {
            Class<?> t = f.getType();
            n++;
            if (t == int.class) f.setInt(a, n);
            if (t == long.class) f.setLong(a, n);
            if (t == byte.class) f.setByte(a, (byte) n);
            if (t == boolean.class) f.setBoolean(a, !f.getBoolean(a));
            if (t == String.class) f.set(a, "s" + n);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        a.write(new DataOutputStream(bytes));
        AppSettings b = new AppSettings();
        b.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // Every plain field must read back equal; the server list and the panel reference are
        // checked by their parts below.
        for (Field f : AppSettings.class.getFields()) {
            if (f.getType() != FtpServerList.class && f.getType() != PanelRef.class) {
                assertEquals(f.getName(), f.get(a), f.get(b));
            }
        }
        assertEquals("/e/docs/", b.localRoot.path);
        assertArrayEquals(a.servers.entries.toArray(), b.servers.entries.toArray());

        start();
        model().anonymousPassword = "me@x";
        // version is a private static field, so the change affects every AppSettings in this JVM.
        Field version = AppSettings.class.getDeclaredField("version");
        version.setAccessible(true);
        version.setInt(null, 8);
        // Exit saves the record under version 8. Setting the field back to 7 before the new
        // instance loads makes the stored record carry a different version.
        menu(8); // Выход writes a version 8 record
        version.setInt(null, 7);
        app = (FtpMid) h.restart();
        passNag();
        // The record is not applied, so the default password anonymous and a server list of three
        // entries remain.
        assertEquals("anonymous", model().anonymousPassword);
        assertEquals(3, model().servers.entries.size());
    }
}
