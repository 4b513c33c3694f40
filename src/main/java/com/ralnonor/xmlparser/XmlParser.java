/*
 * A small streaming XML reader that reports elements and text to an XmlHandler. parse alternates
 * parseText, which reads up to and consumes the next '<', with parseTag, which reads up to and
 * consumes the next '>', so each half starts right after the other's delimiter. The first start
 * tag names the root; parsing stops when an end tag with that name arrives or when input runs out,
 * both signalled internally by EndOfParseException. Processing instructions are skipped and
 * element names are lower-cased.
 */
package com.ralnonor.xmlparser;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;

import unnamed.XmlHandler;

public final class XmlParser
{
    /**
     * The current input reader.
     */

    private Reader reader;
    
    /**
     * The current XmlHandler object.
     */

    private XmlHandler      handler;
    
    /**
     * The name of the root element.
     */

    private String rootName = null;

    /**
     * Is the file utf-8 ?
     */

    private boolean utf8;

    /**
     * lowerCaseNames is set only here, so every element name that reaches the handler is lower
     * case.
     */
    public XmlParser(XmlHandler i_xmlHandler)
    {
        this.handler        = i_xmlHandler;
        lowerCaseNames = true;
    } 

    /**
     * Returns one character from the reader, or -1 at end of input. In UTF-8 mode a lead byte of
     * the form 110xxxxx, 1110xxxx or 11110xxx selects a 2-, 3- or 4-byte sequence, and each
     * following byte must have the form 10xxxxxx or an IOException is thrown. A lead byte matching
     * none of these returns -1, which callers treat like end of input.
     */
    private int readChar()
         throws IOException
    {
        int c = -1;
        if ( -1 == (c=reader.read()) ) return -1;
        if ( !utf8 ) return c;
        else
        {
            c &= 0xff;
            if( (c & 0x80) == 0 )
                return c;

            int next;
            if( (c & 0xf8) == 0xf0 )
            {
                // UTF-8, 4 Bytes
                int value = (c&0x1f) << 6;
                next=reader.read()&0xff;
                if( (next&0xc0) != 0x80 )
                {
                    throw new IOException("Invalid UTF-8 format");
                }
                value += (next&0x3f) << 6;
                next=reader.read()&0xff;
                if( (next&0xc0) != 0x80 )
                {
                    throw new IOException("Invalid UTF-8 format");
                }
                value += (next&0x3f) << 6;
                next=reader.read()&0xff;		
                if( (next&0xc0) != 0x80 )
                {
                    throw new IOException("Invalid UTF-8 format");
                }
                value += (next&0x3f);
                return value;	
            }
            else if( (c & 0xf0) == 0xe0 )
            {
                // UTF-8, 3 Bytes
                int value = (c&0x1f) << 6;
                next=reader.read()&0xff;
                if( (next&0xc0) != 0x80 )
                {
                    throw new IOException("Invalid UTF-8 format");
                }
                value += (next&0x3f) << 6;
                next=reader.read()&0xff;
                if( (next&0xc0) != 0x80 )
                {
                    throw new IOException("Invalid UTF-8 format");
                }
                value += (next&0x3f);
                return value;
            }
            else if( (c & 0xe0) == 0xc0 )
            {
                // UTF-8, 2 Bytes
                int value = (c&0x1f) << 6;
                next=reader.read()&0xff;
                if( (next&0xc0) != 0x80 )
                {
                    throw new IOException("Invalid UTF-8 format");
                }
                value += (next&0x3f);
                return value;
            }
            else
                // unsupported lead byte
                return -1;
        }
    }

    /**
     * Collects characters up to the delimiter c, consuming c but leaving it out of the result,
     * since callers only pass '<' and '>'. End of input before any character throws
     * EndOfParseException; end of input later just returns the partial text, so trailing text is
     * still delivered and the next call ends the parse.
     */
    private String readUntil(char c)
            throws IOException, EndOfParseException
    {
        StringBuffer availableValue = new StringBuffer();

        int readChar;

        if ((readChar = readChar()) == -1)
            throw new EndOfParseException();
        
        while (readChar != -1 && readChar != c)
        {
            availableValue.append((char) readChar);
            readChar = readChar();
        }

        if (readChar != -1 && readChar != '<' && readChar != '>')
            availableValue.append((char)readChar);

        return availableValue.toString();
    }

