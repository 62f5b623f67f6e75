import javax.microedition.midlet.MIDlet;

/** An empty MIDlet that gives the tests MicroEmulator's device context before the game's own starts. */
public final class SheetMidlet extends MIDlet {
    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
