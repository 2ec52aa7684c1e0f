/*
 * Drives the app's remote panel through its UI against an in-process FakeFtpServer, covering
 * connection profiles, login failures, browsing, transfers, file operations, properties, settings,
 * encryption, archives and remote editing. Before each test, serve() builds a small Unix-style
 * tree under /pub and hooks LIST so dot-files appear only when the client's LIST carries a
 * parameter. It also wraps PASV, PORT, QUIT, SITE and RETR so each call is recorded in log. Tests
 * observe the server's side through fs and log, and can hold a download mid-flight through gate.
 * The connect(), settings() and ok() helpers fill the app's forms on the LCDUI event thread and
 * then fire OK.
 */
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.net.*;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import javax.microedition.lcdui.*;
import org.junit.*;
import org.mockftpserver.core.command.*;
import org.mockftpserver.core.command.Command;
import org.mockftpserver.core.session.Session;
import org.mockftpserver.fake.*;
import org.mockftpserver.fake.filesystem.*;
import org.mockftpserver.fake.filesystem.FileEntry;

/** Remote panels against a FakeFtpServer on 127.0.0.1. */
public class FtpPanelTest extends AppTest {
    /**
     * Tests add and delete entries here directly, so the next listing or refresh shows the change
     * without going through the app.
     */
    UnixFakeFileSystem fs = new UnixFakeFileSystem();
    FakeFtpServer server = new FakeFtpServer() {{
        // Binds the control socket to the loopback address only, with a backlog of 50.
        serverSocketFactory = port -> new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }};
    /**
     * Server handler threads append to this synchronized list while the test thread reads it. Each
     * entry is the command name, a space, then its parameters joined by commas, so a QUIT with no
     * parameters logs as "QUIT ".
     */
    Vector<String> log = new Vector<>();
    /**
     * Written by the LIST handler and read by the listing formatter; it is true when the last LIST
     * carried any parameter.
     */
    volatile boolean all;
    /**
     * When non-null, every RETR blocks on it before running, so a test can hold a download open
     * until it calls countDown().
     */
    volatile CountDownLatch gate;

