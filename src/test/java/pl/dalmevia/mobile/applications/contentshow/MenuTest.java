/*
 * Walks the start menu in one test: the r and v entries show by default, and the selection wraps
 * both ways. Entry 0 opens nothing, the index survives a trip to a target page and back, and RIGHT
 * opens the selected entry too.
 */
package pl.dalmevia.mobile.applications.contentshow;

import static org.junit.Assert.*;
import static pl.dalmevia.mobile.applications.contentshow.Phone.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import unnamed.PageInfo;

/** Job 2: a menu page. */
public class MenuTest {

	/**
	 * Reads the "currentSelectedEntryIndex" attribute, 0-based.
	 */
	static int selected(PageInfo menu) {
		return ((Integer) menu.attributes.get("currentSelectedEntryIndex")).intValue();
	}

	@Test
	public void entriesWrapOpenTheirTargetAndKeepTheSelection() throws Exception {
		start();
		press(SELECT);
		PageInfo menu = waitForPage("start");
		List<String> labels = Arrays.asList((String[]) menu.attributes.get("labels"));
		assertTrue(labels.contains("Tylko real") && labels.contains(raw("Tylko wideo")));
		assertEquals(0, selected(menu));
		press(UP);
		// UP from entry 0 wraps to the last entry, and DOWN from there wraps back to 0.
		assertEquals(labels.size() - 1, selected(waitForPage("start")));
		press(DOWN);
		assertEquals(0, selected(waitForPage("start")));
		// entry 0 is plain text: selecting it opens nothing
		press(SELECT);
		Thread.sleep(500);
		waitForPage("start");
		// From 0, two DOWNs select entry 2, which opens "left". Coming back keeps 2 selected, so
		// RIGHT reopens "left".
		press(DOWN, DOWN, SELECT);
		waitForPage("left");
		press(SOFT_LEFT);
		assertEquals(2, selected(waitForPage("start")));
		press(RIGHT);
		waitForPage("left");
	}
}
