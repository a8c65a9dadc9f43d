/*
 * Draws a full-screen list of menu entries between an optional header image and an optional bottom
 * image, with optional softkey labels, and turns key presses into navigation requests to the
 * midlet. showPage reads labels, targets and the saved selection from a page's attributes and
 * measures each entry with the text renderer. It then either centres the list or flags it as
 * scrollable, and updateScroll picks the first visible entry. paintMenu draws everything into the
 * off-screen buffer. showPage uses renderer, headerBottom and footerTop for its clip and
 * measurements, so setRenderer, setTopImage and setBottomImage come before it. getPage writes the
 * selection back into the page attributes.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import pl.dalmevia.mobile.applications.contentshow.ContentMidlet;

/**
 * One instance serves every menu page through getInstance. The pixel layout fields are recomputed
 * whenever a page, an image or the display size changes.
 */
public final class MenuCanvas extends GameCanvas implements ContentView {
	/** The link destinations for the menu entries. */
	private String[] targets;
	/** Default top and bottom margin of the menu list area when no header or bottom image is set */
	private int defaultMargin = 5;
	/** Space between UI element and its contents */
	private int padding = 5;
	/** Vertical space between menu entries */
	private int itemGap = 5;
	/** The top edge (in pixels) of the menu list area */
	private int headerBottom;
	/** The bottom edge (in pixels) of the menu list area */
	private int footerTop;
	/** Left offset (in pixels) of rendered menu entries */
	private int contentX;
	/** Right edge (in pixels) of rendered menu entries */
	private int contentWidth;
	/** The image (icon) at left bottom of the menu */
	private Image bottomImage;
	/** The header image displayed at top of screen */
	private Image headerImage;
	/** The icon (image) to use when not being selected */
	private Image normalIcon;
	/** The icon to use to mark the selected menu item */
	private Image selectedIcon;
	/** Color values (0xRRGGBB format) for rendering */
	private int backgroundColor = 0xFFFFFF,
		textColor = 0x000000,
		scrollbarColor = 0xFF0000;
	/** The index of the menu item currently under the cursor */
	private int selectedIndex;
	/** Default width (in pixels) of the canvas. */
	private int width;
	/** Default height (in pixels) of the canvas. */
	private int height;
	/** The labels of the menu entries, one per index */
	private String[] labels;
	/** The total height (in pixels) of all entries, or -1 if the menu fits without scrolling. */
	private int totalHeight;
	/** How many lines each entry/index in {@link #labels} requires for rendering. */
	private short[] entryHeights;
	/** An object used to communicate with the MIDlet upon user's request. */
	private ContentMidlet midlet;
	/** The currently displayed menu. */
	private PageInfo menuData;
	/** A singleton instance of this class, valid after the first access only. */
	private static MenuCanvas instance;
	/** The left soft key code. */
	private int leftSoftKey;
	/** The right soft key code. */
	private int rightSoftKey,
		/** The select key code */
		selectSoftKey,
		/** The extra clip width passed to the button bar */
		softKeyExtraWidth,
		/** An alternate left soft key code */
		leftSoftKeyAlt,
		/** Vertical offset (in pixels) of the entry icons relative to the entry text */
		iconOffsetY,
		/** The starting Y location of the menu entries. */
		scrollStartY;
	/** The index of the topmost visible menu entry. */
	private int firstVisibleIndex = 0;
	/**
	 * A <code>TextLayout</code> instance used for drawing
	 * menu labels, set by {@link #setRenderer(TextLayout)}.
	 */
	public TextLayout renderer;
	/** An optional softkey label to display at bottom left of the device display. */
	public String leftLabel = null,
		/** An optional softkey label to display at bottom right of the device display. */
		rightLabel = null;
	/** Width (in pixels) of {@link #leftLabel}. */
	public int leftLabelWidth = 0,
		/** Width (in pixels) of {@link #rightLabel}. */
		rightLabelWidth = 0,
		/** The X position (in pixels) at which the current softkey label is drawn. */
		softKeyX = 0;
	/**
	 * Working Y position (in pixels) used when computing the first visible entry.
	 */
	private int scrollOffset;
	/** The style passed to the renderer for drawing the page caption. */
	private int menuStyle = 0;
	/** Handles drawing softkey labels at the screen bottom, also holds corresponding spacing constants. */
	private SoftKeyBar buttonBar;
	/** A single instance of a <code>Graphics</code> object for rendering, reused when possible. */
	private Graphics graphics;

