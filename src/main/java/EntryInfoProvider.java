/**
 * Tells whether an entry is an encrypted file (attribute 3).
 */
public final class EntryInfoProvider {
    public static final String EXTENSION = ".enc";

    public static final boolean isEncrypted(FileEntry entry) {
        return entry.path.endsWith(EXTENSION);
    }
}
