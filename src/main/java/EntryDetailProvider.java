/**
 * Tells whether an entry is a gzip file (attribute 4).
 */
public final class EntryDetailProvider {
    public static final String EXTENSION = ".gz";

    public static final boolean isGzip(FileEntry entry) {
        return entry.path.endsWith(EXTENSION);
    }
}
