/*
 * Base canvas that repaints on its own thread, with paint delegating to the subclass's render. It
 * owns the shared sound bank and plays at most one sound at a time through currentSound.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

abstract class GameCanvas extends FullCanvas implements Runnable {
	Thread thread;
	static Sound[] sounds;
	static Sound currentSound;

	/**
	 * /snd.bin holds a one-byte sound count, then per sound a two-byte big-endian length and that
	 * many bytes. Any failure is swallowed, leaving the remaining sounds null.
	 */
	GameCanvas(boolean forced) {
		try {
			DataInputStream is = new DataInputStream("L".getClass().getResourceAsStream("/snd.bin"));
			sounds = new Sound[is.read()];
			for (int i = 0; i < sounds.length; i++) {
				int size = is.read() << 8 | is.read();
				byte[] b = new byte[size];
				Game.readFully(is, b, 0, size);
				sounds[i] = new Sound(b, 1);
			}
			is.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Sound 0 is stopped outside menu mode or with music off, and restarted whenever music is on
	 * and state is not 3.
	 */
	static void ensureSoundState() {
		if (!GameScreen.menuMode || !GameScreen.musicOn) {
			stopSound(0);
		}
		if (GameScreen.state != 3 && GameScreen.musicOn) {
			playSound(0);
		}
	}

	abstract void render(Graphics g);

	// Maps device key codes to game key codes; digit, star and pound keys
	// pass through unchanged.
	static int mapKey(int keyCode) {
		int mapped;
		// -8 and -7 both become 2; any code not listed becomes 0.
		switch (keyCode) {
		case -1:
			mapped = 3;
			break;
		case -2:
			mapped = 4;
			break;
		case -3:
			mapped = 5;
			break;
		case -4:
			mapped = 6;
			break;
		case -5:
			mapped = 7;
			break;
		case -6:
			mapped = 1;
			break;
		case -8:
		case -7:
			mapped = 2;
			break;
		case 35:
		case 42:
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
		case 55:
		case 56:
		case 57:
			mapped = keyCode;
			break;
		default:
			mapped = 0;
		}
		return mapped;
	}

	public void paint(Graphics g) {
		render(g);
	}

	/**
	 * Stopping the current sound first means a new sound always interrupts the previous one. Sound
	 * 0 gets a play count of 200 and others 1; any failure, such as a null entry, clears
	 * currentSound.
	 */
	static void playSound(int id) {
		try {
			if (currentSound != null) {
				currentSound.stop();
			}
			currentSound = sounds[id];
			currentSound.play(id == 0 ? 200 : 1);
		} catch (Exception e) {
			currentSound = null;
		}
	}

	static void reset() {
	}

	static long lastFrameTime;

	/**
	 * Loops until stop() clears thread or start() replaces it. serviceRepaints makes each frame
	 * finish painting before the short sleep.
	 */
	public void run() {
		Thread current = Thread.currentThread();
		try {
			while (current == this.thread) {
				lastFrameTime = System.currentTimeMillis();
				repaint();
				serviceRepaints();
				Thread.sleep(1L);
				Thread.yield();
			}
		} catch (Exception e) {
		}
	}

	public synchronized void start() {
		this.thread = new Thread(this);
		this.thread.start();
	}

	public synchronized void stop() {
		this.thread = null;
	}

	static void stopSound(int id) {
		try {
			if (currentSound != null) {
				currentSound.stop();
			}
		} catch (Exception e) {
		}
		currentSound = null;
	}
}