    @Before
    public void serve() {
        fs.add(new DirectoryEntry("/pub/docs"));
        FileEntry readme = new FileEntry("/pub/readme.txt", "hello");
        readme.setOwner("user");
        readme.setGroup("staff");
        // Fixed owner, group and mode let the properties test match them; rw-r----- is 640 in
        // octal.
        readme.setPermissionsFromString("rw-r-----");
        fs.add(readme);
        fs.add(new FileEntry("/pub/.hidden"));
        // In UTF-8 each Cyrillic letter here takes two bytes, so this name is longer in bytes than
        // in characters and exercises the byte count set in the LIST proxy below.
        fs.add(new FileEntry("/pub/отчёт.txt"));
        DirectoryListingFormatter unix = new UnixDirectoryListingFormatter();
        // An empty string drops a dot-name from the listing unless all is set, which mimics a
        // server that hides such files unless LIST is given a parameter.
        fs.setDirectoryListingFormatter(e -> e.getName().startsWith(".") && !all ? "" : unix.format(e));
        // Port 0 takes any free port; getServerControlPort() later returns the bound one, which
        // connect() types into the form.
        server.setServerControlPort(0);
        server.addUserAccount(new UserAccount("user", "secret", "/"));
        // The password matches the one settings() enters, and the home is /pub, so landing in
        // /pub/ proves an anonymous login.
        server.addUserAccount(new UserAccount("anonymous", "me@host", "/pub"));
        server.setFileSystem(fs);
        CommandHandler list = server.getCommandHandler("LIST");
        server.setCommandHandler("LIST", (c, s) -> { // "-a" is no path; all UTF-8 bytes are sent
            all = c.getParameters().length > 0;
            // Re-runs the stock LIST with no parameters and hands it a proxy Session that forwards
            // every call to the real one.
            list.handleCommand(new Command("LIST", new String[0]), (Session) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {Session.class}, (p, m, a) -> {
                    // Overwrites sendData's count argument with the array's length; with a count
                    // of characters, the listing for /pub/отчёт.txt would end short.
                    if (m.getName().equals("sendData")) a[1] = ((byte[]) a[0]).length;
                    return m.invoke(s, a);
                }));
        });
        for (String name : new String[] {"PASV", "PORT", "QUIT", "SITE", "RETR"}) {
            CommandHandler o = server.getCommandHandler(name);
            server.setCommandHandler(name, (c, s) -> {
                // Logs before delegating, so a command is recorded even if its handler then fails.
                log.add(c.getName() + " " + String.join(",", c.getParameters()));
                // Blocks this server thread, not the test thread, so the client sees a RETR with
                // no reply until the gate is released.
                if (name.equals("RETR") && gate != null) gate.await();
                o.handleCommand(c, s);
            });
        }
        server.start();
    }

    @After
    public void halt() {
        server.stop();
    }

    void connect() throws Exception {
        start();
        // Logs in as user with profile slot 0 and then opens pub/, the state most tests start
        // from.
        connect(0, "user", "secret", false);
        enter("pub/");
    }

    void connect(int profile, String user, String pass, boolean anon) {
        // Opens the connection form for the given profile slot. Its fields are, in order: host,
        // the anonymous choice, user, password and port.
        menu(0, 1, profile);
        Form f = (Form) prompt("Соединение");
        // Runs on the event thread and waits for it to finish, so the OK fired afterwards sees the
        // new values.
        h.onEventThread(() -> {
            ((TextField) f.get(0)).setString("127.0.0.1");
            ((ChoiceGroup) f.get(1)).setSelectedIndex(0, anon);
            ((TextField) f.get(2)).setString(user);
            ((TextField) f.get(3)).setString(pass);
            ((TextField) f.get(4)).setString("" + server.getServerControlPort());
        });
        ok();
    }

    void settings(boolean passive, boolean hidden, boolean number, int cache) {
        // The three flags are passive mode, hidden files and numeric permissions, followed by the
        // anonymous password and the cache size.
        menu(7, 0);
        Form f = (Form) prompt("Настройки");
        h.onEventThread(() -> {
            ((ChoiceGroup) f.get(0)).setSelectedFlags(new boolean[] {passive, hidden, number});
            ((TextField) f.get(1)).setString("me@host");
            ((TextField) f.get(2)).setString("" + cache);
        });
        ok();
    }

    void ok() {
        h.command("OK");
        idle();
    }

    String form(int i) {
        Item item = ((Form) h.current()).get(i);
        // A TextField yields its text; any other item is cast to ChoiceGroup and yields "true" or
        // "false" for its first choice.
        return item instanceof TextField ? ((TextField) item).getString() : "" + ((ChoiceGroup) item).isSelected(0);
    }

    void has(String... names) {
        // Compares the names as sorted sets, so order does not matter and a duplicate name would
        // pass unnoticed.
        assertEquals(new TreeSet<>(asList(names)), new TreeSet<>(names(active())));
    }

    String info() {
        return ((StringItem) ((Form) prompt("Свойства")).get(0)).getText();
    }

    @Test
    public void profileConnectsAndIsKept() throws Exception {
        start();
        connect(1, "user", "secret", false);
        has("pub/");
        restart();
        // The restarted instance reads the profiles back from the kept in-memory RMS, and slot 1
        // must be titled with the user name.
        assertEquals("user", ((String[]) get(app, "profileTitles"))[1]);
        menu(0, 1, 1);
        prompt("Соединение");
        // The reopened form must show every value entered before the restart, with the anonymous
        // choice still off.
        assertEquals(asList("127.0.0.1", "false", "user", "secret", "" + server.getServerControlPort()), asList(form(0), form(1), form(2), form(3), form(4)));
        ok();
        has("pub/");
    }

    @Test
    public void loginOrHostErrorsLeaveThePanelLocal() throws Exception {
        start();
        connect(0, "user", "wrong", false);
        assertTrue(alertText(), alertText().contains("530"));
        h.command("OK");
        // With the server stopped, the same login reaches no listener and produces the
        // no-connection alert instead of a server reply code.
        server.stop();
        connect(0, "user", "secret", false);
        assertTrue(alertText(), alertText().contains("Нет соединения"));
        h.command("OK");
        // Entering c/ works only if panel 0 is still the local file panel after both failures.
        enter("c/");
        assertEquals("/c/", panel(0).path);
    }

    @Test
    public void anonymousLogsInWithTheSettingsPassword() throws Exception {
        start();
        settings(true, true, false, 2);
        // The user name and wrong password are ignored while anonymous is ticked; the /pub/ home
        // proves the settings password me@host was sent.
        connect(2, "user", "wrong", true);
        assertEquals("/pub/", panel(0).path);
    }

    @Test
    public void browsesRemoteFolders() throws Exception {
        connect();
        // .hidden appears because hidden files are shown by default, which makes the client send a
        // LIST parameter.
        has("docs/", ".hidden", "readme.txt", "отчёт.txt");
        enter("docs/");
        assertEquals("/pub/docs/", panel(0).path);
        h.key(UP);
        h.key(FIRE); // ".."
        idle();
        assertEquals("/pub/", panel(0).path);
        // Added straight to the fake file system, so only a refresh can reveal it.
        fs.add(new FileEntry("/pub/new.txt"));
        menu(1, 4); // Обновить
        assertTrue(names(0).contains("new.txt"));
        menu(1, 0); // Назад
        // Going back from /pub/ lists / again, whose only entry is pub/.
        has("pub/");
    }

    @Test
    public void copiesBothWaysWithProgressAndCancel() throws Exception {
        write(file("c/up.txt"), "upload", "UTF-8");
        connect();
        // RIGHT moves focus to the other panel, which the next two steps point at the local c/
        // folder.
        h.key(RIGHT);
        menu(0, 0);
        enter("c/");
        focus("up.txt");
        menu(2, 2); // Загрузить
        assertEquals("upload", new String(((FileEntry) fs.getEntry("/pub/up.txt")).createInputStream().readAllBytes()));
        h.key(LEFT);
        focus("readme.txt");
        menu(2, 0); // Копировать
        h.key(RIGHT);
        menu(2, 1); // Вставить
        assertEquals("hello", read(file("c/readme.txt"), "UTF-8"));
        ProgressBar bar = ((TextCanvas) h.current()).progressBar;
        // Set only now, so the earlier copies ran freely and the next RETR stalls on the server
        // until countDown().
        gate = new CountDownLatch(1);
        menu(2, 1);
        prompt("Подтвердите"); // replace readme.txt?
        h.command("OK");
        // The test waits for the bar while RETR is held, so the cancel key below lands during the
        // transfer.
        MidletHarness.waitFor(() -> bar.visible && bar.fullBar, 5000);
        h.key(Canvas.KEY_NUM7);
        // Releases the server thread that the held RETR is blocking.
        gate.countDown();
        assertEquals("Операция прервана", alertText());
    }

    @Test
    public void deletesRenamesAndMakesFolders() throws Exception {
        connect();
        focus("readme.txt");
        menu(1, 2);
        answer("Переименовать", "read.me");
        menu(1, 3);
        answer("Создать папку", "new");
        has("docs/", "new/", ".hidden", "read.me", "отчёт.txt");
        for (String name : asList("read.me", "new/")) {
            focus(name);
            menu(1, 1);
            prompt("Подтвердите");
            ok();
        }
        has("docs/", ".hidden", "отчёт.txt");
    }

    @Test
    public void propertiesAndChmod() throws Exception {
        connect();
        focus("readme.txt");
        menu(6);
        // Owner, group and mode must match the FileEntry built in serve().
        assertTrue(info(), info().contains("Владелец: user\nГруппа: staff\nРазрешения: rw-r-----"));
        h.command("OK");
        menu(1, 2);
        answer("Переименовать", "readme.txt"); // no CHMOD after OK
        menu(6);
        h.command("Правка");
        answer("Редактировать CHMOD", "rwxr-xr-x");
        // rwxr-xr-x is sent as 755 (rwx=7, r-x=5, r-x=5), and SITE's parameters log as one string.
        assertTrue(log.contains("SITE CHMOD 755 readme.txt"));
        // From here SITE is refused, so the chmod below must surface the server's 502 reply.
        server.setCommandHandler("SITE", new UnsupportedCommandHandler());
        menu(6);
        h.command("Правка");
        answer("Редактировать CHMOD", "700");
        assertTrue(alertText(), alertText().contains("502"));
        h.command("OK");
        menu(1, 2);
        answer("Переименовать", "readme.txt"); // nor after a refused one
        settings(true, true, true, 2);
        focus("readme.txt");
        menu(6);
        // With the numeric flag on, rw-r----- shows as 640: rw-=6, r--=4, ---=0.
        assertTrue(info(), info().endsWith("Разрешения: 640"));
        h.command("OK");
    }

    @Test
    public void disconnectGivesThePanelTheLocalFiles() throws Exception {
        connect();
        menu(0, 2); // Разъединить
        // After disconnecting, panel 0 lists the two local roots.
        assertEquals(asList("c/", "e/"), names(0));
        // QUIT reaches the server on another thread, so the log is polled for up to 5 s.
        MidletHarness.waitFor(() -> log.contains("QUIT "), 5000);
    }

    @Test
    public void settingsModeHiddenFilesAndCache() throws Exception {
        connect();
        settings(false, false, false, 2);
        has("docs/", "readme.txt", "отчёт.txt");
        // Added without the client's knowledge while the /pub/ listing is held in the cache of
        // size 2.
        fs.add(new FileEntry("/pub/new.txt"));
        menu(1, 0);
        enter("pub/");
        assertFalse(names(0).contains("new.txt")); // cached
        // Saving the settings re-lists the panel, so with cache 0 and hidden files on, both
        // .hidden and new.txt appear.
        settings(true, true, false, 0);
        assertTrue(names(0).containsAll(asList(".hidden", "new.txt")));
        fs.delete("/pub/new.txt");
        menu(1, 0);
        enter("pub/");
        assertFalse(names(0).contains("new.txt")); // no cache
        String l = log.toString();
        // PORT, sent with the client address as comma-separated bytes, comes from the active-mode
        // part of the test and PASV from the passive part.
        assertTrue(l, l.contains("PORT 127,0,0,1,") && l.contains("PASV"));
    }

    @Test
    public void encryptsAndArchivesWithinTheRemoteFolder() throws Exception {
        connect();
        focus("readme.txt");
        menu(3, 0); // Зашифровать
        // The encryption form has two password fields, and both get the same value.
        for (int i = 0; i < 2; i++) {
            ((TextField) ((Form) prompt("Зашифровать")).get(i)).setString("pw");
        }
        ok();
        assertTrue(names(0).contains("readme.txt.enc"));
        focus("readme.txt");
        menu(4, 0); // Архивация
        // Deleting the original first makes the check below depend on the .gz alone.
        fs.delete("/pub/readme.txt");
        // Refreshes the panel so it lists the .gz made by the archive step.
        menu(1, 4);
        focus("readme.txt.gz");
        menu(4, 1); // Разархивация
        assertEquals("hello", content("/pub/readme.txt"));
        fs.delete("/pub/readme.txt");
        menu(1, 4);
        focus("readme.txt.enc");
        menu(3, 1); // Расшифровать
        ((TextField) ((Form) prompt("Расшифровать")).get(0)).setString("pw");
        ok();
        assertEquals("hello", content("/pub/readme.txt"));
    }

    String content(String path) throws Exception {
        // Reads the fake file's stored bytes as UTF-8 text.
        return new String(((FileEntry) fs.getEntry(path)).createInputStream().readAllBytes(), "UTF-8");
    }

    @Test
    public void editsAndSavesARemoteFileWithABackup() throws Exception {
        connect();
        focus("readme.txt");
        // FIRE opens the focused file, and the menu indices below refer to the screen it shows.
        h.key(FIRE);
        idle();
        menu(0); // Изменить
        answer("Изменить", "hello world");
        menu(1); // Сохранить, with "Автосохранение *.bak"
        assertEquals("hello world", content("/pub/readme.txt"));
        // The backup holds the content from before the edit.
        assertEquals("hello", content("/pub/readme.txt.bak"));
    }
}
