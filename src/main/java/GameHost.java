import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameHost extends Canvas implements Runnable {
    public static DCLux game;
    public static GameHost instance;
    public static boolean repaintNeeded;
    public static boolean inMenu;
    public boolean quitRequested;

    public static boolean openLink(String url) {
        return false;
    }

    public void resume() {
    }

    public void run() {
    }

    protected void paint(Graphics g) {
    }
}
