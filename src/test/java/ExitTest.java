import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 6: the exit item ends the game loop and the host destroys the MIDlet. */
public class ExitTest {
    @Test
    public void exitEndsLoopAndDestroysMidlet() {
        final GameDriver game = GameDriver.start();
        game.waitForMenu();
        // Item 4, the last of the five main menu items, is the exit.
        game.canvas.menuCursor = 4;
        game.press(GameDriver.KEY_5);
        // The host shows its launcher once the MIDlet is gone, which marks the end of the exit.
        GameDriver.waitFor("the host's launcher in place of the game", () -> MIDletBridge.getMIDletContext().isLauncher());
        assertFalse(GameCanvas.running);
        assertTrue(MIDletBridge.getMIDletContext().getMIDlet() != HellAres.instance);
    }
}
