/*
 * Drives the reading screen through MidletRunner. The books are written into the library and the
 * MIDlet is started once; each test then opens books, presses keys and chooses menu commands or
 * list entries, and checks PageView fields and stored properties. All tests share that one running
 * MIDlet and its properties.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class BookTest {
	@BeforeClass
	public static void start() throws Exception {
		MidletRunner.write("u16.txt", MidletRunner.utf16("Hello\nworld\n"));
		MidletRunner.write("gone.txt", "gone".getBytes());
		MidletRunner.write("first.txt", MidletRunner.lines(300));
		MidletRunner.write("second.txt", MidletRunner.lines(10));
		MidletRunner.write("story.txt", MidletRunner.lines(300));
		// Contents for story.txt: entry 1 places Middle at position 1800, which the contents test
		// expects after choosing it.
		MidletRunner.write("story.props", MidletRunner.utf16(".label=Story\n.0=0:Start\n.1=1800:Middle\n.total=2700\n"));
		MidletRunner.write("font.txt", MidletRunner.lines(300));
		MidletRunner.write("notes.txt", MidletRunner.lines(3));
		MidletRunner.start();
	}

	@Test
	public void openBookReadsUnicodeAndRefusesWhatItCannotRead() throws Exception {
		PageView view = MidletRunner.open("u16.txt");
		assertTrue(view.reader.isUnicode && view.renderer.wide);
		// The FF FE mark makes the book UTF-16, so the page starts at 2, just past the mark.
		assertEquals(2, view.pagePosition);
		assertEquals(view.bookId, BookReaderMidlet.getProperty("lasttext"));

		// Book 99 has no label, so nothing opens.
		assertNull(view.openBook("99."));
		String id = MidletRunner.open("gone.txt").bookId;
		MidletRunner.open("u16.txt");
		new java.io.File(MidletRunner.libraryRoot, "gone.txt").delete();
		// The deleted file cannot be read, so openBook fails and keeps the UTF-16 reader it had.
		assertNull(view.openBook(id));
		assertTrue(view.reader.isUnicode);
	}

	@Test
	public void libraryOpensABookAtItsSavedPosition() throws Exception {
		PageView view = MidletRunner.open("first.txt");
		String first = view.bookId;
		MidletRunner.key(Canvas.KEY_NUM9);
		int position = view.pagePosition;
		// Opening another book saves the first book's position under its id.
		MidletRunner.open("second.txt");

		MidletRunner.menu("Library");
		assertTrue(MidletRunner.waitForList("Library").containsAll(Arrays.asList("first", "second")));
		MidletRunner.select("first");
		assertEquals(first, view.bookId);
		// Choosing the first book in the library reopens it at that saved position.
		assertEquals(position, view.pagePosition);
	}

	@Test
	public void contentsJumpToTheirEntriesAndBackReturnsToThePage() throws Exception {
		PageView view = MidletRunner.open("story.txt");
		assertEquals("Story", BookReaderMidlet.getProperty(view.bookId + "label"));

		MidletRunner.menu("Contents");
		assertEquals(Arrays.asList("Start", "Middle"), MidletRunner.waitForList("Contents"));
		MidletRunner.select("Middle");
		MidletRunner.waitFor(() -> MidletRunner.current() == view);
		assertEquals(1800, view.pagePosition);

		MidletRunner.menu("Contents");
		MidletRunner.waitForList("Contents");
		// Back on the contents list returns to the page without moving it.
		MidletRunner.command(BookReaderMidlet.backCommand, BookReaderMidlet.contentsList);
		MidletRunner.waitFor(() -> MidletRunner.current() == view);
		assertEquals(1800, view.pagePosition);
	}

	@Test
	public void fontCommandSwitchesToTheNextFontAndLaysThePageOutAgain() throws Exception {
		BookReaderMidlet.setIntProperty("fontnum", 2);
		BookReaderMidlet.setIntProperty("f_size.1", Font.SIZE_LARGE);
		PageView view = MidletRunner.open("font.txt");
		MidletRunner.key(Canvas.KEY_NUM9);
		int mediumPage = view.pagePosition;
		MidletRunner.key(Canvas.KEY_NUM3);

		MidletRunner.menu("Font");
		assertEquals(1, view.renderer.fontIndex);
		assertEquals(Font.SIZE_LARGE, view.renderer.font.getSize());
		MidletRunner.key(Canvas.KEY_NUM9);
		// The large font fits less text on a page, so one page forward ends earlier.
		assertTrue(view.pagePosition < mediumPage);
		MidletRunner.key(Canvas.KEY_NUM3);

		BookReaderMidlet.setIntProperty("f_intlin.0", 4);
		MidletRunner.menu("Font");
		assertEquals(0, view.renderer.fontIndex);
		int height = view.renderer.textHeight;
		MidletRunner.key(Canvas.KEY_NUM9);
		int spacedPage = view.pagePosition;
		MidletRunner.key(Canvas.KEY_NUM3);
		MidletRunner.menu("Font");
		MidletRunner.menu("Font");
		// Two switches bring font 0 back with the same line height and page break it had after
		// f_intlin.0 was set.
		assertEquals(height, view.renderer.textHeight);
		MidletRunner.key(Canvas.KEY_NUM9);
		assertEquals(spacedPage, view.pagePosition);

		// font 2 of the tests has no glyph image: the system font draws it
		BookReaderMidlet.setIntProperty("fontnum", 3);
		MidletRunner.menu("Font");
		MidletRunner.menu("Font");
		// With three fonts, two switches from font 0 reach font 2.
		assertEquals(2, view.renderer.fontIndex);
		assertEquals(Font.SIZE_SMALL, view.renderer.font.getSize());
	}

	@Test
	public void filesCommandShowsTheOpenBooksFolder() throws Exception {
		PageView view = MidletRunner.open("notes.txt");
		String[] labels = new String[view.menuCommands.length];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = view.menuCommands[i].getLabel();
		}
		// The menu holds these six items in this order; the page turns are not among them.
		assertEquals(Arrays.asList("Contents", "Library", "Files", "Font", "Remove missing books", "Exit"),
			Arrays.asList(labels));

		BookReaderMidlet.display.setCurrent(view);
		MidletRunner.menu("Files");
		MidletRunner.waitForList("e/");
		// Files opens the library root with the open book's file selected.
		assertEquals("notes.txt", BookReaderMidlet.contentsList.getString(
			BookReaderMidlet.contentsList.getSelectedIndex()));
	}
}
