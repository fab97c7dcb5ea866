/*
 * Boots PikachuMidlet inside MicroEmulator's headless runner, sends key codes through its
 * DisplayAccess, and checks which screen is current and the private state behind it. Reflection
 * helpers read and write private fields of PikachuCanvas, EffectCanvas, MenuCanvas and GameBoard,
 * so renaming those fields breaks these tests. Most tests start a game through newGame, overwrite
 * the board with a known layout such as pairedBoard, and then pick cells with select and match.
 * Timing rests on waits: press sleeps 300 ms and waitFor polls for up to about 10 seconds.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts PikachuMidlet in MicroEmulator for each test and drives it with MicroEmulator's key codes.
public class PikachuMidletTest {
    /**
     * Raw emulator codes: KeyMapper turns -6, -7 and 35 into -201, -202 and 211, and MenuCanvas
     * reads UP, DOWN and FIRE through getGameAction.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, POUND = 35;
    PikachuMidlet midlet;
    DisplayAccess display;

    @Before
    public void start() throws Exception {
        // The previous test's MIDlet stays current until the new one replaces it, so the wait
        // compares against it to avoid picking up a stale instance.
        Object old = MIDletBridge.getCurrentMIDlet();
        // The system class loader makes the MIDlet's classes the same ones this class was compiled
        // against, which the cast to PikachuMidlet needs.
        Headless.main(new String[] { "--appclassloader", "system", "PikachuMidlet" });
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != old && MIDletBridge.getCurrentMIDlet() instanceof PikachuMidlet);
        midlet = (PikachuMidlet) MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // startApp shows fmMain, and each test begins only once that screen is current.
        waitFor(() -> display.getCurrent() == midlet.fmMain);
    }

    @After
    public void stop() {
        // Shuts down any game and cancels both canvas timers so their threads do not carry over
        // into the next test.
        midlet.destroyApp(true);
    }

    void press(int key) throws InterruptedException {
        // Both press and release are sent, so each call is one full key stroke.
        display.keyPressed(key);
        display.keyReleased(key);
        // The game loop reads the latched key state once every 100 ms or so.
        Thread.sleep(300);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms up to 200 times, about 10 seconds, then asserts, so a condition that
        // never holds fails the test instead of hanging it.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    static Object get(Object o, String name) throws Exception {
        // getDeclaredField searches only the object's own class, so the field must be declared on
        // the concrete class, not inherited.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    static int getInt(Object o, String name) throws Exception {
        return (Integer) get(o, name);
    }

    // Pixels of the given colour in a game canvas's off-screen buffer, the picture that it shows.
    static int pixels(GameCanvas canvas, int rgb) throws Exception {
        // Looked up on GameCanvas itself, since getDeclaredField on the subclass would not find a
        // superclass field.
        Field f = GameCanvas.class.getDeclaredField("offscreenBuffer");
        f.setAccessible(true);
        Image buffer = (Image) f.get(canvas);
        int[] data = new int[buffer.getWidth() * buffer.getHeight()];
        buffer.getRGB(data, 0, buffer.getWidth(), 0, 0, buffer.getWidth(), buffer.getHeight());
        int count = 0;
        for (int pixel : data)
            if ((pixel & 0xffffff) == rgb)
                count++;
        return count;
    }

    // From the main screen: a key opens the menu, FIRE on its first entry starts a game.
    PikachuCanvas newGame() throws Exception {
        press(FIRE);
        assertSame(midlet.getMenu(), display.getCurrent());
        press(FIRE);
        // Returns only once the game canvas is current and its intro is over, so every caller
        // starts from the same state.
        waitFor(() -> display.getCurrent() instanceof PikachuCanvas && !PikachuCanvas.isShowingIntro(midlet.game));
        return midlet.game;
    }

    // A full board of horizontally adjacent pairs: (r, 1) and (r, 2) match, and so on.
    static int[][] pairedBoard(PikachuCanvas game) throws Exception {
        int[][] board = (int[][]) get(game, "board");
        for (int r = 1; r < 9; r++)
            for (int c = 1; c < 11; c++)
                board[r][c] = ((r - 1) * 10 + c - 1) / 2 % 20;
        return board;
    }

    static int[][] copy(int[][] board) {
        // Each row is cloned separately; cloning only the outer array would share the rows with
        // the live board.
        int[][] result = new int[10][];
        for (int r = 0; r < 10; r++)
            result[r] = board[r].clone();
        return result;
    }

    void select(PikachuCanvas game, int row, int col) throws Exception {
        set(game, "cursorRow", row);
        set(game, "cursorCol", col);
        // The cursor fields are set directly, so FIRE acts on that cell without any arrow
        // movement.
        press(FIRE);
    }

    void match(PikachuCanvas game, int r1, int c1, int r2, int c2) throws Exception {
        set(game, "hasSelection", false);
        // Clearing hasSelection first makes the first pick start a fresh selection, whatever
        // earlier presses left behind.
        select(game, r1, c1);
        select(game, r2, c2);
    }

    @Test
    public void startShowsTheAnimatedMainScreenAndAKeyOpensTheMenu() throws Exception {
        EffectCanvas main = midlet.fmMain;
        assertTrue(main.running);
        int[] shade = main.shadeA;
        // Detects AnimationTicker assigning a new array by reference; a change made inside the
        // same array would not count.
        waitFor(() -> main.shadeA != shade);
        press(LEFT);
        assertSame(midlet.getMenu(), display.getCurrent());
        // hideNotify clears running once the menu replaces the main screen.
        assertFalse(main.running);
    }

    @Test
    public void menuMovesItsAnimatedSelection() throws Exception {
        press(FIRE);
        MenuCanvas menu = midlet.getMenu();
        int count = menu.glowStep;
        waitFor(() -> menu.glowStep != count);
        press(DOWN);
        press(DOWN);
        // Two DOWN steps from 0 give 2; three UP steps then go 1, 0 and wrap to 4.
        assertEquals(2, getInt(menu, "selected"));
        press(UP);
        press(UP);
        press(UP);
        assertEquals(4, getInt(menu, "selected"));
    }

    @Test
    public void newGameBuildsTheBoardAndStartsTheTime() throws Exception {
        PikachuCanvas game = newGame();
        assertTrue(PikachuCanvas.isSoundEnabled(game));
        int[][] board = (int[][]) get(game, "board");
        // Index 21 is the empty marker; since 20 types times 4 plus 40 empty cells make all 120
        // cells, no cell is left for type 20.
        int[] counts = new int[22];
        for (int r = 0; r < 10; r++)
            for (int c = 0; c < 12; c++)
                counts[board[r][c]]++;
        for (int type = 0; type < 20; type++)
            assertEquals(4, counts[type]);
        // The 40 empty cells are the border: 2 rows of 12 plus 2 columns of 8.
        assertEquals(40, counts[21]);
        assertEquals(80, getInt(game, "tilesLeft"));
        // The HUD's bar is on screen.
        assertTrue(pixels(game, 0x64b400) > 100);
        int ticks = game.elapsedTicks;
        // The time must advance by more than five ticks within waitFor's limit.
        waitFor(() -> game.elapsedTicks > ticks + 5);
    }

    @Test
    public void directionsMoveAndWrapTheCursorAndFireSelects() throws Exception {
        PikachuCanvas game = newGame();
        press(LEFT);
        assertEquals(4, getInt(game, "cursorCol"));
        press(UP);
        press(UP);
        press(UP);
        press(UP);
        // Four UP presses wrap the row within 1 to 8 and end on 8; one DOWN from 8 wraps back to
        // 1.
        assertEquals(8, getInt(game, "cursorRow"));
        press(DOWN);
        assertEquals(1, getInt(game, "cursorRow"));
        set(game, "cursorCol", 10);
        press(RIGHT);
        // RIGHT from column 10 wraps to column 1.
        assertEquals(1, getInt(game, "cursorCol"));

        int[][] board = pairedBoard(game);
        // The cursor is at (1,1) here, so FIRE, RIGHT, FIRE picks the pair (1,1) and (1,2), which
        // gives 20 points and removes two of the 80 tiles.
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        assertEquals(21, board[1][1]);
        assertEquals(21, board[1][2]);
        assertEquals(20, getInt(game, "score"));
        assertEquals(78, getInt(game, "tilesLeft"));
    }

    @Test
    public void unequalOrUnconnectedTilesMoveTheSelection() throws Exception {
        PikachuCanvas game = newGame();
        int[][] board = pairedBoard(game);
        match(game, 1, 2, 1, 3);
        // (1,2) has type 0 and (1,3) has type 1, so the second pick replaces the selection instead
        // of matching.
        assertEquals(3, getInt(game, "selectedCol"));
        // Equal tiles at (2, 3) and (4, 3) are walled in by other tiles.
        board[4][3] = board[2][3];
        match(game, 2, 3, 4, 3);
        assertEquals(4, getInt(game, "selectedRow"));
        assertEquals(0, getInt(game, "score"));
    }

    @Test
    public void canConnectAllowsPathsOfAtMostTwoTurns() throws Exception {
        PikachuCanvas game = newGame();
        int[][] board = (int[][]) get(game, "board");
        for (int r = 1; r < 9; r++)
            for (int c = 1; c < 11; c++)
                board[r][c] = 5;
        // canConnect is private, so it is called by reflection with the row and column of each
        // end.
        Method canConnect = PikachuCanvas.class.getDeclaredMethod("canConnect", int.class, int.class, int.class, int.class);
        canConnect.setAccessible(true);
        board[2][3] = board[2][4] = 21;
        // A straight line along row 2 through the two emptied cells.
        assertEquals(true, canConnect.invoke(game, 2, 2, 2, 5));
        // Only (2,3) and (2,4) are empty, so no path of two turns or fewer reaches (4,4).
        assertEquals(false, canConnect.invoke(game, 2, 2, 4, 4));
        board[3][4] = 21;
        // Emptying (3,4) opens a path right along row 2 to column 4 and then down: one turn.
        assertEquals(true, canConnect.invoke(game, 2, 2, 4, 4));
        // Round the empty border: up, across, down.
        assertEquals(true, canConnect.invoke(game, 1, 3, 1, 7));
        // Right, down, right, down is three turns.
        board[2][4] = 5;
        board[3][3] = 21;
        board[4][4] = 5;
        board[4][5] = 21;
        assertEquals(false, canConnect.invoke(game, 2, 2, 4, 5));
        board[2][3] = 5;
        // (2,2) now has no empty neighbour, so no path can leave it.
        assertEquals(false, canConnect.invoke(game, 2, 2, 2, 5));
    }

    @Test
    public void levelRulesMoveTheBoardAfterAMatch() throws Exception {
        PikachuCanvas game = newGame();
        // Each pass rebuilds the paired board and sets the level, the seed and tilesLeft, so only
        // that level's rule decides the result.
        for (int level = 2; level <= 9; level++) {
            int[][] board = pairedBoard(game);
            int[][] old = copy(board);
            set(game, "level", level);
            // With this seed, nextInt(25) + 1 would give 21, the empty marker.
            set(game, "random", new java.util.Random(55));
            set(game, "tilesLeft", 60);
            // (4,3) and (4,4) are cells 32 and 33, and both halve to type 16, so they match.
            match(game, 4, 3, 4, 4);
            switch (level) {
            case 2:
                // Levels 2 to 7 each check the cells their rule moves against the copy taken
                // before the match.
                assertEquals(21, board[1][3]);
                assertEquals(old[3][3], board[4][3]);
                assertEquals(old[1][4], board[2][4]);
                break;
            case 3:
                assertEquals(21, board[8][3]);
                assertEquals(old[5][4], board[4][4]);
                break;
            case 4:
                assertEquals(21, board[4][1]);
                assertEquals(21, board[4][2]);
                assertEquals(old[4][2], board[4][4]);
                assertEquals(old[4][1], board[4][3]);
                break;
            case 5:
                assertEquals(21, board[4][9]);
                assertEquals(21, board[4][10]);
                assertEquals(old[4][5], board[4][3]);
                assertEquals(old[4][6], board[4][4]);
                break;
            case 6:
                assertEquals(21, board[5][3]);
                assertEquals(old[5][3], board[4][3]);
                assertEquals(old[1][1], board[8][1]);
                break;
            case 7:
                assertEquals(21, board[4][8]);
                assertEquals(old[4][8], board[4][3]);
                assertEquals(old[1][1], board[1][10]);
                break;
            case 8:
                int[] before = new int[22], after = new int[22];
                boolean moved = false;
                for (int r = 1; r < 9; r++)
                    for (int c = 1; c < 11; c++) {
                        // The matched pair is counted as empty, so after the rearrangement the
                        // per-type counts must equal the old board's counts.
                        before[r == 4 && (c == 3 || c == 4) ? 21 : old[r][c]]++;
                        after[board[r][c]]++;
                        moved |= board[r][c] != old[r][c];
                    }
                assertArrayEquals(before, after);
                assertEquals(21, board[4][3]);
                assertTrue(moved);
                break;
            case 9:
                // The two emptied cells are the only empty ones, so the added pair lands there.
                assertEquals(board[4][3], board[4][4]);
                // A value below 20 is a real tile type, not the empty marker.
                assertTrue(board[4][3] < 20);
                // The match removes two tiles and the added pair restores two, leaving 60.
                assertEquals(60, getInt(game, "tilesLeft"));
                break;
            }
        }
    }

    @Test
    public void aBoardWithNoMoveIsShuffled() throws Exception {
        PikachuCanvas game = newGame();
        int[][] board = (int[][]) get(game, "board");
        for (int r = 1; r < 9; r++)
            for (int c = 1; c < 11; c++)
                board[r][c] = 21;
        // (1,1) and (1,2) are the only connectable pair, so after they are matched no move is left
        // among the four remaining tiles.
        board[1][1] = board[1][2] = 0;
        // Equal tiles on the diagonals of a 2x2 block cannot connect.
        board[4][5] = board[5][6] = 1;
        board[4][6] = board[5][5] = 2;
        set(game, "tilesLeft", 6);
        match(game, 1, 1, 1, 2);
        assertNotEquals(board[4][5], board[5][6]);
        // The same four tiles remain after the shuffle: 1 + 1 + 2 + 2 = 6.
        assertEquals(6, board[4][5] + board[4][6] + board[5][5] + board[5][6]);
    }

    @Test
    public void clearingTheBoardAddsTheTimeAndStartsTheNextLevel() throws Exception {
        PikachuCanvas game = newGame();
        pairedBoard(game);
        set(game, "tilesLeft", 2);
        game.elapsedTicks = 1000;
        // Kept so its cancellation can be checked after the level changes.
        Timer old = (Timer) get(game, "timer");
        match(game, 1, 1, 1, 2);
        // The reflective read throws a checked exception, which BooleanSupplier cannot, so it is
        // wrapped in an AssertionError.
        waitFor(() -> {
            try {
                return getInt(game, "level") == 2;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        int score = getInt(game, "score");
        // Accepts above 2010 and up to 2020: the 20 points for the match plus a time bonus a
        // little under 2000.
        assertTrue(score <= 20 + 2000 && score > 20 + 1990);
        assertEquals(11, getInt(game, "hintCount"));
        assertEquals(80, getInt(game, "tilesLeft"));
        // The old level's timer is cancelled, so its thread ends.
        assertThrows(IllegalStateException.class, () -> old.schedule(new TimerTask() {
            public void run() {
            }
        }, 1000));
    }

    @Test
    public void hintShowsAConnectablePairTenTimesAGame() throws Exception {
        PikachuCanvas game = newGame();
        int[][] board = (int[][]) get(game, "board");
        press(LEFT_SOFT);
        assertEquals(true, get(game, "showHints"));
        int r1 = getInt(game, "scanRow"), c1 = getInt(game, "scanCol");
        int r2 = getInt(game, "pairRow"), c2 = getInt(game, "pairCol");
        // The hinted pair is two distinct cells of the same type.
        assertEquals(board[r1][c1], board[r2][c2]);
        assertTrue(r1 != r2 || c1 != c2);
        for (int i = 0; i < 10; i++)
            press(LEFT_SOFT);
        // After eleven presses in all, hintCount stands at zero.
        assertEquals(0, getInt(game, "hintCount"));
    }

    @Test
    public void poundPausesAndResumesTheTime() throws Exception {
        PikachuCanvas game = newGame();
        press(POUND);
        assertTrue(PikachuCanvas.isPaused(game));
        int ticks = game.elapsedTicks;
        Thread.sleep(500);
        // While paused, 500 ms pass with elapsedTicks unchanged; a second POUND must make it rise
        // again.
        assertEquals(ticks, game.elapsedTicks);
        press(POUND);
        waitFor(() -> game.elapsedTicks > ticks + 2);
    }

    @Test
    public void rightSoftKeyStopsTheTimeAndShowsTheMenu() throws Exception {
        PikachuCanvas game = newGame();
        press(RIGHT_SOFT);
        assertSame(midlet.getMenu(), display.getCurrent());
        int ticks = game.elapsedTicks;
        Thread.sleep(500);
        // The time must stand still for 500 ms while the menu is shown.
        assertEquals(ticks, game.elapsedTicks);
    }

    @Test
    public void timeUpShowsTheFinalScoreOnTheMainScreen() throws Exception {
        PikachuCanvas game = newGame();
        set(game, "score", 140);
        // With score 140 and elapsedTicks set to 3001, the game loop ends the round by itself; the
        // main screen then holds 140 and gameOver has set waveDir to 1.
        game.elapsedTicks = 3001;
        waitFor(() -> display.getCurrent() == midlet.fmMain);
        assertEquals(140, getInt(midlet.fmMain, "score"));
        assertEquals(1, midlet.fmMain.waveDir);
    }

    @Test
    public void soundIsPlayedOnAMatchAndSwitchedInTheMenu() throws Exception {
        PikachuCanvas game = newGame();
        pairedBoard(game);
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        // stderr is captured during the match so that a logged failure to create the player can be
        // detected.
        System.setErr(new PrintStream(err, true));
        try {
            match(game, 1, 1, 1, 2);
        } finally {
            System.setErr(stderr);
        }
        assertEquals(20, getInt(game, "score"));
        // With no sound device the player cannot open a line; the failure is caught and logged.
        assertTrue(PikachuCanvas.getWinPlayer(game) != null || err.toString().contains("createPlayer"));
        press(RIGHT_SOFT);
        // With New game still selected, two DOWNs reach the sound entry; after the toggle, two UPs
        // return to New game.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertFalse(midlet.soundEnabled);
        press(UP);
        press(UP);
        press(FIRE);
        assertFalse(PikachuCanvas.isSoundEnabled(midlet.game));
        // The game was started fresh, so it is still in its intro.
        assertTrue(PikachuCanvas.isShowingIntro(midlet.game));
    }

    @Test
    public void guideStepsThroughItsLevelsAndReturnsToTheMenu() throws Exception {
        press(FIRE);
        // Three DOWNs reach the language entry, and FIRE switches from 1 to 0 (English); two UPs
        // then reach the guide.
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(0, midlet.lang);
        press(UP);
        press(UP);
        press(FIRE);
        assertTrue(display.getCurrent() instanceof GameBoard);
        GameBoard guide = (GameBoard) display.getCurrent();
        // The guide takes the language current when it is opened.
        assertEquals(0, getInt(guide, "lang"));
        // The illustrated board is on screen.
        assertTrue(pixels(guide, 0x33cccc) > 100);
        press(LEFT_SOFT);
        press(LEFT_SOFT);
        assertEquals(3, getInt(guide, "level"));
        press(RIGHT_SOFT);
        assertSame(midlet.getMenu(), display.getCurrent());
    }

    @Test
    public void exitEndsTheMidletAndTheGame() throws Exception {
        // Threads alive before the game are recorded so that the new PlayerThread can be told
        // apart from any left over by earlier tests.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        PikachuCanvas canvas = newGame();
        Thread game = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof PlayerThread && !before.contains(t)).findFirst().get();
        press(RIGHT_SOFT);
        // From New game, UP wraps to Exit, and FIRE runs destroyApp and notifyDestroyed.
        press(UP);
        press(FIRE);
        assertEquals(true, get(canvas, "stopped"));
        assertNull(get(canvas, "timer"));
        // The canvas must be stopped with its timer dropped, and its PlayerThread must end.
        waitFor(() -> !game.isAlive());
    }
}
