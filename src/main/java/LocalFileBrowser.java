import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Provides access for the local files and directories.
 */
public final class LocalFileBrowser extends FileSource {
  
  /**
   * The one FileConnection on the current directory. Null means the browser shows the list of file
   * system roots.
   */
  private FileConnection connection=null;
  private String currentPath="";
  /**
   * Zero until loadEntryInfo succeeds. After that it holds the available size reported for the
   * last file or root it queried.
   */
  private long freeSpace=0L;
  
  /**
   * Creates empty file browser for Root directory.
   */
  public LocalFileBrowser() {
  }
  
  /**
   * Creates file browser for a specific directory.
   * If this is a file, or directory does not exist then browser for root directories is created.
   */
  public LocalFileBrowser(String directory) {
    try {
      // An empty string selects the root list. A null argument throws NullPointerException out of
      // the constructor, since only IOException is caught.
      if(directory.length()==0) {
        connection=null;
      } else {
        connection=(FileConnection)Connector.open("file://"+directory,Connector.READ_WRITE);
        if(connection.isDirectory()) {
          currentPath=directory;
        } else {
          // A path that opens as a file falls back to the root list, with currentPath left empty.
          connection.close();
          connection=null;
        }
      }
    } catch(IOException e) {
      connection=null;
    }
  }

  /**
   * Changes current directory to one of the parent/child directories.
   * @param subdir Parent or child directory to move to.
   * @throws FileOperationException if the directory cannot be opened
   */
  public final void changeDirectory(String subdir,boolean recursive) throws FtpException,FileOperationException {
    try {
      if(connection==null) {
        // Root directory
        if(!subdir.equals("..")) {
          StringBuffer url=new StringBuffer();
          url.append("file://");
          url.append('/');
          url.append(subdir);
          connection=(FileConnection)Connector.open(url.toString(),Connector.READ);
          // The path comes from the connection rather than from subdir, so it always has the form
          // FileConnection reports.
          currentPath=connection.getPath()+connection.getName();
        }
        return;
      } else if(subdir.equals("..")&&connection.getName().equals("")) {
        connection.close();
        connection=null;
        currentPath="";
        return;
      }
    } catch(Exception e) {
      // Any failure here, including a null subdir, reaches the caller as FileOperationException.
      throw new FileOperationException(e.getMessage());
    }
    try {
      // Moves the existing connection to a child, or to ".." relative to the current directory. If
      // this throws, currentPath keeps its previous value and the caller gets the error.
      // MicroEmulator's setFileConnection does nothing, so the child or parent is opened anew.
      FileConnection next=(FileConnection)Connector.open(subdir.equals("..")?"file://"+connection.getPath():connection.getURL()+subdir,Connector.READ);
      connection.close();
      connection=next;
      currentPath=connection.getPath()+connection.getName();
    } catch(IOException e) {
      throw new FileOperationException(e.getMessage());
    }
  }

  public final void setMode(byte mode) {
  }

  /**
   * Returns current path as string in any system specific format.
   * @return Current path
   */
  public final String getCurrentPath() {
    return currentPath;
  }

