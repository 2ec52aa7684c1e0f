/*
 * Drives the app through the harness from AppTest: each test calls start(), sends keys and menu
 * picks through h, and checks panel listings, the active panel, the selection and the menu bar.
 * Files are written under the local roots before start or between steps. restart() checks which
 * state outlives a restart.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Start, menu, local browsing, marking and Выход. */
public class StartAndBrowseTest extends AppTest {

    @Test
    public void startShowsAboutThenNagThenTheRoots() throws Exception {
        start();
        // Only the end state is checked: panel 0 lists the two roots.
        assertEquals(Arrays.asList("c/", "e/"), names(0));
    }

    @Test
    public void menuOpensSubmenusGoesBackAndStarTogglesTheBarAcrossRestarts() throws Exception {
        start();
        TextCanvas canvas = (TextCanvas) h.current();
        // The root MenuItem of the canvas, whose open state the soft keys and KEY_NUM7 change.
        MenuItem root = canvas.list;
        h.key(SOFT_LEFT);
        assertTrue(root.isOpen());
        h.key(FIRE); // Соединение
        h.key(SOFT_RIGHT); // back to the main menu
        assertTrue(root.isOpen());
        h.key(Canvas.KEY_NUM7); // closes at the root
        assertFalse(root.isOpen());
        // Closing the menu at the root also leaves the bar hidden until KEY_STAR shows it again.
        assertTrue(canvas.isMenuHidden());
        h.key(Canvas.KEY_STAR);
        assertFalse(canvas.isMenuHidden());
        restart();
        // The shown bar must come back after a restart, so its state is stored.
        assertFalse(((TextCanvas) h.current()).isMenuHidden());
    }

    @Test
    public void browsesFoldersUpAndRefreshes() throws Exception {
        write(file("c/docs/a.txt"), "a", "UTF-8");
        start();
        enter("c/");
        assertEquals(Arrays.asList("docs/"), names(0));
        assertEquals("/c/", panel(0).path);
        enter("docs/");
        assertEquals(Arrays.asList("a.txt"), names(0));
        // b.txt appears only after the refresh below, since the listing is not read again on its
        // own.
        write(file("c/docs/b.txt"), "b", "UTF-8");
        menu(1, 4); // Действия→Обновить
        assertEquals(Arrays.asList("a.txt", "b.txt"), names(0));
        menu(1, 0); // Действия→Назад
        assertEquals("/c/", panel(0).path);
        // names() leaves out "..", so UP moves focus onto it and FIRE climbs from /c/ to the
        // roots.
        h.key(UP);
        h.key(FIRE); // ".."
        idle();
        assertEquals(Arrays.asList("c/", "e/"), names(0));
    }

    @Test
    public void switchesPanelsAndGivesTheActiveOneTheLocalFileSystem() throws Exception {
        start();
        h.key(RIGHT);
        assertEquals(1, active());
        // Only the active panel, here panel 1, gets the local roots.
        menu(0, 0); // Соединение→Локальное
        assertEquals(Arrays.asList("c/", "e/"), names(1));
        h.key(LEFT);
        assertEquals(0, active());
    }

    @Test
    public void marksWithZeroAndSelectsAll() throws Exception {
        write(file("c/a.txt"), "a", "UTF-8");
        write(file("c/b.txt"), "b", "UTF-8");
        write(file("c/c.txt"), "c", "UTF-8");
        start();
        enter("c/");
        focus("b.txt");
        // KEY_NUM0 marks the focused entry; the marks come back in listing order.
        h.key(Canvas.KEY_NUM0);
        focus("c.txt");
        h.key(Canvas.KEY_NUM0);
        assertEquals(Arrays.asList("b.txt", "c.txt"), paths(panel(0).getSelectedEntries()));
        menu(2, 4); // Правка→Выделить все
        assertEquals(Arrays.asList("a.txt", "b.txt", "c.txt"), paths(panel(0).getSelectedEntries()));
        menu(2, 5); // Правка→Отм. выделение: the focused entry only
        assertEquals(Arrays.asList("c.txt"), paths(panel(0).getSelectedEntries()));
    }

    @Test
    public void exitSavesTheSettingsAndTheNextStartReadsThem() throws Exception {
        start();
        ((FtpExplorer) get(app, "fileManager")).model.anonymousPassword = "me@example.org";
        // The field is set straight on the model, so it can only return through the settings saved
        // on the way out and read on the next start.
        restart();
        assertEquals("me@example.org", ((FtpExplorer) get(app, "fileManager")).model.anonymousPassword);
    }

    /**
     * Keeps the array order, so assertions also check the order of entries.
     */
    static java.util.List<String> paths(FileEntry[] entries) {
        java.util.List<String> list = new java.util.ArrayList<>();
        for (FileEntry e : entries) {
            list.add(e.path);
        }
        return list;
    }
}
