/*
 * Keeps a persistent cache of directory listings in the "fs_cache" record store, shared through
 * the static instance. The cache is one newline-delimited string, index, which starts with a
 * newline and holds file-name lines plus "fc:" marker lines naming directories whose contents are
 * known, together with a files array. open loads both from record 1 and save writes them back.
 * Marker lines gate addFile and listFiles, and removeEntry strips names and markers by prefix.
 * open must run before the index methods, since index is null until then.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class FileCache {

	static FileCache instance = new FileCache();

	String[] files;
	String index;

	RecordStore store;

	public final String[] getFiles() {
		return files;
	}

	public final void setFiles(String[] files) {
		this.files = files;
	}

	public final void open() {
		if (store != null)
			return;
		try {
			store = RecordStore.openRecordStore("fs_cache", true);
			if (store.getNumRecords() > 0) {
				// Record 1 holds a short count, that many UTF file names, and then the index
				// string as UTF.
				byte[] data = store.getRecord(1);
				DataInputStream din = new DataInputStream(new ByteArrayInputStream(data));
				int nFiles = din.readShort();
				files = new String[nFiles];
				for (short i = 0; i < nFiles; i++) {
					files[i] = din.readUTF();
				}
				index = din.readUTF();
				din.close();
			} else {
				index = "\n";
				files = null;
			}
		} catch (Exception ex0) {
			// an unreadable cache starts empty
			index = "\n";
			files = null;
		}
	}

	/**
	 * Writes the layout that open reads. If files has never been set, files.length throws and the
	 * exception is swallowed, so nothing is written. With close set the store is released, and
	 * later saves return at once until open runs again.
	 */
	public final void save(final boolean close) {
		if (store == null)
			return;
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(os);
			dos.writeShort(files.length);
			for (int i = 0; i < files.length; i++) {
				dos.writeUTF(files[i]);
			}
			dos.writeUTF(index);
			byte[] data = os.toByteArray();
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			if (close) {
				try {
					store.closeRecordStore();
				} finally {
					store = null;
				}
			}
		} catch (Exception ex0) {
		}
	}

	/**
	 * Closes and removes the whole store; failures, including a store that does not exist, are
	 * ignored.
	 */
	public final void delete() throws RecordStoreException {
		try {
			if (store != null) {
				try {
					store.closeRecordStore();
				} finally {
					store = null;
				}
			}
			RecordStore.deleteRecordStore("fs_cache");
		} catch (Exception ex0) {
		}
	}

	/**
	 * Matches a whole line, so "a/b" is not found inside "a/bc".
	 */
	public final boolean contains(String fileName) {
		if (index.indexOf("\n" + fileName + "\n") >= 0)
			return true;
		return false;
	}

	/**
	 * A name is recorded only when its parent directory, including the trailing slash, already has
	 * an "fc:" marker: "d/x" is added only after "fc:d/" exists, and a name without a slash never
	 * is.
	 */
	public final void addFile(String fileName) {
		if (contains(fileName))
			return;
		int n = fileName.lastIndexOf('/');
		if (n > -1) {
			String dir = fileName.substring(0, n + 1);
			if (index.indexOf("\nfc:" + dir + "\n") != -1) {
				index += fileName + "\n";
			}
		}
	}

	/**
	 * Drops every line beginning with fileName, then appends the name, its marker and text as
	 * given, so the lines of text join the index directly.
	 */
	public final void addEntry(String fileName, String text) {
		removeEntry(fileName, true);
		index += fileName + "\nfc:" + fileName + "\n" + text;
	}

	/**
	 * The first pass removes marker lines whose path starts with file, and the second removes
	 * plain lines. With all false, lines that reach into a deeper directory survive: for file
	 * "a/", "a/x" and "a/b/" are removed but "a/b/c" stays.
	 */
	public final void removeEntry(String file, boolean all) {
		int pos = 0;
		while ((pos = index.indexOf("\nfc:" + file, pos)) > -1) {
			int ps1 = index.indexOf('\n', pos + 1);
			boolean delete = true;
			if (!all) {
				// keep entries that lie in a subdirectory
				int slashPos = index.indexOf('/', pos + file.length() + 4);
				if (slashPos != -1 && slashPos <= ps1 && slashPos != ps1 - 1)
					delete = false;
			}
			if (delete) {
				index = index.substring(0, pos) + index.substring(ps1);
			} else {
				pos = ps1;
			}
		}
		pos = 0;
		while ((pos = index.indexOf("\n" + file, pos)) > -1) {
			int ps1 = index.indexOf('\n', pos + 1);
			boolean delete = true;
			if (!all) {
				int slashPos = index.indexOf('/', pos + file.length() + 1);
				if (slashPos != -1 && slashPos <= ps1 && slashPos != ps1 - 1)
					delete = false;
			}
			if (delete) {
				index = index.substring(0, pos) + index.substring(ps1);
			} else {
				pos = ps1;
			}
		}
	}

	/**
	 * startApp overwrites this from the "cachefs" setting before the cache is opened.
	 */
	public static boolean enabled = true;

	/**
	 * Returns null unless file has a marker. Direct children are returned without the file prefix
	 * and sorted without regard to case, with equal names kept in index order. Deeper paths are
	 * skipped, but subdirectory names ending in '/' are kept. For file "d/" with lines "d/B",
	 * "d/a", "d/s/" and "d/s/x", the result is a, B, s/.
	 */
	public final String[] listFiles(String file) {
		int pos = index.indexOf("\nfc:" + file + '\n');
		if (pos > -1) {
			Vector list = new Vector();
			int startPos, eolPos, nextPos = 0;
			while ((pos = index.indexOf("\n" + file, nextPos)) > -1) {
				eolPos = index.indexOf('\n', pos + 1);
				nextPos = eolPos;
				if (pos + file.length() + 1 == eolPos) {
					continue;
				}
				startPos = pos + file.length() + 1;
				String name = index.substring(startPos, eolPos);
				int p = name.indexOf('/');
				if (p != -1 && p != name.length() - 1) {
					continue;
				}
				// insert sorted, ignoring case
				int ins = 0;
				String lcName = name.toLowerCase();
				while (ins < list.size() && lcName.compareTo(((String)list.elementAt(ins)).toLowerCase()) >= 0) {
					++ins;
				}
				if (ins < list.size()) {
					list.insertElementAt(name, ins);
				} else {
					list.addElement(name);
				}
			}
			String[] rc = new String[list.size()];
			list.copyInto(rc);
			return rc;
		}
		return null;
	}

}
