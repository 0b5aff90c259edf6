/*
 * Checks the splash sequence and the main menu by watching GameCanvas fields while GameDriver
 * delivers keys on the display's event thread. One game is started for the whole class, so the
 * tests share one canvas; each waits for the main menu first and sets menuCursor directly rather
 * than stepping to it. The tests expect the main menu at screenState 1 with subState 0, and
 * subStates 2, 3 and 4 for the no-save message, help and about.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1, 2, 4 (no save) and 5: the start and the main menu. */
public class MenuTest {
    private static GameDriver game;
    private static GameCanvas canvas;
    /**
     * One flag per splash state, set once that state is seen while polling; the flags show only
     * that each state appeared, not in which order.
     */
    private static boolean[] seen = new boolean[3];

    @BeforeClass
    public static void startGame() {
        game = GameDriver.start();
        canvas = game.canvas;
        // Records the splash's steps on the way: logo1, logo2, then the name screen.
        GameDriver.waitFor("the main menu", () -> {
            // Folds both fields into one number: screenState 1 with subState 0 gives 10, the main
            // menu; 0, 1 and 9 are screenState 0 with subState 0, 1 or 9.
            int state = canvas.screenState * 10 + canvas.subState;
            // The condition is polled every few milliseconds while the states pass, so |= keeps a
            // flag set after its state has gone.
            seen[0] |= state == 0;
            seen[1] |= state == 1;
            seen[2] |= state == 9;
            return state == 10;
        });
    }

    @Test
    public void startShowsLogosNameScreenThenMenu() {
        assertTrue(seen[0] && seen[1] && seen[2]);
        assertEquals(5, canvas.mainMenuItems.length);
    }

    @Test
    public void cursorMovesAndWrapsBothWays() {
        game.waitForMenu();
        canvas.menuCursor = 0;
        game.tap(GameDriver.UP);
        // UP from the first item wraps to index 4, the last of the five items.
        assertEquals(4, canvas.menuCursor);
        game.tap(GameDriver.DOWN);
        assertEquals(0, canvas.menuCursor);
        game.tap(GameDriver.DOWN);
        assertEquals(1, canvas.menuCursor);
    }

    @Test
    public void helpPagesForwardBackAndReturns() {
        game.waitForMenu();
        canvas.menuCursor = 2;
        game.tap(GameDriver.KEY_5);
        assertEquals(3, canvas.subState);
        game.tap(GameDriver.SOFT_LEFT);
        // The left soft key pages forward from page 0 to page 1.
        assertEquals(1, canvas.textPageIndex);
        // The help text has two pages: paging past the last stays on it.
        game.tap(GameDriver.DOWN);
        assertEquals(1, canvas.textPageIndex);
        game.tap(GameDriver.UP);
        assertEquals(0, canvas.textPageIndex);
        // Key 5 also pages forward, as the left soft key did.
        game.tap(GameDriver.KEY_5);
        assertEquals(1, canvas.textPageIndex);
        game.tap(GameDriver.SOFT_RIGHT);
        assertEquals(0, canvas.subState);
        // Leaving help resets the page, so the next text screen opens on page 0.
        assertEquals(0, canvas.textPageIndex);
    }

    @Test
    public void aboutShowsOnePageAndReturns() {
        game.waitForMenu();
        canvas.menuCursor = 3;
        game.tap(GameDriver.SELECT);
        assertEquals(4, canvas.subState);
        game.tap(GameDriver.SOFT_LEFT);
        // About has a single page, so paging forward leaves the index at 0.
        assertEquals(0, canvas.textPageIndex);
        game.tap(GameDriver.SOFT_RIGHT);
        assertEquals(1, canvas.screenState);
        assertEquals(0, canvas.subState);
    }

    @Test
    public void continueWithoutSaveShowsMessageUntilRightSoftKey() {
        game.waitForMenu();
        canvas.menuCursor = 1;
        game.tap(GameDriver.SOFT_LEFT);
        // Gives the game frames to try the load; the host's record store is kept in memory, so
        // nothing has been saved here.
        game.frames(3);
        assertEquals(1, canvas.screenState);
        assertEquals(2, canvas.subState);
        assertEquals(0, canvas.saveStatus);
        game.tap(GameDriver.SOFT_RIGHT);
        assertEquals(1, canvas.screenState);
        assertEquals(0, canvas.subState);
    }
}