	/**
	 * @return a singleton instance of this class, initializing it with
	 * {@link #MenuCanvas()} if needed.
	 */
	public static MenuCanvas getInstance() {
		// Created on the first call; later calls return the same canvas, so layout and selection
		// state carry over between pages.
		if (instance == null) instance = new MenuCanvas();
		return instance;
	}
	/** Used internally for initializing a menu view. */
	private MenuCanvas() {
		// Passing false keeps key events flowing to keyPressed instead of suppressing them for
		// game keys.
		super(false);
		// Full screen is requested before reading the size, so width and height cover the whole
		// display.
		setFullScreenMode(true);
		width = getWidth();
		height = getHeight();
		
		// keyPressed compares raw key codes against these fields before it falls back to
		// getGameAction.
		leftSoftKey = -6;
		rightSoftKey = -7;
		selectSoftKey = -5;
		softKeyExtraWidth = 1;
		// The alternate left key starts equal to the left key, so both comparisons in keyPressed
		// match the same code.
		leftSoftKeyAlt = leftSoftKey;
		
		// The bar's barY later bounds footerTop in setBottomImage, so the list never runs under the
		// softkey labels.
		buttonBar = new SoftKeyBar(width, height, softKeyExtraWidth);
		buttonBar.setLeftOffset(2);
		
		// default value until a header image is set
		headerBottom = defaultMargin;
		// Icons are compared by identity with ContentMidlet.placeholderImage elsewhere, to tell
		// whether a real icon was loaded.
		normalIcon = ContentMidlet.loadImageOrPlaceholder("/nor.png");
		selectedIcon = ContentMidlet.loadImageOrPlaceholder("/sel.png");
		contentWidth = width - padding;
		contentX = padding;
		// Entry text starts after the wider icon plus padding. For example, with 12 px icons and
		// padding 5, contentX = 5 + 12 + 5 = 22.
		if (normalIcon != ContentMidlet.placeholderImage || selectedIcon != ContentMidlet.placeholderImage)
			contentX += Math.max(selectedIcon.getWidth(), normalIcon.getWidth()) + padding;
		// The result is raised to at least a fifth of the width. On a 176 px display, 22 becomes
		// 35.
		if (contentX < width / 5)
			contentX = width / 5;
	}

	/**
	 * Sets an image to display at bottom left of the menu's region of the display.
	 * 
	 * {@inheritDoc}
	 */
	public final void setBottomImage(Image i) {
		// footerTop is the lower of the screen bottom minus the image height (or defaultMargin)
		// and the bar top. For example, with height 208, a 30 px image and barY 190, footerTop =
		// min(178, 190) = 178.
		bottomImage = i;
		if ((bottomImage == null) || (bottomImage == ContentMidlet.placeholderImage)) {
			bottomImage = null;
			footerTop = Math.min(height - defaultMargin, buttonBar.barY);
		} else {
			footerTop = Math.min(height - bottomImage.getHeight(), buttonBar.barY);
		}
	}

	/**
	 * Sets an image to display at the top of the menu's region of the display.
	 * 
	 * {@inheritDoc}
	 */
	public final void setTopImage(Image i) {
		// The list area starts right below the header image. Null or the placeholder image falls
		// back to defaultMargin.
		headerImage = i;
		if (headerImage == null || headerImage == ContentMidlet.placeholderImage) {
			headerImage = null;
			headerBottom = defaultMargin;
		} else headerBottom = headerImage.getHeight();
	}

