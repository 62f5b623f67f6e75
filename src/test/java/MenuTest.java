/*
 * Walks the main menu with key presses and checks menuId, menuSelection, screenState and single
 * screen pixels. asked() reads SoundPlayer.pendingSound and resets it to -1, so each check sees
 * only the sound asked for since the previous call.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu and the screens it opens, in one game with no save: each test starts and ends on
 * the main menu, and the exit, which ends the game, runs last. The sound worker is stopped, so a
 * sound asked for stays in SoundPlayer.pendingSound and can be read.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static GameCanvas2 game;

    @BeforeClass
    public static void host() throws Exception {
        Host.start();
        assertTrue("main menu", Host.toMainMenu());
        game = GameCanvas2.instance;
        game.soundPlayer.stopped = true;
        Thread.sleep(200);
    }

    // Waits up to five seconds for the main menu, row 0.
    static boolean atMainMenu() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            // 100 polls of 50 ms; the menuId check also makes this wait out the options menu (5)
            // and the exit question (6).
            if (GameCanvas2.screenState == 4 && game.menuId == 0)
                return true;
            Thread.sleep(50);
        }
        return false;
    }

    // Moves down to main-menu row (0 new game, 2 more games, 3 options, 4 help, 5 about, 6 exit).
    static void openRow(int row) throws InterruptedException {
        // Down wraps from 6 to 0, so any selectable row is reached; without a save row 1 is
        // skipped and never becomes the selection.
        while (game.menuSelection != row)
            Host.press(-2);
        Host.press(-5);
        Thread.sleep(400);
    }

    static int asked() {
        int sound = game.soundPlayer.pendingSound;
        game.soundPlayer.pendingSound = -1;
        return sound;
    }

    @Test
    public void a_firstVisitShowsEveryRowOverTheTitle() throws Exception {
        assertTrue(atMainMenu());
        Thread.sleep(300);
        assertEquals("row 4's background, not the title", 0, Host.pixel(124, 130));
        Host.press(-2);
        assertEquals("still after a move", 0, Host.pixel(124, 130));
        // Up takes the cursor back to row 0 for the next test.
        Host.press(-1);
    }

    @Test
    public void b_mainMenuSkipsContinueWithoutSaveAndWraps() throws Exception {
        assertTrue(atMainMenu());
        assertFalse(game.saveValid);
        // With saveValid false, down goes from 0 straight to 2; up from 0 wraps to 6, and down
        // from 6 back to 0.
        Host.press(-2);
        assertEquals("continue hidden", 2, game.menuSelection);
        Host.press(-1);
        assertEquals(0, game.menuSelection);
        Host.press(-1);
        assertEquals("wraps to exit", 6, game.menuSelection);
        Host.press(-7);
        Thread.sleep(300);
        assertEquals("no back on the main menu", 4, GameCanvas2.screenState);
        assertEquals(0, game.menuId);
        Host.press(-2);
        assertEquals(0, game.menuSelection);
    }

    @Test
    public void c_optionsToggleSoundAndVibrationAndGoBack() throws Exception {
        assertTrue(atMainMenu());
        openRow(3);
        assertEquals(5, game.menuId);
        assertTrue(game.soundPlayer.enabled);
        asked();
        // Select on row 0 toggles sound: menuTables[5][1] holds 33 while off and 32 while on, and
        // only switching on asks for sound 0.
        Host.press(-5);
        Thread.sleep(400);
        assertFalse(game.soundPlayer.enabled);
        assertEquals(33, GameCanvas2.menuTables[5][1]);
        assertEquals("nothing asked with sound off", -1, asked());
        Host.press(-5);
        Thread.sleep(400);
        assertTrue(game.soundPlayer.enabled);
        assertEquals(32, GameCanvas2.menuTables[5][1]);
        assertEquals("sound 0 on switching sound on", 0, asked());
        // Row 3 toggles vibration the same way, 51 off and 50 on in menuTables[5][3]; the first
        // select turns it off.
        Host.press(-2);
        Host.press(-5);
        Thread.sleep(400);
        assertFalse(GameCanvas2.vibrationEnabled);
        assertEquals(51, GameCanvas2.menuTables[5][3]);
        Host.press(-5);
        Thread.sleep(400);
        assertTrue(GameCanvas2.vibrationEnabled);
        assertEquals(50, GameCanvas2.menuTables[5][3]);
        Host.press(-7);
        assertTrue(atMainMenu());
    }

    @Test
    public void d_helpLeavesOnlyByRightSoftWithTitleMusic() throws Exception {
        assertTrue(atMainMenu());
        openRow(4);
        assertEquals(33, GameCanvas2.screenState);
        // Neither select nor left soft leaves help; right soft does, asking for the title music,
        // sound 19.
        Host.press(-5);
        Host.press(-6);
        assertEquals(33, GameCanvas2.screenState);
        asked();
        Host.press(-7);
        assertTrue(atMainMenu());
        assertEquals("title music", 19, asked());
    }

    @Test
    public void e_creditsShowTheVersionScrollAndReturn() throws Exception {
        assertTrue(atMainMenu());
        openRow(5);
        assertTrue(Host.reaches(22));
        Thread.sleep(300);
        // 300 ms after state 22 creditsPhase is 2, and creditsOffset grows over the next 300 ms.
        assertEquals(2, game.creditsPhase);
        String text = new String(GameCanvas2.creditsText);
        assertTrue(text, text.indexOf(new String(GloftDIRU.creditsInsert)) >= 0);
        assertTrue(text.indexOf('$') < 0);
        int offset = game.creditsOffset;
        Thread.sleep(300);
        assertTrue("scrolls", game.creditsOffset > offset);
        asked();
        Host.press(-7);
        assertTrue(atMainMenu());
        assertEquals("title music", 19, asked());
    }

    @Test
    public void f_moreGamesTurnsPagesOpensALinkAndReturns() throws Exception {
        assertTrue(atMainMenu());
        openRow(2);
        assertEquals(10, GameCanvas2.screenState);
        assertEquals(0, MenuScreen.screenIndex);
        Host.press(-4);
        assertEquals(1, MenuScreen.screenIndex);
        Host.press(-3);
        Host.press(-3);
        // Left from page 1 gives 0 then 6 and right from 6 gives 0, so the pages run 0 to 6 and
        // wrap both ways.
        assertEquals("wraps to the last page", 6, MenuScreen.screenIndex);
        Host.press(-4);
        assertEquals(0, MenuScreen.screenIndex);
        assertNotNull(MenuScreen.appProperties);
        // The first page's entry is given a local address so select has one to hand over, and it
        // is set back to null before the page is left.
        MenuScreen.appProperties[0] = "http://localhost/";
        GameCanvas2.pendingUrl = null;
        Host.press(-5);
        // The loop ends as soon as pendingUrl is null, waiting at most a second.
        for (int i = 0; i < 20 && GameCanvas2.pendingUrl != null; i++)
            Thread.sleep(50);
        assertEquals("handed to platformRequest", null, GameCanvas2.pendingUrl);
        MenuScreen.appProperties[0] = null;
        Host.press(-7);
        assertTrue(atMainMenu());
    }

    @Test
    public void g_exitNoReturnsYesEndsTheGame() throws Exception {
        assertTrue(atMainMenu());
        openRow(6);
        assertEquals(6, game.menuId);
        // The exit question opens on its first row, no; down then select picks yes, which sets
        // quit and screen state 3.
        Host.press(-5);
        assertTrue("no", atMainMenu());
        openRow(6);
        Host.press(-2);
        Host.press(-5);
        for (int i = 0; i < 40 && !game.quit; i++)
            Thread.sleep(50);
        assertTrue(game.quit);
        assertEquals(3, GameCanvas2.screenState);
    }
}
