/*
 * Shows the open book one page at a time. layoutPage wraps lines from a byte position inside a
 * window of the book's bytes and may draw them; pageForward and pageBack move pagePosition; paint
 * adds a progress bar. prepare must run before any layout, because line counts depend on the font
 * and screen metrics it sets. Keys and menu commands go through runItem by item id. commandAction
 * also serves the password box and the MIDlet's shared list, whose meaning depends on
 * BookReaderMidlet.mode.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The reading screen: draws the open book's page through TextRenderer, turns
 * pages, runs the menu texts, and listens to the commands of the MIDlet's list.
 */
public final class PageView extends Canvas implements CommandListener {
	/**
	 * These are set from outside before a PageView is built. menuIndexes gives the item id of each
	 * menu command, and menuOffsets gives where each text id starts in menuData.
	 */
	public static boolean hasMenu;
	public static short[] menuIndexes, menuOffsets;
	public static byte[] menuData;

	// ids of the menu texts in /menu.pck that the reading screen runs
	static final int ITEM_CONTENTS = 70, ITEM_LIBRARY = 71, ITEM_FILES = 72,
		ITEM_FONT = 73, ITEM_REMOVE_MISSING = 74, ITEM_EXIT = 75,
		ITEM_FORWARD = 77, ITEM_BACK = 78;
	/**
	 * BACK_BYTES is how much of the book the window keeps on each side of a position. WINDOW is
	 * the window's size in bytes. BAR_HEIGHT is the pixel height of the progress bar below the
	 * text.
	 */
	private static final int BACK_BYTES = 4096, WINDOW = 12288, BAR_HEIGHT = 4;

	public String bookId;
	public int pagePosition;
	public byte[] text;
	public TextSource reader;
	public Image glyphCache;
	final TextRenderer renderer = new TextRenderer();
	/**
	 * textStart is the position of text[0], and textLength is how many window bytes were read.
	 * from and to bound the shown part of the book and come from the book's properties.
	 */
	private int textStart, textLength, from, to;
	Command[] menuCommands = new Command[0];

	public PageView() {
		renderer.wrapMode = 2;
		if (hasMenu) {
			menuCommands = new Command[menuIndexes.length];
			for (int i = 0; i < menuIndexes.length; i++) {
				addCommand(menuCommands[i] = new Command(getText(menuIndexes[i]), Command.SCREEN, i));
			}
		}
		setCommandListener(this);
	}

	/** Menu text id, 8-bit in /menu.pck, read through the code page. */
	public String getText(int id) {
		int start = menuOffsets[id];
		int end = (id + 1 < menuOffsets.length) ? menuOffsets[id + 1] : menuData.length;
		char[] chars = new char[end - start];
		for (int i = 0; i < chars.length; i++) {
			// The mask turns the signed byte into an index from 0 to 255, so byte -1 reads
			// charMap[255].
			chars[i] = TextRenderer.charMap[menuData[start + i] & 0xFF];
		}
		return new String(chars);
	}

	/** Asks for the password; the right one goes on to the start screen. */
	public void resume() {
		TextBox box = new TextBox(LocaleStrings.PASSWORD, "", 64, TextField.PASSWORD);
		box.addCommand(BookReaderMidlet.okCommand);
		box.setCommandListener(this);
		BookReaderMidlet.display.setCurrent(box);
	}

	public static void restore() {
		BookReaderMidlet.midlet.pageView.repaint();
	}

	/** Opens book id ("N."), at its saved position; its label, or null. */
	public String openBook(String id) {
		// Book properties are keyed by the id with its trailing dot, such as 0.label and 0.file.
		// An id without a label opens nothing.
		String label = BookReaderMidlet.getProperty(id + "label");
		if (label == null) {
			return null;
		}
		TextSource previous = reader;
		reader = new TextSource(BookReaderMidlet.getProperty(id + "file"), id);
		reader.isUnicode = true; // read the byte order mark as it is
		byte[] bom = new byte[2];
		int read = reader.read(bom, 0, 2);
		// If even the first bytes cannot be read, the previous reader is put back and nothing else
		// changes, so the open book stays usable.
		if (read < 0) {
			reader = previous;
			return null;
		}
		if (bookId != null) {
			BookReaderMidlet.setIntProperty(bookId + "pos", pagePosition);
		}
		// Only the little-endian mark FF FE makes the book UTF-16. A one-byte or unmarked file is
		// read as eight-bit text.
		reader.isUnicode = read == 2 && bom[0] == (byte) 0xFF && bom[1] == (byte) 0xFE;
		renderer.wide = reader.isUnicode;
		bookId = id;
		from = BookReaderMidlet.getIntProperty(id + "from", 0);
		to = BookReaderMidlet.getIntProperty(id + "to", 0);
		// The saved position is never allowed before the first text byte, so a UTF-16 book with no
		// saved position starts at 2, past its mark.
		pagePosition = Math.max(BookReaderMidlet.getIntProperty(id + "pos", 0), firstPosition());
		BookReaderMidlet.setProperty("lasttext", id);
		text = null;
		return label;
	}

