/*
 * Stand-in for com.nokia.mid.sound.Sound of the Nokia UI API, which no registry serves: only the
 * members SoundPlayer calls. A tone is handed on to the host's javax.microedition.media.Manager;
 * where the host cannot play it (no audio device), the tone is lost and the game goes on.
 */
package com.nokia.mid.sound;

import javax.microedition.media.Manager;

public class Sound {

	private final int note;
	private final int duration;
	private int gain = 255;

	// freq in Hz, duration in ms.
	public Sound(int freq, long duration) {
		// MIDP numbers tones as MIDI notes: 69 is 440 Hz and each note is a semitone.
		this.note = (int) Math.round(69 + 12 * Math.log(freq / 440.0) / Math.log(2));
		this.duration = (int) duration;
	}

	// gain is 0 to 255.
	public void setGain(int gain) {
		this.gain = gain;
	}

	public void play(int loop) {
		for (int i = 0; i < loop; i++) {
			try {
				Manager.playTone(note, duration, gain * 100 / 255);
			} catch (Exception ex) {
			}
		}
	}
}
