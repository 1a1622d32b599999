import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The sprite resource of an id. No art ships, so every id is one blank box centred on its anchor:
 * 48 px for group 5 (map tiles and city art, laid out on the 48 px tile grid), 24 px otherwise.
 * Its grey shade follows the id, so that different tiles and buildings can be told apart.
 */
public final class ImageSource {
    private static final Hashtable loaded = new Hashtable();
    final Image image;
    final SpriteBounds bounds = new SpriteBounds();

    private ImageSource(int size, int shade) {
        image = box(size, size, shade);
        // Centres the box on the anchor: size 48 gives -24.
        bounds.x = -size / 2;
        bounds.y = -size / 2;
        bounds.width = size;
        bounds.h = size;
    }

    public static ImageSource load(int id) {
        return load(id, false);
    }

    public static ImageSource load(int id, boolean flag) {
        // Each id is built once; later calls return the same instance.
        ImageSource source = (ImageSource) loaded.get(new Integer(id));
        if (source == null) {
            // The group is id >> 16. The shade lies in 0xB1..0xF0: id 1 gives 0xF0 - 37 = 0xCB.
            source = new ImageSource(id >> 16 == 5 ? 48 : 24, 0xF0 - (id * 37 & 0x3F));
            loaded.put(new Integer(id), source);
        }
        return source;
    }

    /** A placeholder image: a light grey box with a darker frame. */
    static Image box(int w, int h, int shade) {
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        // Repeats the shade byte in red, green and blue, so 0xC0 gives the grey 0xC0C0C0.
        g.setColor(shade * 0x10101);
        g.fillRect(0, 0, w, h);
        g.setColor(0x808080);
        g.drawRect(0, 0, w - 1, h - 1);
        return image;
    }
}
