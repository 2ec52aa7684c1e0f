import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.Rule;

/**
 * Base of the tests: the real FtpMid under MicroEmulator's Headless launcher, driven as a user
 * drives it (keys on the canvas, commands on the screens).
 */
public abstract class AppTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    @Rule public MidletHarness h = new MidletHarness("FtpMid");
    protected FtpMid app;

    /** Starts the program and goes through About and the trial nag to the panels. */
    protected FtpMid start() throws Exception {
        app = (FtpMid) h.start();
        passNag();
        return app;
    }

    /** Выход, then a new start in the same emulator: record stores and files are kept. */
    protected FtpMid restart() throws Exception {
        menu(8);
        app = (FtpMid) h.restart();
        passNag();
        return app;
    }

    protected void passNag() {
        waitTitle("О программе");
        h.command("OK");
        waitTitle("Незарегистрированная");
        MidletHarness.waitFor(() -> h.current() instanceof TextCanvas, 10000);
        idle();
    }

    protected String title() {
        Displayable d = h.current();
        return d == null ? null : d.getTitle();
    }

    protected void waitTitle(String title) {
        MidletHarness.waitFor(() -> title.equals(title()), 10000);
    }

    /** Opens the menu with the left soft key and picks the item at each index of path. */
    protected void menu(int... path) {
        h.key(SOFT_LEFT);
        for (int index : path) {
            for (int i = 0; i < index; i++) {
                h.key(DOWN);
            }
            h.key(FIRE);
        }
        idle();
    }

    /** Waits until the worker has had no task, or waits for the user's answer, for 100 ms. */
    protected void idle() {
        long[] since = {System.currentTimeMillis()};
        MidletHarness.waitFor(() -> {
            FtpExplorer e = (FtpExplorer) get(app, "fileManager");
            if (!((Vector<?>) get(e, "queue")).isEmpty() || (Boolean) get(get(e, "handle"), "busy") && get(app, "waitThread") == null) {
                since[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - since[0] > 100;
        }, 20000);
        h.sync();
    }

    /** Waits for a prompt (text box, alert, form) titled title. */
    protected Displayable prompt(String title) {
        waitTitle(title);
        return h.current();
    }

    /** Answers the text box titled title with text and OK. */
    protected void answer(String title, String text) {
        TextBox box = (TextBox) prompt(title); // answered at once, also before the worker waits
        h.onEventThread(() -> box.setString(text));
        h.command("OK");
        idle();
    }

    /** The alert's text once it shows. */
    protected String alertText() {
        MidletHarness.waitFor(() -> h.current() instanceof Alert, 10000);
        return ((Alert) h.current()).getString();
    }

    /** How many file connections MicroEmulator holds open. */
    protected int openFiles() {
        Object fs = ((Object[]) get(get(app, "fileManager"), "sources"))[0];
        return ((List<?>) get(get(get(fs, "connection"), "notifyClosed"), "openConnection")).size();
    }

    protected FilePanel panel(int index) {
        return ((FilePanel[]) get(app, "panels"))[index];
    }

    /** The names a panel lists, without entry 0 (".."). */
    protected List<String> names(int index) {
        FileEntry[] entries = (FileEntry[]) get(panel(index), "entries");
        List<String> names = new ArrayList<>();
        for (int i = 1; i < entries.length; i++) {
            names.add(entries[i].path);
        }
        return names;
    }

    /** Moves the focus of the active panel to name. */
    protected void focus(String name) {
        while (!(get(panel(active()), "focus").equals(0))) {
            h.key(UP);
        }
        int steps = names(active()).indexOf(name) + 1;
        if (steps == 0) {
            throw new AssertionError(name + " not in " + names(active()));
        }
        for (int i = 0; i < steps; i++) {
            h.key(DOWN);
        }
    }

    /** Enters folder name of the active panel with fire. */
    protected void enter(String name) {
        focus(name);
        h.key(FIRE);
        idle();
    }

    protected int active() {
        return ((PanelModel) get(app, "panelModel")).activePanel;
    }

    protected File file(String path) {
        return new File(h.root(), path);
    }

    protected static void write(File f, String text, String charset) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(Charset.forName(charset)));
    }

    protected static String read(File f, String charset) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), Charset.forName(charset));
    }

    static Object get(Object o, String name) {
        try {
            for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(o);
                } catch (NoSuchFieldException e) {
                }
            }
            throw new AssertionError("no field " + name);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

}
