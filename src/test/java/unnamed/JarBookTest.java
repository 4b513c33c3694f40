/*
 * Tests a book packed in the JAR, using the properties a props.ini would give. The start screen
 * lists the book under Books/, the root shows Books/ beside c/ and e/, and choosing the book opens
 * 0. from its resource. Key 9 pages forward through its as_verb mapping, and reopening from the
 * library keeps the page.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class JarBookTest {
	@Test
	public void booksInTheJarOpenFromTheirEntryAndTheLibrary() throws Exception {
		// the properties that a /props.ini beside /0.txt gives
		BookReaderMidlet.properties = "\nas_verb.3=item.78\nas_verb.9=item.77\n"
			+ "0.label=Jar book\n0.0=0:Start\n0.total=2330\n0.from=0\n0.to=2330\n";
		MidletRunner.start();
		assertEquals(Arrays.asList("..", "Jar book"), MidletRunner.waitForList("Books/"));
		MidletRunner.select("..");
		assertEquals(Arrays.asList("Books/", "c/", "e/"), MidletRunner.waitForList("File system"));
		MidletRunner.select("Books/");
		MidletRunner.waitForList("Books/");
		MidletRunner.select("Jar book");

		PageView view = BookReaderMidlet.midlet.pageView;
		MidletRunner.waitFor(() -> MidletRunner.current() == view);
		assertEquals("0.", view.bookId);
		MidletRunner.key(Canvas.KEY_NUM9);
		int position = view.pagePosition;
		byte[] line = new byte[13];
		view.reader.read(line, position, line.length);
		// The reader is asked for file offset position, which equals the page start here because
		// from is 0.
		assertEquals("Packed line ", new String(line, 0, 12));

		MidletRunner.menu("Library");
		MidletRunner.waitForList("Library");
		MidletRunner.select("Jar book");
		assertEquals(position, view.pagePosition);
	}
}
