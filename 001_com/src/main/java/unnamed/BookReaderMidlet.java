/*
 * Runs the reader MIDlet. It builds character, menu and case-conversion tables from bundled
 * resources, loads a settings text from a record store, and switches the display between a
 * BookScreen and one shared List of books or contents. All settings live in one string, props,
 * made of newline-led "key=value" lines that begins and ends with a newline; getProp, setProp and
 * the other accessors search and splice it as text, and saveProps writes it back as one UTF
 * record. startApp builds the UI only while menuList is null, so pauseApp, which clears menuList
 * unless "noreset" is set, makes the next start rebuild everything.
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
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class BookReaderMidlet extends MIDlet {

	/**
	 * Set by the constructor so that the static quit can reach the running MIDlet.
	 */
	static BookReaderMidlet instance = null;

	public static Display display;
	static Command okCommand, cancelCommand, selectCommand, exitCommand, backCommand, refreshCommand;

	public static List menuList = null;
	public static int mode;
	public static int scrollPos;

	BookScreen screen;

	static Image iconFull, iconHalf, iconEmpty, waitIcon;

	static RecordStore propStore = null;
	public static String props = null;

	/**
	 * Filled with exactly 256 bytes from the /caseconv resource; readFully throws if the resource
	 * is shorter.
	 */
	public static byte[] caseTable = new byte[256];

	/**
	 * The steps run in order inside one catch-all block, so a missing or short resource silently
	 * skips every later step, including creation of the commands.
	 */
	public BookReaderMidlet() {
		instance = this;
		try {
			int i = 0;
			// Start with an identity map for all 256 codes; only the upper 128 are then replaced
			// from /encoding.txt, which must hold at least 128 characters for the copy to succeed.
			while (i < 256) {
				CharTable.chars[i] = (char) i;
				++i;
			}
			char[] encoding = readResource("/encoding.txt", false);
			if (encoding != null) {
				System.arraycopy(encoding, 0, CharTable.chars, 128, 128);
			}

			Strings.load(readResource("/locenum.txt", false));

			InputStream in = getClass().getResourceAsStream("/menu.pck");
			DataInputStream din;
			// /menu.pck holds big-endian shorts: a flag (non-zero sets hasMenu), a count followed
			// by that many menu indexes, a count followed by that many offsets, and finally a byte
			// length followed by the menu data.
			BookScreen.hasMenu = (din = new DataInputStream(in)).readShort() != 0;
			BookScreen.menuIndexes = new short[din.readShort()];
			for (int i1 = 0; i1 < BookScreen.menuIndexes.length; ++i1) {
				BookScreen.menuIndexes[i1] = din.readShort();
			}
			BookScreen.menuOffsets = new short[din.readShort()];
			for (int i1 = 0; i1 < BookScreen.menuOffsets.length; ++i1) {
				BookScreen.menuOffsets[i1] = din.readShort();
			}
			din.readFully(BookScreen.menuData = new byte[din.readShort()]);
			in.close();
			in = getClass().getResourceAsStream("/caseconv");
			new DataInputStream(in).readFully(caseTable);
			in.close();

			okCommand = new Command(Strings.okLabel, Command.OK, 0);
			cancelCommand = new Command(Strings.cancelLabel, Command.CANCEL, 1);
			selectCommand = new Command(Strings.selectLabel, Command.OK, 0);
			exitCommand = new Command(Strings.exitLabel, Command.EXIT, 0);
			new Command(Strings.helpLabel, Command.ITEM, 1);
			backCommand = new Command(Strings.backLabel, Command.BACK, -1);
			new Command(Strings.aboutLabel, Command.HELP, 0);
			new Command(Strings.menuLabel, Command.ITEM, 5);
			refreshCommand = new Command(Strings.refreshLabel, Command.ITEM, 5);
		} catch (Throwable err) {
		}
	}

	public final void startApp() throws MIDletStateChangeException {
		// A second start after a pause that kept menuList (the "noreset" case) leaves the existing
		// screens as they are.
		if (menuList != null) {
			return;
		}

		display = Display.getDisplay(this);
		
		// createImage yields null for any image it cannot load, so these icons may be null.
		iconEmpty = loadImage("/b0.png");
		iconHalf = loadImage("/b1.png");
		iconFull = loadImage("/b2.png");
		waitIcon = loadImage("/hourglass.png");

		if (props == null) {
			try {
				if (propStore == null) {
					propStore = RecordStore.openRecordStore("strprops", true);
				}
				// Record 1 is read only once a record has been added, because a fresh store's next
				// record ID is 1.
				if (propStore.getNextRecordID() != 1) {
					byte data[] = propStore.getRecord(1);
					if (data != null) {
						DataInputStream din = new DataInputStream(new ByteArrayInputStream(data));
						props = din.readUTF();
					}
				}
			} catch (Exception tr) {
				// Any failure drops the store reference and falls back to the defaults below; with
				// no store, saveProps later writes nothing.
				try {
					propStore.closeRecordStore();
				} catch (Exception ex) {
				}
				propStore = null;
				props = null;
			}
			if (props == null) {
				// Defaults start with a newline so the first key is found by the "\n"+key
				// searches, and each line ends with the newline that getProp uses to find where a
				// value stops.
				props = "\nas_verb.3=item.85\nas_verb.9=item.84\n";
				props += "cachefs=t\n";
				try {
					// props.ini is appended with carriage returns removed; a key it repeats is
					// shadowed by the default, since lookups return the first match.
					char[] chars = readResource("/props.ini", true);
					if (chars != null) {
						props += new String(chars) + "\n";
					}
				} catch (Exception tr2) {
				}
				if (getProp("web_engine") == null)
					setProp("web_engine", "http://answers.com/%s");
			}
		}

		// The default "cachefs=t" entry turns the file cache on unless the saved settings lack
		// that key.
		FileCache.enabled = getProp("cachefs") != null;
		if (FileCache.enabled) {
			FileCache.instance.open();
		}

		screen = new BookScreen();
		display.setCurrent(screen);
		menuList = new List(Strings.bookListTitle, List.IMPLICIT);
		menuList.addCommand(selectCommand);
		menuList.addCommand(exitCommand);
		menuList.addCommand(backCommand);
		menuList.setCommandListener(screen);

		// Without a "pwd" setting the previous screen is restored directly; with one, the screen's
		// refresh takes over.
		if (getProp("pwd") == null) {
			restoreScreen();
			return;
		}

		screen.refresh();
	}

	public final void restoreScreen() {
		String bookId;

		// A BookScreen state of 0 just shows the screen; otherwise the last opened text
		// ("lasttext") is reopened and resumed, and the book list appears only if that fails.
		if (BookScreen.state == 0) {
			display.setCurrent(screen);
			return;
		}
		if ((bookId = getProp("lasttext")) != null) {
			if (screen.openText(bookId) != null) {
				display.setCurrent(screen);
				BookScreen.resume();
				return;
			}
			bookId = null;
		}
		display.setCurrent(menuList);
		// Book 0 is passed to PageImages.open as "0." when it has a "0.0" entry but no "0.file"
		// entry; otherwise null is passed, also after a failed reopen.
		if (getProp("0.0") != null && getProp("0.file") == null) {
			bookId = "0.";
		}
		PageImages.open(bookId);
	}

	/**
	 * Returns the full key of the first line whose key starts with propName, taken from after the
	 * newline up to the next '='. With "\nas_verb.3=item.85\n", getPropValue("as_verb") gives
	 * "as_verb.3"; when nothing matches it returns null.
	 */
	public static String getPropValue(final String propName) {
		String rc = null;
		String prop = "\n" + propName;
		int pos;
		if ((pos = props.indexOf(prop)) >= 0) {
			int p1;
			if ((p1 = props.indexOf('=', pos)) > -1) {
				rc = props.substring(pos + 1, p1);
			}
		}
		return rc;
	}

	/**
	 * Acts on every line whose key starts with propName. A null value removes the line from its
	 * leading newline up to the next one; otherwise only the matched prefix is replaced, so
	 * replaceProp("as_verb", "x") turns "as_verb.3=item.85" into "x.3=item.85".
	 */
	public static void replaceProp(String propName, String value) {
		int pos = 0;
		String prop = "\n" + propName;
		while ((pos = props.indexOf(prop, pos)) > -1) {
			int lp = props.indexOf('\n', pos + 1);
			if (value == null) {
				props = props.substring(0, pos) + props.substring(lp);
			} else {
				props = props.substring(0, pos + 1) + value + props.substring(pos + prop.length());
				// Step past the newline so the search resumes after the line just rewritten; after
				// a removal pos stays put so the line that moved into place is tested.
				++pos;
			}
		}
	}

	/**
	 * The refresh command is shown only in mode 2, and scrolling restarts from the top on every
	 * mode change.
	 */
	public static void setMode(int m) {
		display.setCurrent(menuList);
		BookReaderMidlet.mode = m;
		scrollPos = 0;
		if (m == 2) {
			menuList.addCommand(refreshCommand);
		} else {
			menuList.removeCommand(refreshCommand);
		}
	}

	public final void pauseApp() {
		if (props == null) {
			return;
		}

		// The open book's position is stored under its id plus "pos" before anything is released.
		if (screen != null && screen.bookId != null) {
			setProp(screen.bookId + "pos", screen.posText);
		}

		if (getProp("noreset") != null) {
			saveProps(false);
			return;
		}
		// Without "noreset", screens, display and icons are dropped to free memory; clearing
		// menuList makes the next startApp rebuild them.
		menuList = null;
		if (screen != null) {
			screen.cover = null;
			screen = null;
			display.setCurrent(menuList);
			System.gc();
		}

		saveProps(false);
		display = null;
		iconHalf = iconFull = iconEmpty = waitIcon = null;
	}

	/**
	 * destroyApp(true) makes saveProps rethrow save errors; the alert then stays up and
	 * notifyDestroyed is not reached, so the MIDlet keeps running.
	 */
	public static void quit() {
		try {
			BookReaderMidlet.instance.destroyApp(true);
			BookReaderMidlet.instance.notifyDestroyed();
		} catch (Exception ex) {
			Alert alert = new Alert("error saving props", ex.toString(), null, AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			display.setCurrent(alert);
		}
	}

	public final void destroyApp(final boolean unconditional) {
		if (props != null && screen != null && screen.bookId != null) {
			setProp(screen.bookId + "pos", screen.posText);
		}
		saveProps(true);
	}

	public static void setListItem(int i, String text, Image icon) {
		if (i >= menuList.size()) {
			menuList.append(text, icon);
		} else {
			menuList.set(i, text, icon);
		}
	}

	/**
	 * Returns 0 when the entry has no ".pos" key, 1 when ".maxpos" is below the span ".to" minus
	 * ".from", and 2 otherwise; missing numbers count as 0. With from=100, to=600 and maxpos=300,
	 * 300 < 500 gives 1.
	 */
	public static int getPageState(final String fileId) {
		int rc = 0;
		if (getProp(fileId + ".pos") == null) {
			rc = 0;
		} else if (getIntProp(fileId + ".maxpos", 0) < getIntProp(fileId + ".to", 0) - getIntProp(fileId + ".from", 0)) {
			rc = 1;
		} else {
			rc = 2;
		}
		return rc;
	}

	/**
	 * Lists entries 0, 1, 2 and so on until an index has no ".label" key, reusing existing rows
	 * and deleting leftover rows at the end.
	 */
	public static void showBookList(boolean jarBooksOnly, final String label) {
		PageImages.clear();
		String name;
		int count = 0, state;
		Image icon;

		menuList.setTitle(Strings.bookListTitle);
		for (int i = 0; (name = getProp(Integer.toString(i) + ".label")) != null; ++i) {
			state = getPageState(Integer.toString(i));
			icon = null;
			if (getProp(Integer.toString(i) + ".file") != null) {
				// In the jar-only listing, the first entry that has a ".file" key ends the list.
				if (jarBooksOnly) {
					break;
				}
				icon = PageImages.iconFor(state);
			}
			if (icon == null) {
				// Entries without a page-image icon get the bundled icon for their state; the row
				// whose index plus "." equals label is selected.
				icon = state == 0 ? iconEmpty : state == 1 ? iconHalf : iconFull;
			}
			setListItem(count, name, icon);
			if (label != null && label.equals(Integer.toString(i) + ".")) {
				menuList.setSelectedIndex(count, true);
			}
			++count;
		}

		while (count < menuList.size()) {
			menuList.delete(count);
		}
	}

	/**
	 * Keys bookId+"0", bookId+"1" and so on are read until one is missing; the text after the
	 * first ':' becomes the row label, so "12:Intro" shows as "Intro".
	 */
	public static void showTocList(final String bookId) {
		int count = 0, n;
		String name, label;

		menuList.setTitle(Strings.tocTitle);
		while ((label = getProp(bookId + count)) != null) {
			if ((n = label.indexOf(":")) > -1) {
				name = label.substring(n + 1);
			} else {
				name = label;
			}
			setListItem(count, name, iconEmpty);
			count++;
		}

		while (count < menuList.size()) {
			menuList.delete(count);
		}
	}

	public static void setIntProp(String propertyName, int i) {
		setProp(propertyName, Integer.toString(i));
	}

	/**
	 * A new key is appended as "name=value\n", which relies on props already ending with a
	 * newline; an existing key has the text between '=' and the next newline replaced. With props
	 * "\na=1\n", setProp("a", "2") finds lp 0 and ns 4 and yields "\na=2\n". A null value removes
	 * the line, or does nothing for an absent key.
	 */
	public static void setProp(String propertyName, String value) {
		int lp;
		String prop = "\n" + propertyName + '=';
		if ((lp = props.indexOf(prop)) == -1) {
			if (value != null) {
				props += prop.substring(1) + value + '\n';
			}
		} else {
			// the literal "t" on an existing entry removes it
			if (value == "t") {
				value = null;
			}
			int ns = props.indexOf("\n", lp + 1);
			if (value == null) {
				props = props.substring(0, lp) + props.substring(ns);
			} else {
				props = props.substring(0, lp + prop.length()) + value + props.substring(ns);
			}
		}
	}

	public static int getIntProp(String propertyName, int def) {
		return parseIntOr(getProp(propertyName), def);
	}

	/**
	 * Null, empty and non-numeric text all fall back to def.
	 */
	private static int parseIntOr(String text, int def) {
		if (text == null || "".equals(text)) {
			return def;
		}
		try {
			return Integer.parseInt(text);
		} catch (Exception ex) {
			return def;
		}
	}

	public static String getProp(String propertyName) {
		String rc = null;

		// The leading newline and the '=' make this an exact key match: "pos" matches neither
		// "3.pos=" nor "position=". The value ends at the following newline.
		String prop = "\n" + propertyName + "=";
		int pos;
		if ((pos = props.indexOf(prop)) != -1) {
			int sp = pos + prop.length();
			int ep = props.indexOf("\n", sp);
			rc = props.substring(sp, ep);
		}
		return rc;
	}

	public static void saveProps(final boolean isDestroy) {
		// When the cache is enabled and isDestroy is set, the cache is closed here, so the second
		// save(true) below returns at once because its store is already null.
		if (FileCache.enabled) {
			FileCache.instance.save(isDestroy);
		}
		try {
			if (propStore != null) {
				// A null props deletes both the file cache and the "strprops" store instead of
				// writing.
				if (props == null) {
					FileCache.instance.delete();
					// Clearing the field in finally drops the reference even when closing throws.
					try {
						propStore.closeRecordStore();
					} finally {
						propStore = null;
					}
					RecordStore.deleteRecordStore("strprops");
				} else {
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					DataOutputStream out = new DataOutputStream(os);
					// The whole settings string goes into one record through writeUTF, whose
					// encoded form is limited to 65535 bytes; record 1 is created on the first
					// save and overwritten after that.
					out.writeUTF(props);
					byte[] data = os.toByteArray();
					if (propStore.getNumRecords() == 0) {
						propStore.addRecord(data, 0, data.length);
					} else {
						propStore.setRecord(1, data, 0, data.length);
					}
					if (isDestroy) {
						FileCache.instance.save(true);
						try {
							propStore.closeRecordStore();
						} finally {
							propStore = null;
						}
					}
				}
			}
		} catch (Exception ex) {
			// quit shows what stopped the save
			if (isDestroy) {
				throw new RuntimeException(ex.toString());
			}
		}
	}

	/**
	 * A missing resource gives a null stream and a NullPointerException on the first read, which
	 * the constructor and startApp absorb in their catch blocks. With isProp set, carriage returns
	 * are dropped, so CRLF lines become LF lines.
	 */
	private char[] readResource(String resName, boolean isProp) throws IOException {
		StringBuffer sb = new StringBuffer();
		InputStream in = getClass().getResourceAsStream(resName);

		// skip the two-byte byte order mark, then read big-endian 16-bit chars
		in.read();
		in.read();
		int ch, ch0;
		while ((ch0 = in.read()) >= 0) {
			ch = (char) (ch0 << 8 | in.read());
			if (isProp && ch == '\r') {
				continue;
			}
			sb.append((char) ch);
		}
		in.close();

		return sb.toString().toCharArray();
	}

	public static Image loadImage(String name) {
			return createImage(name);
	}

	/**
	 * Returns null for a missing or undecodable image instead of throwing.
	 */
	public static Image createImage(final String name) {
		try {
			return Image.createImage(name);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Compares each item's fully qualified runtime class name with className and returns the first
	 * matching index, or -1.
	 */
	public static int indexOfForm(Form form, String className) {
		int rc = -1;
		for (int i = 0; i < form.size(); ++i) {
			if (form.get(i).getClass().getName().equals(className)) {
				rc = i;
				break;
			}
		}
		return rc;
	}

}
