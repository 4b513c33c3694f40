/*
 * Sets up and runs a MIDP reader application whose settings live in one shared static string,
 * `properties`, kept as newline-separated key=value lines. The constructor loads a character map,
 * localized labels, menu tables and a case table from jar resources, and builds the commands.
 * startApp loads icons and restores the string from the "strprops" record store, or builds
 * defaults plus /props.ini. It then opens the file cache and shows either the page view or the
 * library list. pauseApp and destroyApp store the current book position and persist the string
 * through saveProperties.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class BookReaderMidlet extends MIDlet {
	static BookReaderMidlet midlet = null;
    public static Display display;
    
    
    static Command okCommand, cancelCommand, 
    	selectCommand, exitCommand, backCommand, refreshCommand;

    public static List contentsList = null;
    /**
     * Current list mode and position; setMode resets position to 0 and shows the refresh command
     * only for mode 2.
     */
    public static int mode, position; 
    PageView pageView;
    static Image iconFull, iconHalf, iconEmpty, hourglassImage;
    static RecordStore recordStore = null;
	/**
	 * Each entry is searched as "\nkey=" and ends at the next '\n', so the string must start and
	 * end with a newline.
	 */
	public static String properties = null; 
	/**
	 * Filled by readFully from /caseconv, so that resource must supply at least 256 bytes.
	 */
	public static byte[] caseTable = new byte[256]; 

    public BookReaderMidlet() {
		midlet = this;
		// Any Throwable here, such as a missing resource where getResourceAsStream returns null,
		// silently stops the remaining setup and leaves later statics unset.
		try {

			// Identity mapping for codes 0-255; /encoding.txt, when read, then replaces only
			// entries 128-255.
			for (char c = 0; c < 256; c++) {
				TextRenderer.charMap[c] = c;
			}
			char chmap[];
			if ((chmap = readResourceChars("/encoding.txt", false)) != null) {
				System.arraycopy(chmap, 0, TextRenderer.charMap, 128, 128);
			}
			LocaleStrings.load(readResourceChars("/locenum.txt", false));

			InputStream is;
			DataInputStream dataStream;
			is = getClass().getResourceAsStream("/menu.pck");
			dataStream = new DataInputStream(is);
			// Field order in /menu.pck: a flag short, then a count and that many index shorts,
			// then a count and offset shorts, then a byte length and the bytes.
			PageView.hasMenu = (dataStream.readShort() != 0);
			PageView.menuIndexes = new short[dataStream.readShort()];
			for (int i = 0; i < PageView.menuIndexes.length; i++) {
				PageView.menuIndexes[i] = dataStream.readShort();
			}
			PageView.menuOffsets = new short[dataStream.readShort()];
			for (int i = 0; i < PageView.menuOffsets.length; i++) {
				PageView.menuOffsets[i] = dataStream.readShort();
			}
			PageView.menuData = new byte[dataStream.readShort()];
			
			dataStream.readFully(PageView.menuData);
			is.close();

			is = getClass().getResourceAsStream("/caseconv");
			new DataInputStream(is).readFully(caseTable);
			is.close();

			okCommand = new Command(LocaleStrings.okLabel, Command.OK, 0);

			cancelCommand = new Command(LocaleStrings.cancelLabel, Command.CANCEL, 1);

			selectCommand = new Command(LocaleStrings.selectLabel, Command.OK, 0);

			exitCommand = new Command(LocaleStrings.exitLabel, Command.EXIT, 0);

			new Command(LocaleStrings.optionsLabel, Command.ITEM, 1);

			backCommand = new Command(LocaleStrings.backLabel, Command.BACK, -1);

			new Command(LocaleStrings.helpLabel, Command.HELP, 0);

			new Command(LocaleStrings.gotoLabel, Command.ITEM, 5);

			refreshCommand = new Command(LocaleStrings.refreshLabel, Command.ITEM, 5);
		} catch (Throwable e) {
		}
	}

    public final void startApp() throws MIDletStateChangeException {
        // A non-null list means the app was paused with "noreset" and is still built, so resuming
        // skips setup; pauseApp otherwise nulls it to force a rebuild.
        if (contentsList != null) return;
        display = Display.getDisplay(this);

        iconEmpty = loadImage("/b0.png");
        iconHalf = loadImage("/b1.png");
        iconFull = loadImage("/b2.png");
        hourglassImage = loadImage("/hourglass.png");

        if (properties == null) {
            // try to read properties
            try {
                if (recordStore == null) {
                    recordStore = RecordStore.openRecordStore("strprops", true);
                }
                byte[] props;
                // A next record ID other than 1 means a record was added before; record 1 holds
                // the writeUTF-encoded string.
                if(recordStore.getNextRecordID() != 1 && (props = recordStore.getRecord(1)) != null) {
                    ByteArrayInputStream in = new ByteArrayInputStream(props);
                    DataInputStream propsIn = new DataInputStream(in);
                    properties = propsIn.readUTF();
                }
            } catch (Exception e) {
                // On failure the store is dropped; with recordStore null, saveProperties later
                // writes nothing.
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e2) {
                }
                recordStore = null;
                properties = null;
            }
            if (properties == null) {
                // The leading "\n" lets getProperty find the first key, since searches include the
                // newline before the key.
                properties = "\nas_verb.3=item.78\nas_verb.9=item.77\n";
                properties += "cachefs=t\n";
                try {
                    char props[];
                    // Carriage returns are dropped so each line ends in '\n' alone, which
                    // getProperty uses as its end marker.
                    if ((props = readResourceChars("/props.ini", true)) != null) {
                        properties = properties + new String(props) + "\n";
                    }
                } catch (Exception e) {
                }
                
                if (getProperty("web_engine") == null) {
                	setProperty("web_engine", "http://answers.com/%s");  
                }
                
            } 
        }


		// The cache is enabled by the key's presence alone; the defaults include "cachefs=t".
		FileCache.enabled = getProperty("cachefs") != null;
		if (FileCache.enabled) {
			FileCache.instance.open();
		}

        pageView = new PageView();
        display.setCurrent(pageView);

        contentsList = new List(LocaleStrings.libraryTitle, List.IMPLICIT);
        contentsList.addCommand(selectCommand);
        contentsList.addCommand(exitCommand);
        contentsList.addCommand(backCommand);
        contentsList.setCommandListener(pageView);

		// A "pwd" entry sends control to pageView.resume instead of the start screen.
		if (getProperty("pwd") != null) {
			pageView.resume();
			return;
		}
		
        showStartScreen();
    }

	public final void showStartScreen() {
		String selName;
		if ((selName = getProperty("lasttext")) != null) {
			// A non-null result from openBook means the last book opened, so the page view is
			// shown and restored.
			if(pageView.openBook(selName) != null) {
				display.setCurrent(pageView);
				PageView.restore();
				return;
			}
			selName = null;
		}
		display.setCurrent(contentsList);
		// When entry 0 has a "0.0" key but no "0.file" key, "0." is passed as the selection to
		// FileManager.navigate.
		if(getProperty("0.0") != null && getProperty("0.file") == null ) {
			selName = "0."; 
		}
		FileManager.navigate(selName);
	}
    
    /**
     * Returns the full key of the first line that begins with substr. Example: "\nabc.x=1\n" with
     * "abc" gives "abc.x". If that line has no '=', the cut runs to a later line's '='.
     */
    public static String findKey(String substr) {
    	String str = "\n"+substr;
    	int indexOf, eqIndex;
		if((indexOf = properties.indexOf(str)) >= 0 &&
				(eqIndex = properties.indexOf('=', indexOf)) > -1) 
		{
			return properties.substring(indexOf + 1, eqIndex); 
		}
		return null;
    }
    
    /**
     * Replaces the substr prefix at the start of each matching line with withStr and keeps the
     * rest of the line; a null withStr deletes those lines. Example: "\nfoo.a=1\n" with "foo." and
     * "bar." becomes "\nbar.a=1\n".
     */
    public static void replaceLines(String substr, String withStr) {
    	int fromIndex = 0, indexOf;
    	String str = "\n"+substr;
    	while((indexOf = properties.indexOf(str, fromIndex)) > -1) {
    		int eolIndex = properties.indexOf('\n', indexOf + 1);
			if(withStr == null) {
				properties = properties.substring(0, indexOf) + properties.substring(eolIndex);
	    		// After a deletion the search restarts at the same fromIndex, because the next
	    		// line has shifted into the removed span.
	    		continue;
    		}
			properties = properties.substring(0, indexOf + 1) + withStr + properties.substring(indexOf + str.length() );
			// Restarting after the newline means the edited line cannot match again.
			fromIndex = indexOf + 1; 
		}
    }

    public static void setMode(int newMode) {
        display.setCurrent(contentsList);
        mode = newMode;
        position = 0;
        if (newMode == 2) {
        	contentsList.addCommand(refreshCommand);
        } else {
        	contentsList.removeCommand(refreshCommand);
        }
    }

    public final void pauseApp() {
        if(properties == null) return;

    	if(pageView != null && pageView.bookId != null) {
            setIntProperty(pageView.bookId + "pos", pageView.pagePosition);
    	}
    	
        // With "noreset" only the settings are saved and the UI objects stay alive for the next
        // startApp.
        if(getProperty("noreset") != null) {
            saveProperties(false);
        	return;
        }

    	contentsList = null;
    	if(pageView != null) {
    		pageView.text = null;
    		pageView = null;
    		display.setCurrent(contentsList);
    		System.gc();
    	}
        saveProperties(false);
        iconFull = null;
        iconEmpty = null;
        hourglassImage = null; 
        iconHalf = null;
        display = null;
    }
    
    public static void quit() {
        try {
            // destroyApp can throw from saveProperties; then notifyDestroyed is not reached and an
            // alert is shown instead.
            midlet.destroyApp(true);
			midlet.notifyDestroyed();
        } catch (Exception e) {
            Alert alert = new Alert("error saving props", e.toString(), null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            display.setCurrent(alert);
        } 
    }

    public final void destroyApp(boolean unconditional) {
    	if(properties != null && pageView != null && pageView.bookId != null) {
    		setIntProperty(pageView.bookId + "pos", pageView.pagePosition);
    	}
        saveProperties(true);
    }

    /**
     * Overwrites existing rows in place and appends past the end; callers then delete leftover
     * rows beyond the last index they wrote.
     */
    public static void setListItem(int index, String label, Image waitImage) {
        if (index >= contentsList.size())
            contentsList.append(label, waitImage);
        else
            contentsList.set(index, label, waitImage);
    }

    // 0 = not started, 1 = in progress, 2 = finished
    public static int getProgressState(String fileKey) {
    	// Missing numbers default to 0. Example: from 100, to 600, maxpos 300 gives 300 < 500, so
    	// 1; maxpos 500 gives 2; "pos" alone gives 0 < 0 false, so 2.
    	String posStr = getProperty(fileKey + ".pos");
		if (posStr == null) {
			return 0;
		}
    	int maxPos = getIntProperty(fileKey + ".maxpos", 0);
    	int availTo = getIntProperty(fileKey + ".to", 0);
    	int availFrom = getIntProperty(fileKey + ".from", 0);
		if (maxPos < availTo-availFrom) {
			return 1;
		} 
		return 2;
	}
    
    public static void populateList(boolean jarBooksOnly, String selName) {
    	FileManager.loadIcons();
    	
        int listIndex = 0; 
        String label;
        contentsList.setTitle(LocaleStrings.libraryTitle);
        // Entries are read as "0.label", "1.label" and so on, stopping at the first missing label.
        for (int i = 0; ((label = getProperty(Integer.toString( i ) + ".label")) != null); i++) {
        	int state = getProgressState(Integer.toString(i));
            Image icon = null;
            boolean isfile = getProperty(Integer.toString( i ) + ".file") != null;
            // In jar-only mode, listing stops at the first file entry, so entries after it are
            // also left out.
            if(jarBooksOnly && isfile) break;
            if(isfile)
            	icon = FileManager.getIcon(state);
            if(icon == null) icon = (state == 0? BookReaderMidlet.iconEmpty
            		: state == 1? BookReaderMidlet.iconHalf
            		: BookReaderMidlet.iconFull);
            setListItem(listIndex, label, icon);
            // The selection is given as the entry number followed by a dot, for example "3.".
            if(selName != null && 
            		selName.equals(Integer.toString(i) + ".")) {
            	BookReaderMidlet.contentsList.setSelectedIndex(listIndex, true);
            }
            listIndex++;
        }
        while(listIndex < contentsList.size()) {
        	contentsList.delete(listIndex);
        }
    }
    
    public static void populateFromPrefix(String prefix) {
        contentsList.setTitle(LocaleStrings.entriesTitle);
        int listIndex = 0;
        String label;
        // Reads prefix0, prefix1 and so on, and shows only the text after the first ':'; without a
        // colon, indexOf gives -1 and the whole label is shown.
        while (((label = getProperty(prefix + listIndex)) != null)) {
        	setListItem(listIndex, label.substring(label.indexOf(":") + 1), BookReaderMidlet.iconEmpty);
            listIndex++;
        }
        
        while(listIndex < contentsList.size()) {
        	contentsList.delete(listIndex);
        }
    }
    
	public static void setIntProperty(String key, int val) {
		setProperty(key, Integer.toString(val));
	}
	
	public static void setProperty(String key, String value) {
		String findstr = "\n" + key + '=';
		int indexOf;
		// remove old prop if exists
		if((indexOf = properties.indexOf(findstr)) == -1) {
			if(value == null) return;
		} else {
			// Reference comparison: passing the literal "t" for an existing key removes the key,
			// while a missing key gets "key=t" appended.
			if(value == "t") value = null;
			int eolIndex = properties.indexOf("\n", indexOf + 1);
			if(value == null) {
				properties = properties.substring(0, indexOf) + properties.substring(eolIndex);
			} else {
				// Keeps "\nkey=" and swaps only the text up to the line's '\n'.
				properties = properties.substring(0, indexOf + findstr.length()) + value + properties.substring(eolIndex);
			}
			return;
		}
		
		// The string already ends with '\n', so the key is appended without findstr's leading
		// newline.
		properties = properties + findstr.substring(1) + value + '\n';
	}

    public static int getIntProperty(String key, int def) {
    	return parseIntOr(getProperty(key), def);
    }

	private static int parseIntOr(String val, int def) {
		if(val == null || "".equals(val)) return def;
		try {
			// Non-numeric text makes parseInt throw and leaves def unchanged.
			def = Integer.parseInt(val);
		} catch(Exception e) {}
		return def;
	}
    
	public static String getProperty(String key) {
		String findstr = "\n" + key + "=";
		String value = null;
		int indexOf;
		if((indexOf = properties.indexOf(findstr)) != -1) {
			int valIndex = indexOf + findstr.length();
			int eolIndex = properties.indexOf("\n", valIndex);
			// The first matching line wins; values cannot contain a newline.
			value = properties.substring(valIndex, eolIndex);
		}
		return value;
	}


	public static void saveProperties(boolean isDestroy) {
		if (FileCache.enabled) {
			// The cache is saved before the record store, even when the store write later fails.
			FileCache.instance.save(isDestroy);
		}
        try {
            // write recordstore
            if (recordStore != null) {
                if (properties == null) {
                    // A null string clears the cache and deletes the whole record store.
                    FileCache.instance.delete();
                    try {
                        recordStore.closeRecordStore();
                    } finally {
                        recordStore = null;
                    }
                    RecordStore.deleteRecordStore("strprops");
                } else {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    DataOutputStream propsOut = new DataOutputStream(out);
                    // save props serialized
                    propsOut.writeUTF(properties);
                    byte[] serializedProps = out.toByteArray();
                    // The first write adds record 1; later writes overwrite it.
                    if(recordStore.getNumRecords() == 0) {
                        recordStore.addRecord(serializedProps, 0, serializedProps.length);
                    } else {
                        recordStore.setRecord(1, serializedProps, 0, serializedProps.length);
                    }
                    // Only destruction closes the store; a pause leaves it open for reuse.
                    if(isDestroy){
                        try {
                            recordStore.closeRecordStore();
                        } finally {
                            recordStore = null;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // quit shows what stopped the save
            if (isDestroy) {
                // Turns the failure into a RuntimeException so quit can show it; failures during a
                // pause are ignored.
                throw new RuntimeException(e.toString());
            }
        }
	}
	
    private char[] readResourceChars(String resourceName, boolean filterNewlines) throws IOException {
        InputStream is;
        int b;
        StringBuffer sb = new StringBuffer();

        is = getClass().getResourceAsStream(resourceName);
        // The two leading bytes are skipped, and the rest is read as big-endian 16-bit characters
        // from byte pairs.
        is.read(); // BOM
        is.read();
        while ((b = is.read()) >= 0) {
        	char ch = (char) (b << 8 | is.read());
        	if (filterNewlines && ch == '\r') continue;
        	sb.append(ch);
        }
        is.close();
        
        return sb.toString().toCharArray();
        
    }

    public static Image loadImage(String filePath) {
        return BookReaderMidlet.tryCreateImage(filePath);
    }

    /**
     * Returns null when the image cannot be created, so icon fields may be null.
     */
    public static Image tryCreateImage(String filePath) {
        try {
            return Image.createImage(filePath);
        } catch (Exception e) {
        }
        return null;
    }

	/**
	 * Compares each item's fully qualified class name and returns the first match's index, or -1.
	 */
	public static int indexOfItemClass(Form frm, String className) {
		int index = 0;
		while(index < frm.size()) {
			if(frm.get(index).getClass().getName().equals(className)) {
				return index;
			}
			index++;
		}
		return -1;
	}


}
