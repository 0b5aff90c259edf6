import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * Starts the game as the phone does, headless, and drives it through the canvas's own key
 * methods. Waits poll the game's frames with a generous limit, so a slow machine only waits
 * longer.
 */
public class GameDriver {
    /**
     * Digits use their MIDP key codes, which equal their characters ('0' is 48). The negative
     * codes are the arrows, select and soft keys.
     */
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int SELECT = -5;
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    public static final int KEY_0 = 48;
    public static final int KEY_3 = 51;
    public static final int KEY_5 = 53;
    public static final int KEY_9 = 57;

    /**
     * Every wait shares this limit. A timeout fails the test instead of hanging it.
     */
    private static final long LIMIT_MS = 30000L;

    public interface Condition {
        boolean holds();
    }

    public final GameCanvas canvas;

    private GameDriver(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /** Starts the MIDlet HellAres in the headless host and waits for its canvas. */
    public static GameDriver start() {
        // The system class loader keeps the game's statics the same ones the test reads. Records
        // are kept in memory, not on disk.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--device",
            "org/microemu/device/large/device.xml", "HellAres"});
        // A one-slot array lets the lambda hand out the displayable it checked, so the cast uses
        // that same value.
        final Displayable[] shown = new Displayable[1];
        waitFor("the game canvas on the display", () -> HellAres.instance != null
            && (shown[0] = Display.getDisplay(HellAres.instance).getCurrent()) instanceof GameCanvas);
        return new GameDriver((GameCanvas) shown[0]);
    }

    /**
     * The condition is checked before the deadline, so one that already holds returns at once. It
     * polls every 5 ms.
     */
    public static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + LIMIT_MS;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits until the game loop has run n more frames. */
    public void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Each pass waits for lastFrameTime to differ from its value at the start of that
            // pass.
            final long last = canvas.lastFrameTime;
            waitFor("a frame", () -> canvas.lastFrameTime != last);
        }
    }

    /**
     * Calls the canvas's key method on the display's event thread, as the host delivers keys,
     * so that a press never lands in the middle of a frame. Waits until it has run.
     */
    private void onEventThread(Runnable call) {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs the call on the event thread, after events already queued.
        Display.getDisplay(HellAres.instance).callSerially(() -> {
            call.run();
            done.countDown();
        });
        // Polling the latch gives the same limit as other waits instead of blocking forever.
        waitFor("the key event", () -> done.getCount() == 0);
    }

    public void press(int key) {
        onEventThread(() -> canvas.keyPressed(key));
    }

    public void release(int key) {
        onEventThread(() -> canvas.keyReleased(key));
    }

    /** Holds a key until the condition holds, then lets it go. */
    public void hold(int key, String what, Condition until) {
        // The release and one more frame let the game see the key go up before the next step.
        press(key);
        waitFor(what, until);
        release(key);
        frames(1);
    }

    /** Holds a key for two frames, so the game reads it once. */
    public void tap(int key) {
        // Two frames make sure at least one whole frame sees the key down. The last frame lets the
        // release register.
        press(key);
        frames(2);
        release(key);
        frames(1);
    }

    /** Double taps a direction and keeps holding it, which makes the hero run. */
    public void run(int key) {
        // Only one frame separates the two presses. The key then stays down until the caller
        // releases it.
        press(key);
        frames(1);
        release(key);
        press(key);
    }

    /** From play: the pause menu's save and return to the main menu. */
    public void saveAndQuit() {
        tap(SOFT_RIGHT);
        tap(DOWN);
        tap(SELECT);
        waitForMenu();
    }

    /** From the main menu: continue the saved game. */
    public void continueGame() {
        // Item 1 of the main menu is continue.
        canvas.menuCursor = 1;
        tap(SELECT);
        waitForPlay();
    }

    public void waitForMenu() {
        // subState 0 is the bare main menu. Help (3), about (4) and the no-save message (2) sit
        // over it.
        waitFor("the main menu", () -> canvas.screenState == 1 && canvas.subState == 0);
    }

    /** Puts the game back on its main menu, as a state reached quickly. */
    public void toMenu() {
        // A frame already running can overwrite these writes, so they are set again, up to ten
        // times, until they stick.
        for (int i = 0; i < 10 && !(canvas.screenState == 1 && canvas.subState == 0); i++) {
            canvas.screenState = 1;
            canvas.subState = 0;
            frames(2);
        }
        waitForMenu();
    }

    /**
     * Starts a new game from the main menu and skips the opening text. Waits for the stage's
     * first frames, which spawn the foes in view, so a test can clear them.
     */
    public void newGame() {
        toMenu();
        canvas.menuCursor = 0;
        tap(KEY_5);
        // screenState 5 is the opening text, which the right soft key skips.
        waitFor("the opening text", () -> canvas.screenState == 5 && canvas.subState == 0);
        tap(SOFT_RIGHT);
        waitForPlay();
        frames(2);
    }

    public void waitForPlay() {
        // subState 0 is play with no pause menu (1), skill panel (2) or dialog (3) over it.
        waitFor("play", () -> canvas.screenState == 2 && canvas.subState == 0);
    }

    public void clearFoes() {
        // Every field is zeroed, not just field 0, so no old type or position is left in a freed
        // slot.
        for (int i = 0; i < canvas.enemyData.length; i++) {
            for (int j = 0; j < canvas.enemyData[i].length; j++) {
                canvas.enemyData[i][j] = 0;
            }
        }
    }

    /** Puts a foe of the given type in a slot, as spawnEnemy does, at a screen position. */
    public void placeFoe(int slot, int type, int x, int y, int hp) {
        // Field 0 is written last, so a slot turns active only after its type, position and hp are
        // in.
        short[] foe = canvas.enemyData[slot];
        foe[1] = (short) type;
        foe[2] = (short) x;
        foe[3] = (short) y;
        foe[4] = (short) hp;
        foe[7] = 1;
        foe[0] = 1;
    }

    /** The first active slot that holds a foe or villager of the type, or -1. */
    public int findFoe(int type) {
        for (int i = 0; i < canvas.enemyData.length; i++) {
            if (canvas.enemyData[i][0] == 1 && canvas.enemyData[i][1] == type) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Goes to a stage through the current map's exit in its bottom right corner: the stage is
     * set one lower, then the camera and the hero are placed on the exit.
     */
    public void exitTo(final int stage) {
        // Every stage gets the same camera and hero place, so each map's exit must sit at that
        // spot.
        canvas.stage = (short) (stage - 1);
        canvas.cameraY = 160;
        canvas.cameraX = 230;
        canvas.heroX = 186;
        canvas.heroY = 240;
        // Waiting for the stage number and then for play covers the load and anything shown on
        // arrival.
        waitFor("stage " + stage, () -> canvas.stage == stage);
        waitForPlay();
        frames(2);
    }

    /**
     * Attacks a foe from just above it, facing down, so that the bullet runs into it. It waits
     * for the hero to stand first: a key 5 in the middle of an attack only counts in its chain
     * window.
     */
    public void attackFrom(int slot) {
        waitFor("the hero standing", () -> canvas.heroState == 0);
        canvas.facingDir = 0;
        // +5 across and -15 up put the hero just above the foe. facingDir 0 faces down.
        canvas.heroX = canvas.enemyData[slot][2] + 5;
        canvas.heroY = canvas.enemyData[slot][3] - 15;
        tap(KEY_5);
        // The extra frames give the bullet time to reach the foe.
        frames(3);
    }
}
