/*
 * Keeps the application's persistent preferences and moves them to and from a versioned binary
 * record. write emits the format version, connectionId, the scalar fields in a fixed order, then
 * the nested localRoot and servers states, and read consumes that same order. When the stored
 * version differs from the current one, read restores only connectionId and every other field
 * keeps its current value. menuBarShown is static, so constructing or reading any instance changes
 * it for all of them.
 */
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.microedition.lcdui.Font;

public final class AppSettings {
    /**
     * Format number written first and compared by read; records written with a different number
     * are not decoded past connectionId, so the field order in write and read must stay in step
     * with it.
     */
    private static int version = 7;
    public int connectionId;
    public long createdTime;
    public boolean restoreOnStart;
    public String anonymousPassword;
    public byte cacheSize;
    public boolean passiveMode;
    public boolean showHidden;
    public boolean chmodAsNumber;
    public FtpServerList servers;
    public int pageIndex;
    public int fontFace;
    public int fontStyle;
    public int fontSize;
    public int backColor;
    public int textColor;
    public String encodingName;
    public int maxFileSize;
    public boolean autoBackup;
    public boolean editorFullScreen;
    public int defaultCodepage;
    public PanelRef localRoot;
    /**
     * Static, so it is shared by every instance; each constructor call resets it to false and each
     * successful read overwrites it.
     */
    public static boolean menuBarShown;

    /**
     * These defaults stand for a fresh install and stay in place when read meets a record of
     * another version.
     */
    public AppSettings() {
        this.connectionId = -1;
        this.createdTime = System.currentTimeMillis();
        this.restoreOnStart = false;
        this.anonymousPassword = "anonymous";
        this.cacheSize = 2;
        this.passiveMode = true;
        this.showHidden = true;
        this.servers = new FtpServerList();
        this.localRoot = new PanelRef();
        this.pageIndex = 0;
        this.fontFace = Font.FACE_SYSTEM;
        this.fontStyle = Font.STYLE_PLAIN;
        this.fontSize = Font.SIZE_SMALL;
        this.backColor = 0;
        this.textColor = 11534160;
        this.encodingName = "Default";
        this.autoBackup = true;
        this.defaultCodepage = 0;
        this.maxFileSize = 10240;
        this.editorFullScreen = false;
        AppSettings.menuBarShown = false;
    }

    public final void write(DataOutput dataOutput) throws IOException {
        // The version leads the record so read can check the layout before trusting the bytes that
        // follow.
        dataOutput.writeInt(AppSettings.version);
        dataOutput.writeInt(this.connectionId);
        dataOutput.writeLong(this.createdTime);
        dataOutput.writeBoolean(this.restoreOnStart);
        dataOutput.writeUTF(this.anonymousPassword);
        dataOutput.writeByte(this.cacheSize);
        dataOutput.writeBoolean(this.passiveMode);
        dataOutput.writeBoolean(this.showHidden);
        dataOutput.writeBoolean(this.chmodAsNumber);
        dataOutput.writeInt(this.fontFace);
        dataOutput.writeInt(this.fontStyle);
        dataOutput.writeInt(this.fontSize);
        dataOutput.writeInt(this.backColor);
        dataOutput.writeInt(this.textColor);
        dataOutput.writeUTF(this.encodingName);
        dataOutput.writeInt(this.defaultCodepage);
        dataOutput.writeInt(this.maxFileSize);
        dataOutput.writeBoolean(this.autoBackup);
        dataOutput.writeBoolean(this.editorFullScreen);
        // menuBarShown is stored in every record even though it is a static flag.
        dataOutput.writeBoolean(menuBarShown);
        dataOutput.writeInt(this.pageIndex);
        // The nested states come after pageIndex, and their own writeData methods decide their
        // byte layout.
        this.localRoot.writeData(dataOutput);
        this.servers.writeData(dataOutput);
    }

    public final void read(DataInput dataInput) throws IOException {
        final int storedVersion = dataInput.readInt();
        this.connectionId = dataInput.readInt();
        // connectionId was already read before this check, so even a record of another version
        // restores it; on a mismatch reading stops there and the rest of the record stays unread
        // in the stream.
        if (AppSettings.version == storedVersion) {
            AppSettings.version = storedVersion;
            this.createdTime = dataInput.readLong();
            this.restoreOnStart = dataInput.readBoolean();
            this.anonymousPassword = dataInput.readUTF();
            this.cacheSize = dataInput.readByte();
            this.passiveMode = dataInput.readBoolean();
            this.showHidden = dataInput.readBoolean();
            this.chmodAsNumber = dataInput.readBoolean();
            this.fontFace = dataInput.readInt();
            this.fontStyle = dataInput.readInt();
            this.fontSize = dataInput.readInt();
            this.backColor = dataInput.readInt();
            this.textColor = dataInput.readInt();
            this.encodingName = dataInput.readUTF();
            this.defaultCodepage = dataInput.readInt();
            this.maxFileSize = dataInput.readInt();
            this.autoBackup = dataInput.readBoolean();
            this.editorFullScreen = dataInput.readBoolean();
            AppSettings.menuBarShown = dataInput.readBoolean();
            this.pageIndex = dataInput.readInt();
            // Nested states come in the same order as in write: localRoot, then servers.
            this.localRoot.readData(dataInput);
            this.servers.readData(dataInput);
        }
    }
}
