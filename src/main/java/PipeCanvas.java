/*
 * Runs a falling-tile pipe puzzle on a MIDP Canvas: pieces drop into a 7-column by 8-row board,
 * and pipe groups whose outlets all connect vanish for points. A worker thread started by
 * startGame drives the game: it shows a splash, then loops about every 100 ms, opening blocking
 * forms (menu, options, help, name entry, results) according to gameState and otherwise moving the
 * falling piece down, landing it and scoring. keyPressed, on the UI thread, moves and rotates the
 * piece and switches gameState. paint draws the board and also applies gravity and advances the
 * vanishing animation, so the board is changed from both threads. Connectivity is found by wave
 * searches over tempSt with the goBy helpers, which report neighbour directions through the shared
 * dx/dy arrays, and settings and high scores go through ScoreStore.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The same object is the body of the worker thread, so every field below is shared between that
 * thread and the UI thread that calls paint and keyPressed.
 */
public class PipeCanvas extends Canvas implements Runnable {

	private final NMSTrubisMIDlet midlet;

	/**
	 * Identity token for the loop in run: the loop continues only while the running thread equals
	 * this field, so stopGame ends it by setting null; volatile makes that write visible to the
	 * worker.
	 */
	private volatile Thread gameThread = null;

	private int NKINDS = 7;
	/**
	 * Tile images indexed [kind][rotation]; kind 0 is the blank cell and kind 6 the special tile,
	 * so a board code c is drawn with tiles[c / 10][c % 10 % 4].
	 */
	private Image[][] tiles = new Image[NKINDS][4];
	private int NCOLS = 7;
	private int NROWS = 8;
	/**
	 * Board indexed [column][row] with row 0 at the top; negative values briefly mark cells chosen
	 * to vanish before they are rewritten to 61.
	 */
	private int[][] gameSt = new int[NCOLS][NROWS];
	/**
	 * Scratch marks for the wave searches: 0 is unvisited and n > 0 is the wave that reached the
	 * cell, with 1 at the search origin; each search leaves it cleared when it is done.
	 */
	private int[][] tempSt = new int[NCOLS][NROWS];
	/**
	 * Up to four neighbour offsets reported by the goBy helpers; a slot with both values zero
	 * means no new neighbour, so callers zero all four slots before each call.
	 */
	private int[] dx = new int[4];
	private int[] dy = new int[4];
	public int score;
	private String[] bestNames = new String[4];
	private String[] bestScores = new String[4];
	/**
	 * 1 between startGame and stopGame; the drop step in run advances the piece only while it is
	 * 1.
	 */
	public int isRunning = 0;
	/**
	 * Fall speed: the piece moves level + 1 pixels per tick. The down key raises level to 10 and
	 * landing puts it back to initialLevel, so initialLevel holds the chosen level.
	 */
	public int level = 0, initialLevel = 0;
	public int soundOn = 0;
	
	private int registered=0;

	private int scoreSlot = 0;
	private int volume = 100;
	private int keyMax = 4000;

	private int fieldX, fieldY, cwidth, cheight, width, height;

	private int inPlay = 1;

	private int nextKind = 2;
	private int nextRotation = 0;
	private int currentKind = 0;
	private int currentRotation = 0;
	/**
	 * currentX is the pixel x centre of the falling piece and currentY the pixel y of its top
	 * edge; column and row come from subtracting fieldX or fieldY and dividing by the cell size.
	 */
	private int currentX;
	private int currentY;
	private int startY;
	private int startX;

	/**
	 * While 0, the piece falls and keys move it; paint sets it back to 0 when a vanishing
	 * animation ends.
	 */
	private int gameRunning = 0;

	/**
	 * Rotate presses counted since the last reset; every 100 of them raise the starting level by
	 * one, up to 9.
	 */
	private int rotations = 0;

	public int showNext = 1; 

	/**
	 * Set to 1 once a finished game has been sent to name entry, so paint, which keeps running
	 * after game over, triggers it once per game.
	 */
	private int isBestSaved = 0;
	/**
	 * disappearTiles is 1 while a vanishing animation runs; disappearTicks counts its paints from
	 * 0.
	 */
	private int disappearTiles = 0;
	private int disappearTicks = 0;
	private int currentTick = 0;

	private int playSuccess = 0;
	private int idleTicks = 0;
	/**
	 * Selects what the run loop does: 0 play, 1 help, 2 menu with Continue disabled, 4 menu with
	 * Continue enabled, 7 name entry for a new high score, 8 result form.
	 */
	private int gameState = 2;
	private String pname;
	/**
	 * Rank 0 to 3 that the finished score earns in the stored table, or 4 when it earns none; set
	 * in paint and used by run to insert the entry.
	 */
	public int bestRank = 0;

	/**
	 * Final score as a four-digit zero-padded string, written to the table as the new entry's
	 * score.
	 */
	public String lastResult;
	/**
	 * Loads saved settings, derives the board's pixel origin from the canvas size and resets the
	 * game before building the tile images; resetGame only touches board and score data, so the
	 * images are not needed yet.
	 */
	public PipeCanvas(NMSTrubisMIDlet mIDlet) {
		midlet = mIDlet;

		soundOn = ScoreStore.readSound();
		showNext = ScoreStore.readSlot();
		level = ScoreStore.readLevel();
		initialLevel = level;
		
		registered = midlet.registered;

		width = getWidth();
		height = getHeight();
		cwidth = 11;
		cheight = 11;
		// Cells are 11 by 11 pixels, so the board is 77 wide and 88 tall. For a 128 by 128 canvas,
		// fieldX = (128 - 77) / 6 = 8 and fieldY = (128 - 88) / 2 = 20; the small left margin
		// leaves the right side for the score, next and level panel.
		fieldX = (width - cwidth * NCOLS) / 6;
		fieldY = (height - cheight * NROWS) / 2;
		resetGame();

		// The blank cell is a light grey square drawn in code, and its copies fill the other
		// rotation slots of kind 0 so no slot of that kind holds null.
		tiles[0][0] = Image.createImage(cwidth, cheight);
		Graphics g = tiles[0][0].getGraphics();
		g.setColor(240, 240, 240);
		g.fillRect(0, 0, cwidth, cheight);

		for (int i = 1; i < 4; i++)
			tiles[0][i] = Image.createImage(tiles[0][0]);

		// Kinds 1 to 5 load one image per rotation from resources named by the kind digit followed
		// by the rotation digit; a missing image falls back to the blank cell instead of leaving a
		// null slot.
		for (int kind = 1; kind < 6; kind++) {
			for (int i = 0; i < 4; i++) {
				try {
					tiles[kind][i] = Image.createImage("/NMSTrubis/" + String.valueOf(kind) + String.valueOf(i) + ".png");
				} catch (IOException ex) {
					tiles[kind][i] = tiles[0][0];
				}

			}
		}

		// The special kind 6 is composed: each rotation's resource image is centred on a fresh
		// grey cell, or the blank cell is used when the resource is missing. Board codes 61 to 63
		// draw rotations 1 to 3 as the vanishing stages.
		for (int i = 0; i < 4; i++) {

			Image p;
			try {
				p = Image.createImage("/NMSTrubis/6"+String.valueOf(i)+".png");
			} catch (IOException ex) {
				p = tiles[0][0];
			}

			tiles[6][i] = Image.createImage(cwidth, cheight);
			g = tiles[6][i].getGraphics();
			g.setColor(240, 240, 240);
			g.fillRect(0,0,cwidth, cheight);

			tiles[6][i].getGraphics().drawImage(p, cwidth / 2, cheight / 2, Graphics.HCENTER | Graphics.VCENTER);
		}

	}

