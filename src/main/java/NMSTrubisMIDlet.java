import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class NMSTrubisMIDlet extends MIDlet {

	public int registered = 0;
	public int lastResult = 0;
	public String appKey;
	public String regCode;

	private PipeCanvas canvas = null;

	protected void startApp() {
		if (canvas == null) {
			// The app key is made once per install; the player quotes it when buying a code.
			appKey = ScoreStore.readAppKey();
			if (appKey.length() == 0) {
				appKey = String.valueOf(1000 + Math.abs(new Random().nextInt() % 9000));
				ScoreStore.writeAppKey(appKey);
			}
			regCode = ScoreStore.readRegCode();
			registered = CheckCodeKey(appKey, regCode);

			canvas = new PipeCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
		}
		canvas.startGame();
	}

	protected void pauseApp() {
		canvas.stopGame();
	}

	protected void destroyApp(boolean unconditional) {
		if (canvas != null)
			canvas.stopGame();
	}

	public void exitApp() {
		destroyApp(true);
		notifyDestroyed();
	}

	// Returns 1 when code is the registration code of this app key, else 0.
	public int CheckCodeKey(String key, String code) {
		int sum = 7;
		for (int i = 0; i < key.length(); i++)
			sum = (sum * 37 + key.charAt(i)) % 99991;

		if (code != null && code.equals(String.valueOf(sum * 3 % 99991 + 100000)))
			return 1;
		return 0;
	}
}
