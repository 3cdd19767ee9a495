/*
 * Plays the main menu and the game keys from a fresh install each time, using Phone's key presses
 * and commands and reflective reads of PipeCanvas fields. Menu items are chosen by index: 0 is new
 * game, 1 continue, 4 high scores and 5 exit. On the game canvas, key 1 opens help, 3 the menu,
 * and 4, 5 and 8 move, rotate and drop the piece.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

// The jobs of the main menu and of the game keys, each from a fresh start.
public class PlayTest {

	@Test
	public void newGameDropsAPieceThatMovesRotatesAndScoresOneOnLanding() {
		Phone.start("en-US");
		PipeCanvas game = Phone.newGame();
		Phone.set(game, "currentKind", new Integer(1));
		int x = ((Integer) Phone.get(game, "currentX")).intValue();
		int rotation = ((Integer) Phone.get(game, "currentRotation")).intValue();

		Phone.key(game, Canvas.KEY_NUM4);
		// One press of 4 must lower currentX by exactly 11.
		Phone.until("a move left", () -> ((Integer) Phone.get(game, "currentX")).intValue() == x - 11);
		Phone.key(game, Canvas.KEY_NUM5);
		// Rotation wraps modulo 4, so from 3 one press must give 0.
		Phone.until("a rotation", () -> ((Integer) Phone.get(game, "currentRotation")).intValue() == (rotation + 1) % 4);
		Phone.key(game, Canvas.KEY_NUM8);
		// After 8, the landing of this one piece is expected to make the score 1.
		Phone.until("the landing", () -> game.score == 1);
	}

	@Test
	public void continueReturnsToTheSameGame() {
		Phone.start("en-US");
		PipeCanvas game = Phone.newGame();
		Phone.set(game, "currentKind", new Integer(1));
		Phone.key(game, Canvas.KEY_NUM8);
		Phone.until("the landing", () -> game.score == 1);
		// Snapshots the board by value, because the live array keeps changing while the game runs.
		int[][] board = copy((int[][]) Phone.get(game, "gameSt"));

		Phone.key(game, Canvas.KEY_NUM3);
		MenuForm menu = (MenuForm) Phone.waitFor(MenuForm.class);
		// While a game is in progress, the Continue item is enabled.
		assertEquals(1, menu.enabled[1]);
		Phone.choose(menu, 1);

		Phone.waitFor(PipeCanvas.class);
		assertEquals(1, game.score);
		// Returning through Continue must leave both the score and every cell as they were before
		// the menu.
		assertArrayEquals(board, (int[][]) Phone.get(game, "gameSt"));
	}

	@Test
	public void helpListsTheKeysInTwoColumnsAndAnyKeyReturnsToTheGame() {
		Phone.start("en-US");
		PipeCanvas game = Phone.newGame();
		Phone.key(game, Canvas.KEY_NUM1);
		TextListForm help = (TextListForm) Phone.waitFor(TextListForm.class);
		assertEquals("Help", help.title);
		assertEquals(2, help.columns);
		assertEquals("5-Rotate", help.lines[5]);

		Phone.key(help, Canvas.KEY_NUM7);
		Phone.left(help);
		assertEquals(game, Phone.waitFor(PipeCanvas.class));
		// After help closes, the same canvas is shown again with gameState still 0.
		assertEquals(0, ((Integer) Phone.get(game, "gameState")).intValue());
	}

	@Test
	public void highScoresListTheFourRanksOfTheCurrentTable() {
		Phone.start("en-US");
		// Rank 1 of slot 1; the untouched ranks keep the defaults "---" and "0".
		ScoreStore.writeName(1, 1, "ANN");
		ScoreStore.writeScore(1, 1, "0042");
		Phone.choose(4);
		TextListForm table = (TextListForm) Phone.waitFor(TextListForm.class);
		// Each line is the rank plus one after six spaces, then the name and the score string as
		// stored, so "0042" keeps its zeros.
		assertArrayEquals(new String[] { "      1. ---: 0", "      2. ANN: 0042", "      3. ---: 0", "      4. ---: 0" },
				table.lines);
	}

	@Test
	public void exitEndsTheMIDlet() {
		Phone.start("en-US");
		Phone.choose(5);
		// The test passes once a different MIDlet instance, or none, is current.
		Phone.until("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
		assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void aRussianLocaleShowsTheRussianTitles() {
		MenuForm menu = Phone.start("ru-RU");
		// The expected titles are written as Unicode escapes.
		assertEquals("\u041c\u0435\u043d\u044e", menu.title);
		assertEquals("\u041d\u043e\u0432\u0430\u044f \u0438\u0433\u0440\u0430", menu.items[0]);
		Phone.choose(menu, 4);
		TextListForm table = (TextListForm) Phone.waitFor(TextListForm.class);
		assertEquals("\u0420\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442\u044b", table.title);
	}

	/**
	 * Clones each row separately; cloning only the outer array would share the rows with the live
	 * board.
	 */
	static int[][] copy(int[][] board) {
		int[][] c = new int[board.length][];
		for (int i = 0; i < board.length; i++)
			c[i] = (int[]) board[i].clone();
		return c;
	}
}
