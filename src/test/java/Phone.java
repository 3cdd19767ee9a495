import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;
import org.microemu.util.MemoryRecordStoreManager;

// Runs the game in MicroEmulator's Headless host and plays it through the phone's keys and commands.
class Phone {

	static NMSTrubisMIDlet midlet;

	// Installs the game afresh (empty record stores), starts it and returns without touching it.
	static void launch(String locale) {
		System.setProperty("microedition.locale", locale);
		if (midlet == null) {
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "NMSTrubisMIDlet" });
		} else {
			midlet.exitApp();
			((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		midlet = (NMSTrubisMIDlet) MIDletBridge.getCurrentMIDlet();
	}

	// A fresh install with the splash skipped: returns once the main menu is shown.
	static MenuForm start(String locale) {
		launch(locale);
		return skipSplash();
	}

	// Starts the game again on the same record stores.
	static MenuForm restart() {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		midlet = (NMSTrubisMIDlet) MIDletBridge.getCurrentMIDlet();
		return skipSplash();
	}

	private static MenuForm skipSplash() {
		key(waitFor(SplashScreen.class), Canvas.KEY_NUM0);
		return (MenuForm) waitFor(MenuForm.class);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable waitFor(Class type) {
		for (int i = 0; i < 300; i++) {
			Displayable d = display().getCurrent();
			if (type.isInstance(d))
				return d;
			sleep(50);
		}
		throw new AssertionError(type.getName() + " not shown; " + display().getCurrent() + " is");
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ex) {
			throw new RuntimeException(ex);
		}
	}

	static void key(Displayable screen, int keyCode) {
		waitFor(screen.getClass());
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
	}

	// Waits until screen has closed; after an exit the launcher may not have a display yet.
	static void left(Displayable screen) {
		for (int i = 0; i < 300 && display() != null && display().getCurrent() == screen; i++)
			sleep(50);
	}

	// Moves the menu's cursor down to item with key 8 and chooses it with 5.
	static void choose(MenuForm menu, int item) {
		for (int i = menu.cursor + 1; i <= item; i++)
			if (menu.enabled[i] != 0)
				key(menu, Canvas.KEY_NUM8);
		key(menu, Canvas.KEY_NUM5);
		left(menu);
	}

	static void choose(int item) {
		choose((MenuForm) waitFor(MenuForm.class), item);
	}

	// Fires the command with that label on the form shown.
	static void command(Displayable form, String label) {
		waitFor(form.getClass());
		Vector commands = display().getCurrentUI().getCommandsUI();
		for (int i = 0; i < commands.size(); i++) {
			CommandUI c = (CommandUI) commands.elementAt(i);
			if (c.getCommand().getLabel().equals(label))
				display().commandAction(c.getCommand(), form);
		}
		left(form);
	}

	// Chooses New Game and returns once the canvas has reset the game.
	static PipeCanvas newGame() {
		choose(0);
		PipeCanvas game = (PipeCanvas) waitFor(PipeCanvas.class);
		until("the new game", () -> ((Integer) get(game, "gameState")).intValue() == 0);
		return game;
	}

	static Object get(Object o, String name) {
		try {
			return field(name).get(o);
		} catch (IllegalAccessException ex) {
			throw new RuntimeException(ex);
		}
	}

	static void set(Object o, String name, Object value) {
		try {
			field(name).set(o, value);
		} catch (IllegalAccessException ex) {
			throw new RuntimeException(ex);
		}
	}

	private static Field field(String name) {
		try {
			Field f = PipeCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException ex) {
			throw new RuntimeException(ex);
		}
	}

	// Polls until cond holds, up to ten seconds.
	interface Cond {
		boolean holds();
	}

	static void until(String what, Cond cond) {
		for (int i = 0; i < 200; i++) {
			if (cond.holds())
				return;
			sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what);
	}
}
