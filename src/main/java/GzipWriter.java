/*
 * Produces gzip output around a raw deflate stream. The constructor writes the header straight to
 * the underlying stream, and the deflater runs in nowrap mode so no zlib wrapper is added. Data
 * written through write(byte[],int,int) is compressed and also counted in the CRC-32, and finish
 * appends the trailer built from that CRC and the deflater's input total.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public final class GzipWriter extends DeflaterOutputStream
{
    public CRC32 crc = new CRC32();

    public GzipWriter(OutputStream outputStream) throws IOException
    {
	this(outputStream, 4096);
    }

    public GzipWriter(OutputStream outputStream, int size)
	throws IOException
    {
	super(outputStream, new Deflater(Deflater.DEFAULT_COMPRESSION, true), size);
	final int t = (int)(System.currentTimeMillis() / 1000L);
	// Gzip header carrying the current time in seconds, stored little-endian, as its modification
	// time.
	outputStream.write(new byte[] { 31, -117, 8, 0, (byte)t, (byte)(t >> 8), (byte)(t >> 16), (byte)(t >> 24), 0, -1 });
    }

    public final synchronized void write(final byte[] array, final int off, final int len) throws IOException
    {
	super.write(array, off, len);

	crc.update(array, off, len);
    }

    public final void close() throws IOException
    {
	finish();
	// finish runs first so the trailer is written before the underlying stream closes.
	out.close();
    }

    public final void finish() throws IOException
    {
	super.finish();
	final int totalIn = this.def.getTotalIn();
	final int n = (int)(crc.getValue() & 0xFFFFFFFFL);
	// Trailer: CRC-32, then the input byte count, each little-endian; 300 input bytes give the
	// length bytes 44, 1, 0, 0.
	out.write(new byte[] { (byte)n, (byte)(n >> 8), (byte)(n >> 16), (byte)(n >> 24), (byte)totalIn, (byte)(totalIn >> 8), (byte)(totalIn >> 16), (byte)(totalIn >> 24) });
    }
}
