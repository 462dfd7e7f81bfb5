/*
 * Walks the front-end menus of the one running MIDlet with key presses, in name order, since each
 * test starts on the screen the previous one left. The tests cover boot and language, the title
 * menu, help and about, language changes saved in record "p", and finally quit, which ends the
 * MIDlet, so it must run last. Screens are identified by number only.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
    /**
     * The 200 ms pause gives the game loop time to handle the press before the next one.
     */
    static void key(int k) {
        MidletHarness.press(k);
        MidletHarness.waitMs(200);
    }

    static boolean at(int s) {
        // A negative nextScreen means no change of screen is pending, so a screen that is still
        // switching does not count as reached.
        return MidletHarness.waitUntil(() -> SNBMidlet.currentScreen == s && SNBMidlet.nextScreen < 0, 3000);
    }

    // the title menu with item i chosen
    static void open(int i) {
        assertTrue(at(18));
        // At most six RIGHT presses; if item i is never selected, FIRE still opens whatever is
        // selected.
        for (int n = 0; n < 6 && SNBMidlet.selectedIndex != i; n++) key(MidletHarness.RIGHT);
        key(MidletHarness.FIRE);
    }

    // the game's own start again, over what is saved
    static void restart() {
        // Pausing and calling onStart runs the game's startup again on the same objects, so
        // settings come back from the saved records.
        MidletHarness.pause();
        MidletHarness.waitMs(200);
        ((SNBMidlet) MidletHarness.midlet()).onStart();
        key(MidletHarness.FIRE);
    }

    @Test
    public void a1BootAsksTheLanguageThenGoesOn() {
        MidletHarness.start();
        assertTrue(at(23));
        key('0'); // back before a language is chosen
        assertTrue(at(12));
        key(MidletHarness.FIRE); // record "p" is saved with no language
        restart();
        // Because the saved record holds no language, the language menu comes back.
        assertTrue("asks again", at(23));
        MidletHarness.english();
        // Screen 13 appears only when sound or vibration exists; otherwise the start goes straight
        // to the title.
        assertTrue(at(SNBMidlet.soundAvailable || SNBMidlet.vibrationAvailable ? 13 : 18));
        assertEquals(23, SNBMidlet.previousScreen);
        assertEquals(2, SNBMidlet.languageCount);
        assertEquals("en", SNBMidlet.languageCode);
    }

    @Test
    public void a2TitleSplashThenSixItemMenu() {
        // Dismisses the sound prompt if the previous test left it open.
        if (SNBMidlet.currentScreen == 13) key(MidletHarness.SOFT_LEFT);
        assertTrue(at(18));
        assertEquals("press any key", 0, SNBMidlet.titleState);
        key('7');
        assertEquals("menu", 1, SNBMidlet.titleState);
        assertEquals(0, SNBMidlet.selectedIndex);
        key(MidletHarness.RIGHT);
        // One RIGHT from 0 lands on 2, so item 1 is skipped.
        assertEquals("challenge dimmed", 2, SNBMidlet.selectedIndex);
        key(MidletHarness.LEFT);
        // The first LEFT goes from 2 back to 0, skipping 1 again, and the second wraps to the last
        // item.
        key(MidletHarness.LEFT);
        assertEquals("quit is the sixth", 5, SNBMidlet.selectedIndex);
        // The screen that each title item opens, indexed by item.
        int[] to = {15, 19, 12, 16, 14, 17};
        // Only items 0 and 2 are opened here, and each is closed with the right soft key.
        for (int i : new int[] {0, 2}) {
            open(i);
            assertTrue(at(to[i]));
            key(MidletHarness.SOFT_RIGHT);
        }
    }

    @Test
    public void b1HelpPagesBackToTitle() {
        open(3);
        assertTrue(at(16));
        int pages = 0;
        while (SNBMidlet.currentScreen == 16 && pages++ < 9) key(MidletHarness.SOFT_LEFT);
        assertTrue(at(18));
        open(3);
        assertTrue(at(16));
        key(MidletHarness.SOFT_RIGHT);
        assertTrue(at(18));
    }

    @Test
    public void b2AboutShowsVersionAndVendor() {
        open(4);
        assertTrue(at(14));
        String about = String.join("|", SNBMidlet.menuTexts);
        // The version comes from the JAD's MIDlet-Version property, so the about text must follow
        // the descriptor.
        assertTrue(about, about.contains(BaseMidlet.midlet.getAppProperty("MIDlet-Version")));
        // The vendor must be followed by a period.
        assertTrue(about, about.contains(BaseMidlet.midlet.getAppProperty("MIDlet-Vendor") + "."));
        key(MidletHarness.SOFT_RIGHT);
        assertTrue(at(18));
    }

    // from the options' language menu: the strings reload and record "p" keeps the choice
    static void language(String code) throws Exception {
        // At most four DOWN presses to reach options item 3.
        for (int n = 0; n < 4 && SNBMidlet.selectedIndex != 3; n++) key(MidletHarness.DOWN);
        key(MidletHarness.FIRE);
        assertTrue(at(23));
        // languageNames is compared with the code itself, with at most two DOWN presses.
        for (int n = 0; n < 2 && !SNBMidlet.languageNames[SNBMidlet.selectedIndex].equals(code); n++) key(MidletHarness.DOWN);
        key(MidletHarness.FIRE);
        assertTrue(at(12));
        java.lang.reflect.Field f = SNBMidlet.class.getDeclaredField("strings");
        f.setAccessible(true);
        // String 156 names the loaded language in that language, which shows the table was
        // reloaded.
        assertEquals(code.equals("de") ? "Deutsch" : "English", ((String[]) f.get(null))[156]);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Engine.readRecord("p")));
        // The four bytes ahead of the language code in record "p" are skipped, then the code is
        // read as UTF.
        in.skipBytes(4);
        assertEquals(code, in.readUTF());
    }

    @Test
    public void c1LanguageChosenIsSavedAndSecondStartGoesOn() throws Exception {
        open(2);
        assertTrue(at(12));
        language("de");
        // English is chosen last, so later tests run in English.
        language("en");
        key(MidletHarness.SOFT_RIGHT);
        restart();
        assertTrue(at(SNBMidlet.soundAvailable || SNBMidlet.vibrationAvailable ? 13 : 18));
        // previousScreen 28 instead of 23 shows the saved language skipped the language menu.
        assertEquals("no language menu", 28, SNBMidlet.previousScreen);
        if (SNBMidlet.currentScreen == 13) key(MidletHarness.SOFT_LEFT);
    }

    @Test
    public void d1QuitCancelThenConfirmEndsAfterTwoSeconds() {
        open(5);
        assertTrue(at(17));
        key(MidletHarness.SOFT_RIGHT);
        assertTrue(at(18));
        open(5);
        assertTrue(at(17));
        key(MidletHarness.SOFT_LEFT);
        // Screen 32 must come within a second of confirming.
        assertTrue(MidletHarness.waitUntil(() -> SNBMidlet.currentScreen == 32, 1000));
        long t = System.currentTimeMillis();
        assertTrue(MidletHarness.waitUntil(() -> BaseMidlet.midlet == null, 4000));
        // The MIDlet must still exist for more than 1.5 s, and be gone within 4 s.
        assertTrue(System.currentTimeMillis() - t > 1500);
    }
}
