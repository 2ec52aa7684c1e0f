import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

/**
 * Provides access to the files and directories of an FTP server. One control connection; each
 * listing or transfer opens its own data connection, passive or active as the settings say.
 */
public final class RemoteFileBrowser extends FileSource {

  private final AppSettings model;
  private SocketConnection control;
  private InputStream in;
  private OutputStream out;
  /** The last reply, all its lines. */
  private String reply="";
  /** From PWD, ending in '/'. */
  private String currentPath="/";
  /** Listings (FileEntry[]) by path, at most model.cacheSize of them. */
  private final Hashtable cache=new Hashtable();

  /**
   * Connects, logs in and switches to binary transfers.
   * @throws FtpException if the server cannot be reached or refuses the login
   */
  public RemoteFileBrowser(String host,int port,String login,String password,AppSettings model) throws FtpException {
    this.model=model;
    try {
      // "socket://:port" would open a server socket here.
      if(host.length()==0) throw new IOException("Сервер не указан");
      control=(SocketConnection)Connector.open("socket://"+host+":"+port);
      in=control.openInputStream();
      out=control.openOutputStream();
    } catch(IOException e) {
      closeConnection();
      throw new FtpException("Нет соединения с "+host+":"+port+"\n"+e.getMessage());
    }
    try {
      check(readReply()); // the greeting
      // 331 asks for the password; 230 means none is needed.
      if(command("USER "+login)==331) command("PASS "+password);
      command("TYPE I");
      readPath();
    } catch(FtpException e) {
      closeConnection();
      throw e;
    }
  }

  public final void changeDirectory(String subdir,boolean recursive) throws FtpException,FileOperationException {
    command(subdir.equals("..")?"CDUP":"CWD "+stripSlash(subdir));
    readPath();
  }

  public final void setMode(byte mode) {
  }

  public final String getCurrentPath() {
    return currentPath;
  }

  /**
   * Lists the current directory: entry 0 is the directory itself, then its folders, then its files,
   * each in the server's order.
   * @param force read the server even when a cached listing exists
   * @param showHidden list with "LIST -a"
   */
  public final FileEntry[] listFiles(boolean force,boolean showHidden) throws FtpException,FileOperationException {
    String path=currentPath;
    // The size may have been lowered since these were cached.
    while(!cache.isEmpty()&&cache.size()>model.cacheSize) cache.remove(cache.keys().nextElement());
    FileEntry[] entries=force?null:(FileEntry[])cache.get(path);
    if(entries!=null) return entries;
    StreamConnection data=openData(showHidden?"LIST -a":"LIST");
    InputStream input=null;
    String text;
    try {
      input=data.openInputStream();
      ByteArrayOutputStream bytes=new ByteArrayOutputStream();
      byte[] buffer=new byte[1024];
      int count;
      while((count=input.read(buffer))!=-1) bytes.write(buffer,0,count);
      text=new String(bytes.toByteArray(),"UTF-8");
    } catch(IOException e) {
      abort(input,data);
      throw new FileOperationException(e.getMessage());
    }
    close(input);
    close(data);
    endTransfer();

    Vector folders=new Vector();
    Vector files=new Vector();
    folders.addElement(new FileEntry(path,(byte)1));
    for(int start=0,end;start<text.length();start=end+1) {
      end=text.indexOf('\n',start);
      if(end<0) end=text.length();
      String line=text.substring(start,end);
      FileEntry entry=parseLine(line.endsWith("\r")?line.substring(0,line.length()-1):line);
      if(entry!=null) (entry.isDirectory()?folders:files).addElement(entry);
    }
    entries=new FileEntry[folders.size()+files.size()];
    folders.copyInto(entries);
    for(int i=0;i<files.size();i++) entries[folders.size()+i]=(FileEntry)files.elementAt(i);
    if(model.cacheSize>0) {
      // When full, any one listing makes room.
      if(!cache.containsKey(path)&&cache.size()>=model.cacheSize)
        cache.remove(cache.keys().nextElement());
      cache.put(path,entries);
    }
    return entries;
  }

