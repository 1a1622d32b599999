/** A box relative to a sprite's anchor. */
public final class SpriteBounds {
    /**
     * Offsets from the anchor, so a box at the anchor itself has x and y of 0.
     */
    public int x;
    public int y;
    public int width;
    public int h;
}
