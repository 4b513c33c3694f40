/*
 * Browses the device file system for a book reader: it lists roots and directories into the
 * midlet's shared contents list, maps a picked file to a numbered set of book properties, reads
 * byte ranges of book files and converts FB2 files to text. Browsing runs navigate, then
 * showDirectory, then startLoading, which sets pendingTask and pendingPath before starting a
 * worker thread whose run fills the list. Picking an FB2 file runs resolveFile, then
 * showFb2Options, then commandAction, which sets pendingTask to 2 so run calls convertFb2 and
 * opens the result. All state is static and shared by the UI and worker threads. Roots and
 * directory listings come from FileCache when it is enabled.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;

public final class FileManager implements Runnable, CommandListener {

  /**
   * Text naming the last file operation started. showError puts it in every alert, so methods set
   * it before work that may fail.
   */
  public static String status = "";

  /**
   * The midlet's contents list, also used for the books list. It is assigned by loadIcons.
   */
  private static List fileList;
  /**
   * True when property "0.0" is set and "0.file" is not. In that case loadRoots puts a books entry
   * at index 0 of roots.
   */
  static boolean showJbEntry;
  /**
   * The directory on screen: null for the roots list, the literal "jb" for the books list,
   * otherwise a path prefix. It is compared to "jb" by identity in showDirectory and processItem,
   * so it must hold that very literal.
   */
  static String currentPath;

  private static Image folderIcon, fb2Icon, unknownIcon,
   completeIcon, touchedIcon, fileIcon;

  /**
   * File system roots, possibly with the books entry in front. It stays null until loadRoots runs
   * and is cleared again on refresh at the roots level.
   */
  static String[] roots = null;
  /**
   * A 256-entry byte replacement table, indexed by the unsigned value of each read byte.
   */
  static byte[] charTable = null;
  /**
   * Set on the first readBytes call, so the resource is looked up only once even when it is
   * absent.
   */
  static boolean charTableLoaded = false;

  /**
   * Work for the next run call: 0 none, 1 fill the directory view, 2 convert an FB2 file.
   */
  private static int pendingTask = 0;

  /**
   * Non-null only while convertFb2 runs. Cancel uses it to decide between stopping the conversion
   * and leaving the form.
   */
  private static BookParser converter;
  private static String pendingPath;
  private static String selectedName;
  private static int fb2Flags;

  /**
   * The single Runnable and CommandListener that every worker thread and the FB2 form use.
   */
  static FileManager instance = new FileManager();

  /**
   * Fills roots once, from the cache when enabled and non-empty, else from the registry, storing
   * the result back in the cache. With the books entry, {"a/","b/"} becomes {BOOKS,"a/","b/"}.
   */
  private static void loadRoots() {
    if (roots == null) {
      status = "list roots";
      if (!FileCache.enabled || (roots = FileCache.instance.getFiles()) == null) {
        roots = enumerationToArray(FileSystemRegistry.listRoots());
        FileCache.instance.setFiles(roots);
      }
      showJbEntry = (BookReaderMidlet.getProperty("0.0") != null)
       && (BookReaderMidlet.getProperty("0.file") == null);
      if (showJbEntry) {
        String[] enlargedArray = new String[roots.length + 1];
        System.arraycopy(roots, 0, enlargedArray, 1, roots.length);
        enlargedArray[0] = LocaleStrings.BOOKS;
        roots = enlargedArray;
      }
    }
  }

  public static void loadIcons() {
    // Images are created only while fileList is not yet the midlet's contents list, so repeated
    // navigation reuses them.
    if (fileList != BookReaderMidlet.contentsList) {
      folderIcon = BookReaderMidlet.tryCreateImage("/fm-folder.png");
      fileIcon = BookReaderMidlet.tryCreateImage("/fm-file.png");
      touchedIcon = BookReaderMidlet.tryCreateImage("/fm-file-touched.png");
      completeIcon = BookReaderMidlet.tryCreateImage("/fm-file-complete.png");
      fb2Icon = BookReaderMidlet.tryCreateImage("/fm-fb2.png");
      unknownIcon = BookReaderMidlet.tryCreateImage("/fm-unknown.png");
      fileList = BookReaderMidlet.contentsList;
    }
  }

  /**
   * Returns the fs_libfolder property, else the last root. The books entry never lands there
   * because loadRoots puts it at index 0.
   */
  public static String getLibraryFolder() {
    String path;
    if ((path = BookReaderMidlet.getProperty("fs_libfolder")) == null) {
      loadRoots();
      path = roots[roots.length - 1];
    }
    return path;
  }

  public final void run() {
    // The task is read and cleared first, so a later thread started by startLoading or
    // commandAction sees only its own task.
    int task = pendingTask;
    pendingTask = 0;

    if (task == 2) {
      try {
        long started = System.currentTimeMillis();
        String id = convertFb2(pendingPath);
        BookReaderMidlet.display.setCurrent(fileList);
        if (id != null) {
          // Book properties use "N." as a key prefix, so book id "3" is opened as "3.".
          id = getBookId(id) + ".";
          BookReaderMidlet.midlet.pageView.openBook(id);
          BookReaderMidlet.display.setCurrent(BookReaderMidlet.midlet.pageView);
        }
        // The list title shows the conversion time in milliseconds.
        fileList.setTitle((System.currentTimeMillis() - started) + " ms");
      } catch (IllegalStateException ex) {
        status = LocaleStrings.CONVERSION_ABORTED;
        showError(LocaleStrings.FB2_CONVERSION, null, fileList);
      } catch (IOException ex) {
        showError(LocaleStrings.FB2_CONVERSION, ex, fileList);
      }
    } else if (task == 1) {
      String path = pendingPath;
      try {
        fillDirectoryView(path, selectedName);
        // Mode and currentPath change only after the listing succeeds, so a failed directory keeps
        // the previous path.
        BookReaderMidlet.setMode(2);
        currentPath = path;
      } catch (IOException ex) {
        showError("FM.fillDirectoryView", ex, fileList);
      }
    }
  }

  private static void startLoading(String path) {
    // An hourglass form covers the list while the worker thread fills it.
    BookReaderMidlet.display.setCurrent(
     new Form(LocaleStrings.LOADING, new Item[] {
     new ImageItem("", BookReaderMidlet.hourglassImage,
     ImageItem.LAYOUT_CENTER,"" ) }));
    // pendingTask and pendingPath must be set before the thread starts, because run reads them at
    // once.
    pendingTask = 1;
    pendingPath = path;
    new Thread(instance).start();
  }

  /**
   * Normalises a path and splits it into a directory prefix and a name to select. For example
   * "e:/books//a.txt" collapses to "e:/books/a.txt", giving prefix "e:/books/" and name "a.txt". A
   * path with no slash opens the books list.
   */
  public static void navigate(String path) {
    BookReaderMidlet.setMode(2);
    loadRoots();
    loadIcons();

    if (path == null) {
      path = getLibraryFolder() + "/.";
    } else {
      // A trailing "/" gets "." appended, so the split below yields the directory itself with "."
      // as the name.
      if (path.endsWith("/")) {
        path += ".";
      }
    }

    StringBuffer sbuf = new StringBuffer(path);
    boolean wasSlash = false;
    for (int i = 0; i < sbuf.length(); i++) {
      if (sbuf.charAt(i) == '/') {
        if (wasSlash) {
          sbuf.deleteCharAt(i);
          i--; // re-check the same position
        } else {
          wasSlash = true;
        }
      } else {
        wasSlash = false;
      }
    }
    path = sbuf.toString();

    String prefix;
    int lastSlash;
    if ((lastSlash = path.lastIndexOf('/')) == -1) {
      prefix = "jb";
    } else {
      prefix = path.substring(0, lastSlash + 1);
      path = path.substring(lastSlash + 1);
    }
    showDirectory(prefix, path);
  }

  /**
   * Text before the last slash, or null when that slash sits at index 0 or 1. For example "e:/a/b"
   * gives "e:/a", and "a/x" gives null.
   */
  public static String getParentPath(String path) {
    String parentPath;
    int lastSlash;
    if ((lastSlash = path.lastIndexOf('/')) > 1) {
      parentPath = path.substring(0, lastSlash);
    } else {
      parentPath = null;
    }
    return parentPath;
  }

  private static String toFileUrl(String path) {
    return "file:///" + path;
  }

  /**
   * A null path shows the roots list. "jb" fills the books list at once and returns. Any other
   * path loads in the background and selects name once loaded.
   */
  private static void showDirectory(String path, String name) {
    if (path == null) {
      fileList.setTitle(LocaleStrings.FILE_SYSTEM);
    } else if (path == "jb") {
      currentPath = path;
      BookReaderMidlet.populateList(true, name);
      // ".." at index 0 shifts the books by one, which resolveFile undoes by subtracting 1.
      fileList.insert(0, "..", folderIcon);
      fileList.setTitle(LocaleStrings.BOOKS);
      if (fileList.size() > 1) {
          fileList.setSelectedIndex(1, true);
      }
      return;
    } else {
      fileList.setTitle(path);
    }
    selectedName = name;
    startLoading(path);
  }

  /**
   * Overwrites list rows in place from index 0 and deletes leftovers at the end, instead of
   * clearing the list. A null path lists the roots with no ".." row.
   */
  private static void fillDirectoryView(String path, String selectedName)
   throws IOException {
    boolean selectionSet = false;
    String[] files = listFiles(path);
    int itemIndex = 0;

    if (path != null) {
      BookReaderMidlet.setListItem(itemIndex++, "..", folderIcon);
    }

    Image icon;
    String fileName;
    boolean txtOnly = BookReaderMidlet.getProperty("fs_txtonly") != null;

    // folders first, then files
    for (int step = 0; step < 2; step++) {
      for (int itemNo = 0; itemNo < files.length; itemNo++) {
        fileName = files[itemNo];
        // True for folder names (ending "/") in the first pass and for files in the second.
        if ((step == 0) == files[itemNo].endsWith("/")) {
          icon = folderIcon;
          if (step != 0) {
            if (files[itemNo].toLowerCase().endsWith(".fb2")) {
              icon = fb2Icon;
            } else {
              boolean txtFile = files[itemNo].toLowerCase().endsWith(".txt");
              if (txtFile || !txtOnly) {
                // Progress is looked up through the book id stored under "file." plus the full
                // path.
                int state = BookReaderMidlet.getProgressState(
                 BookReaderMidlet.getProperty("file." + path + fileName));
                // A .txt file always shows its progress icon. Any other file shows it only when
                // its state is non-zero, otherwise the unknown icon.
                icon = (txtFile || state != 0)? getIcon(state): unknownIcon;
              } else {
                continue;
              }
            }
          }
          BookReaderMidlet.setListItem(itemIndex, fileName, icon);
          if (fileName.equals(selectedName)) {
            selectionSet = true;
            fileList.setSelectedIndex(itemIndex, true);
          }
          itemIndex++;
        }
      }
    }

    // When no row matched, the first row after ".." is selected if there is one, otherwise row 0.
    if (!selectionSet) {
      fileList.setSelectedIndex((itemIndex > 1 && fileList.getString(0)
       .equals("..")) ? 1 : 0, true);
    }
    while (itemIndex < fileList.size()) {
      fileList.delete(itemIndex);
    }
  }

  /**
   * State 0 maps to the plain icon, 1 to the touched icon, and any other value to the complete
   * icon.
   */
  public static Image getIcon(int state) {
    return (state == 0)? fileIcon
     :(state == 1) ? touchedIcon: completeIcon;
  }

  private static String resolveFile(String path) throws IOException {
    int index = fileList.getSelectedIndex();
    String id;
    // In the books list, row 0 is "..", so selected row 3 gives book "2".
    if ("jb".equals(currentPath)) {
      id = Integer.toString(index - 1);
    } else if (path.toLowerCase().endsWith(".fb2")) {
      // FB2 files return no id here. Conversion continues from the options form and run opens the
      // book afterwards.
      id = null;
      showFb2Options(path);
    } else {
      id = getBookId(path);
    }
    return id;
  }

  /**
   * Returns the book number recorded for path, or registers the file under the lowest number whose
   * ".0" property is unset.
   */
  private static String getBookId(String path) throws IOException {
    String id;
    if ((id = BookReaderMidlet.getProperty("file." + path)) == null) {
      // a new file or config
      int extIndex = path.lastIndexOf('.');
      // The label is the name between the last slash and the last dot, so "e:/b/war.txt" gives
      // "war".
      String bookName = path.substring(path.lastIndexOf('/') + 1,
       (extIndex == -1)? path.length(): extIndex);

      int index;
      for (index = 0; BookReaderMidlet.getProperty(index + ".0") != null;
       index++) {
        // find a free book #
      }
      id = Integer.toString(index);

      String propsFn;
      // A props file next to the book (convertFb2 writes one) supplies the properties. Each line
      // starting with "." is prefixed by the new id.
      if (propsExist(propsFn = replaceExtension(path, null, "props"))) {
        // load props from ext file
        String lines = prefixLines(readText(propsFn), id);
        loadProps(lines);
      } else {
        // A fresh book starts at position 0, with its total set to the file size and a single ".0"
        // entry.
        int totalSize = getFileSize(path);
        // create props
        BookReaderMidlet.setIntProperty(id + ".pos", 0);
        BookReaderMidlet.setIntProperty(id + ".total", totalSize);
        BookReaderMidlet.setProperty(id + ".label", bookName);
        BookReaderMidlet.setProperty(id + ".0", "0:-");
      }
      // The reading range covers the whole book, from 0 to its total.
      BookReaderMidlet.setIntProperty(id + ".from", 0);
      BookReaderMidlet.setProperty(id + ".to",
       BookReaderMidlet.getProperty(id + ".total"));

      // Path and id are linked both ways, so the next call finds the id and removeStaleEntries can
      // renumber it.
      BookReaderMidlet.setProperty(id + ".file", path);
      BookReaderMidlet.setProperty("file." + path, id);
    }
    return id;
  }

  /**
   * Handles a Refresh command or a pick in the list. It returns a book id to open, "" for ".." at
   * the roots level, or null when another view was shown instead.
   */
  public static String processItem(Command c) {
    String id = null;

    if (c == BookReaderMidlet.refreshCommand) {
      // At the roots level the cached roots are dropped and listed again. Elsewhere only the cache
      // entry for the current directory is removed, and the selected name is kept.
      if (currentPath == null) {
        roots = null;
        FileCache.instance.setFiles(null);
        loadRoots();
        showDirectory(null, null);
      } else {
        if (FileCache.enabled) {
          FileCache.instance.removeEntry(currentPath, false);
        }
        showDirectory(currentPath,
         fileList.getString(fileList.getSelectedIndex()));
      }
    } else {
      try {
        int selectedIndex = fileList.getSelectedIndex();
        String file = fileList.getString(selectedIndex);
        if (file.equals("..")) {
          if (currentPath == null) {
            id = "";
          } else {
            status = "getParent(" + currentPath + ")";

            // Searches from before any trailing slash. For "e:/books/a/" the slash at 8 gives
            // prefix "e:/books/" and suffix "a/", so the parent view reselects "a/". For "e:/" or
            // "jb" no prefix is found and the roots list is shown with that entry selected.
            int slashPos = currentPath.lastIndexOf('/' , (currentPath.endsWith("/") ? currentPath.length() - 2 : currentPath.length() - 1));
            String prefix = null;
            String suffix;
            if (currentPath != "jb" && slashPos > 0 && slashPos != currentPath.length() - 1) {
                      suffix = currentPath.substring(slashPos + 1);
                      prefix = currentPath.substring(0, slashPos + 1);
            } else {
                suffix = (currentPath == "jb")? LocaleStrings.BOOKS : currentPath;
            }
            showDirectory(prefix, suffix);
          }
        } else if (showJbEntry && currentPath == null && selectedIndex == 0) {
          showDirectory("jb", null);
        } else {
          String path = ((currentPath == null)? "" : currentPath) + file;

          // Names ending "/" are directories, so path is browsed rather than opened.
          if (path.endsWith("/")) {
            showDirectory(path, null);
          } else {
            id = resolveFile(path);
          }
        }
      } catch (Exception ex) {
        showError("FM.processItem", ex, fileList);
        id = null;
      }
    }
    return id;
  }

  private static void showError(String caption, Exception ex, Displayable to) {
    // The alert shows status, plus the exception text when there is one, and waits until dismissed
    // before returning to the given screen.
    Alert alert = new Alert(caption, (ex == null)? status:
     (status + '\n' + ex.toString()), null, AlertType.ERROR);
    alert.setTimeout(Alert.FOREVER);
    BookReaderMidlet.display.setCurrent(alert, to);
  }

  private static String[] listFiles(String path) throws IOException {
    status = "listFiles(" + path + ")";

    // A null path means the roots level, answered from roots without a file connection.
    if (path == null) {
      return roots;
    }

    String[] array;
    if (FileCache.enabled && (array = FileCache.instance.listFiles(path)) != null) {
      return array;
    }
    FileConnection conn =
     (FileConnection) Connector.open(toFileUrl(path), Connector.READ);
    Enumeration files = conn.list();
    conn.close();

    array = enumerationToArray(files);
    if (FileCache.enabled) {
      // The cache entry stores one full path per line, for example "e:/b/" plus "a.txt".
      StringBuffer lines = new StringBuffer();
      for (int i = 0; i < array.length; i++) {
        lines.append(path).append(array[i]).append('\n');
      }
      FileCache.instance.addEntry(path, lines.toString());
    }
    return array;
  }

  private static FileConnection openFile(String fileName, boolean forReadWrite)
   throws IOException {
          return (FileConnection) Connector.open(toFileUrl(fileName),
           forReadWrite ? Connector.READ_WRITE: Connector.READ);
  }

  /**
   * Opens for writing, creating the file when absent and truncating it to zero length when
   * present.
   */
  private static FileConnection createFile(String fileName) throws IOException {
          FileConnection conn = (FileConnection) Connector.open(
           toFileUrl(fileName), Connector.READ_WRITE);
          if (!conn.exists()) {
                  conn.create();
          } else {
                  conn.truncate(0);
          }
          return conn;
  }

  /**
   * Reads up to len bytes starting at byte pos of the file into buf at offs. It returns the count
   * from the last read, or -1 on any exception.
   */
  public static int readBytes(String fileName, byte[] buf, int pos, int offs,
   int len) {
          status = "r(" + fileName + ", " + pos + ", " + offs + ", " + len + ")";
          int bytes;

          try {
            if (!charTableLoaded) {
              charTable = null;
              charTableLoaded = true;
              InputStream is;
              try {
                if ((is = BookReaderMidlet.midlet.getClass().
                 getResourceAsStream("/charreplace")) != null) {
                  // The table is loaded only when the "/charreplace" resource exists, otherwise it
                  // stays null.
                  charTable = new byte[256];
                  new DataInputStream(is).readFully(charTable);
                  is.close();
                }
              } catch (IOException ex) {}
            }

            FileConnection file = (FileConnection) Connector.open(
               toFileUrl(fileName), Connector.READ);

            InputStream is = null;
            try {
              is = file.openInputStream();
              if (pos > 0) {
                // Skips by reading into buf itself in chunks of at most len bytes. For pos 10000
                // and len 4096 the chunks are 4096, 4096 and 1808 bytes.
                int tmpLen = len, skipped;
                while (pos > 0) {
                  if (tmpLen > pos) tmpLen = pos;
                  // past the end of the file: nothing to read there
                  if ((skipped = is.read(buf, offs, tmpLen)) < 0) break;
                  pos -= skipped;
                }
              }
              bytes = is.read(buf, offs, len);
            } finally {
              try {
                is.close();
              } catch (Exception ex) {}
              file.close();
            }

            // Replacement applies only to non-Unicode text and only when fs_charreplace is set.
            if (charTable != null && !BookReaderMidlet.midlet.pageView.reader.isUnicode &&
             BookReaderMidlet.getProperty("fs_charreplace") != null) {
              int lim = offs + len;
              for (int i = offs; i < lim; i++) {
                buf[i] = charTable[buf[i] & 0xff];
              }
            }
          } catch (Exception ex) {
            bytes = -1;
          }

          return bytes;
  }

  private static boolean propsExist(String fileName) {
    return fileExists(fileName);
  }

  /**
   * True when the size lookup finds the file. Any exception, such as a malformed URL, counts as
   * absent.
   */
  public static boolean fileExists(String fileName) {
    try {
      if (getFileSize(fileName) >= 0) {
        return true;
      }
    } catch (Exception ex) {
    }

    return false;
  }

  private static int getFileSize(String fileName)
   throws IOException {
        status = "getFileSize(" + fileName + ")";
        FileConnection fileConn;

        // The size stays -1 for a missing file. A present file's long size is narrowed to int.
        int size = -1;
        if ((fileConn = (FileConnection) Connector.open(toFileUrl(fileName),
         Connector.READ)).exists()) {
          size = (int) fileConn.fileSize();
        }
        fileConn.close();

        return size;
  }

  /**
   * A null enumeration gives null, not an empty array.
   */
  private static String[] enumerationToArray(Enumeration items) {
    String[] array = null;
    if (items != null) {
      Vector tmp = new Vector();
      while (items.hasMoreElements()) {
        tmp.addElement(items.nextElement());
      }
      array = new String[tmp.size()];
      tmp.copyInto(array);
    }
    return array;
  }

  /**
   * Walks books 0, 1, ... while "i.0" exists, reading at i and writing at j. Books whose file is
   * gone are dropped, and the survivors move down. For books 0, 1 and 2 with file 1 gone, book 2
   * becomes 1, its "file." mapping is set to 1 and lasttext "2." becomes "1.". Books with no
   * ".file" property are kept.
   */
  public static void removeStaleEntries() {
    int i = 0;
    int j = 0;
    String lastText = BookReaderMidlet.getProperty("lasttext");
    while (BookReaderMidlet.getProperty(i + ".0") != null) {
      String id = Integer.toString(i);
      String fileName;
      if ((fileName = BookReaderMidlet.getProperty(id + ".file")) != null
       && !fileExists(fileName)) {
        if (lastText != null && (id + ".").equals(lastText)) {
          BookReaderMidlet.setProperty("lasttext", null);
          lastText = null;
        }
        BookReaderMidlet.setProperty("file." + fileName, null);
        BookReaderMidlet.replaceLines(id + ".", null);
        i++;
        continue;
      }
      // shift the remaining books down to close the gaps
      if (j != i) {
        if (lastText != null && (id + ".").equals(lastText)) {
          BookReaderMidlet.setProperty("lasttext", Integer.toString(j) + ".");
          lastText = null;
        }
        BookReaderMidlet.replaceLines(id + ".", Integer.toString(j) + ".");
        if (fileName != null) {
          BookReaderMidlet.setIntProperty("file." + fileName, j);
        }
      }
      i++;
      j++;
    }
  }

  private static void showFb2Options(String fileName) {
      // Three check boxes, each preset from its property: delete source, local UTF-8 and local
      // UTF-16.
      ChoiceGroup options = new ChoiceGroup("FB2 options", ChoiceGroup.MULTIPLE,
       new String[] {
       BookReaderMidlet.midlet.pageView.getText(116),
       BookReaderMidlet.midlet.pageView.getText(117),
       BookReaderMidlet.midlet.pageView.getText(118) }, null);
      options.setSelectedIndex(0, BookReaderMidlet.getProperty("fb2_delsrc")
       != null);
      options.setSelectedIndex(1, BookReaderMidlet.getProperty("fb2_u8local")
       != null);
      options.setSelectedIndex(2, BookReaderMidlet.getProperty("fb2_u16local")
       != null);
      Form form = new Form(LocaleStrings.FB2_CONVERSION,
       new Item[] { options });
      form.addCommand(BookReaderMidlet.okCommand);
      form.addCommand(BookReaderMidlet.cancelCommand);
      form.setCommandListener(instance);
      BookReaderMidlet.display.setCurrent(form);


      // run reads the path to convert from here.
      pendingPath = fileName;
      // With fb2_noask set, the form is confirmed at once as if OK had been pressed.
      if (BookReaderMidlet.getProperty("fb2_noask") != null) {
        instance.commandAction(BookReaderMidlet.okCommand, form);
      }
  }

  /**
   * Listens only on the FB2 options form. OK turns the check boxes into fb2Flags and starts
   * conversion on a worker thread. Cancel stops a running conversion or returns to the list.
   */
  public final void commandAction(Command c, Displayable d) {
    if (c == BookReaderMidlet.okCommand) {
      fb2Flags = 0;
      Form form = (Form) d;
      ChoiceGroup options;
      int index;
      // When no ChoiceGroup is found, fb2Flags stays 0. Deleting source plus UTF-16 gives 4|2 = 6.
      if ((index = BookReaderMidlet.indexOfItemClass(form,
       "javax.microedition.lcdui.ChoiceGroup")) != -1) {
        options = (ChoiceGroup) form.get(index);
        // 4: delete source, 1: local UTF-8, 2: local UTF-16
        if (options.isSelected(0)) fb2Flags |= 4;
        if (options.isSelected(1)) fb2Flags |= 1;
        if (options.isSelected(2)) fb2Flags |= 2;
        form.delete(index);
      }
      // OK is removed so a second conversion cannot start. Cancel remains for aborting.
      form.append(new Gauge(null, false, 1, 0));
      form.removeCommand(BookReaderMidlet.okCommand);
      pendingTask = 2;
      new Thread(instance).start();
    } else if (c == BookReaderMidlet.cancelCommand) {
      if (converter != null) {
        converter.stop();
      } else {
        BookReaderMidlet.display.setCurrent(fileList);
      }
    }
  }

  /**
   * Inserts prefix before each "." that begins a line. ".pos=5\n.label=x" with prefix "3" becomes
   * "3.pos=5\n3.label=x".
   */
  private static String prefixLines(String s, String prefix) {
    StringBuffer sbuf = new StringBuffer();
    boolean wasNl = true;
    char c;
    for (int i = 0, len = s.length(); i < len; i++) {
      if ((c = s.charAt(i)) == '\n') {
        wasNl = true;
      } else {
        if (c == '.' && wasNl) {
          sbuf.append(prefix);
        }
        wasNl = false;
      }
      sbuf.append(c);
    }
    return sbuf.toString();
  }

  /**
   * Sets one property per "key=value\n" line. It skips lines of two characters or fewer and lines
   * with no "=" after the first character or with "=" at the end. A last line without a newline is
   * ignored.
   */
  private static void loadProps(String s) throws IOException {
    int pos = 0;
    int eq;
    int len;

    while ((len = s.indexOf('\n', pos)) != -1) {
      if (len - pos > 2 && (eq = s.indexOf('=', pos)) > pos &&
       eq < len - 1) {
        BookReaderMidlet.setProperty(s.substring(pos, eq),
         s.substring(eq + 1, len));
      }
      pos = len + 1;
    }
  }

  /**
   * Decodes the file as UTF-16LE, pairing a low byte with the next high byte, so bytes 41 00 give
   * "A". U+FEFF is dropped and an odd trailing byte is ignored.
   */
  private static String readText(String fn) throws IOException {
          int r;
          StringBuffer sbuf = new StringBuffer();
          char chr;
          boolean topByteFlag = false;
          FileConnection fc = null;
          InputStream is = null;

          try {
            fc = openFile(fn, false);
            is = fc.openInputStream();

            int top = 0;
            while ((r = is.read()) != -1) {
              if (topByteFlag) {
                chr = (char) (top | (r & 0xff) << 8);
                if (chr != '\ufeff') {
                  sbuf.append(chr);
                }
              } else {
                top = r;
              }
              topByteFlag = !topByteFlag;
            }
          } finally {
            try {
              is.close();
            } catch (Exception ex) {}
            try {
              fc.close();
            } catch (Exception ex) {}
          }

          return sbuf.toString();
  }

  /**
   * Writes arr unchanged when given, else s as UTF-16LE after the mark, in the form readText
   * decodes. "A" becomes FF FE 41 00.
   */
  private static void writeFile(String fn, String s, byte[] arr)
   throws IOException {
          status = "Write str to " + fn;
          int len;
          if (arr != null) {
            len = arr.length;
          } else {
            len = 2 + (s.length() << 1);
          }
          byte[] b = new byte[len];
          OutputStream os = null;

          if (arr != null) {
            b = arr;
          } else {
            int bi = 2;
            char chr;
            int strLen = s.length();

            for (int oi = 0; oi < strLen; oi++) {
              chr = s.charAt(oi);
                          b[bi++] = (byte) (0xff & chr);
                          b[bi++] = (byte) (0xff & (chr >> 8));
            }

            // UTF-16LE byte order mark
            b[0] = (byte) 0xff;
            b[1] = (byte) 0xfe;
          }

          FileConnection conn = null;
          try {
            conn = createFile(fn);
            os = conn.openOutputStream();
            os.write(b);
          } finally {
            try {
              os.close();
            } catch (Exception ex) {}
            try {
              conn.close();
            } catch (Exception ex) {}
          }
  }

  /**
   * Replaces the extension of the last path segment when ext is null or matches
   * case-insensitively, and appends one when that segment has no dot. "e:/b/a.fb2" gives
   * "e:/b/a.txt", and "e:/b.d/a" gives "e:/b.d/a.txt".
   */
  private static String replaceExtension(String fn, String ext, String newExt) {
    int extI = fn.lastIndexOf('.');
    int slashI = fn.lastIndexOf('/');
    if (extI > slashI && (ext == null || fn.substring(extI + 1).toLowerCase()
     .equals(ext.toLowerCase()))) {
        fn = fn.substring(0, (extI) + 1) + newExt;
    } else if (extI < slashI) {
      fn += '.' + newExt;
    }
    return fn;
  }

  /**
   * Converts the FB2 file into a .txt file beside it, plus a .props file of parser properties that
   * getBookId later loads. It returns the .txt path, and throws on any failure.
   */
  private static String convertFb2(String fn) throws IOException,
   IllegalStateException {
          InputStream is = null;
          OutputStream os = null;
          FileConnection conn = null, conn2 = null;

          String fn2;
          fn2 = replaceExtension(fn, null, "txt");
          boolean doDelete = (fb2Flags & 4) != 0;
          boolean converted = false;

          try {
            converter = new BookParser();
            status = ("convertFb2: <" + fn);
            // The source is opened read-write only when it will be deleted.
            conn = openFile(fn, doDelete);

            is = conn.openInputStream();

            status = ("convertFb2: >" + fn2);
            conn2 = createFile(fn2);

            os = conn2.openOutputStream();

            status = ("convertFb2: " + fn + "->" + fn2);
            converter.parseBook(is, os, getFileSize(fn), fb2Flags);
            writeFile(replaceExtension(fn, null, "props"),
             converter.properties.toString(), null);
            if (FileCache.enabled) {
              FileCache.instance.addFile(fn2);
              FileCache.instance.addFile(replaceExtension(fn, null, "props"));
            }
            converted = true;
          } catch (IllegalStateException ex) {
            // Passed through unchanged so run can report an aborted conversion. Other exceptions
            // reach run as IOException.
            throw ex;
          } catch (Exception ex) {
            if (ex instanceof IOException) {
              throw (IOException) ex;
            }
            throw new IOException(ex.getMessage());
          } finally {
            // Cleared first so a later Cancel returns to the list instead of calling stop.
            converter = null;
            // the source goes only once its text is written
            if (doDelete && converted) {
              conn.delete();
              if (FileCache.enabled) {
                FileCache.instance.removeEntry(fn, true);
              }
            } else {
              try {
                is.close();
              } catch (Exception ex) {}
            }
            try {
              os.close();
            } catch (Exception ex) {}
            try {
              conn.close();
            } catch (Exception ex) {}
            try {
              conn2.close();
            } catch (Exception ex) {}
          }
          return fn2;
  }
}
