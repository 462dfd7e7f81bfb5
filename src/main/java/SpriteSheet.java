/*
 * Draws frames cut from one image. Each frame picks a packed region through order and a drawRegion
 * transform through flip, so several frames can share one region under different transforms.
 */
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {
    private static final int[] TRANSFORM = {0, 5, 3, 6, 2, 4, 1, 7};
    private Image image;
    private long[] frames;
    private byte[] order, flip;
    public int frameCount;

    public static SpriteSheet create(String png, long[] frames, byte[] order, byte[] flip) throws IOException {
        SpriteSheet s = new SpriteSheet();
        s.image = Image.createImage("/" + png);
        s.frames = frames;
        s.order = order;
        s.flip = flip;
        s.frameCount = order.length;
        return s;
    }

    public void drawFrame(int f, int x, int y) {
        // A region packs x, y, width and height in 16 bits each, from the top bits down.
        long r = frames[order[f]];
        Engine.graphics.drawRegion(image, (int) (r >>> 48), (int) (r >>> 32) & 0xFFFF, (int) (r >>> 16) & 0xFFFF, (int) r & 0xFFFF,
                TRANSFORM[flip[f]], x, y, Graphics.TOP | Graphics.LEFT);
    }

    public int frameWidth(int f) {
        // Odd flip values swap the two fields, so the drawn width comes from the height field.
        return (int) (frames[order[f]] >>> ((flip[f] & 1) == 0 ? 16 : 0)) & 0xFFFF;
    }

    public int frameHeight(int f) {
        return (int) (frames[order[f]] >>> ((flip[f] & 1) == 0 ? 0 : 16)) & 0xFFFF;
    }
}
