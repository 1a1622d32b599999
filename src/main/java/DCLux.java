/*
 * Runs the MIDlet lifecycle for the engine: the first startApp sets up Platform, builds three
 * system-font BitmapFonts, shows a GameHost and starts it on a Backdrop. pauseApp and later
 * startApp calls toggle the paused flag that GameHost.frame reads to skip frames, and destroyApp
 * sets quitRequested so the frame loop ends.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the engine on the first startApp and resumes it after a pause.
 */
public final class DCLux extends MIDlet {
    private boolean started;
    boolean paused;
    private boolean destroyed;

    protected void startApp() {
        if (started) {
            if (paused) {
                paused = false;
                Backdrop.setPaused(false);
            }
            return;
        }
        started = true;
        // GameHost reads paused and calls destroyApp through this reference, so it is set before
        // the host starts its frames.
        GameHost.game = this;
        Platform.init();
        BitmapFont regular = null;
        BitmapFont large = null;
        BitmapFont small = null;
        try {
            regular = new BitmapFont(null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), 0, -1);
            large = new BitmapFont(null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0, -1);
            small = new BitmapFont(null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
        } catch (java.io.IOException e) {
            // system fonts are always there
        }
        GameHost host = new GameHost();
        Display.getDisplay(this).setCurrent(host);
        host.start(new Backdrop(this, regular, large, small));
    }

    protected void pauseApp() {
        paused = true;
        Backdrop.setPaused(true);
    }

    public void destroyApp(boolean unconditional) {
        // GameHost.frame calls destroyApp again once it sees quitRequested; this flag makes that
        // second call do nothing, so notifyDestroyed runs once.
        if (!destroyed) {
            destroyed = true;
            GameHost.instance.quitRequested = true;
            notifyDestroyed();
        }
    }

    public void setLanguage(int index) {
        Platform.setLanguage(index);
    }

    /** The score tables: the free-play map first, then cities 0-6. */
    public String[][] getLevelNames() {
        String[][] names = new String[8][1];
        for (int i = 0; i < 8; i++) {
            // (i + 7) % 8 shifts the order: i = 0 gives city 7, the free-play map, and i = 1 gives
            // city 0.
            names[i][0] = Platform.getText(CityManager.cityNameIds[(i + 7) % 8]);
        }
        return names;
    }

    public String formatScore(int score) {
        return String.valueOf(score);
    }
}
