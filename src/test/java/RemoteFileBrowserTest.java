/*
 * Exercises RemoteFileBrowser directly, without the emulator UI, against a FakeFtpServer on
 * loopback with a fresh fake file system per test. It covers parsing a hand-written Unix LIST
 * reply, connection and login failures, and keeping control replies paired after errors and a
 * cancel. It also covers passive and active data connections and the listing cache. download()
 * copies one remote file into memory through a DataSink and returns it as UTF-8 text. names()
 * flattens a listing into paths separated by '|' for one-line comparisons.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockftpserver.core.command.StaticReplyCommandHandler;
import org.mockftpserver.core.command.UnsupportedCommandHandler;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.UnixDirectoryListingFormatter;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

/**
 * RemoteFileBrowser against a FakeFtpServer on a free loopback port. Connector's socket:// needs no
 * emulator set-up: unconfigured, MicroEmulator's ImplFactory uses its own ConnectorImpl.
 */
public class RemoteFileBrowserTest {
    /** LIST in /raw. FakeFtpServer sends as many bytes as chars: the junk line loses 10. */
    private static final String RAW = "total 12\r\n"
        + "-rw-r-----   1 anna  users      1234 Feb 28  2023 notes.txt.gz\r\n"
        + "drwxr-x---   2 ftp   staff      4096 Mar  1 10:00 my docs\r\n"
        + "lrwxrwxrwx   1 root  root          9 Jan  5 09:15 latest -> notes.txt\r\n"
        + "drwxr-xr-x   3 ftp   staff      4096 Mar  1 10:00 .\r\n"
        + "-rw-r--r--   1 ftp   ftp          10 Mar  1 10:00 отчёт за май.enc\r\n"
        + "garbage that is no listing line";

    /**
     * Rebuilt in startServer() before every test, so entries one test adds never reach another.
     */
    private UnixFakeFileSystem fs;
    private FakeFtpServer server;
    /**
     * Shared with each browser: passiveMode is set before connecting, and the cache test lowers
     * cacheSize after connecting and expects the next listing to follow it.
     */
    private AppSettings model;

    @Before
    public void startServer() {
        fs = new UnixFakeFileSystem();
        fs.add(new org.mockftpserver.fake.filesystem.FileEntry("/pub/readme.txt", "hello, ftp"));
        fs.add(new DirectoryEntry("/pub/docs"));
        fs.add(new org.mockftpserver.fake.filesystem.FileEntry("/raw/x"));
        UnixDirectoryListingFormatter unix = new UnixDirectoryListingFormatter();
        // Only the entry /raw/x is replaced by the whole RAW text, so listing /raw returns exactly
        // that reply.
        fs.setDirectoryListingFormatter(e -> e.getPath().equals("/raw/x") ? RAW : unix.format(e));
        server = new FakeFtpServer() {{
            serverSocketFactory = port -> new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        }};
        // Port 0 picks a free port, which getServerControlPort() reads back.
        server.setServerControlPort(0);
        server.addUserAccount(new UserAccount("user", "secret", "/"));
        server.setFileSystem(fs);
        server.start();
        model = new AppSettings();
        model.showHidden = false; // FakeFtpServer takes the "-a" of "LIST -a" for a path
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private RemoteFileBrowser connect() throws FtpException {
        // Connects and logs in within the constructor, which throws FtpException when either step
        // fails.
        return new RemoteFileBrowser("127.0.0.1", server.getServerControlPort(), "user", "secret", model);
    }

    private static String names(FileEntry[] entries) {
        StringBuilder s = new StringBuilder();
        for (FileEntry e : entries) s.append(e.path).append('|');
        return s.toString();
    }

    private static String download(RemoteFileBrowser ftp, String name, String path, ProgressHandle h)
            throws Exception {
        final ByteArrayOutputStream got = new ByteArrayOutputStream();
        // Collects every written block in memory; close2 does nothing.
        DataSink sink = new DataSink() {
            public void close2() {}
            public void write(byte[] b, int off, int len) { got.write(b, off, len); }
            public int available() { return 4; } // several blocks for a short file
        };
        ftp.copyFileTo(new FileEntry(name, (byte) 2), sink, h, path, null);
        return got.toString("UTF-8");
    }

    @Test
    public void parsesUnixListing() throws Exception {
        RemoteFileBrowser ftp = connect();
        ftp.changeDirectory("raw/", false);
        assertEquals("/raw/", ftp.getCurrentPath());
        FileEntry[] list = ftp.listFiles(true, false);
        // The listing starts with an entry for the folder itself. The total line, the "." entry
        // and the junk line are dropped, and the symlink keeps only the name before " -> ".
        assertEquals("/raw/|my docs/|notes.txt.gz|latest|отчёт за май.enc|", names(list));
        FileEntry gz = list[2];
        // Runs of spaces inside the date collapse to one, so "Feb 28  2023" reads back as "Feb 28
        // 2023".
        assertEquals("2 1234 anna users rw-r----- Feb 28 2023",
            gz.type + " " + gz.size + " " + gz.owner + " " + gz.group + " " + gz.permissions + " " + gz.modified);
        assertTrue(gz.getAttribute((byte) 4) && gz.getAttribute((byte) 5) && !gz.getAttribute((byte) 3));
        assertTrue(list[1].isDirectory());
        assertEquals("rwxr-x---", list[1].permissions);
        assertEquals("Mar 1 10:00", list[1].modified);
        assertEquals(2, list[3].type);
        assertTrue(list[4].getAttribute((byte) 3));
        ftp.closeConnection();
    }

    @Test
    public void emptyHostIsNoConnectionAndLeavesNoServerSocket() throws Exception {
        int port;
        // Opening and closing a socket on port 0 yields a port that was free a moment ago.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        try {
            new RemoteFileBrowser("", port, "user", "secret", model);
            fail();
        } catch (FtpException e) {
            // With an empty host, nothing stands between "с " and ":port" in the message.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Нет соединения с :" + port));
        }
        // Binding the same port again succeeds only if the failed connect left no listener on it.
        new ServerSocket(port).close();
    }