	private int firstPosition() {
		return from + (reader.isUnicode ? 2 : 0);
	}

	private void prepare() {
		if (renderer.fontIndex < 0) {
			renderer.loadFont(0);
		}
		TextRenderer.initScreen(this);
		TextRenderer.applyRotation();
	}

	/** Keeps the bytes around pos in the window: BACK_BYTES before it, as many after. */
	private void load(int pos) {
		// The window is kept when it holds BACK_BYTES before pos (or already starts at from) and
		// BACK_BYTES after pos (or already reaches to). Otherwise it is read again.
		if (text != null && (pos - BACK_BYTES >= textStart || textStart == from)
				&& (pos + BACK_BYTES <= textStart + textLength || textStart + textLength >= to)) {
			return;
		}
		int start = Math.max(from, pos - BACK_BYTES);
		// A UTF-16 window starts an even number of bytes after from, so no character is split.
		// With from 0 and pos 5001, the start 905 becomes 904.
		start -= reader.isUnicode ? (start - from) & 1 : 0;
		if (text == null) {
			text = new byte[WINDOW];
		}
		textStart = start;
		// Reads at most WINDOW bytes, never past to, from reader offset start - from; a failed
		// read leaves an empty window. Example: from 0, to 20000 and pos 10000 give a window from
		// 5904 to 18192.
		textLength = Math.max(0, reader.read(text, start - from, Math.min(WINDOW, to - start)));
	}

	private int linesPerPage() {
		// Example: a drawHeight of 320 and a textHeight of 20 give (320 - 4) / 20 = 15 lines. At
		// least one line is always laid out.
		return Math.max(1, (TextRenderer.drawHeight - BAR_HEIGHT) / renderer.textHeight);
	}

	/** Lays the page out from pos, drawing it when g is given; where the next page starts. */
	private int layoutPage(int pos, Graphics g) {
		load(pos);
		renderer.setData(text, pos - textStart, textLength, '\n');
		for (int line = 0, lines = linesPerPage(); line < lines; line++) {
			// wrapLine returns the byte length of the next line, or a negative value when the text
			// ends, and moves renderer.pos past that line.
			int length = renderer.wrapLine(TextRenderer.drawWidth);
			if (length < 0) {
				break;
			}
			if (g != null) {
				renderer.drawTextLine(g, length, line * renderer.textHeight,
					TextRenderer.drawWidth, TextRenderer.drawHeight);
			}
		}
		return textStart + renderer.pos;
	}

	private void pageForward() {
		int end = layoutPage(pagePosition, null);
		if (end < to) {
			pagePosition = end;
			// Laying out the new page gives its end, the furthest byte now shown. maxpos keeps the
			// largest such end, counted from from.
			end = layoutPage(pagePosition, null);
		}
		int read = end - from;
		if (read > BookReaderMidlet.getIntProperty(bookId + "maxpos", 0)) {
			BookReaderMidlet.setIntProperty(bookId + "maxpos", read);
		}
	}

	/** Goes to the page that ends where this one starts, laid out from a paragraph start. */
	private void pageBack() {
		load(pagePosition);
		int step = reader.isUnicode ? 2 : 1;
		int start = pagePosition - BACK_BYTES;
		if (start <= firstPosition()) {
			start = firstPosition();
		} else {
			start -= (start - from) % step;
			for (int p = start; p < pagePosition; p += step) {
				// A UTF-16 newline is the byte '\n' followed by a zero high byte. The first
				// newline found ends the search; if none is found, layout starts at the aligned
				// position.
				if (text[p - textStart] == '\n' && (step == 1 || text[p - textStart + 1] == 0)) {
					start = p + step;
					break;
				}
			}
		}
		int lines = linesPerPage(), count = 0;
		int[] starts = new int[lines];
		renderer.setData(text, start - textStart, textLength, '\n');
		while (textStart + renderer.pos < pagePosition) {
			starts[count++ % lines] = textStart + renderer.pos;
			if (renderer.wrapLine(TextRenderer.drawWidth) < 0) {
				break;
			}
		}
		if (count > 0) {
			pagePosition = starts[count < lines ? 0 : count % lines];
		}
	}

