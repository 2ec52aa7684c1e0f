/**
 * Destination for transferred bytes: write chunks, ask for capacity, then close2.
 */
public interface DataSink
{
    void close2() throws FileOperationException, FtpException;

    void write(byte[] bytes, int offset, int length) throws FileOperationException;

    int available();
}
