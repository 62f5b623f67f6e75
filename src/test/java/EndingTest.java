import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

/**
 * From a new game: the cheat page opens all levels, the main menu's Continue leads to world
 * 0's level map, and its scene level 8 is played: the pillar boss is beaten by the boulders pushed
 * into the holes above its pits, which it meets as it rises, and the level is left by its exit. Worlds 1 and 2 are marked
 * complete in the save beforehand, as their scene levels 9 and 10 would mark them: so world 0's icon
 * flies in on the world map and the ending follows, then the credits, which the right soft key
 * leaves for the main menu: it paints, and its Continue opens the world map.
 */
public class EndingTest {
    private static GameCanvas2 game() {
        return GameCanvas2.instance;
    }

    private static void press(int... keys) throws InterruptedException {
        for (int i = 0; i < keys.length; i++)
            Host.press(keys[i]);
    }

    @Test
    public void sceneLevelCompletesItsWorldAndTheThirdWorldStartsTheEnding() throws Exception {
        // The counting streams let the exceptions printed while the main menu paints be counted.
        System.setOut(SpecialLevelsTest.counting(System.out));
        System.setErr(SpecialLevelsTest.counting(System.err));
        Host.start();
        assertTrue(Host.toMainMenu());
        Host.press(-5);
        assertTrue("intro level", Host.reaches(1));
        // 35, 52, 55, 55, 50 are '#', '4', '7', '7', '2', and 48 is '0'.
        press(35, 52, 55, 55, 50, 48, -6); // cheat page: 0 opens all levels, left soft applies
        assertTrue(Host.reaches(1));
        PauseTest.pauseAndPick(5); // main menu
        press(-2, -5); // yes
        assertTrue("main menu", Host.reaches(4));
        press(-2, -5); // continue
        assertTrue("world map", Host.reaches(27));
        Host.press(-5);
        assertTrue("level map", Host.reaches(15));
        int[] path = {-4, -4, -4, -4, -2, -3, -3, -3, -3}; // along the snake to node 9, level 8
        for (int i = 0; i < path.length; i++) {
            Host.press(path[i]);
            // Each key waits until the cursor reaches its destination before the next is pressed.
            assertTrue(Host.waitFor(() -> game().selRow == game().destRow && game().selCol == game().destCol));
        }
        Thread.sleep(1500);
        Host.press(-5);
        assertTrue("level 8", Host.reaches(1));
        assertEquals(8, game().levelIndex);
        assertEquals("its scene", 4, game().gameMode);

        assertTrue("the boss wakes", Host.waitFor(() -> game().bossState != 0));
        // -4 pushes right and -3 pushes left.
        int[][] pushes = {{8, -4}, {11, -4}, {19, -3}}; // from x, to the pits 10, 13 and 17
        for (int i = 0; i < pushes.length; i++) {
            final int x = pushes[i][0];
            final int key = pushes[i][1];
            // From row 7 the hero walks above the start column, drops to row 8 and pushes until
            // his column changes, then climbs back.
            assertTrue(Host.hold(-2, () -> game().playerY == 7));
            assertTrue(Host.hold(-4, () -> game().playerX == x));
            assertTrue(Host.hold(-2, () -> game().playerY == 8));
            assertTrue("pushed into a hole over a pit", Host.hold(key, () -> game().playerX != x));
            assertTrue(Host.hold(-1, () -> game().playerY == 7));
        }
        assertTrue("a heart lost", Host.waitFor(() -> game().heartCount < 3));
        assertTrue("beaten, it flies off", Host.waitFor(() -> game().bossState == 8));
        assertTrue(Host.hold(-1, () -> game().playerY == 6));
        assertTrue(Host.hold(-3, () -> game().playerX == 2));
        // Bits 1 and 2 mark worlds 1 and 2 complete. They are set before the exit, so world 0's
        // bit 0 makes the third.
        GameCanvas2.saveData[2] |= 6;
        assertTrue(Host.hold(-4, () -> game().playerX == 16));
        assertTrue(Host.hold(-2, () -> game().playerY == 8));
        assertTrue(Host.hold(-1, () -> game().playerY == 6));
        assertTrue("exit", Host.hold(-4, () -> game().saveOnLoad));
        // Every item of the level has been taken on the way.
        assertEquals(0, game().itemsLeft);
        assertTrue("world map", Host.reaches(28));
        assertEquals("world 0 complete", 7, GameCanvas2.saveData[2] & 7);
        assertTrue("its icon flies", Host.waitFor(() -> game().flyingIconArea == 0));
        assertTrue("ending", Host.reaches(29));
        assertTrue(game().continueAfterCredits);
        // The ending outlasts one wait of reaches, so it is waited on up to nine times.
        for (int i = 0; i < 9 && !Host.reaches(22); i++)
            ;
        assertEquals("credits after the ending", 22, GameCanvas2.screenState);
        Thread.sleep(1000);
        // The counter is reset just before leaving the credits, so only errors from the main menu
        // are counted.
        SpecialLevelsTest.exceptions = 0;
        Host.press(-7);
        assertTrue("main menu", Host.reaches(4));
        Thread.sleep(1000);
        assertEquals("the main menu paints", 0, SpecialLevelsTest.exceptions);
        press(-2, -5); // continue
        assertTrue("its rows work", Host.reaches(27));
    }
}
