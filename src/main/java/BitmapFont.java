import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
    public int stringWidth(String s) { return 0;
    }
    public int getHeight() { return 0;
    }
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
    }
    public BitmapFont(Object arg0, Object arg1, Font systemFont, int a, int b) throws IOException {
    }
}
