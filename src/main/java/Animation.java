/*
 * Plays a frame animation whose whole state is one int the caller keeps: elapsed ms in the high 16
 * bits and flag bits in the low 16. update advances that value, and draw finds the current step by
 * subtracting each step's time from the elapsed value.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class Animation {
    private int mode, total;
    private byte[] steps;
    private int[] sheetFrames, times, dxs, dys;

    public Animation(int steps, int n, int mode) {
        this.mode = mode;
        this.steps = new byte[steps];
        sheetFrames = new int[n];
        times = new int[n];
        dxs = new int[n];
        dys = new int[n];
    }

    /**
     * Each frame's record is a signed sheet frame, an unsigned short duration in ms, then signed
     * dx and dy.
     */
    public static Animation create(int id, int mode) throws IOException {
        DataInputStream in = Engine.openResource(id);
        int n = in.readUnsignedByte();
        Animation a = new Animation(n, n, mode);
        for (int i = 0; i < n; i++)
            a.setFrame(i, i, in.readByte(), in.readUnsignedShort(), in.readByte(), in.readByte());
        return a;
    }

    public void setFrame(int step, int frame, int sheetFrame, int ms, int dx, int dy) {
        steps[step] = (byte) frame;
        sheetFrames[frame] = sheetFrame;
        times[frame] = ms;
        dxs[frame] = dx;
        dys[frame] = dy;
        total += ms;
    }

    public int update(int t, int dtMs) {
        if ((t & 3) == 0)
            return t;
        int e = (t >>> 16) + dtMs;
        if (e >= total) {
            // Non-looping modes park at total << 16, and its clear low bits make later updates
            // return it unchanged; looping with total 300, elapsed 250 and dt 100 gives 50.
            if (mode != 1)
                return total << 16;
            e %= total;
        }
        return e << 16 | t & 0xFFFF;
    }

    public void draw(int t, SpriteSheet sheet, int x, int y, int flags) {
        int e = t >>> 16;
        int i = 0;
        while (i < steps.length - 1 && (e -= times[steps[i]]) >= 0)
            i++;
        int f = steps[i];
        int sf = sheetFrames[f];
        if ((flags & 4) != 0) {
            sf += sheet.frameCount / 2;
            // Reflects the offset around x: with x 100, dx 3 and width 10 the frame is drawn from
            // 87.
            x -= 2 * dxs[f] + sheet.frameWidth(sf);
        }
        sheet.drawFrame(sf, x + dxs[f], y + dys[f]);
    }

    public int firstFrame(int i) {
        int e = 0;
        while (--i >= 0)
            e += times[steps[i]];
        // Low bit 1 marks the returned state as running.
        return e << 16 | 1;
    }

    public int frameCount() {
        return steps.length;
    }
}
