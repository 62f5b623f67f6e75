import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The pause menu, in one game: the intro level (world 0 level 13) is walked to its exit and level 0
 * started from world 0's level map. Tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    @BeforeClass
    public static void host() throws Exception {
        Host.start();
    }

    private static GameCanvas2 game() {
        return GameCanvas2.instance;
    }

    // Opens the pause menu: the right soft key is held until the game has seen it.
    static void pause() throws InterruptedException {
        game().keyPressed(-7);
        assertTrue("pause", Host.reaches(2));
        // Released only after the pause shows, then 300 ms for the release to be read.
        game().keyReleased(-7);
        Thread.sleep(300);
    }

    // Keys are dropped while the picked row's transition runs: this waits for it to end.
    static void pauseAndPick(int row) throws InterruptedException {
        pause();
        assertEquals(1, game().menuId);
        for (int i = 0; i < row; i++)
            Host.press(-2);
        Host.press(-5);
        assertTrue(Host.waitFor(() -> game().transitionStep == -1));
    }

    // Waits up to thirty seconds for a state that a loading sequence reaches.
    static boolean loads(int state) throws InterruptedException {
        // Up to three ten-second waits. The state is read once more at the end, so a late arrival
        // still counts.
        for (int i = 0; i < 3 && !Host.reaches(state); i++)
            ;
        return GameCanvas2.screenState == state;
    }

    // From the level map of world 0 with the token on level 0: level 0.
    static void startLevelZero() throws InterruptedException {
        assertTrue("level map", loads(15));
        // 2.1 s for the token to settle on level 0 before select.
        Thread.sleep(2100);
        Host.press(-5);
        assertTrue("play", loads(1));
        assertEquals(0, game().levelIndex);
    }

    @Test
    public void a_pauseFreezesTheClockAndResumes() throws Exception {
        assertTrue(Host.toMainMenu());
        Host.press(-5);
        assertTrue(loads(1));
        assertTrue("intro left", Host.introToLevelMap());
        startLevelZero();
        pause();
        assertEquals(1, game().menuId);
        // globalTick must not advance while the game is paused.
        int tick = GameCanvas2.globalTick;
        Thread.sleep(500);
        assertEquals("clock frozen", tick, GameCanvas2.globalTick);
        Host.press(-5);
        assertTrue("resume", loads(1));
    }

    @Test
    public void b_optionsAndHelpComeBackToThePauseMenu() throws Exception {
        pauseAndPick(2);
        assertEquals("options", 5, game().menuId);
        Host.press(-7);
        Thread.sleep(300);
        assertEquals(2, GameCanvas2.screenState);
        assertEquals(1, game().menuId);
        // Back from options, the pause menu is at row 0 again, so three downs reach help.
        for (int i = 0; i < 3; i++)
            Host.press(-2);
        Host.press(-5);
        assertTrue("help", Host.reaches(33));
        Host.press(-7);
        assertTrue(Host.reaches(2));
        assertEquals(1, game().menuId);
        Host.press(-5);
        assertTrue(loads(1));
    }

    @Test
    public void c_restartAsksAndPutsTheHeroBackAtTheStart() throws Exception {
        assertTrue(Host.hold(-4, () -> game().playerX >= 5));
        pauseAndPick(1);
        assertEquals("confirm", 6, game().menuId);
        // The confirm question starts on no. Down picks yes.
        Host.press(-2);
        Host.press(-5);
        // A restart passes through state 5 before play resumes.
        assertTrue(loads(5));
        assertTrue(loads(1));
        // A restart puts the hero back at the level's start (2,4).
        assertEquals(2, game().playerX);
        assertEquals(4, game().playerY);
    }

    @Test
    public void d_levelMapAsksThenOpensTheBoardOfTheWorld() throws Exception {
        pauseAndPick(4);
        assertEquals("confirm", 6, game().menuId);
        Host.press(-2);
        Host.press(-5);
        // Leaving for the level map passes through state 21 first.
        assertTrue(loads(21));
        startLevelZero();
    }

    @Test
    public void e_mainMenuAsksThenGoesBack() throws Exception {
        pauseAndPick(5);
        assertEquals(6, game().menuId);
        Host.press(-5);
        Thread.sleep(400);
        assertEquals("no: back to the pause menu", 1, game().menuId);
        assertEquals(2, GameCanvas2.screenState);
        // After no, the selection is back at row 0, so five downs reach the main-menu row again.
        for (int i = 0; i < 5; i++)
            Host.press(-2);
        Host.press(-5);
        Thread.sleep(400);
        assertEquals(6, game().menuId);
        Host.press(-2);
        Host.press(-5);
        assertTrue("main menu", loads(4));
        assertEquals(0, game().menuId);
    }
}