	/**
	 * Shows the specified menu on the device display.
	 * 
	 * {@inheritDoc}
	 */
	public final void showPage(PageInfo item) {
		// The page is stored even when null. In that case no layout is computed and the previous
		// labels stay.
		menuData = item;
		if (item == null) return;
		try {
			// set the clip
			renderer.setClip(padding, headerBottom, contentWidth - padding, footerTop - headerBottom);

			// The page needs "labels" and "targets" as String arrays of equal length and
			// "currentSelectedEntryIndex" as an Integer. A missing key throws into the empty
			// catch, and the layout stays partly updated.
			Hashtable attributes = item.attributes;
			labels = (String[]) attributes.get("labels");
			targets = (String[]) attributes.get("targets");
			entryHeights = new short[labels.length];
			selectedIndex = ((Integer) attributes.get("currentSelectedEntryIndex")).intValue();
			totalHeight = 0;
			for (int i = 0; i < labels.length; i++) {
				// An entry with no target, or a blank one, is plain text and is measured with the
				// "text" style across the full width. Linked entries use the "menu" style and
				// start at contentX.
				if (targets[i] == null || targets[i].trim().equals("")) {
					entryHeights[i] = (short)renderer.countLines(
						labels[i], contentWidth - padding, "text");
					// Each entry adds its line count times the line height, plus itemGap.
					totalHeight += (entryHeights[i] * renderer.getLineHeight("text")
						+ itemGap);
				} else {
					entryHeights[i] = (short)renderer.countLines(
						labels[i], contentWidth - contentX, "menu");
					totalHeight += (entryHeights[i] * renderer.getLineHeight("menu")
						+ itemGap);
				}
			}
			// For example, with headerBottom 40, footerTop 178 and totalHeight 100, the list
			// starts at 40 + (138 - 100) / 2 = 59. The value -1 then tells updateScroll and
			// paintMenu that nothing scrolls.
			if (totalHeight < footerTop - headerBottom) {
				// center menu
				scrollStartY = headerBottom + (footerTop - headerBottom - totalHeight) / 2;
				totalHeight = -1;
			} else scrollStartY = headerBottom;
			// Runs after the saved selectedIndex is restored, so the restored selection is
			// scrolled into view.
			updateScroll();
		} catch (Exception e) {
		}
	}

	/**
	 * Implementation of {@link ContentView#getPage()}.
	 * Stores the selected entry index in the menu structure and returns it. {@inheritDoc}
	 */
	public final PageInfo getPage() {
		// Boxing the selection into the attributes lets a later showPage of the same page restore
		// it. menuData must not be null here.
		menuData.attributes.put("currentSelectedEntryIndex", new Integer(selectedIndex));
		return menuData;
	}

	/**
	 * @param c the numeric color value (0xRRGGBB format) to use for the device display background
	 * @see #backgroundColor
	 */
	public final void setBackgroundColor(int c) {
		backgroundColor = c;
	}

	/**
	 * Sets the numeric color value to use for regular menu text.
	 * @param c the numeric color value (0xRRGGBB format) to use for regular menu text
	 * @see #textColor
	 */
	public final void setTextColor(int c) {
		textColor = c;
	}

	/**
	 * Sets the numeric color value to use for the scrollbar, the
	 * currently selected menu entry and the softkey labels.
	 * @param c the numeric color value (0xRRGGBB format)
	 * @see #scrollbarColor
	 */
	public final void setHighlightColor(int c) {
		scrollbarColor = c;
	}

	/**
	 * This is a dummy implementation of
	 * {@link ContentView#setBackgroundImage(javax.microedition.lcdui.Image)},
	 * as the header image specified through
	 * {@link #setTopImage(javax.microedition.lcdui.Image)} is used instead. {@inheritDoc}
	 */
	public final void setBackgroundImage(Image i) {}

	/**
	 * @param i the new value for {@link #itemGap}.
	 * @see #itemGap
	 */
	public final void setSpacerHeight(int i) {
		// The measured totalHeight only changes at the next showPage.
		itemGap = i;
	}

	/**
	 * Implements MIDP-required functionality: Paints the menu.
	 * 
	 * {@inheritDoc}
	 */
	public final void showNotify() {
		// The buffer's Graphics is fetched once and reused. Drawing on it becomes visible only
		// through flushGraphics.
		if (graphics == null)
			graphics = getGraphics();
		// Layout is refreshed first, so painting uses the current display size.
		updateLayout();
		paintMenu();
	}

	/**
	 * Implements MIDP-required functionality: Updates the layout.
	 * 
	 * {@inheritDoc}
	 */
	public final void hideNotify() {
		updateLayout();
	}

