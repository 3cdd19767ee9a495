import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

// Shows the app key, which the player quotes when buying a code, and takes the code.
public class RegistrationForm extends ModalForm {

	private final TextField code;

	public RegistrationForm(Displayable canvas, Display display, String bg, String appKey, String regline) {
		super("Register", canvas, display);
		append("Key: " + appKey + "\n");
		code = new TextField("Code", regline, 20, TextField.ANY);
		append(code);
		appendImage(bg);
		addCommand(new Command("OK", Command.OK, 1));
	}

	public String getEntered() {
		return code.getString();
	}
}
