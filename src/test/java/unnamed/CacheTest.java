/*
 * Checks three things: a folder listing is kept across restarts until the refresh command,
 * converting an FB2 book updates the listing, and without the cachefs property every listing reads
 * the folder again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class CacheTest {
	static List<String> shelf() throws Exception {
		List<String> items = MidletRunner.browse("e/shelf/");
		Collections.sort(items);
		return items;
	}

	@Test
	public void aFolderListedOnceIsListedFromTheCacheUntilRefreshed() throws Exception {
		MidletRunner.write("shelf/a.txt", "a".getBytes());
		MidletRunner.start();
		assertEquals(Arrays.asList("..", "a.txt"), shelf());
		MidletRunner.menu("Exit");

		MidletRunner.write("shelf/b.txt", "b".getBytes());
		MidletRunner.write("shelf/c.fb2", Fb2Test.fb2("utf-8", 1, 1).getBytes("UTF-8"));
		MidletRunner.startAgain();
		// After the restart, b.txt and c.fb2 are missing from the list, so the listing came from
		// the cache.
		assertEquals(Arrays.asList("..", "a.txt"), shelf());
		MidletRunner.command(BookReaderMidlet.refreshCommand, BookReaderMidlet.contentsList);
		List<String> items = MidletRunner.waitForList("e/shelf/");
		Collections.sort(items);
		assertEquals(Arrays.asList("..", "a.txt", "b.txt", "c.fb2"), items);

		BookReaderMidlet.setProperty("fb2_noask", "t");
		MidletRunner.select("c.fb2");
		MidletRunner.waitFor(() -> BookReaderMidlet.getProperty("file.e/shelf/c.txt") != null && !MidletRunner.busy());
		// The c.txt and c.props written by the conversion show up without a refresh.
		assertEquals(Arrays.asList("..", "a.txt", "b.txt", "c.fb2", "c.props", "c.txt"), shelf());

		// without cachefs, from the next start on, every listing reads the folder
		BookReaderMidlet.setProperty("cachefs", null);
		MidletRunner.menu("Exit");
		MidletRunner.startAgain();
		MidletRunner.write("shelf/d.txt", "d".getBytes());
		assertTrue(shelf().contains("d.txt"));
		MidletRunner.write("shelf/e.txt", "e".getBytes());
		assertTrue(shelf().contains("e.txt"));
	}
}