	protected void paint(Graphics g) {
		prepare();
		g.setColor(renderer.backColor);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (bookId == null) {
			return;
		}
		g.setColor(renderer.textColor);
		if (renderer.font != null) {
			g.setFont(renderer.font);
		}
		g.translate(TextRenderer.leftOffset, TextRenderer.topOffset);
		layoutPage(pagePosition, g);
		g.translate(-TextRenderer.leftOffset, -TextRenderer.topOffset);
		if (to > from) {
			TextRenderer.drawProgressBar(g, 0, TextRenderer.drawHeight - BAR_HEIGHT,
				TextRenderer.drawWidth, BAR_HEIGHT, pagePosition - from, to - from);
		}
	}

	protected void keyPressed(int keyCode) {
		// A property as_verb.<key character> holding item.N runs item N, so as_verb.9=item.77
		// makes key 9 page forward. The number is parsed after the five characters of "item.".
		String verb = BookReaderMidlet.getProperty("as_verb." + (char) keyCode);
		if (verb != null && verb.startsWith("item.")) {
			runItem(Integer.parseInt(verb.substring(5)));
			return;
		}
		int action = getGameAction(keyCode);
		if (action == DOWN || action == RIGHT || action == FIRE) {
			runItem(ITEM_FORWARD);
		} else if (action == UP || action == LEFT) {
			runItem(ITEM_BACK);
		}
	}

	void runItem(int item) {
		if (item == ITEM_FORWARD || item == ITEM_BACK) {
			if (bookId != null) {
				prepare();
				if (item == ITEM_FORWARD) {
					pageForward();
				} else {
					pageBack();
				}
				repaint();
			}
		} else if (item == ITEM_CONTENTS) {
			BookReaderMidlet.setMode(1);
			BookReaderMidlet.populateFromPrefix(bookId);
		} else if (item == ITEM_LIBRARY) {
			BookReaderMidlet.setMode(0);
			BookReaderMidlet.populateList(false, bookId);
		} else if (item == ITEM_FILES) {
			FileManager.navigate(bookId == null ? null : BookReaderMidlet.getProperty(bookId + "file"));
		} else if (item == ITEM_FONT) {
			renderer.switchFont(1, true);
			repaint();
		} else if (item == ITEM_REMOVE_MISSING) {
			FileManager.removeStaleEntries();
			// Removing books can renumber the ones after them, so the open book's id is read back
			// from lasttext before the library is shown.
			bookId = BookReaderMidlet.getProperty("lasttext");
			runItem(ITEM_LIBRARY);
		} else if (item == ITEM_EXIT) {
			BookReaderMidlet.quit();
		}
	}

	private void show() {
		BookReaderMidlet.display.setCurrent(this);
		repaint();
	}

	public void commandAction(Command c, Displayable d) {
		if (d instanceof TextBox) {
			if (((TextBox) d).getString().equals(BookReaderMidlet.getProperty("pwd"))) {
				BookReaderMidlet.midlet.showStartScreen();
			} else {
				resume();
			}
		} else if (d == this) {
			for (int i = 0; i < menuCommands.length; i++) {
				if (c == menuCommands[i]) {
					runItem(menuIndexes[i]);
				}
			}
		} else if (c == BookReaderMidlet.exitCommand) {
			BookReaderMidlet.quit();
		} else if (c == BookReaderMidlet.backCommand) {
			show();
		} else if (BookReaderMidlet.mode == 2) {
			String id = FileManager.processItem(c);
			if (id != null && (id.length() == 0 || openBook(id + ".") != null)) {
				show();
			}
		} else if (c == List.SELECT_COMMAND || c == BookReaderMidlet.selectCommand) {
			int index = BookReaderMidlet.contentsList.getSelectedIndex();
			if (BookReaderMidlet.mode == 0) {
				if (openBook(index + ".") != null) {
					show();
				}
			} else {
				// Contents entries are stored as offset:title under the book id plus the index.
				// The page jumps to the offset but never before the first text byte, so
				// 1800:Middle goes to 1800.
				String entry = BookReaderMidlet.getProperty(bookId + index);
				if (entry != null) {
					pagePosition = Math.max(firstPosition(),
						Integer.parseInt(entry.substring(0, entry.indexOf(':'))));
					show();
				}
			}
		}
	}
}
