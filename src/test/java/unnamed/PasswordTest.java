/*
 * Starts the MIDlet with a saved pwd property and checks that its password prompt holds back the
 * file browser until the matching text is entered, through a wrong entry and a repeated one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class PasswordTest {
	/**
	 * Waits for a TextBox other than the given one, so each rejected entry must bring up a new
	 * prompt object; null accepts any TextBox.
	 */
	static TextBox waitForPrompt(TextBox before) throws Exception {
		MidletRunner.waitFor(() -> MidletRunner.current() instanceof TextBox && MidletRunner.current() != before);
		return (TextBox) MidletRunner.current();
	}

	@Test
	public void onlyTheRightPasswordLeadsToTheStartScreen() throws Exception {
		BookReaderMidlet.properties = "\npwd=secret\n";
		MidletRunner.write("a.txt", "a".getBytes());
		BookReaderMidlet midlet = MidletRunner.start();
		TextBox prompt = waitForPrompt(null);
		assertEquals("Password", prompt.getTitle());
		assertTrue(FileManager.currentPath == null);

		prompt.setString("wrong");
		MidletRunner.command(BookReaderMidlet.okCommand, prompt);
		prompt = waitForPrompt(prompt);
		MidletRunner.command(BookReaderMidlet.okCommand, prompt);
		prompt = waitForPrompt(prompt);
		prompt.setString("secret");
		MidletRunner.command(BookReaderMidlet.okCommand, prompt);
		assertEquals(Arrays.asList("..", "a.txt"), MidletRunner.waitForList("e/"));
	}
}
