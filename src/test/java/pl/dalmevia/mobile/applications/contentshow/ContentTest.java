/*
 * Drives one running MIDlet, opened at the start menu once for the whole class, through its
 * content pages. The tests check substituted and wrapped text, links, alignment, and the scroll
 * and next/prev keys. JUnit fixes no test order, so each test ends by going back to the "start"
 * page. That way the next test's choose call finds the menu on screen.
 */
package pl.dalmevia.mobile.applications.contentshow;

import static org.junit.Assert.*;
import static pl.dalmevia.mobile.applications.contentshow.Phone.*;

import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ContentCanvas;
import unnamed.PageInfo;
import unnamed.TextLayout;

/** Job 3: content pages. */
public class ContentTest {

	@BeforeClass
	public static void startAtTheMenu() throws Exception {
		start();
		press(SELECT);
		waitForPage("start");
	}

	/**
	 * Reads the "pointer" attribute that the scroll assertions compare with multiples of the line
	 * height. It throws ClassCastException if the screen is not a ContentCanvas.
	 */
	static int pointer() {
		return ((Integer) ((ContentCanvas) current()).getPage().attributes.get("pointer")).intValue();
	}

	/**
	 * The 300 ms pause lets a scroll that runs over time move before the pointer is read.
	 */
	static int scrollAfter(int key) throws Exception {
		press(key);
		Thread.sleep(300);
		return pointer();
	}

	@Test
	public void textIsSubstitutedWrappedAndAligned() throws Exception {
		choose(raw("Aktualności"));
		PageInfo news = waitForPage("news");
		List<String> text = paragraphs(news);
		// Every String item in the content table is one wrapped line. Trimmed of its spaces and
		// measured in the "text" font, each must be at most 166 wide.
		for (Object item : (Object[]) news.attributes.get("contenttable"))
			if (item instanceof String)
				assertTrue(TextLayout.getInstance().getTextWidth(((String) item).trim(), "text") <= 166);
		// paragraphs joins the wrapped lines back together, so the whole substituted sentence
		// compares in one piece.
		assertEquals(raw("Dzień dobry! To jest ContentShow w wersji 1.0.0, tekst zawija się i jest wyśrodkowany."), text.get(0));
		assertEquals("Kod: CS", text.get(1));
		boolean image = false;
		// The page passes if any one item in its table is an Image.
		for (Object item : (Object[]) news.attributes.get("contenttable"))
			image |= item instanceof Image;
		assertTrue(image);
		assertEquals("Dalej", ((ContentCanvas) current()).rightLabel);
		press(SOFT_RIGHT);
		assertEquals(raw("Imię: Jan, nazwisko: Kowalski."), paragraphs(waitForPage("person")).get(0));
		assertEquals("Wstecz", ((ContentCanvas) current()).leftLabel);
		// leftmostInk samples rows 5 to 18. Centred text leaves more than 20 blank columns, while
		// left-aligned text below starts by column 7.
		assertTrue(leftmostInk(5, 19) > 20);
		// The first press goes from person back to news, and the second goes from news back to the
		// start menu.
		press(SOFT_LEFT, SOFT_LEFT);
		choose("Tekst do lewej");
		waitForPage("left");
		// Gives the new page time to paint its offscreen buffer before its pixels are read.
		Thread.sleep(200);
		assertTrue(leftmostInk(5, 19) <= 7);
		press(SOFT_LEFT);
		waitForPage("start");
	}

	@Test
	public void linksAreSelectedWithUpAndDownAndOpenedByTheRightKey() throws Exception {
		choose("Linki");
		waitForPage("links");
		press(SOFT_RIGHT);
		assertEquals(raw("Imię: Anna, nazwisko: Nowak."), paragraphs(waitForPage("person")).get(0));
		press(SOFT_LEFT);
		waitForPage("links");
		// DOWN moves the link selection to the second link, which opens news instead of person.
		press(DOWN, SOFT_RIGHT);
		waitForPage("news");
		// the right key left no stop request behind: a line scroll runs to its end
		int line = TextLayout.getInstance().getLineHeight("text") + 2;
		assertEquals(line, scrollAfter(Canvas.KEY_NUM9));
		press(SOFT_LEFT);
		waitForPage("start");
	}

	@Test
	public void nextAndPrevKeysAndScrolling() throws Exception {
		choose(raw("Aktualności"));
		waitForPage("news");
		// One scroll step is the font's line height plus 2.
		int line = TextLayout.getInstance().getLineHeight("text") + 2;
		assertEquals(line, scrollAfter(Canvas.KEY_NUM9));
		// Key 3 undoes one 9, 2 undoes one 8, and 1 undoes one 7: each returns the pointer to 0.
		assertEquals(0, scrollAfter(Canvas.KEY_NUM3));
		// Key 8 moves more than five lines, and key 7 moves further still.
		int page = scrollAfter(Canvas.KEY_NUM8);
		assertTrue(page > 5 * line);
		assertEquals(0, scrollAfter(Canvas.KEY_NUM2));
		int end = scrollAfter(Canvas.KEY_NUM7);
		assertTrue(end > page);
		assertEquals(0, scrollAfter(Canvas.KEY_NUM1));
		press(Canvas.KEY_NUM0);
		Thread.sleep(500);
		// After key 0 and a 500 ms wait, the DOWN scroll ends strictly between the top and the 7
		// position. It is still there 600 ms later, so it has stopped.
		int stopped = scrollAfter(DOWN);
		assertTrue(stopped > 0 && stopped < end);
		Thread.sleep(600);
		assertEquals(stopped, pointer());
		press(Canvas.KEY_NUM6);
		waitForPage("person");
		// Key 6 opened person, where 7 leaves the pointer at 0; key 4 then returns to news.
		assertEquals(0, scrollAfter(Canvas.KEY_NUM7));
		press(Canvas.KEY_NUM4);
		waitForPage("news");
		press(SOFT_LEFT);
		waitForPage("start");
	}
}
