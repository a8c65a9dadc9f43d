package pl.dalmevia.mobile.applications.contentshow;

import static org.junit.Assert.*;
import static pl.dalmevia.mobile.applications.contentshow.Phone.*;

import java.util.Map;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.ContentCanvas;

/** Job 4: navigation, pause and resume, and leaving the MIDlet by going back from the first menu. */
public class NavigationTest {

	@Test
	public void backPrevHistoryPauseAndExit() throws Exception {
		start();
		press(SELECT);
		waitForPage("start");
		choose(raw("Aktualności"));
		waitForPage("news");
		press(Canvas.KEY_NUM6);
		waitForPage("person");
		// __LRI:PREV goes to the page before
		press(SOFT_LEFT);
		waitForPage("news");
		// back from a content page goes to the nearest menu
		press(SOFT_LEFT);
		waitForPage("start");
		choose("Linki");
		waitForPage("links");
		press(SOFT_RIGHT);
		waitForPage("person");
		press(Canvas.KEY_NUM4);
		waitForPage("news");
		// person is on the history already: it unwinds to [start, links, person]
		press(Canvas.KEY_NUM6);
		waitForPage("person");
		press(SOFT_LEFT);
		waitForPage("links");

		// a page that is not in /main.txt leaves the loading thread waiting, not building it again
		midlet().navigate(null, "nopage");
		Thread.sleep(500);
		assertEquals(Thread.State.WAITING, loadingThread().getState());
		midlet().navigate(null, "PREV");
		waitForPage("links");

		Displayable shown = current();
		MIDletBridge.getMIDletAccess().pauseApp();
		Display.getDisplay(midlet()).setCurrent(new Form("call"));
		MIDletBridge.getMIDletAccess().startApp();
		assertSame(shown, waitFor(ContentCanvas.class));
		waitForPage("links");

		press(SOFT_LEFT);
		waitForPage("start");
		press(SOFT_LEFT);
		for (int i = 0; i < 50 && running(); i++)
			Thread.sleep(100);
		assertFalse(running());
	}

	static Thread loadingThread() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement frame : thread.getValue())
				if (frame.getClassName().equals(ContentMidlet.class.getName()) && frame.getMethodName().equals("run"))
					return thread.getKey();
		return null;
	}
}
