/**
 * A decoration drawn on the map under the buildings. The maps of this game have none: the round
 * keeps an empty list (Backdrop, load step 0).
 */
public final class Overlay {
    public int priority = -1;
    private int x;
    private int y;

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /** Whether a sprite drawn at the screen point (x, y) can be seen. */
    public static boolean inView(AnimSprite sprite, int x, int y) {
        // A sprite counts as seen within a margin of its full width or height beyond each screen
        // edge.
        return x + sprite.getWidth() >= 0 && x - sprite.getWidth() <= Platform.getWidth()
            && y + sprite.getHeight() >= 0 && y - sprite.getHeight() <= Platform.getHeight();
    }

    public void update(int delta) {
    }
}
