package pl.dalmevia.mobile.applications.contentshow;

import static org.junit.Assert.assertTrue;
import static pl.dalmevia.mobile.applications.contentshow.Phone.*;

import org.junit.Test;

import unnamed.AdCanvas;

/** Job 1: a key on the splash opens the start menu at once. */
public class StartByKeyTest {

	@Test
	public void keyOnTheSplashOpensTheStartMenu() throws Exception {
		start();
		long shown = System.currentTimeMillis();
		waitFor(AdCanvas.class);
		press(SELECT);
		waitForPage("start");
		assertTrue(System.currentTimeMillis() - shown < 2000);
	}
}
