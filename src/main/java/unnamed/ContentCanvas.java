/*
 * Shows one content page as a vertically scrolling list on a full-screen MIDP game canvas, and
 * turns key presses into navigation, menu selection, scrolling and MIDI playback. showPage
 * flattens the page content into the items array and sums their heights into scrollLimit. The
 * array holds wrapped text lines, menu blocks, images, a play-icon sprite and Integer gaps, and is
 * cached in the page's attribute table for later showings. keyPressed either navigates through the
 * midlet, changes volume, or passes a scroll request to startScroll. startScroll wakes the worker
 * thread in run(), which moves scrollY in steps and calls render to paint the slice that
 * getVisibleRange finds. moveFocus and getMenusAt keep a visible menu selected and copy its
 * actions into the page attributes that the right soft key later reads; this state is shared by
 * the event thread and the worker thread, which meet only on the lock monitor.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import pl.dalmevia.mobile.applications.contentshow.ContentMidlet;

/**
 * Singleton canvas: the constructor is private and getInstance hands out the one instance, so the
 * static layout heights below act as per-canvas state.
 */
public final class ContentCanvas extends GameCanvas implements Runnable, ContentView, PlayerListener
{

    /**
     * Pixels reserved above the scrolling area: 5 without a header image, otherwise the image
     * height plus 2, as set in setTopImage.
     */
    private static int headerHeight = 5;
    /**
     * Pixels reserved below the scrolling area for the soft-key row; it is at least the "buttons"
     * font line height and grows to the footer image height.
     */
    private static int buttonsHeight = 5;
    /**
     * Wrapping width for text and menus: the canvas width minus 10, which leaves the 5-pixel left
     * margin used by every drawText call plus an equal right margin.
     */
    private final int textWidth;
    /**
     * Height of one text or menu line: the "text" font line height plus lineSpacing; every String
     * and MenuItem height is derived from it.
     */
    private int lineHeight;
    private Image backgroundImage = null;
    private Image nextIcon = null;
    private Image prevIcon = null;
    /**
     * Mixed content list in paint order; each entry's height comes from its type: String is one
     * line, MenuItem is its line count times lineHeight, Image and Sprite use their own height,
     * and Integer is a blank gap of that many pixels.
     */
    private Object items[] = new Object[0];
    /**
     * Parallel to items; only the slots of text lines are filled with measured pixel widths (used
     * for centring), while gap and non-text slots stay 0.
     */
    private short itemWidths[] = new short[0];
    private int itemOffsets[] = new int[0];
    /**
     * Pixel offset of the viewport top into the content; the worker keeps it within 0 and
     * scrollLimit minus viewHeight.
     */
    private int scrollY = 0;
    /**
     * Total content height in pixels, i.e. the sum of all item heights that the add methods
     * accumulate; scroll clamping and the scroll bar both divide or compare by it.
     */
    private int scrollLimit = 0;
    private boolean scrollRunning = false;
    /**
     * Pixels the worker thread should move for the pending request; Integer.MAX_VALUE means scroll
     * until an end is reached.
     */
    private int scrollAmount = 0;
    private int scrollDelay = 0;
    /**
     * True only during the continuous scroll started by key '0'; while it is set most keys stop
     * the scroll instead of starting a new one.
     */
    private boolean scrollActive = false;
    /**
     * Set by stopScrolling or when scrolling hits an end; the worker checks it after each step,
     * breaks out and clears it.
     */
    private boolean stopRequested = false;
    private int scrollStep = 1;
    private boolean scrollForward = true;
    /**
     * Monitor the worker thread waits on; startScroll, stop and playerUpdate notify it to wake the
     * thread.
     */
    private Object lock;
    private int textColor;
    private int backgroundColor;
    private int highlightColor;
    /**
     * X of the 1-pixel scroll track, 3 pixels in from the right edge; the thumb is drawn 3 pixels
     * wide centred on it.
     */
    private final int scrollBarX;
    private int lineSpacing;
    private Image images[];
    private int imageIndices[];
    private boolean imageLoaded[];
    private SoftKeyBar buttonBar;
    private TextLayout fontManager;
    private Image headerImage;
    private Image footerImage;
    public int canvasWidth;
    public int canvasHeight;
    private Graphics graphics;
    private int leftSoftKey;
    private int rightSoftKey;
    private int selectKey;
    /**
     * Extra clip width handed to SoftKeyBar when it is created.
     */
    private int softKeyExtraWidth;
    private int backKey;
    private static ContentCanvas instance = null;
    /**
     * Tracks whether the last item is visible on a page that has a "nextpage" attribute; render
     * updates it on each paint.
     */
    public boolean nextPageAvailable;
    public Sprite volumeSprite;
    public boolean volumeVisible;
    public String leftLabel;
    public int leftLabelWidth;
    public String rightLabel;
    public int rightLabelWidth;
    /**
     * X position returned by SoftKeyBar.drawSoftKey, reused to place the label text inside the
     * drawn key.
     */
    public int labelX;
    /**
     * Clip rectangle of the item area, captured by saveClip before items are painted so sprites
     * and images can restore it.
     */
    public int savedClipX;
    public int savedClipY;
    public int savedClipWidth;
    public int savedClipHeight;
    /**
     * Playback volume, kept from 0 to 99 by adjustVolume and applied to each new audio source.
     */
    public int volume;
    private long volumeTime;
    private boolean running;
    private ContentMidlet midlet;
    private Sprite playIcon;
    private SoundPlayer audioPlayer;
    private PageInfo page;
    public int menuStyle;
    /**
     * Height of the scrolling area: the canvas height minus headerHeight and buttonsHeight; it is
     * recomputed whenever either of them changes.
     */
    private static int viewHeight;

    /**
     * Sets colours and defaults, measures the canvas, derives the layout heights and starts the
     * worker thread; the thread blocks on lock at once, so it does nothing until the first notify.
     */
    private ContentCanvas()
    {
        super(false);
        lineSpacing = 2;
        images = new Image[1];
        imageIndices = new int[images.length];
        imageLoaded = new boolean[images.length];
        nextPageAvailable = false;
        volumeSprite = null;
        volumeVisible = false;
        leftLabel = "a";
        leftLabelWidth = 5;
        rightLabel = "b";
        rightLabelWidth = 5;
        volume = 50;
        running = true;
        playIcon = null;
        audioPlayer = null;
        page = null;
        menuStyle = 0;
        lock = new Object();
        textColor = 0x000000;
        backgroundColor = 0xffffff;
        highlightColor = 0xff0000;
        // Full-screen mode is requested before getWidth/getHeight so the measured size covers the
        // whole screen and not just the area left around a title and commands.
        setFullScreenMode(true);
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        leftSoftKey = -6;
        rightSoftKey = -7;
        selectKey = -5;
        softKeyExtraWidth = 1;
        backKey = leftSoftKey;
        textWidth = canvasWidth - 10;
        buttonBar = new SoftKeyBar(canvasWidth, canvasHeight, softKeyExtraWidth);
        buttonBar.setLeftOffset(2);
        fontManager = TextLayout.getInstance();
        fontManager.selectFont("buttons");
        buttonsHeight = fontManager.getLineHeight("buttons");
        // Example: a 320-pixel-high canvas with the 5-pixel header and a 16-pixel button font
        // leaves 299 pixels for content.
        viewHeight = canvasHeight - (headerHeight + buttonsHeight);
        scrollBarX = canvasWidth - 3;
        // Image slots start as -1, meaning no image is assigned; reset restores this.
        for (int i = 0; i < images.length; i++)
            imageIndices[i] = -1;

        new Thread(this).start();
    }

