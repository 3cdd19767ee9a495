import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

// The start screen: the image centred and the url under it, for about two seconds or until a key.
public class SplashScreen extends ModalCanvas {

	private final String url;

	public SplashScreen(Canvas canvas, Display display, String imagePath, String url) {
		super(canvas, display, null, imagePath);
		this.url = url;
		timeout = 2000;
	}

	protected void paint(Graphics g) {
		paintFrame(g);
		int y = getHeight() / 2 + (bg == null ? 0 : bg.getHeight() / 2) + 4;
		g.drawString(url, getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
	}

	protected void keyPressed(int keyCode) {
		close();
	}
}
