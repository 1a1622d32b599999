import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The sprite resource of an id. No art ships, so every id is one blank box centred on its anchor:
 * 48 px for group 5 (map tiles and city art, laid out on the 48 px tile grid), 24 px otherwise.
 * Sources hold no state, so the ids of one size share a source.
 */
public final class ImageSource {
    private static final ImageSource[] shared = new ImageSource[2];
    final Image image;
    final SpriteBounds bounds = new SpriteBounds();

    private ImageSource(int size) {
        image = box(size, size);
        bounds.x = -size / 2;
        bounds.y = -size / 2;
        bounds.width = size;
        bounds.h = size;
    }

    public static ImageSource load(int id) {
        return load(id, false);
    }

    public static ImageSource load(int id, boolean flag) {
        int k = id >> 16 == 5 ? 1 : 0;
        if (shared[k] == null) {
            shared[k] = new ImageSource(k == 1 ? 48 : 24);
        }
        return shared[k];
    }

    /** A placeholder image: a light box with a grey frame. */
    static Image box(int w, int h) {
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.setColor(0xE0E0E0);
        g.fillRect(0, 0, w, h);
        g.setColor(0x808080);
        g.drawRect(0, 0, w - 1, h - 1);
        return image;
    }
}
