/*
 * Drives one headless emulated MIDlet shared by every test in the JVM: it starts the MIDlet once,
 * sends key events through the display, waits by polling, and keeps what the game's threads throw.
 * Tests call these static helpers, and PlayTest extends the class so it can use the names
 * unqualified.
 */
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class MidletHarness {
    /**
     * Negative codes stand for the device's direction, fire and soft keys; tests pass digit keys
     * as their character codes.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Set by the default uncaught-exception handler; a later fault replaces an earlier one.
     */
    public static Throwable fault; // what the game's threads threw

    public static MIDlet start() {
        // Each test class calls start, but only the first call boots the MIDlet.
        if (midlet() != null) return midlet();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> fault = e);
        System.setProperty("java.awt.headless", "true");
        // The memory record store starts empty for every JVM run, and the system class loader lets
        // tests read the same SNBMidlet statics that the game changes.
        Headless.main(new String[] {"--rms", "memory", "--device", "org/microemu/device/large/device.xml",
                "--propertiesjad", "SNBMidlet.jad", "--appclassloader", "system", "SNBMidlet"});
        // Waits up to 10 s for the MIDlet, its display and a current displayable, and checks that
        // the MIDlet's class name is SNBMidlet.
        if (!waitUntil(() -> midlet() != null && display() != null && display().getCurrent() != null, 10000)
                || !midlet().getClass().getName().equals("SNBMidlet"))
            throw new IllegalStateException("MIDlet did not start");
        return midlet();
    }

    // the first start's language menu: English
    public static void english() {
        // Presses only if the language menu shows within 5 s; DOWN then FIRE picks the entry below
        // the first.
        if (waitUntil(() -> SNBMidlet.currentScreen == 23, 5000)) {
            press(DOWN);
            press(FIRE);
        }
    }

    // from the first start to the title (18): English, then the sound prompt's left soft key
    public static void toTitle() {
        start();
        english();
        // These waits do not fail on timeout; callers check the screen afterwards.
        waitUntil(() -> SNBMidlet.currentScreen == 13, 15000);
        waitMs(200);
        press(SOFT_LEFT);
        waitUntil(() -> SNBMidlet.currentScreen == 18, 15000);
    }

    public static void key(int k) {
        press(k);
        waitMs(80);
    }

    // waits for screen s and fails on a fault of the game's threads or on another screen
    public static void at(int s) {
        boolean ok = waitUntil(() -> SNBMidlet.currentScreen == s, 15000);
        // The extra 200 ms and the fault check come before the screen check, so an exception from
        // a game thread is reported ahead of a wrong screen.
        waitMs(200);
        noFault();
        if (!ok) throw new AssertionError("screen " + SNBMidlet.currentScreen + " (from " + SNBMidlet.previousScreen + "), not " + s);
    }

    public static void noFault() {
        if (fault != null) throw new AssertionError("game thread: " + fault, fault);
    }

    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static void press(int keyCode) {
        hold(keyCode, 100);
    }

    public static void hold(int keyCode, int ms) {
        display().keyPressed(keyCode);
        waitMs(ms);
        display().keyReleased(keyCode);
        // The 50 ms after the release lets the game see the key up before the next event.
        waitMs(50);
    }

    public static void pause() {
        MIDletBridge.getMIDletAccess().pauseApp();
    }

    public static void resume() throws Exception {
        MIDletBridge.getMIDletAccess().startApp();
    }

    public static void waitMs(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean waitUntil(BooleanSupplier condition, int ms) {
        // Polls every 20 ms and returns true at once if the condition already holds; returns false
        // only once the deadline has passed with the condition still false.
        for (long end = System.currentTimeMillis() + ms; !condition.getAsBoolean(); waitMs(20))
            if (System.currentTimeMillis() > end) return false;
        return true;
    }
}
