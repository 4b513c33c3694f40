/*
 * Tests FB2 conversion through the file list. fb2 builds a book with chapter titles and
 * paragraphs, options opens the conversion form for a file, and ok confirms the form and waits for
 * the page view. The tests check the text written beside the source, its encoding, contents
 * entries pointing at chapter titles, the progress gauge, the option properties that preselect
 * choices, and cancelling. decode checks the converter's reader against short reads.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

import org.junit.BeforeClass;
import org.junit.Test;

public class Fb2Test {
	static String fb2(String encoding, int sections, int paragraphs) {
		StringBuilder book = new StringBuilder("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n"
			+ "<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\">\n"
			+ "<description><title-info><book-title>Повесть</book-title></title-info></description>\n"
			+ "<body><title><p>Повесть</p></title>\n");
		for (int s = 1; s <= sections; s++) {
			book.append("<section><title><p>Глава ").append(s).append("</p></title>\n");
			for (int p = 1; p <= paragraphs; p++) {
				// The double space in each paragraph is expected back as a single space, as the
				// count of single-spaced phrases shows.
				book.append("<p>Абзац ").append(p).append(" главы ").append(s).append(", текст  по-русски.</p>\n");
			}
			book.append("</section>\n");
		}
		return book.append("</body>\n<binary id=\"cover\">AAAA</binary>\n</FictionBook>\n").toString();
	}

	@BeforeClass
	public static void start() throws Exception {
		MidletRunner.write("utf8.fb2", fb2("utf-8", 3, 80).getBytes("UTF-8"));
		MidletRunner.write("local.fb2", fb2("utf-8", 2, 3).getBytes("UTF-8"));
		MidletRunner.write("cp1251.fb2", fb2("windows-1251", 2, 3).getBytes("windows-1251"));
		MidletRunner.write("big.fb2", fb2("utf-8", 200, 200).getBytes("UTF-8"));
		MidletRunner.start();
	}

	static Form options(String name) throws Exception {
		MidletRunner.browse(null);
		MidletRunner.select(name);
		MidletRunner.waitFor(() -> MidletRunner.current() instanceof Form
			&& "FB2 conversion".equals(MidletRunner.current().getTitle()));
		return (Form) MidletRunner.current();
	}

	static PageView ok(Form form) throws Exception {
		// Sends OK on the event thread, then waits until the page view is shown and the runner is
		// idle.
		MidletRunner.onEventThread(() -> FileManager.instance.commandAction(BookReaderMidlet.okCommand, form));
		PageView view = BookReaderMidlet.midlet.pageView;
		MidletRunner.waitFor(() -> MidletRunner.current() == view && !MidletRunner.busy());
		return view;
	}

	/** Decodes the bytes as the converter reads them, from a stream that hands on 101 bytes a read after the first. */
	static String decode(byte[] bytes) throws Exception {
		EncodingReader reader = new EncodingReader(new java.io.ByteArrayInputStream(bytes) {
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, pos == 0 ? len : Math.min(len, 101));
			}
		}, 0);
		StringBuilder text = new StringBuilder();
		for (int c; (c = reader.read()) >= 0;) {
			text.append((char) c);
		}
		return text.toString();
	}

	static byte[] read(String name) throws Exception {
		return Files.readAllBytes(new File(MidletRunner.libraryRoot, name).toPath());
	}

	@Test
	public void utf8BookConvertsToUnicodeWithItsContentsAndOpens() throws Exception {
		Form form = options("utf8.fb2");
		ChoiceGroup choices = (ChoiceGroup) form.get(0);
		assertEquals(Arrays.asList("Delete the source", "UTF-8 to code page", "UTF-16 to code page"),
			Arrays.asList(choices.getString(0), choices.getString(1), choices.getString(2)));
		// All three options start unchecked when no option property is set.
		assertFalse(choices.isSelected(0) || choices.isSelected(1) || choices.isSelected(2));
		PageView view = ok(form);
		Gauge gauge = (Gauge) form.get(0);
		assertEquals(read("utf8.fb2").length, gauge.getMaxValue());
		// After OK, the form's first item is a gauge counted in source bytes, which is full when
		// conversion ends.
		assertEquals(gauge.getMaxValue(), gauge.getValue());

		byte[] text = read("utf8.txt");
		assertTrue(read("utf8.fb2").length > 10000 && view.reader.isUnicode);
		String book = new String(text, "UTF-16LE");
		// split with limit -1 gives one piece more than there are matches; 3 chapters of 80
		// paragraphs give 240.
		assertEquals(240, book.split("текст по-русски", -1).length - 1);
		assertEquals("Повесть", BookReaderMidlet.getProperty(view.bookId + "label"));
		// total holds the converted text's length in bytes.
		assertEquals(Integer.toString(text.length), BookReaderMidlet.getProperty(view.bookId + "total"));
		for (int s = 1; s <= 3; s++) {
			String entry = BookReaderMidlet.getProperty(view.bookId + s);
			int offset = Integer.parseInt(entry.substring(0, entry.indexOf(':')));
			assertEquals("Глава " + s, entry.substring(entry.indexOf(':') + 1));
			// Each contents entry is a byte offset into the UTF-16 text where its chapter title
			// begins.
			assertTrue(new String(text, offset, 40, "UTF-16LE").trim().startsWith("Глава " + s));
		}
		MidletRunner.menu("Contents");
		// The book title comes first in the contents list, before the chapters.
		assertEquals(Arrays.asList("Повесть", "Глава 1", "Глава 2", "Глава 3"), MidletRunner.waitForList("Contents"));

		// short reads: a UTF-8 tail carried over a full buffer, UTF-16 split at an odd byte
		String ascii = fb2("utf-8", 3, 80).replaceAll("[^ -~\n]", "x");
		assertEquals(ascii, decode(ascii.getBytes("UTF-8")));
		// Character 0 is the decoded mark, so it is skipped, leaving 6000 characters.
		String cyrillic = book.substring(1, 6001);
		assertEquals(cyrillic, decode(MidletRunner.utf16(cyrillic)));
	}

	@Test
	public void utf8OptionGivesCodePageTextAndDeleteTheSourceRemovesIt() throws Exception {
		BookReaderMidlet.setProperty("fb2_u8local", "t");
		BookReaderMidlet.setProperty("fb2_delsrc", "t");
		Form form = options("local.fb2");
		// The properties are cleared once the form is built; the choices keep the values they set.
		BookReaderMidlet.setProperty("fb2_u8local", null);
		BookReaderMidlet.setProperty("fb2_delsrc", null);
		ChoiceGroup choices = (ChoiceGroup) form.get(0);
		assertTrue(choices.isSelected(0) && choices.isSelected(1) && !choices.isSelected(2));
		PageView view = ok(form);

		assertFalse(new File(MidletRunner.libraryRoot, "local.fb2").exists());
		assertFalse(view.reader.isUnicode);
		// Without UTF-16 the text is eight-bit, here windows-1251, and entry offsets index its
		// bytes.
		String book = new String(read("local.txt"), "windows-1251");
		assertTrue(book.contains("Абзац 3 главы 2, текст по-русски."));
		String entry = BookReaderMidlet.getProperty(view.bookId + "2");
		int offset = Integer.parseInt(entry.substring(0, entry.indexOf(':')));
		assertTrue(book.substring(offset).trim().startsWith("Глава 2"));
	}

	@Test
	public void windows1251BookConvertsWithoutAskingUnderFb2Noask() throws Exception {
		BookReaderMidlet.setProperty("fb2_noask", "t");
		MidletRunner.browse(null);
		MidletRunner.select("cp1251.fb2");
		PageView view = BookReaderMidlet.midlet.pageView;
		MidletRunner.waitFor(() -> BookReaderMidlet.getProperty("file.e/cp1251.txt") != null
			&& MidletRunner.current() == view && !MidletRunner.busy());
		BookReaderMidlet.setProperty("fb2_noask", null);

		assertEquals(BookReaderMidlet.getProperty("file.e/cp1251.txt") + ".", view.bookId);
		assertEquals("Повесть", BookReaderMidlet.getProperty(view.bookId + "label"));
		String book = new String(read("cp1251.txt"), "windows-1251");
		assertTrue(book.contains("Абзац 3 главы 2, текст по-русски."));
	}

	@Test
	public void cancelStopsTheConversionWithTheAbortedAlertAndKeepsTheSource() throws Exception {
		BookReaderMidlet.setProperty("fb2_delsrc", "t");
		Form form = options("big.fb2");
		BookReaderMidlet.setProperty("fb2_delsrc", null);
		MidletRunner.onEventThread(() -> FileManager.instance.commandAction(BookReaderMidlet.okCommand, form));
		// Cancel is sent only once the gauge has moved, so the conversion is under way.
		MidletRunner.waitFor(() -> form.size() == 1 && ((Gauge) form.get(0)).getValue() > 0);
		MidletRunner.onEventThread(() -> FileManager.instance.commandAction(BookReaderMidlet.cancelCommand, form));
		MidletRunner.waitFor(() -> MidletRunner.current() instanceof Alert);
		Alert alert = (Alert) MidletRunner.current();
		assertEquals("FB2 conversion", alert.getTitle());
		assertEquals("Conversion aborted", alert.getString());
		// The source stays even though fb2_delsrc was set when the form was built.
		assertTrue(new File(MidletRunner.libraryRoot, "big.fb2").exists());
		assertTrue(read("big.txt").length < 2 * read("big.fb2").length);
	}
}
