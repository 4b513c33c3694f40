/*
 * Converts an XML book into flat text. An XML parser feeds startElement, characters and
 * endElement, and this handler collapses whitespace, turns block elements into line breaks, and
 * streams the text in chunks as one byte per char or as little-endian UTF-16. Each title is
 * recorded with its output position as a line in the properties buffer, which ends with the total
 * output size. parseBook sets the output and reader and starts the parse; stop makes the next
 * startElement throw. Progress goes to a Gauge on the Form shown at the time.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

import com.ralnonor.xmlparser.XmlParser;

public final class BookParser implements XmlHandler
{

    StringBuffer titleBuf;
    /**
     * Lines such as ".label=", ".N=offset:title" and ".total=", whose keys start with '.' and
     * carry no entry prefix.
     */
    StringBuffer properties;
    /**
     * Number of titles finished, which is also the key number of the next one.
     */
    int entryIndex;
    Vector tagStack;
    boolean inTitle;
    boolean inBinary;
    /**
     * True once a block element has started or ended, owing a line break before the next visible
     * character.
     */
    boolean pendingBreak;
    boolean lastWasSpace;
    /**
     * True when the owed break came from an element start, which adds a blank line and a leading
     * space.
     */
    boolean blockStart;
    EncodingReader reader;
    private int writtenChars;
    /**
     * Characters produced so far, including those still in charBuf; titles record it as their
     * position.
     */
    int charCount;
    int bufLen;
    int titleStart;
    char charBuf[];
    byte byteBuf[];
    int gaugeMax;
    Gauge progressGauge;
    private boolean running;
    OutputStream outStream;

    public BookParser()
    {
        titleBuf = new StringBuffer();
        properties = new StringBuffer();
        entryIndex = 0;
        tagStack = new Vector();
        // The flush threshold is 10000 and one input character can add up to four (two newlines, a
        // space and the character), so 10020 leaves room past the threshold.
        charBuf = new char[10020];
        byteBuf = null;
        running = true;
    }

    public final void parseBook(InputStream sin, OutputStream sout, int gaugeTotal, int flags)
        throws IOException
    {
        gaugeMax = gaugeTotal;
        outStream = sout;
        reader = new EncodingReader(sin, flags);
        parseStream();
    }

    private void parseStream()
        throws IOException
    {
        writtenChars = 0;
        charCount = 0;
        bufLen = 0;
        pendingBreak = false;
        blockStart = false;
        inTitle = false;
        inBinary = false;
        lastWasSpace = false;
        // The same length as charBuf; flushChars writes at most half of it per pass, so two bytes
        // per char always fit.
        byteBuf = new byte[charBuf.length];
        // In UTF-16 output a byte-order mark leads the text and counts as one character.
        if(reader.unicodeOutput)
        {
            charBuf[0] = '\uFEFF';
            charCount++;
            bufLen++;
        }
        new XmlParser(this).parse(reader);
        if(bufLen > 0)
            flushChars(bufLen);
        // Converts the count from characters to bytes for two-byte output.
        if(reader.unicodeOutput)
            writtenChars *= 2;
        properties.append(".total=").append(writtenChars).append('\n');
    }

    public final void stop()
    {
        running = false;
    }

    public final void startElement(String s)
    {
        if(!running)
            throw new IllegalStateException();
        if(s.equals("title"))
        {
            titleBuf.setLength(0);
            inTitle = true;
            titleStart = charCount;
        }
        tagStack.addElement(s);
        // Binary content is skipped, and any child start or any end clears the flag.
        inBinary = s.equals("binary");
        // Pipes around the name give whole-word matching, so "v" does not match inside "poem". A
        // break that is still owed stays owed.
        pendingBreak = pendingBreak || "|p|title|epigraph|section|annotation|empty-line|poem|v|subtitle|text-author|".indexOf("|" + s + "|") >= 0;
        blockStart = pendingBreak;
        lastWasSpace = false;
    }

    public final void endElement(String s)
    {
        if(s.equals("title"))
        {
            finishTitle();
            inTitle = false;
        }
        tagStack.removeElementAt(tagStack.size() - 1);
        pendingBreak = pendingBreak || "|p|title|epigraph|section|annotation|empty-line|poem|v|subtitle|text-author|".indexOf("|" + s + "|") >= 0;
        blockStart = false;
        inBinary = false;
        lastWasSpace = false;
    }

    private void updateGauge()
    {
        Form fb;
        int gi;
        // The gauge is looked up only once, on the Form shown at the first flush, and its maximum
        // is set to the total given to parseBook.
        if(progressGauge == null && BookReaderMidlet.display.getCurrent() instanceof Form && (gi = BookReaderMidlet.indexOfItemClass(fb = (Form)BookReaderMidlet.display.getCurrent(), "javax.microedition.lcdui.Gauge")) != -1)
        {
            progressGauge = (Gauge)fb.get(gi);
            progressGauge.setMaxValue(gaugeMax);
        }
        if(progressGauge != null)
            progressGauge.setValue(reader.totalBytes);
    }

    public final void characters(String text)
    {
        if(inBinary)
            return;
        if(inTitle)
            titleBuf.append(text);
        // The loop works on local copies of bufLen and lastWasSpace, which are written back at the
        // end.
        char buf[] = charBuf;
        int i = bufLen;
        boolean ls = lastWasSpace;
        int len = text.length();
        for(int j = 0; j < len; j++)
        {
            char c = text.charAt(j);
            // While a break is owed, whitespace is dropped. The first visible character writes a
            // newline, plus a newline and space for a block start: "  Hi" right after a p start
            // gives "\n\n Hi".
            if(pendingBreak)
            {
                if(c > ' ')
                {
                    buf[i++] = '\n';
                    if(blockStart)
                    {
                        buf[i++] = '\n';
                        buf[i++] = ' ';
                    }
                    buf[i++] = c;
                    pendingBreak = false;
                }
            } else
            if(c <= ' ')
            {
                if(!ls)
                {
                    buf[i++] = ' ';
                    ls = true;
                }
            } else
            {
                buf[i++] = c;
                ls = false;
            }
            if(i >= 10000)
            {
                flushChars(i);
                // charCount gains only the characters added since the last bufLen before the
                // buffer restarts at 0.
                charCount += i - bufLen;
                bufLen = 0;
                i = 0;
            }
        }

        lastWasSpace = ls;
        charCount += i - bufLen;
        bufLen = i;
    }

    private void flushChars(int count)
    {
        try
        {
            char ca[] = charBuf;
            byte ba[] = byteBuf;
            boolean ucs2 = reader.unicodeOutput;
            int i = 0;
            do
            {
                int j = 0;
                int size;
                // Chunk size is at most half the byte buffer, so 10003 chars with a 10020-byte
                // buffer go out as 5010 and then 4993.
                if((size = count - i) > ba.length / 2)
                    size = ba.length / 2;
                if(ucs2)
                {
                    // little-endian UTF-16
                    while(size-- > 0)
                    {
                        char c = ca[i++];
                        ba[j++] = (byte)(255 & c);
                        ba[j++] = (byte)(255 & c >> 8);
                    }

                } else
                {
                    // Single-byte output keeps only the low byte; in this mode the reader has
                    // already turned characters into code-page indexes.
                    while(size-- > 0)
                        ba[j++] = (byte)ca[i++];
                }
                if(j == 0)
                    throw new IllegalArgumentException("NULL to write");
                outStream.write(ba, 0, j);
            } while(i < count);
            writtenChars += count;
            updateGauge();
        }
        catch(IOException e)
        {
            // Wrapped unchecked because characters declares no checked exceptions.
            throw new RuntimeException(e.getMessage());
        }
    }

    private void finishTitle()
    {
        // Starting with true drops leading spaces; a single trailing space stays.
        boolean ls = true;
        char table[] = null;
        // Code-page output maps title characters through TextRenderer.charMap, matching the
        // single-byte text.
        if(!reader.unicodeOutput)
            table = TextRenderer.charMap;
        // map characters and collapse runs of whitespace
        for(int i = 0; i < titleBuf.length();)
        {
            char c;
            if((c = titleBuf.charAt(i)) < ' ')
                c = ' ';
            else if(table != null)
                c = table[c];
            titleBuf.setCharAt(i, c);
            if(c > ' ')
                ls = false;
            else
            if(ls)
            {
                titleBuf.deleteCharAt(i);
                continue;
            } else
            {
                ls = true;
            }
            i++;
        }

        int fileOffset = titleStart;
        // The first title becomes the book label, and its offset is forced to 0 so that entry
        // starts at the beginning of the file.
        if(entryIndex == 0)
        {
            fileOffset = 0;
            properties.append(".label=").append(titleBuf).append('\n');
        }
        // Doubled to a byte offset for UTF-16; for example, entry 2 at character 500 gives
        // ".2=1000:" followed by the title.
        if(reader.unicodeOutput)
            fileOffset *= 2;
        properties.append(".").append(entryIndex).append('=').append(fileOffset).append(':').append(titleBuf).append('\n');
        entryIndex++;
    }
}
