/**
 * One entry of a listing. Directories end in '/'; entry 0 of a listing is the current directory.
 * Attributes: 1 writable, 2 hidden, 3 encrypted file, 4 gzip file, 5 has FTP owner, group and
 * permissions, 6 template file.
 */
public final class FileEntry {
    public String path;
    public byte type;
    public long size;
    public String modified = "";
    public String owner = "";
    public String group = "";
    public String permissions = "";
    private int attributes;

    public FileEntry(String path, byte type) {
        this.path = path;
        this.type = type;
    }

    public final boolean isDirectory() {
        return type == 1;
    }

    public final void setAttribute(byte n, boolean value) {
        if (value) {
            attributes |= 1 << n;
        } else {
            attributes &= ~(1 << n);
        }
    }

    public final boolean getAttribute(byte n) {
        return (attributes & (1 << n)) != 0;
    }
}
