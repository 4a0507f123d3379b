// Stand-in for the Nokia UI API's Sound, which no registry serves: it keeps its data and whether
// it is playing, and makes no sound (a phone's speaker is not there).
package com.nokia.mid.sound;

public class Sound {
	byte[] data;
	int type;
	boolean playing;
	int loops;

	public Sound(byte[] data, int type) {
		this.data = data;
		this.type = type;
	}

	/**
	 * Here playing stays true until stop, unlike the Nokia Sound, whose playback ends after its
	 * loops.
	 */
	public void play(int loops) {
		this.loops = loops;
		playing = true;
	}

	public void stop() {
		playing = false;
	}
}
