public final class SpriteBounds {
    public int x;
    public int y;
    public int h;
    public int width;
}
