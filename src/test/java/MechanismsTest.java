/*
 * Loads single levels back to back in one game and checks each mechanism through GameCanvas2's
 * arrays: cellTiles, cellTypes with a floor type in its low byte and a state above it, cellIds and
 * ropeSpans. Output passes through SpecialLevelsTest's counters and play zeroes the exception
 * count, so a test can check that its own level ran without one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The play code's mechanisms in the levels that hold them (see make_data.py), in one game: each
 * level is loaded by the pause menu's restart after the world and level are set, and played from
 * its start (2,4). Tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MechanismsTest {
    @BeforeClass
    public static void host() throws Exception {
        System.setOut(SpecialLevelsTest.counting(System.out));
        System.setErr(SpecialLevelsTest.counting(System.err));
        Host.start();
        assertTrue(Host.toMainMenu());
        Host.press(-5);
        // Reaching play once here lets each test swap in its level from the pause menu.
        assertTrue(PauseTest.loads(1));
    }

    private static GameCanvas2 game() {
        return GameCanvas2.instance;
    }

    // Loads world w level l by the pause menu's restart; the hero strikes from world 1 on and hooks
    // in world 2, as saveData[9] says.
    private static void play(int w, int l) throws InterruptedException {
        SpecialLevelsTest.load(w, l, 0);
        GameCanvas2.saveData[9] = (byte) w;
        SpecialLevelsTest.exceptions = 0;
    }

    private static int state(int x, int y) {
        // The arithmetic shift drops the floor byte and keeps the sign, so a cell whose upper bits
        // are all set reads -1, as at (25,3) before its trap springs; bits 4 to 7 of this value
        // are the gate phase HazardTest reads as bits 12 to 15.
        return GameCanvas2.cellTypes[x][y] >> 8;
    }

    // Walks right to x, then strikes what the hero faces.
    private static void strikeFrom(int x) throws InterruptedException {
        assertTrue(Host.hold(-4, () -> game().playerX == x));
        Thread.sleep(300);
        Host.press(-5);
    }

    @Test
    public void a_greenKeyOpensTheGreenDoorAndItsGate() throws Exception {
        play(0, 2);
        assertTrue("to the chest", Host.hold(-4, () -> game().playerX == 12));
        assertTrue("green key", Host.waitFor(() -> game().greenKeys == 1));
        assertTrue("to the door", Host.hold(-4, () -> game().playerX == 24));
        // The gate at (25,5) reaches phase 3, and using the door takes the green key count back to
        // 0.
        assertTrue("the gate opens", Host.waitFor(() -> (state(25, 5) >> 4 & 0xf) == 3));
        assertEquals("key used", 0, game().greenKeys);
        assertTrue("through the door", Host.hold(-4, () -> game().playerX == 26));
    }

    @Test
    public void b_trapsArmFromTheirClassAndSpring() throws Exception {
        play(0, 3);
        assertEquals(2, state(15, 4));
        assertEquals(-1, state(25, 3));
        assertTrue("over the step trap", Host.hold(-4, () -> game().playerX == 17));
        // The step trap at (15,4) goes from 2 to 6 only once the hero has passed it, while the one
        // at (25,3) stays -1 until the hero at x 22 is three cells away.
        assertTrue("stepped off, it springs", Host.waitFor(() -> state(15, 4) == 6));
        assertEquals("still far from the other", -1, state(25, 3));
        assertTrue(Host.hold(-4, () -> game().playerX == 22));
        assertTrue("three cells near, it springs", Host.waitFor(() -> state(25, 3) == 6));
        assertEquals("drawn without an exception", 0, SpecialLevelsTest.exceptions);
    }

    @Test
    public void c_ropeRunsBetweenItsPostsAndHoldsTheHero() throws Exception {
        play(0, 4);
        assertEquals(2, game().ropeCount);
        byte[] ropes = GameCanvas2.ropeSpans;
        // The wait covers the spans being settled after the load; each of the two ropes fills
        // three bytes.
        assertTrue("post to post, through A 31", Host.waitFor(() -> ropes[1] == 29 && ropes[3] == 21));
        assertEquals("20 29 7 21 30 7", ropes[0] + " " + ropes[1] + " " + ropes[2] + " " + ropes[3] + " "
                + ropes[4] + " " + ropes[5]);
        assertTrue(Host.hold(-4, () -> game().playerX == 22));
        assertTrue("onto the rope", Host.hold(-2, () -> game().ropeHoldTurns > 0));
        // Five up presses take the hero off the rope again.
        for (int i = 0; i < 5; i++)
            Host.press(-1);
        assertEquals("let go", 0, game().ropeHoldTurns);
    }

    @Test
    public void d_leverMovesTheLava() throws Exception {
        play(2, 1);
        assertEquals(35, GameCanvas2.cellTiles[16][4]);
        strikeFrom(14);
        // Pulling the lever from x 14 sets lavaLevel 9, clears tile 35 at (16,4) leaving floor
        // type 16, and raises tile 34 to (12,6).
        assertTrue("lever pulled", Host.waitFor(() -> game().lavaLevel == 9));
        assertEquals("the wall sinks", 16, GameCanvas2.cellTypes[16][4] & 0xff);
        assertEquals(-1, GameCanvas2.cellTiles[16][4]);
        assertEquals("the lava floor rises", 34, GameCanvas2.cellTiles[12][6]);
        assertEquals("over the post's lower half, which takes its upper half", -1, GameCanvas2.cellTiles[12][5]);
        // ropeSpans[2] is the first rope's third byte, set to -1 once its post is gone.
        assertEquals("and its rope", -1, GameCanvas2.ropeSpans[2]);
        assertTrue("through", Host.hold(-4, () -> game().playerX == 17));
    }

    @Test
    public void e_fuseBurnsAlongItsChain() throws Exception {
        play(1, 1);
        strikeFrom(15);
        assertTrue("lit", Host.waitFor(() -> GameCanvas2.cellIds[16][4] > 0));
        // A positive cellIds at (16,4) marks the fuse lit; the chain counts as gone once both
        // (16,1) and (16,8) are cleared.
        assertTrue("the chain burns away", Host.waitFor(() -> GameCanvas2.cellTiles[16][1] == -1
                && GameCanvas2.cellTiles[16][8] == -1));
        assertTrue("through", Host.hold(-4, () -> game().playerX == 17));
    }

    @Test
    public void f_struckBlockLeavesFloorAndLitBlockCrumbles() throws Exception {
        play(1, 2);
        strikeFrom(15);
        assertTrue("struck", Host.waitFor(() -> GameCanvas2.cellTiles[16][4] == -1));
        assertEquals("floor 32 left", 32, GameCanvas2.cellTypes[16][4] & 0xff);
        assertEquals("the others stand", 10, GameCanvas2.cellTiles[16][3]);
        // World 0 level 10's block at (25,4) crumbles without a strike, just from the hero
        // standing at x 24.
        play(0, 10);
        assertTrue(Host.hold(-4, () -> game().playerX == 24));
        assertTrue("crumbles", Host.waitFor(() -> GameCanvas2.cellTiles[25][4] == -1));
        assertTrue("through", Host.hold(-4, () -> game().playerX == 26));
    }
}
