import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {
    @Test
    public void startEntersBootScreenThenTitle() {
        MidletHarness.start();
        assertTrue("left the boot screen", MidletHarness.waitUntil(() -> SNBMidlet.currentStage == 18 || SNBMidlet.currentStage == 13, 10000));
        assertEquals("came from the boot screen", 28, SNBMidlet.currentScreen);
    }
}
