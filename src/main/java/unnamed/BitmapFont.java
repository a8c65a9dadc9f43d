/*
 * Loads a bitmap font from a resource: one image holding every glyph, plus tables of glyph
 * position and advance for char codes 0 to 255. getGlyphX and getGlyphY turn a char into its cell
 * offset in the image for clipped drawing. Other images can be stored by number and switched in
 * with selectImage; the loaded image is number 0.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class BitmapFont
{

    /**
     * Any failure is swallowed, leaving image null and no image 0 stored. charHeight is replaced
     * by the file's value and lineSpacing ends at 0.
     */
    public BitmapFont()
    {
        charHeight = 8;
        lineSpacing = 0;
        try
        {
            loadFont(getClass().getResourceAsStream("/verdana9.dat"));
        }
        catch(Throwable _ex) { }
        imageCache = new Hashtable(5);
        if(image != null)
            imageCache.put("0", image);
    }

    public BitmapFont(String resource)
    {
        charHeight = 8;
        lineSpacing = 0;
        try
        {
            loadFont(getClass().getResourceAsStream(resource));
        }
        catch(Throwable _ex) { }
        imageCache = new Hashtable(5);
        if(image != null)
            imageCache.put("0", image);
    }

    // Font file: name, glyph height, image size, image bytes, then glyph table
    private boolean loadFont(InputStream inputstream)
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataInputStream datainputstream = null;
        short imageSize = 0;
        try
        {
            glyphIndices = new short[256];
            glyphAdvances = new short[256];
            datainputstream = new DataInputStream(inputstream);
            datainputstream.readUTF();
            charHeight = datainputstream.readByte();
            // imageSize is the byte length of the image data and also the length given to createImage.
            imageSize = datainputstream.readShort();
            long t1 = System.currentTimeMillis();
            int i;
            // image bytes are read for at most three seconds
            while((i = datainputstream.read()) != -1)
            {
                if((System.currentTimeMillis() - t1) > 3000L) break;
                bytearrayoutputstream.write(i);
                if(bytearrayoutputstream.size() >= imageSize) break;
            }

            try
            {
                char c;
                // glyph entries run until the stream ends
                while((c = datainputstream.readChar()) != -1)
                {
                    // Each entry is a two-byte char followed by its image position and its
                    // advance. A char code of 256 or more ends the table through the outer catch.
                    glyphIndices[c] = datainputstream.readShort();
                    glyphAdvances[c] = datainputstream.readShort();
                }
            }
            catch(IOException _ex) { }
        }
        catch(Exception _ex) { }
        finally
        {
            if(datainputstream != null)
                try
                {
                    datainputstream.close();
                }
                catch(IOException _ex) { }
            // The image is created even when the table ended early; chars with no entry keep
            // position and advance 0.
            image = Image.createImage(bytearrayoutputstream.toByteArray(), 0, imageSize);
            return true;
        }
    }

    public final void putImage(int number, Image image)
    {
        imageCache.put(number + "", image);
    }

    private boolean hasImage(int number)
    {
        return imageCache.containsKey(number + "");
    }

    /**
     * Falls back to image 0 when nothing is stored under number.
     */
    public final void selectImage(int number)
    {
        if(hasImage(number))
            image = (Image)imageCache.get(number + "");
        else
            image = (Image)imageCache.get("0");
    }

    public final int getGlyphX(char c)
    {
        // The position packs row * image width + x. Example: with a 128-pixel-wide image, 300
        // gives x 44 in row 2, and getGlyphY returns 2 * (charHeight + lineSpacing).
        return getGlyphIndex(c) % image.getWidth();
    }

    public final int getGlyphY(char c)
    {
        return (getGlyphIndex(c) / image.getWidth()) * (charHeight + lineSpacing);
    }

    private int getGlyphIndex(char c)
    {
        // Codes past the table use the entry for space.
        if(c < glyphIndices.length)
            return glyphIndices[c];
        else
            return glyphIndices[32];
    }

    public final int getGlyphAdvance(char c)
    {
        if(c < glyphAdvances.length)
            return glyphAdvances[c];
        else
            return glyphAdvances[32];
    }

    public Image image;
    private Hashtable imageCache;
    private short glyphIndices[];
    private short glyphAdvances[];
    public short charHeight;
    public short lineSpacing;
}
