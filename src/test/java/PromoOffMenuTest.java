import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * With a descriptor whose promo properties are all "del" and no save: the main menu hides both
 * "Continue" and "more games", and UP and DOWN step over them.
 */
public class PromoOffMenuTest {
    @Test
    public void upAndDownVisitOnlyTheVisibleRows() throws Exception {
        // Every promo property is "del" and there is no save, so rows 1 and 2 of the menu are
        // hidden.
        Host.start("--propertiesjad", "src/test/resources/promo-off.jad");
        assertTrue(Host.toMainMenu());
        GameCanvas2 game = GameCanvas2.instance;
        assertFalse(game.saveValid);
        assertEquals("no promo page", -1, MenuScreen.firstScreen);
        Host.press(-2);
        // DOWN from row 0 skips hidden rows 1 and 2 and lands on row 3.
        assertEquals("options", 3, game.menuSelection);
        Host.press(-1);
        assertEquals("new game", 0, game.menuSelection);
    }
}