  /**
   * Lists all files in current directory, or the file system roots, sorted by name.
   * The first entry is the current directory itself.
   * @return Array of files or directories names
   */
  public final FileEntry[] listFiles(boolean force,boolean showHidden) throws FtpException {
    try {
      Vector nameEntries=new Vector(0);
      // type 1: directory, type 2: file
      nameEntries.addElement(new FileEntry(currentPath,(byte)1));
      Enumeration names=null;
      if(connection==null) {
        names=FileSystemRegistry.listRoots();
      } else {
        names=connection.list("*",showHidden);
      }
      Vector vector=new Vector();
      while(names.hasMoreElements()) {
        vector.addElement(names.nextElement());
      }
      if(vector.size()>1)
        sortEntries(vector,0,vector.size());
      for(int i=0;i<vector.size();i++) {
        String path=(String)vector.elementAt(i);
        FileEntry entry=null;
        // Directory names from list() and listRoots() end with '/'. That suffix is the only test
        // for type 1.
        if(path.charAt(path.length()-1)=='/') {
          entry=new FileEntry(path,(byte)1);
        } else {
          entry=new FileEntry(path,(byte)2);

          entry.setAttribute((byte)3,EntryInfoProvider.isEncrypted(entry));
          entry.setAttribute((byte)4,EntryDetailProvider.isGzip(entry));

          // Attribute 6 marks template files. The suffix test is case-sensitive.
          entry.setAttribute((byte)6,isTemplateFile(entry));
        }
        nameEntries.addElement(entry);
      }
      
      FileEntry[] entries=new FileEntry[nameEntries.size()];
      nameEntries.copyInto(entries);
      return entries;
    } catch(IOException e) {
      throw new FtpException(e.getMessage());
    } catch(SecurityException e) {
      throw new FtpException("Ошибка доступа к файловой системе");
    }
  }
  
  
  private final boolean isTemplateFile(FileEntry entry) {
    return entry.path.endsWith(".shb");
  }
  
  
  /**
   * Sorts array of names alphabetically, directories first.
   */
  private final void sortEntries(Vector array,int min,int max) {
    // Bubble sort. The inner bound max-i-1 matches the pass count only when min is 0, which is the
    // only value passed.
    for(int i=min;i<max;i++)
      for(int j=min;j<max-i-1;j++) {
        String o1=(String)array.elementAt(j);
        String o2=(String)array.elementAt(j+1);
        // The prefix goes only on the compared copies, never on the stored names. For example,
        // "docs/" compares as "\0docs/" and so sorts before any file name, "0.txt" too.
        if(o1.charAt(o1.length()-1)=='/')
          o1='\0'+o1;
        if(o2.charAt(o2.length()-1)=='/')
          o2='\0'+o2;
        // Only a result of exactly 1 swaps, so equal names keep their order.
        if(compareNames(o1.toLowerCase(),o2.toLowerCase())==1) {
          Object o=array.elementAt(j);
          array.setElementAt(array.elementAt(j+1),j);
          array.setElementAt(o,j+1);
        }
      }
  }
  
  
  /**
   * Compares char codes, after the caller has lowercased both names. Returns 1, -1 or 0, and 0
   * when either name is null.
   */
  private int compareNames(String symbs1,String symbs2) {
    char symb1,symb2;
    if(symbs1==null||symbs2==null)
      return 0;
    char[] chars1=symbs1.toCharArray();
    char[] chars2=symbs2.toCharArray();
    int length1=chars1.length;
    int length2=chars2.length;
    int min=Math.min(length1,length2);
    for(int i=0;i<min;i++) {
      symb1=chars1[i];
      symb2=chars2[i];
      // Cyrillic yo sorts as ye
      if(symb1=='\u0451')
        symb1='\u0435';
      if(symb2=='\u0451')
        symb2='\u0435';
      if(symb1>symb2)
        return 1;
      else if(symb1<symb2)
        return -1;
    }
    // When one name is a prefix of the other, the shorter comes first: "ab" before "abc".
    if(length1>length2)
      return 1;
    else if(length1<length2)
      return -1;
    return 0;
  }
  
  
  /**
   * Loads file entry information: size, modification date and attributes.
   */
  public final FileEntry loadEntryInfo(FileEntry entry,String dir) {
    FileConnection fileConn=null;
    try {
      // At the root list entry.path is a root name, so size is the total size of the volume rather
      // than of a file.
      if(dir==null&&connection==null) {
        StringBuffer url=new StringBuffer();
        url.append("file://");
        url.append('/');
        url.append(entry.path);
        fileConn=(FileConnection)Connector.open(url.toString(),Connector.READ);
        entry.size=fileConn.totalSize();
        freeSpace=fileConn.availableSize();
      } else {
        fileConn=openConnection(entry.path,Connector.READ,dir);
        if(entry.isDirectory()) {
          // Passing true counts the contents of subdirectories as well.
          entry.size=fileConn.directorySize(true);
        } else {
          entry.size=fileConn.fileSize();
        }
        entry.modified=new Date(fileConn.lastModified()).toString();
        
        // Every successful load overwrites freeSpace, so getFreeSpace reflects the most recently
        // loaded entry.
        freeSpace=fileConn.availableSize();
        // attribute 1: writable, attribute 2: hidden
        entry.setAttribute((byte)1,fileConn.canWrite());
        entry.setAttribute((byte)2,fileConn.isHidden());
      }
    } catch(IOException e) {
    } finally {
      close(fileConn);
    }
    // On IOException the entry comes back with only the fields that were set before the failure.
    return entry;
  }
  
  
  /**
   * Returns the free space reported when an entry was last loaded.
   */
  public final long getFreeSpace() {
      return freeSpace;
  }
  
  
  public final void setAttributes(FileEntry entry) throws FtpException,FileOperationException {
    FileConnection fileConn=null;
    try {
      fileConn=openConnection(entry.path,Connector.READ_WRITE,null);
      boolean hidden=entry.getAttribute((byte)2);
      boolean write=entry.getAttribute((byte)1);
      fileConn.setHidden(hidden);
      fileConn.setWritable(write);
      // Both flags are set first and then read back. Only a requested hidden or read-only state is
      // checked; clearing either flag is not verified.
      if(hidden&&fileConn.isHidden()!=hidden) {
        throw new FtpException("Нельзя установить 'Скрытый'.\nФайловая система не поддерживает.");
      }
      if(!write&&fileConn.canWrite()!=write) {
        throw new FtpException("Нельзя установить 'Только для чтения'.\nФайловая система не поддерживает.");
      }
    } catch(IOException e) {
      throw new FileOperationException("Ошибка выполнения операции");
    } catch(SecurityException e) {
      throw new FtpException("Ошибка безопастности телефона.\nРазрешите доступ к файловой системе.");
    } finally {
      close(fileConn);
    }
  }
  
  
  public final boolean exists(FileEntry entry) throws FtpException {
    try {
      FileConnection fileConn=openConnection(entry.path,Connector.READ,null);
      boolean exists=fileConn.exists();
      fileConn.close();
      return exists;
    } catch(Exception e) {
      e.printStackTrace();
      // At the root list openConnection returns null. The resulting NullPointerException ends up
      // here and is reported with this message.
      throw new FtpException("Нельзя загружать в корневую папку");
    }
  }
  
  
  /**
   * Opens output stream to append to existing file or create a new file.
   * @param entry File to store the data to
   * @return Output stream
   */
  public final DataSink openOutputStream(FileEntry entry,boolean append,TransferFilter filter) throws FileOperationException,FtpException {
    FileConnection fileConn=null;
    try {
      fileConn=openConnection(entry.path,Connector.READ_WRITE,null);
      return new FileSink(fileConn,filter);
    } catch(IOException e) {
      e.printStackTrace();
      close(fileConn);
      throw new FileOperationException(e.getMessage());
    }
  }
  
  
  public final void copyFileTo(FileEntry entry,DataSink output,ProgressHandle handle,String path,TransferFilter filter) throws FtpException,FileOperationException,InterruptedException {
    InputStream inputStream=null;
    FileConnection fileConn=null;
    try {
      // path is a base directory passed to openConnection; null means the current directory.
      fileConn=openConnection(entry.path,Connector.READ,path);
      if(fileConn.isDirectory()) {
        throw new FtpException("Невозможно копировать папку "+entry.path);
      }
      if(!fileConn.exists()) {
        throw new FtpException("Файл "+entry.path+" не обнаружен.");
      }
      inputStream=fileConn.openInputStream();
      if(filter!=null) {
        filter.start(inputStream);
      }
      long total=0;
      int length=output.available();
      // The buffer size is taken once from output.available() before the loop, so each read
      // returns at most that many bytes.
      byte[] buffer=new byte[length];
      if(filter==null) {
        int doneLength=0;
        while((doneLength=inputStream.read(buffer))!=-1) {
          output.write(buffer,0,doneLength);
          total+=doneLength;
          // Progress is the running byte total, not a percentage.
          handle.setCurrent(total);
        }
      } else {
        int count=0;
        while((count=filter.read(buffer,0,length))!=-1) {
          output.write(buffer,0,count);
          total+=count;
          handle.setCurrent(total);
        }
      }
    } catch(IOException e) {
      throw new FileOperationException(e.getMessage());
    } finally {
      try {
        // With a filter, finish() is called in place of closing inputStream directly. Close errors
        // are ignored: all data has been written, or the copy already failed.
        if(filter!=null) {
          filter.finish();
        } else if(inputStream!=null) {
          inputStream.close();
        }
      } catch(IOException e) {
      }
      close(fileConn);
    }
  }
  
  
  public final void closeConnection() {
    if(connection!=null) {
      try {
        connection.close();
      } catch(IOException e) {
      }
    }
  }
  
  
  /**
   * Opens connection to the file.
   * @param path Path to the file
   * @param mode Should the file open for read or/and write
   * @param dir Base directory, or null for the current directory
   * @return FileConnection, or null at the root level when no dir is given
   * @throws java.io.IOException
   */
  private FileConnection openConnection(String path,int mode,String dir) throws IOException {
    FileConnection fileConn=null;
    // At the root list no connection exists, and without a dir null is returned to the caller.
    if(connection!=null||dir!=null) {
      StringBuffer url=new StringBuffer();
      if(dir==null) {
        // The current connection's URL is a directory URL ending in '/', so path is appended
        // directly. A dir given instead needs the same trailing '/'.
        url.append(connection.getURL());
      } else {
        url.append("file://");
        url.append(dir);
      }
      url.append(path);
      fileConn=(FileConnection)Connector.open(url.toString(),mode);
    }
    return fileConn;
  }
  
  
  /**
   * Closes a connection that an operation opened, also after the operation failed. A failure to
   * close adds nothing to the operation's result.
   */
  private static void close(FileConnection fileConn) {
    try {
      if(fileConn!=null)
        fileConn.close();
    } catch(IOException e) {
    }
  }
  
  
  public final void deleteFile(FileEntry entry) throws FtpException,FileOperationException {
    FileConnection fileConn=null;
    try {
      fileConn=openConnection(entry.path,Connector.READ_WRITE,null);
      // At the root list nothing is deleted and no error is raised.
      if(fileConn!=null)
        fileConn.delete();
    } catch(IOException e) {
      throw new FileOperationException("Ошибка: Возможно, файл - только для чтения");
    } catch(SecurityException e) {
      throw new FtpException("Ошибка безопастности телефона.\nРазрешите доступ к файловой системе.");
    } finally {
      close(fileConn);
    }
  }
  
  
  /**
   * Returns the label of this file source.
   */
  public final String getLabel() {
    return "Local";
  }
  
  
  /**
   * Sets file or directory label. Labels are not supported.
   */
  public final void setLabel(FileEntry entry,String label) throws FtpException,FileOperationException {
    // DO Nothing. Local filesystem does not have labels.
  }
  
  
  /**
   * Renames a file or directory in current directory.
   * @param entry File or directory names
   * @param newName New name
   * @throws FtpException if the name is invalid or access is denied
   * @throws FileOperationException if error occurs.
   */
  public final void renameFile(FileEntry entry,String newName) throws FtpException,FileOperationException {
    FileConnection fileConn=null;
    try {
      fileConn=openConnection(entry.path,Connector.WRITE,null);
      // rename takes a bare name. A name containing a path raises IllegalArgumentException, which
      // is reported as an invalid name. At the root list nothing is renamed, as nothing is deleted.
      if(fileConn!=null)
        fileConn.rename(newName);
    } catch(IOException e) {
      throw new FileOperationException("Возможно файл с таким именем уже существует");
    } catch(IllegalArgumentException e) {
      throw new FtpException("Некорретное имя файла");
    } catch(SecurityException e) {
      throw new FtpException("Ошибка безопастности телефона.\nРазрешите доступ к файловой системе.");
    } finally {
      close(fileConn);
    }
  }
  
  
  /**
   * Creates a directory in current directory.
   * @param name Directory name
   */
  public final void createDirectory(String name) throws FtpException,FileOperationException {
    FileConnection fileConn=null;
    try {
      // The trailing '/' makes this a directory URL, as mkdir needs. At the root list
      // openConnection returns null, and the NullPointerException is reported as a failure to
      // create.
      fileConn=openConnection(name+'/',Connector.WRITE,null);
      fileConn.mkdir();
    } catch(NullPointerException e) {
      throw new FileOperationException("Невозможно создать папку");
    } catch(IOException e) {
      throw new FileOperationException("Невозможно создать папку");
    } catch(SecurityException e) {
      throw new FtpException("Ошибка безопастности телефона.\nРазрешите доступ к файловой системе.");
    } finally {
      close(fileConn);
    }
  }
  
  
  /**
   * Shared by openRecordStoreForWrite, writeRecordStore and writeTemplateNames, so only one write
   * may be in progress at a time.
   */
  private static ByteArrayOutputStream outBuffer=null;
  
