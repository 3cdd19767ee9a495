import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

// Lines laid out top to bottom in the given number of columns; any key closes it.
public class TextListForm extends ModalCanvas {

	final String[] lines;
	final int columns;

	public TextListForm(Canvas canvas, Display display, String title, String[] lines, int columns, String bg) {
		super(canvas, display, title, bg);
		this.lines = lines;
		this.columns = columns;
	}

	protected void paint(Graphics g) {
		int y = paintFrame(g);
		int h = g.getFont().getHeight() + 2;
		int rows = (lines.length + columns - 1) / columns;
		int w = getWidth() / columns;

		for (int i = 0; i < lines.length; i++)
			g.drawString(lines[i], 2 + (i / rows) * w, y + (i % rows) * h, Graphics.TOP | Graphics.LEFT);
	}

	protected void keyPressed(int keyCode) {
		close();
	}
}
