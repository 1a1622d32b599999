/**
 * Shortest walk between two tiles over cells that are not blocked, moving to the four neighbours.
 */
public final class Path {
    private static final int[] STEP_X = {1, -1, 0, 0};
    private static final int[] STEP_Y = {0, 0, 1, -1};

    /**
     * Returns the tiles from start to goal inclusive, each packed as x + (y << 8), or null when
     * the goal cannot be reached.
     */
    public static int[] find(int fromX, int fromY, int toX, int toY) {
        int w = MapData.getWidth();
        int h = MapData.getHeight();
        // the cell each reached cell was entered from, plus one; 0 = not reached yet
        int[] cameFrom = new int[w * h];
        int[] queue = new int[w * h];
        int start = fromX + fromY * w;
        int goal = toX + toY * w;
        int head = 0;
        int tail = 1;
        queue[0] = start;
        // The start points to itself, which ends the walk back below; storing each cell plus one
        // keeps 0 free for not reached.
        cameFrom[start] = start + 1;
        // Breadth-first order makes the first route to the goal a shortest one. Each cell is
        // queued at most once, so w * h slots suffice.
        while (head < tail && cameFrom[goal] == 0) {
            int cell = queue[head++];
            for (int d = 0; d < 4; d++) {
                int x = cell % w + STEP_X[d];
                int y = cell / w + STEP_Y[d];
                if (x >= 0 && y >= 0 && x < w && y < h && cameFrom[x + y * w] == 0 && !MapData.isBlocked(x, y)) {
                    cameFrom[x + y * w] = cell + 1;
                    queue[tail++] = x + y * w;
                }
            }
        }
        if (cameFrom[goal] == 0) {
            return null;
        }
        int length = 1;
        for (int cell = goal; cell != start; cell = cameFrom[cell] - 1) {
            length++;
        }
        int[] path = new int[length];
        for (int cell = goal; length > 0; cell = cameFrom[cell] - 1) {
            // Packing needs x below 256: tile (3, 2) becomes 3 + 512 = 515. When start equals goal
            // the path is that one tile.
            path[--length] = cell % w + (cell / w << 8);
        }
        return path;
    }
}