  public static final DataInput openRecordStoreForRead(String filename) throws FileOperationException {
    try {
      RecordStore recordStore=RecordStore.openRecordStore(filename,false);
      // A missing store and an empty store both end as FileOperationException. All the data is
      // kept in record 1.
      if(recordStore.getNumRecords()<=0) {
        recordStore.closeRecordStore();
        throw new FileOperationException();
      }
      byte[] data=recordStore.getRecord(1);
      // The store is closed before returning. The stream reads from the record bytes already
      // fetched.
      recordStore.closeRecordStore();
      ByteArrayInputStream bais=new ByteArrayInputStream(data);
      return new DataInputStream(bais);
    } catch(Exception e) {
    }
    throw new FileOperationException();
  }
  
  
  public static final DataOutput openRecordStoreForWrite(
      String filename) throws FileOperationException {
    // Every call discards any unfinished buffer.
    outBuffer=new ByteArrayOutputStream();
    return new DataOutputStream(outBuffer);
  }
  
  
  public static final void closeRecordStoreRead(
      DataInput dinputs,
      String filename) throws FileOperationException {
    try {
      ((DataInputStream)dinputs).close();
    } catch(IOException e) {
      throw new FileOperationException();
    }
  }
  
  
  public static final void writeRecordStore(DataOutput dos,String filename) throws FileOperationException {
    try {
      RecordStore recordStore=RecordStore.openRecordStore(filename,true);
      try {
        ((DataOutputStream)dos).flush();
        // Record 1 is overwritten when present. In a new store, addRecord gives the first record
        // ID 1, so a later read finds it there.
        if(recordStore.getNumRecords()>0)
          recordStore.setRecord(1,outBuffer.toByteArray(),0,outBuffer.size());
        else
          recordStore.addRecord(outBuffer.toByteArray(),0,outBuffer.size());
      } finally {
        recordStore.closeRecordStore();
      }
      ((DataOutputStream)dos).close();
      // After this, calling writeRecordStore again without a new open fails with
      // FileOperationException.
      outBuffer=null;
    } catch(Exception e) {
      throw new FileOperationException();
    }
  }
  
  
  public static Vector templateNames;
  
