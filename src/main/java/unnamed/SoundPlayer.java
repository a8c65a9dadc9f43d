/*
 * Plays sound data held in a byte array in an endless loop through an MMAPI Player. setSource
 * stores the data and its MIME type and drops any existing player. play builds and prefetches a
 * player on its first call and restarts that same player later. stop pauses playback, and clear
 * releases the player and the data. The volume is kept in a field so that each newly created
 * player gets it.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
	/** The contents of the sound file. */
	private byte[] audioData;
	/** The Content Type (MIME type) of the audio data. */
	private String mimeType;
	/** Player for the current sound, created by {@link #play()}. */
	private Player player = null;
	/** Callback interface for the player events listened to. */
	private PlayerListener listener = null;
	/** Current volume level of playback, default is 50. */
	public int volume = 50;

	/**
	 * Stops playback of the sound (<code>play()</code> will restart).
	 * @return <code>true</code> upon success,
	 * <code>false</code> if unable to stop playback
	 * @see #play()
	 */
	public final boolean stop() {
		try {
			// Without a player there is nothing to stop, and the call still reports success.
			if (player != null) player.stop();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Releases the player instance associated with this object, if any.
	 * @return <code>true</code> if the player was released successfully or
	 * didn't need to be (there was no player), <code>false</code> upon failure;
	 * upon success the {@link #player} instance is set to <code>null</code>.
	 */
	private boolean releasePlayer() {
		if (player == null) return true;

		try {
			// If close throws, the reference is kept and false is returned.
			player.close();
			player = null;
			return true;
		} catch (Exception e) {}
		return false;
	}

	/**
	 * Starts playback. Initializes the player resources
	 * when called for the first time, and reuses them on
	 * subsequent calls.
	 * @return <code>true</code> upon success, <code>false</code> if the operation failed
	 */
	public final boolean play() {
		try {
			// One player is built per source. It is muted until setVolume unmutes it and applies
			// the stored level.
			if (player == null) {
				player = createPlayer();
				VolumeControl vol = (VolumeControl) player.getControl("VolumeControl");
				vol.setMute(true);// muted until the level is set
				player.addPlayerListener(listener);// sets listener
				setVolume(volume);// sets  sound level (volume)
			}
			player.start();
			return true;
		} catch (Exception ex) {
			try {
				// retry starting an already created player
				player.start();
				return true;
			} catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * Sets the new sound volume.
	 * @param newvolume new sound volume
	 */
	public final void setVolume(int newvolume) {
		// The level is stored even without a player, so play applies it once a player is created.
		// VolumeControl expects a range of 0 to 100.
		this.volume = newvolume;
		try {
			if (player != null) {
				VolumeControl vol = (VolumeControl) player.getControl("VolumeControl");
				if (vol.isMuted()) vol.setMute(false);// if muted - unmute
				vol.setLevel(volume);
			}
		} catch (Exception e) {
		}// ignores
	}

	/**
	 * Initializes a looping player for the currently loaded sound.
	 * @return the created player
	 * @throws Exception on failure to create player
	 */
	private Player createPlayer() throws Exception {
		ByteArrayInputStream bis = new ByteArrayInputStream(audioData);
		Player mp = null;
		mp = Manager.createPlayer(bis, mimeType);
		// A loop count of -1 repeats without end. Realizing and prefetching here lets start begin
		// playback with less delay.
		try {
			mp.setLoopCount(-1);
			mp.realize();
			mp.prefetch();
		} catch (Exception e) {
			// a player that cannot be made ready is released at once
			mp.close();
			throw e;
		}
		// we may dispose the input stream now that the player is initialized
		bis.close();
		return mp;
	}

	/**
	 * Sets the data source for playback.
	 * @param mimeType the Content Type (MIME type) of the audio data
	 * @param sound the contents of the sound data to play
	 */
	public final void setSource(byte[] sound, String mimeType) {
		// A new source always discards the old player, so the next play builds one from the new
		// data.
		if (player != null) player.close();
		player = null;
		audioData = sound;
		this.mimeType = mimeType;
	}

	/**
	 * Releases the player and the currently set sound.
	 */
	public final void clear() {
		if(player != null) {releasePlayer();}
		// The MIME type is kept, but hasSource now returns false until setSource is called again.
		audioData = null;
	}

	/**
	 * @return <code>true</code> if there is currently sound data set for playback, <code>false</code> otherwise.
	 * @see #setSource(byte[], java.lang.String)
	 */
	public final boolean hasSource() {
		return audioData != null;
	}

	/**
	 * Constructor for class SoundPlayer.
	 * 
	 * @param listener A listener that receives events from the player
	 */
	public SoundPlayer(PlayerListener listener) {
		this.listener = listener;
	}
}
