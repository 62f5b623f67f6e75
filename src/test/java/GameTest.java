import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Starts the MIDlet GloftDIRU in MicroEmulator, as the phone does, and plays through its game thread. */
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

    // Presses and releases a key the way the phone's key events do.
    static void press(int keyCode) throws InterruptedException {
        GameCanvas2.instance.keyPressed(keyCode);
        Thread.sleep(150);
        GameCanvas2.instance.keyReleased(keyCode);
        Thread.sleep(150);
    }

    @Test
    public void startsAndANewGameOpensWorldZeroLevelThirteen() throws Exception {
        assertTrue(reaches(6));
        int tick = GameCanvas2.globalTick;
        assertTrue("sound question", reaches(7));
        assertTrue(GameCanvas2.globalTick > tick);
        press(-5);
        assertTrue("title", reaches(30));
        press(-5);
        assertTrue("main menu", reaches(4));
        press(-5);
        assertTrue("play", reaches(1));
        assertEquals(0, GameCanvas2.instance.cursorPhase);
        assertEquals(13, GameCanvas2.instance.levelIndex);
        assertEquals(64, GameCanvas2.instance.mapWidth);
    }
}
