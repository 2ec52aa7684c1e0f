import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Persisted settings record. write and read use the same field order, so adding, removing or
 * moving a field means changing both methods and the version number together.
 */
public final class AppSettings {
    /**
     * Written first in every record. read accepts a record only when its stored number equals this
     * value.
     */
    private static int version = 7;
    public int connectionId;
    public long createdTime;
    public boolean restoreOnStart;
    public String userName;
    public byte sortMode;
    public boolean showHidden;
    public boolean showSizes;
    public boolean cacheEnabled;
    public FtpServerList browserState;
    public int pageIndex;
    public int fontFace;
    public int fontStyle;
    public int fontSize;
    public int backColor;
    public int textColor;
    public String profileName;
    public int bufferSize;
    public boolean passiveMode;
    public boolean secure;
    public int timeout;
    public PanelRef transferState;
    /**
     * Static, so all instances share it. Constructing a new AppSettings resets it to false, and
     * read overwrites it.
     */
    public static boolean debugLog;

    public AppSettings() {
        this.connectionId = -1;
        this.createdTime = System.currentTimeMillis();
        this.restoreOnStart = false;
        this.userName = "anonymous";
        this.sortMode = 2;
        this.showHidden = true;
        this.showSizes = true;
        this.browserState = new FtpServerList();
        this.transferState = new PanelRef();
        this.pageIndex = 0;
        this.fontFace = 0;
        this.fontStyle = 0;
        this.fontSize = 8;
        this.backColor = 0;
        this.textColor = 11534160;
        this.profileName = "Default";
        this.passiveMode = true;
        this.timeout = 0;
        this.bufferSize = 10240;
        this.secure = false;
        AppSettings.debugLog = false;
    }

    public final void write(DataOutput dataOutput) throws IOException {
        dataOutput.writeInt(AppSettings.version);
        dataOutput.writeInt(this.connectionId);
        dataOutput.writeLong(this.createdTime);
        dataOutput.writeBoolean(this.restoreOnStart);
        dataOutput.writeUTF(this.userName);
        dataOutput.writeByte(this.sortMode);
        dataOutput.writeBoolean(this.showHidden);
        dataOutput.writeBoolean(this.showSizes);
        dataOutput.writeBoolean(this.cacheEnabled);
        dataOutput.writeInt(this.fontFace);
        dataOutput.writeInt(this.fontStyle);
        dataOutput.writeInt(this.fontSize);
        dataOutput.writeInt(this.backColor);
        dataOutput.writeInt(this.textColor);
        dataOutput.writeUTF(this.profileName);
        dataOutput.writeInt(this.timeout);
        dataOutput.writeInt(this.bufferSize);
        dataOutput.writeBoolean(this.passiveMode);
        dataOutput.writeBoolean(this.secure);
        // debugLog is stored in every record even though it is a static flag.
        dataOutput.writeBoolean(debugLog);
        dataOutput.writeInt(this.pageIndex);
        this.transferState.writeData(dataOutput);
        this.browserState.writeData(dataOutput);
    }

    public final void read(DataInput dataInput) throws IOException {
        final int storedVersion = dataInput.readInt();
        this.connectionId = dataInput.readInt();
        // On a version mismatch, only the version and connectionId are consumed. Every other field
        // keeps its current value, and the rest of that record stays unread.
        if (AppSettings.version == storedVersion) {
            AppSettings.version = storedVersion;
            this.createdTime = dataInput.readLong();
            this.restoreOnStart = dataInput.readBoolean();
            this.userName = dataInput.readUTF();
            this.sortMode = dataInput.readByte();
            this.showHidden = dataInput.readBoolean();
            this.showSizes = dataInput.readBoolean();
            this.cacheEnabled = dataInput.readBoolean();
            this.fontFace = dataInput.readInt();
            this.fontStyle = dataInput.readInt();
            this.fontSize = dataInput.readInt();
            this.backColor = dataInput.readInt();
            this.textColor = dataInput.readInt();
            this.profileName = dataInput.readUTF();
            this.timeout = dataInput.readInt();
            this.bufferSize = dataInput.readInt();
            this.passiveMode = dataInput.readBoolean();
            this.secure = dataInput.readBoolean();
            AppSettings.debugLog = dataInput.readBoolean();
            this.pageIndex = dataInput.readInt();
            // Nested states come in the same order as in write: transferState, then browserState.
            this.transferState.readData(dataInput);
            this.browserState.readData(dataInput);
        }
    }
}
