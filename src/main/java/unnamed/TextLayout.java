/*
 * Lays out and draws text with named bitmap fonts through one shared instance. The last font
 * registered or selected becomes the default, used whenever a font name is unknown. countLines
 * wraps greedily at a pixel width and caches break offsets and line widths under the text's
 * hashCode plus the width and the font name. drawWrapped takes its breaks through countLines, and
 * setClip must be called first to set the glyph clip rectangle.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextLayout
{

    /**
     * Private, so getInstance is the only way to get one; breakChar 0 makes a NUL char in the text
     * force a line break.
     */
    private TextLayout()
    {
        currentFont = null;
        breakChar = 0;
        fonts = new Hashtable(3);
        breakCache = new Hashtable(5);
        widthCache = new Hashtable(5);
        breaks = new Vector(0);
        lineWidths = new Vector(0);
    }

    public static TextLayout getInstance()
    {
        if(instance == null)
            instance = new TextLayout();
        return instance;
    }

    /**
     * Draws chars start up to end, clamped to the string length, from x with the top at y. Each
     * glyph is drawn through a clip the size of its cell, intersected with the setClip rectangle,
     * and the whole font image is shifted so only that glyph shows. breakChar takes no space. The
     * Graphics clip is left changed afterwards.
     */
    private void drawClipped(Graphics graphics, String text, int start, int end, int x, int y, int anchor)
    {
        if(currentFont == null)
        {
            graphics.drawString(text, x, y, anchor);
            return;
        }
        int penX = x;
        for(int i = start; i < Math.min(end, text.length()); i++)
        {
            char c = text.charAt(i);
            if(c != breakChar)
            {
                glyphX = currentFont.getGlyphX(c);
                glyphY = currentFont.getGlyphY(c);
                glyphAdvance = currentFont.getGlyphAdvance(c);
                graphics.setClip(penX, y, glyphAdvance, currentFont.charHeight);
                graphics.clipRect(clipX, clipY, clipW, clipH);
                graphics.drawImage(currentFont.image, penX - glyphX, y - glyphY, Graphics.LEFT | Graphics.TOP);
                penX += glyphAdvance;
            }
        }

    }

    /**
     * Works like drawClipped but takes an explicit font, does not intersect with the setClip
     * rectangle and draws breakChar like any other char.
     */
    private void drawGlyphs(Graphics graphics, String text, int start, int end, int x, int y, int anchor, BitmapFont font)
    {
        if(font == null)
        {
            graphics.drawString(text, x, y, anchor);
            return;
        }
        int penX = x;
        for(int i = start; i < Math.min(end, text.length()); i++)
        {
            char c = text.charAt(i);
            glyphX = font.getGlyphX(c);
            glyphY = font.getGlyphY(c);
            glyphAdvance = font.getGlyphAdvance(c);
            graphics.setClip(penX, y, glyphAdvance, font.charHeight);
            graphics.drawImage(font.image, penX - glyphX, y - glyphY, Graphics.LEFT | Graphics.TOP);
            penX += glyphAdvance;
        }

    }

    /**
     * Glyphs are always placed from the top-left by drawImage, whatever anchor holds.
     */
    public final void drawText(Graphics graphics, String text, int x, int y, int anchor, String fontName)
    {
        drawGlyphs(graphics, text, 0, text.length(), x, y, anchor, getFont(fontName));
    }

    private BitmapFont getFont(String name)
    {
        if(fonts.containsKey(name))
            return (BitmapFont)fonts.get(name);
        else
            return currentFont;
    }

    /**
     * Lines step down by charHeight + lineSpacing; with 8 and 0, the line with index 3 sits at y +
     * 24. Lines that start above the clip top are skipped; the clip hides anything below it.
     */
    public final void drawWrapped(Graphics graphics, String text, int x, int width, int y, String fontName)
    {
        int line = 0;
        String key = text.hashCode() + "-" + width + "-" + fontName;
        // The font is used for this text only; the default is put back at the end.
        BitmapFont previousFont = currentFont;
        currentFont = getFont(fontName);
        // countLines takes the breaks from the cache, or wraps the text first on a miss.
        countLines(text, width, fontName);
        lineBreaks = breaks;
        lineWidths = (Vector)widthCache.get(key);
        int start = 0;
        for(line = 0; line < lineBreaks.size(); line++)
        {
            int end = ((Integer)lineBreaks.elementAt(line)).intValue();
            int lineY = y + line * (currentFont.charHeight + currentFont.lineSpacing);
            if(lineY >= clipY)
                drawClipped(graphics, text, start, end, x, lineY, Graphics.LEFT | Graphics.TOP);
            start = end;
        }

        // The last line runs from the last break to the end; Integer.MAX_VALUE is clamped to the
        // length in drawClipped.
        drawClipped(graphics, text, start, Integer.MAX_VALUE, x, y + line * (currentFont.charHeight + currentFont.lineSpacing), Graphics.LEFT | Graphics.TOP);
        currentFont = previousFont;
    }

    public final void setClip(int x, int y, int width, int height)
    {
        clipX = x;
        clipY = y;
        clipW = width;
        clipH = height;
    }

    // Breaks text into lines of the given width, caching break offsets and line widths
    public final int countLines(String text, int width, String fontName)
    {
        BitmapFont font = (BitmapFont)fonts.get(fontName);
        if(font == null)
            font = currentFont;
        if(text == null)
            text = " ";
        String key = text.hashCode() + "-" + width + "-" + fontName;
        if(breakCache.containsKey(key))
        {
            breaks = (Vector)breakCache.get(key);
            return breaks.size() + 1;
        }
        Vector newBreaks = new Vector();
        Vector newWidths = new Vector();
        int lastSpace = 0;
        int widthToSpace = 0;
        int spaces = 0;
        // free is the width still free on the line, spaces counts the spaces on it, lastSpace is
        // the offset of the last space and widthToSpace is the line width up to that space.
        int free = width;
        int pos;
        try
        {
            for(pos = 0; pos < text.length();)
            {
                char c = text.charAt(pos);
                // A forced break records its own offset, so the break char begins the next
                // substring in splitLines.
                if(c == breakChar)
                {
                    newWidths.addElement(new Integer(width - free));
                    free = width;
                    spaces = 0;
                    newBreaks.addElement(new Integer(pos++));
                } else
                {
                    if(c == ' ')
                    {
                        lastSpace = pos;
                        spaces++;
                        widthToSpace = width - free;
                    }
                    free -= font.getGlyphAdvance(c);
                    // Example: with width 30, glyphs 6 wide and the text "ab cd ef", the second
                    // space drives free to -6. Scanning resumes at offset 6, break 6 and width 30
                    // are recorded, and "ef" ends with width 12.
                    // A char alone on its line stays there, even when it is wider than the line.
                    if(free < 0 && width - free > font.getGlyphAdvance(c))
                    {
                        // With no space on the line, the break falls on the current char, which is
                        // not consumed and is measured again on the next line.
                        if(spaces == 0)
                        {
                            widthToSpace = width - free - font.getGlyphAdvance(c);
                        } else
                        {
                            // wrap after the last space
                            pos = lastSpace + 1;
                            spaces = 0;
                        }
                        newBreaks.addElement(new Integer(pos));
                        newWidths.addElement(new Integer(widthToSpace));
                        free = width;
                    } else
                    {
                        pos++;
                    }
                }
            }

            newWidths.addElement(new Integer(width - free));
            breaks = newBreaks;
            lineWidths = newWidths;
            breakCache.put(key, breaks);
            widthCache.put(key, lineWidths);
        }
        catch(Throwable _ex)
        {
            // Any Throwable leaves a single break at 0 and caches nothing.
            breaks = new Vector();
            breaks.addElement(new Integer(0));
        }
        return breaks.size() + 1;
    }

    /**
     * Uses the font registered as "text" and the breaks that countLines leaves in the shared
     * field. A wrapped line keeps its trailing space.
     */
    public final Vector splitLines(String text, int width)
    {
        countLines(text, width, "text");
        Vector lines = new Vector(breaks.size());
        int end = 0;
        int start = 0;
        for(int i = 0; i < breaks.size(); i++)
        {
            end = ((Integer)breaks.elementAt(i)).intValue();
            lines.addElement(text.substring(start, end));
            start = end;
        }

        lines.addElement(text.substring(start));
        return lines;
    }

    public final Vector splitLinesWithFont(String text, int width, String fontName)
    {
        countLines(text, width, fontName);
        Vector lines = new Vector(breaks.size());
        int end = 0;
        int start = 0;
        for(int i = 0; i < breaks.size(); i++)
        {
            end = ((Integer)breaks.elementAt(i)).intValue();
            lines.addElement(text.substring(start, end));
            start = end;
        }

        lines.addElement(text.substring(start));
        return lines;
    }

    public final void selectFontImage(String fontName, int imageNumber)
    {
        if(fonts.containsKey(fontName))
            ((BitmapFont)fonts.get(fontName)).selectImage(imageNumber);
    }

    /**
     * A later font under the same name replaces the earlier one.
     */
    public final void registerFont(BitmapFont font, String name)
    {
        // A font whose image failed to load is left out, so the font registered before stays.
        if(font == null || font.image == null)
        {
            return;
        } else
        {
            fonts.put(name, font);
            currentFont = font;
            return;
        }
    }

    public final boolean selectFont(String name)
    {
        if(fonts.containsKey(name))
        {
            currentFont = (BitmapFont)fonts.get(name);
            return true;
        } else
        {
            return false;
        }
    }

    public final int getTextWidth(String text, String fontName)
    {
        BitmapFont font = currentFont;
        if(fonts.containsKey(fontName))
            font = (BitmapFont)fonts.get(fontName);
        int width = 0;
        for(int i = 0; i < text.length(); i++)
            width += font.getGlyphAdvance(text.charAt(i));

        return width;
    }

    public final int getLineHeight(String fontName)
    {
        BitmapFont font = getFont(fontName);
        if(font != null)
            return font.charHeight;
        else
            return 0;
    }

    /**
     * Returns the cached line widths, or an empty Vector when nothing is cached.
     */
    public final Vector getCachedWidths(String text, int width, String fontName)
    {
        String key = text.hashCode() + "-" + width + "-" + fontName;
        if(widthCache.containsKey(key))
            return (Vector)widthCache.get(key);
        else
            return new Vector(0);
    }

    private BitmapFont currentFont;
    private Hashtable fonts;
    private Hashtable breakCache;
    private Hashtable widthCache;
    private int glyphX;
    private int glyphAdvance;
    private int glyphY;
    private Vector breaks;
    private Vector lineWidths;
    private char breakChar;
    public Vector lineBreaks;
    private int clipX;
    private int clipY;
    private int clipW;
    private int clipH;
    private static TextLayout instance = null;
}
