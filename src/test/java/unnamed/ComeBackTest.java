/*
 * Checks that pausing and exiting keep the open book and its page. After a pause with the
 * properties cleared, and again after a restart, a new PageView shows book 0. at the page reached
 * before.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ComeBackTest {
	@Test
	public void pauseAndExitSaveThePositionForTheNextStart() throws Exception {
		MidletRunner.write("lines.txt", MidletRunner.lines(400));
		BookReaderMidlet midlet = MidletRunner.start();
		PageView view = MidletRunner.open("lines.txt");
		MidletRunner.key(Canvas.KEY_NUM9);
		int page2 = view.pagePosition;

		// paused and started again: properties read back from the record store
		midlet.pauseApp();
		// Clearing the properties makes startApp read them back, so the pause must have stored the
		// position.
		BookReaderMidlet.properties = null;
		midlet.startApp();
		PageView again = midlet.pageView;
		assertNotSame(view, again);
		MidletRunner.waitFor(() -> MidletRunner.current() == again);
		assertEquals("0.", again.bookId);
		assertEquals(page2, again.pagePosition);

		MidletRunner.key(Canvas.KEY_NUM9);
		int page3 = again.pagePosition;
		MidletRunner.menu("Exit");
		BookReaderMidlet next = MidletRunner.startAgain();
		MidletRunner.waitFor(() -> MidletRunner.current() == next.pageView);
		assertEquals(page3, next.pageView.pagePosition);
	}
}
