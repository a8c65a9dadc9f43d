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
     * extraWidth widens the clip when images are drawn. leftOffset and textHeight stay 0 until
     * their setters run.
     */
    public SoftKeyBar(int width, int height, int extraWidth)
    {
        imageRight = null;
        imageLeft = null;
        imageMid = null;
        padding = 4;
        this.width = width;
        this.height = height;
        this.extraWidth = extraWidth;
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
    public final int drawSoftKey(Graphics graphics, int labelWidth, int side)
    {
        // The key is the label width plus padding on both sides, so a 40-pixel label gives a
        // 48-pixel key with the label 4 pixels in.
        int keyWidth = labelWidth + 2 * padding;
        int x = 0;
        int tileX;
        try
        {
            if(imageMid == ContentMidlet.placeholderImage || imageLeft == ContentMidlet.placeholderImage || imageRight == ContentMidlet.placeholderImage)
            {
                if(side == 0)
                {
                    graphics.fillRoundRect(leftOffset, barY, keyWidth, barHeight, padding, padding);
                    x = leftOffset;
                } else
                {
                    graphics.fillRoundRect((width - leftOffset - keyWidth), barY, keyWidth, barHeight, padding, padding);
                    x = width - leftOffset - keyWidth;
                }
                return x + padding;
            }


            if(side == 0)
            {
                x = leftOffset;
                graphics.setClip(x, barY, keyWidth + extraWidth, barHeight);
                graphics.drawImage(imageLeft, x, barY, Graphics.LEFT | Graphics.TOP);
                graphics.drawImage(imageRight, x + keyWidth, barY, Graphics.RIGHT | Graphics.TOP);
                tileX = x + imageLeft.getWidth();
                x += padding;
                // Middle tiles are clipped to the gap between the caps.
                graphics.clipRect(tileX, barY, (keyWidth - imageLeft.getWidth()) - imageRight.getWidth() + extraWidth, barHeight);
                for(; tileX < leftOffset + keyWidth - imageRight.getWidth(); tileX += imageMid.getWidth())
                    graphics.drawImage(imageMid, tileX, barY, Graphics.LEFT | Graphics.TOP);

            } else
            if(side == 1)
            {
                x = width - leftOffset - keyWidth;
                x += padding;
                graphics.setClip(width - leftOffset - keyWidth, barY, width - leftOffset, barHeight);
                graphics.drawImage(imageLeft, width - leftOffset - keyWidth, barY, Graphics.LEFT | Graphics.TOP);
                graphics.drawImage(imageRight, (width - leftOffset - keyWidth) + keyWidth, barY, Graphics.RIGHT | Graphics.TOP);
                tileX = (width - leftOffset - keyWidth) + imageLeft.getWidth();
                graphics.clipRect(tileX, barY, (keyWidth - imageLeft.getWidth()) - imageRight.getWidth() + extraWidth, barHeight);
                for(; tileX < (width - leftOffset - imageRight.getWidth()); tileX += imageMid.getWidth())
                    graphics.drawImage(imageMid, tileX, barY, Graphics.LEFT | Graphics.TOP);
            } else
            {
                // Any side other than 0 or 1 draws nothing; a failure in drawing also returns
                // padding.
                x = padding;
            }
        }
        catch(Exception _ex)
        {
            x = padding;
        }
        return x;
    }

    public final void setLeftOffset(int offset)
    {
        leftOffset = offset;
        layout();
    }

    public final void setTextHeight(int textHeight)
    {
        this.textHeight = textHeight;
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

    public final void setSize(int width, int height)
    {
        this.width = width;
        this.height = height;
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
