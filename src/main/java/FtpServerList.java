/*
 * Keeps the fields of one server being edited and a Vector of saved servers, each an Object[7].
 * writeData writes the superclass data and then every entry. readData reads the superclass data
 * and then exactly three entries, appending them to whatever the Vector already holds. saveEntry
 * copies the editing fields into a slot that must already exist, such as one made by
 * addDefaultEntries or readData.
 */
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

/**
 * Holds the editing fields for one server plus a list of saved servers. Each saved server is an
 * Object[7] in the order host, label, login, password, port, enabled, anonymous.
 */
public final class FtpServerList extends PanelRef {
  
  public String host="ftp..";
  public String label="";
  public String login="login";
  public String password="password";
  public boolean anonymous=false;
  public int port=21;
  public boolean enabled=true;
  public Vector entries=new Vector();
  
  public final void writeData(DataOutput dos) throws IOException {
    super.writeData(dos);
    writeEntries(dos);
  }
  
  /**
   * Each entry is written as four UTF strings, an int port and two booleans, in the Object[7]
   * order that readEntry reads back.
   */
  private void writeEntries(DataOutput dos) throws IOException {
    for(int i=0;i<entries.size();i++) {
      Object[] data=(Object[])entries.elementAt(i);
      String host=(String)data[0];
      String label=(String)data[1];
      String login=(String)data[2];
      String password=(String)data[3];
      Integer port=(Integer)data[4];
      Boolean enabled=(Boolean)data[5];
      Boolean anonymous=(Boolean)data[6];
      dos.writeUTF(host);
      dos.writeUTF(label);
      dos.writeUTF(login);
      dos.writeUTF(password);
      dos.writeInt(port.intValue());
      dos.writeBoolean(enabled.booleanValue());
      dos.writeBoolean(anonymous.booleanValue());
    }
  }
  
  
  public final void readData(DataInput dis) throws IOException {
    super.readData(dis);
    readEntries(dis);
  }
  
  
  
  /**
   * setElementAt does not grow the Vector, so index must already be below entries.size().
   */
  public final void saveEntry(int index) {
    Object[] data=new Object[7];
    data[0]=host;
    data[1]=label;
    data[2]=login;
    data[3]=password;
    data[4]=new Integer(port);
    data[5]=new Boolean(enabled);
    data[6]=new Boolean(anonymous);
    entries.setElementAt(data,index);
  }
  
  
  private Object[] readEntry(DataInput dis) {
    Object[] data=null;
    try {
      data=new Object[7];
      data[0]=dis.readUTF();
      data[1]=dis.readUTF();
      data[2]=dis.readUTF();
      data[3]=dis.readUTF();
      data[4]=new Integer(dis.readInt());
      data[5]=new Boolean(dis.readBoolean());
      data[6]=new Boolean(dis.readBoolean());
    } catch(IOException e) {
      data=defaultEntry();
    }
    return data;
  }
  
  
  private Object[] defaultEntry() {
    Object[] data=new Object[7];
    data[0]=host;
    data[1]=label;
    data[2]=login;
    data[3]=password;
    data[4]=new Integer(port);
    data[5]=new Boolean(enabled);
    data[6]=new Boolean(anonymous);
    return data;
  }
  
  
  public final void addDefaultEntries() {
    Object[] data=null;
    // On a fresh object this adds three identical entries, each with host "ftp..", port 21 and
    // enabled set.
    for(int i=0;i<3;i++) {
      data=defaultEntry();
      if(data!=null) {
        entries.addElement(data);
      }
    }
  }
  
  
  private void readEntries(DataInput dis) {
    Object[] data=null;
    // The count of three is fixed whatever was written, and readEntry never returns null, so three
    // entries are always appended.
    for(int i=0;i<3;i++) {
      data=readEntry(dis);
      if(data!=null)
        entries.addElement(data);
    }
  }
  
  
}
