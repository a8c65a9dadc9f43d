package pl.dalmevia.mobile.applications.contentshow;

import static org.junit.Assert.*;
import static pl.dalmevia.mobile.applications.contentshow.Phone.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ContentCanvas;

/** Jobs 5, 6 and 7: SMS orders, sent through the SMS service stand-in, which reports them on the output. */
public class SmsTest {

	static ByteArrayOutputStream output = new ByteArrayOutputStream();

	@BeforeClass
	public static void startAtTheOrders() throws Exception {
		// Each byte goes both to the buffer and to the original stream. The true argument flushes
		// on println, so a sent message is in the buffer before the next page is checked.
		final PrintStream out = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				output.write(b);
				out.write(b);
			}
		}, true));
		start();
		press(SELECT);
		waitForPage("start");
		choose(raw("Zamówienia"));
		waitForPage("orders");
	}

	@Before
	public void clearOutput() {
		// Without this reset, a contains check could pass on a message that an earlier test sent.
		output.reset();
	}

	static String sent() throws Exception {
		// ISO-8859-1 gives back one char per byte written.
		return output.toString("ISO-8859-1");
	}

	/**
	 * Checks that the number form has its title and exactly the commands "Kup" and "Wróć" in that
	 * order. It then puts the number into the form's first item and fires the command of the given
	 * type.
	 */
	static void type(String number, int command) throws Exception {
		Form form = waitFor(Form.class);
		assertEquals("Poleć znajomemu", form.getTitle());
		StringBuilder labels = new StringBuilder();
		for (Object c : commands(form))
			labels.append(((Command) c).getLabel()).append(' ');
		assertEquals("Kup Wróć ", labels.toString());
		((TextField) form.get(0)).setString(number);
		command(command);
	}

	@Test
	public void orderIsSentByTheRightKeyAndBackGoesToTheReturnPage() throws Exception {
		choose("Dzwonek");
		waitForPage("order");
		assertEquals("Kup", ((ContentCanvas) current()).rightLabel);
		press(SOFT_RIGHT);
		// The right key sends the page's own text to its own number, 7168, and the smsok page
		// repeats both.
		assertEquals(raw("Wysłano \"CS DZWONEK\" na numer 7168."), paragraphs(waitForPage("smsok")).get(0));
		assertTrue(sent().contains("SMS to 7168: CS DZWONEK"));
		press(SOFT_LEFT);
		waitForPage("orders");
		// order2 sends as well, but it shows the thanks page instead of smsok.
		choose(raw("Dzwonek z podziękowaniem"));
		waitForPage("order2");
		press(SOFT_RIGHT);
		assertEquals(raw("Dziękujemy za zamówienie \"CS TAPETA\"."), paragraphs(waitForPage("thanks")).get(0));
		press(SOFT_LEFT);
		choose(raw("Zamów z linku"));
		waitForPage("smslink");
		press(SOFT_RIGHT);
		waitForPage("smsok");
		assertTrue(sent().contains("SMS to 7168: CS LOGO"));
		press(SOFT_LEFT);
		waitForPage("orders");
	}

	@Test
	public void numberIsTypedIntoAFormWhenThePageHasNone() throws Exception {
		choose("Zaproszenie");
		waitForPage("invite");
		press(SOFT_RIGHT);
		type("600100200", Command.OK);
		assertEquals(raw("Wysłano \"CS ZAPROSZENIE\" na numer 600100200."), paragraphs(waitForPage("smsok")).get(0));
		assertTrue(sent().contains("SMS to 600100200: CS ZAPROSZENIE"));
		press(SOFT_LEFT);
		choose("Zaproszenie");
		waitForPage("invite");
		press(SOFT_RIGHT);
		// An empty number fails "\+?[0-9]+" in the SMS Connection's open, which throws. The page
		// goes to smserror, and the number in its text is empty.
		type("", Command.OK);
		assertEquals(raw("Nie udało się wysłać \"CS ZAPROSZENIE\" na numer ."), paragraphs(waitForPage("smserror")).get(0));
		press(SOFT_LEFT);
		choose("Zaproszenie");
		waitForPage("invite");
		press(SOFT_RIGHT);
		// CANCEL returns to invite without sending anything.
		type("600100200", Command.CANCEL);
		waitForPage("invite");
		press(SOFT_LEFT);
		waitForPage("orders");
	}

	@Test
	public void recommendingAppendsTheTypedNumberToTheMessage() throws Exception {
		choose("Dzwonek");
		waitForPage("order");
		// Key 5 opens the number form, and the typed number is added to the message after a space.
		press(Canvas.KEY_NUM5);
		type("600100200", Command.OK);
		waitForPage("smsok");
		assertTrue(sent().contains("SMS to 7168: CS DZWONEK 600100200"));
		press(SOFT_LEFT);
		choose("Bez polecania");
		waitForPage("norec");
		// On norec, key 5 opens no form: the same page is still on screen 500 ms later.
		press(Canvas.KEY_NUM5);
		Thread.sleep(500);
		waitForPage("norec");
		press(SOFT_LEFT);
		waitForPage("orders");
	}
}
