import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

/**
 * A form that the canvas thread opens and joins: run() blocks until one of its commands is chosen,
 * then shows the canvas again and returns.
 */
public abstract class ModalForm extends Form implements Runnable, CommandListener {

	protected final Displayable canvas;
	protected final Display display;
	private boolean closed = false;

	public ModalForm(String title, Displayable canvas, Display display) {
		super(title);
		this.canvas = canvas;
		this.display = display;
		setCommandListener(this);
	}

	protected void appendImage(String path) {
		try {
			append(Image.createImage(path));
		} catch (IOException ex) {
		}
	}

	public void run() {
		synchronized (this) {
			try {
				while (!closed)
					wait();
			} catch (InterruptedException ex) {
			}
		}
		display.setCurrent(canvas);
	}

	public synchronized void commandAction(Command c, Displayable d) {
		closed = true;
		notifyAll();
	}
}
