/*
 * Tests the file list and the book entries made for plain files. It covers listing order, icons
 * and the fs_txtonly filter, the alert for an unreadable folder, the properties of an opened text
 * file, the fs_charreplace read option, and removing books whose files are gone. The library is
 * written and the MIDlet started once for all tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;

public class FilesTest {
	@BeforeClass
	public static void start() throws Exception {
		MidletRunner.write("docs/inner.txt", "inner".getBytes());
		MidletRunner.write("gone/x.txt", "x".getBytes());
		MidletRunner.write("read.txt", MidletRunner.lines(300));
		MidletRunner.write("b.fb2", "<FictionBook/>".getBytes());
		MidletRunner.write("c.doc", "doc".getBytes());
		MidletRunner.write("xs.txt", "xxxx".getBytes());
		MidletRunner.write("xs16.txt", MidletRunner.utf16("xx"));
		for (String name : new String[] {"r1", "r2", "r3"}) {
			MidletRunner.write(name + ".txt", name.getBytes());
		}
		MidletRunner.start();
	}

	static int indexOf(String item) {
		for (int i = 0; i < BookReaderMidlet.contentsList.size(); i++) {
			if (BookReaderMidlet.contentsList.getString(i).equals(item)) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void browseListsFoldersFirstWithIconsAndHidesOtherFilesWithTxtonly() throws Exception {
		MidletRunner.open("read.txt");
		List<String> items = MidletRunner.browse(null);
		// The list starts with .. followed by the folders.
		assertEquals(Arrays.asList("..", "docs/", "gone/"), items.subList(0, 3));
		assertTrue(items.containsAll(Arrays.asList("b.fb2", "c.doc", "read.txt", "r1.txt")));
		assertSame(FileManager.getIcon(1), BookReaderMidlet.contentsList.getImage(indexOf("read.txt")));
		// read.txt, just opened, has icon 1; r1.txt has icon 0.
		assertSame(FileManager.getIcon(0), BookReaderMidlet.contentsList.getImage(indexOf("r1.txt")));

		MidletRunner.select("docs/");
		assertEquals(Arrays.asList("..", "inner.txt"), MidletRunner.waitForList("e/docs/"));
		MidletRunner.select("..");
		MidletRunner.waitForList("e/");
		// Going up selects the folder just left.
		assertEquals("docs/", BookReaderMidlet.contentsList.getString(BookReaderMidlet.contentsList.getSelectedIndex()));

		BookReaderMidlet.setProperty("fs_txtonly", "t");
		items = MidletRunner.browse(null);
		BookReaderMidlet.setProperty("fs_txtonly", null);
		assertTrue(items.contains("b.fb2"));
		// fs_txtonly hides c.doc but keeps the FB2 file.
		assertFalse(items.contains("c.doc"));
	}

	@Test
	public void anUnreadableFolderShowsTheErrorAlert() throws Exception {
		MidletRunner.browse(null);
		new File(MidletRunner.libraryRoot, "gone/x.txt").delete();
		new File(MidletRunner.libraryRoot, "gone").delete();
		// MicroEmulator shows an alert at once but queues the "Loading..." form that FileManager
		// sets before it, so that form can come after the alert: choose the folder again then
		Displayable shown = null;
		for (int tries = 0; tries < 10 && !(shown instanceof Alert); tries++) {
			BookReaderMidlet.display.setCurrent(BookReaderMidlet.contentsList);
			MidletRunner.select("gone/");
			MidletRunner.waitFor(() -> MidletRunner.current() instanceof Alert
				|| !MidletRunner.busy() && "Loading...".equals(MidletRunner.current().getTitle()));
			shown = MidletRunner.current();
		}
		assertEquals("FM.fillDirectoryView", shown.getTitle());
	}

	@Test
	public void aTextFileGetsItsBookEntryAndCharreplaceChangesEightBitTextsOnly() throws Exception {
		PageView view = MidletRunner.open("xs.txt");
		String id = view.bookId;
		assertEquals("xs", BookReaderMidlet.getProperty(id + "label"));
		assertEquals("4", BookReaderMidlet.getProperty(id + "total"));
		assertEquals("4", BookReaderMidlet.getProperty(id + "to"));
		// A four-byte file gets its name as label, 4 as total and to, and entry 0 at offset 0
		// titled -.
		assertEquals("0:-", BookReaderMidlet.getProperty(id + "0"));
		// file.e/xs.txt maps the path to the book number without its dot.
		assertEquals(id, BookReaderMidlet.getProperty("file.e/xs.txt") + ".");

		BookReaderMidlet.setProperty("fs_charreplace", "t");
		byte[] text = new byte[4];
		view.reader.read(text, 0, 4);
		// With fs_charreplace, an eight-bit read turns every x into y.
		assertEquals("yyyy", new String(text));
		MidletRunner.open("xs16.txt");
		view.reader.read(text, 0, 4);
		BookReaderMidlet.setProperty("fs_charreplace", null);
		// In the UTF-16 book, byte 2, the first x after the mark, is left as read.
		assertEquals('x', text[2]);
	}

	@Test
	public void removeMissingBooksDropsThemAndMovesTheLaterOnesDown() throws Exception {
		MidletRunner.open("r1.txt");
		MidletRunner.open("r2.txt");
		PageView view = MidletRunner.open("r3.txt");
		// r2's number is taken as one below r3's, since the three were opened in a row.
		int r2 = Integer.parseInt(view.bookId.substring(0, view.bookId.length() - 1)) - 1;
		new File(MidletRunner.libraryRoot, "r2.txt").delete();

		MidletRunner.menu("Remove missing books");
		List<String> library = MidletRunner.waitForList("Library");
		assertTrue(library.containsAll(Arrays.asList("r1", "r3")));
		assertFalse(library.contains("r2"));
		// The open book r3 moves down to r2's number, and lasttext and its file entry follow.
		assertEquals(r2 + ".", view.bookId);
		assertEquals(view.bookId, BookReaderMidlet.getProperty("lasttext"));
		assertEquals("r3", BookReaderMidlet.getProperty(view.bookId + "label"));
		assertEquals(Integer.toString(r2), BookReaderMidlet.getProperty("file.e/r3.txt"));
	}
}
