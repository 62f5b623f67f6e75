/*
 * Checks what a game stores and unlocks across a new game, a played level and a cheat, through the
 * record store and GameCanvas2's flags. Test a makes a save holding five gems, then starts a new
 * game over it and reads record 1 back to see it reset. Test b finishes the intro from that fresh
 * start. Test c begins on the world map test b reaches, opens all levels and visits each world's
 * level map through levelMapOf. Each test relies on the screen the previous one ended on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * In one game: a new game over an old save, the intro level played twice, and the
 * cheat page's "open all" followed by each world's level map. Tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {
    @BeforeClass
    public static void host() throws Exception {
        Host.start();
    }

    private static GameCanvas2 game() {
        return GameCanvas2.instance;
    }

    private static void press(int... keys) throws InterruptedException {
        for (int i = 0; i < keys.length; i++)
            Host.press(keys[i]);
    }

    /**
     * Reads the gem count from the game's save: record 1 of the first store not named
     * "Preferences" among the first two listed, taken as the 16-bit value at byte 6. Test a reads
     * the same offset from GameCanvas2.saveData.
     */
    private static int storedGems() throws Exception {
        String[] names = RecordStore.listRecordStores();
        RecordStore store = RecordStore.openRecordStore(names[0].equals("Preferences") ? names[1] : names[0], false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        return GameCanvas2.readShort(saved, 6);
    }

    @Test
    public void a_newGameOverAnOldSaveStartsAfreshWithFiveLives() throws Exception {
        assertTrue(Host.toMainMenu());
        Host.press(-5);
        assertTrue(PauseTest.loads(1));
        press(35, 52, 55, 55, 50, 55, -6); // cheat page: 7 gives 5 gems, left soft applies and saves
        assertTrue(Host.reaches(1));
        // The cheat's five gems reach the record store, so a save now exists for the later new
        // game to overwrite.
        assertEquals(5, storedGems());
        PauseTest.pauseAndPick(5); // main menu
        press(-2, -5); // yes
        assertTrue("main menu", Host.reaches(4));
        Thread.sleep(300);
        Host.press(-5);
        // Because a save exists, new game from the main menu first shows the overwrite warning
        // (state 31), which key -6 accepts.
        assertTrue("overwrite warning", Host.reaches(31));
        Host.press(-6);
        assertTrue(PauseTest.loads(1));
        // Both the in-memory save and the stored record show 0 gems, and lives are back to five.
        assertEquals(0, GameCanvas2.readShort(GameCanvas2.saveData, 6));
        assertEquals(0, storedGems());
        assertEquals(5, game().livesLeft);
    }

    @Test
    public void b_introGemsLeaveTheOtherWorldsAlone() throws Exception {
        assertTrue(Host.hold(-4, () -> game().itemsLeft == 0));
        // The flags of worlds 1 and 2, levels 0 to 13, must all stay 0 after the intro's gems: 28
        // checks in all.
        for (int world = 1; world < 3; world++)
            for (int level = 0; level < 14; level++)
                assertEquals("world " + world + " level " + level, 0, game().getFlags(world, level));
        assertTrue(Host.hold(-4, () -> GameCanvas2.screenState != 1));
        assertTrue("world map", Host.reaches(27));
    }

    // From the world map: the area reached with the direction key, then its level map, where the
    // token stands on the world's last level and moves to its neighbour (or, with FIRE, starts it).
    private static void levelMapOf(int key, int area, int last, int move) throws InterruptedException {
        // Input waits until no icon is flying and no area is unlocking on the world map.
        assertTrue(Host.waitFor(() -> game().flyingIconArea == -1 && game().unlockingArea == 0));
        // At most three presses of the direction key, each awaited until the cursor stops, must
        // land on the area; the assertion after the loop catches a miss.
        for (int i = 0; i < 3 && game().selectedArea != area; i++) {
            Host.press(key);
            assertTrue(Host.waitFor(() -> !game().cursorMoving));
        }
        assertEquals(area, game().selectedArea);
        Host.press(-5);
        assertTrue("level map", PauseTest.loads(15));
        assertTrue(Host.waitFor(() -> game().levelIndex == last && game().selRow >= 0));
        // The level map is ready when the token stands on the world's last level and has a row;
        // the pause follows before the token's cell is recorded and the move key pressed.
        Thread.sleep(1500);
        int row = game().selRow;
        int col = game().selCol;
        Host.press(move);
        // FIRE (-5) starts the selected level instead of moving the token, so the caller checks
        // that load itself.
        if (move == -5)
            return;
        assertTrue("token moves", Host.waitFor(() -> game().selRow != row || game().selCol != col));
        // Key -7 leaves the level map, and the world map (state 27) must follow.
        Host.press(-7);
        assertTrue("world map", Host.reaches(27));
    }

    @Test
    public void c_openAllLevelsGivesEveryWorldAMovableTokenAndTheIntroAReplay() throws Exception {
        assertTrue(Host.waitFor(() -> game().flyingIconArea == -1 && game().unlockingArea == 0));
        // This cheat-page sequence, sixteen further presses and the left soft key apply "open
        // all", after which the world map returns.
        press(35, 52, 55, 55, 50, 48);
        for (int i = 0; i < 16; i++)
            Host.press(55);
        Host.press(-6);
        assertTrue(Host.reaches(27));
        // World 1 via -1 ends on level 13 and its token moves with -3, and world 2 via -4 ends on
        // level 15 and moves with -1. Area 0 via -3 has last level 13, the intro, which FIRE
        // starts.
        levelMapOf(-1, 1, 13, -3);
        levelMapOf(-4, 2, 15, -1);
        levelMapOf(-3, 0, 13, -5);
        assertTrue("the intro again", PauseTest.loads(1));
        assertTrue(Host.hold(-4, () -> GameCanvas2.screenState != 1));
        // Leaving the replayed intro passes through state 28 before the world map.
        assertTrue("world map", Host.reaches(28));
        assertTrue(Host.reaches(27));
    }
}
