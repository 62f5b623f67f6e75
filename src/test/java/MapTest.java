import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One game from a new start: the intro level is walked to its exit, which leads to the world map,
 * and level 0 of world 0 is passed
 * with the cheat's level skip, then the save is taken up again through "continue", and the world
 * map, the shop and the way back to the main menu are used. The tests run in name order, each going
 * on from where the one before left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    @BeforeClass
    public static void host() throws Exception {
        Host.start();
    }

    // Types the cheat code (#4772) and leaves its page with the given keys, then left soft.
    private static void cheat(int[] keys, int back) throws InterruptedException {
        // 35 is the pound key, and 52, 55, 55, 50 are the digits 4, 7, 7, 2.
        int[] code = {35, 52, 55, 55, 50};
        for (int i = 0; i < code.length; i++)
            Host.press(code[i]);
        assertTrue("cheats", Host.reaches(24));
        for (int i = 0; i < keys.length; i++)
            Host.press(keys[i]);
        Host.press(-6);
        assertTrue(Host.reaches(back));
    }

    private static int gems() {
        // Gems are the short at saveData offset 6. Coins, read in d_, are the short at offset 4.
        return GameCanvas2.readShort(GameCanvas2.saveData, 6);
    }

    // A finished level opens the next node; the token walks to it.
    @Test
    public void a_finishedLevelsOpenTheNextNode() throws Exception {
        assertTrue(Host.toMainMenu());
        Host.press(-5);
        assertTrue("play", Host.reaches(1));
        assertTrue(Host.introToLevelMap());
        GameCanvas2 game = GameCanvas2.instance;
        assertEquals("the intro adds no gems", 0, gems());
        // Bit 0x40 of a level's flags marks the level open.
        assertTrue("level 1 locked", (game.getFlags(0, 1) & 0x40) == 0);
        // Lets the token finish its walk onto the board, so selRow has settled before it is read.
        Thread.sleep(1500);
        int row = game.selRow;
        Host.press(-4);
        Thread.sleep(1000);
        assertEquals("level 1 is locked", row, game.selRow);
        Host.press(-5);
        assertTrue("play", Host.reaches(1));
        assertEquals(0, game.levelIndex);
        Thread.sleep(1000);
        // Pound on the cheat page, then left soft back to play (state 1). The digit 9 pressed in
        // play then ends the level.
        cheat(new int[] {35}, 1);
        Host.press(57);
        assertTrue("level done", Host.reaches(20));
        assertTrue("level map", Host.reaches(15));
        assertTrue("level 1 open", (game.getFlags(0, 1) & 0x40) != 0);
        Thread.sleep(1500);
        // On this board level 1 lies two rows past level 0, so the token ends on row + 2.
        assertEquals("token on level 1", row + 2, game.selRow);
        Host.press(49);
        Thread.sleep(1000);
        assertEquals("a key that is no direction moves nothing", row + 2, game.selRow);
    }

    // The record store holds the progress, marked valid, so the main menu offers
    // "continue", which leads to the world map and from there to world 0's level map.
    @Test
    public void b_progressIsSavedAndContinued() throws Exception {
        Host.press(-7);
        assertTrue("world map", Host.reaches(27));
        Host.press(-7);
        assertTrue("main menu", Host.reaches(4));
        String[] names = RecordStore.listRecordStores();
        // The emulator's "Preferences" store is skipped. The game's store is taken to be the other
        // of the first two names.
        String name = names[0].equals("Preferences") ? names[1] : names[0];
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        // The record may be shorter than saveData, so only the record's length is compared.
        assertArrayEquals(Arrays.copyOf(GameCanvas2.saveData, saved.length), saved);
        // A nonzero byte 13 is the valid mark that makes the main menu offer continue.
        assertTrue("valid", saved[13] != 0);
        // Down from new game reaches continue only because the save is now valid.
        Host.press(-2);
        Host.press(-5);
        assertTrue("continue", Host.reaches(27));
        Host.press(-5);
        assertTrue("level map", Host.reaches(15));
        Thread.sleep(500);
        assertTrue("token on the board", GameCanvas2.instance.selRow >= 0);
        Host.press(-7);
        assertTrue("world map", Host.reaches(27));
    }

    // Area 1 needs 30 gems and stays shut; the shop is always open.
    @Test
    public void c_lockedAreaStaysShut() throws Exception {
        GameCanvas2 game = GameCanvas2.instance;
        assertEquals(0, game.selectedArea);
        // Up selects area 1. Select there leaves the world map (27) shown because the area is
        // shut. Down from area 1 reaches area 3, the shop.
        Host.press(-1);
        Thread.sleep(800);
        assertEquals(1, game.selectedArea);
        Host.press(-5);
        Thread.sleep(500);
        assertEquals(27, GameCanvas2.screenState);
        Host.press(-2);
        Thread.sleep(800);
        assertEquals(3, game.selectedArea);
        Host.press(-5);
        assertTrue("shop", Host.reaches(25));
    }

    // Without coins nothing is bought; with 100 coins (two cheat gifts of 50) the first
    // upgrade is paid and raises the maximum energy to 5.
    @Test
    public void d_shopSellsTheFirstUpgrade() throws Exception {
        Host.press(-5);
        // With no coins, select buys nothing: the maximum energy in saveData[8] stays 4.
        assertEquals(4, GameCanvas2.saveData[8]);
        Host.press(-7);
        assertTrue("world map", Host.reaches(27));
        // Digit 6 twice on the cheat page gives 50 coins each, 100 in all. The first upgrade uses
        // them up, so coins end at 0.
        cheat(new int[] {54, 54}, 27);
        assertEquals(100, GameCanvas2.readShort(GameCanvas2.saveData, 4));
        Host.press(-5);
        assertTrue("shop", Host.reaches(25));
        Host.press(-5);
        assertEquals(5, GameCanvas2.saveData[8]);
        assertEquals(0, GameCanvas2.readShort(GameCanvas2.saveData, 4));
    }

    // From the world map the right soft key leads back to the main menu.
    @Test
    public void e_worldMapBackToMainMenu() throws Exception {
        Host.press(-7); // closes the "bought" message
        Host.press(-7);
        assertTrue("world map", Host.reaches(27));
        Host.press(-7);
        assertTrue("main menu", Host.reaches(4));
    }
}