    /**
     * Creates the canvas on first use and runs updateSize once so the soft-key bar gets the final
     * full-screen size.
     */
    public static ContentCanvas getInstance()
    {
        if (instance == null)
        {
            instance = new ContentCanvas();
            instance.updateSize();
        }
        return instance;
    }

    /**
     * Enlarges items by extra empty slots and returns the old length, which is the index of the
     * first new slot for the caller to fill.
     */
    private int growItems(int extra)
    {
        int oldSize = items.length;
        Object newItems[] = new Object[oldSize + extra];
        System.arraycopy(items, 0, newItems, 0, oldSize);
        items = newItems;
        return oldSize;
    }

    /**
     * Keeps itemWidths the same length as items; add methods call it with the same count right
     * after growItems.
     */
    private void growWidths(int extra)
    {
        int oldSize = itemWidths.length;
        short newWidths[] = new short[oldSize + extra];
        System.arraycopy(itemWidths, 0, newWidths, 0, oldSize);
        itemWidths = newWidths;
    }

    /**
     * Wraps a paragraph to textWidth, appends its lines plus a trailing 4-pixel gap to items,
     * stores each line's width for centring and extends scrollLimit.
     */
    private void addText(String text)
    {
        Vector v = fontManager.splitLines(text, textWidth);
        Vector widthCache = fontManager.getCachedWidths(text, textWidth, "text");
        // The gap entry is added to the same Vector, so v.size() counts it; this is why the height
        // update below multiplies by size minus 1.
        v.addElement(new Integer(4));
        int offset = growItems(v.size());
        growWidths(v.size());
        for (int i = 0; i < widthCache.size(); i++)
            itemWidths[offset + i] = (short)((Integer)widthCache.elementAt(i)).intValue();

        for (int i = 0; i < v.size(); i++)
        {
            Object item = v.elementAt(i);
            items[offset + i] = item;
        }

        // Example: three wrapped lines give v.size() of 4, so scrollLimit grows by 3 * lineHeight
        // + 4.
        scrollLimit += (v.size() - 1) * lineHeight + 4;
    }

    /**
     * Adds one menu block plus a 4-pixel gap; the block's height is its label line count times
     * lineHeight.
     */
    private void addMenu(Hashtable attrs)
    {
        int offset = growItems(2);
        growWidths(2);
        MenuItem menuItem = new MenuItem(attrs);
        items[offset] = menuItem;
        items[offset + 1] = new Integer(4);
        scrollLimit += menuItem.getCount() * lineHeight + 4;
    }

    /**
     * Adds an image plus a 4-pixel gap; the image's own height counts toward scrollLimit.
     */
    private void addImage(Image img)
    {
        int offset = growItems(2);
        growWidths(2);
        items[offset] = img;
        items[offset + 1] = new Integer(4);
        scrollLimit += img.getHeight() + 4;
    }

    /**
     * Adds the play-icon sprite plus a 4-pixel gap, with the same height accounting as addImage.
     */
    private void addSprite(Sprite sprite)
    {
        int offset = growItems(2);
        growWidths(2);
        items[offset] = sprite;
        items[offset + 1] = new Integer(4);
        scrollLimit += sprite.getHeight() + 4;
    }

    /**
     * Drops the current page and all laid-out content, returns scrolling to the top, and stops and
     * clears any loaded audio, so showPage starts from an empty list.
     */
    private void reset()
    {
        page = null;
        items = new Object[0];
        itemWidths = new short[0];
        scrollY = 0;
        scrollLimit = 0;
        for (int i = 0; i < images.length; i++)
        {
            images[i] = null;
            imageLoaded[i] = false;
            imageIndices[i] = -1;
        }

        if (audioPlayer != null && audioPlayer.hasSource())
        {
            audioPlayer.stop();
            audioPlayer.clear();
        }
    }

    public final void setBackgroundImage(Image image)
    {
        backgroundImage = image;
    }

    /**
     * Sets the extra pixels between lines and recomputes lineHeight; scrollLimit is zeroed because
     * heights summed with the old line height no longer match.
     */
    public final void setSpacerHeight(int spacerHeight)
    {
        lineSpacing = spacerHeight;
        lineHeight = fontManager.getLineHeight("text") + spacerHeight;
        scrollLimit = 0;
    }

    /**
     * Stores the colour used for text, the volume box outline and items.
     */
    public final void setTextColor(int color)
    {
        textColor = color;
    }

    /**
     * Stores the colour used for the scroll thumb, soft keys and selected menus.
     */
    public final void setHighlightColor(int color)
    {
        highlightColor = color;
    }

    /**
     * Stores the colour used to clear the screen and fill the volume box.
     */
    public final void setBackgroundColor(int color)
    {
        backgroundColor = color;
    }

