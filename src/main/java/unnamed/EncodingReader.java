/*
 * Reads a book byte stream and hands it out as chars. The first block decides whether the input is
 * UTF-16 in either byte order (by byte-order mark), UTF-8 (by a utf-8 name in its first 100 bytes)
 * or single-byte text. fillBuffer reads up to 10000 bytes into rwBuf, decodes them into charBuf,
 * and keeps an unfinished sequence at the front of rwBuf for the next read. read serves charBuf
 * one char at a time and refills it when it runs out. Without unicodeOutput, non-ASCII chars
 * become indexes into TextRenderer.charMap, or '?' when absent; flag value 1 forces this for UTF-8
 * input and value 2 for UTF-16.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public final class EncodingReader extends Reader
{

    private byte rwBuf[] = new byte[10000];
    /**
     * Bytes read so far; zero marks the first fill, and BookParser uses it for progress.
     */
    int totalBytes = 0;
    private int charsReady;
    private int readPos;
    private char charBuf[];
    /**
     * Count of characters turned into '?' because the code page lacks them.
     */
    private int unknownChars;
    /**
     * 0 for single-byte input, 1 for UTF-16 starting FF FE, 2 for UTF-16 starting FE FF, 3 for
     * UTF-8.
     */
    public int bomType = 0;
    int flags;
    public boolean unicodeOutput = false;
    /**
     * Bytes kept from the last read that did not form a whole character.
     */
    int pendingBytes = 0;
    InputStream sin;

    public EncodingReader(InputStream sin, int flags)
        throws IOException
    {
        this.flags = flags;
        this.sin = sin;
        initBuffers();
    }

    private void initBuffers()
        throws IOException
    {
        charBuf = new char[rwBuf.length];
        fillBuffer();
    }

    private int fillBuffer()
        throws IOException
    {
        // New bytes go after the kept bytes, so they join the unfinished sequence.
        int p = sin.read(rwBuf, pendingBytes, rwBuf.length - pendingBytes);
        byte buf[] = rwBuf;
        // detect the encoding from the first block: UTF-16 BOM or a utf-8 declaration
        if(totalBytes == 0)
            if(buf[0] == -1 && buf[1] == -2)
            {
                bomType = 1;
                unicodeOutput = (flags & 2) == 0;
            } else
            if(buf[1] == -1 && buf[0] == -2)
            {
                bomType = 2;
                unicodeOutput = (flags & 2) == 0;
            } else
            {
                String s = (new String(buf, 0, 100)).toLowerCase();
                if(s.indexOf("utf8") > 0 || s.indexOf("utf-8") > 0)
                {
                    bomType = 3;
                    unicodeOutput = (flags & 1) == 0;
                } else
                {
                    unicodeOutput = false;
                }
            }
        // At end of stream p is -1, which read treats as the end for good.
        readPos = p;
        charsReady = p;
        if(p > 0)
        {
            readPos = 0;
            // As a String, indexOf gives the code-page index of a character.
            String table = unicodeOutput ? null : new String(TextRenderer.charMap);
            int sp = 0;
            int bt = bomType;
            if(bt == 3)
            {
                charsReady = decodeUtf8(p + pendingBytes, table);
            } else
            {
                char dest[] = charBuf;
                int offset = 0;
                // The byte-order mark is skipped only in the first block.
                if((bt == 1 || bt == 2) && totalBytes == 0)
                    sp = 2;
                int toSrc = p + pendingBytes;
                // an odd last byte of UTF-16 waits for its pair in the next read
                pendingBytes = bt == 1 || bt == 2 ? (toSrc - sp) & 1 : 0;
                toSrc -= pendingBytes;
                for(int i = sp; i < toSrc; i++)
                {
                    int c = 255 & buf[i];
                    // Single-byte input passes through unchanged.
                    if(bt != 0)
                    {
                        if(bt == 1)
                        {
                            // Little-endian: the second byte is the high one.
                            c = (255 & buf[i + 1]) << 8 | c;
                            i++;
                        } else
                        if(bt == 2)
                        {
                            c = c << 8 | 255 & buf[i + 1];
                            i++;
                        }
                        if(table != null && c > 127)
                        {
                            c = table.indexOf(c);
                            if(c == -1)
                            {
                                unknownChars++;
                                c = '?';
                            }
                        }
                    }
                    dest[offset++] = (char)c;
                }

                // The waiting byte moves to the front, where the next read appends after it.
                if(pendingBytes > 0)
                    buf[0] = buf[toSrc];
                charsReady = offset;
            }
            // Only newly read bytes count, not the kept ones.
            totalBytes += p;
        }
        return p;
    }

    /**
     * count includes the kept bytes at the front of rwBuf; returns the number of chars written to
     * charBuf.
     */
    private int decodeUtf8(int count, String table)
    {
        byte src[] = rwBuf;
        char dest[] = charBuf;
        int i = 0;
        int offset = 0;
        int end = count;
        // leave room for the longest sequence at the end of a full buffer
        if(count + 4 > src.length)
            end = src.length - 4;
        for(; i < end; i++)
        {
            char c2;
            if((src[i] & 0x80) == 0)
                c2 = (char)src[i];
            else
            if((src[i] & 0xe0) == 0xc0)
            {
                c2 = (char)((src[i] & 0x1f) << 6 | src[++i] & 0x3f);
            } else
            if((src[i] & 0xf0) == 0xe0)
            {
                c2 = (char)((src[i] & 0xf) << 12 | (src[++i] & 0x3f) << 6 | src[++i] & 0x3f);
            } else
            if((src[i] & 0xf8) == 0xf0)
            {
                // For example, U+1F600 gives a high surrogate of 0xD7C0 + 0x7D = 0xD83D and a low
                // surrogate of 0xDC00 | 0x200 = 0xDE00.
                int c = (src[i] & 7) << 18 | (src[++i] & 0x3f) << 12 | (src[++i] & 0x3f) << 6 | src[++i] & 0x3f;
                // past U+FFFF: a pair of surrogates, one unknown char in a code page
                if(table == null)
                    dest[offset++] = (char)(0xd7c0 + (c >> 10));
                c2 = (char)(0xdc00 | c & 0x3ff);
            } else
            {
                // An invalid lead byte becomes '?' without being counted as unknown.
                c2 = '?';
            }
            if(table != null && c2 > 0x7f)
            {
                int mapped = table.indexOf(c2);
                if(mapped == -1)
                {
                    unknownChars++;
                    c2 = '?';
                } else
                {
                    c2 = (char)mapped;
                }
            }
            dest[offset++] = c2;
        }

        // carry the undecoded tail over to the next read
        pendingBytes = 0;
        // Bytes held back by the four-byte margin are moved to the front of rwBuf.
        if(i < count)
        {
            pendingBytes = count - i;
            System.arraycopy(src, i, src, 0, pendingBytes);
        }
        return offset;
    }

    public final int read()
        throws IOException
    {
        // A refill happens only when every decoded char has been served; readPos of -1 ends the
        // stream without another read.
        if(readPos >= charsReady && (readPos == -1 || fillBuffer() <= 0))
            return -1;
        else
            return charBuf[readPos++];
    }

    public final int read(char buffer[], int offset, int len)
        throws IOException
    {
        return -1;
    }

    public final void close()
        throws IOException
    {
        // Closes the underlying byte stream.
        sin.close();
    }
}
