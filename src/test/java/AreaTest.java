/*
 * Boots the real midlet once through MidletHarness and loads areas by the path the map takes, from
 * the title into loading screen 26. The tests run in name order on that one game and share its
 * fault field. One test patches an area file, one plays every area, and one truncates a file and
 * expects loading to stall.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Assume;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AreaTest {
    // from the title into the loading screen 26, as the map does
    static void load(int area, int mode) {
        // The midlet is started only once, and either screen 13 or 18 may come first.
        if (MidletHarness.midlet() == null) {
            MidletHarness.start();
            MidletHarness.english();
            MidletHarness.waitUntil(() -> SNBMidlet.currentScreen == 18 || SNBMidlet.currentScreen == 13, 10000);
        }
        SNBMidlet.nextScreen = 18;
        // Waits until the title has run a frame before the area fields are set.
        assertTrue("title", MidletHarness.waitUntil(() -> SNBMidlet.currentScreen == 18 && SNBMidlet.screenFrameTime > 0, 10000));
        SNBMidlet.areaIndex = area;
        SNBMidlet.gameMode = mode;
        SNBMidlet.levelStartFlags = 30489;
        SNBMidlet.nextScreen = 26;
        assertTrue("loading", MidletHarness.waitUntil(() -> SNBMidlet.currentScreen == 26, 5000));
    }

    @Test
    public void animatedTileIsDrawnFromItsSheet() throws Exception {
        byte[] b = AreaTest.class.getResourceAsStream("/glvs.area").readAllBytes();
        // tile 4 is an animation of the one sheet (one step: frame 0, 100 ms), and the ground uses it
        b[12] = 5;
        b[15] = 1;
        b[28] = 1;
        // Four bytes are inserted after byte 28: t[29] to t[32] hold the new entry and the rest
        // shifts by four. Zero bytes among the 200 bytes from t[33] are then set to tile 4.
        byte[] t = new byte[b.length + 4];
        System.arraycopy(b, 0, t, 0, 29);
        t[29] = 1;
        t[32] = 100;
        System.arraycopy(b, 29, t, 33, b.length - 29);
        for (int i = 33; i < 33 + 20 * 10; i++)
            if (t[i] == 0) t[i] = 4;
        // The file is written to the test classpath root so that the game's resource lookup finds
        // t.area; the finally block restores the real name for later tests.
        Files.write(Paths.get(AreaTest.class.getResource("/").toURI()).resolve("t.area"), t);
        SNBMidlet.areaFileNames[0] = "t.area";
        try {
            load(0, 1);
            assertTrue(MidletHarness.waitUntil(() -> MidletHarness.fault != null || SNBMidlet.currentScreen != 26
                    && SNBMidlet.currentScreen != 7 && SNBMidlet.screenFrameTime > 100, 10000));
        } finally {
            SNBMidlet.areaFileNames[0] = "glvs.area";
        }
        MidletHarness.noFault();
    }

    @Test
    public void everyAreaLoadsAndPlays() {
        for (int i = 0; i <= 15; i++) {
            // The pass after area 14 reloads area 0 in mode 0 and labels it glvwc.area.
            String name = i < 15 ? SNBMidlet.areaFileNames[i] : "glvwc.area";
            load(i % 15, i < 15 ? 1 : 0);
            // Step 19 together with a screen other than 26 and 7 means loading finished and play
            // has run for 300 ms.
            boolean played = MidletHarness.waitUntil(() -> MidletHarness.fault != null || SNBMidlet.loadStepIndex == 19
                    && SNBMidlet.currentScreen != 26 && SNBMidlet.currentScreen != 7 && SNBMidlet.screenFrameTime > 300, 10000);
            if (MidletHarness.fault != null) throw new AssertionError(name, MidletHarness.fault);
            assertTrue(name + ": screen " + SNBMidlet.currentScreen + ", step " + SNBMidlet.loadStepIndex, played);
        }
    }

    @Test
    public void truncatedAreaHangsOnLoadingScreen() throws Exception {
        // Skips when an earlier test left a fault, since the assertions read that field.
        Assume.assumeTrue(MidletHarness.fault == null);
        byte[] b = AreaTest.class.getResourceAsStream("/glvs.area").readAllBytes();
        Files.write(Paths.get(AreaTest.class.getResource("/").toURI()).resolve("t.area"), Arrays.copyOf(b, b.length - 1));
        SNBMidlet.areaFileNames[0] = "t.area";
        try {
            load(0, 1);
            MidletHarness.waitMs(1500);
        } finally {
            SNBMidlet.areaFileNames[0] = "glvs.area";
        }
        // the EOF is swallowed: no report, no exit, the cells step retries every tick
        assertEquals(null, MidletHarness.fault);
        assertEquals(26, SNBMidlet.currentScreen);
        assertEquals(8, SNBMidlet.loadStepIndex);
        assertTrue("game still runs", SNBMidlet.screenFrameTime > 1000);
    }
}
