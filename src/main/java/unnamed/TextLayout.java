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
     * Draws chars i up to j, clamped to the string length, from x=k with the top at y=l. Each
     * glyph is drawn through a clip the size of its cell, intersected with the setClip rectangle,
     * and the whole font image is shifted so only that glyph shows. breakChar takes no space. The
     * Graphics clip is left changed afterwards.
     */
    private void drawClipped(Graphics graphics, String s, int i, int j, int k, int l, int i1)
    {
        int j1 = 0;
        if(currentFont == null)
        {
            graphics.drawString(s, k, l, i1);
            return;
        }
        j1 = k;
        for(int k1 = i; k1 < Math.min(j, s.length()); k1++)
        {
            char c = s.charAt(k1);
            if(c != breakChar)
            {
                glyphX = currentFont.getGlyphX(c);
                glyphY = currentFont.getGlyphY(c);
                glyphAdvance = currentFont.getGlyphAdvance(c);
                graphics.setClip(j1, l, glyphAdvance, currentFont.charHeight);
                graphics.clipRect(clipX, clipY, clipW, clipH);
                graphics.drawImage(currentFont.image, j1 - glyphX, l - glyphY, Graphics.LEFT | Graphics.TOP);
                j1 += glyphAdvance;
            }
        }

    }

    /**
     * Works like drawClipped but takes an explicit font, does not intersect with the setClip
     * rectangle and draws breakChar like any other char.
     */
    private void drawGlyphs(Graphics graphics, String s, int i, int j, int k, int l, int i1, BitmapFont bitmapfont)
    {
        int j1 = 0;
        if(bitmapfont == null)
        {
            graphics.drawString(s, k, l, i1);
            return;
        }
        j1 = k;
        for(int k1 = i; k1 < Math.min(j, s.length()); k1++)
        {
            char c = s.charAt(k1);
            glyphX = bitmapfont.getGlyphX(c);
            glyphY = bitmapfont.getGlyphY(c);
            glyphAdvance = bitmapfont.getGlyphAdvance(c);
            graphics.setClip(j1, l, glyphAdvance, bitmapfont.charHeight);
            graphics.drawImage(bitmapfont.image, j1 - glyphX, l - glyphY, Graphics.LEFT | Graphics.TOP);
            j1 += glyphAdvance;
        }

    }

    /**
     * Glyphs are always placed from the top-left by drawImage, whatever k holds.
     */
    public final void drawText(Graphics graphics, String s, int i, int j, int k, String s1)
    {
        drawGlyphs(graphics, s, 0, s.length(), i, j, k, getFont(s1));
    }

    private BitmapFont getFont(String s)
    {
        if(fonts.containsKey(s))
            return (BitmapFont)fonts.get(s);
        else
            return currentFont;
    }

    /**
     * Lines step down by charHeight + lineSpacing; with 8 and 0, the line with index 3 sits at k +
     * 24. Lines that start above the clip top are skipped; the clip hides anything below it.
     */
    public final void drawWrapped(Graphics graphics, String s, int i, int j, int k, String s1)
    {
        int l = 0;
        String s2 = (new StringBuffer()).append(s.hashCode()).append("-").append(j).append("-").append(s1).toString();
        // The font is used for this text only; the default is put back at the end.
        BitmapFont bitmapfont = currentFont;
        currentFont = getFont(s1);
        // countLines takes the breaks from the cache, or wraps the text first on a miss.
        countLines(s, j, s1);
        lineBreaks = breaks;
        lineWidths = (Vector)widthCache.get(s2);
        int i1 = 0;
        for(l = 0; l < lineBreaks.size(); l++)
        {
            Integer integer = (Integer)lineBreaks.elementAt(l);
            int j1 = k + l * (currentFont.charHeight + currentFont.lineSpacing);
            if(j1 >= clipY)
                drawClipped(graphics, s, i1, integer.intValue(), i, j1, Graphics.LEFT | Graphics.TOP);
            i1 = integer.intValue();
        }

        // The last line runs from the last break to the end; Integer.MAX_VALUE is clamped to the
        // length in drawClipped.
        drawClipped(graphics, s, i1, Integer.MAX_VALUE, i, k + l * (currentFont.charHeight + currentFont.lineSpacing), Graphics.LEFT | Graphics.TOP);
        currentFont = bitmapfont;
    }

    public final void setClip(int i, int j, int k, int l)
    {
        clipX = i;
        clipY = j;
        clipW = k;
        clipH = l;
    }

    // Breaks s into lines of width i, caching break offsets and line widths
    public final int countLines(String s, int i, String s1)
    {
        BitmapFont bitmapfont = (BitmapFont)fonts.get(s1);
        if(bitmapfont == null)
            bitmapfont = currentFont;
        if(s == null)
            s = " ";
        String s2 = (new StringBuffer()).append(s.hashCode()).append("-").append(i).append("-").append(s1).toString();
        if(breakCache.containsKey(s2))
        {
            breaks = (Vector)breakCache.get(s2);
            return breaks.size() + 1;
        }
        Vector vector = new Vector();
        Vector vector1 = new Vector();
        int l = 0;
        int k = 0;
        int j1 = 0;
        // i1 is the width still free on the line, j1 counts the spaces on it, l is the offset of
        // the last space and k is the line width up to that space.
        int i1 = i;
        int k1;
        try
        {
            for(k1 = 0; k1 < s.length();)
            {
                char c = s.charAt(k1);
                // A forced break records its own offset, so the break char begins the next
                // substring in splitLines.
                if(c == breakChar)
                {
                    vector1.addElement(new Integer(i - i1));
                    i1 = i;
                    j1 = 0;
                    vector.addElement(new Integer(k1++));
                } else
                {
                    if(c == ' ')
                    {
                        l = k1;
                        j1++;
                        k = i - i1;
                    }
                    i1 -= bitmapfont.getGlyphAdvance(c);
                    // Example: with width 30, glyphs 6 wide and the text "ab cd ef", the second
                    // space drives i1 to -6. Scanning resumes at offset 6, break 6 and width 30
                    // are recorded, and "ef" ends with width 12.
                    // A char alone on its line stays there, even when it is wider than the line.
                    if(i1 < 0 && i - i1 > bitmapfont.getGlyphAdvance(c))
                    {
                        // With no space on the line, the break falls on the current char, which is
                        // not consumed and is measured again on the next line.
                        if(j1 == 0)
                        {
                            j1 = 0;
                            k = i - i1 - bitmapfont.getGlyphAdvance(c);
                        } else
                        {
                            // wrap after the last space
                            k1 = l + 1;
                            j1 = 0;
                        }
                        vector.addElement(new Integer(k1));
                        vector1.addElement(new Integer(k));
                        i1 = i;
                    } else
                    {
                        k1++;
                    }
                }
            }

            vector1.addElement(new Integer(i - i1));
            breaks = vector;
            lineWidths = vector1;
            breakCache.put(s2, breaks);
            widthCache.put(s2, lineWidths);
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
    public final Vector splitLines(String s, int i)
    {
        countLines(s, i, "text");
        Vector vector = new Vector(breaks.size());
        int l = 0;
        int k = 0;
        for(int i1 = 0; i1 < breaks.size(); i1++)
        {
            l = ((Integer)breaks.elementAt(i1)).intValue();
            vector.addElement(s.substring(k, l));
            k = l;
        }

        vector.addElement(s.substring(k));
        return vector;
    }

    public final Vector splitLinesWithFont(String s, int i, String s1)
    {
        countLines(s, i, s1);
        Vector vector = new Vector(breaks.size());
        int j = 0;
        int i1 = 0;
        for(int j1 = 0; j1 < breaks.size(); j1++)
        {
            j = ((Integer)breaks.elementAt(j1)).intValue();
            vector.addElement(s.substring(i1, j));
            i1 = j;
        }

        vector.addElement(s.substring(i1));
        return vector;
    }

    public final void selectFontImage(String s, int i)
    {
        if(fonts.containsKey(s))
            ((BitmapFont)fonts.get(s)).selectImage(i);
    }

    /**
     * A later font under the same name replaces the earlier one.
     */
    public final void registerFont(BitmapFont bitmapfont, String s)
    {
        // A font whose image failed to load is left out, so the font registered before stays.
        if(bitmapfont == null || bitmapfont.image == null)
        {
            return;
        } else
        {
            fonts.put(s, bitmapfont);
            currentFont = bitmapfont;
            return;
        }
    }

    public final boolean selectFont(String s)
    {
        if(fonts.containsKey(s))
        {
            currentFont = (BitmapFont)fonts.get(s);
            return true;
        } else
        {
            return false;
        }
    }

    public final int getTextWidth(String s, String s1)
    {
        BitmapFont bitmapfont = currentFont;
        if(fonts.containsKey(s1))
            bitmapfont = (BitmapFont)fonts.get(s1);
        int j = 0;
        for(int i = 0; i < s.length(); i++)
            j += bitmapfont.getGlyphAdvance(s.charAt(i));

        return j;
    }

    public final int getLineHeight(String s)
    {
        BitmapFont bitmapfont = getFont(s);
        if(bitmapfont != null)
            return bitmapfont.charHeight;
        else
            return 0;
    }

    /**
     * Returns the cached line widths, not the break offsets, or an empty Vector when nothing is
     * cached.
     */
    public final Vector getCachedBreaks(String s, int i, String s2)
    {
        String s1 = (new StringBuffer()).append(s.hashCode()).append("-").append(i).append("-").append(s2).toString();
        if(widthCache.containsKey(s1))
            return (Vector)widthCache.get(s1);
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
