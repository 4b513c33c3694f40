/*
 * Runs the book reader as a MIDP application. The constructor loads the character map, localized
 * strings, packed menu tables and the case table from jar resources, and startApp builds the
 * icons, the canvas and the book list. All settings live in one static string of newline-separated
 * key=value lines. Every getter and setter searches it for a newline followed by the key, so a key
 * only matches at the start of a line. The string is read from record 1 of the record store on
 * start and written back on pause and destroy. pauseApp may drop the list, canvas and display, and
 * a later startApp rebuilds them because list is null again.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class BookReaderMidlet extends MIDlet
{

    /**
     * Set by the constructor so static code such as exitApp can reach destroyApp and
     * notifyDestroyed.
     */
    static BookReaderMidlet instance = null;
    public static Display display;
    static Command okCommand;
    static Command cancelCommand;
    static Command selectCommand;
    static Command exitCommand;
    static Command backCommand;
    static Command refreshCommand;
    public static List list = null;
    public static int listMode;
    public static int listOffset;
    BookCanvas canvas;
    static Image iconFull;
    static Image iconHalf;
    static Image iconEmpty;
    static Image hourglassIcon;
    static RecordStore recordStore = null;
    // newline-separated "key=value" lines, persisted in the record store
    public static String props = null;
    /**
     * One byte per 8-bit character code, read in full from the caseconv resource by the
     * constructor.
     */
    public static byte caseTable[] = new byte[256];

    public BookReaderMidlet()
    {
        instance = this;
        // Any failure is swallowed and skips every later step of this block, so a missing resource
        // leaves all resources and commands after it unloaded.
        try
        {
            // Start from the identity map, so codes 0 to 127 map to themselves; the first 128
            // characters of encoding.txt then replace the upper half.
            for(int i = 0; i < 256; i++)
                CharMap.table[i] = (char)i;

            char f[];
            if((f = readTextResource("/encoding.txt", false)) != null)
                System.arraycopy(f, 0, CharMap.table, 128, 128);
            Strings.load(readTextResource("/locenum.txt", false));
            // menu.pck holds a short flag, then three blocks each preceded by a big-endian short
            // count: menu indexes, menu offsets, then that many bytes of menu data.
            InputStream is = getClass().getResourceAsStream("/menu.pck");
            DataInputStream dis;
            BookCanvas.hasMenu = (dis = new DataInputStream(is)).readShort() != 0;
            BookCanvas.menuIndexes = new short[dis.readShort()];
            for(int i = 0; i < BookCanvas.menuIndexes.length; i++)
                BookCanvas.menuIndexes[i] = dis.readShort();

            BookCanvas.menuOffsets = new short[dis.readShort()];
            for(int i = 0; i < BookCanvas.menuOffsets.length; i++)
                BookCanvas.menuOffsets[i] = dis.readShort();

            BookCanvas.menuData = new byte[dis.readShort()];
            dis.readFully(BookCanvas.menuData);
            is.close();
            InputStream casein = getClass().getResourceAsStream("/caseconv");
            (new DataInputStream(casein)).readFully(caseTable);
            casein.close();
            okCommand = new Command(Strings.okLabel, Command.OK, 0);
            cancelCommand = new Command(Strings.cancelLabel, Command.CANCEL, 1);
            selectCommand = new Command(Strings.selectLabel, Command.OK, 0);
            exitCommand = new Command(Strings.exitLabel, Command.EXIT, 0);
            new Command(Strings.openLabel, Command.ITEM, 1);
            backCommand = new Command(Strings.backLabel, Command.BACK, -1);
            new Command(Strings.aboutLabel, Command.HELP, 0);
            new Command(Strings.settingsLabel, Command.ITEM, 5);
            refreshCommand = new Command(Strings.refreshLabel, Command.ITEM, 5);
        }
        catch(Throwable t)
        {
        }
    }

    public final void startApp()
        throws MIDletStateChangeException
    {
        // After a pause that kept the list (the noreset setting), resuming rebuilds nothing.
        if(list != null)
            return;
        display = Display.getDisplay(this);
        iconEmpty = loadImage("/b0.png");
        iconHalf = loadImage("/b1.png");
        iconFull = loadImage("/b2.png");
        hourglassIcon = loadImage("/hourglass.png");
        // props is never cleared by pauseApp, so the store is read at most once unless that read
        // fails.
        if(props == null)
        {
            try
            {
                if(recordStore == null)
                    recordStore = RecordStore.openRecordStore("strprops", true);
                byte rb[];
                // A next record ID other than 1 means a record was added at some point; record 1
                // holds the whole props string as one writeUTF value.
                if(recordStore.getNextRecordID() != 1 && (rb = recordStore.getRecord(1)) != null)
                    props = (new DataInputStream(new ByteArrayInputStream(rb))).readUTF();
            }
            catch(Exception e)
            {
                // On a read failure the store is closed and dropped, so later saveProps calls
                // return at once and nothing is persisted.
                try
                {
                    recordStore.closeRecordStore();
                }
                catch(Exception _ex) { }
                recordStore = null;
                props = null;
            }
            if(props == null)
            {
                // Defaults begin with a newline so the first key can match the newline-plus-key
                // search.
                props = "\nas_verb.3=item.75\nas_verb.9=item.74\n";
                try
                {
                    char f[];
                    // Passing true strips carriage returns so CRLF lines in props.ini still match.
                    // The appended newline gives the last line the terminator getProp needs.
                    if((f = readTextResource("/props.ini", true)) != null)
                        props = props + new String(f) + "\n";
                }
                catch(Exception _ex) { }
                if(getProp("web_engine") == null)
                    setProp("web_engine", "http://answers.com/%s");
            }
        }
        canvas = new BookCanvas();
        display.setCurrent(canvas);
        list = new List(Strings.bookListTitle, List.IMPLICIT);
        list.addCommand(selectCommand);
        list.addCommand(exitCommand);
        list.addCommand(backCommand);
        list.setCommandListener(canvas);
        // A pwd setting sends control straight to the canvas; otherwise the start screen decides
        // between the last book and the list.
        if(getProp("pwd") != null)
        {
            canvas.resume();
        } else
        {
            showStartScreen();
        }
    }

    /**
     * If lasttext names a book the canvas can find, that book is reopened with its menu. Otherwise
     * the list is shown and FileStore opens either the default listing (null) or the "0." prefix,
     * used when entry 0 has a first chapter key but no file key.
     */
    public final void showStartScreen()
    {
        String s;
        if((s = getProp("lasttext")) != null)
        {
            if(canvas.findBook(s) != null)
            {
                display.setCurrent(canvas);
                BookCanvas.showMenu();
                return;
            }
            s = null;
        }
        display.setCurrent(list);
        if(getProp("0.0") != null && getProp("0.file") == null)
            s = "0.";
        FileStore.openFile(s);
    }

    /**
     * Returns the full key of the first line that begins with the given prefix, from after the
     * newline up to its '='. For example, in "\nab.pos=5\n", findKey("ab") finds the match at 0
     * and '=' at 7, and returns "ab.pos".
     */
    public static String findKey(String key)
    {
        String s = "\n" + key;
        int from;
        int to;
        if((from = props.indexOf(s)) >= 0 && (to = props.indexOf('=', from)) > -1)
            return props.substring(from + 1, to);
        else
            return null;
    }

    /**
     * For each line starting with the key prefix, a null line removes the text up to the next
     * newline, keeping that newline. With a null line the offset is not advanced, because the
     * following line now starts at the same place. Otherwise only the prefix characters are
     * replaced: "\nab=1\n" with key "ab" and line "cd" becomes "\ncd=1\n".
     */
    public static void setPropLine(String key, String line)
    {
        int off = 0;
        String fk = "\n" + key;
        while((off = props.indexOf(fk, off)) > -1) 
        {
            int ts = props.indexOf('\n', off + 1);
            if(line == null)
            {
                props = props.substring(0, off) + props.substring(ts);
                continue;
            }
            props = props.substring(0, off + 1) + line + props.substring(off + fk.length());
            off++;
        }
    }

    /**
     * Shows the list and restarts paging at offset 0. Only mode 2 carries the refresh command;
     * every other mode removes it.
     */
    public static void setMode(int mode)
    {
        display.setCurrent(list);
        listMode = mode;
        listOffset = 0;
        if(mode == 2)
        {
            list.addCommand(refreshCommand);
        } else
        {
            list.removeCommand(refreshCommand);
        }
    }

    /**
     * The reading position is stored under the book name plus "pos" before anything is released.
     * With noreset set, only the save happens. Otherwise the list, canvas, page data, icons and
     * display are dropped so memory is freed, and startApp rebuilds them.
     */
    public final void pauseApp()
    {
        if(props == null)
            return;
        if(canvas != null && canvas.bookName != null)
            setIntProp(canvas.bookName + "pos", canvas.position);
        if(getProp("noreset") != null)
        {
            saveProps(false);
            return;
        }
        list = null;
        if(canvas != null)
        {
            canvas.pageData = null;
            canvas = null;
            display.setCurrent(list);
            System.gc();
        }
        saveProps(false);
        iconFull = null;
        iconEmpty = null;
        hourglassIcon = null;
        iconHalf = null;
        display = null;
    }

    /**
     * destroyApp(true) ends in saveProps(true), which rethrows a save failure as a
     * RuntimeException. That failure is caught here and shown in an alert with no timeout, and
     * notifyDestroyed is skipped, so the application keeps running.
     */
    public static void exitApp()
    {
        try
        {
            instance.destroyApp(true);
            instance.notifyDestroyed();
        }
        catch(Exception e)
        {
            Alert a = new Alert("error saving props", e.toString(), null, AlertType.ERROR);
            a.setTimeout(Alert.FOREVER);
            display.setCurrent(a);
        }
    }

    public final void destroyApp(boolean unconditional)
    {
        // The same position save as pauseApp, then a save that also closes the store.
        if(props != null && canvas != null && canvas.bookName != null)
            setIntProp(canvas.bookName + "pos", canvas.position);
        saveProps(true);
    }

    /**
     * Callers fill rows in index order, so an index equal to the current size appends and a
     * smaller one overwrites.
     */
    public static void setListItem(int n, String title, Image image)
    {
        if(n >= list.size())
            list.append(title, image);
        else
            list.set(n, title, image);
    }

    /**
     * Returns 0 when the book has no .pos key, 1 when its .maxpos is below its length (.to minus
     * .from), and 2 otherwise. For example, from 0, to 1000 and maxpos 400 gives 1.
     */
    public static int getBookState(String bn)
    {
        if(getProp(bn + ".pos") == null)
            return 0;
        if(getIntProp(bn + ".maxpos", 0) < getIntProp(bn + ".to", 0) - getIntProp(bn + ".from", 0))
            return 1;
        else
            return 2;
    }

    /**
     * Walks entries "0.label", "1.label" and so on until the first missing label. In cached mode
     * the walk stops at the first entry that has a .file key. Entries with a .file key use a
     * FileStore thumbnail when one exists; otherwise an icon for the read state is used. Rows
     * beyond the last entry are deleted. sel, such as "3.", selects the matching row.
     */
    public static void fillList(boolean cached, String sel)
    {
        FileStore.reset();
        int off = 0;
        list.setTitle(Strings.bookListTitle);
        int n = 0;
        String info;
        while((info = getProp(Integer.toString(n) + ".label")) != null) 
        {
            int state = getBookState(Integer.toString(n));
            Image im = null;
            boolean online = getProp(Integer.toString(n) + ".file") != null;
            if(cached && online)
                break;
            if(online)
                im = FileStore.thumbnail(state);
            if(im == null)
                im = state == 0 ? iconEmpty : state == 1 ? iconHalf : iconFull;
            setListItem(off, info, im);
            if(sel != null && sel.equals(Integer.toString(n) + "."))
                list.setSelectedIndex(off, true);
            off++;
            n++;
        }
        while(off < list.size()) 
            list.delete(off);
    }

    /**
     * Each value under prefix plus n has the form "offset:title", and only the text after the
     * first colon is shown. For example, "480:Chapter" shows "Chapter". The walk stops at the
     * first missing number.
     */
    public static void fillSubList(String prefix)
    {
        list.setTitle(Strings.chaptersTitle);
        int n = 0;
        String info;
        for(; (info = getProp(prefix + n)) != null; n++)
            setListItem(n, info.substring(info.indexOf(":") + 1), iconEmpty);

        while(n < list.size()) 
            list.delete(n);
    }

    public static void setIntProp(String name, int val)
    {
        setProp(name, Integer.toString(val));
    }

    /**
     * A new key is appended without a leading newline, because props already ends in one; a null
     * value for a missing key adds nothing.
     */
    public static void setProp(String name, String val)
    {
        String cond = "\n" + name + '=';
        int off;
        if((off = props.indexOf(cond)) == -1)
        {
            if(val != null)
                props = props + cond.substring(1) + val + '\n';
        } else
        {
            if(val == "t")
                val = null;
            int to = props.indexOf("\n", off + 1);
            // Removal keeps the newline at the end of the line, so the next line still starts with
            // a newline.
            if(val == null)
                props = props.substring(0, off) + props.substring(to);
            else
                props = props.substring(0, off + cond.length()) + val + props.substring(to);
        }
    }

    public static int getIntProp(String name, int def)
    {
        return parseIntOr(getProp(name), def);
    }

    /**
     * Null, empty and unparsable strings all yield def.
     */
    private static int parseIntOr(String s, int def)
    {
        if(s != null && !"".equals(s))
            try
            {
                def = Integer.parseInt(s);
            }
            catch(Exception _ex) { }
        return def;
    }

    /**
     * Returns the text between '=' and the next newline. This needs every line, including the
     * last, to end in a newline.
     */
    public static String getProp(String name)
    {
        String cond = "\n" + name + "=";
        String value = null;
        int off;
        if((off = props.indexOf(cond)) != -1)
        {
            int fr = off + cond.length();
            int to = props.indexOf("\n", fr);
            value = props.substring(fr, to);
        }
        return value;
    }

    /**
     * With props null the store is closed and deleted outright. Otherwise props is written as one
     * writeUTF record, added as record 1 the first time. writeUTF fails for text that encodes to
     * more than 65535 bytes, and like any failure here that only surfaces when stop is true.
     */
    public static void saveProps(boolean stop)
    {
        try
        {
            if(recordStore == null)
                return;
            if(props == null)
            {
                try
                {
                    recordStore.closeRecordStore();
                }
                finally
                {
                    recordStore = null;
                }
                RecordStore.deleteRecordStore("strprops");
            } else
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                (new DataOutputStream(bos)).writeUTF(props);
                byte rb[] = bos.toByteArray();
                if(recordStore.getNumRecords() == 0)
                    recordStore.addRecord(rb, 0, rb.length);
                else
                    recordStore.setRecord(1, rb, 0, rb.length);
                if(stop)
                    try
                    {
                        recordStore.closeRecordStore();
                    }
                    finally
                    {
                        recordStore = null;
                    }
            }
        }
        catch(Exception e)
        {
            // exitApp shows what stopped the save
            if(stop)
                throw new RuntimeException(e.toString());
        }
    }

    // reads a big-endian UTF-16 resource, skipping its two-byte BOM
    private char[] readTextResource(String name, boolean skipr)
        throws IOException
    {
        StringBuffer sb = new StringBuffer();
        InputStream is = getClass().getResourceAsStream(name);
        // These two reads drop the byte-order mark.
        is.read();
        is.read();
        int ch;
        while((ch = is.read()) >= 0) 
        {
            // The high byte comes first, then the low byte.
            char c = (char)(ch << 8 | is.read());
            if(skipr && c == '\r')
                continue;
            sb.append(c);
        }
        is.close();
        return sb.toString().toCharArray();
    }

    public static Image loadImage(String path)
    {
        return tryLoadImage(path);
    }

    public static Image tryLoadImage(String name)
    {
        try
        {
            return Image.createImage(name);
        }
        catch(Exception _ex)
        {
            return null;
        }
    }

    /**
     * Matches the exact runtime class name, so a subclass of the named class does not match;
     * returns -1 when no item matches.
     */
    public static int indexOfItemClass(Form form, String className)
    {
        for(int i = 0; i < form.size(); i++)
            if(form.get(i).getClass().getName().equals(className))
                return i;

        return -1;
    }
}
