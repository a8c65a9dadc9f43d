package pl.dalmevia.mobile.applications.contentshow;

import static org.junit.Assert.assertTrue;
import static pl.dalmevia.mobile.applications.contentshow.Phone.*;

import org.junit.Test;

import unnamed.AdCanvas;

/** Job 1: the splash gives way to the start menu by itself. */
public class StartTest {

	@Test
	public void splashGivesWayToTheStartMenuAfterItsTimer() throws Exception {
		start();
		long shown = System.currentTimeMillis();
		waitFor(AdCanvas.class);
		waitForPage("start");
		assertTrue(System.currentTimeMillis() - shown >= 2000);
	}
}
