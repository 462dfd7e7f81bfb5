/*
 * Maps the MIDlet lifecycle onto abstract hooks that the game implements, and holds the frame
 * clock that the Engine loop reads and updates on each tick.
 */
import javax.microedition.midlet.MIDlet;

public abstract class BaseMidlet extends MIDlet {
    public static BaseMidlet midlet;
    public static int frameDelta, elapsedDelta;
    static long lastTick;

    public abstract void onStart();
    public abstract void onPause();
    public abstract void onResume();
    public abstract void onShow();
    public abstract void onDestroy();
    public abstract void update();
    public abstract void draw();
    public abstract void loadPending();

    protected void startApp() {
        // Only the first start creates the loop thread; later starts resume.
        if (midlet == null) {
            midlet = this;
            // the loop thread waits for the canvas size, then calls onStart
            new Thread(new Engine()).start();
        } else {
            onResume();
        }
    }

    protected void pauseApp() {
        Engine.ready = false;
        Engine.clearKeys(); // releases while paused are lost
        onPause();
    }

    protected void destroyApp(boolean unconditional) {
        midlet = null; // ends the loop
        onDestroy();
    }

    /**
     * Call this after long work so that the next tick's elapsedDelta leaves that time out.
     */
    public static void resetFrameClock() {
        lastTick = System.currentTimeMillis();
    }

    public static void exitGame() {
        // Kept in a local because destroyApp clears the static field before notifyDestroyed is
        // called.
        BaseMidlet m = midlet;
        m.destroyApp(true);
        m.notifyDestroyed();
    }

    public static void reportError() {
        new Exception("load error").printStackTrace();
    }
}
