/*
 * Draws soft-key label backgrounds along the bottom of the screen from a left cap, tiled middle
 * and right cap image. If any of the three came back as the shared placeholder, it draws filled
 * rounded rectangles instead. layout derives the bar's top and height from the screen height,
 * leftOffset and textHeight, and every setter runs it again. Callers draw a key, then put its
 * label at the returned x and at getTextY.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.dalmevia.mobile.applications.contentshow.ContentMidlet;

public final class SoftKeyBar
{

    /**
     * i and j are the screen width and height; k widens the clip when images are drawn. leftOffset
     * and textHeight stay 0 until their setters run.
     */
    public SoftKeyBar(int i, int j, int k)
    {
        imageRight = null;
        imageLeft = null;
        imageMid = null;
        padding = 4;
        width = i;
        height = j;
        extraWidth = k;
        imageLeft = ContentMidlet.loadImageOrPlaceholder("/softkey_left.png");
        imageMid = ContentMidlet.loadImageOrPlaceholder("/softkey_mid.png");
        imageRight = ContentMidlet.loadImageOrPlaceholder("/softkey_right.png");
        layout();
    }

    /**
     * Example: with height 320, leftOffset 2 and a 20-pixel middle image, barY is 298.
     */
    private void layout()
    {
        if(imageMid == ContentMidlet.placeholderImage || imageLeft == ContentMidlet.placeholderImage || imageRight == ContentMidlet.placeholderImage)
        {
            barHeight = textHeight;
            barY = height - leftOffset - textHeight;
            return;
        } else
        {
            barHeight = imageMid.getHeight();
            barY = height - leftOffset - barHeight;
            return;
        }
    }

    // Draws the left (0) or right (1) key background; returns the x for its label
    public final int drawSoftKey(Graphics graphics, int i, int j)
    {
        // The key is the label width plus padding on both sides, so a 40-pixel label gives a
        // 48-pixel key with the label 4 pixels in.
        int l = i + 2 * padding;
        int k = 0;
        try
        {
            if(imageMid == ContentMidlet.placeholderImage || imageLeft == ContentMidlet.placeholderImage || imageRight == ContentMidlet.placeholderImage)
            {
                if(j == 0)
                {
                    graphics.fillRoundRect(leftOffset, barY, l, barHeight, padding, padding);
                    k = leftOffset;
                } else
                {
                    graphics.fillRoundRect((width - leftOffset - l), barY, l, barHeight, padding, padding);
                    k = width - leftOffset - l;
                }
                return k + padding;
            }


            if(j == 0)
            {
                k = leftOffset;
                graphics.setClip(k, barY, l + extraWidth, barHeight);
                graphics.drawImage(imageLeft, k, barY, Graphics.LEFT | Graphics.TOP);
                graphics.drawImage(imageRight, k + l, barY, Graphics.RIGHT | Graphics.TOP);
                i = k + imageLeft.getWidth();
                k += padding;
                // Middle tiles are clipped to the gap between the caps.
                graphics.clipRect(i, barY, (l - imageLeft.getWidth()) - imageRight.getWidth() + extraWidth, barHeight);
                for(; i < leftOffset + l - imageRight.getWidth(); i += imageMid.getWidth())
                    graphics.drawImage(imageMid, i, barY, Graphics.LEFT | Graphics.TOP);

            } else
            if(j == 1)
            {
                k = width - leftOffset - l;
                k += padding;
                graphics.setClip(width - leftOffset - l, barY, width - leftOffset, barHeight);
                graphics.drawImage(imageLeft, width - leftOffset - l, barY, Graphics.LEFT | Graphics.TOP);
                graphics.drawImage(imageRight, (width - leftOffset - l) + l, barY, Graphics.RIGHT | Graphics.TOP);
                i = (width - leftOffset - l) + imageLeft.getWidth();
                graphics.clipRect(i, barY, (l - imageLeft.getWidth()) - imageRight.getWidth() + extraWidth, barHeight);
                for(; i < (width - leftOffset - imageRight.getWidth()); i += imageMid.getWidth())
                    graphics.drawImage(imageMid, i, barY, Graphics.LEFT | Graphics.TOP);
            } else
            {
                // Any side other than 0 or 1 draws nothing; a failure in drawing also returns
                // padding.
                k = padding;
            }
        }
        catch(Exception _ex)
        {
            k = padding;
        }
        return k;
    }

    public final void setLeftOffset(int i)
    {
        leftOffset = i;
        layout();
    }

    public final void setTextHeight(int i)
    {
        textHeight = i;
        layout();
    }

    public final int getTextY()
    {
        // With barHeight 20 and textHeight 12 the text top is barY + 4; a font taller than the bar
        // starts above it.
        return barY + (barHeight - textHeight >> 1);
    }

    public final int getBottomY()
    {
        return barY + barHeight;
    }

    public final void setSize(int i, int j)
    {
        width = i;
        height = j;
        layout();
    }

    private Image imageRight;
    private Image imageLeft;
    private Image imageMid;
    private int width;
    private int height;
    public int barY;
    private int barHeight;
    private int leftOffset;
    private int extraWidth;
    private int padding;
    private int textHeight;
}