	/**
	 * Starts a fresh game: reloads the high-score table for the stored slot, clears score, flags,
	 * board and scratch marks, puts the piece above the centre column and fills both the current
	 * and the next piece. It also rereads the level from storage, so option changes take effect
	 * here.
	 */
	public void resetGame() {
		scoreSlot = ScoreStore.readSlot();
		rotations = 0;

		for (int i = 0; i < 4; i++) {
			bestNames[i] = ScoreStore.readName(scoreSlot, i);
			bestScores[i] = ScoreStore.readScore(scoreSlot, i);
		}
		
		
		midlet.lastResult = 0;
		
		score = 0;
		isBestSaved = 0;
		// inPlay is 1 while play can continue and 0 once the game has ended.
		inPlay = 1;
		// The start x is the middle of the board, fieldX + 77 / 2 = fieldX + 38, which is 5 pixels
		// into column 3; moves of 11 pixels keep every x at 5 pixels into some column. The start y
		// is one cell above row 0.
		currentX = startX = fieldX + (cwidth * NCOLS) / 2;
		currentY = startY = fieldY - cheight;
		level = initialLevel = ScoreStore.readLevel();

		for (int i = 0; i < NCOLS; i++)
			for (int j = 0; j < NROWS; j++) {
				gameSt[i][j] = 0;
				tempSt[i][j] = 0;
			}

		// pickNext only fills nextKind and nextRotation, so it is called once to produce the
		// current piece and again for the preview.
		pickNext();
		currentKind = nextKind;
		currentRotation = nextRotation;

		pickNext();
	}

	/**
	 * Chooses the preview piece. Kinds 1 to 5 come from the generator plus the previous kind;
	 * about one draw in fifty is replaced by the special kind 6, which always gets rotation 0
	 * because markSpecial looks for code 60 and rotation never changes it. Always returns 1.
	 */
	private int pickNext() {
		Random random = new Random(System.currentTimeMillis());
		int kind = (Math.abs(random.nextInt()) + nextKind) % 5 + 1;
		// The kind just chosen sets how many values are skipped before the next draws, so the
		// special-tile test and the rotation depend on it.
		for (int i = 0; i < kind; i++) {
			random.nextInt();
		}
		if ((Math.abs(random.nextInt()) + nextKind) % 50 == 1)
			kind = 6;

		nextKind = kind;
		nextRotation = Math.abs(random.nextInt()) % 4;

		if (nextKind == 6)
			nextRotation = 0;

		return 1;
	}

	/**
	 * Clears the panel right of the board and writes the score label and value centred in it, one
	 * small-font line apart, starting at fieldY.
	 */
	private synchronized void drawScore(Graphics g) {
		Font fnt = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);

		g.setColor(255, 255, 255);
		g
				.fillRect(fieldX + cwidth * NCOLS + 2, 0, width - fieldX - cwidth
						* NCOLS - 1, height);

		g.setColor(128, 128, 128);
		g.setFont(fnt);
		String szscore = String.valueOf(score);

		g.drawString("score", fieldX + 2 + cwidth * NCOLS
				+ (width - fieldX - cwidth * NCOLS) / 2, fieldY,
				Graphics.TOP | Graphics.HCENTER);

