import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts. It shows the one GameCanvas, which runs the whole game on
 * its own thread, and ends when the canvas's exit item destroys it.
 */
public class HellAres extends MIDlet {
    public static HellAres instance;
    private GameCanvas canvas;

    public HellAres() {
        // GameDriver finds the display through this static. It is set when the host builds the
        // MIDlet, before startApp runs.
        instance = this;
    }

    /**
     * Called at start and again after a pause. The canvas is built once, so a resume keeps the
     * game where it was.
     */
    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // This tells the host the MIDlet has ended, whether or not unconditional is set.
        notifyDestroyed();
    }
}
