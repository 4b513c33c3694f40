package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * The open book's text: reads its bytes from the book's file, or from the
 * JAR resource /N.txt for book N packed in the JAR.
 */
public final class TextSource {
	public boolean isUnicode;
	private final String file;
	private final String resource;

	public TextSource(String file, String id) {
		this.file = file;
		// id ends in a dot, so "3." gives "/3.txt".
		this.resource = "/" + id + "txt";
	}

	/** Reads up to len bytes from offset into buf; -1 when they cannot be read. */
	public int read(byte[] buf, int offset, int len) {
		if (file != null) {
			return FileManager.readBytes(file, buf, offset, 0, len);
		}
		InputStream is = getClass().getResourceAsStream(resource);
		if (is == null) {
			return -1;
		}
		int count = 0, n;
		try {
			// skip may skip fewer bytes than asked, so it repeats. It stops when skip returns 0,
			// and reading then goes on from there.
			while (offset > 0 && (n = (int) is.skip(offset)) > 0) {
				offset -= n;
			}
			// Reads until len bytes or the end of the stream, so the count can be short.
			while (count < len && (n = is.read(buf, count, len - count)) > 0) {
				count += n;
			}
			is.close();
		} catch (IOException e) {
			return -1;
		}
		return count;
	}
}
