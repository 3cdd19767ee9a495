import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

// A list of items; one whose enabled value is 0 is greyed and cannot be chosen.
public class MenuForm extends ModalCanvas {

	final String[] items;
	final int[] enabled;
	int cursor = 0;
	private int choice = -1;

	public MenuForm(Canvas canvas, Display display, String title, String[] items, int[] enabled, String bg) {
		super(canvas, display, title, bg);
		this.items = items;
		this.enabled = enabled;
		while (cursor < items.length - 1 && enabled[cursor] == 0)
			cursor++;
	}

	public int getChoice() {
		return choice;
	}

	protected void paint(Graphics g) {
		int y = paintFrame(g);
		int h = g.getFont().getHeight() + 2;

		for (int i = 0; i < items.length; i++) {
			if (i == cursor) {
				g.setColor(200, 200, 255);
				g.fillRect(0, y + i * h, getWidth(), h);
			}
			if (enabled[i] == 0)
				g.setColor(170, 170, 170);
			else
				g.setColor(0, 0, 0);
			g.drawString(items[i], getWidth() / 2, y + i * h + 1, Graphics.TOP | Graphics.HCENTER);
		}
	}

	protected void keyPressed(int keyCode) {
		int action = getGameAction(keyCode);

		if (keyCode == KEY_NUM2 || action == UP)
			move(-1);
		else if (keyCode == KEY_NUM8 || action == DOWN)
			move(1);
		else if (keyCode == KEY_NUM5 || action == FIRE) {
			choice = cursor;
			close();
		}
	}

	// Moves the cursor to the next item in that direction that can be chosen, if there is one.
	private void move(int step) {
		for (int i = cursor + step; i >= 0 && i < items.length; i += step)
			if (enabled[i] != 0) {
				cursor = i;
				repaint();
				return;
			}
	}
}
