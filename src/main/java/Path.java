public final class Path {
    public static int[] find(int fromX, int fromY, int toX, int toY) { return null;
    }
}
