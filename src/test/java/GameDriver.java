import static org.junit.Assert.fail;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * Starts the game as the phone does, headless, and drives it through the canvas's own key
 * methods. Waits poll the game's frames with a generous limit, so a slow machine only waits
 * longer.
 */
public class GameDriver {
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
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--device",
            "org/microemu/device/large/device.xml", "HellAres"});
        final Displayable[] shown = new Displayable[1];
        waitFor("the game canvas on the display", new Condition() {
            public boolean holds() {
                if (HellAres.instance == null) {
                    return false;
                }
                shown[0] = Display.getDisplay(HellAres.instance).getCurrent();
                return shown[0] instanceof GameCanvas;
            }
        });
        return new GameDriver((GameCanvas) shown[0]);
    }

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
            final long last = canvas.lastFrameTime;
            waitFor("a frame", new Condition() {
                public boolean holds() {
                    return canvas.lastFrameTime != last;
                }
            });
        }
    }

    /** Holds a key until the condition holds, then lets it go. */
    public void hold(int key, String what, Condition until) {
        canvas.keyPressed(key);
        waitFor(what, until);
        canvas.keyReleased(key);
        frames(1);
    }

    /** Holds a key for two frames, so the game reads it once. */
    public void tap(int key) {
        canvas.keyPressed(key);
        frames(2);
        canvas.keyReleased(key);
        frames(1);
    }

    public void waitForMenu() {
        waitFor("the main menu", new Condition() {
            public boolean holds() {
                return canvas.screenState == 1 && canvas.subState == 0;
            }
        });
    }
}
