import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import org.junit.rules.ExternalResource;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * Runs a MIDlet in-process under MicroEmulator's Headless launcher (memory RMS, JSR-75 file
 * system rooted at a temp folder with roots c/ and e/). Use as a JUnit rule or by hand:
 * {@code @Rule public MidletHarness h = new MidletHarness("MyMidlet");} then {@code h.start()}.
 * Needs the MicroEmulator jars on the test classpath; set -Djava.awt.headless=true.
 */
public class MidletHarness extends ExternalResource {
    /** FileSystem extension whose fsRoot comes from a system property ("--impl" passes no params). */
    public static class Fs extends org.microemu.cldc.file.FileSystem {
        @SuppressWarnings({"unchecked", "rawtypes"})
        public void registerImplementation(Map params) {
            params.put("fsRoot", System.getProperty("midletharness.fsRoot"));
            super.registerImplementation(params);
        }
    }

    private final String midletClass;
    /** One root for the JVM: MicroEmulator's file system keeps the first one it was given. */
    private static File root;
    private MIDlet midlet;

    public MidletHarness(String midletClass) { this.midletClass = midletClass; }

    public File root() { return root; }                 // file:///X/... maps to new File(root(), "X/...")
    public File dir(String fsRoot) { return new File(root, fsRoot); }
    public MIDlet midlet() { return midlet; }

    @Override protected void before() throws Exception {
        if (root == null) {
            root = Files.createTempDirectory("midlet-fs").toFile();
            root.deleteOnExit();
        }
        if (!new File(root, "c").exists()) {
            new File(root, "c").mkdirs();
            new File(root, "e").mkdirs();
        }
        System.setProperty("java.awt.headless", "true");
    }

    @Override protected void after() {
        stop();
        for (File f : root.listFiles()) deleteTree(f);
    }

    /** Fresh emulator (fresh in-memory RMS), MIDlet constructed and startApp() returned. */
    public MIDlet start() throws Exception {
        before();
        System.setProperty("midletharness.fsRoot", root.getAbsolutePath());
        final String[] args = {"--appclassloader", "system", "--impl", Fs.class.getName(),
                "--rms", "memory", midletClass};
        return launch(() -> org.microemu.app.Headless.main(args));
    }

    /** notifyDestroyed + start a NEW instance in the SAME emulator: RMS (memory) is kept. */
    public MIDlet restart() throws Exception {
        stop();
        final Common emulator = (Common) MIDletBridge.getMicroEmulator();
        return launch(() -> emulator.initMIDlet(true));
    }

    /** Like the user leaving the app: destroyApp(true), then notifyDestroyed(). Launcher becomes current. */
    public void stop() {
        MIDlet m = midlet;
        midlet = null;
        if (m == null || MIDletBridge.getCurrentMIDlet() != m) return;
        try { MIDletBridge.getMIDletAccess(m).destroyApp(true); } catch (Exception ignored) { } finally { m.notifyDestroyed(); }
    }

    private MIDlet launch(Runnable launcher) throws Exception {
        final Throwable[] error = new Throwable[1];
        Thread t = new Thread(() -> {
            try { launcher.run(); } catch (Throwable e) { error[0] = e; }
        }, "midlet-launcher");
        t.setDaemon(true);
        t.start();
        t.join(30000); // Headless.main returns once startApp() has returned
        if (t.isAlive()) throw new AssertionError("startApp() did not return within 30 s");
        if (error[0] != null) throw new AssertionError("launch failed", error[0]);
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        if (m == null || !m.getClass().getName().equals(midletClass))
            throw new AssertionError("MIDlet " + midletClass + " did not start (current: " + m + ")");
        midlet = m;
        sync(); // setCurrent() is queued on the event thread: let it take effect
        return m;
    }

    public Display display() { return Display.getDisplay(midlet); }
    public Displayable current() { return display().getCurrent(); }
    private DisplayAccess access() { return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess(); }

    /** Runs r on the LCDUI event thread ("event-thread") and waits for it; rethrows its failure. */
    public void onEventThread(final Runnable r) {
        if (MIDletBridge.getCurrentMIDlet() != midlet) return;
        final Throwable[] error = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        display().callSerially(() -> {
            try { r.run(); } catch (Throwable e) { error[0] = e; } finally { done.countDown(); }
        });
        try {
            // A destroyed MIDlet's display drops what is queued on it.
            for (int i = 0; !done.await(50, TimeUnit.MILLISECONDS); i++) {
                if (MIDletBridge.getCurrentMIDlet() != midlet) return;
                if (i == 200) throw new AssertionError("event thread busy for 10 s");
            }
        } catch (InterruptedException e) { throw new AssertionError(e); }
        if (error[0] instanceof Error) throw (Error) error[0];
        if (error[0] != null) throw new RuntimeException(error[0]);
    }

    /** Waits until all events queued so far (setCurrent, keys, callSerially, repaints) are processed. */
    public void sync() { onEventThread(() -> { }); }

    /** Fires a command on the current displayable as the user would (event thread). */
    public void command(final Command c) {
        final Displayable d = current();
        onEventThread(() -> access().commandAction(c, d));
    }

    /** Finds a command on the current displayable by its label and fires it. */
    public void command(String label) { command(findCommand(current(), label)); }

    public static Command findCommand(Displayable d, String label) {
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            for (Object o : (Vector<?>) m.invoke(d)) {
                Command c = (Command) o;
                if (label.equals(c.getLabel()) || label.equals(c.getLongLabel())) return c;
            }
        } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
        throw new AssertionError("no command '" + label + "' on " + d);
    }

    /** Key press + release delivered through the emulator's event queue (Canvas.keyPressed etc.). */
    public void key(int keyCode) {
        DisplayAccess a = access(); // the key may end the MIDlet, and with it its access
        a.keyPressed(keyCode);
        a.keyReleased(keyCode);
        sync();
    }

    /** Polls cond every 20 ms until true; fails with AssertionError after timeoutMs. */
    public static void waitFor(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in " + timeoutMs + " ms");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    public static void deleteTree(File f) {
        if (f == null || !f.exists()) return;
        try (java.util.stream.Stream<java.nio.file.Path> s = Files.walk(f.toPath())) {
            s.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        } catch (java.io.IOException ignored) { }
    }
}
