import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Losing a life and game over, in one game: after the intro level, level 0 is played and the
 * hero is crushed (the full-energy hit a boulder gives). A new game has 5 lives, so the sixth death is
 * game over; its continue gives 5 lives again, and the next death, under the boulder resting on the
 * gem at (40,4), sends the hero back to the save point used. Tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeathTest {
    @BeforeClass
    public static void host() throws Exception {
        Host.start();
    }

    private static GameCanvas2 game() {
        return GameCanvas2.instance;
    }

    private static void crush() {
        // saveData[8] is the full energy, so one hit takes a life.
        GameLogic.tryAttack(game(), GameCanvas2.saveData[8], 32, 0);
    }

    @Test
    public void a_sixthDeathIsGameOverAndContinueOpensTheLevelMap() throws Exception {
        assertTrue(Host.toMainMenu());
        Host.press(-5);
        assertTrue(PauseTest.loads(1));
        assertTrue("intro left", Host.introToLevelMap());
        PauseTest.startLevelZero();
        assertEquals(5, game().livesLeft);
        // A hit lands once the hero is back on his feet after the last one.
        for (int lives = 4; lives >= -1; lives--) {
            final int left = lives;
            assertTrue(Host.waitFor(() -> {
                crush();
                return game().livesLeft == left;
            }));
        }
        assertTrue("game over", Host.reaches(12));
        assertEquals(-1, game().livesLeft);
        Host.press(-5);
        // Fire does nothing here; the left soft key is the continue.
        assertEquals("only the left soft key continues", 12, GameCanvas2.screenState);
        Host.press(-6);
        assertTrue(PauseTest.loads(21));
        assertEquals(5, game().livesLeft);
        PauseTest.startLevelZero();
    }

    /**
     * This runs in the level 0 left by a_'s continue, so it depends on the name order.
     */
    @Test
    public void b_deathGoesBackToTheSavePointWithFullEnergy() throws Exception {
        // The hero goes up to row 2, then right to the save point at column 30. stepOffset <= 0
        // waits for the step to finish before fire uses it.
        assertTrue(Host.hold(-1, () -> game().playerY == 2));
        assertTrue(Host.hold(-4, () -> game().playerX == 30));
        assertTrue(Host.waitFor(() -> game().stepOffset <= 0));
        Host.press(-5);
        assertTrue("save point used", Host.waitFor(() -> game().nextSavePoint == 1 && !game().heroHidden));
        assertTrue(Host.hold(-2, () -> game().playerY == 4));
        assertTrue("under the boulder on the gem", Host.hold(-4, () -> game().playerX == 40));
        assertTrue("crushed, a life lost", Host.waitFor(() -> game().livesLeft == 4));
        assertEquals(1, GameCanvas2.screenState);
        // Energy is back at the full value, and the hero stands at (30, 2), the save point.
        assertEquals(GameCanvas2.saveData[8], game().heroEnergy);
        assertEquals(30, game().playerX);
        assertEquals(2, game().playerY);
    }
}