	/**
	 * Updates values of the canvas related layout variables as per device display dimensions.
	 */
	private void updateLayout() {
		try {
			setFullScreenMode(true);
		} catch (Exception e) {
		}
		try {
			// width and height only ever grow: each is the maximum of the stored value, the canvas
			// size and the clip size.
			width = Math.max(width, getWidth());
			height = Math.max(height, getHeight());
			if (graphics != null) {
				width = Math.max(width, graphics.getClipWidth());
				height = Math.max(height, graphics.getClipHeight());
			}
			buttonBar.setSize(width, height);
			// A lower floor than the constructor's one fifth. At width 240, contentX becomes at
			// least 12.
			if (contentX < width / 20)
				contentX = width / 20;
		} catch (Exception e) {
		}
	}

	/**
	 * Picks up settings in effect and draws the menu UI with them in place.
	 */
	private synchronized void paintMenu() {
		// Covers a paint, such as one from keyPressed, that arrives before showNotify has fetched
		// the Graphics.
		if (graphics == null) {
			graphics = getGraphics();
			graphics.setClip(0, 0, width, height);
		}
		Graphics offScreenGraphics = graphics;
		try {
			// fill background
			offScreenGraphics.setClip(0, 0, width, height);
			offScreenGraphics.setColor(backgroundColor);
			offScreenGraphics.fillRect(0, 0, width, height);

			// The header image and caption are clipped above footerTop. The caption is
			// right-aligned at width - padding - caption width, and its line ends at the image's
			// bottom edge.
			if (headerImage != null) {
				offScreenGraphics.setClip(0, 0, width, footerTop);
				offScreenGraphics.drawImage(headerImage, 0, 0, Graphics.LEFT | Graphics.TOP);

				// draw page caption
				renderer.selectFontImage("menu",menuStyle);
				renderer.drawText(offScreenGraphics,
						menuData.caption,
						width - padding - renderer.getTextWidth(menuData.caption, "menu"),
						headerImage.getHeight() - renderer.getLineHeight("menu"),
						Graphics.LEFT | Graphics.TOP,
						"menu");
			}
			offScreenGraphics.setColor(textColor);
			offScreenGraphics.setClip(0, 0, width, height);

			if (totalHeight != -1) {
				// The thumb height is the area divided by the entry count, and its position is
				// proportional to the selection. With an area of 138, 10 entries and selection 3,
				// the thumb is 13 px tall and starts 41 px below headerBottom.
				int scrollbarHeight = (footerTop - headerBottom) / entryHeights.length;
				int scrollbarPosition = selectedIndex * (footerTop - headerBottom) / entryHeights.length;
				// scrollbar
				offScreenGraphics.setColor(0x808080);
				offScreenGraphics.drawLine(width - 2, headerBottom, width - 2, footerTop);
				offScreenGraphics.setColor(scrollbarColor);
				offScreenGraphics.fillRect(width - 3, headerBottom + scrollbarPosition, 3, scrollbarHeight);
			}
			
			// A negative start is clamped to the first entry.
			int i = firstVisibleIndex;
			if (i < 0) i = 0;
			if (labels != null) {
				// Y position of the last line of the current entry
				int lastLineY;
				// Entries are drawn while an entry's first line fits above footerTop. The next
				// entry starts one menu line height plus itemGap after the previous entry's last
				// line.
				for (int ypos = scrollStartY;
						i < labels.length && ypos <= footerTop - renderer.getLineHeight("menu");
						i++, ypos = lastLineY + (renderer.getLineHeight("menu") + itemGap)) {
					// Text entries are drawn full-width, with no icon and without the list clip.
					if (targets[i] == null || targets[i].trim().equals("")) {
						// text entry
						offScreenGraphics.setClip(0, 0, width, height);
						renderer.drawWrapped(offScreenGraphics, labels[i], padding, contentWidth - padding, ypos, "text");
						lastLineY = ypos + renderer.getLineHeight("text") * (entryHeights[i] - 1);
					} else {
						// The selected entry passes scrollbarColor to the font selection. Its icon
						// is right-aligned at contentX - padding and shifted by iconOffsetY, and
						// it is clipped to the icon's own rectangle.
						if (i == selectedIndex) {
							// draw arrow and text
							renderer.selectFontImage("menu", scrollbarColor);
							if (selectedIcon != ContentMidlet.placeholderImage) {
								offScreenGraphics.setClip(
										contentX - padding - selectedIcon.getWidth(),
										ypos + iconOffsetY,
										selectedIcon.getWidth(),
										selectedIcon.getHeight());
								offScreenGraphics.drawImage(selectedIcon, contentX - padding,
										ypos + iconOffsetY,
										Graphics.RIGHT | Graphics.TOP);
							}
							renderer.drawWrapped(offScreenGraphics, labels[i], contentX, contentWidth - contentX, ypos, "menu");
							lastLineY = ypos + renderer.getLineHeight("menu") * (entryHeights[i] - 1);
						} else {
							// draw mark, text
							renderer.selectFontImage("menu", 0x000000);
							if (normalIcon != ContentMidlet.placeholderImage) {
								offScreenGraphics.setClip(
										contentX - padding - normalIcon.getWidth(),
										ypos + iconOffsetY,
										normalIcon.getWidth(),
										normalIcon.getHeight());
								offScreenGraphics.drawImage(normalIcon, contentX - padding,
										ypos + iconOffsetY,
										Graphics.RIGHT | Graphics.TOP);
							}
							renderer.drawWrapped(offScreenGraphics, labels[i], contentX, contentWidth - contentX, ypos, "menu");
							lastLineY = ypos + renderer.getLineHeight("menu") * (entryHeights[i] - 1);
						}
					}
				}
			}// end if
			
			// The font is reset to black, so the next draw does not inherit the selected entry's
			// colour.
			renderer.selectFontImage("menu", 0x000000);
			offScreenGraphics.setClip(0, 0, width, height);
			// draw bottom image
			if (bottomImage != null) {
				// The bottom image is anchored to the bottom-left corner of the whole screen, not
				// to footerTop.
				offScreenGraphics.drawImage(bottomImage, 0, height, Graphics.LEFT | Graphics.BOTTOM);
			}
			offScreenGraphics.setColor(scrollbarColor);

			// draw left soft key, if any
			if (leftLabel != null) {
				offScreenGraphics.setClip(0, 0, width, height);
				// drawSoftKey returns the x at which the label text starts. Index 0 is the left
				// key and 1 is the right key.
				softKeyX = buttonBar.drawSoftKey(offScreenGraphics, leftLabelWidth, 0);
				renderer.drawText(offScreenGraphics, leftLabel, softKeyX, buttonBar.getTextY(), Graphics.LEFT | Graphics.TOP, "buttons");
			}

			// draw right soft key, if any
			if (rightLabel != null) {
				offScreenGraphics.setClip(0, 0, width, height);
				softKeyX = buttonBar.drawSoftKey(offScreenGraphics, rightLabelWidth, 1);
				renderer.drawText(offScreenGraphics, rightLabel, softKeyX, buttonBar.getTextY(), Graphics.LEFT | Graphics.TOP, "buttons");
			}

			// Copies the buffer to the display. Any Throwable earlier skips this call, so the
			// previous frame stays on screen.
			flushGraphics();

		} catch (Throwable e) {
		}
	}

