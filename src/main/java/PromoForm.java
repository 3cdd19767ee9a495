/*
 * Lists the app key and product number of an unregistered copy with Continue and Exit commands,
 * and closes on either one.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

// The reminder of an unregistered copy: result is 1 for Continue and -1 for Exit.
public class PromoForm extends ModalForm {

	public int result = 0;
	private final Command exit = new Command("Exit", Command.EXIT, 2);

	public PromoForm(Displayable canvas, Display display, String appKey, int product) {
		super("Not registered", canvas, display);
		append("This copy is not registered.\n");
		append("Key: " + appKey + "\n");
		append("Product: " + product + "\n");
		append("www.gamestudio.example\n");
		addCommand(new Command("Continue", Command.OK, 1));
		addCommand(exit);
	}

	public synchronized void commandAction(Command c, Displayable d) {
		// Set before super.commandAction wakes the thread waiting in run(), so that thread reads
		// the final result.
		result = c == exit ? -1 : 1;
		super.commandAction(c, d);
	}
}
