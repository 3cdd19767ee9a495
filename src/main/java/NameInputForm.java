/*
 * Collects a player's name for a new high-score entry in a text field capped at maxLength, shows
 * the bg image under it, and has one OK command, which closes the form.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

// Asks for the name of a new high-score entry.
public class NameInputForm extends ModalForm {

	private final TextField name;

	public NameInputForm(Displayable canvas, Display display, String bg, int maxLength) {
		super("High score", canvas, display);
		name = new TextField("Your name", "", maxLength, TextField.ANY);
		append(name);
		appendImage(bg);
		addCommand(new Command("OK", Command.OK, 1));
	}

	public String getName() {
		return name.getString();
	}
}
