/*
 * Drives games to their end on a full board and checks table slot 1, the table a fresh install
 * reads because Next defaults to 1. A score that beats a rank passes through the name form and
 * then the result form. A score that beats none waits for a key on the game canvas instead.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class GameOverTest {

	/**
	 * Writes the four ranks of slot 1, rank 0 first.
	 */
	private static void table(String[] names, String[] scores) {
		for (int i = 0; i < 4; i++) {
			ScoreStore.writeName(1, i, names[i]);
			ScoreStore.writeScore(1, i, scores[i]);
		}
	}

	/**
	 * Reads slot 1 back as "name score, " for each rank, so that one assertEquals checks the whole
	 * table.
	 */
	private static String table() {
		String t = "";
		for (int i = 0; i < 4; i++)
			t += ScoreStore.readName(1, i) + " " + ScoreStore.readScore(1, i) + ", ";
		return t;
	}

	// Starts a game on a board filled to the top, so the next landing ends it. The spawn column
	// (3) holds left outlets and the rest down outlets: no tile points into the spawn column, so
	// the landing piece closes no network and the game ends at 1 point.
	private static PipeCanvas fullBoard() {
		PipeCanvas game = Phone.newGame();
		int[][] board = (int[][]) Phone.get(game, "gameSt");
		for (int i = 0; i < board.length; i++)
			for (int j = 0; j < board[i].length; j++)
				board[i][j] = i == 3 ? 13 : 12;
		return game;
	}

	private static void enterName(String name) {
		NameInputForm form = (NameInputForm) Phone.waitFor(NameInputForm.class);
		((TextField) form.get(0)).setString(name);
		Phone.command(form, "OK");
		ResultForm result = (ResultForm) Phone.waitFor(ResultForm.class);
		assertEquals("Name: " + name + "\n", ((StringItem) result.get(0)).getText());
		assertEquals("Score: 1\n", ((StringItem) result.get(1)).getText());
		Phone.command(result, "OK");
	}

	@Test
	public void aBeatenScoreTakesANameAndMovesTheLowerEntriesDown() {
		Phone.start("en-US");
		table(new String[] { "A", "B", "C", "D" }, new String[] { "9000", "0", "0", "0" });
		fullBoard();
		enterName("ANN");
		Phone.waitFor(MenuForm.class);
		// The 1 point is stored padded to four digits in rank 1; B and C move down and D falls off
		// the four ranks.
		assertEquals("A 9000, ANN 0001, B 0, C 0, ", table());

		fullBoard();
		enterName("BOB");
		Phone.waitFor(MenuForm.class);
		// BOB ties ANN and goes below the entry it ties.
		assertEquals("A 9000, ANN 0001, BOB 0001, B 0, ", table());
	}

	@Test
	public void aScoreThatBeatsNoneAsksNoNameAndAnyKeyReturnsToTheMenu() {
		Phone.start("en-US");
		String[] best = { "9999", "9999", "9999", "9999" };
		table(new String[] { "A", "B", "C", "D" }, best);
		PipeCanvas game = fullBoard();
		Phone.until("the game to end", () -> ((Integer) Phone.get(game, "inPlay")).intValue() == 0);
		Phone.sleep(500);
		assertEquals("no piece lands after the end", 1, game.score);
		Phone.key(game, Canvas.KEY_NUM5);

		MenuForm menu = (MenuForm) Phone.waitFor(MenuForm.class);
		// Item 1, the one continueReturnsToTheSameGame uses to resume, is greyed once the game has
		// ended.
		assertEquals(0, menu.enabled[1]);
		assertEquals("A 9999, B 9999, C 9999, D 9999, ", table());
	}
}
