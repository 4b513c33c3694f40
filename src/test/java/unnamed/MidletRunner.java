package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator in-process, on a file system of the test's own. */
public final class MidletRunner {
	/** The library folder: the last file root, e/, in a home folder of this run. */
	public static final File libraryRoot;

	static {
		try {
			// user.home is set before any start so that MicroEmulator's file roots,
			// .microemulator/filesystem/c and e, lie in this run's own folder.
			File home = Files.createTempDirectory("bookreader").toFile();
			System.setProperty("user.home", home.getPath());
			libraryRoot = new File(home, ".microemulator/filesystem/e");
			libraryRoot.mkdirs();
			new File(home, ".microemulator/filesystem/c").mkdirs();
		} catch (IOException e) {
			// A static initialiser cannot throw a checked exception.
			throw new ExceptionInInitializerError(e);
		}
	}

	public static BookReaderMidlet start() throws Exception {
		// Kept so that the wait ends only when a new MIDlet instance has been set.
		BookReaderMidlet previous = BookReaderMidlet.midlet;
		// A file record store, the file system implementation, and the system class loader, so the
		// test and the MIDlet share the same statics.
		Headless.main(new String[] {"--rms", "file", "--impl", "org.microemu.cldc.file.FileSystem",
			"--appclassloader", "system", "unnamed.BookReaderMidlet"});
		waitFor(() -> BookReaderMidlet.midlet != previous && BookReaderMidlet.contentsList != null && !busy());
		return BookReaderMidlet.midlet;
	}

	/** The next start after an exit: a new MIDlet with the statics a new run has. */
	public static BookReaderMidlet startAgain() throws Exception {
		// Reset as a new run would find them. A null properties value makes the MIDlet read them
		// from the record store again.
		BookReaderMidlet.properties = null;
		BookReaderMidlet.contentsList = null;
		FileManager.roots = null;
		return start();
	}

	/** A book of numbered lines, "line 000\n" on. */
	public static byte[] lines(int count) {
		StringBuilder book = new StringBuilder();
		for (int i = 0; i < count; i++) {
			book.append(String.format("line %03d\n", i));
		}
		return book.toString().getBytes();
	}

	/** A UTF-16 text with its byte order mark, as the reader and the converter write them. */
	public static byte[] utf16(String text) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// FF FE is the little-endian byte order mark.
		out.write(new byte[] {(byte) 0xFF, (byte) 0xFE});
		out.write(text.getBytes("UTF-16LE"));
		return out.toByteArray();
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
		// Gives up after 15 s, polling every 20 ms.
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
		// busy() is checked too, so a listing still being filled is not returned early.
		waitFor(() -> current() == BookReaderMidlet.contentsList && title.equals(current().getTitle()) && !busy());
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
				// The item is selected first, because SELECT_COMMAND acts on the selected index.
				list.setSelectedIndex(i, true);
				command(List.SELECT_COMMAND, list);
				return;
			}
		}
		throw new AssertionError(item + " is not listed");
	}

	/** Runs an action on the event thread, where the phone runs commands and keys, and waits for it. */
	public static void onEventThread(Runnable action) throws Exception {
		java.util.concurrent.FutureTask<Object> task = new java.util.concurrent.FutureTask<Object>(action, null);
		BookReaderMidlet.display.callSerially(task);
		// Waits up to 15 s. An exception in the action comes back as an ExecutionException.
		task.get(15, java.util.concurrent.TimeUnit.SECONDS);
	}

	/** A command of the MIDlet's list or reading screen, as the phone hands it to the PageView. */
	public static void command(Command c, Displayable d) throws Exception {
		// Every command is handed to the current PageView, whichever displayable it is for.
		PageView view = BookReaderMidlet.midlet.pageView;
		onEventThread(() -> view.commandAction(c, d));
	}

	public static void key(int keyCode) throws Exception {
		PageView view = BookReaderMidlet.midlet.pageView;
		onEventThread(() -> view.keyPressed(keyCode));
	}

	/** Runs the reading screen's menu command with this label. */
	public static void menu(String label) throws Exception {
		PageView view = BookReaderMidlet.midlet.pageView;
		for (int i = 0; i < view.menuCommands.length; i++) {
			if (view.menuCommands[i].getLabel().equals(label)) {
				command(view.menuCommands[i], view);
				return;
			}
		}
		throw new AssertionError(label + " is not in the menu");
	}

	/** Shows a folder in the file browser (null: the library folder), and waits for its listing. */
	public static java.util.List<String> browse(String path) throws Exception {
		// Cleared so that the wait below ends only once navigate has set it anew. The listing's
		// title is that path.
		FileManager.currentPath = null;
		onEventThread(() -> FileManager.navigate(path));
		waitFor(() -> FileManager.currentPath != null);
		return waitForList(FileManager.currentPath);
	}

	/** Opens a file of the library folder from the file browser. */
	public static PageView open(String name) throws Exception {
		browse(null);
		select(name);
		PageView view = BookReaderMidlet.midlet.pageView;
		waitFor(() -> current() == view);
		return view;
	}

	/** Whether the MIDlet is still starting, or FileManager's thread listing or converting. */
	static boolean busy() {
		for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			ThreadGroup group = thread.getKey().getThreadGroup();
			if (thread.getValue().length == 0 && group != null && !group.getName().equals("system")) {
				return true; // started, not yet running
			}
			for (StackTraceElement frame : thread.getValue()) {
				// && binds tighter than ||, so a thread inside any startApp counts as busy,
				// whatever its class.
				if (frame.getClassName().equals(FileManager.class.getName()) && frame.getMethodName().equals("run")
					|| frame.getMethodName().equals("startApp")) {
					return true;
				}
			}
		}
		return false;
	}

	public static Displayable current() {
		return BookReaderMidlet.display.getCurrent();
	}
}
