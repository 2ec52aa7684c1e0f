/**
 * Tells whether an entry is an encrypted file (attribute 3).
 */
public final class EntryInfoProvider {
    public static final String EXTENSION = ".enc";

    public static final boolean getInfo(FileEntry entry) {
        return entry.path.endsWith(EXTENSION);
    }
}