	/**
	 * Sets the softkey labels and updates their widths and the button bar text height.
	 * {@inheritDoc}
	 */
	public final void setSoftKeyLabels(String lkey, String rkey) {
		// LSK
		if (lkey == null || lkey.equals("")) {
			// A null or empty label hides that softkey. Label widths are measured here with the
			// "buttons" style, which needs renderer to be set already.
			leftLabel = null;
			leftLabelWidth = 0;
		} else {
			leftLabel = lkey;
			leftLabelWidth = renderer.getTextWidth(leftLabel, "buttons");
		}

		// RSK
		if (rkey == null || rkey.equals("")) {
			rightLabel = null;
			rightLabelWidth = 0;
		} else {
			rightLabel = rkey;
			rightLabelWidth = renderer.getTextWidth(rightLabel, "buttons");
		}
		// The button bar gets the label line height so it can size and position itself.
		buttonBar.setTextHeight(renderer.getLineHeight("buttons"));
	}


	/**
	 * Handles key presses, navigating through {@link ContentMidlet#navigate(ContentView, String)}.
	 * Uses {@link javax.microedition.lcdui.Canvas#getGameAction(int)} for determining
	 * the correct action to perform on key press events.
	 * {@inheritDoc}
	 */
	public final void keyPressed(int keyCode) {
		// map the soft keys to game actions
		if (keyCode == rightSoftKey || keyCode == selectSoftKey || keyCode == KEY_POUND) {
			// Raw codes are checked first, so these keys map to FIRE or LEFT whatever
			// getGameAction would return for them.
			keyCode = Canvas.FIRE;// for 2 key phones too
		} else if (keyCode == leftSoftKey || keyCode == leftSoftKeyAlt || keyCode == KEY_STAR) {
			keyCode = Canvas.LEFT;
		} else
			keyCode = getGameAction(keyCode);
		switch (keyCode) {
			case Canvas.LEFT:// exit
				// getPage also saves the selection. If the page has an "lrequest" attribute, that
				// page is opened; otherwise the midlet goes back.
				String newMenu = (String) getPage().attributes.get("lrequest");
				if (newMenu != null) {
					// bind new page
					midlet.navigate(this, newMenu);
				} else
					midlet.navigateBack(this, newMenu);
				break;
			case Canvas.UP:
				// UP wraps from the first entry to the last, and DOWN wraps from the last to the
				// first. Both then rescroll and repaint at once.
				if (selectedIndex <= 0) selectedIndex = labels.length - 1;
				else selectedIndex--;
				updateScroll();
				paintMenu();
				break;
			case Canvas.DOWN:
				if (selectedIndex >= labels.length - 1) selectedIndex = 0;
				else selectedIndex++;
				updateScroll();
				paintMenu();
				break;
			case Canvas.FIRE:
			case Canvas.RIGHT:
				// A plain text entry passes its null or blank target through as it is.
				midlet.navigate(this, targets[selectedIndex]);
				break;
		}// switch
	}

