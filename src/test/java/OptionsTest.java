/*
 * Sets the three options with key presses on the Options form. It then checks that they reach the
 * record stores, survive a restart into the game's fields, and stop at their bounds.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class OptionsTest {

	// Presses key n times on the Options form, then goes down to its OK row and closes it.
	private static int[] setAndClose(int key, int n) {
		OptionsForm options = (OptionsForm) Phone.waitFor(OptionsForm.class);
		for (int i = 0; i < n; i++)
			Phone.key(options, key);
		// The row stays 0 while only left or right is pressed, so three downs reach the OK row
		// after the three options.
		for (int i = 0; i < 3; i++)
			Phone.key(options, Canvas.KEY_NUM8);
		Phone.key(options, Canvas.KEY_NUM5);
		Phone.left(options);
		return options.getValues();
	}

	@Test
	public void optionsAreStoredKeptAcrossARestartAndUsed() {
		Phone.start("en-US");
		Phone.choose(2);
		OptionsForm options = (OptionsForm) Phone.waitFor(OptionsForm.class);
		// Two presses of 6 on row 0 take the level from 0 to 2; one press on row 1 turns Next from
		// 1 to 0, and one on row 2 turns sound from 0 to 1, as the asserts below read back.
		Phone.key(options, Canvas.KEY_NUM6);
		Phone.key(options, Canvas.KEY_NUM6);
		Phone.key(options, Canvas.KEY_NUM8);
		Phone.key(options, Canvas.KEY_NUM6);
		Phone.key(options, Canvas.KEY_NUM8);
		Phone.key(options, Canvas.KEY_NUM6);
		Phone.key(options, Canvas.KEY_NUM8);
		Phone.key(options, Canvas.KEY_NUM5);
		Phone.left(options);
		assertEquals(2, ScoreStore.readLevel());
		assertEquals(0, ScoreStore.readSlot());
		assertEquals(1, ScoreStore.readSound());

		// With Next now 0, the high scores show slot 0, so this name must appear there after the
		// restart.
		ScoreStore.writeName(0, 0, "ZED");
		PipeCanvas game = (PipeCanvas) Phone.restart().canvas;
		assertEquals(0, game.showNext);
		assertEquals(1, game.soundOn);
		Phone.newGame();
		assertEquals(2, game.level);

		Phone.key(game, Canvas.KEY_NUM3);
		Phone.choose(4);
		TextListForm table = (TextListForm) Phone.waitFor(TextListForm.class);
		assertEquals("      1. ZED: 0", table.lines[0]);
	}

	@Test
	public void aValueStopsAtItsMaxAndItsMin() {
		Phone.start("en-US");
		Phone.choose(2);
		// Twelve presses past either end leave the row 0 value at its bound: 9 at the top, 1 at
		// the bottom.
		assertEquals(9, setAndClose(Canvas.KEY_NUM6, 12)[0]);
		Phone.choose(2);
		assertEquals(1, setAndClose(Canvas.KEY_NUM4, 12)[0]);
	}
}
