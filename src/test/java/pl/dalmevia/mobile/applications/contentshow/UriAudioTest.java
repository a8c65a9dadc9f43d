/*
 * Opens the start menu once and tests two pages. On "web", the right key hands a URI to the
 * platform, which MicroEmulator reports through its Message listeners. On "music", SELECT starts
 * and stops MIDI playback, keys 3 and 9 change the volume, and leaving the page closes the player.
 * Private fields are read by reflection.
 */
package pl.dalmevia.mobile.applications.contentshow;

import static org.junit.Assert.*;
import static pl.dalmevia.mobile.applications.contentshow.Phone.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.sound.midi.Sequencer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import unnamed.ContentCanvas;

/** Jobs 8 and 9: a URI handed to the platform, and MIDI audio. */
public class UriAudioTest {

	@BeforeClass
	public static void startAtTheMenu() throws Exception {
		start();
		press(SELECT);
		waitForPage("start");
	}

	/**
	 * getDeclaredField looks only at the object's own runtime class, not at its superclasses.
	 */
	static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	@Test
	public void rightKeyHandsTheUriToThePlatform() throws Exception {
		// A Vector is used because its methods are synchronized, so the listener and the test
		// thread can both touch the list.
		final List<String> messages = new Vector<String>();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				messages.add(text);
			}
		});
		choose("Strona WWW");
		waitForPage("web");
		press(SOFT_RIGHT);
		for (int i = 0; i < 50 && messages.isEmpty(); i++)
			Thread.sleep(100);
		// The first message's text must end with the URI.
		assertTrue(messages.get(0).endsWith("http://localhost/contentshow"));
		waitForPage("web");
		press(SOFT_LEFT);
		waitForPage("start");
	}

	@Test
	public void selectPlaysAndStopsAndThreeAndNineSetTheVolume() throws Exception {
		choose("Muzyka");
		waitForPage("music");
		ContentCanvas canvas = (ContentCanvas) current();
		Object sound = field(canvas, "audioPlayer");
		Sprite icon = (Sprite) field(canvas, "playIcon");
		assertTrue(Arrays.asList((Object[]) canvas.getPage().attributes.get("contenttable")).contains(icon));
		press(SELECT);
		// The player is created only after SELECT, so the field is polled for up to ten seconds.
		for (int i = 0; i < 100 && field(sound, "player") == null; i++)
			Thread.sleep(100);
		Player player = (Player) field(sound, "player");
		// MicroEmulator's MIDI player reports no state: its sequencer does
		Sequencer sequencer = (Sequencer) field(player, "sequencer");
		assertTrue(sequencer.isRunning());
		// Player events are passed by hand: "started" sets icon frame 1 and "stopped" sets frame
		// 0.
		canvas.playerUpdate(player, "started", null);
		assertEquals(1, icon.getFrame());
		press(SELECT);
		assertFalse(sequencer.isRunning());
		canvas.playerUpdate(player, "stopped", null);
		assertEquals(0, icon.getFrame());

		press(Canvas.KEY_NUM3);
		assertEquals(65, canvas.volume);
		// 99 − 65 = 34 is not three equal steps, so the fourth press must be held at 99.
		press(Canvas.KEY_NUM3, Canvas.KEY_NUM3, Canvas.KEY_NUM3);
		assertEquals(99, canvas.volume);
		canvas.playerUpdate(player, "volumeChanged", null);
		// A "volumeChanged" event at volume 99 shows volume frame 4.
		assertEquals(4, canvas.volumeSprite.getFrame());
		// Eight presses of 9 bring the volume from 99 down to 0.
		for (int i = 0; i < 8; i++)
			press(Canvas.KEY_NUM9);
		assertEquals(0, canvas.volume);

		press(SELECT);
		assertTrue(sequencer.isRunning());
		press(SOFT_LEFT);
		waitForPage("start");
		// Leaving the page closes the sequencer and drops the sound's source even while it plays.
		assertFalse(sequencer.isOpen());
		assertFalse((Boolean) sound.getClass().getMethod("hasSource").invoke(sound));
	}
}
