/*
 * Checks how the game behaves when the emulator pauses and resumes the MIDlet. The setup brings
 * the game to screen 19 on a fresh boot, pausing once at the boot's language menu to record
 * whether that counts as paused; later it only puts screen 19 back. The tests check that play
 * freezes after a pause until a key is pressed, and that the key held across a pause is dropped;
 * the @After method fails on any fault from a game thread.
 */
import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

public class PauseResumeTest {
    /**
     * Stays null unless this class booted the MIDlet itself, in which case the boot test is
     * skipped by assumption.
     */
    static Boolean bootPaused;

    static Object get(Class<?> c, String name) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static boolean paused() throws Exception {
        return (Boolean) get(SNBMidlet.class, "paused");
    }

    static boolean at(int screen) {
        return MidletHarness.waitUntil(() -> SNBMidlet.currentScreen == screen, 5000);
    }

    @Before
    public void toChallengeMenu() throws Exception {
        // A full boot happens only when no MIDlet is running yet.
        if (MidletHarness.midlet() == null) {
            MidletHarness.start();
            assertTrue(at(23)); // the language menu reached from the boot screen
            MidletHarness.pause();
            // Read between pause and resume, while the language menu is showing.
            bootPaused = paused();
            MidletHarness.resume();
            MidletHarness.english();
            assertTrue(at(13));
            // Set directly so that title item 1 leads to the challenge menu.
            SNBMidlet.challengeUnlocked = true;
            MidletHarness.press(MidletHarness.FIRE); // sound on
            // '0' leaves the sound prompt for the title.
            MidletHarness.press('0');
            assertTrue(at(18));
            MidletHarness.press(MidletHarness.FIRE);
            // FIRE opens the menu, RIGHT moves to item 1, and FIRE opens screen 19.
            MidletHarness.press(MidletHarness.RIGHT);
            MidletHarness.press(MidletHarness.FIRE);
        } else if (!at(19)) {
            // Any other screen is replaced by forcing screen 19.
            SNBMidlet.nextScreen = 19;
        }
        assertTrue(at(19));
    }

    @Test
    public void languageMenuFromBootIsNotPaused() {
        Assume.assumeNotNull(bootPaused);
        assertFalse(bootPaused);
    }

    @Test
    public void pauseDuringPlayWaitsForAKeyThenPlayGoesOn() throws Exception {
        // A generator whose nextInt always returns 0 makes the play repeatable.
        SNBMidlet.random = new Random() {
            public int nextInt() {
                return 0;
            }
        };
        MidletHarness.press(MidletHarness.FIRE);
        assertTrue(at(0));
        MidletHarness.waitMs(300);
        MidletHarness.pause();
        MidletHarness.waitMs(200);
        // The camera position right after the pause, to compare after resuming.
        int x = SNBMidlet.cameraX;
        assertTrue(paused());
        assertFalse("sound off", (Boolean) get(Engine.class, "soundOn"));
        MidletHarness.resume();
        MidletHarness.waitMs(300);
        // An unchanged camera after 300 ms of resume shows play is frozen.
        assertEquals("frozen until a key", x, SNBMidlet.cameraX);
        int[] px = new int[1];
        ((Image) get(Engine.class, "buffer")).getRGB(px, 0, 1, 1, 1, 1, 1);
        assertEquals("press any key screen", 0xFF331166, px[0]);
        MidletHarness.press('0');
        MidletHarness.waitMs(300);
        assertFalse(paused());
        assertTrue("sound back on", (Boolean) get(Engine.class, "soundOn"));
        assertEquals(0, SNBMidlet.currentScreen);
        // The camera has moved on, but by less than 100, so play carried on from the paused state
        // and did not restart.
        assertTrue("play goes on where it was", SNBMidlet.cameraX > x && SNBMidlet.cameraX < x + 100);
        // Forcing game over, then DOWN and FIRE, leaves play so the next setup can return to
        // screen 19.
        SNBMidlet.gameOver = true;
        assertTrue(at(1));
        MidletHarness.press(MidletHarness.DOWN);
        MidletHarness.press(MidletHarness.FIRE);
    }

    @Test
    public void keyThatEndsThePauseIsDropped() throws Exception {
        // A key pressed before the pause; its release comes only at the end.
        MidletHarness.display().keyPressed('4'); // let go of while paused: no release comes
        MidletHarness.waitMs(100);
        MidletHarness.pause();
        MidletHarness.resume();
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.waitMs(300);
        // FIRE only ends the pause, so no key stays held and the menu is not chosen.
        assertEquals("no key held after the pause", 0, Engine.keysHeld);
        MidletHarness.display().keyReleased('4');
        assertFalse(paused());
        assertEquals("menu not chosen", 19, SNBMidlet.currentScreen);
        assertEquals(-1, SNBMidlet.nextScreen);
    }

    @After
    public void noFault() {
        assertNull(MidletHarness.fault);
    }
}
