/*
 * Checks the options screens and the settings saved in record "p", in name order on the one shared
 * MIDlet. The tests cover the sound prompt on first start, vibration, key layout, language from
 * options, settings reloaded on restart, defaults when the record's version differs, and a key
 * code on the title that unlocks everything. Engine's private soundOn flag is read through
 * reflection to compare the master sound switch with SNBMidlet's own flag.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {
    static void key(int k) {
        MidletHarness.press(k);
        MidletHarness.waitMs(200);
    }

    static boolean at(int s) {
        return MidletHarness.waitUntil(() -> SNBMidlet.currentScreen == s && SNBMidlet.nextScreen < 0, 3000);
    }

    static void options() {
        assertTrue(at(18));
        // At most six RIGHT presses to title item 2, the options entry.
        for (int n = 0; n < 6 && SNBMidlet.selectedIndex != 2; n++) key(MidletHarness.RIGHT);
        key(MidletHarness.FIRE);
        assertTrue(at(12));
    }

    static void restart() {
        MidletHarness.pause();
        MidletHarness.waitMs(200);
        ((SNBMidlet) MidletHarness.midlet()).onStart();
        key(MidletHarness.FIRE);
        // The restart counts as done when previousScreen is 28; the sound prompt is dismissed if
        // it comes up.
        assertTrue(MidletHarness.waitUntil(() -> SNBMidlet.previousScreen == 28, 3000));
        if (at(13)) key(MidletHarness.SOFT_LEFT);
    }

    static boolean masterSound() throws Exception {
        Field f = Engine.class.getDeclaredField("soundOn");
        f.setAccessible(true);
        return f.getBoolean(null);
    }

    @Test
    public void a1SoundOnFirstStartSwitchesTheMaster() throws Exception {
        MidletHarness.start();
        MidletHarness.english();
        assertTrue(at(13));
        assertEquals("after the language menu", 23, SNBMidlet.previousScreen);
        // Without sound the prompt opens with another item chosen, and the rest of the test is
        // skipped.
        if (!SNBMidlet.soundAvailable) {
            assertNotEquals("sound greyed", 0, SNBMidlet.selectedIndex);
            return;
        }
        assertEquals(0, SNBMidlet.selectedIndex);
        // FIRE on item 0 sets both the game's flag and Engine's master switch.
        key(MidletHarness.FIRE);
        assertTrue(SNBMidlet.soundEnabled);
        assertTrue(masterSound());
        // RIGHT switches both off again.
        key(MidletHarness.RIGHT);
        assertFalse(SNBMidlet.soundEnabled);
        assertFalse(masterSound());
        key(MidletHarness.RIGHT);
        // The left soft key leaves the prompt for the title, and FIRE then opens the title menu.
        key(MidletHarness.SOFT_LEFT);
        assertTrue(at(18));
        key(MidletHarness.FIRE);
    }

    @Test
    public void a2VibrationGreyedWithoutVibrator() {
        options();
        boolean on = SNBMidlet.vibrationEnabled;
        key(MidletHarness.DOWN);
        // With a vibrator, DOWN reaches item 1 and FIRE flips it; without one, DOWN skips straight
        // to item 2.
        if (SNBMidlet.vibrationAvailable) {
            assertEquals(1, SNBMidlet.selectedIndex);
            key(MidletHarness.FIRE);
            assertEquals(!on, SNBMidlet.vibrationEnabled);
        } else {
            assertEquals("vibration skipped", 2, SNBMidlet.selectedIndex);
        }
        key(MidletHarness.SOFT_RIGHT);
    }

    @Test
    public void a3KeyLayoutRemapsAndShowsControls() {
        options();
        while (SNBMidlet.selectedIndex != 2) key(MidletHarness.DOWN);
        key(MidletHarness.FIRE);
        assertTrue(at(24));
        // The right soft key leaves the layout screen without choosing.
        key(MidletHarness.SOFT_RIGHT);
        assertTrue(at(12));
        while (SNBMidlet.selectedIndex != 2) key(MidletHarness.DOWN);
        key(MidletHarness.FIRE);
        assertTrue(at(24));
        key(MidletHarness.DOWN);
        key(MidletHarness.FIRE);
        // The second layout entry shows the controls pages on screen 25.
        assertTrue(at(25));
        assertEquals(0, SNBMidlet.keyLayout);
        String page = String.join(" ", SNBMidlet.pageLines[0]);
        // The chosen layout has 5 and 8 swapped, with 5 dropping and 8 shooting.
        assertTrue("5 and 8 swapped: " + page, page.contains("5: drop") && page.contains("8: shoot"));
        // The left soft key pages on, at most nine times, until the pages give way to options.
        for (int n = 0; n < 9 && SNBMidlet.currentScreen == 25; n++) key(MidletHarness.SOFT_LEFT);
        assertTrue(at(12));
    }

    @Test
    public void a4LanguageFromOptionsBackToOptions() {
        // Starts from the options screen that a3 left.
        for (int n = 0; n < 4 && SNBMidlet.selectedIndex != 3; n++) key(MidletHarness.DOWN);
        key(MidletHarness.FIRE);
        assertTrue(at(23));
        key(MidletHarness.SOFT_RIGHT);
        assertTrue(at(12));
    }

    @Test
    public void b1SettingsReadBackOnNextStart() {
        boolean sound = SNBMidlet.soundEnabled;
        // Both changes are made only in memory, so the restart should bring back the saved values.
        SNBMidlet.soundEnabled = !sound;
        SNBMidlet.keyLayout = -1;
        restart();
        assertEquals(sound, SNBMidlet.soundEnabled);
        assertEquals("en", SNBMidlet.languageCode);
        assertEquals("layout", 0, SNBMidlet.keyLayout);
    }

    @Test
    public void b2OtherVersionFallsBackToDefaults() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        // The leading short is one the test expects the game not to accept as its saved-data
        // version, so every following field must be ignored.
        out.writeShort(11104);
        out.writeBoolean(true);
        out.writeBoolean(true);
        out.writeUTF("en");
        Engine.writeRecord("p", b.toByteArray());
        restart();
        // Defaults: sound and vibration off, no key layout, and a first high score of 1000.
        assertFalse(SNBMidlet.soundEnabled);
        assertFalse(SNBMidlet.vibrationEnabled);
        assertEquals(-1, SNBMidlet.keyLayout);
        assertEquals(1000, SNBMidlet.highScores[0]);
    }

    @Test
    public void c1TitleKeyCodeUnlocksAll() {
        // Gets to the title from whatever the restart left open.
        if (MidletHarness.waitUntil(() -> SNBMidlet.currentScreen == 23, 1000)) key(MidletHarness.FIRE);
        if (MidletHarness.waitUntil(() -> SNBMidlet.currentScreen == 13, 1000)) key(MidletHarness.SOFT_LEFT);
        assertTrue(at(18));
        if (SNBMidlet.titleState == 0) key(MidletHarness.FIRE);
        // Clears record "g", so the check below proves the key code writes it.
        Engine.writeRecord("g", null);
        // The code is eight digit presses on the title menu.
        for (int k : new int[] {'8', '4', '8', '3', '6', '3', '1', '6'}) key(k);
        assertTrue(at(18));
        assertEquals("title re-entered", 18, SNBMidlet.previousScreen);
        assertTrue(SNBMidlet.challengeUnlocked && SNBMidlet.canContinue);
        // 32767 has its low 15 bits set.
        assertEquals(32767, SNBMidlet.unlockedAreas);
        assertEquals(89303040, SNBMidlet.bonusBits);
        assertNotNull(Engine.readRecord("g"));
        assertEquals(0, SNBMidlet.selectedIndex);
        key(MidletHarness.RIGHT);
        // With challenge unlocked, RIGHT now stops at item 1 instead of skipping it.
        assertEquals("challenge open", 1, SNBMidlet.selectedIndex);
        restart();
        assertTrue("still open on the next start", SNBMidlet.challengeUnlocked);
    }
}
