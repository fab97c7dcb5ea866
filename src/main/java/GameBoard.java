/*
 * Draws a 3x3 puzzle board of sprite tiles, centred on a full-screen game canvas, with a bottom
 * label row showing a next label and "Menu". The constructor sizes cells from the screen width,
 * centres the grid, draws the labels and loads level 1. loadLevel fills the inner cells of the 5x5
 * board, sets two highlighted cells and draws the board plus marker bars joining cells. keyPressed
 * maps keys through KeyMapper to either advance a level or return to the midlet's menu. All
 * drawing goes through one off-screen Graphics, which keyPressed pushes to the screen with
 * flushGraphics.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class GameBoard extends GameCanvas {
	private PikachuSprites spriteFactory = new PikachuSprites();
	private Graphics g;
	/**
	 * Only indices 1 to 3 are filled and drawn; each value picks a sprite frame.
	 */
	private int[][] board = new int[5][5];
	private Sprite sprite;
	private int level = 1;
	/**
	 * First of the two cells painted pink in drawBoard, as a 1-based row and column.
	 */
	private int row1, col1;
	private int row2, col2;
	/**
	 * Top-left pixel of the grid; cell (r, c) starts at beginxPixel + (c-1)*w, beginyPixel +
	 * (r-1)*h.
	 */
	private int beginxPixel, beginyPixel;
	/**
	 * Cell height and width in pixels; h is also the height of the bottom label row.
	 */
	private int h, w;
	private PikachuMidlet midlet;
	private int lang = 1;

	public GameBoard(PikachuMidlet midlet, int lang) {
		super(true);
		this.setFullScreenMode(true);
		// Full-screen mode gives the canvas a new off-screen buffer, so its Graphics is taken after.
		g = getGraphics();
		this.lang = lang;
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());

		// For example, width 176 falls in the middle band and gives 16 by 20 pixel cells.
		if (getWidth() >= 240) {
			h = 30;
			w = 24;
		} else if (getWidth() >= 160) {
			h = 20;
			w = 16;
		} else {
			h = 15;
			w = 12;
		}

		// Centres the 3x3 grid: rows go down from beginyPixel and columns right from
		// beginxPixel, e.g. width 240 with w 24 gives beginxPixel (240 - 72) / 2 = 84.
		beginyPixel = (getHeight() - h * 3) / 2;
		beginxPixel = (getWidth() - w * 3) / 2;
		this.midlet = midlet;

		if (getWidth() >= 240) {
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
					Font.SIZE_MEDIUM));
		} else {
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
					Font.SIZE_SMALL));
		}

		g.setColor(0xff, 0, 0);

		// A lang of 0 shows "Next"; any other value shows "Tiếp".
		if (lang == 0) {
			g.drawString("Next", 10, this.getHeight() - h, Graphics.TOP
					| Graphics.LEFT);
		} else {
			g.drawString("Tiếp", 10, this.getHeight() - h, Graphics.TOP
					| Graphics.LEFT);
		}
		// Both labels sit at y = height - h, inside the bottom strip that loadLevel does not
		// clear.
		g.drawString("Menu", this.getWidth() - 10, this.getHeight() - h,
				Graphics.TOP | Graphics.RIGHT);
		loadLevel();
	}

	/**
	 * Levels 1 to 5 each set all nine inner cells, the two highlighted cells and the marker bars;
	 * any other level matches no case, so only the clear below runs.
	 */
	private void loadLevel() {
		g.setColor(0);
		g.fillRect(0, 0, this.getWidth(), this.getHeight() - h);

		switch (level) {
		case 1:
			board[1][1] = 1;
			board[1][2] = 2;
			board[1][3] = 21;

			board[2][1] = 3;
			board[2][2] = 21;
			board[2][3] = 3;

			board[3][1] = 4;
			board[3][2] = 5;
			board[3][3] = 6;

			row1 = 2;
			col1 = 1;
			row2 = 2;
			col2 = 3;
			drawBoard();
			// Horizontal bars from (2,1) to (2,2) and on to (2,3) join the two highlighted cells.
			drawMarker(2, 1, 2);
			drawMarker(2, 2, 2);
			break;
		case 2:
			board[1][1] = 1;
			board[1][2] = 2;
			board[1][3] = 8;

			board[2][1] = 1;
			board[2][2] = 9;
			board[2][3] = 3;

			board[3][1] = 4;
			board[3][2] = 5;
			board[3][3] = 6;

			row1 = 1;
			col1 = 1;
			row2 = 2;
			col2 = 1;
			drawBoard();
			drawMarker(1, 1, 2);
			break;

		case 3:
			board[1][1] = 5;
			board[1][2] = 6;
			board[1][3] = 1;
			board[2][1] = 2;
			board[2][2] = 3;
			board[2][3] = 10;
			board[3][1] = 10;
			board[3][2] = 21;
			board[3][3] = 21;

			row1 = 2;
			col1 = 3;
			row2 = 3;
			col2 = 1;
			drawBoard();
			drawMarker(2, 3, 3);
			drawMarker(3, 1, 3);
			drawMarker(3, 2, 3);
			break;
		case 4:
			board[1][1] = 2;
			board[1][2] = 6;
			board[1][3] = 2;
			board[2][1] = 3;
			board[2][2] = 5;
			board[2][3] = 4;
			board[3][1] = 10;
			board[3][2] = 14;
			board[3][3] = 11;

			row1 = 1;
			col1 = 1;
			row2 = 1;
			col2 = 3;
			drawBoard();
			// Row 0 lies above the grid, so these four bars route from cell (1,1) up, across the
			// top and down into (1,3).
			drawMarker(0, 1, 1);
			drawMarker(0, 1, 0);
			drawMarker(0, 2, 0);
			drawMarker(0, 3, 1);
			break;
		case 5:
			board[1][1] = 11;
			board[1][2] = 21;
			board[1][3] = 21;
			board[2][1] = 12;
			board[2][2] = 21;
			board[2][3] = 13;
			board[3][1] = 14;
			board[3][2] = 21;
			board[3][3] = 11;

			row1 = 1;
			col1 = 1;
			row2 = 3;
			col2 = 3;
			drawBoard();
			drawMarker(1, 1, 1);
			drawMarker(1, 2, 2);
			drawMarker(2, 2, 3);
			drawMarker(3, 2, 3);
			break;
		}
	}

	/**
	 * Paints in layers: the cyan grid, then the pink highlight cells, then each cell's sprite and
	 * outline, so later steps cover earlier ones.
	 */
	private void drawBoard() {
		g.setColor(0x33cccc);
		g.fillRect(beginxPixel, beginyPixel, 3 * w, 3 * h);
		g.setColor(0xff99ff);
		g.fillRect(beginxPixel + (col1 - 1) * w, beginyPixel + (row1 - 1) * h,
				w, h);
		g.fillRect(beginxPixel + (col2 - 1) * w, beginyPixel + (row2 - 1) * h,
				w, h);
		for (int i = 1; i < 4; i++)
			for (int j = 1; j < 4; j++) {
				// Any exception from getting or painting the sprite skips it; the outline or fill
				// below still runs for that cell.
				try {
					// Sprite size follows the same width bands as w and h.
					if (getWidth() >= 240) {
						sprite = spriteFactory.getPikachuSprite();
					} else if (getWidth() >= 160) {
						sprite = spriteFactory.getPikachu2Sprite();
					} else {
						sprite = spriteFactory.getPikachu3Sprite();
					}

					int frames[] = { board[i][j], board[i][j] };
					sprite.setFrameSequence(frames);
					sprite.setVisible(true);
					sprite.setPosition(beginxPixel + (j - 1) * w, beginyPixel
							+ (i - 1) * h);
					sprite.paint(g);
				} catch (Exception e) {
				}

				// values of 21 and above are empty cells
				if (board[i][j] < 21) {
					g.setColor(0xcccccc);
					g.drawRect(beginxPixel + (j - 1) * w, beginyPixel
							+ (i - 1) * h, w - 1, h - 1);
				} else {
					// The black fill hides the sprite and any pink highlight, leaving the empty
					// cell as a hole.
					g.setColor(0);
					g.fillRect(beginxPixel + (j - 1) * w, beginyPixel + (i - 1)
							* h, w, h);
				}
			}
		Runtime.getRuntime().gc();
	}

	protected final void keyPressed(int key) {
		// -201 and -202 are the mapped next and menu actions; other keys do nothing.
		switch (KeyMapper.getInstance().mapKey(key)) {
		case -201: // next level
			level += 1;
			// From level 6 the labels are drawn again; loadLevel then matches no case and only
			// clears the area above them.
			if (level >= 6) {
				if (getWidth() >= 240) {
					g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
							Font.SIZE_MEDIUM));
				} else {
					g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
							Font.SIZE_SMALL));
				}

				g.setColor(0xff, 0, 0);

				if (lang == 0) {
					g.drawString("Next", 10, this.getHeight() - h,
							Graphics.TOP | Graphics.LEFT);
				} else {
					g.drawString("Tiếp", 10, this.getHeight() - h,
							Graphics.TOP | Graphics.LEFT);
				}

				g.drawString("Menu", this.getWidth() - 10, this.getHeight() - h,
						Graphics.TOP | Graphics.RIGHT);
			}

			loadLevel();
			// Pushes the redrawn off-screen buffer to the display.
			flushGraphics(0, 0, getWidth(), getHeight());
			break;
		case -202: // back to the menu
			Runtime.getRuntime().gc();
			midlet.display.setCurrent(midlet.getMenu());
			break;
		}
	}

	/**
	 * Draws a bar from the centre of cell (row, col) to the centre of the neighbouring cell:
	 * rightward when row equals direction, otherwise downward. The bar is w/8 thick, and the w/16
	 * offsets centre it on that line and let it overlap both centres.
	 */
	private void drawMarker(int row, int col, int direction) {
		g.setColor(0xffffcc);

		if (row == direction) {
			// With w 24, h 30, row 2, col 1, the bar starts at x = 11 + beginxPixel and is 27
			// pixels long.
			g.fillRect(col * w - w / 2 - w / 16 + beginxPixel, row * h - h / 2
					+ beginyPixel - w / 16, w + w / 8, w / 8);
		} else {
			// In the vertical case, w 24 and h 30 give a bar 3 wide and 33 long, from the cell
			// centre down to the centre of the row below.
			g.fillRect(col * w - w / 2 + beginxPixel - w / 16, row * h - h / 2
					- w / 16 + beginyPixel, w / 8, h + w / 8);
		}
	}
}
