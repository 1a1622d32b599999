public final class MathUtil {
    public static int lerpColor(int from, int to, int t, int t0, int t1) { return 0;
    }
    public static int approxDistance(int dx, int dy) { return 0;
    }
}
