/*
 * MIDlet entry point. The first startApp builds the game canvas around this MIDlet, and later
 * calls do nothing. quit ends the MIDlet, and destroyApp raises the canvas's static exit flag.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class WPTstud7 extends MIDlet {

    StudGameCanvas engine;
    static boolean firstLaunch = true;

    public final void startApp() throws MIDletStateChangeException {
        if (firstLaunch) {
            firstLaunch = false;
            engine = new StudGameCanvas(this);
        }
    }

    public final void pauseApp() {
    }

    public final void quit() {
        notifyDestroyed();
    }

    public final void destroyApp(boolean unconditional) {
        StudGameCanvas.exitRequested = true;
    }
}
