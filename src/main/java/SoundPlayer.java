import com.nokia.mid.sound.Sound;

// Plays the game's short tones through the phone's Nokia UI API.
public class SoundPlayer {

	private static final int FREQUENCY = 1000;

	// volume is 0 to 100, duration in ms.
	static void playTone(int volume, int duration) {
		Sound sound = new Sound(FREQUENCY, duration);
		sound.setGain(volume * 255 / 100);
		sound.play(1);
	}
}
