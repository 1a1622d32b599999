public final class MathUtil {
    // blends each colour channel from 'from' at t0 to 'to' at t1
    public static int lerpColor(int from, int to, int t, int t0, int t1) {
        int color = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int a = from >> shift & 0xFF;
            int b = to >> shift & 0xFF;
            // Alpha is dropped, and t1 must differ from t0. Halfway from 0 to 0xFF gives 0x7F.
            color |= a + (b - a) * (t - t0) / (t1 - t0) << shift;
        }
        return color;
    }

    // the larger side plus 3/8 of the smaller, within 7% of the true length (dx, dy not negative)
    public static int approxDistance(int dx, int dy) {
        // 3 and 4 give 4 + 1 = 5.
        return Math.max(dx, dy) + (Math.min(dx, dy) * 3 >> 3);
    }
}
