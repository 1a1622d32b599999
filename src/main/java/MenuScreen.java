import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
    public int[] handleInput(int delta) { return null;
    }
    public void show() {
    }
    public MenuScreen() {
    }
    public void setup(int rows, int columns, int style) {
    }
    public void setTitle(String text, Image image, int style) {
    }
    public void addItem(int item, int column, String text, AnimSprite sprite, int command) {
    }
    public void addItem(int item, int column, String text, Image[] images, int command) {
    }
    public int[] actions;
    public void layout(int width, int height, boolean flag) {
    }
    public static String[] wrapText(String text, BitmapFont font, int width) { return null;
    }
    public void setStyle(int style) {
    }
    public void setBounds(int x, int y, int w, int h) {
    }
    public void dispose() {
    }
    public void paint(Graphics g, int x, int y) {
    }
    public void addFlag(int flag) {
    }
    public int selectedIndex;
    public void keyEvent(int keyCode, int type) {
    }
    public void pointerEvent(int x, int y, int action) {
    }
    public void paint(Graphics g) {
    }
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int fromColor, int toColor, int steps) {
    }
    public int[] values;
    public int layout;
    public boolean hasTitleSprite;
    public AnimSprite titleSprite;
    public int[] locked;
    public int[][] timings;
    public int itemCount;
    public void setChoiceItem(int item, String text, Image[] icons, String[] choices, Image[] valueIcons, int command) {
    }
    public int[] itemWidths;
    public AnimSprite[] iconSprites;
    public AnimSprite[] valueSprites;
    public void setIconItem(int item, String text, Image[] icons, int a, int b, int c) {
    }
    public boolean hideTitle;
    public int titleWidth;
    public int titlePadding;
    public int[] itemRects;
    public int totalWidth;
    public int availableWidth;
    public boolean hasBorder;
    public int borderWidth;
    public int visibleHeight;
    public int maxHeight;
    public int layoutType;
    public Image[][] icons;
    public int iconHeight;
    public int rowHeight;
    public int totalHeight;
}
