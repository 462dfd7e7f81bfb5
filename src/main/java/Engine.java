/*
 * Runs the game on a full-screen canvas. The loop thread drives the BaseMidlet hooks, draws into
 * an offscreen image that paint copies to the screen, and latches the key bit masks set by key
 * events once per tick. Each tick computes the frame deltas, latches the keys and the soft-key
 * command, calls loadPending, update and draw, repaints synchronously and sleeps 30 ms. The rest
 * are shared services: archive resources by id, a one-record store per name, up to eight
 * prefetched sound players, and vibration.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class Engine implements Runnable {
    public static Graphics graphics;
    public static int width, height;
    /**
     * Values latched for the current tick: keyStates holds keys pressed since the last tick,
     * keysHeld those still down, and softKeyCommand the chosen command, or -1.
     */
    public static int keyStates, keysHeld, softKeyCommand = -1;
    public static boolean ready;
    private static Canvas canvas; // not Engine itself: Canvas.getKeyCode(int) clashes with the static one
    private static Image buffer;
    private static boolean started, soundOn;
    private static int pressed, held, command = -1;
    private static byte[] slots, archive;
    private static int[] softKeys = {-1, -1};
    private static Object[] players = new Object[8]; // Players; Object[] loads without MMAPI

    Engine() {
        canvas = new Canvas() {
            protected void paint(Graphics g) {
                if (buffer != null) {
                    g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
            }

            // The hooks run only once started is set after onStart, so a show or hide during
            // start-up reaches none of them.
            protected void showNotify() {
                if (started && BaseMidlet.midlet != null) {
                    BaseMidlet.midlet.onResume();
                    BaseMidlet.midlet.onShow();
                }
            }

            protected void hideNotify() {
                ready = false;
                held = 0; // releases while hidden are lost
                if (started && BaseMidlet.midlet != null) {
                    BaseMidlet.midlet.onPause();
                }
            }

            protected void keyPressed(int code) {
                ready = true;
                // Code -6 selects slot 0 and -7 slot 1; soft keys set no key bits.
                if (code == -6 || code == -7) {
                    command = softKeys[-6 - code];
                    return;
                }
                int bit = keyBit(code);
                // Setting pressed as well as held keeps a tap shorter than a tick visible in
                // keyStates.
                pressed |= bit;
                held |= bit;
            }

            protected void keyReleased(int code) {
                held &= ~keyBit(code);
            }
        };
        canvas.setFullScreenMode(true);
        Display.getDisplay(BaseMidlet.midlet).setCurrent(canvas);
    }

    public void run() {
        try {
            // Width and height are read only after the canvas is shown, and the buffer is sized
            // from them.
            while (!canvas.isShown()) {
                Thread.sleep(30);
            }
            width = canvas.getWidth();
            height = canvas.getHeight();
            buffer = Image.createImage(width, height);
            graphics = buffer.getGraphics();
            BaseMidlet m = BaseMidlet.midlet;
            m.onStart();
            started = true;
            while ((m = BaseMidlet.midlet) != null) {
                long now = System.currentTimeMillis();
                BaseMidlet.elapsedDelta = (int) (now - BaseMidlet.lastTick);
                // Stalls are capped for the game: a 450 ms stall gives elapsedDelta 450 but
                // frameDelta 100.
                BaseMidlet.frameDelta = Math.min(BaseMidlet.elapsedDelta, 100);
                BaseMidlet.lastTick = now;
                // latch the keys of this tick
                keyStates = pressed;
                // Clearing pressed makes each press show in keyStates for exactly one tick.
                pressed = 0;
                keysHeld = held;
                softKeyCommand = command;
                command = -1;
                m.loadPending();
                m.update();
                setClip(0, 0, width, height);
                m.draw();
                canvas.repaint();
                // Waits for paint to finish, so the next update does not draw into the buffer
                // while it is being copied.
                canvas.serviceRepaints();
                Thread.sleep(30);
            }
        } catch (InterruptedException e) {
        }
    }

    private static int keyBit(int code) {
        // Digits are checked first, so a digit that is also a game action gives only its digit
        // bit: '0' gives 0x2 and '9' gives 0x400. Unmapped keys give 0 and change nothing.
        if (code >= '0' && code <= '9') {
            return 2 << (code - '0');
        }
        if (code == '#') {
            return 0x800;
        }
        if (code == '*') {
            return 0x1000;
        }
        switch (canvas.getGameAction(code)) {
            case Canvas.LEFT: return 0x2000;
            case Canvas.RIGHT: return 0x4000;
            case Canvas.UP: return 0x8000;
            case Canvas.DOWN: return 0x10000;
            case Canvas.FIRE: return 0x20000;
        }
        return 0;
    }

    public static void clearKeys() {
        keyStates = keysHeld = held = pressed = 0;
        softKeyCommand = command = -1;
    }

    // slots[cmd]: key of command cmd, 0 left, 1 right; 2 (pause, always alone) goes left;
    // a command past the given list goes by its own low bit
    public static void setButtons(byte[] s) {
        slots = s;
    }

    public static void addSoftKey(int cmd) {
        // With slots {0, 1, 0}, command 1 goes right, and command 5, past the list, goes right by
        // its low bit. setButtons must come first, and a later command in the same slot replaces
        // the earlier one.
        softKeys[(cmd < slots.length ? slots[cmd] : cmd) & 1] = cmd;
    }

    public static void clearSoftKeys() {
        softKeys[0] = softKeys[1] = -1;
    }

    public static int getKeyCode(int slot) {
        return softKeys[slot];
    }

    public static void requestRepaint() {
        canvas.repaint();
    }

    public static void setClip(int x, int y, int w, int h) {
        // Translates by the difference from the current translation, so the origin ends at (x, y)
        // whatever it was before; the clip is then relative to that origin.
        graphics.translate(x - graphics.getTranslateX(), y - graphics.getTranslateY());
        graphics.setClip(0, 0, w, h);
    }

    public static void openArchive(String name) throws IOException {
        InputStream in = Engine.class.getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // Reads the whole resource into memory, since openResource needs random access by offset.
        for (int n; (n = in.read(b)) > 0;) {
            out.write(b, 0, n);
        }
        in.close();
        archive = out.toByteArray();
    }

    public static void closeArchive() {
        archive = null;
    }

    public static DataInputStream openResource(int id) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(archive));
        // After 2 bytes comes a table of 4-byte offsets, so id 3 reads the int at bytes 14 to 17.
        // The returned stream runs to the end of the archive, not just to the next entry.
        in.skipBytes(2 + id * 4);
        int off = in.readInt();
        return new DataInputStream(new ByteArrayInputStream(archive, off, archive.length - off));
    }

    public static DataInputStream openStream(String name) {
        return new DataInputStream(Engine.class.getResourceAsStream("/" + name));
    }

    public static Image loadImage(String name) throws IOException {
        return Image.createImage("/" + name);
    }

    public static byte[] readRecord(String store) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            // Only record 1 is read; a missing store or any other failure gives null.
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static void writeRecord(String store, byte[] data) {
        try {
            // Deleting first leaves a fresh store whose single record is record 1, as readRecord
            // expects. Null data only deletes, and failures are ignored.
            RecordStore.deleteRecordStore(store);
        } catch (Exception e) {
        }
        if (data != null) {
            try {
                RecordStore rs = RecordStore.openRecordStore(store, true);
                rs.addRecord(data, 0, data.length);
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    public static int loadSound(String name, boolean isEffect) {
        try {
            int id = 0;
            // Takes the first free slot. With all eight slots taken the index overflows, and the
            // catch returns -1, as it does when the media classes are missing.
            while (players[id] != null) {
                id++;
            }
            Player p = Manager.createPlayer(Engine.class.getResourceAsStream("/" + name + ".wav"), "audio/x-wav");
            p.realize();
            p.prefetch();
            players[id] = p;
            return id;
        } catch (Throwable e) {
            return -1;
        }
    }

    public static void releaseSound(int id) {
        if (id >= 0) {
            ((Player) players[id]).close();
            players[id] = null;
        }
    }

    public static void setSoundOn(boolean on) {
        soundOn = on;
        if (!on) {
            stopSound();
        }
    }

    public static void playSound(int id, int loops) {
        if (soundOn && id >= 0) {
            try {
                Player p = (Player) players[id];
                // Stopping and rewinding first restarts a sound that is already playing.
                p.stop();
                p.setMediaTime(0);
                p.setLoopCount(loops);
                p.start();
            } catch (Exception e) {
            }
        }
    }

    public static void stopSound() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                try {
                    ((Player) players[i]).stop();
                } catch (Exception e) {
                }
            }
        }
    }

    public static boolean isSoundSupported() {
        try {
            // The Throwable catch also covers a device without the media API classes.
            Manager.getSupportedContentTypes(null);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean isVibrationSupported() {
        return Display.getDisplay(BaseMidlet.midlet).vibrate(0);
    }

    // nothing to restart: onPause switched sound off, the game replays its music itself
    public static void resume() {
    }

    public static void vibrate(int ms) {
        Display.getDisplay(BaseMidlet.midlet).vibrate(ms);
    }
}
