/**
 * Marks key material handed to a cipher or MAC.
 */
public interface CipherParams {
}
