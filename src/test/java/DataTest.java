/*
 * Checks the game's data loaders by calling SNBMidlet's private static methods through reflection
 * once the MIDlet has booted past the language menu. The loaders covered are the string table,
 * text wrapping, sprite sheets and animations read from an archive, and failure on a malformed
 * archive. Lengths of archive entries are worked out from the bytes left in the streams of
 * neighbouring entries.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class DataTest {
    /**
     * Invokes, as a static call, the first declared SNBMidlet method whose name and argument count
     * match; overloads with the same count are not told apart.
     */
    static Object call(String m, Object... a) throws Throwable {
        for (Method x : SNBMidlet.class.getDeclaredMethods())
            if (x.getName().equals(m) && x.getParameterCount() == a.length) {
                x.setAccessible(true);
                try {
                    return x.invoke(null, a);
                } catch (InvocationTargetException e) {
                    // Rethrows the game's own exception, so tests can catch IOException or
                    // ArrayIndexOutOfBoundsException directly instead of
                    // InvocationTargetException.
                    throw e.getCause();
                }
            }
        throw new NoSuchMethodException(m);
    }

    static void start() {
        MidletHarness.start();
        MidletHarness.english();
        // Both 18 and 13 are accepted because either can follow the language menu; a positive
        // frame time shows the screen has been running.
        assertTrue(MidletHarness.waitUntil(() -> (SNBMidlet.currentScreen == 18 || SNBMidlet.currentScreen == 13) && SNBMidlet.screenFrameTime > 0, 10000));
    }

    static int size(int id) throws IOException {
        // The subtraction takes each entry's stream as running to the archive's end, so entry id's
        // length is its remainder minus entry id+1's; e.g. 5000 and 4200 available give 800 bytes.
        // Entry 138 is the last checked, so its whole remainder counts.
        return Engine.openResource(id).available() - (id < 138 ? Engine.openResource(id + 1).available() : 0);
    }

    @Test
    public void everyStringLoads() throws Throwable {
        start();
        call("loadStrings", "en.dat");
        // Ids 0 to 214 inclusive, 215 strings; an index past the table surfaces as
        // ArrayIndexOutOfBoundsException and is reported with its id.
        for (int i = 0; i <= 214; i++)
            try {
                assertNotNull(call("getString", i));
            } catch (ArrayIndexOutOfBoundsException e) {
                fail("string " + i);
            }
    }

    @Test(timeout = 10000)
    public void wrapBreaksAtTheOnlyHyphenOrMarkOfALine() throws Throwable {
        start();
        // The width of "aaaa" is far narrower than the text, so a break is forced; it falls after
        // the hyphen, which stays on the first line.
        assertArrayEquals(new String[] {"aaaaaaaaaa-", "bbbb"}, (String[]) call("wrapText", "aaaaaaaaaa-bbbb", call("measureText", "aaaa")));
        // The '|' mark becomes a visible hyphen at the break.
        assertArrayEquals(new String[] {"aaa-", "bbbbbbbbbb"}, (String[]) call("wrapText", "aaa|bbbbbbbbbb", call("measureText", "aaab")));
    }

    @Test
    public void everySheetAndAnimationLoads() throws Throwable {
        start();
        Engine.openArchive("/b.mbf");
        for (int id = 109; id <= 138; id++)
            try {
                int n = ((SpriteSheet) call("loadSprite", id, null, null, false, false)).frameCount;
                // A sheet needs 3 bytes plus 8 per frame, e.g. 4 frames need 35 bytes.
                assertTrue("sheet " + id + " short", n > 0 && 3 + 8 * n <= size(id));
            } catch (IOException e) {
                throw new AssertionError("sheet " + id, e);
            }
        for (int id = 0; id <= 108; id++) {
            int n = Animation.create(id, 0).frameCount();
            // An animation needs 1 byte plus 5 per frame, e.g. 6 frames need 31 bytes.
            assertTrue("animation " + id + " short", n > 0 && 1 + 5 * n <= size(id));
        }
    }

    @Test
    public void missingPngOrEntryThrowsIOException() throws Throwable {
        start();
        // entry 0 names ".png", entry 1 is past the table
        Files.write(Paths.get(DataTest.class.getResource("/").toURI()).resolve("t.mbf"), new byte[] {0, 1, 0, 0, 0, 6, 0, 0, 0});
        Engine.openArchive("/t.mbf");
        for (int id = 0; id <= 1; id++)
            try {
                call("loadSprite", id, null, null, false, false);
                // Returning normally from either entry is a failure; only IOException passes.
                fail("entry " + id);
            } catch (IOException e) {
            }
    }
}