	/** Computes the first visible entry so that the selected entry fits in the menu area. Used by {@link #paintMenu()}. */
	private void updateScroll() {
		// A list that fits leaves the top entry first.
		if (totalHeight < 0) {// no scrolling
			firstVisibleIndex = 0;
			return;
		}// if
		firstVisibleIndex = selectedIndex;
		// The walk starts with the selected entry placed so that its bottom plus the gap touches
		// footerTop.
		scrollOffset = footerTop - renderer.getLineHeight("menu") * entryHeights[firstVisibleIndex] - itemGap;
		while (firstVisibleIndex > 0) {
			// Each step subtracts the previous entry's height and stops before crossing
			// headerBottom. With footerTop 178, headerBottom 40, line height 15, gap 5, one-line
			// entries and selection 10, scrollOffset runs 158, 138 ... 58, 38, so the first
			// visible entry is 5. Menu line height is used for text entries too.
			scrollOffset -= renderer.getLineHeight("menu") * entryHeights[firstVisibleIndex - 1] + itemGap;
			if (scrollOffset < headerBottom) break;
			else firstVisibleIndex--;
		}
	}

	/**
	 * Implementation of {@link ContentView#setMidlet(ContentMidlet)}.
	 * {@inheritDoc}
	 */
	public final void setMidlet(ContentMidlet midlet) {
		// navigate and navigateBack are called on this midlet, so it must be set before any key
		// press.
		this.midlet = midlet;
	}

	/**
	 * @return this canvas. {@inheritDoc}
	 */
	public final Displayable getDisplayable() {
		return this;
	}

	/**
	 * Sets the text renderer.
	 * Also calculates the icon offset from the heights of the icons and font metrics.
	 * {@inheritDoc}
	 */
	public final void setRenderer(TextLayout renderer) {
		this.renderer = renderer;
		// Centres the taller icon on a menu line. For example, with a line height of 15 and an 11
		// px icon, iconOffsetY = (15 - 11) >> 1 = 2.
		if (normalIcon != ContentMidlet.placeholderImage || selectedIcon != ContentMidlet.placeholderImage)
			iconOffsetY = (renderer.getLineHeight("menu")
				- Math.max(selectedIcon.getHeight(), normalIcon.getHeight())) >> 1;
	}
	/**
	 * Sets the style used for rendering the page caption.
	 * {@inheritDoc}
	 */
	public final void setDescriptionColor(int i) {
		menuStyle = i;
	}
}
