/*
 * Plays one game through the shared GameCanvas2 instance, which Host.start launches once. Each
 * test drives it with single key presses or keys held until a condition on the game's public
 * fields holds. It then asserts on positions, counters, cell arrays and drawn pixels. No test
 * resets the game, so each depends on the hero's position and the level state the previous test
 * left, and the name-ordered runner supplies that order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One game played on: the intro level (world 0 level 13) is walked, its chest and red door
 * opened, its gems taken and its exit left for the world map; then level 0 is started from world
 * 0's level map and its
 * save point (C 4 at (30,2)) used. The tests run in name order, each from where the last one stopped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void host() throws Exception {
        // Both streams are wrapped before the game starts, so any printed line containing
        // "Exception" (the excluded sound-device lines aside) raises SpecialLevelsTest.exceptions,
        // which test d checks.
        System.setOut(SpecialLevelsTest.counting(System.out));
        System.setErr(SpecialLevelsTest.counting(System.err));
        Host.start();
    }

    private static GameCanvas2 game() {
        return GameCanvas2.instance;
    }

    @Test
    public void a_heroWalksTheFourWaysAndWallsStopIt() throws Exception {
        assertTrue(Host.toMainMenu());
        Host.press(-5);
        assertTrue(Host.reaches(1));
        assertEquals(13, game().levelIndex);
        assertEquals(2, game().playerX);
        assertEquals(3, game().playerY);
        // Holding up moves the hero from row 3 to row 1; the extra 600 ms press after that checks
        // that the hero does not leave row 1.
        assertTrue("up", Host.hold(-1, () -> game().playerY == 1));
        game().keyPressed(-1);
        Thread.sleep(600);
        game().keyReleased(-1);
        assertEquals("the wall row stops it", 1, game().playerY);
        assertTrue("down", Host.hold(-2, () -> game().playerY == 5));
        assertEquals(2, game().playerX);
    }

    @Test
    public void b_chestGivesTheRedKeyThatOpensTheRedDoor() throws Exception {
        // Walking right to column 5 reaches the chest; the red key is then awaited rather than
        // checked at once.
        assertTrue("to the chest", Host.hold(-4, () -> game().playerX == 5));
        assertTrue("key taken", Host.waitFor(() -> game().redKeys == 1));
        assertTrue("to the door", Host.hold(-4, () -> game().playerX == 7));
        // The door at (8,5) counts as open once bit 16 of its cell type is set (the value shifted
        // right by 8 and masked with 0x100); the key is spent at the same time.
        assertTrue("door opens", Host.waitFor(() -> (GameCanvas2.cellTypes[8][5] >> 8 & 0x100) != 0));
        assertEquals("key used", 0, game().redKeys);
        assertTrue("through the door", Host.hold(-4, () -> game().playerX == 9));
    }

    @Test
    public void c_starKeyPlaysTheIdleTrick() throws Exception {
        // The trick is only started once the hero has finished its step and animation 19 is not
        // already playing, so the later checks see a real change.
        assertTrue(Host.waitFor(() -> game().stepOffset <= 0 && GameCanvas2.animations[0].animationId != 19));
        game().keyPressed(42);
        assertTrue(Host.waitFor(() -> GameCanvas2.animations[0].animationId == 19));
        game().keyReleased(42);
        assertTrue("back to idle", Host.waitFor(() -> GameCanvas2.animations[0].animationId != 19));
    }

    @Test
    public void d_gemsOpenTheExitAndANewLevelStartsWithNone() throws Exception {
        assertTrue(Host.hold(-1, () -> game().playerY == 3));
        SpecialLevelsTest.exceptions = 0;
        // The screen pixel 6 pixels into tile (12,3) must equal the first pixel of tile image 3,
        // showing the gem is painted before it is taken. That tile sits at world (12*16, 3*16) =
        // (192, 48), shifted by the camera.
        assertEquals("the gem at (12,3) is drawn", Host.pixel(GameCanvas2.tileImages[3][0], 0, 0),
                Host.pixel(12 * 16 - game().cameraX + 6, 3 * 16 - game().cameraY + 6));
        assertTrue(Host.hold(-4, () -> game().playerX >= 30));
        // By column 30 two of the level's four gems are taken and two remain.
        assertEquals(2, game().gemCount);
        assertEquals(2, game().itemsLeft);
        assertTrue(Host.hold(-4, () -> game().itemsLeft == 0));
        assertEquals("no exception in paint", 0, SpecialLevelsTest.exceptions);
        assertEquals(4, game().gemCount);
        // Collecting the last gem clears the exit cell's tile to -1.
        assertEquals("the exit is open", -1, GameCanvas2.cellTiles[game().exitX][game().exitY]);
        assertTrue("exit, world map, level map", Host.introToLevelMap());
        PauseTest.startLevelZero();
        // The gem count belongs to the level: starting level 0 resets it to 0 and sets itemsLeft
        // to that level's four.
        assertEquals("a new level starts with no gems", 0, game().gemCount);
        assertEquals(4, game().itemsLeft);
    }

    @Test
    public void e_switchIsASavePointTheActionKeyUses() throws Exception {
        assertTrue(Host.hold(-1, () -> game().playerY == 2));
        assertTrue(Host.hold(-4, () -> game().playerX == 30));
        assertTrue(Host.waitFor(() -> game().stepOffset <= 0));
        // The low byte of cell (30,2)'s type is 4, the save point's type, so the action key
        // pressed here hides the hero.
        assertEquals(4, GameCanvas2.cellTypes[30][2] & 0xff);
        game().keyPressed(-5);
        assertTrue("hidden in the save point", Host.waitFor(() -> game().heroHidden));
        game().keyReleased(-5);
        // Using the save point sets nextSavePoint to 1 while the hero is hidden.
        assertEquals(1, game().nextSavePoint);
        assertTrue("comes out", Host.waitFor(() -> !game().heroHidden));
    }
}
