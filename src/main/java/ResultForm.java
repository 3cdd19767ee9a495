import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

// Shows the result of a game: gameRecord holds the 0-based level and the Next setting.
public class ResultForm extends ModalForm {

	public ResultForm(Displayable canvas, Display display, String bg, String name, int score, String appKey,
			String[] gameRecord, long product) {
		super("Result", canvas, display);
		append("Name: " + name + "\n");
		append("Score: " + score + "\n");
		append("Level: " + (Integer.parseInt(gameRecord[0]) + 1) + "\n");
		append("Next: " + gameRecord[1] + "\n");
		append("Key: " + appKey + "\n");
		append("Product: " + product + "\n");
		appendImage(bg);
		addCommand(new Command("OK", Command.OK, 1));
	}
}