    /**
     * Paints the full screen: background, visible items, scroll bar, footer, audio and page icons,
     * header caption and soft-key labels, then flushes the off-screen buffer.
     */
    private void render()
    {
        if (graphics == null)
        {
            graphics = this.getGraphics();
            graphics.setClip(0, 0, canvasWidth, canvasHeight);
        }
        // Removes any leftover translation, such as one left by paintItems, so all following
        // coordinates are absolute.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        // With no page there is nothing to draw, so the screen is not repainted or flushed.
        if (page == null)
            return;
        int visibleRange[];
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        try
        {
            graphics.setColor(backgroundColor);
            graphics.fillRect(0, 0, canvasWidth, canvasHeight);
            if (backgroundImage != null)
                graphics.drawImage(backgroundImage, canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            graphics.setColor(textColor);
            visibleRange = getVisibleRange(scrollY);
            int visibleEnd = visibleRange[2];
            // Items are clipped to the band between header and soft-key row so partly scrolled
            // items do not paint over either.
            graphics.setClip(0, headerHeight, canvasWidth, viewHeight);
            paintItems(graphics, scrollY);
            // The flag turns on once the last item is painted on a page with "nextpage", and turns
            // off again when scrolling back hides the last item.
            if (nextPageAvailable)
            {
                if (visibleEnd < items.length - 1)
                    nextPageAvailable = false;
            } else
            if (visibleEnd == items.length - 1 && getPage().attributes.containsKey("nextpage"))
                nextPageAvailable = true;
            graphics.setClip(0, 0, canvasWidth, canvasHeight);
            graphics.setColor(0x808080);
            graphics.drawLine(scrollBarX, headerHeight, scrollBarX, headerHeight + viewHeight);
            graphics.setColor(highlightColor);
            // The thumb length is proportional to the visible share. Example: viewHeight 200 and
            // scrollLimit 800 give 200*200/800+1 = 51 pixels; scrollY 300 puts its top at
            // 300*200/800 = 75 below the header.
            int barHeight = (viewHeight * viewHeight) / scrollLimit + 1;
            barHeight = Math.min(viewHeight, barHeight);
            graphics.fillRect(scrollBarX - 1, (scrollY * viewHeight) / scrollLimit + headerHeight, 3, barHeight);
            graphics.setColor(backgroundColor);
            graphics.setClip(0, 0, canvasWidth, canvasHeight);
            if (footerImage != null)
                graphics.drawImage(footerImage, 0, canvasHeight, Graphics.LEFT | Graphics.BOTTOM);
            // With audio loaded the prev icon ends at the play icon's left edge (anchor TOP|RIGHT)
            // and next starts at its right edge (TOP|LEFT); without audio both meet at the screen
            // centre.
            if (prevIcon != null)
                if (audioPlayer != null && audioPlayer.hasSource())
                    graphics.drawImage(prevIcon, (canvasWidth - playIcon.getWidth()) >> 1, buttonBar.getBottomY() - prevIcon.getHeight(), Graphics.RIGHT | Graphics.TOP);
                else
                    graphics.drawImage(prevIcon, canvasWidth >> 1, buttonBar.getBottomY() - prevIcon.getHeight(), Graphics.RIGHT | Graphics.TOP);
            if (nextIcon != null)
                if (audioPlayer != null && audioPlayer.hasSource())
                    graphics.drawImage(nextIcon, (canvasWidth + playIcon.getWidth()) >> 1, buttonBar.getBottomY() - nextIcon.getHeight(), Graphics.LEFT | Graphics.TOP);
                else
                    graphics.drawImage(nextIcon, canvasWidth >> 1, buttonBar.getBottomY() - nextIcon.getHeight(), Graphics.LEFT | Graphics.TOP);
            if (audioPlayer != null && audioPlayer.hasSource() && playIcon != null)
            {
                playIcon.setPosition((canvasWidth - playIcon.getWidth()) >> 1, buttonBar.getBottomY() - playIcon.getHeight());
                playIcon.paint(graphics);
            }
            // The page caption is right-aligned 5 pixels from the right edge, with its top one
            // "menu" line above the header image's bottom.
            if (headerImage != null)
            {
                graphics.drawImage(headerImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                fontManager.selectFontImage("menu", menuStyle);
                fontManager.drawText(graphics, page.caption, canvasWidth - 5 - fontManager.getTextWidth(page.caption, "menu"), headerImage.getHeight() - fontManager.getLineHeight("menu"), Graphics.LEFT | Graphics.TOP, "menu");
            }
            graphics.setColor(highlightColor);
            // Each soft key is drawn by SoftKeyBar at a width that fits its label; a null label
            // hides that key.
            if (leftLabel != null)
            {
                labelX = buttonBar.drawSoftKey(graphics, leftLabelWidth, 0);
                fontManager.drawText(graphics, leftLabel, labelX, buttonBar.getTextY(), Graphics.LEFT | Graphics.TOP, "buttons");
            }
            if (rightLabel != null)
            {
                graphics.setClip(0, 0, canvasWidth, canvasHeight);
                labelX = buttonBar.drawSoftKey(graphics, rightLabelWidth, 1);
                fontManager.drawText(graphics, rightLabel, labelX, buttonBar.getTextY(), Graphics.LEFT | Graphics.TOP, "buttons");
            }
        }
        catch (Throwable e)
        {
            graphics.drawString(e.getMessage(), 10, 20, Graphics.LEFT | Graphics.TOP);
            graphics.drawString(e.toString(), 10, 40, Graphics.LEFT | Graphics.TOP);
        }
        flushGraphics();
        return;
    }

    /**
     * Draws the volume overlay: a filled rounded box around the volume sprite, the sprite itself,
     * an outline, and two labels at the box's right, one at the sprite's top and one at its
     * bottom.
     */
    private void renderVolume()
    {
        if (!isShown() || graphics == null)
            return;
        // The clip is set to the box before translation is reset so only the overlay area of the
        // buffer is touched.
        graphics.setClip(volumeSprite.getX() - 5, volumeSprite.getY() - 5, volumeSprite.getWidth() + 20, volumeSprite.getHeight() + 10);
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setColor(backgroundColor);
        graphics.fillRoundRect(volumeSprite.getX() - 5, volumeSprite.getY() - 5, volumeSprite.getWidth() + 20, volumeSprite.getHeight() + 10, 10, 10);
        volumeSprite.paint(graphics);
        graphics.setColor(textColor);
        graphics.drawRoundRect(volumeSprite.getX() - 5, volumeSprite.getY() - 5, volumeSprite.getWidth() + 18, volumeSprite.getHeight() + 8, 10, 10);
        fontManager.drawText(graphics, "3", volumeSprite.getX() + volumeSprite.getWidth() + 5, volumeSprite.getY(), Graphics.LEFT | Graphics.TOP, "text");
        fontManager.drawText(graphics, "9", volumeSprite.getX() + volumeSprite.getWidth() + 5, (volumeSprite.getY() + volumeSprite.getHeight()) - fontManager.getLineHeight("text"), Graphics.LEFT | Graphics.TOP, "text");
        flushGraphics();
    }

    /**
     * Sets the soft-key labels and their pixel widths; null or empty text clears a label to null,
     * which hides that key and disables the right key's action in keyPressed.
     */
    public final void setSoftKeyLabels(String leftLabel, String rightLabel)
    {
        if (leftLabel != null && !leftLabel.equals(""))
        {
            this.leftLabel = leftLabel;
            leftLabelWidth = fontManager.getTextWidth(this.leftLabel, "buttons");
        } else
        {
            this.leftLabel = null;
            leftLabelWidth = 0;
        }
        if (rightLabel != null && !rightLabel.equals(""))
        {
            this.rightLabel = rightLabel;
            rightLabelWidth = fontManager.getTextWidth(this.rightLabel, "buttons");
        } else
        {
            this.rightLabel = null;
            rightLabelWidth = 0;
        }
        buttonBar.setTextHeight(fontManager.getLineHeight("buttons"));
    }

    /**
     * Records a scroll request and wakes the worker. position is the pixel distance, delay the
     * pause between steps in milliseconds, step the pixels per step, and continuous sets
     * scrollActive.
     */
    private synchronized void startScroll(boolean forward, int position, int delay, int step, boolean continuous)
    {
        if (!scrollRunning)
        {
            scrollRunning = true;
            scrollAmount = position;
            scrollForward = forward;
            scrollDelay = delay;
            scrollActive = continuous;
            scrollStep = step;
            synchronized (lock)
            {
                lock.notify();
            }
        }
    }

    /**
     * Finds the visible slice for a given scrollY and returns {offset, topIndex, bottomIndex},
     * where offset is zero or negative: the number of pixels of the top item hidden above the
     * viewport.
     */
    private int[] getVisibleRange(int scrollY)
    {
        int topIndex = -1;
        int bottomIndex = -1;
        int offset = 0;
        int pos = 0;
        int spaceUsed = 0;
        for (int i = 0; i < itemOffsets.length; i++)
        {
            int y = itemOffsets[i];
            if (topIndex == -1)
            {
                if (scrollY < y)
                {
                    topIndex = i;
                    offset = (y - scrollY) - lineHeight;
                }
            } else
            if ((offset + itemOffsets[i]) - itemOffsets[topIndex] > viewHeight)
            {
                bottomIndex = i;
                break;
            }
        }

        // Walks items summing heights: the first item whose bottom passes scrollY is the top.
        // Example with lineHeight 14 and scrollY 20: item 0 ends at 14, item 1 ends at 28, so
        // topIndex is 1 and offset is -(20-14) = -6.
        for (int i = 0; i < items.length; i++)
        {
            Object item = items[i];
            int itemHeight = 0;
            if (item instanceof String)
                itemHeight = lineHeight;
            else
            if (item instanceof MenuItem)
                itemHeight = ((MenuItem)item).getCount() * lineHeight;
            else
            if (item instanceof Sprite)
                itemHeight = ((Sprite)item).getHeight();
            else
            if (item instanceof Image)
                itemHeight = ((Image)item).getHeight();
            else
            if (item instanceof Integer)
                itemHeight = ((Integer)item).intValue();
            pos += itemHeight;
            if (topIndex == -1)
            {
                if (scrollY < pos)
                {
                    spaceUsed += itemHeight;
                    topIndex = i;
                    offset = scrollY - (pos - itemHeight);
                    offset = -offset;
                }
            } else
            {
                // From the top item on, heights are added until the shifted total passes
                // viewHeight; that item, partly visible at the bottom, becomes bottomIndex.
                spaceUsed += itemHeight;
                if (spaceUsed + offset > viewHeight)
                {
                    bottomIndex = i;
                    break;
                }
            }
        }

        // When the content ends before the viewport is full, the last item closes the range.
        if (topIndex >= 0 && bottomIndex < 0)
            bottomIndex = items.length - 1;
        return (new int[] {
            offset, topIndex, bottomIndex
        });
    }

    /**
     * Paints items topIndex to bottomIndex stacked downward from y = 0 in a coordinate system
     * shifted by offset and headerHeight, so the partly hidden top item starts above the clip
     * edge.
     */
    private void paintItems(Graphics g, int scrollY)
    {
        g.setClip(0, headerHeight, canvasWidth, viewHeight);
        int visibleRange[] = getVisibleRange(scrollY);
        // Example: offset -6 with a 5-pixel header moves y = 0 to screen row -1, so the first 6
        // pixels of the top item fall above the header's bottom edge and are clipped.
        g.translate(0, visibleRange[0] + headerHeight);
        int y = 0;
        // Captures the item-area clip because MenuItem.paint widens the clip to the whole canvas;
        // sprites and images restore it before drawing.
        saveClip();
        // The page's "align" attribute chooses left alignment when it is "left"; any other value,
        // or none, centres lines.
        String align = (String)page.attributes.get("align");
        for (int i = visibleRange[1]; i <= visibleRange[2]; i++)
        {
            Object item = items[i];
            if (item instanceof String)
            {
                String text = (String)item;
                if ("left".equals(align))
                    fontManager.drawText(g, text, 5, y, Graphics.LEFT | Graphics.TOP, "text");
                else
                    fontManager.drawText(g, text, 5 + (textWidth - itemWidths[i]) / 2, y, Graphics.LEFT | Graphics.TOP, "text");
                y += lineHeight;
                continue;
            }
            if (item instanceof MenuItem)
            {
                MenuItem menu = (MenuItem)item;
                menu.paint("left".equals(align), y);
                y += menu.getCount() * lineHeight;
                continue;
            }
            if (item instanceof Sprite)
            {
                restoreClip();
                Sprite sprite = (Sprite)item;
                // The sprite is horizontally centred; its position is set in the translated
                // coordinates before painting.
                sprite.setPosition((canvasWidth >> 1) - (sprite.getWidth() >> 1), 0 + y);
                sprite.paint(g);
                y += sprite.getHeight();
                continue;
            }
            if (item instanceof Image)
            {
                restoreClip();
                Image img = (Image)item;
                g.drawImage(img, canvasWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
                y += img.getHeight();
                continue;
            }
            if (item instanceof Integer)
                y += ((Integer)item).intValue();
        }

        // Reverses the translation so render's later drawing uses absolute coordinates again.
        g.translate(0, -(visibleRange[0] + headerHeight));
    }

    private void saveClip()
    {
        savedClipX = graphics.getClipX();
        savedClipY = graphics.getClipY();
        savedClipWidth = graphics.getClipWidth();
        savedClipHeight = graphics.getClipHeight();
    }

    private void restoreClip()
    {
        graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    /**
     * Maps keys to actions. Soft keys and '#'/'*' navigate at once, '0' controls continuous
     * scrolling, '3'/'9' change volume while audio is loaded, and the remaining digit and game
     * keys are turned into Canvas game-action codes for the switch below.
     */
    public final void keyPressed(int keyCode)
    {
        int key = keyCode;
        try
        {
            int action = 0;
            // The right action runs only while a right label is shown, and
            // follows the first of "uri", "smsMsg", "rrequest", then "nextpage".
            if (key == rightSoftKey || key == KEY_POUND)
            {
                if (rightLabel != null)
                {
                    if (audioPlayer != null && audioPlayer.hasSource())
                        audioPlayer.stop();
                    if (scrollActive)
                        stopScrolling();
                    if (page.attributes.containsKey("uri"))
                    {
                        midlet.navigate(this, "uri");
                        return;
                    }
                    if (page.attributes.containsKey("smsMsg"))
                    {
                        String la = (String)page.attributes.get("la");
                        // A blank or missing "la" picks the "dSms" route, otherwise the "sms"
                        // route.
                        if (la == null || la.trim().equals(""))
                            midlet.navigate(this, "dSms");
                        else
                            midlet.navigate(this, "sms");
                        return;
                    }
                    if (page.attributes.containsKey("rrequest"))
                    {
                        midlet.navigate(this, page.attributes.get("rrequest"));
                        return;
                    }
                    midlet.navigate(this, page.attributes.get("nextpage"));
                }
                return;
            }
            // Back stops scrolling and audio, then follows "lrequest"; a missing
            // value or "PREV" goes back in history, any other value is a named destination.
            if (key == leftSoftKey || key == backKey || key == KEY_STAR)
            {
                if (scrollActive)
                    stopScrolling();
                try
                {
                    if (audioPlayer != null && audioPlayer.hasSource())
                    {
                        audioPlayer.stop();
                        audioPlayer.clear();
                    }
                }
                catch (Exception e) { }
                String lrequest = (String)getPage().attributes.get("lrequest");
                if (lrequest == null || "PREV".equals(lrequest))
                    midlet.navigateBack(this, lrequest);
                else
                    midlet.navigate(this, lrequest);
                return;
            }
            // The select key is treated as FIRE, which toggles audio playback.
            if (key == selectKey)
            {
                action = FIRE;
            } else
            if (key == KEY_NUM0)
            {
                if (scrollActive)
                {
                    // Each press removes 20 ms while the delay is above 20, so 80 goes to 60, 40
                    // and then 20, where it stays.
                    if (scrollDelay > 20)
                        scrollDelay -= 20;
                    return;
                }
                startScroll(true, Integer.MAX_VALUE, 80, 1, true);
                return;
            } else
            if (key == KEY_NUM1)
                action = GAME_A;
            else
            if (key == KEY_NUM2)
                action = UP;
            else
            if (key == KEY_NUM3)
            {
                if (audioPlayer != null && audioPlayer.hasSource())
                {
                    adjustVolume(true);
                    return;
                }
                action = GAME_B;
            } else
            if (key == KEY_NUM4)
                action = LEFT;
            else
            if (key == KEY_NUM5)
            {
                // On an SMS-capable entry that lacks "non_recommendation", '5' opens the "fSms"
                // route instead of acting as FIRE.
                if (page.attributes.containsKey("smsMsg") && !page.attributes.containsKey("non_recommendation"))
                {
                    midlet.navigate(this, "fSms");
                    return;
                }
                action = FIRE;
            } else
            if (key == KEY_NUM6)
                action = RIGHT;
            else
            if (key == KEY_NUM7)
                action = GAME_C;
            else
            if (key == KEY_NUM8)
                action = DOWN;
            else
            if (key == KEY_NUM9)
            {
                if (audioPlayer != null && audioPlayer.hasSource())
                {
                    adjustVolume(false);
                    return;
                }
                action = GAME_D;
            } else
            {
                // Other keys, such as the navigation keys, are translated by the device's own
                // game-action mapping.
                action = getGameAction(keyCode);
            }
            switch (action)
            {
            // UP/DOWN page by one screen minus one line, 12 pixels per step; the 1 ms delay is
            // below the 10 ms sleep threshold, so steps run without pauses. moveFocus may shorten
            // the distance or change the selected menu instead.
            case UP:
                if (!scrollActive)
                    startScroll(false, moveFocus(false, viewHeight - lineHeight), 1, 12, false);
                else
                    stopScrolling();
                break;

            case DOWN:
                if (!scrollActive)
                    startScroll(true, moveFocus(true, viewHeight - lineHeight), 1, 12, false);
                else
                    stopScrolling();
                break;

            // LEFT prefers an explicit "prevpage"; otherwise it behaves like the back key.
            case LEFT:
                if (scrollActive)
                    stopScrolling();
                if (audioPlayer != null && audioPlayer.hasSource())
                {
                    audioPlayer.stop();
                    audioPlayer.clear();
                }
                if (getPage().attributes.containsKey("prevpage"))
                {
                    midlet.navigate(this, getPage().attributes.get("prevpage"));
                    break;
                }
                String lrequest = (String)getPage().attributes.get("lrequest");
                if (lrequest == null || "PREV".equals(lrequest))
                    midlet.navigateBack(this, lrequest);
                else
                    midlet.navigate(this, lrequest);
                break;

            // RIGHT does nothing unless the page names a next page.
            case RIGHT:
                String nextPage = (String)getPage().attributes.get("nextpage");
                if (nextPage != null)
                {
                    if (scrollActive)
                        stopScrolling();
                    if (audioPlayer != null && audioPlayer.hasSource())
                    {
                        audioPlayer.stop();
                        audioPlayer.clear();
                    }
                    midlet.navigate(this, nextPage);
                }
                break;

            // Frame 0 of the play icon means stopped, so playback starts; any other frame, or no
            // icon, stops it.
            case FIRE:
                if (audioPlayer == null)
                    break;
                if (playIcon == null || playIcon.getFrame() != 0)
                    audioPlayer.stop();
                else
                    audioPlayer.play();
                break;

            // GAME_D and GAME_B scroll one line down or up, 1 pixel per step, again passing
            // through moveFocus first.
            case GAME_D:
                if (scrollActive)
                {
                    stopScrolling();
                    break;
                }
                startScroll(true, moveFocus(true, lineHeight), 1, 1, false);
                break;

            case GAME_B:
                if (scrollActive)
                {
                    stopScrolling();
                    break;
                }
                startScroll(false, moveFocus(false, lineHeight), 1, 1, false);
                break;

            // GAME_C jumps to the end: moveFocus updates menu selection for the far position, then
            // scrollY is placed so the last screenful is visible.
            case GAME_C:
                if (!scrollActive)
                {
                    moveFocus(true, scrollLimit);
                    scrollY = Math.max(0, scrollLimit - viewHeight);
                    render();
                }
                break;

            // GAME_A jumps to the top in the same way.
            case GAME_A:
                if (!scrollActive)
                {
                    moveFocus(false, scrollLimit);
                    scrollY = 0;
                    render();
                }
                break;

            default:
                if (scrollActive)
                    stopScrolling();
                break;
            }
        }
        catch (Throwable e) { }
    }

    /**
     * Decides how far a scroll request may really go. Before scrolling, the selection first moves
     * to the next visible menu, or the scroll stops at the rest of the selected menu. Returns the
     * pixel distance to scroll, or 0 when only the selection changed.
     */
    private int moveFocus(boolean forward, int amount)
    {
        Vector v = getMenusAt(scrollY);
        // No menus anywhere in the content: the requested distance is used unchanged.
        if (v == null)
            return amount;
        if (v.size() > 0)
        {
            // Visible menus are scanned in the direction of travel: from first to last when moving
            // forward, from last to first when moving back.
            int from = forward ? 0 : v.size() - 1;
            int end = forward ? v.size() : -1;
            int increment = forward ? 1 : -1;
            int rewind = -1;
            int newSelected = -1;
            for (int i = from; i != end; i += increment)
            {
                MenuItem item = (MenuItem)v.elementAt(i);
                // A selected menu already fully shown on the side being moved toward is
                // remembered, and the scan continues to find the next menu.
                if (item.selected && item.isAtEdge(!forward))
                {
                    rewind = i;
                    continue;
                }
                if (item.selected && !item.isAtEdge(!forward))
                {
                    // A selected menu still partly hidden limits the scroll to its hidden part.
                    // Example: a page-down of 186 pixels shrinks to 40 when the selected menu's
                    // bottom is 40 pixels below the view.
                    amount = item.getScroll(!forward);
                    break;
                }
                if (!item.selected && rewind != -1)
                {
                    // The first unselected menu after a fully shown selected one takes the
                    // selection and no scrolling happens.
                    newSelected = i;
                    amount = 0;
                    break;
                }
            }

            if (newSelected != -1)
            {
                if (rewind != -1)
                    ((MenuItem)v.elementAt(rewind)).selected = false;
                ((MenuItem)v.elementAt(newSelected)).selected = true;
                applyMenuItem((MenuItem)v.elementAt(newSelected));
                return 0;
            }
        }
        if (amount == 0)
            return 0;
        int change = Math.abs(amount);
        int target;
        // The target is clamped to the content. Example: scrollY 500, scrollLimit 800, viewHeight
        // 200, change 186 gives min(600, 686) = 600.
        if (forward)
            target = Math.min(scrollLimit - viewHeight, scrollY + change);
        else
            target = Math.max(0, scrollY - change);
        // Menus visible at the target get a default selection if none is selected: the first when
        // moving down, the last when moving up; with none visible the menu actions are cleared.
        v = getMenusAt(target);
        if (v.size() > 0)
        {
            boolean hasSelected = false;
            for (int i = 0; i < v.size(); i++)
            {
                MenuItem item = (MenuItem)v.elementAt(i);
                if (!item.selected)
                    continue;
                hasSelected = true;
                break;
            }

            if (!hasSelected)
                if (forward)
                {
                    ((MenuItem)v.elementAt(0)).selected = true;
                    applyMenuItem((MenuItem)v.elementAt(0));
                } else
                {
                    ((MenuItem)v.lastElement()).selected = true;
                    applyMenuItem((MenuItem)v.lastElement());
                }
        } else
        {
            applyMenuItem(null);
        }
        return Math.abs(change);
    }

    /**
     * Copies the selected menu's actions into the page attributes that keyPressed reads for the
     * right soft key, and sets the right label; null clears those attributes and hides the key.
     */
    private void applyMenuItem(MenuItem item)
    {
        Hashtable attrs = page.attributes;
        if (item == null)
        {
            attrs.remove("args");
            attrs.remove("la");
            attrs.remove("smsMsg");
            attrs.remove("rrequest");
            attrs.remove("smsOk");
            attrs.remove("smsErr");
            rightLabel = null;
            rightLabelWidth = 0;
            return;
        }
        if (item.getParameters() != null)
            attrs.put("args", item.getParameters());
        else
            attrs.remove("args");
        boolean doLookup = false;
        if (item.rrequest != null)
        {
            attrs.put("rrequest", item.rrequest);
            doLookup = true;
        } else
        {
            attrs.remove("rrequest");
        }
        if (item.smsText != null)
        {
            attrs.put("smsMsg", item.smsText);
            doLookup = true;
        } else
        {
            attrs.remove("smsMsg");
        }
        if (item.la != null)
            attrs.put("la", item.la);
        else
            attrs.remove("la");
        if (item.smsOkPage != null)
            attrs.put("smsOk", item.smsOkPage);
        else
            attrs.remove("smsOk");
        if (item.smsErrorPage != null)
            attrs.put("smsErr", item.smsErrorPage);
        else
            attrs.remove("smsErr");
        // Only menus with a request or SMS text show the page's "rbutton" label; others get an
        // empty label of width 0.
        if (doLookup)
        {
            rightLabel = (String)attrs.get("rbutton");
            rightLabelWidth = fontManager.getTextWidth(rightLabel, "buttons");
        } else
        {
            rightLabel = "";
            rightLabelWidth = 0;
        }
    }

    /**
     * Returns the menus that overlap the viewport starting at y, marking each menu active or
     * inactive and storing how far it extends above and below the view. Returns null when the
     * content has no menu at all.
     */
    private Vector getMenusAt(int y)
    {
        Vector v = null;
        int itemHeight = 0;
        int pos = 0;
        for (int i = 0; i < items.length; i++)
        {
            Object item = items[i];
            if (item instanceof String)
            {
                itemHeight = lineHeight;
            } else
            if (item instanceof MenuItem)
            {
                if (v == null)
                    v = new Vector(4);
                itemHeight = ((MenuItem)item).getCount() * lineHeight;
                // A menu overlaps when its block [pos, pos + height] meets [y, y + viewHeight];
                // inactive menus also lose their selection in setActive.
                if (y > pos + itemHeight || y + viewHeight < pos)
                {
                    ((MenuItem)item).setActive(false);
                } else
                {
                    ((MenuItem)item).setActive(true);
                    // Example: a menu at pos 100 with height 60, at y 120 and viewHeight 200, is
                    // 20 pixels hidden above and max(0, 160 - 320) = 0 below.
                    int distance = Math.max(0, y - pos);
                    ((MenuItem)item).setScroll(distance, true);
                    distance = Math.max(0, (pos + itemHeight) - (y + viewHeight));
                    ((MenuItem)item).setScroll(distance, false);
                    v.addElement(item);
                }
            } else
            if (item instanceof Sprite)
                itemHeight = ((Sprite)item).getHeight();
            else
            if (item instanceof Image)
                itemHeight = ((Image)item).getHeight();
            else
            if (item instanceof Integer)
                itemHeight = ((Integer)item).intValue();
            pos += itemHeight;
        }

        return v;
    }

    /**
     * Steps the volume by 15 and clamps it from 0 to 99, then applies it to the player. Example:
     * 50 rises to 65, 80, 95 and then 99.
     */
    private void adjustVolume(boolean turnUp)
    {
        try
        {
            if (page != null)
            {
                volume += turnUp ? 15 : -15;
                volume = Math.max(0, volume);
                volume = Math.min(99, volume);
                audioPlayer.setVolume(volume);
            }
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * Only sets flags; the worker thread sees stopRequested after its current step and ends the
     * scroll loop.
     */
    private void stopScrolling()
    {
        scrollActive = false;
        stopRequested = true;
    }

    /**
     * Clears the running flag and wakes the worker, which leaves its loop after finishing the
     * current pass.
     */
    public final void stop()
    {
        running = false;
        synchronized (lock)
        {
            lock.notify();
        }
    }

    /**
     * Worker loop: waits on lock, then shows the volume overlay if requested, then performs the
     * pending scroll in steps, repainting after each step and sleeping scrollDelay between steps.
     */
    public final void run()
    {
        Object mutex = new Object();
        while (running) 
        {
            try
            {
                synchronized (lock)
                {
                    try
                    {
                        // A scroll requested after the last one ended is run without waiting.
                        if (!scrollRunning)
                            lock.wait();
                    }
                    catch (InterruptedException ex) { }
                }
                // The overlay stays for about one second from the last volume change, redrawn
                // every 100 ms, and playerUpdate's refreshed volumeTime is not seen once the loop
                // has started.
                if (volumeVisible)
                {
                    volumeTime = System.currentTimeMillis();
                    while (1000 > System.currentTimeMillis() - volumeTime)
                    {
                        renderVolume();
                        synchronized (mutex)
                        {
                            try
                            {
                                mutex.wait(100);
                            }
                            catch (InterruptedException ex) { }
                        }
                    }

                    volumeVisible = false;
                }
                // A wake-up with nothing to scroll still repaints, for example after a play-state
                // change.
                if (isShown() && scrollAmount <= 0)
                    render();
                if (scrollStep <= 0)
                    scrollStep = 1;
                int i = 0;
                do
                {
                    // Example: scrollAmount 30 with step 12 runs two passes of 12, then a third of
                    // 30 % 12 = 6, for 30 in total. A zero remainder gives a final pass of 0,
                    // which repaints and exits through the scrollStep < 1 check.
                    if (i > scrollAmount / scrollStep)
                        break;
                    if (i == scrollAmount / scrollStep)
                    {
                        // last pass moves by the remainder, then the counter is pushed past the end
                        scrollStep = scrollAmount % scrollStep;
                        i = 2147483547;
                    }
                    if (!scrollForward)
                    {
                        scrollY -= scrollStep;
                        if (scrollY <= 0)
                        {
                            scrollY = 0;
                            stopRequested = true;
                            scrollActive = false;
                        }
                    } else
                    {
                        scrollY += scrollStep;
                        // Reaching either end clamps scrollY and ends both single and continuous
                        // scrolls.
                        if (scrollY >= scrollLimit - viewHeight)
                        {
                            scrollY = Math.max(0, scrollLimit - viewHeight);
                            stopRequested = true;
                            scrollActive = false;
                        }
                    }
                    if (isShown())
                        render();
                    if (stopRequested)
                    {
                        stopRequested = false;
                        break;
                    }
                    if (scrollStep < 1)
                        break;
                    try
                    {
                        // Delays of 10 ms or less skip the sleep, so page and line moves run as
                        // fast as repainting allows.
                        if (scrollDelay > 10)
                            Thread.sleep(scrollDelay);
                    }
                    catch (InterruptedException ex) { }
                    if (scrollStep < 1)
                        break;
                    i++;
                } while (true);
                // Clearing the amount makes the next wake-up without a new request repaint instead
                // of scrolling again.
                scrollRunning = false;
                scrollAmount = 0;
            }
            catch (Exception ex) { }
        }
    }

    public final void setMidlet(ContentMidlet midlet)
    {
        this.midlet = midlet;
    }

    public final Displayable getDisplayable()
    {
        return this;
    }

    /**
     * Re-checks the size each time the canvas becomes visible, then repaints the current page.
     */
    public final void showNotify()
    {
        updateSize();
        render();
    }

    public final void hideNotify()
    {
        updateSize();
    }

    /**
     * Re-applies full-screen mode and only ever enlarges the stored size, taking the largest of
     * the current size and the first graphics clip, then resizes the soft-key bar.
     */
    private void updateSize()
    {
        try
        {
            setFullScreenMode(true);
        }
        catch (Exception e) { }
        try
        {
            canvasWidth = Math.max(canvasWidth, getWidth());
            canvasHeight = Math.max(canvasHeight, getHeight());
            if (graphics == null)
            {
                graphics = this.getGraphics();
                canvasHeight = Math.max(canvasHeight, graphics.getClipHeight());
                canvasWidth = Math.max(canvasWidth, graphics.getClipWidth());
            }
            buttonBar.setSize(canvasWidth, canvasHeight);
        }
        catch (Exception e) { }
    }

    /**
     * Lays out and displays a page. On first display the "content" Vector is converted into items
     * and cached in the attributes; later displays reuse the cache. Scroll position and limit are
     * restored from "pointer" and "pointerLimit".
     */
    public final void showPage(PageInfo page)
    {
        reset();
        if (page == null)
            return;
        try
        {
            Hashtable attrs = page.attributes;
            Object preBuiltItems[] = (Object[])attrs.get("contenttable");
            short preBuiltWidths[] = (short[])attrs.get("contentWidthtable");
            fontManager.selectFont("text");
            // lineHeight must be set before content is added, because addText and addMenu use it
            // for scrollLimit.
            lineHeight = lineSpacing + fontManager.getLineHeight("text");
            if (preBuiltItems == null)
            {
                Vector content = (Vector)attrs.get("content");
                for (int i = 0; i < content.size(); i++)
                {
                    Object item = content.elementAt(i);
                    if (item instanceof Hashtable)
                        addMenu((Hashtable)item);
                    else
                    if (item instanceof String)
                        addText((String)item);
                    else
                    if (item instanceof Image)
                        addImage((Image)item);
                    else
                    if (item instanceof byte[])
                        setAudio((byte[])item);
                }

                // The raw content is replaced by the built tables, so later showings of this
                // PageInfo skip wrapping and measuring.
                attrs.remove("content");
                attrs.put("contenttable", items);
                attrs.put("contentWidthtable", itemWidths);
                attrs.put("pointerLimit", new Integer(scrollLimit));
            } else
            {
                items = preBuiltItems;
                itemWidths = preBuiltWidths;
            }
            // "pointer" must already be an Integer in the attributes; without it the catch below
            // skips the rest, page stays null and render draws nothing.
            scrollY = ((Integer)attrs.get("pointer")).intValue();
            scrollLimit = ((Integer)attrs.get("pointerLimit")).intValue();
            if (attrs.containsKey("prevpage"))
            {
                prevIcon = ContentMidlet.loadImageOrPlaceholder("prev.png");
                // Comparing with the shared placeholder by identity detects an image that failed
                // to load, in which case no icon is drawn.
                if (prevIcon == ContentMidlet.placeholderImage)
                    prevIcon = null;
            } else
            {
                prevIcon = null;
            }
            if (attrs.containsKey("nextpage"))
            {
                nextIcon = ContentMidlet.loadImageOrPlaceholder("next.png");
                if (nextIcon == ContentMidlet.placeholderImage)
                    nextIcon = null;
            } else
            {
                nextIcon = null;
            }
            this.page = page;
            // The returned distance is ignored, so scrollY stays put; the call only selects the
            // first visible menu and sets up its right-key action.
            moveFocus(true, 1);
        }
        catch (Throwable th) { }
        render();
    }

    /**
     * Loads MIDI data into a reused SoundPlayer at the current volume and, when the icon image
     * loads, adds the play-icon sprite to the items. Null data drops the player.
     */
    private void setAudio(byte data[])
    {
        if (data == null)
        {
            audioPlayer = null;
            return;
        }
        if (audioPlayer == null)
            audioPlayer = new SoundPlayer(this);
        audioPlayer.setSource(data, "audio/midi");
        audioPlayer.setVolume(volume);
        Image img = null;
        if (playIcon == null && (img = ContentMidlet.loadImageOrPlaceholder("mini-play.png")) != ContentMidlet.placeholderImage)
        {
            // The icon image holds two frames side by side, each half its width: frame 0 for
            // stopped and frame 1 for playing.
            int frameWidth = img.getWidth() >> 1;
            playIcon = new Sprite(img, frameWidth, img.getHeight());
            playIcon.setFrameSequence(new int[] {
                0, 1
            });
        }
        if (playIcon != null)
        {
            playIcon.setVisible(true);
            playIcon.setFrame(0);
            addSprite(playIcon);
        }
    }

    /**
     * Records the current scroll offset under "pointer" before returning the page, so showing the
     * page again later restores the position.
     */
    public final PageInfo getPage()
    {
        page.attributes.put("pointer", new Integer(scrollY));
        return page;
    }

    /**
     * Sets the header image and header height; a null or placeholder image falls
     * back to the 5-pixel header. The scrolling area is resized to match.
     */
    public final void setTopImage(Image image)
    {
        if (image != null && image != ContentMidlet.placeholderImage)
        {
            headerImage = image;
            headerHeight = image.getHeight() + 2;
        } else
        {
            headerImage = null;
            headerHeight = 5;
        }
        viewHeight = canvasHeight - (headerHeight + buttonsHeight);
    }

    /**
     * Sets the footer image; the button row becomes the taller of the image and the
     * button font.
     */
    public final void setBottomImage(Image image)
    {
        if (image != null && image != ContentMidlet.placeholderImage)
        {
            footerImage = image;
            buttonsHeight = Math.max(image.getHeight(),
fontManager.getLineHeight("buttons"));
        } else
        {
            footerImage = null;
            buttonsHeight = fontManager.getLineHeight("buttons");
        }
        viewHeight = canvasHeight - (headerHeight + buttonsHeight);
    }

    /**
     * Player callback: stop and end events show play-icon frame 0, start shows frame 1, and each
     * wakes the worker to repaint. A volume change prepares the volume sprite and asks the worker
     * to show the overlay.
     */
    public final void playerUpdate(Player player, String event, Object eventData)
    {
        if ("endOfMedia".equals(event) || "stoppedAtTime".equals(event)
|| "stopped".equals(event))
        {
            if (playIcon != null)
                playIcon.setFrame(0);
            synchronized (lock)
            {
                lock.notify();
            }
        } else
        if ("started".equals(event))
        {
            if (playIcon != null)
                playIcon.setFrame(1);
            synchronized (lock)
            {
                lock.notify();
            }
        } else
        if ("volumeChanged".equals(event))
        {
            try
            {
                if (volumeSprite == null)
                {
                    Image image = null;
                    if ((image = ContentMidlet.loadImageOrPlaceholder("volume.png")) == ContentMidlet.placeholderImage)
                    {
                        return;
                    }
                    else
                    {
                        // The volume image holds five equal frames side by side.
                        int frameWidth = image.getWidth() / 5;
                        volumeSprite = new Sprite(image, frameWidth, image.getHeight());
                        volumeSprite.setFrameSequence(new int[] {
                            0, 1, 2, 3, 4
                        });
                        volumeSprite.setFrame(1);
                        // Centres the sprite, leaving 20 pixels on the right for the labels
                        // renderVolume draws beside it.
                        volumeSprite.setPosition((canvasWidth - 20 - frameWidth) >> 1, (canvasHeight - image.getHeight()) >> 1);
                    }
                }
                // The frame scales with volume: 4 * 65 / 99 = 2, so volume 65 shows frame 2 and
                // volume 99 shows frame 4.
                volumeSprite.setFrame(((volumeSprite.getFrameSequenceLength() - 1) * volume) / 99);
                volumeVisible = true;
                volumeTime = System.currentTimeMillis();
                synchronized (lock)
                {
                    lock.notify();
                }
            }
            catch (Exception e) { }
        }
    }

    /**
     * Stores the style index passed to selectFontImage when the header caption is drawn.
     */
    public final void setDescriptionColor(int menuStyle)
    {
        this.menuStyle = menuStyle;
    }

    /**
     * Static accessors through which MenuItem reads the canvas's private layout, font, colour and
     * graphics state.
     */
    public static int getTextWidth(ContentCanvas contentcanvas)
    {
        return contentcanvas.textWidth;
    }

    public static TextLayout getFontManager(ContentCanvas contentcanvas)
    {
        return contentcanvas.fontManager;
    }

    public static int getHighlightColor(ContentCanvas contentcanvas)
    {
        return contentcanvas.highlightColor;
    }

    public static Graphics graphicsOf(ContentCanvas contentcanvas)
    {
        return contentcanvas.graphics;
    }

    public static int getLineHeight(ContentCanvas contentcanvas)
    {
        return contentcanvas.lineHeight;
    }

    /**
     * One selectable menu entry: its label is wrapped into lines, and it stores SMS, request and
     * argument data copied into page attributes when selected. It also tracks how much of its
     * block is hidden above and below the view.
     */
    private final class MenuItem
    {

        public String la;
        public String smsText;
        private Hashtable params;
        public String smsOkPage;
        public String smsErrorPage;
        public String rrequest;
        private String labels[];
        private short widths[];
        public boolean selected;
        private boolean active;
        private int focusOffset;
        private int scrollOffset;
        private int maxWidth;
        private final ContentCanvas owner;

        /**
         * Reads the entry's attributes: "n" is the label and the optional "l", "m", "o", "e" and
         * "t" fill the action fields. The widest wrapped line decides the selection frame width.
         */
        MenuItem(Hashtable attrs)
        {
            owner = ContentCanvas.this;
            params = new Hashtable(10);
            selected = false;
            active = false;
            focusOffset = 0;
            scrollOffset = 0;
            maxWidth = 0;
            String label = (String)attrs.get("n");
            Vector v = ContentCanvas.getFontManager(ContentCanvas.this).splitLinesWithFont(label, ContentCanvas.getTextWidth(ContentCanvas.this), "menu");
            Vector widthCache = ContentCanvas.getFontManager(ContentCanvas.this).getCachedWidths(label, ContentCanvas.getTextWidth(ContentCanvas.this), "menu");
            labels = new String[v.size()];
            widths = new short[widthCache.size()];
            for (int i = 0; i < widthCache.size(); i++)
            {
                widths[i] = (short)((Integer)widthCache.elementAt(i)).intValue();
                maxWidth = Math.max(widths[i], maxWidth);
            }

            for (int i = 0; i < v.size(); i++)
                labels[i] = (String)v.elementAt(i);

            if (attrs.containsKey("l"))
                la = (String)attrs.get("l");
            if (attrs.containsKey("m"))
                smsText = (String)attrs.get("m");
            if (attrs.containsKey("o"))
                smsOkPage = (String)attrs.get("o");
            if (attrs.containsKey("e"))
                smsErrorPage = (String)attrs.get("e");
            if (attrs.containsKey("t"))
                rrequest = (String)attrs.get("t");
            // Numbered keys "1" to "9" are copied into params as "$arg1" to "$arg9"; gaps in the
            // numbering are allowed.
            for (int i = 1; i < 10; i++)
                if (attrs.containsKey("" + i))
                    params.put("$arg" + i, attrs.get("" + i));

        }

        /**
         * Draws the label lines at y in the canvas's translated coordinates, using the highlight
         * font image when selected, and frames the whole block when selected.
         */
        public final void paint(boolean leftAligned, int y)
        {
            if (!selected)
                ContentCanvas.getFontManager(owner).selectFontImage("menu", 0);
            else
                ContentCanvas.getFontManager(owner).selectFontImage("menu", ContentCanvas.getHighlightColor(owner));
            for (int i = 0; i < labels.length; i++)
                if (leftAligned)
                    ContentCanvas.getFontManager(owner).drawText(ContentCanvas.graphicsOf(owner), labels[i], 5, y + ContentCanvas.getLineHeight(owner) * i, Graphics.LEFT | Graphics.TOP, "menu");
                else
                    ContentCanvas.getFontManager(owner).drawText(ContentCanvas.graphicsOf(owner), labels[i], 5 + (ContentCanvas.getTextWidth(owner) - widths[i]) / 2, y + ContentCanvas.getLineHeight(owner) * i, Graphics.LEFT | Graphics.TOP, "menu");

            if (selected)
            {
                ContentCanvas.graphicsOf(owner).setColor(ContentCanvas.getHighlightColor(owner));
                // The clip is widened to the whole canvas so the frame is not cut off at the
                // item-area edges.
                ContentCanvas.graphicsOf(owner).setClip(0, 0, owner.getWidth(), owner.getHeight());
                if (leftAligned)
                    ContentCanvas.graphicsOf(owner).drawRect(5, y, maxWidth, getCount() * ContentCanvas.getLineHeight(owner));
                else
                    ContentCanvas.graphicsOf(owner).drawRect((owner.canvasWidth - maxWidth) >> 1, y, maxWidth, getCount() * ContentCanvas.getLineHeight(owner));
            }
        }

        /**
         * Returns null instead of an empty table, so applyMenuItem removes "args" for menus
         * without arguments.
         */
        public final Hashtable getParameters()
        {
            if (params == null || params.size() != 0)
                return params;
            else
                return null;
        }

        public final int getCount()
        {
            return labels.length;
        }

        /**
         * True when the menu is visible and nothing of it is hidden on the given side: above the
         * view for true, below for false.
         */
        public final boolean isAtEdge(boolean top)
        {
            return active && (top ? focusOffset == 0 : scrollOffset == 0);
        }

        /**
         * Visibility changes always clear both hidden distances, and leaving the view also clears
         * the selection.
         */
        public final void setActive(boolean active)
        {
            this.active = active;
            scrollOffset = 0;
            focusOffset = 0;
            if (!active)
                selected = false;
        }

        /**
         * Stores the pixels hidden above the view when up is true, otherwise the pixels hidden
         * below it.
         */
        public final void setScroll(int pos, boolean up)
        {
            if (up)
                focusOffset = pos;
            else
                scrollOffset = pos;
        }

        public final int getScroll(boolean up)
        {
            if (up)
                return focusOffset;
            else
                return scrollOffset;
        }
    }

}
