/*
 * Boots the shared emulator once, then checks through GameCanvas2's static fields that the game
 * reaches screen state 6, that its tick counter advances while the title screens are passed, and
 * that select on the main menu opens play in the first level loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Starts the MIDlet GloftDIRU in MicroEmulator, as the phone does, and plays through its game thread. */
public class GameTest {
    @BeforeClass
    public static void host() throws Exception {
        Host.start();
    }

    @Test
    public void startsAndANewGameOpensWorldZeroLevelThirteen() throws Exception {
        assertTrue(Host.reaches(6));
        int tick = GameCanvas2.globalTick;
        assertTrue("main menu", Host.toMainMenu());
        assertTrue(GameCanvas2.globalTick > tick);
        Host.press(-5);
        assertTrue("play", Host.reaches(1));
        assertEquals(0, GameCanvas2.instance.worldIndex);
        assertEquals(13, GameCanvas2.instance.levelIndex);
        assertEquals(64, GameCanvas2.instance.mapWidth);
    }
}
