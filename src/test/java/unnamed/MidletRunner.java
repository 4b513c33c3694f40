package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator in-process, on a file system of the test's own. */
public final class MidletRunner {
	/** The library folder: the last file root, e/, in a home folder of this run. */
	public static final File libraryRoot;

	static {
		try {
			File home = Files.createTempDirectory("bookreader").toFile();
			System.setProperty("user.home", home.getPath());
			libraryRoot = new File(home, ".microemulator/filesystem/e");
			libraryRoot.mkdirs();
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static BookReaderMidlet start() throws Exception {
		Headless.main(new String[] {"--impl", "org.microemu.cldc.file.FileSystem",
			"--appclassloader", "system", "unnamed.BookReaderMidlet"});
		waitFor(() -> BookReaderMidlet.midlet != null && BookReaderMidlet.contentsList != null);
		return BookReaderMidlet.midlet;
	}

	public static File write(String path, byte[] data) throws IOException {
		File file = new File(libraryRoot, path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return file;
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the screen");
			}
			Thread.sleep(20);
		}
	}

	/** Waits for the list to be shown with the title and returns its items. */
	public static java.util.List<String> waitForList(String title) throws Exception {
		waitFor(() -> current() == BookReaderMidlet.contentsList && title.equals(current().getTitle()));
		List list = BookReaderMidlet.contentsList;
		java.util.List<String> items = new java.util.ArrayList<String>();
		for (int i = 0; i < list.size(); i++) {
			items.add(list.getString(i));
		}
		return items;
	}

	/** Chooses the item in the MIDlet's list, as the phone's select key does. */
	public static void select(String item) throws Exception {
		List list = BookReaderMidlet.contentsList;
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(item)) {
				list.setSelectedIndex(i, true);
				BookReaderMidlet.midlet.pageView.commandAction(List.SELECT_COMMAND, list);
				return;
			}
		}
		throw new AssertionError(item + " is not listed");
	}

	public static Displayable current() {
		return BookReaderMidlet.display.getCurrent();
	}
}
