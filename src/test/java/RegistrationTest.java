/*
 * Tries registration with codes that cannot match and checks the reminder form of an unregistered
 * copy. Codes are entered through the Register item (menu index 3).
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Tries run unregistered: no test knows a valid code.
public class RegistrationTest {

	private static void register(String code) {
		Phone.choose(3);
		RegistrationForm form = (RegistrationForm) Phone.waitFor(RegistrationForm.class);
		// The form's first item shows this install's app key.
		assertEquals("Key: " + Phone.midlet.appKey + "\n", ((StringItem) form.get(0)).getText());
		((TextField) form.get(1)).setString(code);
		Phone.command(form, "OK");
		Phone.waitFor(MenuForm.class);
	}

	@Test
	public void aWrongCodeIsRefusedStoredAndRefusedAgainAtTheNextStart() {
		Phone.start("en-US");
		String key = Phone.midlet.appKey;
		register("wrong");
		assertEquals(0, Phone.midlet.registered);
		// A refused code is still stored and read back at the next start.
		assertEquals("wrong", ScoreStore.readRegCode());

		Phone.restart();
		// The app key is made only when none is stored, so a restart keeps the same one.
		assertEquals(key, Phone.midlet.appKey);
		assertEquals("wrong", Phone.midlet.regCode);
		assertEquals(0, Phone.midlet.registered);

		// CheckCodeKey compares against sum * 3 % 99991 + 100000, which always has six digits, so
		// an empty code never matches.
		register("");
		assertEquals(0, Phone.midlet.registered);
	}

	@Test
	public void theReminderContinuesTheGameAndItsExitEndsTheMIDlet() {
		Phone.start("en-US");
		PipeCanvas game = Phone.newGame();
		// Setting idleTicks to 1790 makes the reminder appear without a real idle wait.
		Phone.set(game, "idleTicks", new Integer(1790));
		Phone.command(Phone.waitFor(PromoForm.class), "Continue");
		assertEquals(game, Phone.waitFor(PipeCanvas.class));
		assertEquals(0, ((Integer) Phone.get(game, "gameState")).intValue());

		Phone.set(game, "idleTicks", new Integer(1790));
		Phone.command(Phone.waitFor(PromoForm.class), "Exit");
		Phone.until("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
	}
}
