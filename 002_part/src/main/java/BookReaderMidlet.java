/*
 * Sets up an e-book reader application from bundled resources and keeps its settings in one record
 * store. The constructor builds the character and case tables, menu data and localized commands.
 * startApp loads settings, builds the reader screen and menu list, then resumes the last text or
 * starts the reader. All settings live in the static props string as "\nkey=value\n" entries,
 * which getProp, setProp and readKey search by "\n"+key, so the string must start and end with a
 * newline. pauseApp and destroyApp record the current book position, then saveProps writes the
 * whole string as one UTF record.
 */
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
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class BookReaderMidlet extends MIDlet
{  
  /**
   * Set by the constructor so that the static quit can call destroyApp and notifyDestroyed on the
   * running MIDlet.
   */
  static BookReaderMidlet instance = null;      
  public static Display display;
  static Command okCommand, selectCommand, exitCommand,
         backCommand, refreshCommand;
  public static List menuList = null;
  public static int mode;
  public static int focusIndex;
  ReaderScreen reader;
  static Image iconFull, iconHalf, iconEmpty;
  static Image hourglassImage;

  /**
   * Filled with exactly 256 bytes read from the /caseconv resource in the constructor.
   */
  public static byte[] caseTable = new byte[256];
  
  public BookReaderMidlet()
  {
    instance = this;
    // Any exception stops the rest of this block, so tables, menu data and commands after the
    // failing step keep their defaults or stay null.
    try{
      int i;
      // identity mapping for the lower half, upper half from the encoding resource
      for(i=0; i<256; i++) CharMap.charTable[i] = (char)i;
      // Characters 0x80 to 0xFF come from the first 128 characters of the resource, so it must
      // hold at least that many after its byte order mark.
      char[] encoding = readTextResource("/encoding.txt", false);
      if(encoding!=null) System.arraycopy(encoding, 0, CharMap.charTable, 0x80, 0x80);
      LocaleStrings.load(readTextResource("/locenum.txt", false));
  
      // The layout is a short flag, then a short count and that many shorts for the indexes, the
      // same for the offsets, then a short length and that many raw bytes.
      InputStream is = getClass().getResourceAsStream("/menu.pck");
      DataInputStream stream = new DataInputStream(is);
      ReaderScreen.hasMenu = stream.readShort()!=0;
      ReaderScreen.menuIndexes = new short[stream.readShort()];
      for (i = 0; i < ReaderScreen.menuIndexes.length; i++)
        ReaderScreen.menuIndexes[i] = stream.readShort();
      ReaderScreen.menuOffsets = new short[stream.readShort()];
      for (i = 0; i < ReaderScreen.menuOffsets.length; i++)
        ReaderScreen.menuOffsets[i] = stream.readShort();
      ReaderScreen.menuData = new byte[stream.readShort()];
      stream.readFully(ReaderScreen.menuData);
      is.close();

      new DataInputStream(is = getClass().getResourceAsStream("/caseconv")).readFully(caseTable);
      is.close();
      
      okCommand = new Command(LocaleStrings.strOk, Command.OK, 0);
      new Command(LocaleStrings.strCancel, Command.CANCEL, 1);
      selectCommand = new Command(LocaleStrings.strSelect, Command.OK, 0);
      exitCommand = new Command(LocaleStrings.strExit, Command.EXIT, 0);
      new Command(LocaleStrings.strOptions, Command.ITEM, 1);
      backCommand = new Command(LocaleStrings.strBack, Command.BACK, -1);
      new Command(LocaleStrings.strHelp, Command.HELP, 0);
      new Command(LocaleStrings.strGoto, Command.ITEM, 5);
      refreshCommand = new Command(LocaleStrings.strRefresh, Command.ITEM, 5);
  }catch(Throwable e){
  }
  }

  static RecordStore recordStore = null;
  public final void startApp()throws MIDletStateChangeException
  {
    // A non-null menu list means the earlier start is still in place; pauseApp clears it unless
    // "noreset" is set, so a later start rebuilds everything.
    if (menuList != null) return;


    display = Display.getDisplay( this );
    iconEmpty = loadImage("/b0.png");
    iconHalf = loadImage("/b1.png");
    iconFull = loadImage("/b2.png");
    hourglassImage = loadImage("/hourglass.png");


// props is static and survives a pause, so the record store is read only on the first start.
if(props==null){
    try
    {
      if(recordStore==null) recordStore = RecordStore.openRecordStore("strprops", true);
      // A next record ID other than 1 means a record was added before; record 1 holds the string
      // written by writeUTF.
      if(recordStore.getNextRecordID()!=1) {
        byte[] data = recordStore.getRecord(1);
        if(data!=null) props = (new DataInputStream(new ByteArrayInputStream(data))).readUTF();
      }
    }
    catch (Exception e) {
      // After a failure both fields are cleared, so defaults are used and saveProps skips saving
      // because recordStore is null.
      try { recordStore.closeRecordStore(); } catch (Exception e2) {}
      props = null; recordStore = null;
    }

    if(props==null) // no saved props found
    {
      char[] appProps;
      // The leading newline lets getProp find the first key; props.ini is appended with carriage
      // returns removed and a closing newline.
      props = "\nas_verb.3=item.77\nas_verb.9=item.76\n";
      try{
      if((appProps = readTextResource("/props.ini", true))!=null) {
        props += new String(appProps) + "\n";
      }
      }catch(Exception e){}
      if(getProp("web_engine")==null) setProp("web_engine", "http://answers.com/%s");
    }
      
}

    reader = new ReaderScreen();

    display.setCurrent( reader );

    menuList = new List(LocaleStrings.strMenuTitle, List.IMPLICIT);
    menuList.addCommand(selectCommand); 
    menuList.addCommand(exitCommand); 
    menuList.addCommand(backCommand);
    menuList.setCommandListener( reader );
    // When a "pwd" property exists the reader is started directly instead of reopening the last
    // text.
    if(getProp("pwd")==null) 
      resumeReading();
    else
      reader.start();
  }


    final public void resumeReading()
    {
      String lastTxt = getProp("lasttext");
      // On a first run with no "lasttext" and no "1.0" key, text "0." is opened.
      if(lastTxt==null && getProp("1.0")==null) lastTxt = "0.";
  
      // A null result from openText counts as failure and shows the contents menu instead.
      if(lastTxt!=null && reader.openText(lastTxt)!=null)
      {
        display.setCurrent(reader);
        ReaderScreen.restoreView();
      }
      else
      {
        loadContents(null);
        showMenu(0);
      }
    }
  
  public static String props = null;

  /** Returns the full key of the first property whose key starts with the given prefix. */
  public static String readKey(String key)
  {
    // Matches a prefix, for example props "\nfoo.bar=1\n" with key "foo" gives "foo.bar"; idx+1
    // skips the newline.
    int idx, idx2;
    key = "\n"+key;
    if( ((idx = props.indexOf(key)) >=0)
        && ((idx2 = props.indexOf('=', idx)) >-1)
    ){ 
      return props.substring(idx+1, idx2);
    }
    return null;
  }

  public static void showMenu(int newmode)
  {
    display.setCurrent(menuList);
    mode = newmode;
    focusIndex = 0;
    if(newmode == 2){
      menuList.addCommand(refreshCommand);
    }
    else
      menuList.removeCommand(refreshCommand);
  }

  final public void pauseApp() 
  {
    // props is null only if startApp never loaded settings, so there is nothing to save.
    if(props==null) return;

    if ((reader!=null) && (reader.currentBook!=null)) setIntProp(reader.currentBook+"pos", reader.position);

    if (getProp("noreset")!=null){
      saveProps(false);
      return;
    }

    // Dropping the screens and images lets them be collected; startApp recreates them because
    // menuList is now null.
    menuList = null;
    if(reader!=null){
      reader.cache = null;
      reader = null;
      display.setCurrent(menuList);
      System.gc();
    }
      
    saveProps(false);
    iconFull = null;
    iconEmpty = null;
    hourglassImage = null;
    iconHalf = null;
    display = null;
  }

  public static void quit()
  {
    try{
      // destroyApp saves with disposing true, so a failed save throws here and is shown in an
      // alert instead of exiting.
      instance.destroyApp(true);
      instance.notifyDestroyed();
    } catch(Exception e){
      Alert alert = new Alert("error saving props", e.toString(), null, AlertType.ERROR);
      alert.setTimeout(Alert.FOREVER);
      display.setCurrent(alert);
    }
  }
  
  final public void destroyApp( boolean unconditional )
  {
    if ((props!=null) && (reader!=null) && (reader.currentBook!=null)) setIntProp(reader.currentBook+"pos", reader.position);
    saveProps(true);
  }
  
  public static void setMenuItem(int i, String str, Image icon)
  {
    // Existing entries are reused and the list grows only past its end; callers delete leftover
    // entries afterwards.
    if (i >= menuList.size()) menuList.append(str, icon);
    else menuList.set(i, str, icon);
  }

  /**
   * Gives 0 with no saved position, 1 while maxpos is below to minus from, else 2; from 100, to
   * 600, maxpos 300 gives 300<500, so 1.
   */
  private static int getBookmarkState(String id) {
    if(getProp(id+".pos")==null) return 0;
    int maxPos = getIntProp(id+".maxpos", 0);
    int length = getIntProp(id+".to", 0), from = getIntProp(id+".from", 0);
    length -= from;
    return maxPos<length?1:2;
  }

  public static void loadContents(String curText)
  {
    int j = 0, state;
    menuList.setTitle(LocaleStrings.strMenuTitle);
    String itemId, txt;
    // Labels are read for ids 0, 1, 2 and so on, stopping at the first missing one; book ids carry
    // a trailing dot, as in "0.".
    for (int i = 0; (txt=getProp(Integer.toString(i)+".label"))!=null; i++)
    {
      state = getBookmarkState(itemId=Integer.toString(i));
      setMenuItem(j, 
        txt,
        state==0?iconEmpty:(state==1?iconHalf:iconFull)
      );
      if(curText!=null && curText.equals(itemId+".")) menuList.setSelectedIndex(j, true);
      j++;
    }
    while(j<menuList.size()) menuList.delete(j);
  }
  
  public static void loadNamedItems(String enumerator){
    menuList.setTitle(LocaleStrings.strItemsTitle);
    int item;
    String line;
    // Shows the text after the first colon; with no colon indexOf gives -1, so the whole line is
    // shown.
    for (item = 0; (line=getProp(enumerator+item))!=null; item++)
      setMenuItem(item, line.substring(line.indexOf(":")+1), iconEmpty);

    while(item<menuList.size()) menuList.delete(item);
  }

  public static void setIntProp(String key, int value){ setProp(key, Integer.toString(value)); }

  public static void setProp(String key, String value) {
    // The "=" in the marker makes the match exact, so "a" does not match "ab".
    String marker  = "\n"+key+'=';
    int markerPos = props.indexOf(marker);
    if(markerPos==-1)
    { //add
      // The added entry starts without a newline, relying on props already ending with one.
      if(value!=null) props += marker.substring(1) + value + '\n';
    }
    else
    {
      if(value=="t") value = null;
      int endPos = props.indexOf("\n", markerPos+1);
      if(value==null) //delete
      {
        // For "\na=1\nb=2\n", deleting "a" keeps the text from the newline at index 4, giving
        // "\nb=2\n".
        props = props.substring(0, markerPos) + props.substring(endPos);
      }
      else // update
      {
        props = props.substring(0, markerPos+marker.length())+value+props.substring(endPos);
      }
    }
  }
       
  public static int getIntProp(String key, int def){
    String v = getProp(key); 
    // An empty or non-numeric value returns the default.
    if(v!=null && !"".equals(v)) {
      try { def = Integer.parseInt(v); } catch(Exception e){}
    }
    return def;
  }
  
  public static String getProp(String key){
    key = "\n"+key+"=";
    int startPos = props.indexOf(key),
        endPos;
    // The value runs to the next newline, so every entry must end with '\n'.
    return (startPos==-1)?null:
      props.substring(startPos+=key.length(), endPos=props.indexOf("\n", startPos));
  }

  public static void saveProps(boolean disposing){
    try{
      if (recordStore!=null)
      {
        // A null props string deletes the whole record store.
        if(props==null) // purge all
        {
          try { recordStore.closeRecordStore(); } finally { recordStore = null; }
          RecordStore.deleteRecordStore("strprops");
        }
        else
        {
          ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
          DataOutputStream outstr = new DataOutputStream(byteArray);
          outstr.writeUTF(props);
          byte[] data = byteArray.toByteArray();
          // The first save adds the record, which takes ID 1 in a new store; later saves overwrite
          // record 1.
          if(recordStore.getNumRecords() == 0) recordStore.addRecord(data, 0, data.length);
          else recordStore.setRecord(1, data, 0, data.length);
          if(disposing) try { recordStore.closeRecordStore(); } finally { recordStore = null; }
        }
      }
    }catch(Exception e){
      // quit shows what stopped the save
      if(disposing) throw new RuntimeException(e.toString());
    }
  }

/**
 * Reads the resource as big-endian pairs of bytes, one character per pair, after skipping the
 * first two bytes.
 */
private char[] readTextResource(String resPath, boolean removeCr) throws IOException
{
  StringBuffer sb = new StringBuffer();
  InputStream is = getClass().getResourceAsStream(resPath);
  is.read(); is.read(); // skip BOM
  
  for(;;){
    int ch1;
    if((ch1 = is.read())<0) break;
    int ch2 = is.read();
    char ch = (char)(ch1<<8 | ch2);
    if(!removeCr || ch!='\r') sb.append(ch);
  }
  
  is.close();
  return sb.toString().toCharArray();
}


  /**
   * Load image from resources.
   */

  public static Image loadImage(String imageName) {
    return tryCreateImage(imageName);
  }
    
    /**
     * Create image from resources, or null if it cannot be loaded.
     */
  private static Image tryCreateImage(String imageName) {
    try {
      return Image.createImage(imageName);
    } catch (Exception ex) {
      return null;
    }
  }


}
