/**
 * Key codes and APIs of the phone the MIDlet runs on.
 */
public final class Capabilities {
    public static int leftSoftKey = -6;
    public static int cancelKey = -7;
    public static int exitKey = -7;

    /**
     * The soft keys of the running device: -6 left and -7 right on MicroEmulator's default
     * device and most phones; cancel and exit are the right soft key.
     */
    public static final void detect() {
        leftSoftKey = -6;
        cancelKey = -7;
        exitKey = cancelKey;
    }

    public static final boolean isSupported() {
        return System.getProperty("microedition.io.file.FileConnection.version") != null;
    }
}
