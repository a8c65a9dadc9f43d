package pl.dalmevia.mobile.applications.contentshow;

import static org.junit.Assert.assertFalse;
import static pl.dalmevia.mobile.applications.contentshow.Phone.*;

import org.junit.Test;

/** Job 4: the END entry ends the MIDlet; the host is told through notifyDestroyed. */
public class ExitTest {

	@Test
	public void endEntryEndsTheMidlet() throws Exception {
		start();
		press(SELECT);
		waitForPage("start");
		choose("Koniec");
		for (int i = 0; i < 50 && running(); i++)
			Thread.sleep(100);
		assertFalse(running());
	}
}