  /**
   * Parses one line of a Unix "ls -l" listing: type and permissions, links, owner, group, size,
   * three date columns, then the name, which may hold spaces. Returns null for any other line
   * ("total N", ".", "..", anything that does not parse).
   */
  private static FileEntry parseLine(String line) {
    String[] field=new String[8];
    int pos=0;
    for(int i=0;i<8;i++) {
      while(pos<line.length()&&line.charAt(pos)==' ') pos++;
      int start=pos;
      while(pos<line.length()&&line.charAt(pos)!=' ') pos++;
      if(start==pos) return null;
      field[i]=line.substring(start,pos);
    }
    while(pos<line.length()&&line.charAt(pos)==' ') pos++;
    String name=line.substring(pos);
    long size;
    try {
      size=Long.parseLong(field[4]);
    } catch(NumberFormatException e) {
      return null;
    }
    char type=field[0].charAt(0);
    if(type=='l'&&name.indexOf(" -> ")>=0) name=name.substring(0,name.indexOf(" -> "));
    if(field[0].length()<10||name.length()==0||name.equals(".")||name.equals("..")) return null;
    FileEntry entry;
    if(type=='d') {
      entry=new FileEntry(name+"/",(byte)1);
    } else {
      entry=new FileEntry(name,(byte)2);
      entry.setAttribute((byte)3,EntryInfoProvider.isEncrypted(entry));
      entry.setAttribute((byte)4,EntryDetailProvider.isGzip(entry));
      entry.setAttribute((byte)6,name.endsWith(".shb"));
    }
    entry.size=size;
    entry.owner=field[2];
    entry.group=field[3];
    entry.modified=field[5]+" "+field[6]+" "+field[7];
    entry.permissions=field[0].substring(1,10);
    entry.setAttribute((byte)5,true);
    return entry;
  }

  /** Returns the entry as listed; the listing already holds everything the server tells. */
  public final FileEntry loadEntryInfo(FileEntry entry,String dir) {
    return entry;
  }

  public final void setAttributes(FileEntry entry) throws FtpException,FileOperationException {
  }

  /** Looks for the entry's name in the current directory's listing (cached or read). */
  public final boolean exists(FileEntry entry) throws FtpException {
    FileEntry[] entries;
    try {
      entries=listFiles(false,model.showHidden);
    } catch(FileOperationException e) {
      throw new FtpException(e.getMessage());
    }
    String name=stripSlash(entry.path);
    for(int i=1;i<entries.length;i++)
      if(stripSlash(entries[i].path).equals(name)) return true;
    return false;
  }

  /**
   * Starts STOR (APPE when append) of the entry into the current directory. The returned sink's
   * close2 ends the upload.
   */
  public final DataSink openOutputStream(FileEntry entry,boolean append,TransferFilter filter) throws FileOperationException,FtpException {
    StreamConnection data=openData((append?"APPE ":"STOR ")+entry.path);
    try {
      return new Upload(data,filter,currentPath);
    } catch(IOException e) {
      abort(null,data);
      throw new FileOperationException(e.getMessage());
    }
  }

  /**
   * Downloads the entry into output with RETR.
   * @param path Base directory, absolute and ending in '/', or null for the current directory
   * @throws InterruptedException when the user cancels; the transfer is then abandoned
   */
  public final void copyFileTo(FileEntry entry,DataSink output,ProgressHandle handle,String path,TransferFilter filter) throws FtpException,FileOperationException,InterruptedException {
    if(entry.isDirectory()) throw new FtpException("Невозможно копировать папку "+entry.path);
    StreamConnection data=openData("RETR "+(path==null?"":path)+entry.path);
    InputStream inputStream=null;
    boolean done=false;
    try {
      inputStream=data.openInputStream();
      if(filter!=null) filter.start(inputStream);
      long total=0;
      int length=output.available();
      byte[] buffer=new byte[length];
      int count;
      while((count=filter==null?inputStream.read(buffer,0,length):filter.read(buffer,0,length))!=-1) {
        output.write(buffer,0,count);
        total+=count;
        // Throws InterruptedException once the user cancelled.
        handle.setCurrent(total);
      }
      done=true;
    } catch(IOException e) {
      throw new FileOperationException(e.getMessage());
    } finally {
      // On cancel or any failure the data connection is dropped and the server's reply to that
      // read, so the control connection stays in step.
      if(!done) abort(inputStream,data);
    }
    try {
      if(filter!=null) filter.finish();
    } catch(IOException e) {
    }
    close(inputStream);
    close(data);
    endTransfer();
  }