  public final static void readTemplateNames(RecordStore recordStore) throws RecordStoreException,InvalidRecordIDException,IOException {
    if(recordStore==null)
      return;
    // A null store leaves the previous list untouched. Otherwise the list is replaced, even when
    // the store holds no records.
    templateNames=new Vector();
    // With no comparator, which record comes first is up to the record store. Only that one record
    // is read.
    RecordEnumeration re=recordStore.enumerateRecords(null,null,false);
    if(re.hasNextElement()) {
      byte[] data=re.nextRecord();
      ByteArrayInputStream bais=new ByteArrayInputStream(data);
      DataInputStream dis=new DataInputStream(bais);
      // Layout: an int count followed by that many UTF strings.
      int size=dis.readInt();
      for(int i=0;i<size;i++) {
        templateNames.addElement(dis.readUTF());
      }
    }
  }
  
  
  /** Writes names of templates into RecordStore
   * @param recordStore Target record store
   * @param templateNames Names to write
   */
  public final static void writeTemplateNames(RecordStore recordStore,
      Vector templateNames) throws IOException,RecordStoreException,FileOperationException {
    if(recordStore==null||templateNames==null)
      return;
    // Called only to obtain the shared buffer. The "shablon" name reaches no store here.
    DataOutput dos=openRecordStoreForWrite("shablon");
    int size=templateNames.size();
    dos.writeInt(size);
    for(int i=0;i<size;i++) {
      dos.writeUTF((String)templateNames.elementAt(i));
    }
    // Adds a new record on every call instead of replacing an existing one.
    recordStore.addRecord(outBuffer.toByteArray(),0,outBuffer.size());
    outBuffer=null;
  }

}
