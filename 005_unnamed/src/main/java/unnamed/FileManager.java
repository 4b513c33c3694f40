/*
 * Lets the user browse the phone's file systems and a built-in library in one shared List. It maps
 * each chosen text file to a numbered group of properties, and it converts FB2 files to text on a
 * background thread. All state is static; the single instance only serves as the Runnable and
 * CommandListener. open and handleCommand decide what to show. showDirectory either draws the
 * library at once or sets task to 1 and starts a thread whose run calls fillDirectoryView;
 * choosing an FB2 file shows an options form whose OK sets task to 2 so run converts. lastMessage
 * is set before risky steps so any error alert names the step that failed.
 */
package unnamed;

import com.siemens.mp.io.File;
import com.siemens.mp.io.file.FileSystemRegistry;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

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
     * Text of the most recent file step; showError puts it at the top of every alert.
     */
    public static String lastMessage = "";
    /**
     * One shared handle-based File object for open/seek/read/write; existence, listing and
     * deletion go through static File calls instead.
     */
    static final File file = new File();
    private static List list;
    /**
     * Stays null until loadRoots fills it; the refresh command sets it back to null to force a
     * reload.
     */
    static String[] roots = null;
    /**
     * 256-entry byte table read once from the "/charreplace" resource; charreplaceChecked keeps a
     * missing resource from being looked up again.
     */
    static byte[] charreplace = null;
    static boolean charreplaceChecked = false;
    /**
     * True when library entry 0 exists without a ".file" key; the library label is then placed at
     * index 0 of roots.
     */
    static boolean addJbRoot;
    /**
     * null means the root list is shown and "jb" means the library; otherwise it holds the
     * directory path passed to the load thread.
     */
    static String currentDir;
    private static Image iFolder;
    private static Image iFb2;
    private static Image iUnknown;
    private static Image iComplete;
    private static Image iTouched;
    private static Image iUntouched;
    /**
     * Work request for run: 1 loads a directory, 2 converts an FB2 file. It is set just before a
     * thread starts.
     */
    private static int task = 0;
    /**
     * Non-null only while convertFb2 runs, so the Back command can cancel a conversion in
     * progress.
     */
    private static Fb2Converter conv;
    /**
     * Directory to list or FB2 file to convert, handed to the worker thread through this field.
     */
    private static String threadPath;
    private static String selectedName;
    /**
     * Bit set built in commandAction: 4 means delete the source after conversion, and 1 and 2 come
     * from the second and third choices.
     */
    private static int conv_options;
    static FileManager instance = new FileManager();

    /**
     * Builds the roots cache once. With the library root enabled, two file system roots become
     * three entries, with the library label shifted in at index 0.
     */
    private static void loadRoots() {
        if (roots != null) {
            return;
        }
        lastMessage = "list roots";
        roots = enumerationToArray(FileSystemRegistry.listRoots());
        addJbRoot = BookReaderMidlet.getProperty("0.0") != null && BookReaderMidlet.getProperty("0.file") == null;
        if (addJbRoot) {
            String[] tmp = new String[roots.length + 1];
            System.arraycopy(roots, 0, tmp, 1, roots.length);
            tmp[0] = Labels.library;
            roots = tmp;
        }
    }

    /**
     * Runs only once, because list is assigned last and doubles as the loaded flag.
     */
    public static void loadIcons() {
        if (list != null) {
            return;
        }
        iFolder = BookReaderMidlet.loadImage("/fm-folder.png");
        iUntouched = BookReaderMidlet.loadImage("/fm-file.png");
        iTouched = BookReaderMidlet.loadImage("/fm-file-touched.png");
        iComplete = BookReaderMidlet.loadImage("/fm-file-complete.png");
        iFb2 = BookReaderMidlet.loadImage("/fm-fb2.png");
        iUnknown = BookReaderMidlet.loadImage("/fm-unknown.png");
        list = BookReaderMidlet.fileList;
    }

    /**
     * The "fs_libfolder" property wins; otherwise the last root is used, after loadRoots has
     * filled the cache.
     */
    public static String getLibraryFolder() {
        String ret = BookReaderMidlet.getProperty("fs_libfolder");
        if (ret != null) {
            return ret;
        }
        loadRoots();
        return roots[roots.length - 1];
    }

    public final void run() {
        String str;
        // The task is copied and cleared first, so a later start sees a fresh request.
        int thr = task;
        task = 0;
        if (thr == 2) {
            try {
                long start = System.currentTimeMillis();
                str = convertFb2(threadPath);
                BookReaderMidlet.display.setCurrent(list);
                if (str != null) {
                    // The reader opens the entry id followed by a dot, for example entry "3" is
                    // opened as "3.".
                    BookReaderMidlet.instance.reader.open(getOrCreateEntry(str) + ".");
                    BookReaderMidlet.display.setCurrent(BookReaderMidlet.instance.reader);
                }
                list.setTitle((System.currentTimeMillis() - start) + " ms");
                return;
            } catch (IllegalStateException ex) {
                lastMessage = Labels.conversionStopped;
                showError(Labels.fb2Conversion, null, list);
                return;
            } catch (IOException ex2) {
                showError(Labels.fb2Conversion, ex2, list);
                return;
            }
        }
        if (thr == 1) {
            str = threadPath;
            try {
                // currentDir and the mode change only after the list is filled, so a failed load
                // keeps the previous directory.
                fillDirectoryView(str, selectedName);
                BookReaderMidlet.setMode(2);
                currentDir = str;
            } catch (IOException ex3) {
                showError("FM.fillDirectoryView", ex3, list);
            }
        }
    }

    /**
     * Shows a loading form, then stores the task and path before starting the thread, so run reads
     * both.
     */
    private static void startDirectoryLoad(String path) {
        Form msgForm = new Form(Labels.loading, new Item[]{new ImageItem("", BookReaderMidlet.loadingImage, ImageItem.LAYOUT_CENTER, "")});
        BookReaderMidlet.display.setCurrent(msgForm);
        task = 1;
        threadPath = path;
        new Thread(instance).start();
    }

    /**
     * Normalises the path and splits it into directory and file name, for example "a//b/c.txt"
     * becomes directory "a/b/" with "c.txt" selected. A null path opens the library folder, and a
     * trailing slash gets "." added as a file name that matches no entry. A path with no slash is
     * handed to the library view as the name to select.
     */
    public static void open(String path) {
        BookReaderMidlet.setMode(2);
        loadRoots();
        loadIcons();
        if (path == null) {
            String libFolder = getLibraryFolder();
            path = libFolder + "/.";
        } else if (path.endsWith("/")) {
            path = path + ".";
        }
        int i = 0;
        StringBuffer sb = new StringBuffer(path);
        // collapse repeated slashes
        boolean lastIsSep = false;
        while (i < sb.length()) {
            if (sb.charAt(i) == '/') {
                if (lastIsSep) {
                    // The index is not advanced after a deletion, so the character that moved into
                    // this slot is checked next.
                    sb.deleteCharAt(i);
                    continue;
                } else {
                    lastIsSep = true;
                }
            } else {
                lastIsSep = false;
            }
            i++;
        }
        String dir;
        String path2 = sb.toString();
        String file = path2;
        i = path2.lastIndexOf('/');
        if (i == -1) {
            dir = "jb";
        } else {
            dir = path2.substring(0, i + 1);
            file = path2.substring(i + 1);
        }
        showDirectory(dir, file);
    }

    /**
     * Cuts at the last slash, so "ab/c" gives "ab". It returns null when that slash is at index 0
     * or 1, or is missing.
     */
    public static String getParentPath(String currentDir) {
        String str;
        int i = currentDir.lastIndexOf('/');
        if (i > 1) {
            str = currentDir.substring(0, i);
        } else {
            str = null;
        }
        return str;
    }

    private static void showDirectory(String path, String fileName) {
        // A null path means the root list, whose entries come from roots.
        if (path == null) {
            list.setTitle(Labels.fileSystems);
        } else if (path == "jb") {
            currentDir = path;
            BookReaderMidlet.showLibrary(true, fileName);
            list.insert(0, "..", iFolder);
            list.setTitle(Labels.library);
            // Selects the first real entry after the inserted "..", when there is one.
            if (list.size() > 1) {
                list.setSelectedIndex(1, true);
            }
            return;
        } else {
            list.setTitle(path);
        }
        // Kept so the loader thread can reselect this name once the listing is rebuilt.
        selectedName = fileName;
        startDirectoryLoad(path);
    }

    /**
     * Rewrites list rows in place by position with setListItem, then deletes leftover rows past
     * the last one written. The file named fileName is selected when found; otherwise the row
     * after ".." is selected, or row 0.
     */
    private static void fillDirectoryView(String path, String fileName) throws IOException {
        boolean selected = false;
        int pos = 0;
        String[] names = listFiles(path);
        if (path != null) {
            BookReaderMidlet.setListItem(0, "..", iFolder);
            pos = 1;
        }
        boolean filterTxt = BookReaderMidlet.getProperty("fs_txtonly") != null;
        // first pass lists folders, second pass lists files
        int pass = 0;
        while (pass < 2) {
            for (int i = 0; i < names.length; i++) {
                String fileNameLast = names[i];
                // Folder names end with '/', so this test keeps folders in pass 0 and files in
                // pass 1.
                if ((pass == 0) == names[i].endsWith("/")) {
                    Image img = iFolder;
                    if (pass != 0) {
                        if (names[i].toLowerCase().endsWith(".fb2")) {
                            img = iFb2;
                        } else {
                            boolean isTxt = names[i].toLowerCase().endsWith(".txt");
                            // When "fs_txtonly" is set, files that are neither FB2 nor TXT are
                            // skipped.
                            if (!isTxt && filterTxt) {
                                continue;
                            } else {
                                // The read state comes from the library entry recorded under
                                // "file." plus the full path. A non-TXT file shows a state icon
                                // only when that state is non-zero.
                                int state = BookReaderMidlet.getReadState(BookReaderMidlet.getProperty("file." + path + fileNameLast));
                                if (isTxt || state != 0) {
                                    img = getIcon(state);
                                } else {
                                    img = iUnknown;
                                }
                            }
                        }
                    }
                    BookReaderMidlet.setListItem(pos, fileNameLast, img);
                    if (fileNameLast.equals(fileName)) {
                        selected = true;
                        list.setSelectedIndex(pos, true);
                    }
                    pos++;
                }
            }
            pass++;
        }
        if (!selected) {
            // pos > 1 means at least one entry follows the ".." row, so that entry is selected
            // instead.
            list.setSelectedIndex(pos > 1 && list.getString(0).equals("..") ? 1 : 0, true);
        }
        // Removes rows left over from a longer previous listing; the size shrinks with each delete
        // until it reaches pos.
        while (pos < list.size()) {
            list.delete(pos);
        }
    }

    public static Image getIcon(int state) {
        // State 0 gives the untouched icon, 1 the touched icon, and any other value the complete
        // icon.
        return state == 0 ? iUntouched : state == 1 ? iTouched : iComplete;
    }

    /**
     * Returns the entry id to open, or null for FB2 files, which go on asynchronously through the
     * options form.
     */
    private static String resolveFile(String fullPath) throws IOException {
        String result;
        int pos = list.getSelectedIndex();
        if ("jb".equals(currentDir)) {
            // In the library, row 0 is "..", so the entry number is the row minus one; row 3 gives
            // "2".
            result = Integer.toString(pos - 1);
        } else if (fullPath.toLowerCase().endsWith(".fb2")) {
            result = null;
            showFb2Options(fullPath);
        } else {
            result = getOrCreateEntry(fullPath);
        }
        return result;
    }

    /**
     * Returns the existing entry id for this path. Otherwise it creates the first free number N,
     * the lowest N whose "N.0" key is missing: with 0 and 1 in use, the new entry is "2".
     */
    private static String getOrCreateEntry(String fullPath) throws IOException {
        String entry;
        String val = BookReaderMidlet.getProperty("file." + fullPath);
        if (val != null) {
            entry = val;
        } else {
            int j = fullPath.lastIndexOf('.');
            // This is the file name without its extension: "d/book.txt" gives "book", and a name
            // without a dot is kept whole.
            String fileNameLast = fullPath.substring(fullPath.lastIndexOf('/') + 1, j == -1 ? fullPath.length() : j);
            // find the first free entry number
            int entryN = 0;
            while (BookReaderMidlet.getProperty(Integer.toString(entryN) + ".0") != null) {
                entryN++;
            }
            entry = Integer.toString(entryN);
            String propfile = changeExtension(fullPath, null, "props");
            // A ".props" file written by an FB2 conversion gets its dot-led keys prefixed with N
            // and loaded, in place of the default position, size, label and "N.0" values.
            if (pathExists(propfile)) {
                String propdata = readUtf16Text(propfile);
                loadProperties(prefixLines(propdata, entry));
            } else {
                int fileSize = getFileSize(fullPath);
                BookReaderMidlet.setIntProperty(entry + ".pos", 0);
                BookReaderMidlet.setIntProperty(entry + ".total", fileSize);
                BookReaderMidlet.setProperty(entry + ".label", fileNameLast);
                BookReaderMidlet.setProperty(entry + ".0", "0:-");
            }
            BookReaderMidlet.setIntProperty(entry + ".from", 0);
            // The ".to" bound copies ".total", whichever branch supplied it.
            BookReaderMidlet.setProperty(entry + ".to", BookReaderMidlet.getProperty(entry + ".total"));
            BookReaderMidlet.setProperty(entry + ".file", fullPath);
            // The reverse mapping lets the next open of this path find the same entry.
            BookReaderMidlet.setProperty("file." + fullPath, entry);
        }
        return entry;
    }

    /**
     * Returns an entry id for the reader to open, an empty string for ".." at the root, or null
     * when nothing is to be opened. Refresh at the root rereads roots; anywhere else it reloads
     * currentDir and keeps the selected row.
     */
    public static String handleCommand(Command c) {
        String s = null;
        if (c == BookReaderMidlet.refreshCommand) {
            if (currentDir == null) {
                roots = null;
                loadRoots();
                showDirectory(null, null);
            } else {
                showDirectory(currentDir, list.getString(list.getSelectedIndex()));
            }
            return null;
        }
        try {
            int pos = list.getSelectedIndex();
            String filename = list.getString(pos);
            String prefix;
            if (filename.equals("..")) {
                if (currentDir == null) {
                    s = "";
                } else {
                    lastMessage = "getParent(" + currentDir + ")";
                    String suffix;
                    // Finds the slash before the last path part, ignoring a trailing slash. For
                    // "a/b/c/", the search starts at index 4 and finds 3, so the parent "a/b/" is
                    // shown with "c/" selected.
                    int slpos = currentDir.lastIndexOf('/', currentDir.length() - (currentDir.endsWith("/") ? 2 : 1));
                    prefix = null;
                    // The library, and a path with no earlier slash, go back to the root list with
                    // the current directory or the library label selected.
                    if (currentDir == "jb" || slpos <= 0 || slpos == currentDir.length() - 1) {
                        suffix = currentDir == "jb" ? Labels.library : currentDir;
                    } else {
                        suffix = currentDir.substring(slpos + 1);
                        prefix = currentDir.substring(0, slpos + 1);
                    }
                    showDirectory(prefix, suffix);
                }
            } else if (!addJbRoot || currentDir != null || pos != 0) {
                // At the root, currentDir is null, so a root's name alone forms the path.
                String fullPath = (currentDir == null ? "" : currentDir) + filename;
                if (fullPath.endsWith("/")) {
                    showDirectory(fullPath, null);
                } else {
                    s = resolveFile(fullPath);
                }
            } else {
                showDirectory("jb", null);
            }
        } catch (Exception ex) {
            showError("FM.processItem", ex, list);
            s = null;
        }
        return s;
    }

    private static void showError(String title, Exception exc, Displayable next) {
        // The alert stays until dismissed, then the display moves to next.
        Alert al = new Alert(title, exc == null ? lastMessage : lastMessage + "\n" + exc.toString(), null, AlertType.ERROR);
        al.setTimeout(Alert.FOREVER);
        BookReaderMidlet.display.setCurrent(al, next);
    }

    /**
     * Returns roots for a null path; otherwise it returns the names with '/' added to folders. On
     * paths starting "4:", a folder gets the slash only if listing it succeeds, so folders that
     * cannot be listed show as files.
     */
    private static String[] listFiles(String path) throws IOException {
        lastMessage = "listFiles(" + path + ")";
        if (path == null) {
            return roots;
        }
        if (!File.isDirectory(path)) {
            throw new IOException(Labels.notADirectory + " " + path);
        }
        String[] ret = File.list(path);
        if (ret == null) {
            return new String[0];
        }
        for (int i = 0; i < ret.length; i++) {
            String f = ret[i];
            if (File.isDirectory(path + f)) {
                if (path.startsWith("4:")) {
                    boolean canList = true;
                    try {
                        File.list(path + f);
                    } catch (Exception ex) {
                        canList = false;
                    }
                    if (canList) {
                        ret[i] = f + "/";
                    }
                } else {
                    ret[i] = f + "/";
                }
                // Trims doubled trailing slashes, so "x//" becomes "x/".
                while (ret[i].endsWith("//")) {
                    ret[i] = ret[i].substring(0, ret[i].length() - 1);
                }
            }
        }
        return ret;
    }

    /**
     * Reads up to len bytes from byte offset pos into buf at off and returns the count, or -1
     * after any exception.
     */
    public static int readBytes(String path, byte[] buf, int pos, int off, int len) {
        lastMessage = "r(" + path + ", " + pos + ", " + off + ", " + len + ")";
        try {
            if (!charreplaceChecked) {
                charreplace = null;
                charreplaceChecked = true;
                try {
                    InputStream r = BookReaderMidlet.instance.getClass().getResourceAsStream("/charreplace");
                    if (r != null) {
                        charreplace = new byte[256];
                        new DataInputStream(r).readFully(charreplace);
                        r.close();
                    }
                } catch (IOException ex) {
                }
            }
            int handle = file.open(path);
            int read;
            try {
                // The seek happens before the read, and the finally block closes the handle even
                // when the read throws.
                file.seek(handle, pos);
                read = file.read(handle, buf, off, len);
            } finally {
                file.close(handle);
            }
            // Bytes are mapped only if the table exists, the document does not skip mapping, and
            // "fs_charreplace" is set. The mapping covers all of off to off+len, whatever count
            // was read.
            if (!(charreplace == null || BookReaderMidlet.instance.reader.document.skipCharReplace || BookReaderMidlet.getProperty("fs_charreplace") == null)) {
                for (int k = off; k < off + len; k++) {
                    // & 255 turns the signed byte into an index from 0 to 255, so byte -1 uses
                    // slot 255.
                    buf[k] = charreplace[buf[k] & 255];
                }
            }
            return read;
        } catch (Exception ex2) {
            return -1;
        }
    }

    private static boolean pathExists(String path) {
        return exists(path);
    }

    public static boolean exists(String path) {
        // File.exists is treated as negative for a missing path.
        return File.exists(path) >= 0;
    }

    private static int getFileSize(String fullPath) throws IOException {
        lastMessage = "getFileSize(" + fullPath + ")";
        // Returns -1 for a missing file, without opening it.
        if (File.exists(fullPath) < 0) {
            return -1;
        }
        int handle = file.open(fullPath);
        int ret = file.length(handle);
        file.close(handle);
        return ret;
    }

    /**
     * A null enumeration gives a null array, not an empty one.
     */
    private static String[] enumerationToArray(Enumeration e) {
        String[] arr = null;
        if (e != null) {
            Vector vec = new Vector();
            while (e.hasMoreElements()) {
                vec.addElement((String) e.nextElement());
            }
            arr = new String[vec.size()];
            vec.copyInto(arr);
        }
        return arr;
    }

    /**
     * Compacts the numbered entries, stopping at the first number whose ".0" key is missing.
     * Entries whose file is gone are removed, and later ones slide down. For example, with the
     * file of entry 1 gone, 0 stays, 1 is removed and 2 is renamed 1, with its "file." mapping and
     * a "lasttext" of "2." updated to match.
     */
    public static void removeMissingFiles() {
        int entriesKept = 0;
        int i = 0;
        String lastFile = BookReaderMidlet.getProperty("lasttext");
        while (true) {
            if (BookReaderMidlet.getProperty(i + ".0") == null) {
                return;
            }
            String val = Integer.toString(i);
            String name = BookReaderMidlet.getProperty(val + ".file");
            // Entries without a ".file" key are kept.
            if (name == null || exists(name)) {
                if (entriesKept != i) {
                    if (lastFile != null && (val + ".").equals(lastFile)) {
                        BookReaderMidlet.setProperty("lasttext", Integer.toString(entriesKept) + ".");
                        // lastFile is cleared once handled, so a renumbered later entry cannot
                        // match the old value.
                        lastFile = null;
                    }
                    BookReaderMidlet.renamePrefix(val + ".", Integer.toString(entriesKept) + ".");
                    if (name != null) {
                        BookReaderMidlet.setIntProperty("file." + name, entriesKept);
                    }
                }
                entriesKept++;
            } else {
                if (lastFile != null && (val + ".").equals(lastFile)) {
                    BookReaderMidlet.setProperty("lasttext", null);
                    lastFile = null;
                }
                BookReaderMidlet.setProperty("file." + name, null);
                BookReaderMidlet.renamePrefix(val + ".", null);
            }
            i++;
        }
    }

    /**
     * The three choices start from their current properties. With "fb2_noask" set, OK is pressed
     * at once, which starts the conversion without waiting.
     */
    private static void showFb2Options(String pathname) {
        ChoiceGroup cg = new ChoiceGroup("FB2 options", ChoiceGroup.MULTIPLE, new String[]{BookReaderMidlet.instance.reader.getLabel(115), BookReaderMidlet.instance.reader.getLabel(116), BookReaderMidlet.instance.reader.getLabel(117)}, null);
        cg.setSelectedIndex(0, BookReaderMidlet.getProperty("fb2_delsrc") != null);
        cg.setSelectedIndex(1, BookReaderMidlet.getProperty("fb2_u8local") != null);
        cg.setSelectedIndex(2, BookReaderMidlet.getProperty("fb2_u16local") != null);
        Form f = new Form(Labels.fb2Conversion, new Item[]{cg});
        f.addCommand(BookReaderMidlet.okCommand);
        f.addCommand(BookReaderMidlet.backCommand);
        f.setCommandListener(instance);
        BookReaderMidlet.display.setCurrent(f);
        threadPath = pathname;
        if (BookReaderMidlet.getProperty("fb2_noask") != null) {
            instance.commandAction(BookReaderMidlet.okCommand, f);
        }
    }

    /**
     * OK maps the choices to bits: choice 0 to 4, choice 1 to 1, choice 2 to 2. It then swaps the
     * choices for a gauge and removes OK so the conversion cannot start twice, while Back stays
     * for cancelling.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == BookReaderMidlet.okCommand) {
            conv_options = 0;
            Form msgForm = (Form) d;
            int cgIdx = BookReaderMidlet.indexOfItem(msgForm, "javax.microedition.lcdui.ChoiceGroup");
            if (cgIdx != -1) {
                ChoiceGroup cg = (ChoiceGroup) msgForm.get(cgIdx);
                if (cg.isSelected(0)) {
                    conv_options |= 4;
                }
                if (cg.isSelected(1)) {
                    conv_options |= 1;
                }
                if (cg.isSelected(2)) {
                    conv_options |= 2;
                }
                msgForm.delete(cgIdx);
            }
            msgForm.append(new Gauge(null, false, 1, 0));
            msgForm.removeCommand(BookReaderMidlet.okCommand);
            task = 2;
            new Thread(instance).start();
        } else if (c == BookReaderMidlet.backCommand) {
            // While a conversion runs, Back only requests cancellation; otherwise it returns to
            // the file list.
            if (conv != null) {
                conv.cancel();
            } else {
                BookReaderMidlet.display.setCurrent(list);
            }
        }
    }

    // puts the prefix in front of every line that starts with '.'
    private static String prefixLines(String input, String pfx) {
        StringBuffer sb = new StringBuffer();
        // Starts as true so that the first line also counts as a line start.
        boolean emptyLine = true;
        int end = input.length();
        for (int i = 0; i < end; i++) {
            char c = input.charAt(i);
            if (c == '\n') {
                emptyLine = true;
            } else {
                // Only a '.' in the first column gets the prefix: with "3", ".pos=5" becomes
                // "3.pos=5".
                if (c == '.' && emptyLine) {
                    sb.append(pfx);
                }
                emptyLine = false;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Loads "key=value" lines split at the first '='. Lines of two characters or fewer, with an
     * empty key, or with an empty value are skipped, and so is a final line without a newline;
     * "3.pos=5" sets "3.pos" to "5".
     */
    private static void loadProperties(String file) throws IOException {
        int start = 0;
        while (true) {
            int end = file.indexOf('\n', start);
            if (end != -1) {
                int div;
                if (end - start > 2 && (div = file.indexOf('=', start)) > start && div < end - 1) {
                    BookReaderMidlet.setProperty(file.substring(start, div), file.substring(div + 1, end));
                }
                start = end + 1;
            } else {
                return;
            }
        }
    }

    // reads a little-endian UTF-16 file, skipping the byte order mark
    private static String readUtf16Text(String path) throws IOException {
        StringBuffer sb = new StringBuffer();
        int len = getFileSize(path);
        byte[] data = new byte[len];
        int f = file.open(path);
        file.read(f, data, 0, data.length);
        file.close(f);
        for (int i = 2; i < len; i += 2) {
            // The low byte comes first, so bytes 0x41 0x00 give 'A'.
            char x = (char) ((data[i] & 255) | ((data[i + 1] & 255) << 8));
            if (x != '\ufeff') {
                sb.append(x);
            }
        }
        return sb.toString();
    }

    /**
     * When data is null, str is encoded as UTF-16 little-endian after the bytes FF FE: "A" becomes
     * FF FE 41 00, which is 2 + 2 × length bytes. Any existing file is deleted before it is opened
     * and written.
     */
    private static void writeFile(String fullPath, String str, byte[] data) throws IOException {
        lastMessage = "Write str to " + fullPath;
        if (data == null) {
            data = new byte[(2 + (str.length() << 1))];
            data[0] = -1;
            data[1] = -2;
            int i = 2;
            int j = 0;
            while (i < data.length) {
                char ch = str.charAt(j);
                data[i++] = (byte) (ch & 255);
                data[i++] = (byte) ((ch >> 8) & 255);
                j++;
            }
        }
        if (File.exists(fullPath) != -1) {
            File.delete(fullPath);
        }
        int f = file.open(fullPath);
        file.write(f, data, 0, data.length);
        file.close(f);
    }

    /**
     * Replaces the extension after the last dot when that dot comes after the last slash and
     * matches oldExt, where null means any extension. "d/a.fb2" becomes "d/a.txt", "d.x/a" gets
     * ".txt" appended, and a path with no dot and no slash comes back unchanged.
     */
    private static String changeExtension(String path, String oldExt, String newExt) {
        String path2;
        int p = path.lastIndexOf('.');
        int sl = path.lastIndexOf('/');
        if (p > sl && (oldExt == null || path.substring(p + 1).toLowerCase().equals(oldExt.toLowerCase()))) {
            path2 = path.substring(0, p + 1) + newExt;
        } else if (p < sl) {
            path2 = path + '.' + newExt;
        } else {
            path2 = path;
        }
        return path2;
    }

    /**
     * Writes the text beside the source with a ".txt" extension, plus a ".props" file of the
     * converter's properties, and returns the text path.
     */
    private static String convertFb2(String inFile) throws IOException, IllegalStateException {
        String outFile = changeExtension(inFile, null, "txt");
        int inFileH = 0;
        int outFileH = 0;
        boolean deleteOrigin = (conv_options & 4) != 0;
        boolean converted = false;
        try {
            // Kept in a field so the Back command can cancel this run.
            conv = new Fb2Converter();
            lastMessage = "convertFb2: <" + inFile;
            inFileH = file.open(inFile);
            int inFileSize = file.length(inFileH);
            lastMessage = "convertFb2: >" + outFile;
            outFileH = file.open(outFile);
            lastMessage = "convertFb2: " + inFile + "->" + outFile;
            conv.convert(inFileH, outFileH, inFileSize, conv_options);
            String props = changeExtension(inFile, null, "props");
            writeFile(props, conv.properties.toString(), null);
            converted = true;
        } catch (IllegalStateException ise) {
            // Passed through unchanged, so run can report a stopped conversion; other non-IO
            // exceptions are wrapped into an IOException with their message.
            throw ise;
        } catch (Exception ex) {
            if (ex instanceof IOException) {
                throw ((IOException) ex);
            }
            throw new IOException(ex.getMessage());
        } finally {
            conv = null;
            file.close(outFileH);
            file.close(inFileH);
            // the source goes only once its text is written
            if (deleteOrigin && converted) {
                File.delete(inFile);
            }
        }
        return outFile;
    }
}