  public final void closeConnection() {
    try {
      send("QUIT");
    } catch(Exception e) {
      // closing anyway
    }
    close(in);
    close(out);
    close(control);
  }

  public final void deleteFile(FileEntry entry) throws FtpException,FileOperationException {
    command((entry.isDirectory()?"RMD ":"DELE ")+stripSlash(entry.path));
    cache.remove(currentPath);
  }

  public final String getLabel() {
    return "FTP";
  }

  /**
   * Sets the permissions with SITE CHMOD.
   * @param label Permissions as the server takes them, e.g. "755"
   */
  public final void setLabel(FileEntry entry,String label) throws FtpException,FileOperationException {
    command("SITE CHMOD "+label+" "+stripSlash(entry.path));
    cache.remove(currentPath);
  }

  public final void renameFile(FileEntry entry,String newName) throws FtpException,FileOperationException {
    command("RNFR "+stripSlash(entry.path));
    command("RNTO "+newName);
    cache.remove(currentPath);
  }

  public final void createDirectory(String name) throws FtpException,FileOperationException {
    command("MKD "+name);
    cache.remove(currentPath);
  }

  private static String stripSlash(String name) {
    return name.endsWith("/")?name.substring(0,name.length()-1):name;
  }

  /** Sets currentPath from the reply to PWD: 257 "/path" ... */
  private void readPath() throws FtpException {
    command("PWD");
    int first=reply.indexOf('"');
    int last=reply.lastIndexOf('"');
    String path=first<last?reply.substring(first+1,last):reply.substring(4).trim();
    currentPath=path.endsWith("/")?path:path+"/";
  }

  private void send(String command) throws FtpException {
    try {
      out.write((command+"\r\n").getBytes("UTF-8"));
      out.flush();
    } catch(IOException e) {
      throw new FtpException(e.getMessage());
    }
  }

  /**
   * Sends a command and reads its reply.
   * @return the reply code
   * @throws FtpException on a 4xx/5xx reply (with its text) or a broken connection
   */
  private int command(String command) throws FtpException {
    send(command);
    return check(readReply());
  }

  private int check(int code) throws FtpException {
    if(code>=400) throw new FtpException(reply);
    return code;
  }

  /**
   * Reads one reply, all lines of a multi-line one ("123-..." up to "123 ..."), into reply.
   * @return the reply code
   */
  private int readReply() throws FtpException {
    String line="";
    try {
      line=readLine();
      StringBuffer text=new StringBuffer(line);
      if(line.length()>3&&line.charAt(3)=='-') {
        String last=line.substring(0,3)+" ";
        do {
          line=readLine();
          text.append('\n').append(line);
        } while(!line.startsWith(last));
      }
      reply=text.toString();
      return Integer.parseInt(line.substring(0,3));
    } catch(IOException e) {
      throw new FtpException(e.getMessage());
    } catch(RuntimeException e) {
      throw new FtpException("Неверный ответ сервера: "+line);
    }
  }

  private String readLine() throws IOException {
    ByteArrayOutputStream line=new ByteArrayOutputStream();
    int b;
    while((b=in.read())!='\n') {
      if(b==-1) throw new IOException("Сервер закрыл соединение");
      if(b!='\r') line.write(b);
    }
    return new String(line.toByteArray(),"UTF-8");
  }

