/*
 * Keeps the user-visible strings in static fields that load() fills from one character array, each
 * field taking one trimmed line in the order the fields are assigned.
 */
package unnamed;

/**
 * The user-visible strings, one line of /locenum.txt each, in the order of load().
 */
public final class LocaleStrings {
	public static String okLabel, cancelLabel, selectLabel, exitLabel,
		optionsLabel, backLabel, helpLabel, gotoLabel, refreshLabel,
		libraryTitle, entriesTitle, BOOKS, CONVERSION_ABORTED, FB2_CONVERSION,
		LOADING, FILE_SYSTEM, PASSWORD;

	public static void load(char[] text) {
		String[] lines = new String[17];
		int count = 0, start = 0;
		// The loop runs one index past the end, so a last line without a newline is kept. Only 17
		// lines are stored, and a shorter text leaves the later fields null. Example:
		// "OK\r\nCancel" gives "OK" and "Cancel", with trim dropping the carriage return.
		for (int i = 0; i <= text.length && count < lines.length; i++) {
			if (i == text.length || text[i] == '\n') {
				lines[count++] = new String(text, start, i - start).trim();
				start = i + 1;
			}
		}
		okLabel = lines[0];
		cancelLabel = lines[1];
		selectLabel = lines[2];
		exitLabel = lines[3];
		optionsLabel = lines[4];
		backLabel = lines[5];
		helpLabel = lines[6];
		gotoLabel = lines[7];
		refreshLabel = lines[8];
		libraryTitle = lines[9];
		entriesTitle = lines[10];
		BOOKS = lines[11];
		CONVERSION_ABORTED = lines[12];
		FB2_CONVERSION = lines[13];
		LOADING = lines[14];
		FILE_SYSTEM = lines[15];
		PASSWORD = lines[16];
	}
}
