/**
 * The tile map of the loaded level. Each cell keeps its terrain in the low three bits (0 ground,
 * 1 road, 2 water, 3 rock, 4 forest; the terrain is also the tile image) and two marks: occupied
 * by a building, and blocked for walking (blocked terrain or a building's solid cell).
 */
public final class MapData {
    private static final int OCCUPIED = 8;
    private static final int BLOCKED = 16;
    private static int width;
    private static int height;
    private static byte[] cells;

    static void create(int w, int h) {
        width = w;
        height = h;
        // A new map is all ground with no marks. Cells are indexed x + y * width, so callers must
        // keep x and y in range.
        cells = new byte[w * h];
    }

    static void setTerrain(int x, int y, int terrain) {
        // Terrain must fit the low three bits; ground and road stay walkable, anything from water
        // up is blocked.
        cells[x + y * width] = (byte) (terrain < 2 ? terrain : terrain | BLOCKED);
    }

    /** Drops the marks of the buildings; blocked terrain stays blocked. */
    static void clearMarks() {
        for (int i = 0; i < cells.length; i++) {
            // Masking to the terrain also undoes setBlocked on ground and road; water, rock and
            // forest are then blocked again.
            cells[i] &= 7;
            if (cells[i] >= 2) {
                cells[i] |= BLOCKED;
            }
        }
    }

    static void setOccupied(int x, int y) {
        cells[x + y * width] |= OCCUPIED;
    }

    public static boolean isRevealed(int x, int y) {
        // the whole map is known from the start
        return true;
    }

    public static int getTileId(int x, int y) {
        return cells[x + y * width] & 7;
    }

    public static int toPixel(int fixed) {
        // Fixed point with 12 fraction bits, 4096 being one 48 px tile: 6144 gives 72 px.
        return fixed * 48 >> 12;
    }

    public static int toTile(int fixed) {
        // The shift rounds down, also for negatives: -1 gives tile -1.
        return fixed >> 12;
    }

    public static int getWidth() {
        return width;
    }

    public static int getHeight() {
        return height;
    }

    public static boolean isBuildable(int x, int y) {
        return (cells[x + y * width] & 7) == 0;
    }

    public static boolean isOccupied(int x, int y) {
        return (cells[x + y * width] & OCCUPIED) != 0;
    }

    public static boolean isBlockedTerrain(int x, int y) {
        return (cells[x + y * width] & 7) >= 2;
    }

    /** Roads: people walk there, nothing may be built there. */
    public static boolean isReserved(int x, int y) {
        return (cells[x + y * width] & 7) == 1;
    }

    public static boolean isBlocked(int x, int y) {
        return (cells[x + y * width] & BLOCKED) != 0;
    }

    public static void setBlocked(int x, int y, boolean blocked) {
        if (blocked) {
            cells[x + y * width] |= BLOCKED;
        } else {
            cells[x + y * width] &= ~BLOCKED;
        }
    }
}
