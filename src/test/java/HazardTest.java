/*
 * Drives one hero through the intro level with held direction keys and checks GameCanvas2's cell
 * grids and hero fields after each hazard. Position, energy, lives and the opened gate carry over
 * from one test to the next, so a test run alone starts from the wrong state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One game in the intro level (world 0 level 13), below its walking row: the gate C 7 at (10,5),
 * whose lock is the red door C 9 at (8,5); the homing fire A 45 at (20,6); the boulder A 0 at
 * (15,5) resting on the box A 19 at (15,6); the boulder A 0 at (5,6). A death in the intro is
 * followed by its scripted scene 15. The tests run in name order, each from where the last one
 * stopped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HazardTest {
    @BeforeClass
    public static void host() throws Exception {
        Host.start();
    }

    private static GameCanvas2 game() {
        return GameCanvas2.instance;
    }

    private static int gatePhase() {
        // The phase sits in bits 12 to 15 of the gate cell's type: 0 while shut, 3 once its lock
        // is open.
        return GameCanvas2.cellTypes[10][5] >> 12 & 0xf;
    }

    @Test
    public void a_gateOpensWhenItsLockIsOpened() throws Exception {
        assertTrue(Host.toMainMenu());
        Host.press(-5);
        assertTrue(Host.reaches(1));
        assertTrue(Host.hold(-4, () -> game().playerX == 10));
        assertTrue(Host.hold(-2, () -> game().playerY == 4));
        // Pressed by hand rather than through Host.hold, whose condition could never come true
        // here and would hold the key for thirty seconds.
        game().keyPressed(-2);
        Thread.sleep(600);
        game().keyReleased(-2);
        assertEquals("the closed gate stops the hero", 4, game().playerY);
        assertTrue(Host.hold(-3, () -> game().playerX == 4));
        assertTrue(Host.hold(-2, () -> game().playerY == 5));
        assertTrue("to the chest", Host.hold(-4, () -> game().playerX == 5));
        assertTrue("key taken", Host.waitFor(() -> game().redKeys == 1));
        assertEquals(0, gatePhase());
        assertTrue("to the red door", Host.hold(-4, () -> game().playerX == 7));
        assertTrue("the gate opens", Host.waitFor(() -> gatePhase() == 3));
        assertTrue("through the door and the gate", Host.hold(-4, () -> game().playerX == 11));
    }

    @Test
    public void b_homingFireTakesOneEnergy() throws Exception {
        assertEquals(4, game().heroEnergy);
        // Up to row 4, across to x 19 and down to row 6 brings the hero beside the fire at (20,6).
        assertTrue(Host.hold(-1, () -> game().playerY == 4));
        assertTrue(Host.hold(-4, () -> game().playerX == 19));
        assertTrue(Host.hold(-2, () -> game().playerY == 6));
        assertTrue("hit", Host.waitFor(() -> game().heroEnergy < 4));
        // One hit costs exactly one point, sets animation 10 in slot 0 and pushes the hero one
        // cell back, from x 19 to 18.
        assertEquals(3, game().heroEnergy);
        assertEquals("hurt", 10, GameCanvas2.animations[0].animationId);
        assertEquals("knocked back", 18, game().playerX);
    }

    @Test
    public void c_crushedByTheBoulderAtZeroEnergyTheLifeEnds() throws Exception {
        assertTrue(Host.hold(-3, () -> game().playerX == 15));
        assertEquals("under the boulder", 0, GameCanvas2.cellTiles[15][5]);
        // Losing the life leaves play running in state 1, refills energy to 4 and puts the hero
        // back at x 2.
        assertTrue("energy 0 ends the life", Host.waitFor(() -> game().livesLeft == 4));
        assertEquals("play goes on", 1, GameCanvas2.screenState);
        assertEquals(4, game().heroEnergy);
        assertEquals(2, game().playerX);
    }

    @Test
    public void d_theSceneAfterTheDeathPlaysLeftSoftSpeedsItFireSkipsIt() throws Exception {
        assertTrue("scene 15 plays", Host.waitFor(() -> game().activeOverlay == GameCanvas2.actors[15]));
        assertTrue("with the hint box", game().hintBoxUntil > GameCanvas2.globalTick);
        assertTrue("the view goes to its figure",
                Host.waitFor(() -> game().cameraX > 400 && game().cutsceneTicks == 0));
        // Left soft sets the scene's fastForward; select then ends it at once, clearing
        // activeOverlay.
        Host.press(-6);
        assertTrue("faster", GameCanvas2.actors[15].fastForward);
        Host.press(-5);
        assertEquals("skipped", null, game().activeOverlay);
        assertEquals("the restart cleared a cell it shows", -1, GameCanvas2.cellTiles[39][5]);
    }

    @Test
    public void e_hookPullsTheBoulderIn() throws Exception {
        assertTrue(Host.hold(-2, () -> game().playerY == 6));
        GameCanvas2.saveData[9] = 2; // the hook comes with world 2
        // From (2,6) select fires the hook; liftSteps is nonzero while the pull runs and back to 0
        // when it ends.
        Host.press(-5);
        assertTrue("the lift runs", Host.waitFor(() -> game().liftSteps != 0));
        assertTrue("and ends", Host.waitFor(() -> game().liftSteps == 0));
        // The boulder's tile 0 travels from x 5 to x 3, leaving x 4 and x 5 empty (-1) while the
        // hero stays at x 2.
        assertEquals("pulled from x 5 onto the hook beside the hero", 0, GameCanvas2.cellTiles[3][6]);
        assertEquals(-1, GameCanvas2.cellTiles[4][6]);
        assertEquals(-1, GameCanvas2.cellTiles[5][6]);
        assertEquals(2, game().playerX);
    }
}
