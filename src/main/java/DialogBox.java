import javax.microedition.lcdui.Graphics;

public final class DialogBox {
    public static boolean visible;
    public static void show(int id, Object arg1, String[] lines, Object arg3, int style) {
    }
    public static boolean isConfirmed() { return false;
    }
    public static int result;
    public static void update(int delta) {
    }
    public static void close() {
    }
    public static boolean isFinished() { return false;
    }
    public static void setModal(boolean flag) {
    }
    public static void paint(Graphics g) {
    }
    public static void keyEvent(int keyCode, int type) {
    }
    public static void pointerEvent(int x, int y, int action) {
    }
}