    @Test
    public void wrongPasswordGivesServerText() {
        try {
            new RemoteFileBrowser("127.0.0.1", server.getServerControlPort(), "user", "wrong", model);
            fail();
        } catch (FtpException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("530 Not logged in"));
        }
    }

    /** A multi-line reply, a failed RETR and a cancelled one leave the control connection in step. */
    @Test
    public void repliesStayInStep() throws Exception {
        server.setCommandHandler("TYPE", new StaticReplyCommandHandler(200, "Binary\nfrom\nnow on"));
        RemoteFileBrowser ftp = connect();
        assertEquals("/", ftp.getCurrentPath());
        try {
            // No such file, so RETR fails with 550.
            download(ftp, "nothing.txt", "/pub/", new ProgressHandle());
            fail();
        } catch (FtpException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("550"));
        }
        ProgressHandle cancelled = new ProgressHandle();
        // Cancelled before the transfer starts, so copyFileTo gives up with InterruptedException.
        cancelled.cancel(null);
        try {
            download(ftp, "readme.txt", "/pub/", cancelled);
            fail();
        } catch (InterruptedException expected) {
        }
        // A correct download after the two failures shows every earlier reply was consumed in
        // order.
        assertEquals("hello, ftp", download(ftp, "readme.txt", "/pub/", new ProgressHandle()));
        ftp.closeConnection();
    }

    private void listAndDownload(boolean passive, String disabled) throws Exception {
        model.passiveMode = passive;
        // Refusing the other mode's command means the test passes only if the chosen mode carries
        // both LIST and RETR.
        server.setCommandHandler(disabled, new UnsupportedCommandHandler());
        RemoteFileBrowser ftp = connect();
        ftp.changeDirectory("pub", false);
        assertEquals("/pub/|docs/|readme.txt|", names(ftp.listFiles(true, false)));
        // After changeDirectory("pub"), a null folder still fetches /pub/readme.txt.
        assertEquals("hello, ftp", download(ftp, "readme.txt", null, new ProgressHandle()));
        ftp.changeDirectory("..", false);
        assertEquals("/", ftp.getCurrentPath());
        ftp.closeConnection();
    }

    @Test
    public void passiveMode() throws Exception {
        listAndDownload(true, "PORT");
    }

    @Test
    public void activeMode() throws Exception {
        listAndDownload(false, "PASV");
    }

    @Test
    public void cacheUntilForcedOrChanged() throws Exception {
        RemoteFileBrowser ftp = connect();
        ftp.changeDirectory("pub", false);
        // With false as the first argument the cached listing may be used; true forces a new LIST,
        // as the next two checks show.
        assertFalse(names(ftp.listFiles(false, false)).contains("new.txt"));
        fs.add(new org.mockftpserver.fake.filesystem.FileEntry("/pub/new.txt"));
        assertFalse(names(ftp.listFiles(false, false)).contains("new.txt"));
        assertTrue(names(ftp.listFiles(true, false)).contains("|new.txt|"));
        ftp.createDirectory("made");
        // createDirectory makes the new folder appear without forcing a LIST.
        assertTrue(names(ftp.listFiles(false, false)).contains("|made/|"));
        fs.add(new org.mockftpserver.fake.filesystem.FileEntry("/pub/later.txt"));
        // Lowering cacheSize after connecting takes effect on the very next listing.
        model.cacheSize = 0; // lowered: nothing cached any more
        assertTrue(names(ftp.listFiles(false, false)).contains("|later.txt|"));
        ftp.closeConnection();
    }
}