    private static boolean isWhitespace(char c)
    {
        if( c != ' ' && c != '\t' && c != '\r' && c != '\n' )
            return false;
        return true;
    }
    
    /**
     * Splits name=value pairs; values may be double-quoted, single-quoted or bare, and a bare
     * value ends at whitespace. For the text x="1" y=2 the result maps x to 1 and y to 2. A '>'
     * where a name would start ends the scan, and a name with no '=' before the end of the text is
     * dropped.
     */
    private Hashtable parseAttributes(String source)
    {
        String name;
        char c;
        Hashtable attributes = new Hashtable();
               
        int index = 0;
        int len = source.length();
        
        StringBuffer buf = new StringBuffer();
        while (index < len)
        {
            buf.setLength(0);
            c = source.charAt(index);
            while( isWhitespace(c) )
            {
                if( ++index == len )
                    break;
                c = source.charAt(index);
            }
            if( c == '>' || index == len )
                break;
            while( c != '=' )
            {
                buf.append(c);
                if( ++index == len )
                    break;
                c = source.charAt(index);
            }
            if ( index == len )
                break;
            name = buf.toString();
            ++index;
            c = source.charAt(index);
            while( isWhitespace(c) )
            {
                if( ++index == len )
                    break;
                c = source.charAt(index);
            }
            
            int token;
            if( c == '\"' )
                token = 1;
            else if( c == '\'' )
                token = 2;
            else
                token = 0;
            
            // For a bare value the first character is already in c, so it is kept before the loop
            // resumes at the next index.
            StringBuffer valueBuffer = new StringBuffer();
            if( token == 0 )
                valueBuffer.append(c);
            ++index;
            while( index < len )
            {
                c = source.charAt(index++);
                if( (token == 0 && isWhitespace(c)) ||
                    (token == 1 && c == '\"') ||
                    (token == 2 && c == '\'') )
                    break;
                valueBuffer.append(c);
            }
            attributes.put(name, valueBuffer.toString());
        }
        return attributes;
    }
    
    private boolean lowerCaseNames;

    /**
     * A leading '/' marks an end tag and a trailing '/' an empty element, which gets both
     * startElement and endElement. Content starting with '?', such as an XML declaration, is
     * skipped without any handler call.
     */
    private void parseTag()
        throws IOException, EndOfParseException
    {
         boolean startTag = true;
         boolean endTag = false;

         String name = null;
         Hashtable attributes = null;
               
         String content = readUntil('>');
         
         if (content.startsWith("?"))
             return;

         int nameStart = 0;
         int nameEnd = content.length();

         if (content.startsWith("/"))
         {
             startTag = false;
             ++nameStart;
         }
         if (content.endsWith("/"))
         {
             endTag = true;
             --nameEnd;
         }
               
         content = content.substring(nameStart, nameEnd);
         

         int index;         
         
         // The element name runs up to the first whitespace; attributes are parsed from the text
         // after that whitespace character.
         for (index = 0; index < content.length() && !isWhitespace(content.charAt(index)); ++index);
        
         name = content.substring(0, index);

         if( lowerCaseNames )
         {
            name = name.toLowerCase();
         }
         if (index != content.length())
             attributes = parseAttributes(content.substring(index+1));

         if( startTag )
         {                        
             // Only the first start tag sets rootName, so <a><b/></a> yields start a, start b, end
             // b, end a, and the end of a stops the parse.
             if (rootName == null)
             {
                 rootName = name;
             }

             handler.startElement(name);
         }
            
         if( endTag || !startTag )
         {
             handler.endElement(name);
            
             // If this is the correct closing tag then we don't care any
             // more about the rest of the document
             if( null != rootName && name.equals(rootName) )
             {
                 throw new EndOfParseException();
             }
         }
    }

    /**
     * Text between two tags may be empty, so back-to-back tags produce characters("") calls.
     */
    private void parseText() throws IOException, EndOfParseException
    {
        String contents = readUntil('<');
        handler.characters(contents);
    }

    /**
     * Each round reads one text run and then one tag. EndOfParseException ends the loop normally,
     * while an IOException, including one for a malformed UTF-8 sequence, reaches the caller.
     */
    public final void parse(Reader reader) throws IOException
    {
        this.reader = reader;
        while (true)
        {
            try
            {
                parseText();
                parseTag();
            }
            catch (EndOfParseException caughtEndOfParseException)
            {
                return;
            }
        }
    }
    
}
// End of the XmlParser class.
