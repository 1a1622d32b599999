import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text with a system font in a fixed colour, with an optional shadow one pixel down and
 * right. The first two arguments (bitmap font data) are always null: no font art ships.
 */
public final class BitmapFont {
    private final Font font;
    private final int color;
    // -1 for no shadow
    private final int shadow;

    /**
     * data and widths are ignored: all drawing and measuring goes through systemFont.
     */
    public BitmapFont(Object data, Object widths, Font systemFont, int color, int shadow) throws IOException {
        this.font = systemFont;
        this.color = color;
        this.shadow = shadow;
    }

    public int stringWidth(String s) {
        return font.stringWidth(s);
    }

    public int getHeight() {
        return font.getHeight();
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(font);
        // The shadow goes first so the text is drawn over it.
        if (shadow != -1) {
            g.setColor(shadow);
            g.drawString(s, x + 1, y + 1, anchor);
        }
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }
}
