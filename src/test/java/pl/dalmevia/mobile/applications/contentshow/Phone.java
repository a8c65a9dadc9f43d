/*
 * Test helper: starts ContentMidlet in MicroEmulator's Headless host as the phone does (the suite's
 * JAD, the device profile, the system class loader), presses the device's key codes and reads
 * back what is on screen. One MIDlet per JVM: Surefire forks a new JVM for each test class.
 */
package pl.dalmevia.mobile.applications.contentshow;

import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.ContentView;
import unnamed.MenuCanvas;
import unnamed.PageInfo;

public class Phone {

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** Starts the MIDlet; extra lines ("real: 0") are added to the suite's attributes. */
	public static ContentMidlet start(String... attributes) throws Exception {
		String jad = System.getProperty("suite.jad");
		if (attributes.length > 0) {
			File file = File.createTempFile("suite", ".jad");
			file.deleteOnExit();
			StringBuilder text = new StringBuilder(new String(Files.readAllBytes(Paths.get(jad)), "ISO-8859-1"));
			for (String line : attributes)
				text.append(line).append('\n');
			Files.write(file.toPath(), text.toString().getBytes("ISO-8859-1"));
			jad = file.getPath();
		}
		Headless.main(new String[] { "--device", System.getProperty("suite.device"), "--propertiesjad", jad,
				"--appclassloader", "system", ContentMidlet.class.getName() });
		return midlet();
	}

	public static ContentMidlet midlet() {
		return (ContentMidlet) MIDletBridge.getCurrentMIDlet();
	}

	public static boolean running() {
		return MIDletBridge.getCurrentMIDlet() instanceof ContentMidlet;
	}

	public static Displayable current() {
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	public static void press(int... keys) throws InterruptedException {
		for (int key : keys) {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
			Thread.sleep(150);
		}
	}

	/** Waits for the page of that name to be on screen and returns it. */
	public static PageInfo waitForPage(String name) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			Displayable d = current();
			if (d instanceof ContentView && d.isShown()) {
				try {
					PageInfo page = ((ContentView) d).getPage();
					if (page != null && name.equals(page.title))
						return page;
				} catch (NullPointerException notYet) {
				}
			}
			Thread.sleep(100);
		}
		fail("page " + name + " not shown; on screen: " + current());
		return null;
	}

	/** Waits for a screen of that type (a Form, the splash) to be current. */
	public static <T> T waitFor(Class<T> type) throws InterruptedException {
		for (int i = 0; i < 100 && !(type.isInstance(current()) && current().isShown()); i++)
			Thread.sleep(100);
		if (!type.isInstance(current()))
			fail(type.getSimpleName() + " not shown; on screen: " + current());
		return type.cast(current());
	}

	/** On the menu on screen, moves the selection down to the entry with that label and selects it. */
	public static void choose(String label) throws InterruptedException {
		MenuCanvas menu = waitFor(MenuCanvas.class);
		String[] labels = (String[]) menu.getPage().attributes.get("labels");
		int from = ((Integer) menu.getPage().attributes.get("currentSelectedEntryIndex")).intValue();
		for (int i = 0; i < labels.length; i++)
			if (labels[i].equals(label)) {
				for (int step = from; step != i; step = (step + 1) % labels.length)
					press(DOWN);
				press(SELECT);
				return;
			}
		fail("no entry " + label);
	}

	/** The commands added to the screen. */
	public static Vector<?> commands(Displayable d) throws Exception {
		Field field = Displayable.class.getDeclaredField("commands");
		field.setAccessible(true);
		return (Vector<?>) field.get(d);
	}

	/** Invokes the command of that type on the screen, as its soft key does. */
	public static void command(int type) throws Exception {
		Displayable d = current();
		for (Object c : commands(d))
			if (((Command) c).getCommandType() == type) {
				MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) c, d);
				return;
			}
		fail("no command of type " + type);
	}

	/** The page's paragraphs, each one's wrapped lines joined again. */
	public static List<String> paragraphs(PageInfo page) {
		List<String> paragraphs = new ArrayList<String>();
		StringBuilder text = new StringBuilder();
		for (Object item : (Object[]) page.attributes.get("contenttable"))
			if (item instanceof String) {
				text.append(item);
			} else if (text.length() > 0) {
				paragraphs.add(text.toString());
				text.setLength(0);
			}
		return paragraphs;
	}

	/** Leftmost x in rows y0..y1 of the canvas on screen that is not background, left of the scroll bar. */
	public static int leftmostInk(int y0, int y1) throws Exception {
		Field field = GameCanvas.class.getDeclaredField("offscreenBuffer");
		field.setAccessible(true);
		Image screen = (Image) field.get(current());
		int[] row = new int[170];
		int left = Integer.MAX_VALUE;
		for (int y = y0; y < y1; y++) {
			screen.getRGB(row, 0, row.length, 0, y, row.length, 1);
			for (int x = 0; x < row.length && x < left; x++)
				if ((row[x] & 0xFFFFFF) != 0xFFFFFF)
					left = x;
		}
		return left;
	}

	/** Text as the data files hold it: one char per Windows-1250 byte. */
	public static String raw(String text) throws Exception {
		return new String(text.getBytes("windows-1250"), "ISO-8859-1");
	}
}
