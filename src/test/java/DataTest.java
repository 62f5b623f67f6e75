/*
 * Checks that each data file the game reads parses through the game's own loaders. Sprite sheets
 * are opened entry by entry, every palette beyond the one the loader builds is built too, and
 * every animation frame must last at least one tick. Texts, tips, credits, the 21 sounds, the
 * images and the character map are then loaded. The sounds are read a second time through a stream
 * that returns at most 16 bytes per read and compared with the first pass.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Every data file the game reads, through the game's own loaders. */
public class DataTest {
    @BeforeClass
    public static void host() throws Exception {
        Host.start();
    }

    static final String[] SHEETS = {"/ui.f", "/cm.f", "/demoui.f", "/iga.f", "/spl.f", "/0.f", "/1.f", "/2.f",
        "/gen0.f", "/gen1.f", "/gen2.f", "/gen3.f", "/gen4.f", "/o.f", "/mmv.f", "/ms.f", "/mm0.f", "/mm1.f",
        "/b0.f", "/b1.f"};

    @Test
    public void everySheetLoadsAndBuildsEachPalette() throws Exception {
        for (int f = 0; f < SHEETS.length; f++) {
            InputStream in = DataTest.class.getResourceAsStream(SHEETS[f]);
            // The test takes the file's first byte as its number of entries.
            int entries = in.read();
            in.close();
            for (int e = 0; e < entries; e++) {
                SpriteSheet sheet = GameCanvas2.loadSpriteSheetAt(SHEETS[f], e);
                // The loader must already have built palette 0.
                assertNotNull(SHEETS[f] + " #" + e, sheet.moduleImages[0][0]);
                for (int p = 1; p < sheet.moduleImages.length; p++)
                    sheet.buildImages(p, 0, -1, -1);
                for (int a = 0; a < sheet.animLengths.length; a++)
                    for (int i = 0; i < sheet.frameCount(a); i++)
                        assertTrue(sheet.frameDuration(a, i) >= 1);
            }
        }
    }

    @Test
    public void textsSoundsAndImagesLoad() throws Exception {
        String[] labels = GameCanvas2.loadStrings("/lang.f", 115);
        assertNotNull(labels[114]);
        assertNotNull(GameCanvas2.loadStrings("/lang_IGA.f", 35)[34]);
        // The credits must hold the '$' that GloftDIRU.creditsInsert is copied over from.
        assertTrue(new String(GameCanvas2.readResource("/cr.f", 0)).indexOf('$') >= 0);
        assertNotNull(GameCanvas2.readResource("/tips.f", 8));
        SoundPlayer sound = new SoundPlayer();
        sound.load();
        for (int n = 0; n < 21; n++)
            sound.loadSound(n);
        assertNotNull(SoundPlayer.sounds[20]);
        byte[][] whole = new byte[21][];
        // Each sound's bytes are kept as read in one call, for the capped pass below to match.
        for (int n = 0; n < 21; n++)
            SoundPlayer.sounds[n].read(whole[n] = new byte[SoundPlayer.sounds[n].available()]);
        // A jar's inflating stream may hand over fewer bytes than asked for in one read.
        sound.load();
        sound.soundStream = new FilterInputStream(sound.soundStream) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 16));
            }
        };
        for (int n = 0; n < 21; n++) {
            sound.loadSound(n);
            byte[] got = new byte[whole[n].length];
            SoundPlayer.sounds[n].read(got);
            assertArrayEquals("sound " + n, whole[n], got);
        }
        String[] images = {"/ad1", "/ad2", "/ad3", "/ad4", "/i", "/m"};
        for (int i = 0; i < images.length; i++)
            assertNotNull(Image.createImage(images[i]));
        InputStream in = DataTest.class.getResourceAsStream("/mc");
        // /mc fills SpriteSheet.charMap, whose 256 entries map one character each.
        assertEquals(256, in.read(new byte[300]));
    }
}