  /**
   * Opens a data connection and sends command on the control one. Passive (PASV) when
   * model.passiveMode; else active: PORT to a server socket here.
   */
  private StreamConnection openData(String command) throws FtpException {
    Connection connection=null;
    try {
      if(model.passiveMode) {
        command("PASV");
        // 227 Entering Passive Mode (h1,h2,h3,h4,p1,p2)
        int[] n=new int[6];
        int pos=4;
        for(int i=0;i<6;i++) {
          while(pos<reply.length()&&!Character.isDigit(reply.charAt(pos))) pos++;
          if(pos==reply.length()) throw new FtpException(reply);
          while(pos<reply.length()&&Character.isDigit(reply.charAt(pos)))
            n[i]=n[i]*10+reply.charAt(pos++)-'0';
        }
        connection=Connector.open("socket://"+n[0]+"."+n[1]+"."+n[2]+"."+n[3]+":"+(n[4]*256+n[5]));
        command(command);
        return (StreamConnection)connection;
      }
      ServerSocketConnection server=(ServerSocketConnection)Connector.open("socket://:0");
      connection=server;
      int port=server.getLocalPort();
      // MicroEmulator gives InetAddress.toString(), "name/1.2.3.4"; phones give "1.2.3.4".
      String address=control.getLocalAddress();
      address=address.substring(address.lastIndexOf('/')+1).replace('.',',');
      command("PORT "+address+","+(port>>8)+","+(port&255));
      command(command);
      StreamConnection data=server.acceptAndOpen();
      server.close();
      return data;
    } catch(IOException e) {
      close(connection);
      throw new FtpException(e.getMessage());
    } catch(FtpException e) {
      close(connection);
      throw e;
    }
  }

  /** Reads the reply that ends a transfer: 226 or 250, else FtpException with its text. */
  private void endTransfer() throws FtpException {
    int code=readReply();
    if(code!=226&&code!=250) throw new FtpException(reply);
  }

  /**
   * Closes a data connection and its stream before their end and reads the server's reply,
   * whatever it is.
   */
  private void abort(Object stream,Connection data) {
    close(stream);
    close(data);
    try {
      readReply();
    } catch(FtpException e) {
    }
  }

  /** Closes an InputStream, OutputStream or Connection, ignoring errors and null. */
  private static void close(Object o) {
    try {
      if(o instanceof InputStream) ((InputStream)o).close();
      else if(o instanceof OutputStream) ((OutputStream)o).close();
      else if(o instanceof Connection) ((Connection)o).close();
    } catch(IOException e) {
    }
  }

  /**
   * The data connection of a STOR or APPE, written directly or through a filter, as in FileSink.
   */
  private final class Upload implements DataSink {
    private final StreamConnection data;
    private final OutputStream stream;
    private final TransferFilter encoder;
    private final String folder;

    Upload(StreamConnection data,TransferFilter encoder,String folder) throws IOException {
      this.data=data;
      this.encoder=encoder;
      this.folder=folder;
      stream=data.openOutputStream();
      if(encoder!=null) encoder.setOutput(stream);
    }

    public void write(byte[] b,int off,int len) throws FileOperationException {
      try {
        if(encoder==null) stream.write(b,off,len);
        else encoder.write(b,off,len);
      } catch(IOException e) {
        throw new FileOperationException(e.getMessage());
      }
    }

    /** 15 KiB, or the filter's block when that is smaller. */
    public int available() {
      return encoder==null?15*1024:Math.min(encoder.available(),15*1024);
    }

    /** Ends the data, closes the data connection and checks the server's 226. */
    public void close2() throws FileOperationException,FtpException {
      try {
        if(encoder==null) {
          stream.flush();
          stream.close();
        } else {
          encoder.finish();
          encoder.close();
        }
      } catch(IOException e) {
        abort(stream,data);
        throw new FileOperationException(e.getMessage());
      }
      close(data);
      cache.remove(folder);
      endTransfer();
    }
  }
}
