import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Starts the MIDlet GloftDIRU in MicroEmulator, as the phone does, and watches its game thread. */
public class GameTest {
    @BeforeClass
    public static void host() throws Exception {
        Host.start("GloftDIRU");
    }

    // Waits up to ten seconds for the game to reach the given screen state.
    static boolean reaches(int state) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (GameCanvas2.instance != null && GameCanvas2.screenState == state)
                return true;
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void theGameThreadRunsFromTheLogoToTheSoundQuestion() throws Exception {
        assertTrue(reaches(6));
        int tick = GameCanvas2.globalTick;
        assertTrue(reaches(7));
        assertTrue(GameCanvas2.globalTick > tick);
    }
}
