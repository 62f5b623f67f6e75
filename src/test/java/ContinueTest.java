import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * One scenario from no save: a new game, the first level played to its exit, back to the main
 * menu, Continue to the world map, and there the cheat code and its page. The sound worker is
 * stopped, so the sound asked for last stays in SoundPlayer.pendingSound.
 */
public class ContinueTest {
    @Test
    public void continueFromAPlayedLevelThenTheCheatPage() throws Exception {
        Host.start();
        assertTrue("main menu", Host.toMainMenu());
        GameCanvas2 game = GameCanvas2.instance;
        game.soundPlayer.stopped = true;
        Thread.sleep(200);
        Host.press(-5);
        assertTrue("play", Host.reaches(1));
        // This is checked while the worker is stopped, so the value is the last sound asked for.
        assertEquals("world 0 music", 16, game.soundPlayer.pendingSound);

        // Walk right to the exit of world 0 level 13; the world map follows.
        assertTrue(Host.hold(-4, () -> GameCanvas2.screenState != 1));
        assertTrue("world map", Host.reaches(27));
        // The soft key is pressed only once no icon flies and no area unlocks.
        assertTrue(Host.waitFor(() -> game.flyingIconArea == -1 && game.unlockingArea == 0));
        Host.press(-7);
        assertTrue("main menu", Host.reaches(4));
        Thread.sleep(300);
        Host.press(-2);
        // Down reaches entry 1, Continue.
        assertEquals("continue shown", 1, game.menuSelection);
        Host.press(-5);
        assertTrue(Host.reaches(28));
        assertTrue("world map", Host.reaches(27));

        // # 4 7 7 2 on the world map opens the cheat page; 6 +50 coins, 7 +5 gems, left soft
        // applies and returns.
        Thread.sleep(300);
        // Save offsets 4 and 6 hold coins and gems. They are read before the cheat so only its
        // additions are compared.
        int coins = GameCanvas2.readShort(GameCanvas2.saveData, 4);
        int gems = GameCanvas2.readShort(GameCanvas2.saveData, 6);
        // The key codes are the characters '#', '4', '7', '7', '2'. 54 and 55 below are '6' and
        // '7'.
        int[] code = {35, 52, 55, 55, 50};
        for (int i = 0; i < code.length; i++)
            Host.press(code[i]);
        assertTrue("cheat page", Host.reaches(24));
        int items = game.gemCount;
        Host.press(54);
        Host.press(55);
        assertEquals(items + 5, game.gemCount);
        Host.press(-6);
        assertTrue(Host.reaches(27));
        assertEquals(coins + 50, GameCanvas2.readShort(GameCanvas2.saveData, 4));
        // The page's gem value is the played level's gem counter, so all of it is added.
        assertEquals(gems + items + 5, GameCanvas2.readShort(GameCanvas2.saveData, 6));
    }
}
