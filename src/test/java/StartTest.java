/*
 * Launches the app in the en-US locale, waits for the splash screen and then the menu form, and
 * checks the menu's title, its six item labels and their enabled flags.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

	@Test
	public void theHostShowsTheSplashThenTheMainMenu() {
		Phone.launch("en-US");
		Phone.waitFor(SplashScreen.class);
		MenuForm menu = (MenuForm) Phone.waitFor(MenuForm.class);

		assertEquals("Menu", menu.title);
		assertArrayEquals(new String[] { "New Game", "Continue", "Options", "Register", "High scores", "Exit" },
				menu.items);
		// Only "Continue" has flag 0; all other items are 1.
		assertArrayEquals(new int[] { 1, 0, 1, 1, 1, 1 }, menu.enabled);
	}
}
