import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Special levels, in one game from the intro level of a new game: world 0 level 5, world 1
 * level 9 and world 2 level 10 are loaded by the pause menu's restart after the world and level are
 * set, as a save with them open would, and their scenes are played (the pillar boss of world 0
 * level 8 is beaten in EndingTest). No exception may be printed. Tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SpecialLevelsTest {
    // Exceptions the game or the emulator print (the host's missing sound device excepted).
    static volatile int exceptions;

    @BeforeClass
    public static void host() throws Exception {
        System.setOut(counting(System.out));
        System.setErr(counting(System.err));
        Host.start();
    }

    /**
     * Echoes every byte and counts a line only when its newline arrives, so a last line without
     * one is never counted. Bytes are taken as single chars.
     */
    static PrintStream counting(final PrintStream out) {
        return new PrintStream(new OutputStream() {
            private final StringBuilder line = new StringBuilder();

            public void write(int b) {
                out.write(b);
                if (b != '\n') {
                    line.append((char) b);
                    return;
                }
                String s = line.toString();
                line.setLength(0);
                if (s.contains("Exception") && !s.contains("Midi") && !s.contains("No line matching"))
                    exceptions++;
            }
        }, true);
    }

    private static GameCanvas2 game() {
        return GameCanvas2.instance;
    }

    // Loads world w level l by the pause menu's restart; the level plays its scene (mode).
    static void load(int w, int l, int mode) throws InterruptedException {
        PauseTest.pause();
        // Setting world and level before the restart makes the restart load that level, as a save
        // with it open would.
        game().worldIndex = w;
        game().levelIndex = l;
        // Two DOWN-then-FIRE steps, 400 ms apart, lead from the pause menu through the restart.
        Host.press(-2);
        Host.press(-5);
        Thread.sleep(400);
        Host.press(-2);
        Host.press(-5);
        // The loading screen (5) comes first, then playing (1).
        assertTrue("loads", PauseTest.loads(5));
        assertTrue("plays", PauseTest.loads(1));
        assertEquals(mode, game().gameMode);
    }

    @Test
    public void a_scene1_theRockRisesFromTheCraterAndCrushesTheHero() throws Exception {
        assertTrue(Host.toMainMenu());
        Host.press(-5);
        assertTrue(PauseTest.loads(1));
        // Counted from here on, so that output from starting the game does not fail the scene
        // tests.
        exceptions = 0;
        load(0, 5, 1);
        // The rock starts at 544, and the restart after the crushing puts it back there.
        assertEquals(544, game().rockLevel);
        assertTrue("between the smoke columns", Host.hold(-4, () -> game().playerX == 10));
        assertEquals("the rock wakes", 2, GameCanvas2.animations[2].animationId);
        assertTrue("and rises", Host.waitFor(() -> game().rockLevel > 550 && game().smokeOffset > 0));
        assertTrue("the hero is crushed", Host.waitFor(() -> game().livesLeft == 4));
        assertEquals("the restart puts the rock back", 544, game().rockLevel);
        assertEquals(0, GameCanvas2.animations[2].animationId);
        assertEquals(0, exceptions);
    }

    @Test
    public void b_scene5_theBossWakesAndABoulderTakesAHeart() throws Exception {
        load(1, 9, 5);
        assertEquals(13, game().bossState);
        assertTrue("right of the boss", Host.hold(-4, () -> game().playerX == 18));
        assertTrue("it wakes and walks", Host.waitFor(() -> game().bossState == 0));
        // Down to the row of boulders above the boss, at (13, 19), and the boulder right of the
        // hero pushed into the hole at column 15 as the boss walks left below it.
        assertTrue(Host.hold(-3, () -> game().playerX == 13));
        assertTrue(Host.hold(-2, () -> game().playerY == 19));
        // Up to four waits for the walking boss to be within 10 pixels of x 240, below the hole.
        // Timeouts are ignored, and the heart count below is the real check.
        for (int wait = 0; wait < 4 && !(game().bossState == 0 && Math.abs(game().bossX - 240) < 10); wait++)
            Host.waitFor(() -> game().bossState == 0 && Math.abs(game().bossX - 240) < 10);
        assertTrue("pushed", Host.hold(-4, () -> game().playerX == 14));
        assertTrue("it falls on the boss", Host.waitFor(() -> game().heartCount == 3));
        assertEquals(0, exceptions);
    }

    @Test
    public void c_scene3_theFightStartsAtX240ThenRow15Crumbles() throws Exception {
        load(2, 10, 3);
        assertEquals(-1, game().bossState);
        assertTrue(Host.hold(-4, () -> game().playerX == 15));
        assertTrue("the fight begins", Host.waitFor(() -> game().bossState != -1));
        // Tile 44 at (14,15) shows that row 15 has crumbled.
        assertTrue("row 15 crumbles", Host.waitFor(() -> GameCanvas2.cellTiles[14][15] == 44));
        assertEquals(0, exceptions);
    }
}
