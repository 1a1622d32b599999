import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Sprite lists by id, and two plain drawing helpers. */
public final class ImageLoader {
    private static Image ring;
    private static int ringRadius;
    private static int ringSize;

    /** One sprite per id; -1 gives a null entry. */
    public static AnimSprite[] loadSprites(int[] ids) {
        AnimSprite[] sprites = new AnimSprite[ids.length];
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] != -1) {
                sprites[i] = new AnimSprite(ImageSource.load(ids[i]));
            }
        }
        return sprites;
    }

    /**
     * A size x size image with a thin ring of the radius (at most size / 2 - 1) round its
     * centre, transparent elsewhere. The last one is kept, since callers ask for it every frame.
     */
    public static Image createRangeImage(int radius, int size) {
        // The cache is keyed on the requested radius, not the clamped one, so only a change of
        // either argument redraws the ring.
        if (ring == null || radius != ringRadius || size != ringSize) {
            // Keeps the ring's outer edge, r + 1, inside the image: size 40 allows r up to 19.
            int r = Math.min(radius, size / 2 - 1);
            int[] argb = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // Doubled offset of the pixel centre from the image centre, kept whole: size 4
                    // gives -3, -1, 1, 3.
                    int dx = 2 * x + 1 - size;
                    int dy = 2 * y + 1 - size;
                    // doubled coordinates: inside 2r + 2 and not inside 2r - 2
                    int d = dx * dx + dy * dy;
                    if (d <= (2 * r + 2) * (2 * r + 2) && d > (2 * r - 2) * (2 * r - 2)) {
                        argb[y * size + x] = 0xFF00FF00;
                    }
                }
            }
            ring = Image.createRGBImage(argb, size, size, true);
            ringRadius = radius;
            ringSize = size;
        }
        return ring;
    }

    /** A 24 x 4 bar with its top left at (x, y): a frame in color, filled value % in fillColor. */
    public static void drawBar(Graphics g, int x, int y, int value, int color, int fillColor) {
        g.setColor(color);
        g.fillRect(x, y, 24, 4);
        g.setColor(fillColor);
        // Scales 0..100 to 0..22 px inside the frame: 50 gives 11.
        g.fillRect(x + 1, y + 1, 22 * value / 100, 2);
    }
}
