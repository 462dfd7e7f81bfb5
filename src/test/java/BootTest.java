import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {
    @Test
    public void firstStartAsksTheLanguageThenGoesOn() {
        MidletHarness.start();
        MidletHarness.english();
        assertTrue("left the boot screen", MidletHarness.waitUntil(() -> SNBMidlet.currentStage == 18 || SNBMidlet.currentStage == 13, 10000));
        assertEquals("came from the language menu of the first start", 23, SNBMidlet.currentScreen);
        assertEquals("en", SNBMidlet.mapName);
    }
}
