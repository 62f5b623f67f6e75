import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts one MicroEmulator (headless) in the test JVM, running the MIDlet GloftDIRU, once, and drives
 * the game as the phone's keys do. Each test class runs in a JVM of its own (see the pom).
 */
public final class Host {
    /**
     * Set on the first call, so a later call in the same JVM returns at once and reuses the
     * running emulator.
     */
    private static boolean started;

    // More arguments follow the MIDlet's name, e.g. "--propertiesjad", a descriptor's path.
    public static synchronized void start(final String... more) throws InterruptedException {
        if (started)
            return;
        started = true;
        Thread host = new Thread() {
            public void run() {
                // With "--rms memory", record stores live only in this JVM, so each test class
                // begins without a save.
                String[] args = {"--usesystemclassloader", "--rms", "memory", "GloftDIRU"};
                String[] all = new String[args.length + more.length];
                System.arraycopy(args, 0, all, 0, args.length);
                System.arraycopy(more, 0, all, args.length, more.length);
                Headless.main(all);
            }
        };
        // A daemon thread, so the emulator cannot keep the JVM alive after the last test.
        host.setDaemon(true);
        host.start();
        // Waits up to ten seconds (100 × 100 ms) for the device. start returns either way, and a
        // later reaches or waitFor reports the failure.
        for (int i = 0; i < 100 && org.microemu.device.DeviceFactory.getDevice() == null; i++)
            Thread.sleep(100);
    }

    // Waits up to ten seconds for the game to reach the given screen state.
    public static boolean reaches(int state) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (GameCanvas2.instance != null && GameCanvas2.screenState == state)
                return true;
            Thread.sleep(50);
        }
        return false;
    }

    // Presses and releases a key the way the phone's key events do (-5 select, -6/-7 soft keys,
    // -1..-4 up, down, left, right, 48..57 digits, 42 star, 35 pound).
    public static void press(int keyCode) throws InterruptedException {
        GameCanvas2.instance.keyPressed(keyCode);
        // Each press lasts 300 ms in all: 150 ms down so the game thread sees it, and 150 ms up
        // before the next key.
        Thread.sleep(150);
        GameCanvas2.instance.keyReleased(keyCode);
        Thread.sleep(150);
    }

    // From the start: answers the sound question and leaves the title for the main menu.
    public static boolean toMainMenu() throws InterruptedException {
        if (!reaches(7))
            return false;
        press(-5);
        if (!reaches(30))
            return false;
        press(-5);
        return reaches(4);
    }

    // From the intro level: walks right to its exit, which leads to the world map, waits there
    // until world 0's icon has flown in and enters world 0's level map.
    public static boolean introToLevelMap() throws InterruptedException {
        GameCanvas2 game = GameCanvas2.instance;
        // Right is held until play is left. Then it waits for the world map (27) and for the icon
        // to stop flying and unlocking before select is pressed.
        if (!hold(-4, () -> GameCanvas2.screenState != 1) || !waitFor(() -> GameCanvas2.screenState == 27)
                || !waitFor(() -> game.flyingIconArea == -1 && game.unlockingArea == 0))
            return false;
        Thread.sleep(500);
        press(-5);
        // Two waits give the level map up to twenty seconds to appear.
        return waitFor(() -> GameCanvas2.screenState == 15) || reaches(15);
    }

    // The colour (RGB) of the phone's screen at (x, y) as last painted; the game draws from (0, 0).
    public static int pixel(int x, int y) {
        return pixel(org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage(), x, y);
    }

    // The colour (RGB) of an image at (x, y).
    public static int pixel(javax.microedition.lcdui.Image image, int x, int y) {
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off, so results compare with plain RGB values such as 0.
        return argb[0] & 0xffffff;
    }

    // Waits up to ten seconds for the condition.
    public static boolean waitFor(BooleanSupplier until) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (until.getAsBoolean())
                return true;
            Thread.sleep(50);
        }
        return false;
    }

    // Holds a key until the condition holds (true) or thirty seconds pass (false).
    public static boolean hold(int keyCode, BooleanSupplier until) throws InterruptedException {
        GameCanvas2.instance.keyPressed(keyCode);
        try {
            for (int i = 0; i < 600; i++) {
                if (until.getAsBoolean())
                    return true;
                Thread.sleep(50);
            }
            return false;
        } finally {
            // Released even when the condition fails or the sleep is interrupted, so no key stays
            // held for the next step. The 300 ms lets the game see the release.
            GameCanvas2.instance.keyReleased(keyCode);
            Thread.sleep(300);
        }
    }
}