		g.drawString(szscore, fieldX + 2 + cwidth * NCOLS
				+ (width - fieldX - cwidth * NCOLS) / 2, fieldY + 2
				+ fnt.getHeight(), Graphics.TOP | Graphics.HCENTER);

	}

	/**
	 * Draws the preview under the score: the label on the third text line and the tile on the
	 * fourth, both centred in the panel.
	 */
	private synchronized void drawNext(Graphics g) {
		Font fnt = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);

		g.setColor(255, 255, 255);
		g.fillRect(fieldX + cwidth * NCOLS + 2, fieldY + 2 * (2 + fnt.getHeight()), width - fieldX - cwidth
				* NCOLS, 2 * (2 + fnt.getHeight()));

		g.setColor(128, 128, 128);
		g.setFont(fnt);

		g.drawString("next", fieldX + 2 + cwidth * NCOLS
				+ (width - fieldX - cwidth * NCOLS) / 2, fieldY + 2
				* (2 + fnt.getHeight()), Graphics.TOP | Graphics.HCENTER);

		g
				.drawImage(tiles[nextKind][nextRotation], fieldX + 1 + cwidth
						* NCOLS + (width - fieldX - cwidth * NCOLS) / 2, fieldY + 3
						* (2 + fnt.getHeight()), Graphics.TOP | Graphics.HCENTER);

	}

	/**
	 * Shows level + 1, so stored levels 0 to 8 read as 1 to 9. With the preview on, the label sits
	 * below the preview tile; with it off, it takes the preview's place on the third and fourth
	 * text lines.
	 */
	private synchronized void drawLevel(Graphics g) {
		Font fnt = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);

		g.setColor(128, 128, 128);
		g.setFont(fnt);
		String slevel = String.valueOf(level + 1);

		if (showNext == 1) {
			g.drawString("level", fieldX + 2 + cwidth * NCOLS
					+ (width - fieldX - cwidth * NCOLS) / 2, fieldY + 3
					* (2 + fnt.getHeight()) + cheight + 3, Graphics.TOP
					| Graphics.HCENTER);

			g.drawString(slevel, fieldX + 2 + cwidth * NCOLS
					+ (width - fieldX - cwidth * NCOLS) / 2, fieldY + 4
					* (2 + fnt.getHeight()) + cheight + 3, Graphics.TOP
					| Graphics.HCENTER);
		} else {

			g.drawString("level", fieldX + 2 + cwidth * NCOLS
					+ (width - fieldX - cwidth * NCOLS) / 2, fieldY + 2
					* (2 + fnt.getHeight()), Graphics.TOP | Graphics.HCENTER);

			g.drawString(slevel, fieldX + 2 + cwidth * NCOLS
					+ (width - fieldX - cwidth * NCOLS) / 2, fieldY + 3
					* (2 + fnt.getHeight()), Graphics.TOP | Graphics.HCENTER);
		}

	}

	// A cell holds kind * 10 + rotation; 0 is empty, 60 is the special tile,
	// 61..63 are the stages of a vanishing tile.

	private synchronized void drawBoard(Graphics g) {
		// Paints the margins white, then walks each column from top to bottom applying gravity
		// while drawing, and finally draws the frame.
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, fieldX - 2, height);
		g.fillRect(0, 0, width, fieldY);

		g
				.fillRect(0, fieldY + cwidth * NCOLS + 2, width, height
						- fieldY - cwidth * NCOLS - 2);

		for (int i = 0; i < NCOLS; i++)
			for (int j = 0; j < NROWS; j++) {

				if (j < NROWS - 1) {

					// Gravity: an occupied cell above an empty one moves down. Because j rises,
					// the moved tile is tested again on the next step, so a tile can drop through
					// a whole run of gaps in one paint; the cell it left is then drawn blank.
					if (gameSt[i][j + 1] == 0) {
						gameSt[i][j + 1] = gameSt[i][j];
						gameSt[i][j] = 0;
					}
				}

				// While gameRunning is 0, the cell containing the piece's position is left
				// undrawn; paint draws the falling strip over that area afterwards.
				if (gameRunning != 0
						|| !((currentX - fieldX) / cwidth == i && (currentY - fieldY)
								/ cheight == j))
					g.drawImage(tiles[gameSt[i][j] / 10][(gameSt[i][j] % 10) % 4],
							fieldX + cwidth * i, fieldY + cheight * j,
							Graphics.TOP | Graphics.LEFT);
			}
		// Grey two-pixel frame on the left, right and bottom of the board.
		g.setColor(200, 200, 200);
		g.fillRect(fieldX - 2, fieldY, 2, NROWS * cheight);
		g.fillRect(fieldX + cwidth * NCOLS, fieldY, 2, NROWS * cheight);

		g
				.fillRect(fieldX - 2, fieldY + NROWS * cheight, cwidth * NCOLS
						+ 4, 2);
	}

	// Follows the single outlet of a 1x tile: 1 = leads to an unvisited
	// neighbour (stored in dx/dy), 0 = neighbour already visited, -1 = open end.
	private int goByLine1(int x, int y) {

		// Codes 10, 11, 12 and 13 are the single-outlet tile pointing up, right, down and left.
		// Outside the board, an empty cell, any other code, an outlet at the edge, an empty
		// neighbour or a neighbour without a matching inlet all give -1.
		if (x < 0 || x >= NCOLS || y < 0 || y >= NROWS)
			return -1;

		if (gameSt[x][y] == 0)
			return -1;


		switch (gameSt[x][y]) {

		case 12:

			if (y >= NROWS - 1)
				return -1;

			// The visited test comes before the inlet test, so a neighbour already reached by the
			// current search reports 0 and is not marked again, which is what lets a loop of pipes
			// finish.
			if (tempSt[x][y + 1] > 0)
				return 0;

			if (gameSt[x][y + 1] == 0)
				return -1;

			// The accepted codes are those with an upward outlet: 10, 20, 21, the vertical 30 and
			// 32, the T codes 41, 42 and 43 and the cross codes 50 to 53. The other three lists
			// follow the same rule for their side.
			if (gameSt[x][y + 1] != 10 && gameSt[x][y + 1] != 20
					&& gameSt[x][y + 1] != 21 && gameSt[x][y + 1] != 30
					&& gameSt[x][y + 1] != 32 && gameSt[x][y + 1] != 41
					&& gameSt[x][y + 1] != 42 && gameSt[x][y + 1] != 43
					&& gameSt[x][y + 1] != 50 && gameSt[x][y + 1] != 51
					&& gameSt[x][y + 1] != 52 && gameSt[x][y + 1] != 53)
				return -1;

			dx[0] = 0;
			dy[0] = 1;
			return 1;
		case 13:

			if (x <= 0)
				return -1;

			if (tempSt[x - 1][y] > 0)
				return 0;

			if (gameSt[x - 1][y] == 0)
				return -1;

			if (gameSt[x - 1][y] != 11 && gameSt[x - 1][y] != 21
					&& gameSt[x - 1][y] != 22 && gameSt[x - 1][y] != 31
					&& gameSt[x - 1][y] != 33 && gameSt[x - 1][y] != 40
					&& gameSt[x - 1][y] != 42 && gameSt[x - 1][y] != 43
					&& gameSt[x - 1][y] != 50 && gameSt[x - 1][y] != 51
					&& gameSt[x - 1][y] != 52 && gameSt[x - 1][y] != 53)
				return -1;

			dx[0] = -1;
			dy[0] = 0;
			return 1;
		case 11:

			if (x >= NCOLS - 1)
				return -1;

			if (tempSt[x + 1][y] > 0)
				return 0;

			if (gameSt[x + 1][y] == 0)
				return -1;

			if (gameSt[x + 1][y] != 13 && gameSt[x + 1][y] != 20
					&& gameSt[x + 1][y] != 23 && gameSt[x + 1][y] != 31
					&& gameSt[x + 1][y] != 33 && gameSt[x + 1][y] != 40
					&& gameSt[x + 1][y] != 41 && gameSt[x + 1][y] != 42
					&& gameSt[x + 1][y] != 50 && gameSt[x + 1][y] != 51
					&& gameSt[x + 1][y] != 52 && gameSt[x + 1][y] != 53)
				return -1;

			dx[0] = 1;
			dy[0] = 0;
			return 1;
		case 10:

			if (y <= 0)
				return -1;

			if (tempSt[x][y - 1] > 0)
				return 0;

			if (gameSt[x][y - 1] == 0)
				return -1;

			if (gameSt[x][y - 1] != 12 && gameSt[x][y - 1] != 22
					&& gameSt[x][y - 1] != 23 && gameSt[x][y - 1] != 30
					&& gameSt[x][y - 1] != 32 && gameSt[x][y - 1] != 40
					&& gameSt[x][y - 1] != 41 && gameSt[x][y - 1] != 43
					&& gameSt[x][y - 1] != 50 && gameSt[x][y - 1] != 51
					&& gameSt[x][y - 1] != 52 && gameSt[x][y - 1] != 53)
				return -1;

			dx[0] = 0;
			dy[0] = -1;
			return 1;
		}
		return -1;
	}

	// Two-outlet tiles: both outlets must be connected.
	private int goByLine2(int x, int y) {

		// Handles the two-outlet codes by writing each outlet's single-outlet code into the cell
		// in turn, calling goByLine1 and restoring the cell afterwards. Read from those writes, 20
		// is left and up, 21 right and up, 22 right and down, 23 down and left, 30/32 down and up,
		// 31/33 left and right.
		if (x < 0 || x >= NCOLS || y < 0 || y >= NROWS)
			return -1;

		if (gameSt[x][y] == 0)
			return -1;

		int resp = 0;

		switch (gameSt[x][y]) {
		case 30:
		case 32:
			// The first outlet's direction is moved to slot 1 so the second call can use slot 0;
			// on success slots 0 and 1 together hold up to two new neighbours.
			gameSt[x][y] = 12;

			resp = goByLine1(x, y);

			// An open first outlet returns at once, after the cell is restored, so the board does
			// not keep the temporary code.
			if (resp < 0) {
				gameSt[x][y] = 30;
				return -1;
			}

			if (resp > 0) {
				dx[1] = dx[0];
				dy[1] = dy[0];

				dy[0] = dx[0] = 0;

			}

			gameSt[x][y] = 10;

			int tr = goByLine1(x, y);

			gameSt[x][y] = 30;

			if (tr == -1)
				return -1;

			// Result: -1 if either outlet is open, 1 if at least one leads to an unvisited
			// neighbour, 0 when both lead to visited cells.
			if (resp == 1 || tr == 1)
				return 1;

			return 0;

		case 20:
			gameSt[x][y] = 13;

			resp = goByLine1(x, y);

			if (resp < 0) {
				gameSt[x][y] = 20;
				return -1;
			}

			if (resp > 0) {
				dx[1] = dx[0];
				dy[1] = dy[0];
				dx[0] = dy[0] = 0;
			}

			gameSt[x][y] = 10;
			tr = goByLine1(x, y);

			gameSt[x][y] = 20;

			if (tr == -1)
				return -1;

			if (resp == 1 || tr == 1)
				return 1;

			return 0;

		case 23:
			gameSt[x][y] = 12;

			resp = goByLine1(x, y);

			if (resp < 0) {
				gameSt[x][y] = 23;
				return -1;
			}

			if (resp > 0) {
				dx[1] = dx[0];
				dy[1] = dy[0];
				dx[0] = dy[0] = 0;
			}

			gameSt[x][y] = 13;
			tr = goByLine1(x, y);

			gameSt[x][y] = 23;

			if (tr == -1)
				return -1;

			if (resp == 1 || tr == 1)
				return 1;

			return 0;

		case 22:
			gameSt[x][y] = 11;

			resp = goByLine1(x, y);

			if (resp < 0) {
				gameSt[x][y] = 22;
				return -1;
			}

			if (resp > 0) {
				dx[1] = dx[0];
				dy[1] = dy[0];
				dx[0] = dy[0] = 0;
			}

			gameSt[x][y] = 12;
			tr = goByLine1(x, y);

			gameSt[x][y] = 22;

			if (tr == -1)
				return -1;

			if (resp == 1 || tr == 1)
				return 1;

			return 0;

		case 21:
			gameSt[x][y] = 11;

			resp = goByLine1(x, y);

			if (resp < 0) {
				gameSt[x][y] = 21;
				return -1;
			}

			if (resp > 0) {
				dx[1] = dx[0];
				dy[1] = dy[0];

				dx[0] = dy[0] = 0;
			}

			gameSt[x][y] = 10;
			tr = goByLine1(x, y);

			gameSt[x][y] = 21;

			if (tr == -1)
				return -1;

			if (resp == 1 || tr == 1)
				return 1;

			return 0;

		case 31:
		case 33:
			gameSt[x][y] = 13;
			resp = goByLine1(x, y);

			if (resp < 0) {
				gameSt[x][y] = 31;
				return -1;
			}

			if (resp > 0) {
				dx[1] = dx[0];
				dy[1] = dy[0];
				dx[0] = dy[0] = 0;
			}

			gameSt[x][y] = 11;
			tr = goByLine1(x, y);

			gameSt[x][y] = 31;

			if (tr == -1)
				return -1;

			if (resp == 1 || tr == 1)
				return 1;

			return 0;
		}
		return -1;
	}

	// Two-outlet tiles: fails only when both outlets are open.
	private int goByLine2Score(int x, int y) {

		// Same decomposition as goByLine2, but both outlets are always tried before the cell is
		// restored.
		if (x < 0 || x >= NCOLS || y < 0 || y >= NROWS)
			return -1;

		if (gameSt[x][y] == 0)
			return -1;

		int resp = 0;

		switch (gameSt[x][y]) {
		case 30:
		case 32:
			gameSt[x][y] = 12;

			resp = goByLine1(x, y);

			if (resp > 0) {
				dx[1] = dx[0];
				dy[1] = dy[0];
				dx[0] = dy[0] = 0;
			}

			gameSt[x][y] = 10;

			int tr = goByLine1(x, y);

			gameSt[x][y] = 30;

			// -1 only when both outlets are open; a single open outlet is tolerated and a
			// connected outlet still reports its neighbour.
			if (resp == -1 && tr == -1)
				return -1;

			if (resp == 1 || tr == 1)
				return 1;

			return 0;

		case 20:
			gameSt[x][y] = 13;

			resp = goByLine1(x, y);

			if (resp > 0) {
				dx[1] = dx[0];
				dy[1] = dy[0];
				dx[0] = dy[0] = 0;
			}

			gameSt[x][y] = 10;
			tr = goByLine1(x, y);

			gameSt[x][y] = 20;

			if (resp == -1 && tr == -1)
				return -1;

			if (resp == 1 || tr == 1)
				return 1;

			return 0;

		case 23:
			gameSt[x][y] = 12;

			resp = goByLine1(x, y);

			if (resp > 0) {
				dx[1] = dx[0];
				dy[1] = dy[0];
				dx[0] = dy[0] = 0;
			}

			gameSt[x][y] = 13;
			tr = goByLine1(x, y);

			gameSt[x][y] = 23;

			if (resp == -1 && tr == -1)
				return -1;

			if (resp == 1 || tr == 1)
				return 1;

			return 0;

		case 22:
			gameSt[x][y] = 11;

			resp = goByLine1(x, y);

			if (resp > 0) {
				dx[1] = dx[0];
				dy[1] = dy[0];
				dx[0] = dy[0] = 0;
			}

			gameSt[x][y] = 12;
			tr = goByLine1(x, y);

			gameSt[x][y] = 22;

			if (resp == -1 && tr == -1)
				return -1;

			if (resp == 1 || tr == 1)
				return 1;

			return 0;

		case 21:
			gameSt[x][y] = 11;

			resp = goByLine1(x, y);

			if (resp > 0) {
				dx[1] = dx[0];
				dy[1] = dy[0];
				dx[0] = dy[0] = 0;
			}

			gameSt[x][y] = 10;
			tr = goByLine1(x, y);

			gameSt[x][y] = 21;

			if (resp == -1 && tr == -1)
				return -1;

			if (resp == 1 || tr == 1)
				return 1;

			return 0;

		case 31:
		case 33:
			gameSt[x][y] = 13;
			resp = goByLine1(x, y);

			if (resp > 0) {
				dx[1] = dx[0];
				dy[1] = dy[0];
				dx[0] = dy[0] = 0;
			}

			gameSt[x][y] = 11;
			tr = goByLine1(x, y);

			gameSt[x][y] = 31;

			if (resp == -1 && tr == -1)
				return -1;

			if (resp == 1 || tr == 1)
				return 1;

			return 0;
		}
		return -1;
	}

	// Any tile kind: every outlet must be connected.
	private int goByTile(int x, int y) {

		// Dispatches on the code: single- and two-outlet codes go straight to goByLine1 and
		// goByLine2, while T and cross codes are split the same way into smaller pieces.
		if (x < 0 || x >= NCOLS || y < 0 || y >= NROWS)
			return -1;

		if (gameSt[x][y] == 0)
			return -1;

		int resp = 0;

		switch (gameSt[x][y]) {
		case 10:
		case 11:
		case 12:
		case 13:
			return goByLine1(x, y);
		case 20:
		case 21:
		case 22:
		case 23:
		case 30:
		case 31:
		case 32:
		case 33:
			return goByLine2(x, y);
		// A T is split into a straight pair plus one outlet: 40 is left-right plus down, 41
		// up-down plus left, 42 left-right plus up, 43 up-down plus right. The pair's directions
		// end in slots 1 and 2, and the lone outlet fills slot 0.
		case 40:
			gameSt[x][y] = 31;
			resp = goByLine2(x, y);

			if (resp < 0) {
				gameSt[x][y] = 40;
				return -1;
			}

			if (resp > 0) {
				dx[2] = dx[0];
				dy[2] = dy[0];
				dx[0] = dy[0] = 0;
			}

			gameSt[x][y] = 12;

			int tr = goByLine1(x, y);

			gameSt[x][y] = 40;

			if (tr == -1)
				return -1;

			if (resp == 1 || tr == 1)
				return 1;

			return 0;

		case 41:
			gameSt[x][y] = 30;
			resp = goByLine2(x, y);

			if (resp < 0) {
				gameSt[x][y] = 41;
				return -1;
			}

			if (resp > 0) {
				dx[2] = dx[0];
				dy[2] = dy[0];
				dx[0] = dy[0] = 0;
			}

			gameSt[x][y] = 13;
			tr = goByLine1(x, y);

			gameSt[x][y] = 41;

			if (tr == -1)
				return -1;

			if (resp == 1 || tr == 1)
				return 1;

			return 0;

		case 42:
			gameSt[x][y] = 31;
			resp = goByLine2(x, y);

			if (resp < 0) {
				gameSt[x][y] = 42;
				return -1;
			}

			if (resp > 0) {
				dx[2] = dx[0];
				dy[2] = dy[0];
				dx[0] = dy[0] = 0;
			}

			gameSt[x][y] = 10;
			tr = goByLine1(x, y);

			gameSt[x][y] = 42;

			if (tr == -1)
				return -1;

			if (resp == 1 || tr == 1)
				return 1;

			return 0;

		case 43:
			gameSt[x][y] = 30;
			resp = goByLine2(x, y);

			if (resp < 0) {
				gameSt[x][y] = 43;
				return -1;
			}

			if (resp > 0) {
				dx[2] = dx[0];
				dy[2] = dy[0];
				dx[0] = dy[0] = 0;
			}

			gameSt[x][y] = 11;
			tr = goByLine1(x, y);

			gameSt[x][y] = 43;

			if (tr == -1)
				return -1;

			if (resp == 1 || tr == 1)
				return 1;

			return 0;

		// A cross is checked as a vertical pair, whose directions move to slots 2 and 3, then a
		// horizontal pair filling slots 0 and 1.
		case 50:
		case 51:
		case 52:
		case 53:
			gameSt[x][y] = 30;
			resp = goByLine2(x, y);

			if (resp < 0) {
				gameSt[x][y] = 50;
				return -1;
			}

			if (resp > 0) {
				dx[2] = dx[0];
				dy[2] = dy[0];

				dx[3] = dx[1];
				dy[3] = dy[1];

				dx[0] = dy[0] = dx[1] = dy[1] = 0;
			}

			gameSt[x][y] = 31;

			tr = goByLine2(x, y);

			gameSt[x][y] = 50;

			if (tr == -1)
				return -1;

			if (resp == 1 || tr == 1)
				return 1;

			return 0;

		default:
			return -1;
		}
	}

	// Any tile kind reached from a special tile: fails only when all outlets are open.
	private int goByLineScore(int x, int y) {

		// Mirrors goByTile with the tolerant two-outlet check. Its only caller is markSpecial,
		// whose wave ignores the return value and relies on dx/dy alone.
		if (x < 0 || x >= NCOLS || y < 0 || y >= NROWS)
			return -1;

		if (gameSt[x][y] == 0)
			return -1;

		int resp = 0;

		switch (gameSt[x][y]) {
		case 10:
		case 11:
		case 12:
		case 13:
			return goByLine1(x, y);
		case 20:
		case 21:
		case 22:
		case 23:
		case 30:
		case 31:
		case 32:
		case 33:
			return goByLine2Score(x, y);
		case 40:
			gameSt[x][y] = 31;
			resp = goByLine2Score(x, y);

			if (resp > 0) {
				dx[2] = dx[0];
				dy[2] = dy[0];
				dx[0] = dy[0] = 0;
			}

			gameSt[x][y] = 12;

			int tr = goByLine1(x, y);

			gameSt[x][y] = 40;

			if (resp == -1 && tr == -1)
				return -1;

			if (resp == 1 || tr == 1)
				return 1;

			return 0;

		case 41:
			gameSt[x][y] = 30;
			resp = goByLine2Score(x, y);

			if (resp > 0) {
				dx[2] = dx[0];
				dy[2] = dy[0];
				dx[0] = dy[0] = 0;
			}

			gameSt[x][y] = 13;
			tr = goByLine1(x, y);

			gameSt[x][y] = 41;

			if (resp == -1 && tr == -1)
				return -1;

			if (resp == 1 || tr == 1)
				return 1;

			return 0;

		case 42:
			gameSt[x][y] = 31;
			resp = goByLine2Score(x, y);

			if (resp > 0) {
				dx[2] = dx[0];
				dy[2] = dy[0];
				dx[0] = dy[0] = 0;
			}

			gameSt[x][y] = 10;
			tr = goByLine1(x, y);

			gameSt[x][y] = 42;

			if (resp == -1 && tr == -1)
				return -1;

			if (resp == 1 || tr == 1)
				return 1;

			return 0;

		case 43:
			gameSt[x][y] = 30;
			resp = goByLine2Score(x, y);

			if (resp > 0) {
				dx[2] = dx[0];
				dy[2] = dy[0];
				dx[0] = dy[0] = 0;
			}

			gameSt[x][y] = 11;
			tr = goByLine1(x, y);

			gameSt[x][y] = 43;

			if (resp == -1 && tr == -1)
				return -1;

			if (resp == 1 || tr == 1)
				return 1;

			return 0;

		case 50:
		case 51:
		case 52:
		case 53:
			gameSt[x][y] = 30;
			resp = goByLine2Score(x, y);

			if (resp > 0) {
				dx[2] = dx[0];
				dy[2] = dy[0];

				dx[3] = dx[1];
				dy[3] = dy[1];

				dx[0] = dy[0] = dx[1] = dy[1] = 0;
			}

			gameSt[x][y] = 31;

			tr = goByLine2Score(x, y);

			gameSt[x][y] = 50;

			if (resp == -1 && tr == -1)
				return -1;

			if (resp == 1 || tr == 1)
				return 1;

			return 0;

		case 60:

			// the special tile only links to the cell below it
			if (y < NROWS - 1) {

				// The cell below is reported whenever it is occupied, whatever its code, and 1 is
				// returned even when it is empty; on the bottom row the result is -1.
				if (gameSt[x][y + 1] != 0) {
					dx[0] = 0;
					dy[0] = 1;
				}
				return 1;
			}

			return -1;

		default:
			return -1;

		}

	}

	// Spreads a wave from (sx, sy) through connected tiles; -1 when an open end is found.
	private int goByTrack(int sx, int sy) {
		// Breadth-first by waves: each pass over the board expands every cell marked with the
		// current wave number and gives the neighbours it reports the next number. The search
		// returns 1 when a pass expands nothing, leaving the group marked in tempSt; any open
		// outlet clears tempSt and returns -1 at once.
		int result = 0;
		int from = 1;

		// The caller must clear tempSt first; the origin gets wave 1.
		tempSt[sx][sy] = from;

		while (result == 0) {
			result = 1;

			for (int i = 0; i < NCOLS; i++)
				for (int j = 0; j < NROWS; j++) {

					// Cells marked from + 1 earlier in the same pass do not equal from, so they
					// wait for the next pass.
					if (tempSt[i][j] == from) {

						for (int k = 0; k < 4; k++) {
							dx[k] = dy[k] = 0;
						}
						int resp = goByTile(i, j);

						if (resp > 0) {
							for (int k = 0; k < 4; k++) {
								if (dx[k] != 0 || dy[k] != 0)
									tempSt[i + dx[k]][j + dy[k]] = from + 1;
							}
							result = 0;
						}

						if (resp < 0) {
							result = -1;
							for (int k = 0; k < NCOLS; k++) {
								for (int w = 0; w < NROWS; w++) {
									tempSt[k][w] = 0;
								}
							}
							return result;
						}

					}
				}
			from++;
		}

		return result;
	}

	private synchronized int markFull() {
		// Tries every ordinary cell as a search origin; a closed group is negated in place, so its
		// cells are not searched again and fail later neighbour checks. Negated cells then become
		// 61 and add 2 points each. Example: 11 at column 2 row 5 and 13 at column 3 row 5 face
		// each other; the search marks the second with wave 2, which finds only visited cells, so
		// both vanish for 4 points.
		int disappear = 0;
		int result = 0;

		for (int i = 0; i < NCOLS; i++)
			for (int j = 0; j < NROWS; j++) {

				if (gameSt[i][j] < 100 && gameSt[i][j] > 0) {

					for (int k = 0; k < NCOLS; k++)
						for (int w = 0; w < NROWS; w++) {
							tempSt[k][w] = 0;

						}

					result = goByTrack(i, j);
				}

				// This pass also runs for skipped origins while result may still hold an earlier
				// value, but tempSt is already zero then, so nothing extra is negated.
				for (int k = 0; k < NCOLS; k++)
					for (int w = 0; w < NROWS; w++) {

						if (result > 0 && tempSt[k][w] > 0) {
							gameSt[k][w] = -gameSt[k][w];
						}

						tempSt[k][w] = 0;
					}

			}

		for (int i = 0; i < NCOLS; i++)
			for (int j = 0; j < NROWS; j++) {

				if (gameSt[i][j] < 0) {
					disappear = 1;
					gameSt[i][j] = 61;
					score += 2;
				}

			}

		return disappear;

	}

	private synchronized int markSpecial() {
		// For each special tile (code 60), floods outward from it and the cell below it with
		// goByLineScore, ignoring open outlets. The wave always ends with result 1, so the special
		// tile and every cell reached are negated, then turned into 61 at a cost of 3 points each,
		// with the score floored at 0. Returns 1 if any cell vanished.
		int disappear = 0;
		int result = 0;

		for (int i = 0; i < NCOLS; i++)
			for (int j = 0; j < NROWS; j++) {

				if (gameSt[i][j] == 60) {

					for (int k = 0; k < NCOLS; k++)
						for (int w = 0; w < NROWS; w++) {
							tempSt[k][w] = 0;

						}

					result = 0;
					int from = 1;

					tempSt[i][j] = from;

					while (result == 0) {
						result = 1;

						for (int k = 0; k < NCOLS; k++)
							for (int w = 0; w < NROWS; w++) {

								if (tempSt[k][w] == from) {

									for (int z = 0; z < 4; z++) {
										dx[z] = dy[z] = 0;
									}
									// The return value is unused; a cell with open outlets still
									// contributes every connected neighbour it reported.
									goByLineScore(k, w);

									for (int z = 0; z < 4; z++) {
										if (dx[z] != 0 || dy[z] != 0)
											tempSt[k + dx[z]][w + dy[z]] = from + 1;
									}
									result = 0;
								}

							}

						from++;

					}

				}

				for (int k = 0; k < NCOLS; k++)
					for (int w = 0; w < NROWS; w++) {

						if (result > 0 && tempSt[k][w] > 0) {
							gameSt[k][w] = -gameSt[k][w];
						}

						tempSt[k][w] = 0;
					}

			}

		for (int i = 0; i < NCOLS; i++)
			for (int j = 0; j < NROWS; j++) {

				// Example: a special tile resting on a vertical pipe with nothing below it clears
				// both cells and takes 6 points, stopping at 0.
				if (gameSt[i][j] < 0) {
					disappear = 1;
					gameSt[i][j] = 61;
					score -= 3;

					if (score < 0)
						score = 0;
				}

			}

		return disappear;
	}

	public void paint(Graphics g) {

		// Draws only in play state; the other states show their own forms. paint also changes game
		// state: it advances the vanishing animation and, after game over, decides whether a
		// high-score entry is due.
		if (gameState == 0) {

			
			
			registered = midlet.registered;
			drawBoard(g);

			drawScore(g);

			if (showNext > 0) {
				drawNext(g);
			}

			drawLevel(g);

			// The piece is drawn through a one-by-two-cell strip of blank cells, with the tile
			// placed at the piece's pixel offset inside it.
			if (gameRunning == 0) {
				Image strip = Image.createImage(cwidth, 2 * cheight);
				Graphics stripGraphics = strip.getGraphics();
				stripGraphics.drawImage(tiles[0][0], 0, 0, Graphics.TOP
						| Graphics.LEFT);
				stripGraphics.drawImage(tiles[0][0], 0, cheight, Graphics.TOP
						| Graphics.LEFT);

				stripGraphics.drawImage(tiles[currentKind][currentRotation], 0,
						(currentY - startY) % cheight, Graphics.TOP
								| Graphics.LEFT);

				// Java division truncates toward zero, so above the board the row is lowered by
				// one. With fieldY 20: currentY 45 gives row 2, strip at y 42, offset (45 - 9) %
				// 11 = 3, tile at 45; currentY 15 gives row -1, strip at y 9, tile at 15, and the
				// white fill over y 9 to 19 hides the part above the board.
				int row = (currentY - fieldY) / cheight;
				if (currentY < fieldY) {
					row = row - 1;
				}
				g.drawImage(strip, currentX, row * cheight + fieldY, Graphics.TOP
						| Graphics.HCENTER);

				if (currentY < fieldY) {
					g.setColor(255, 255, 255);
					g.fillRect(currentX - cwidth / 2, row * cheight + fieldY,
							cwidth, cheight);
				}

			}

			// One stage per paint: the test against 61 + disappearTicks - 1 moves 61 cells to 62
			// on the second paint and 62 to 63 on the third; the fourth paint clears 63 cells,
			// ends the animation, and gravity in the next paint drops the tiles above.
			if (disappearTiles == 1) {

				if (disappearTicks >= 0 && disappearTicks < 3) {
					for (int i = 0; i < NCOLS; i++)
						for (int j = 0; j < NROWS; j++)

							if (gameSt[i][j] < 0
									|| gameSt[i][j] == 61 + disappearTicks - 1)
								gameSt[i][j] = 61 + disappearTicks;

					disappearTicks++;
				} else {

					disappearTicks = 0;
					disappearTiles = 0;
					gameRunning = 0;
					for (int i = 0; i < NCOLS; i++)
						for (int j = 0; j < NROWS; j++)
							if (gameSt[i][j] < 0 || gameSt[i][j] == 63)

								gameSt[i][j] = 0;
				}

			}

			if (inPlay == 0) {
				Image overImage;
				try {
					overImage = Image.createImage("/NMSTrubis/go.png");
				} catch (IOException ex) {
					overImage = null;
				}
				g.drawImage(overImage, width / 2, height / 2, Graphics.HCENTER
						| Graphics.VCENTER);

				// Rank is counted from the top until a stored score is beaten. Example: stored
				// 0120, 0080, 0050, 0010 with score 90 give bestRank 1 and lastResult 0090.
				bestRank = 0;
				for (int i = 0; i < 4; i++) {
					// bestRank becomes the first rank whose stored score this score beats, or 4
					// when none is beaten. Stored scores must parse as integers, or valueOf
					// throws.
					if (score > Integer.parseInt(bestScores[i])) {
						break;
					}

					bestRank = bestRank + 1;
				}

				// isBestSaved keeps repeated paints after game over from re-entering name entry;
				// the run loop acts on state 7.
				if (bestRank < 4 && isBestSaved == 0) {
					String szscore = String.valueOf(score);
					while (szscore.length() < 4) {
						szscore = "0" + szscore;
					}
					lastResult = szscore;

					gameState=7;
					isBestSaved = 1;

				}
			}
		}
	}

	public void keyPressed(int keyCode) {

		// Keys act only while gameRunning is 0. Down sets level 10, so the piece falls 11 pixels
		// per tick until it lands. Left and right move one cell only when the target cell in the
		// piece's row and the one below it are both empty; the row is clamped to 0..NROWS - 2, so
		// row + 1 is always valid, even above the board.
		if (gameRunning == 0) {

			if (keyCode == Canvas.KEY_NUM8 || keyCode == Canvas.DOWN
					|| keyCode == -2) // \u2193

				level = 10;

			if (keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.LEFT
					|| keyCode == -3) // \u2190

				if (currentX - cwidth > fieldX) {
					// Example: from the start x, fieldX + 38, left targets column (38 - 11) / 11 =
					// 2.
					int ccol = (currentX - cwidth - fieldX) / cwidth;
					int crow = (currentY - fieldY) / cheight;
					if (ccol >= NCOLS)
						ccol = NCOLS - 1;
					if (ccol < 0)
						ccol = 0;

					if (crow >= NROWS - 1)
						crow = NROWS - 2;
					if (crow < 0)
						crow = 0;

					if (gameSt[ccol][crow] == 0
							&& gameSt[ccol][crow + 1] == 0)
						currentX = currentX - cwidth;
				}
			if (keyCode == Canvas.KEY_NUM6 || keyCode == Canvas.RIGHT
					|| keyCode == -4) // \u2192

				if (currentX + cwidth - cwidth / 2 < fieldX + NCOLS * cwidth) {
					int ccol = (currentX + cwidth - fieldX) / cwidth;
					int crow = (currentY - fieldY) / cheight;
					if (ccol >= NCOLS)
						ccol = NCOLS - 1;
					if (ccol < 0)
						ccol = 0;

					if (crow >= NROWS - 1)
						crow = NROWS - 2;
					if (crow < 0)
						crow = 0;

					if (gameSt[ccol][crow] == 0
							&& gameSt[ccol][crow + 1] == 0)
						currentX = currentX + cwidth;
				}

			// Rotation steps through 0 to 3 while the special kind stays at 0; every hundredth
			// press raises initialLevel and level by one while initialLevel is under 9.
			if (keyCode == Canvas.KEY_NUM5 || keyCode == Canvas.FIRE) { // FIRE

				if (currentKind != 6)
					currentRotation = (currentRotation + 1) % 4;

				rotations++;
				if (rotations >= 100) {
					rotations = 0;

					if (initialLevel < 9)
						level = ++initialLevel;

				}
			}

		
			// Clamps keep currentX inside the board: left of fieldX snaps to the first column, and
			// at or past column 6's left edge it snaps to fieldX + 71.
			if (currentX < fieldX) // Far left!!!
				currentX = fieldX + cwidth / 2;

			if (currentX >= fieldX + (NCOLS - 1) * cwidth)
				// Far right!!!
				currentX = fieldX + (NCOLS - 1) * cwidth + cwidth / 2;
			
			repaint();

			// 1 opens help and 3 the menu with Continue enabled; the run loop acts on these on its
			// next tick.
			if (keyCode == Canvas.KEY_NUM1) {
				gameState = 1;
			}

			if (keyCode == Canvas.KEY_NUM3) {
				gameState = 4;
			}

		}

		// After game over, any key returns to the menu without Continue.
		if (inPlay == 0)
			gameState = 2;
	}

	/**
	 * Starts a new worker running run and marks the game as running; a previous worker leaves its
	 * loop at the next check because gameThread no longer names it.
	 */
	public synchronized void startGame() {
		gameThread = new Thread(this);
		gameThread.start();
		isRunning = 1;
	}

	/**
	 * Clearing gameThread ends run's loop at its next check; a worker blocked in join on a form
	 * stays there until the form returns.
	 */
	public synchronized void stopGame() {
		gameThread = null;
		isRunning = 0;
	}

	public void run() {

		// Shows the splash, then loops until stopGame. Each tick first serves any screen due for
		// gameState by running that form on its own thread and joining it, so the loop pauses
		// until the form ends; then it updates the promo counter, moves the piece, plays sounds
		// and waits out the rest of 100 ms.
		String loc = System.getProperty("microedition.locale");

		Thread myThread = Thread.currentThread();

		try {

			// Both locale branches build the same splash screen.
			if (loc.toLowerCase().indexOf("ru") < 0
					&& loc.toLowerCase().indexOf("ua") < 0) {
				SplashScreen splash = new SplashScreen(this, Display
						.getDisplay(midlet), "/NMSTrubis/first.png", "www.gamestudio.example");
				Display.getDisplay(midlet).setCurrent(splash);
				Thread st = new Thread(splash);
				st.start();
				st.join();
				splash = null;
			} else {
				SplashScreen splash = new SplashScreen(this, Display
						.getDisplay(midlet), "/NMSTrubis/first.png", "www.gamestudio.example");
				Display.getDisplay(midlet).setCurrent(splash);
				Thread st = new Thread(splash);
				st.start();
				st.join();
				splash = null;
			}

			System.gc();

			gameState = 2;

			while (myThread == gameThread) {

				long start = System.currentTimeMillis();

				// Name entry: once the player's name is read, the table for the current slot is
				// shifted and the new entry written at bestRank, then the result form follows.
				if (gameState == 7) {
					NameInputForm nameForm = new NameInputForm(this, Display
							.getDisplay(midlet), "/NMSTrubis/menubg.png", 8);

					Display.getDisplay(midlet).setCurrent(nameForm);
					Thread stt = new Thread(nameForm);
					stt.start();
					stt.join();
					pname = nameForm.getName();
					nameForm = null;
					stt = null;
					System.gc();

					// Entries from bestRank to rank 2 shift down one place and rank 3 is dropped,
					// before the new entry is written at bestRank.
					for (int k = 3; k > bestRank; k--) {
						String currName = ScoreStore.readName(scoreSlot, k - 1);
						String currScore = ScoreStore.readScore(scoreSlot, k - 1);

						ScoreStore
								.writeName(scoreSlot, k, currName);
						ScoreStore.writeScore(scoreSlot, k,
								currScore);
					}

					// Example: with bestRank 1 the loop copies rank 2 to 3 and rank 1 to 2, then
					// the name and score go into rank 1.
					ScoreStore.writeName(scoreSlot, bestRank, pname);
					ScoreStore.writeScore(scoreSlot, bestRank, lastResult);

					gameState = 8;

				}
				
				

				// The result form gets the player's name, score, the MIDlet's app key and the
				// level and preview setting as strings; the menu follows.
				if (gameState == 8) {
					
					String[] gameRecord=new String[2];
					
					gameRecord[0] = String.valueOf(level);
					gameRecord[1] = String.valueOf(showNext);
					
					
					ResultForm resultForm = new ResultForm(this, Display
							.getDisplay(midlet), "/NMSTrubis/menubg.png", pname,score,midlet.appKey,gameRecord,10401523L);

					Display.getDisplay(midlet).setCurrent(resultForm);
					Thread stt = new Thread(resultForm);
					stt.start();
					stt.join();
					resultForm = null;
					stt = null;
					System.gc();

					gameState = 2;
				}				
				
				
				// Continue is disabled in state 2, which is set at startup, after game over and
				// after the other menu screens; state 4, from the 3 key during play, enables it.
				if (gameState == 2 || gameState == 4) {
					String submenu[];
					int submenuEnabled[] = new int[6];

					// The escaped label arrays are used when the locale string contains ru or ua;
					// the choice indices match in either array.
					if (loc.toLowerCase().indexOf("ru") < 0
							&& loc.toLowerCase().indexOf("ua") < 0) {
						String submenu_local[] = { "New Game", "Continue",
								"Options", "Register", "High scores", "Exit" };
						submenu = submenu_local;

					} else {

						String submenu_local[] = {
								"\u041d\u043e\u0432\u0430\u044f \u0438\u0433\u0440\u0430",
								"\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c",
								"\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438",
								"\u0420\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u044f",
								"\u0420\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442\u044b",
								"\u0412\u044b\u0445\u043e\u0434" };
						submenu = submenu_local;

					}

					for (int i = 0; i < 6; i++)
						submenuEnabled[i] = 1;

					if (gameState == 2)
						submenuEnabled[1] = 0;

					MenuForm menu;

					if (loc.toLowerCase().indexOf("ru") < 0
							&& loc.toLowerCase().indexOf("ua") < 0)
						menu = new MenuForm(this, Display.getDisplay(midlet),
								"Menu", submenu, submenuEnabled,
								"/NMSTrubis/menubg.png");
					else
						menu = new MenuForm(this, Display.getDisplay(midlet),
								"\u041c\u0435\u043d\u044e", submenu,
								submenuEnabled, "/NMSTrubis/menubg.png");

					Display.getDisplay(midlet).setCurrent(menu);
					Thread stt = new Thread(menu);
					stt.start();
					stt.join();
					submenu = null;
					System.gc();
					int choice = menu.getChoice();

					

					String scoreLines[] = new String[4];
					switch (choice) {
					case 0: // NEW GAME

						// New game resets the board, and play resumes on the next tick.
						this.resetGame();
						gameState = 0;
						
						break;
					case 1: // CONTINUE

						gameState = 0;
						break;
					case 2: // CONFIGURE

						OptionsForm optionsForm;

						if (loc.toLowerCase().indexOf("ru") < 0
								&& loc.toLowerCase().indexOf("ua") < 0) {
							String mtitle = "Options";
							String names[] = {"Level", "Next", "Sound"	};	
							String oktitle = "Ok";
							// The form edits level as 1 to 9, so level + 1 goes in and 1 is taken
							// off the result; preview and sound are 0 or 1.
							int startpos[] = { level + 1,showNext,this.soundOn };
							int minpos[] = {1,0,0};
							int maxpos[] = {9,1,1};
							int step[] = {1,0,0};
							
							optionsForm = new OptionsForm(this, Display
									.getDisplay(midlet), "/NMSTrubis/menubg.png", names,startpos,minpos,maxpos,step,mtitle,oktitle);

						} else {
							String mtitle = "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438";
							String names[] = {   "\u0423\u0440\u043e\u0432\u0435\u043d\u044c", "\u0421\u043b\u0435\u0434\u0443\u044e\u0449\u0438\u0439", "\u0417\u0432\u0443\u043a\u0438"	};	
							String oktitle = "\u041f\u0440\u0438\u043c\u0435\u043d\u0438\u0442\u044c";
							int startpos[] = {level + 1,showNext,this.soundOn };
							int minpos[] = {1,0,0};
							int maxpos[] = {9,1,1};
							int step[] = {1,0,0};
							
							optionsForm = new OptionsForm(this, Display
									.getDisplay(midlet), "/NMSTrubis/menubg.png", names,startpos,minpos,maxpos,step,mtitle,oktitle);
						}

						Display.getDisplay(midlet).setCurrent(optionsForm);
						stt = new Thread(optionsForm);
						stt.start();
						stt.join();

						
						int[] res=optionsForm.getValues();
						
						
						level=res[0]-1;
						showNext=res[1];
						this.soundOn=res[2];
						
						// resetGame reads this saved level back, so the next new game starts at
						// it.
						ScoreStore.writeLevel(level);
						
						ScoreStore.writeShowNext(showNext);
						ScoreStore.writeSound(soundOn);
					
												
						optionsForm = null;

						gameState = 2;
						break;
						
					case 3: // Registration

						
						RegistrationForm registrationForm;

						// A registered MIDlet pre-fills its stored code; whatever is entered is
						// saved, checked against the app key, and the outcome updates both this
						// canvas and the MIDlet.
						String regline="";
						
						if (registered==1) 
						{
							regline=midlet.regCode;
						}
						
						
						registrationForm = new RegistrationForm(this, Display
									.getDisplay(midlet), "/NMSTrubis/menubg.png",midlet.appKey,regline);

						
						Display.getDisplay(midlet).setCurrent(registrationForm);
						stt = new Thread(registrationForm);
						stt.start();
						stt.join();
						
						midlet.regCode=registrationForm.getEntered();
						
						ScoreStore.writeRegCode(midlet.regCode);

						registered=midlet.CheckCodeKey(midlet.appKey,midlet.regCode);
						midlet.registered=registered;
						
						
						
						registrationForm = null;
						System.gc();

						gameState = 2;
						
						repaint();serviceRepaints();						
					
						break;	
					// Each line reads the stored slot again and shows rank, name and stored score.
					case 4:
						for (int i = 0; i < 4; i++) {
							int slot = ScoreStore.readSlot();
							
							String str = ScoreStore.readName(slot, i);
							

							scoreLines[i] = "      " + (i + 1) + ". " + str + ": " + ScoreStore.readScore(slot, i);

						}

						TextListForm highscoreform;
						if (loc.toLowerCase().indexOf("ru") < 0
								&& loc.toLowerCase().indexOf("ua") < 0)
							highscoreform = new TextListForm(this, Display
									.getDisplay(midlet), "High scores", scoreLines,
									1, "/NMSTrubis/menubg.png");
						else
							highscoreform = new TextListForm(
									this,
									Display.getDisplay( midlet),
									"\u0420\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442\u044b",
									scoreLines, 1,
									"/NMSTrubis/menubg.png");

						Display.getDisplay(midlet).setCurrent(highscoreform);
						stt = new Thread(highscoreform);

						stt.start();
						stt.join();

						highscoreform = null;
						scoreLines = null;
						System.gc();

						gameState = 2;
						
						repaint();serviceRepaints();						
						
						break;
					case 5:
						midlet.exitApp();
						break;
					}

					repaint();
					serviceRepaints();
				}

				
				
				
				
				// Help lists the key bindings, then returns straight to play.
				if (gameState == 1) {

					TextListForm helpform;

					if (loc.toLowerCase().indexOf("ru") < 0
							&& loc.toLowerCase().indexOf("ua") < 0) {
						String rules[] = {
								"1-Help",
								"3-Menu",
								"8-Down",
								"4-Left", "6-Right", "5-Rotate" };
						helpform = new TextListForm(this, Display
								.getDisplay(midlet), "Help", rules, 2,
								"/NMSTrubis/menubg.png");

					} else {
						String rules[] =

						{
								"1-\u041f\u043e\u043c\u043e\u0449\u044c",
								"3-\u041c\u0435\u043d\u044e",
								"8-\u0412\u043d\u0438\u0437",
								"4-\u0412\u043b\u0435\u0432\u043e",
								"6-\u0412\u043f\u0440\u0430\u0432\u043e",
								"5-\u0412\u0440\u0430\u0449\u0430\u0442\u044c" };

						helpform = new TextListForm(
								this,
								Display.getDisplay( midlet),
								"\u041f\u043e\u043c\u043e\u0449\u044c", rules,
								2, "/NMSTrubis/menubg.png");
					}

					Display.getDisplay(midlet).setCurrent(helpform);

					Thread stt = new Thread(helpform);

					stt.start();
					stt.join();

					helpform = null;
					System.gc();

					gameState = 0;
					
					repaint();serviceRepaints();
				}
				
				// Counts loop iterations while unregistered, in any state; time inside forms is
				// not counted because the loop is blocked. At 1800 iterations, about three minutes
				// at 100 ms per tick, the promo form opens, and a negative result exits.
				if(midlet.registered==0) {
					idleTicks++;
					
					if (idleTicks == 1800) {
						PromoForm promoform;
						
						promoform = new PromoForm(this, Display
								.getDisplay(midlet),midlet.appKey,10401523);

						
						Display.getDisplay(midlet).setCurrent(promoform);

						Thread stt = new Thread(promoform);

						stt.start();
						stt.join();
						
						if (promoform.result<0) 
						{
							midlet.exitApp();
					
						}
						
						idleTicks=0;
					}

					
				}
				
				
				// Drop step: the test uses the cell below the row that currentY + level + 1 falls
				// in; if empty the piece advances level + 1 pixels, otherwise the tile is written
				// into the row below the one holding currentY.
				if (gameRunning == 0 && isRunning == 1 && inPlay == 1) {
					// Past this limit the else branch lands the piece in the bottom row; with
					// level 0 the limit is fieldY + 76, and 76 / 11 + 1 = 7 is the bottom row.
					if (currentY < fieldY + cheight * (NROWS - 1) - level - 1) {

						// Example with level 0 and a tile in row 4: a piece 32 pixels below fieldY
						// tests row 33 / 11 + 1 = 4, finds it filled and is written into row 32 /
						// 11 + 1 = 3.
						if (gameSt[(currentX - fieldX) / cwidth][(currentY
								+ level + 1 - fieldY)
								/ cheight + 1] == 0) {
							currentY = currentY + level + 1;
						} else {

							gameSt[(currentX - fieldX) / cwidth][(currentY - fieldY)
									/ cheight + 1] = 10 * currentKind
									+ currentRotation;

							// markSpecial runs only when markFull found nothing, since || stops at
							// the first true test.
							if (markFull() > 0 || markSpecial() > 0) {
								disappearTiles = 1;
								disappearTicks = 0;
							}
							// The preview becomes the current piece, a new preview is drawn, and
							// each landed piece scores 1.
							currentKind = nextKind;

							currentRotation = nextRotation;
							pickNext();
							score++;
							currentY = startY;
							currentX = startX;

							// The game ends when the start column's top cell is filled after this
							// landing.
							if (gameSt[(startX - fieldX) / cwidth][0] != 0)
								inPlay = 0;

							level = initialLevel;

							playSuccess = 1;

						}
						repaint();
					} else {

						// Landing on the bottom row takes the same steps except the game-over
						// test.
						gameSt[(currentX - fieldX) / cwidth][(currentY - fieldY)
								/ cheight + 1] = 10 * currentKind
								+ currentRotation;
						if (markFull() > 0 || markSpecial() > 0) {
							disappearTiles = 1;
							disappearTicks = 0;
						}
						currentKind = nextKind;
						currentRotation = nextRotation;
						pickNext();
						score++;
						currentY = startY;
						currentX = startX;
						level = initialLevel;
						repaint();

						playSuccess = 1;
					}
					serviceRepaints();
				}

				
				// Tones play only when the vendor sound class named in forName loads; otherwise
				// the exception is swallowed. One tone sounds each tick while the vanishing
				// animation runs, another on the tick a piece lands.
				if (disappearTicks > 0 && soundOn == 1) {
					try {
						Class.forName("com.nokia.mid.sound.Sound");
						SoundPlayer.playTone(volume, 40);
					} catch (Exception ex) {
					}
				}

				if (playSuccess > 0 && soundOn == 1) {
					try {
						Class.forName("com.nokia.mid.sound.Sound");
						SoundPlayer.playTone(volume, 30);

					} catch (Exception ex) {
					}
				}

				// Cleared every tick so the landing tone plays once.
				playSuccess = 0;
				long elapsed = System.currentTimeMillis() - start;

				// Ticks are paced to 100 ms by waiting out the rest on this object's monitor,
				// which wait requires; a slower tick only yields.
				if (elapsed < 100) {
					synchronized (this) {
						wait(100 - elapsed);
					}
				} else {
					Thread.yield();
				}

			}

		} catch (InterruptedException ex) {
		}

	}
}
