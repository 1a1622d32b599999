import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The modal message box over the game and city screens. Its callers close it (visible = false).
 * Fire or a positive soft command confirms it; a style 1 dialog is a question that counts as
 * confirmed by the fire its caller sees. Nothing is confirmed or finished while the box opens.
 */
public final class DialogBox {
    private static final int OPEN_TIME = 250;
    private static final int MARGIN = 8;
    private static final int PAD = 6;

    public static boolean visible;
    // the id of the dialog the player confirmed, -1 while none is
    public static int result = -1;
    private static int id;
    private static int style;
    private static String[] text;
    private static int time;
    private static int top;
    private static boolean confirmed;

    /** Shows the lines, wrapped to the box and at backslash-n. The title and images are unused. */
    public static void show(int id, Object title, String[] lines, Object images, int style) {
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            // "\\n" is the two characters backslash and n, not a newline; wrapText breaks there.
            all.append(i > 0 ? "\\n" : "").append(lines[i]);
        }
        // Screen width less the margin and the padding on both sides.
        int width = Platform.getWidth() - 2 * MARGIN - 2 * PAD;
        text = MenuScreen.wrapText(all.toString(), SettingsStore.smallFont, width);
        DialogBox.id = id;
        DialogBox.style = style;
        result = -1;
        confirmed = false;
        top = 0;
        time = 0;
        visible = true;
    }

    /** true: the box opens over OPEN_TIME ms; false: it is open at once. */
    public static void setModal(boolean flag) {
        time = flag ? 0 : OPEN_TIME;
    }

    public static void update(int delta) {
        time += delta;
    }

    public static boolean isFinished() {
        return time >= OPEN_TIME;
    }

    public static boolean isConfirmed() {
        // A question (style 1) needs no key: it counts once the box is open.
        return isFinished() && (confirmed || style == 1);
    }

    public static void close() {
        visible = false;
    }

    public static void keyEvent(int keyCode, int type) {
        int action = Platform.getGameAction(keyCode);
        // Type 3 is a soft command, confirmed when its type is 0; type 0 is a press. Either
        // confirms only once the box is fully open.
        if (type == 3 ? Platform.getCommandType(keyCode) == 0 : type == 0 && action == Canvas.KEY_NUM5) {
            if (isFinished()) {
                confirmed = true;
                result = id;
            }
        } else if (type == 0 && (action == Canvas.KEY_NUM2 || action == Canvas.KEY_NUM8)) {
            scroll(action == Canvas.KEY_NUM2 ? -1 : 1);
        }
    }

    /** A tap below the middle of the screen scrolls down a line, above it up. */
    public static void pointerEvent(int x, int y, int action) {
        if (action == 0) {
            // Only a press (action 0) scrolls.
            scroll(y > Platform.getHeight() / 2 ? 1 : -1);
        }
    }

    public static void paint(Graphics g) {
        BitmapFont font = SettingsStore.smallFont;
        int lineHeight = font.getHeight() + 2;
        int w = Platform.getWidth() - 2 * MARGIN;
        int h = rows() * lineHeight + 2 * PAD;
        if (!isFinished()) {
            // Grows with time. For example, at 125 ms the box is half its height.
            h = h * time / OPEN_TIME;
        }
        // - binds before >>, so the box is centred: (height - h) / 2.
        int y = Platform.getHeight() - h >> 1;
        g.setColor(0);
        g.fillRect(MARGIN, y, w, h);
        g.setColor(0xFFFFFF);
        g.fillRect(MARGIN + 2, y + 2, w - 4, h - 4);
        if (isFinished()) {
            for (int i = 0; i < rows(); i++) {
                int ly = y + PAD + i * lineHeight;
                font.drawString(g, text[top + i], MARGIN + PAD, ly, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /** Lines shown at once: all that fit in three quarters of the screen height. */
    private static int rows() {
        // For example, a 320-pixel screen with a 14-pixel font: (240 - 12) / 16 = 14 lines.
        int fit = (Platform.getHeight() * 3 / 4 - 2 * PAD) / (SettingsStore.smallFont.getHeight() + 2);
        return Math.min(text.length, fit);
    }

    private static void scroll(int step) {
        // Clamped so the last page is full. When everything fits, text.length - rows() is 0 and
        // top stays 0.
        top = Math.max(0, Math.min(top + step, text.length - rows()));
    }
}
