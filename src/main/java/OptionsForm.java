import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * One row "name: value" an option and a last row okTitle. Left and right change the chosen row by
 * its step within its min and max; a row whose step is 0 switches between min and max and is drawn
 * as a box, ticked at max. Fire on the okTitle row closes it.
 */
public class OptionsForm extends ModalCanvas {

	private final String[] names;
	private final int[] values;
	private final int[] min;
	private final int[] max;
	private final int[] step;
	private final String okTitle;
	private int row = 0;

	public OptionsForm(Canvas canvas, Display display, String bg, String[] names, int[] start, int[] min, int[] max,
			int[] step, String title, String okTitle) {
		super(canvas, display, title, bg);
		this.names = names;
		this.values = new int[start.length];
		System.arraycopy(start, 0, values, 0, start.length);
		this.min = min;
		this.max = max;
		this.step = step;
		this.okTitle = okTitle;
	}

	public int[] getValues() {
		return values;
	}

	protected void paint(Graphics g) {
		int y = paintFrame(g);
		int h = g.getFont().getHeight() + 2;

		for (int i = 0; i <= names.length; i++, y += h) {
			if (i == row) {
				g.setColor(200, 200, 255);
				g.fillRect(0, y, getWidth(), h);
			}
			g.setColor(0, 0, 0);
			if (i == names.length) {
				g.drawString(okTitle, getWidth() / 2, y + 1, Graphics.TOP | Graphics.HCENTER);
			} else if (step[i] == 0) {
				String label = names[i] + ": ";
				int bx = 4 + g.getFont().stringWidth(label);
				g.drawString(label, 4, y + 1, Graphics.TOP | Graphics.LEFT);
				g.drawRect(bx, y + 2, h - 5, h - 5);
				if (values[i] == max[i]) {
					g.drawLine(bx + 1, y + h / 2, bx + (h - 5) / 2, y + h - 4);
					g.drawLine(bx + (h - 5) / 2, y + h - 4, bx + h - 5, y + 2);
				}
			} else {
				g.drawString(names[i] + ": " + values[i], 4, y + 1, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	protected void keyPressed(int keyCode) {
		int action = getGameAction(keyCode);

		if (keyCode == KEY_NUM2 || action == UP) {
			if (row > 0)
				row--;
		} else if (keyCode == KEY_NUM8 || action == DOWN) {
			if (row < names.length)
				row++;
		} else if (keyCode == KEY_NUM4 || action == LEFT) {
			change(-1);
		} else if (keyCode == KEY_NUM6 || action == RIGHT) {
			change(1);
		} else if ((keyCode == KEY_NUM5 || action == FIRE) && row == names.length) {
			close();
		}
		repaint();
	}

	private void change(int dir) {
		if (row == names.length)
			return;

		if (step[row] == 0) {
			values[row] = values[row] == max[row] ? min[row] : max[row];
		} else {
			values[row] = Math.min(max[row], Math.max(min[row], values[row] + dir * step[row]));
		}
	}
}
