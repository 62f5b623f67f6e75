import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J26 special levels: from the intro level of a new game, world 0 levels 5 and 8, world 1 level 9
 * and world 2 level 10 are loaded by the pause menu's restart after the world and level are set, as
 * a save with them open would; each must play (its scene mode set) without an exception.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SpecialLevelsTest {
    // Exceptions the game or the emulator print (the host's missing sound device excepted).
    static volatile int exceptions;

    @BeforeClass
    public static void host() throws Exception {
        System.setOut(counting(System.out));
        System.setErr(counting(System.err));
        Host.start();
    }

    static PrintStream counting(final PrintStream out) {
        return new PrintStream(new OutputStream() {
            private final StringBuilder line = new StringBuilder();

            public void write(int b) {
                out.write(b);
                if (b != '\n') {
                    line.append((char) b);
                    return;
                }
                String s = line.toString();
                line.setLength(0);
                if (s.contains("Exception") && !s.contains("Midi") && !s.contains("No line matching"))
                    exceptions++;
            }
        }, true);
    }

    private static GameCanvas2 game() {
        return GameCanvas2.instance;
    }

    // Loads world w level l by the pause menu's restart, then walks for two seconds.
    private static void playSpecial(int w, int l, int mode) throws InterruptedException {
        PauseTest.pause();
        game().cursorPhase = w;
        game().levelIndex = l;
        Host.press(-2);
        Host.press(-5);
        Thread.sleep(400);
        Host.press(-2);
        Host.press(-5);
        assertTrue("loads", PauseTest.loads(5));
        assertTrue("plays", PauseTest.loads(1));
        assertEquals(mode, game().gameMode);
        game().keyPressed(-4);
        Thread.sleep(1000);
        game().keyReleased(-4);
        assertEquals("world " + w + " level " + l, 0, exceptions);
        assertEquals(1, GameCanvas2.screenState);
    }

    @Test
    public void j26_specialLevelsLoadAndPlay() throws Exception {
        assertTrue(Host.toMainMenu());
        Host.press(-5);
        assertTrue(PauseTest.loads(1));
        exceptions = 0;
        playSpecial(0, 5, 1);
        playSpecial(0, 8, 4);
        playSpecial(1, 9, 5);
        playSpecial(2, 10, 3);
    }

}
