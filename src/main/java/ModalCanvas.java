import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A screen drawn over the bg image that the canvas thread opens and joins: run() blocks until the
 * screen closes, or its timeout (0 = none) passes, then shows the canvas again and returns.
 */
public abstract class ModalCanvas extends Canvas implements Runnable {

	protected final Canvas canvas;
	protected final Display display;
	protected final String title;
	protected Image bg = null;
	protected long timeout = 0;
	private boolean closed = false;

	public ModalCanvas(Canvas canvas, Display display, String title, String bgPath) {
		this.canvas = canvas;
		this.display = display;
		this.title = title;
		try {
			bg = Image.createImage(bgPath);
		} catch (IOException ex) {
		}
	}

	public void run() {
		long end = System.currentTimeMillis() + timeout;
		synchronized (this) {
			try {
				while (!closed) {
					long left = end - System.currentTimeMillis();
					if (timeout > 0 && left <= 0)
						break;
					wait(timeout > 0 ? left : 0);
				}
			} catch (InterruptedException ex) {
			}
		}
		display.setCurrent(canvas);
	}

	protected synchronized void close() {
		closed = true;
		notifyAll();
	}

	// Clears the screen, draws bg centred and the title on top; returns the y under the title and
	// leaves a small font set for the rest.
	protected int paintFrame(Graphics g) {
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (bg != null)
			g.drawImage(bg, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);

		Font fnt = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		g.setColor(0, 0, 0);
		g.setFont(fnt);
		if (title != null)
			g.drawString(title, getWidth() / 2, 2, Graphics.TOP | Graphics.HCENTER);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		return fnt.getHeight() + 6;
	}
}
