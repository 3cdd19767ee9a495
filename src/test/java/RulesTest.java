/*
 * Checks two board rules by calling private PipeCanvas methods through reflection on a fresh
 * canvas with an empty board, then reading cells and the score. The MIDlet is started only by the
 * first test to run, because the canvas is built from it.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

// The board rules that play rests on, on a canvas of the running MIDlet whose thread is not started.
public class RulesTest {

	private PipeCanvas game;
	private int[][] board;

	@Before
	public void emptyBoard() {
		if (Phone.midlet == null)
			Phone.start("en-US");
		game = new PipeCanvas(Phone.midlet);
		board = (int[][]) Phone.get(game, "gameSt");
	}

	/**
	 * Invokes the private no-argument rule by name and returns its int result, which the asserts
	 * compare as a count.
	 */
	private int call(String rule) throws Exception {
		Method m = PipeCanvas.class.getDeclaredMethod(rule, new Class[0]);
		m.setAccessible(true);
		return ((Integer) m.invoke(game, new Object[0])).intValue();
	}

	@Test
	public void aNetworkVanishesAtTwoPointsATileOnceItHasNoOpenEnd() throws Exception {
		board[2][6] = 12;
		board[2][7] = 11;
		board[4][7] = 11;
		// While one end is still open, markFull returns 0 and changes neither the board nor the
		// score.
		assertEquals(0, call("markFull"));
		assertEquals(12, board[2][6]);
		assertEquals(0, game.score);

		board[2][7] = 10;
		assertEquals(1, call("markFull"));
		assertEquals(61, board[2][6]);
		assertEquals(61, board[2][7]);
		// The tile in row 4 is not part of the closed pair, so it keeps its value.
		assertEquals(11, board[4][7]);
		assertEquals(4, game.score);
	}

	@Test
	public void aSpecialTileClearsTheGroupBelowItAtThreePointsOffATileNotUnderZero() throws Exception {
		board[2][5] = 60;
		board[2][6] = 30;
		board[2][7] = 30;
		board[5][7] = 11;
		game.score = 10;
		assertEquals(1, call("markSpecial"));
		assertEquals(61, board[2][5]);
		assertEquals(61, board[2][6]);
		assertEquals(61, board[2][7]);
		assertEquals(11, board[5][7]);
		// The score of 10 drops to 1 for the three marked tiles.
		assertEquals(1, game.score);

		board[2][7] = 60;
		assertEquals(1, call("markSpecial"));
		// Starting from a score of 1, the second call stops at 0.
		assertEquals(0, game.score);
	}
}
