/*
 * Turns a byte stream into a Reader that maps each byte to one char. Each byte is either kept as
 * it is or, for a fixed set of byte values, replaced by a Polish Unicode letter. Both decoding
 * loops share skipLf, set after a CR, so line endings fold the same way whichever one runs.
 * readText calls a loop again and again into the shared 256-char buffer until a chunk comes back
 * short, while read fills the caller's array across lines. The public buffer, count, lastByte and
 * lastChar fields are overwritten by every call.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public final class PolishTextReader extends Reader
{

    /**
     * skipLf starts false, so the first CR or LF byte seen produces a newline.
     */
    public PolishTextReader(InputStream inputstream)
    {
        skipLf = false;
        buffer = new char[256];
        count = 0;
        stream = inputstream;
    }

    /**
     * Closing goes to the wrapped stream; this reader holds no other resource.
     */
    public final void close()
        throws IOException
    {
        stream.close();
    }

    // Reads one line; true maps Windows-1250 Polish letters to Unicode
    public final String readText(boolean mapPolish)
        throws IOException
    {
        // Chunks are appended until one comes back shorter than the 256-char buffer, which happens
        // at a newline or at end of stream; a 600-char line is read as 256, 256, then 88.
        StringBuffer stringbuffer = new StringBuffer();
        int j;
        if(mapPolish)
        {
            do
            {
                if((j = readMappedChunk(buffer, 0, buffer.length, true)) > 0)
                    stringbuffer.append(buffer, 0, j);
            } while(j == buffer.length);
        } else
        {
            do
            {
                if((j = readRawChunk(buffer, 0, buffer.length, true)) > 0)
                    stringbuffer.append(buffer, 0, j);
            } while(j == buffer.length);
        }
        // A -1 from the last chunk with nothing read becomes null, so callers can tell end of input
        // apart from an empty line, which returns an empty string.
        if(j == -1 && stringbuffer.length() == 0)
            return null;
        if(stringbuffer.length() > 0)
            return stringbuffer.toString();
        else
            return "";
    }

    /**
     * Copies up to length bytes into buf from offset, one char per byte with no remapping, and
     * returns how many were stored. In line mode it stops at the first newline, which is written to
     * buf but not counted.
     */
    private int readRawChunk(char buf[], int offset, int length, boolean lineMode)
        throws IOException
    {
        count = 0;
        int pos = offset;
        do
        {
            // Once length chars are stored the loop stops before reading, so the next byte stays in
            // the stream.
            if(count >= length)
                break;
            lastByte = stream.read();
            if(lastByte != -1)
            {
                lastChar = '\0';
                switch(lastByte)
                {
                case '\r':
                case '\n':
                    // an LF right after a CR is dropped, so a CR LF pair gives one '\n'
                    if(skipLf && lastByte == '\n')
                    {
                        skipLf = false;
                        continue;
                    }
                    skipLf = lastByte == '\r';
                    lastChar = '\n';
                    break;

                default:
                    skipLf = false;
                    lastChar = (char)lastByte;
                    break;
                }
                buf[pos] = lastChar;
                // in line mode the '\n' ends the chunk and is not counted
                if(lineMode && lastChar == '\n')
                    break;
                pos++;
                count++;
                continue;
            }
            // Reaching end of stream after storing some chars returns that count; only an empty
            // chunk reports -1.
            if(count == 0)
                count = -1;
            break;
        } while(true);
        return count;
    }

    private int readMappedChunk(char buf[], int offset, int length, boolean lineMode)
        throws IOException
    {
        count = 0;
        int pos = offset;
        do
        {
            if(count >= length)
                break;
            lastByte = stream.read();
            if(lastByte != -1)
            {
                lastChar = '\0';
                switch(lastByte)
                {
                case '\r':
                case '\n':
                    // an LF right after a CR is dropped, so a CR LF pair gives one '\n'
                    if(skipLf && lastByte == '\n')
                    {
                        skipLf = false;
                        continue;
                    }
                    skipLf = lastByte == '\r';
                    lastChar = '\n';
                    break;

                default:
                    skipLf = false;
                    // Only the byte values listed here are remapped; any other byte, ASCII
                    // included, becomes the char with the same value.
                    switch(lastByte)
                    {
                    case 163:
                        lastChar = '\u0141';
                        break;

                    case 202:
                        lastChar = '\u0118';
                        break;

                    case 140:
                        lastChar = '\u015A';
                        break;

                    case 143:
                        lastChar = '\u0179';
                        break;

                    case 175:
                        lastChar = '\u017B';
                        break;

                    case 209:
                        lastChar = '\u0143';
                        break;

                    case 211:
                        lastChar = '\u00D3';
                        break;

                    case 243:
                        lastChar = '\u00F3';
                        break;

                    case 156:
                        lastChar = '\u015B';
                        break;

                    case 159:
                        lastChar = '\u017A';
                        break;

                    case 165:
                        lastChar = '\u0104';
                        break;

                    case 179:
                        lastChar = '\u0142';
                        break;

                    case 191:
                        lastChar = '\u017C';
                        break;

                    case 185:
                        lastChar = '\u0105';
                        break;

                    case 198:
                        lastChar = '\u0106';
                        break;

                    case 230:
                        lastChar = '\u0107';
                        break;

                    case 234:
                        lastChar = '\u0119';
                        break;

                    case 241:
                        lastChar = '\u0144';
                        break;

                    default:
                        lastChar = (char)lastByte;
                        break;
                    }
                    break;
                }
                buf[pos] = lastChar;
                // in line mode the '\n' ends the chunk and is not counted
                if(lineMode && lastChar == '\n')
                    break;
                pos++;
                count++;
                continue;
            }
            if(count == 0)
                count = -1;
            break;
        } while(true);
        return count;
    }

    /**
     * Reader entry point: remaps bytes as readText(true) does but without line mode, so newlines
     * are stored and counted and one call can span several lines; returns -1 at end of stream.
     */
    public final int read(char buf[], int offset, int length)
        throws IOException
    {
        return readMappedChunk(buf, offset, length, false);
    }

    /**
     * Applies the same byte-value table as readMappedChunk, in place, to chars that were made one
     * per byte without remapping. Chars outside the table are left alone, so running it twice
     * changes nothing more.
     */
    public static void fixPolishChars(char ac[])
    {
        for(int i = 0; i < ac.length; i++)
            switch(ac[i])
            {
            case 185: 
                ac[i] = '\u0105';
                break;

            case 202: 
                ac[i] = '\u0118';
                break;

            case 163: 
                ac[i] = '\u0141';
                break;

            case 140: 
                ac[i] = '\u015A';
                break;

            case 143: 
                ac[i] = '\u0179';
                break;

            case 175: 
                ac[i] = '\u017B';
                break;

            case 209: 
                ac[i] = '\u0143';
                break;

            case 211: 
                ac[i] = '\u00D3';
                break;

            default:
                break;

            case 243: 
                ac[i] = '\u00F3';
                break;

            case 156: 
                ac[i] = '\u015B';
                break;

            case 159: 
                ac[i] = '\u017A';
                break;

            case 165: 
                ac[i] = '\u0104';
                break;

            case 179: 
                ac[i] = '\u0142';
                break;

            case 191: 
                ac[i] = '\u017C';
                break;

            case 198: 
                ac[i] = '\u0106';
                break;

            case 230: 
                ac[i] = '\u0107';
                break;

            case 234: 
                ac[i] = '\u0119';
                break;

            case 241: 
                ac[i] = '\u0144';
                break;
            }

    }

    private InputStream stream;
    /**
     * True right after a CR byte; an LF that follows it is dropped.
     */
    private boolean skipLf;
    /**
     * Scratch space for readText, overwritten on every line read.
     */
    public char buffer[];
    /**
     * Result of the latest chunk call, -1 included.
     */
    public int count;
    public int lastByte;
    public char lastChar;
}
