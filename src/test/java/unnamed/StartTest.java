/*
 * Starts on a library with one folder and two files and checks the first listing; only the entries
 * after the parent and the folder are sorted, so those two must come first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class StartTest {
	@Test
	public void startShowsTheLibraryFolder() throws Exception {
		MidletRunner.write("books/x.txt", "x".getBytes());
		MidletRunner.write("b.txt", "b".getBytes());
		MidletRunner.write("a.txt", "a".getBytes());
		MidletRunner.start();
		List<String> items = MidletRunner.waitForList("e/");
		Collections.sort(items.subList(2, items.size()));
		assertEquals(Arrays.asList("..", "books/", "a.txt", "b.txt"), items);
	}
}
