import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CityEffect {
    public int getTime() { return 0;
    }
    public void draw(Graphics g, int layer) {
    }
    public boolean isFarm() { return false;
    }
    public boolean isMine() { return false;
    }
    public boolean isPort() { return false;
    }
    public int getType() { return 0;
    }
    public boolean isDone() { return false;
    }
    public boolean isActive() { return false;
    }
    public static int getBudgetBonus(int type, int level) { return 0;
    }
    public int getLevel() { return 0;
    }
    public static int getPrice(int type, int level) { return 0;
    }
    public int getX() { return 0;
    }
    public int getCenterOffsetX() { return 0;
    }
    public int getY() { return 0;
    }
    public int getCenterOffsetY() { return 0;
    }
    public static int getAltRange(int type, int level) { return 0;
    }
    public static int getRange(int type, int level) { return 0;
    }
    public static void drawRange(Graphics g, int x, int y, int radius, Image ring, int tick, boolean flag) {
    }
    public static int getSellPrice(int type, int level) { return 0;
    }
    public static void drawPreview(Graphics g, int type, int level, int x, int y, int tick) {
    }
    public static boolean isEmptyCell(int type, int cx, int cy) { return false;
    }
    public static int getIconFrame(int type, int level) { return 0;
    }
    public static boolean canPlaceAt(int type, int x, int y) { return false;
    }
    public static int getIncome(int type) { return 0;
    }
    public void upgrade(int arg) {
    }
    public static boolean isSolidCell(int type, int cy, int cx) { return false;
    }
    public static int getAnchorX(int type, boolean flag) { return 0;
    }
    public static int getAnchorY(int type, boolean flag) { return 0;
    }
    public boolean isUpgradable() { return false;
    }
    public boolean isLocked() { return false;
    }
    public boolean isReady() { return false;
    }
    public void setMode(int mode) {
    }
    public static String getDescription(int type, int level) { return null;
    }
    public void update(int delta, Actor[] actors) {
    }
    public boolean isSelectable() { return false;
    }
    public void setLevel(int level) {
    }
}
