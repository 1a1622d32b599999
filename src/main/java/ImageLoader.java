import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageLoader {
    public static void drawBar(Graphics g, int x, int y, int value, int color, int fillColor) {
    }
    public static AnimSprite[] loadSprites(int[] ids) { return null;
    }
    public static Image createRangeImage(int radius, int size) { return null;
    }
}
