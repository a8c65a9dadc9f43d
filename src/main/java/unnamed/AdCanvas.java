/*
 * Shows an ad screen in the GameCanvas off-screen buffer: an optional message, a centred ad image,
 * a thin progress bar at the bottom and a ">" marker when a link is attached. Key presses and a
 * background timer both go through onAction. The first trigger swaps in the default ad image, and
 * a later one asks the midlet to open actionUrl. defaultAdImage is only loaded in setAdImage, so
 * that call comes before the timer or any key press. Two static helpers send a text message or
 * make a platform request.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import pl.dalmevia.mobile.applications.contentshow.ContentMidlet;

/**
 * Canvas that supports displaying ad images, it also handles ad-related button actions.
 */
public final class AdCanvas extends GameCanvas implements Runnable {
	/** Color value (0xRRGGBB format) for background, white by default. */
	private int backgroundColor = 0xFFFFFF;
	/** Color value (0xRRGGBB format) for text, black by default. */
	public int textColor = 0x000000;
	/** Image being displayed. */
	private Image adImage,
		/** Default ad image loaded from the application resources */
		defaultAdImage;
	/** Width and height (in pixels) of the device display */
	private int paintWidth = 176, paintHeight = 208;
	/** Reference to the client instance, to give commands to. */
	private ContentMidlet midlet;
	/** String message for UI */
	public String message,
		/** Optional link related to the ad, to offer as an option to the user. */
		actionUrl;
	/** Graphics context used for drawing */
	private Graphics graphics;
	/** Y coordinate (in pixels) of the progress bar */
	private int bottomY;
	/** Width (in pixels) of the canvas, the width of a full progress bar */
	private int canvasWidth;
	/**
	 * Filled width of the progress bar in pixels, set by setProgress.
	 */
	private int progressWidth;

	/**
	 * Sets the ad image to display. This method also loads
	 * the default ad image once, falling back to the given image.
	 * @param e the image to use as the ad.
	 */
	public final void setAdImage(Image e) {
		this.adImage = e;
		// The default image is loaded only on the first call; later calls change only adImage. If
		// loading fails, the first image passed in becomes the default, so onAction treats it as
		// already shown and navigates directly.
		if (defaultAdImage != null) return;
		try {
			defaultAdImage = Image.createImage("/reklama.png");
		} catch (Exception f) {
			defaultAdImage = e;
		}
	}

	/**
	 * @param c the numeric color value of the ad screen background, in RRGGBB format
	 * @see #backgroundColor
	 */
	public final void setBackgroundColor(Integer c) {
		if (c != null) backgroundColor = c.intValue();
	}

	/**
	 * @param midlet the midlet instance to command when the user presses keys on the ad display.
	 */
	public AdCanvas(ContentMidlet midlet) {
		super(false);
		this.setFullScreenMode(true);
		this.midlet = midlet;
		// The 3 px progress bar sits 4 px above the bottom edge.
		bottomY = getHeight() - 4;
		canvasWidth = getWidth();
	}

	/**
	 * Restores full screen mode and repaints.
	 * {@inheritDoc}
	 */
	public final void showNotify() {
		try {
			this.setFullScreenMode(true);
			bottomY = getHeight() - 4;
		} catch (Exception e) {}
		paint();
	}

	/**
	 * Paints the component: Draws the ad image and the progress bar.
	 */
	private synchronized void paint() {
		Graphics g = graphics;
		if (g == null) g = graphics = this.getGraphics();
		// The size is re-read on every paint, so the centring and the ">" marker follow the
		// current display.
		int w = getWidth();
		paintWidth = w;
		int h = getHeight();
		paintHeight = h;

		// fill background
		g.setColor(backgroundColor);
		g.fillRect(0, 0, w, h);
		
		g.setColor(textColor);
		if (message != null) g.drawString(message, w / 2, 10, Graphics.HCENTER | Graphics.TOP);
		if (adImage != null) g.drawImage(adImage, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);

		g.setColor(textColor);
		
		// The bar is drawn only when there is some progress.
		if (progressWidth > 0) g.fillRect(0, bottomY, progressWidth, 3);

		// The marker sits on the bottom-right corner, with its baseline at the screen bottom.
		if (actionUrl != null) g.drawString(">", paintWidth, paintHeight, Graphics.RIGHT | Graphics.BASELINE);

		// output off-screen buffer
		flushGraphics();
	}

	/**
	 * Advances the ad to the next state, unless the key is KEY_STAR.
	 * @param keyCode code of the key pressed by the user
	 * @see #onAction()
	 * {@inheritDoc}
	 */
	public final void keyPressed(int keyCode) {
		// Any key except the star key counts as an action.
		if (keyCode != KEY_STAR) onAction();
	}

	/**
	 * Shows the default ad image, or opens the link if it is already shown.
	 */
	private void onAction() {
		if (actionUrl != null) {
			// The link opens only once the default image is on screen; otherwise the default image
			// is shown first. Without actionUrl nothing happens.
			if (adImage == defaultAdImage) {
				midlet.navigate(null, actionUrl);
			} else {
				adImage = defaultAdImage;
				paint();
			}
		}
	}

	/**
	 * Updates and renders the progress bar.
	 * @param pointsTaken progress in percent of the canvas width
	 */
	public final void setProgress(int pointsTaken)// counts progress
	{
		// For example, 50 on a 176 px canvas gives 88 px. canvasWidth is read only in the
		// constructor.
		this.progressWidth = pointsTaken * this.canvasWidth / 100;
		paint();
	}

	/**
	 * Utility function for sending text messages.
	 * @param number the destination address for the message
	 * @param msg the message content
	 * @return <code>true</code> upon successful sending
	 */
	public static boolean sendSms(String number, String msg) {
		MessageConnection mc = null;
		try {
			String connectionData = "sms://" + number;
			mc = (MessageConnection) Connector.open(connectionData);
			TextMessage tm = (TextMessage) mc.newMessage(MessageConnection.TEXT_MESSAGE);
			tm.setPayloadText(msg);
			mc.send(tm);
			return true;
		} catch (Throwable t) {
		} finally {
			try { if (mc != null) mc.close(); } catch (Throwable t) {}
		}
		return false;
	}
	
	/**
	 * Utility function for accessing the standard {@link MIDlet#platformRequest(java.lang.String)}.
	 * @param midlet the midlet instance to use
	 * @param url the URL to open
	 * @return the result of {@link MIDlet#platformRequest(java.lang.String)}
	 */
	public static boolean openPlatformUrl(MIDlet midlet, String url) throws Exception {
		// Exceptions from platformRequest propagate to the caller.
		return midlet.platformRequest(url);
	}

	/**
	 * @return always <code>true</code>
	 */
	public static boolean isEnabled() {
		return true;
	}

	/**
	 * @return always <code>true</code>
	 */
	public static boolean isAvailable() {
		return true;
	}

	/**
	 * Starts the auto-hide timer.
	 * @see #run()
	 */
	public final void startAdTimer() {
		Thread t = new Thread(this);		
		t.start();
	}
	/**
	 * Implements the auto-hiding timer setting.
	 */
	public final void run() {
		// Polls every 200 ms and counts only the ticks while the canvas is shown.
		int count = 0;
		final Object obj = new Object();
		do {
			try {
				synchronized (obj) {
					// A private lock object keeps this wait from tying up any other monitor.
					obj.wait(200);
				}				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}			
			if (isShown()) count++;
		} while (count <= 12 || !isShown());
		
		// act as if a key were pressed
        onAction();
	}
}
