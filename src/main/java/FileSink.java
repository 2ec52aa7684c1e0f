/*
 * Writes transferred bytes into a device file, creating the file first if it does not exist. When
 * a TransferFilter is given, writes and closing go through it instead of the raw stream, and the
 * constructor points it at the file's output stream. IOExceptions are rethrown as
 * FileOperationException with the same message.
 */
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.file.FileConnection;

public final class FileSink implements DataSink {
    private FileConnection connection;
    private OutputStream stream;
    private TransferFilter encoder;

    public FileSink(FileConnection connection, TransferFilter encoder)
        throws IOException {
	super();
	this.connection = connection;
	this.encoder = encoder;

	if (!connection.exists()) {
	    connection.create();
	}
	stream = this.connection.openOutputStream();
	if (encoder != null) {
	    encoder.setOutput(stream);
	}
    }

    public final void close2()
        throws FileOperationException {
	try {
	    if (encoder == null) {
		stream.flush();
		stream.close();
	    } else {
		encoder.finish();
		encoder.close();
	    }
	    connection.close();
	} catch (IOException ex) {
	    // The connection is still closed when flushing or finishing fails, and a second failure
	    // from that close is dropped so the first error is reported.
	    try {
		connection.close();
	    } catch (IOException ex1) {
	    }
	    throw new FileOperationException(ex.getMessage());
	}
    }

    public final void write(byte[] b, int off, int len)
        throws FileOperationException {
	try {
	    if (encoder == null) {
		stream.write(b, off, len);
	    } else {
		encoder.write(b, off, len);
	    }
	} catch (IOException ex) {
	    throw new FileOperationException(ex.getMessage());
	}
    }

    /**
     * Suggests a chunk size of at most 15360 bytes. Without a filter it is that fixed value;
     * otherwise the filter's figure is capped, so 20000 becomes 15360 and 4000 stays 4000.
     */
    public final int available() {
	int v = 15 * 1024;
	if (encoder != null) {
	    v = encoder.available();
	    if (v >= 15 * 1024) v = 15 * 1024;
	}
	return v;
    }
}
