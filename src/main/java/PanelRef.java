/*
 * Holds one folder path and writes or reads it as a single UTF string through DataOutput and
 * DataInput.
 */
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A stored folder path.
 */
public class PanelRef {
    public String path = "";

    public void writeData(DataOutput dos) throws IOException {
        dos.writeUTF(path);
    }

    public void readData(DataInput dis) throws IOException {
        path = dis.readUTF();
    }
}
