/*
 * Starts one MIDlet so that its fonts are registered and its page index is built. The tests then
 * check TextLayout's wrapping rules, its keeping of an old font when a new one fails to load, and
 * that each indexed offset points into /main.txt.
 */
package pl.dalmevia.mobile.applications.contentshow;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.BitmapFont;
import unnamed.TextLayout;

/** Rules the pages rest on, with the fonts and index of the running MIDlet. */
public class RulesTest {

	static ContentMidlet midlet;

	/**
	 * Taken when the class loads, before startMidlet runs.
	 */
	static TextLayout layout = TextLayout.getInstance();

	@BeforeClass
	public static void startMidlet() throws Exception {
		midlet = Phone.start();
	}

	static int width(String text) {
		return layout.getTextWidth(text, "text");
	}

	/**
	 * The test fails if wrapping runs over ten seconds, as it would if a line never advanced.
	 */
	@Test(timeout = 10000)
	public void linesWrapAfterTheLastSpaceOrInsideALongWord() {
		assertEquals(1, layout.countLines("aaa bbb", 160, "text"));
		// A width that fits "aaa b" breaks after the last space, and the space stays on the first
		// line. The cached widths that follow leave it out.
		assertEquals(Arrays.asList("aaa ", "bbb"), layout.splitLines("aaa bbb", width("aaa b")));
		Vector widths = layout.getCachedWidths("aaa bbb", width("aaa b"), "text");
		assertEquals(Arrays.asList(width("aaa"), width("bbb")), widths);
		// With no space to break at, the word is cut at the width limit, here after "abcd".
		assertEquals(Arrays.asList("abcd", "efgh"), layout.splitLines("abcdefgh", width("abcd")));
		// A \0 char starts a new line and stays at that line's head.
		assertEquals(Arrays.asList("ab", "\0cd"), layout.splitLines("ab\0cd", 160));
		// a line narrower than one char holds one char each
		assertEquals(Arrays.asList("a", "b"), layout.splitLines("ab", 1));
	}

	@Test
	public void aFontThatFailsToLoadKeepsTheOneRegisteredBefore() {
		// The width measured before registering the font that fails to load must be unchanged
		// after it. Drawing must not throw either.
		int width = layout.getTextWidth("Kup", "buttons");
		layout.registerFont(new BitmapFont("/missing.dat"), "buttons");
		assertEquals(width, layout.getTextWidth("Kup", "buttons"));
		layout.drawText(Image.createImage(50, 20).getGraphics(), "Kup", 0, 0, 20, "buttons");
	}

	@Test
	public void everyIndexedPageStartsAtItsTypeLine() throws Exception {
		InputStream in = getClass().getResourceAsStream("/main.txt");
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		// Carriage returns are dropped, so the MIDlet's offsets are checked against text with
		// LF-only line ends. ISO-8859-1 keeps one char per byte.
		for (int b; (b = in.read()) != -1;)
			if (b != '\r')
				text.write(b);
		String main = text.toString("ISO-8859-1");
		int pages = 0;
		for (Enumeration e = midlet.contentIndex.keys(); e.hasMoreElements(); pages++) {
			String name = (String) e.nextElement();
			int offset = ((Integer) midlet.contentIndex.get(name)).intValue();
			assertTrue(name, main.startsWith("__TYPE:", offset));
			// Each offset lands on a "__TYPE:" line right after that page's "__NAME:" line.
			assertTrue(name, main.substring(0, offset).endsWith("__NAME:" + name + "\n"));
		}
		// More than 20 indexed pages proves the loop checked something.
		assertTrue(pages > 20);
	}
}
