// A local FTP server for a person to try the remote panel by hand: MockFtpServer's FakeFtpServer on
// 127.0.0.1 with a few files and folders. A stand-in for a real server, not part of the program.
// Run: java -Dfile.encoding=UTF-8 -cp MockFtpServer-3.2.0.jar:slf4j-api-2.0.0.jar \
//        stubs/FtpTryServer.java PORT USER PASSWORD        (stop it with Ctrl+C)
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import org.mockftpserver.core.command.Command;
import org.mockftpserver.core.session.Session;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.command.ListCommandHandler;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

public class FtpTryServer {
    public static void main(String[] args) throws Exception {
        UnixFakeFileSystem fs = new UnixFakeFileSystem();
        fs.add(new FileEntry("/pub/readme.txt", "Hello from the try-out FTP server.\nПривет!\n"));
        fs.add(new DirectoryEntry("/pub/docs"));
        fs.add(new FileEntry("/pub/docs/notes.txt", "Some notes.\n"));
        fs.add(new FileEntry("/pub/Отчёт за май.txt", "Файл с русским именем.\n"));
        fs.add(new DirectoryEntry("/upload"));
        FakeFtpServer server = new FakeFtpServer() {{
            serverSocketFactory = port -> new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        }};
        server.setServerControlPort(Integer.parseInt(args[0]));
        server.addUserAccount(new UserAccount(args[1], args[2], "/"));
        server.setFileSystem(fs);
        server.setCommandHandler("LIST", new ListCommandHandler() {
            protected void handle(Command command, Session session) {
                // "LIST -a" (hidden files shown): FakeFtpServer would take "-a" for a path.
                String[] p = command.getParameters();
                if (p.length > 0 && p[0].startsWith("-")) command = new Command("LIST", Arrays.copyOfRange(p, 1, p.length));
                // FakeFtpServer sends as many bytes of a listing as it has chars; send all its UTF-8 bytes.
                super.handle(command, (Session) Proxy.newProxyInstance(Session.class.getClassLoader(),
                    new Class<?>[] {Session.class}, (proxy, method, a) -> {
                        if (method.getName().equals("sendData")) a[1] = ((byte[]) a[0]).length;
                        try { return method.invoke(session, a); } catch (InvocationTargetException e) { throw e.getCause(); }
                    }));
            }
        });
        server.start();
        System.out.println("FTP server on 127.0.0.1:" + server.getServerControlPort() + ", user " + args[1]);
        Thread.sleep(Long.MAX_VALUE);
    }
}
