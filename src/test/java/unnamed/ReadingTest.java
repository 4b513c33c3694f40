/*
 * Drives the reading screen by key codes on books of 9-byte numbered lines and checks page
 * positions, the saved furthest position, the progress state and that a page is drawn.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ReadingTest {
	static String lineAt(PageView view, int pos) {
		byte[] text = new byte[8];
		view.reader.read(text, pos, 8);
		return new String(text);
	}

	@Test
	public void keysTurnPagesAndReadingRaisesMaxpos() throws Exception {
		MidletRunner.write("lines.txt", MidletRunner.lines(400));
		MidletRunner.write("short.txt", MidletRunner.lines(3));
		MidletRunner.write("long.txt", MidletRunner.lines(1000));
		MidletRunner.start();
		MidletRunner.waitForList("e/");
		MidletRunner.select("lines.txt");
		PageView view = BookReaderMidlet.midlet.pageView;
		MidletRunner.waitFor(() -> MidletRunner.current() == view);
		assertEquals(0, view.pagePosition);

		MidletRunner.key(Canvas.KEY_NUM9);
		int lines = view.pagePosition / 9;
		assertTrue(lines > 3);
		assertEquals(lines * 9, view.pagePosition);
		MidletRunner.key(view.getKeyCode(Canvas.DOWN));
		MidletRunner.key(view.getKeyCode(Canvas.RIGHT));
		assertEquals(String.format("line %03d", 3 * lines), lineAt(view, view.pagePosition));
		assertEquals(4 * lines * 9, BookReaderMidlet.getIntProperty(view.bookId + "maxpos", 0));

		MidletRunner.key(view.getKeyCode(Canvas.UP));
		assertEquals(String.format("line %03d", 2 * lines), lineAt(view, view.pagePosition));
		MidletRunner.key(Canvas.KEY_NUM3);
		assertEquals(String.format("line %03d", lines), lineAt(view, view.pagePosition));

		// The progress key is the book id without its last character; state 1 is expected midway
		// through, 2 once the book is finished.
		assertEquals(1, BookReaderMidlet.getProgressState(view.bookId.substring(0, view.bookId.length() - 1)));

		Image page = Image.createImage(view.getWidth(), view.getHeight());
		view.paint(page.getGraphics());
		int[] row = new int[view.getWidth()];
		int dark = 0;
		for (int y = 0; y < view.getHeight(); y++) {
			page.getRGB(row, 0, row.length, 0, y, row.length, 1);
			for (int x = 0; x < row.length; x++) {
				// Counts black pixels, masking out the alpha byte.
				dark += (row[x] & 0xFFFFFF) == 0 ? 1 : 0;
			}
		}
		assertTrue("the page is drawn", dark > 100);

		// forward on the last page: the book is finished
		MidletRunner.open("short.txt");
		MidletRunner.key(Canvas.KEY_NUM9);
		assertEquals(2, BookReaderMidlet.getProgressState(view.bookId.substring(0, view.bookId.length() - 1)));

		// a book that shrank below its saved position turns to an empty page
		String id = MidletRunner.open("long.txt").bookId;
		MidletRunner.open("short.txt");
		BookReaderMidlet.setIntProperty(id + "pos", 8001);
		MidletRunner.write("long.txt", MidletRunner.lines(3));
		MidletRunner.open("long.txt");
		MidletRunner.key(Canvas.KEY_NUM9);
		assertEquals(8001, view.pagePosition);
	}
}
