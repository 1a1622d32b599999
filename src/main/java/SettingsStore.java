import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * The round on screen 33: its map, buildings, people, routes and input bits, plus the shared
 * fonts and flags. The level data (levels.txt) holds one block per map, read as words:
 * "map", width, height, the rows of terrain characters, then "route" followed by the stops as
 * column row pairs, "building" type column row, and "end". A ';' starts a comment.
 */
public final class SettingsStore {
    /**
     * A terrain character's index here is its terrain type; a character not listed gives -1.
     */
    private static final String TERRAIN = ".#~^T";

    public static BitmapFont smallFont;
    public static BitmapFont largeFont;
    public static BitmapFont regularFont;
    public static int screenWidth;
    public static int screenHeight;
    public static boolean cheatsEnabled;
    // debug switch, off in this build: nothing is saved and every city is open
    public static boolean disableSave;
    // screen point that the arrows of a circus waiting for a direction are placed around
    public static int[] arrowPosition;
    // direction of the last getModeFor: where a circus moves
    static int moveDirection;

    public int state;
    public int nextState = -1;
    public boolean ready;
    public boolean startPending;
    public boolean musicPending;
    public int stageIndex;
    public int command = -1;
    public int heldKeys;
    public int pressedKeys;
    public boolean resetKeysPending;
    public int tickAccumulator;
    public int timeLeft;
    public int timeLimit;
    public String[] timeoutLines;
    public boolean moveMode;
    public int selectedIndex;
    public CityEffect[] effects;
    public int buildingCount;
    public Actor[] actors;
    public Overlay[] overlays;
    // the layout differs from the saved one
    public boolean changed;
    // routes[route][stop]: a used slot is x | y << 8 | 0x100000, tile coordinates
    public int[][] routes;
    // per-slot values set while loading (step 1); nothing in this build reads them
    public int[][] counters;
    public int[][] ranges;

    public SettingsStore(BitmapFont regular, BitmapFont large, BitmapFont small) {
        regularFont = regular;
        largeFont = large;
        smallFont = small;
    }

    /** The trial plays like the full game: the trial gate limits the number of plays. */
    public static void enableDemo() {
    }

    /** Forgets the saved layouts of all cities. */
    public static void reset() {
        for (int i = 0; i < 7; i++) {
            Platform.writeRecord("rmslevel" + i, new byte[0], 0);
        }
    }

    /** The mode that an arrow of the circus picks: one arrow for each game mode. */
    public static int getModeFor(int direction) {
        moveDirection = direction;
        // With three extra modes, directions cycle over 0 to 3: direction 5 gives mode 1.
        return direction % (Platform.getExtraModeCount() + 1);
    }

    /** The round being left keeps its layout; the next round loads stage campaign (a city, 7 = free play) again. */
    public void start(int campaign) {
        // Saves before stageIndex changes, so the layout goes to the stage being left.
        save(stageIndex);
        stageIndex = campaign;
        ready = false;
    }

    /** Reads map index of the level data: terrain, routes and the buildings it comes with. */
    public void load(DataInputStream in, int index) throws IOException {
        // Counts "map" words: index 0 stops after the first one.
        for (int skip = index + 1; skip > 0;) {
            if (word(in).equals("map")) {
                skip--;
            }
        }
        int width = Integer.parseInt(word(in));
        int height = Integer.parseInt(word(in));
        MapData.create(width, height);
        for (int y = 0; y < height; y++) {
            String row = word(in);
            for (int x = 0; x < width; x++) {
                // Each row must be at least width characters long.
                MapData.setTerrain(x, y, TERRAIN.indexOf(row.charAt(x)));
            }
        }
        routes = new int[10][10];
        buildingCount = 0;
        int route = -1;
        int stop = 0;
        // The block must close with "end": running out of words throws EOFException.
        for (String word = word(in); !word.equals("end"); word = word(in)) {
            if (word.equals("route")) {
                route++;
                stop = 0;
            } else if (word.equals("building")) {
                int type = Integer.parseInt(word(in));
                int column = Integer.parseInt(word(in));
                // Not built by the player, so loading leaves changed alone; locked, so it cannot
                // be sold.
                addEffect(type, column, Integer.parseInt(word(in)), false, true);
            } else {
                // Stops must follow a "route" word, with at most 10 routes of 10 stops, and x and
                // y below 256. Left-to-right evaluation reads the column word before the row word.
                routes[route][stop++] = Integer.parseInt(word) | Integer.parseInt(word(in)) << 8 | 0x100000;
            }
        }
    }

    private static String word(DataInputStream in) throws IOException {
        StringBuffer word = new StringBuffer();
        for (int c = in.read(); c != -1; c = in.read()) {
            if (c == ';') {
                // The newline that ends a comment also ends a word, so "12;note" reads as "12".
                while (c != '\n' && c != -1) {
                    c = in.read();
                }
            }
            // Spaces, tabs, line ends and other control characters separate words.
            if (c > ' ') {
                word.append((char) c);
            } else if (word.length() > 0) {
                break;
            }
        }
        if (word.length() == 0) {
            throw new EOFException();
        }
        return word.toString();
    }

    /** Starts a round's work: clears input, command and the changed mark. */
    public void clear() {
        resetCommand();
        resetKeys();
        resetKeysPending = false;
        tickAccumulator = 0;
        changed = false;
    }

    /** The buildings from index from on count for the city from now on. */
    public void prepare(int from) {
        for (int i = from; i < buildingCount; i++) {
            if (effects[i] != null) {
                effects[i].active = true;
            }
        }
    }

    /** Play begins after building: the new buildings count, and the layout of stage is saved. */
    public void beginPlay(int stage) {
        prepare(0);
        save(stage);
    }

    /** The round is left: its layout is saved. */
    public void finish() {
        save(stageIndex);
    }

    // record "rmslevel<stage>": a count, then type, column, row, level and locked for each building;
    // free play (stage 7) reads the cities' layouts and keeps its own changes to the round
    private void save(int stage) {
        if (!changed || disableSave || stage == 7) {
            return;
        }
        // Sized for every slot up to buildingCount; empty slots leave unused bytes at the end.
        // Three buildings take 16 bytes.
        byte[] data = new byte[1 + buildingCount * 5];
        int count = 0;
        for (int i = 0; i < buildingCount; i++) {
            CityEffect effect = effects[i];
            if (effect != null) {
                data[1 + count * 5] = (byte) effect.getType();
                // Positions carry 12 fraction bits, so >> 12 gives the tile. Tiles, type, level
                // and count must each fit one byte.
                data[2 + count * 5] = (byte) (effect.getX() >> 12);
                data[3 + count * 5] = (byte) (effect.getY() >> 12);
                data[4 + count * 5] = (byte) effect.getLevel();
                data[5 + count * 5] = (byte) (effect.isLocked() ? 1 : 0);
                count++;
            }
        }
        data[0] = (byte) count;
        Platform.writeRecord("rmslevel" + stage, data, 0);
        changed = false;
    }

    /**
     * Puts a building of type with its anchor on (column, row) into the first free slot and
     * returns the slot. built: the player built it now; locked: it cannot be sold.
     */
    public int addEffect(int type, int column, int row, boolean built, boolean locked) {
        int index = 0;
        // There must be a free slot, or this runs past the end of the array.
        while (effects[index] != null) {
            index++;
        }
        // Tiles become positions with 12 fraction bits: column 3 is 12288.
        effects[index] = new CityEffect(type, column << 12, row << 12, locked);
        changed |= built;
        // Recomputes the map marks and buildingCount, which may grow to take in the new slot.
        refreshEffects(effects, true);
        return index;
    }

    public void removeEffect(int index) {
        // The slot stays a gap; buildingCount only shrinks when the last used slot is freed.
        effects[index] = null;
        changed = true;
        refreshEffects(effects, true);
    }

    /**
     * Marks the cells the buildings cover on the map as occupied and, with blockSolid, their solid
     * cells as blocked; buildingCount becomes one past the last used slot.
     */
    public void refreshEffects(CityEffect[] effects, boolean blockSolid) {
        // Marks are rebuilt from scratch so a removed building frees its cells.
        MapData.clearMarks();
        buildingCount = 0;
        for (int i = 0; i < effects.length; i++) {
            CityEffect effect = effects[i];
            if (effect == null) {
                continue;
            }
            buildingCount = i + 1;
            int type = effect.getType();
            for (int cell = 0; cell < 25; cell++) {
                int dx = cell % 5;
                int dy = cell / 5;
                if (!CityEffect.isEmptyCell(type, dx, dy)) {
                    // The footprint is a 5 by 5 grid centred on the anchor: for anchor (10, 6)
                    // cell 0 is tile (8, 4) and cell 24 is tile (12, 8).
                    int x = (effect.getX() >> 12) + dx - 2;
                    int y = (effect.getY() >> 12) + dy - 2;
                    MapData.setOccupied(x, y);
                    if (blockSolid && CityEffect.isSolidCell(type, dy, dx)) {
                        MapData.setBlocked(x, y, true);
                    }
                }
            }
        }
    }

    /** Keeps the people sorted by ascending depth, the order they are drawn in; empty slots last. */
    public void refreshActors(Actor[] actors, boolean flag) {
        int count = 0;
        for (int i = 0; i < actors.length; i++) {
            Actor actor = actors[i];
            if (actor == null) {
                continue;
            }
            // The old slot is cleared first: the actor may move to a lower slot, and its old one
            // must then read empty.
            actors[i] = null;
            int j = count++;
            // The strict comparison keeps people of equal depth in their former order. Slots [A at
            // 5, empty, B at 2] become [B, A, empty].
            for (; j > 0 && actors[j - 1].getY() > actor.getY(); j--) {
                actors[j] = actors[j - 1];
            }
            actors[j] = actor;
        }
    }

    /** Footprint of building entity in tiles: field 0 left, 8 top, 16 width, 24 height. */
    public int getBounds(int entity, int field) {
        // Field 8 gives bits 8 to 15 of the box, the top row.
        return effects[entity].getBox() >> field & 0xFF;
    }

    public boolean hasStop(int route, int stop) {
        // The 0x100000 bit tells a stop at tile (0, 0) from an empty slot: stop (3, 7) is stored
        // as 0x100703.
        return (routes[route][stop] & 0x100000) != 0;
    }

    public int getStopX(int route, int stop) {
        return routes[route][stop] & 0xFF;
    }

    public int getStopY(int route, int stop) {
        return routes[route][stop] >> 8 & 0xFF;
    }

    public void setCounter(int index, int value) {
        for (int i = 0; i < counters[index].length; i++) {
            counters[index][i] = value;
        }
    }

    public void setRange(int index, int value) {
        ranges[index][0] = value;
        ranges[index][1] = value;
    }

    public void resetCommand() {
        command = -1;
    }

    public void resetKeys() {
        heldKeys = 0;
        pressedKeys = 0;
    }

    /** Selects a building and turns the camera to it. */
    public void select(int index) {
        selectedIndex = index;
        CityEffect effect = CityEffect.selected = effects[index];
        // The camera centres on the building's middle in tiles; + binds tighter than >>.
        WorldRenderer.setLimits(effect.getX() + effect.getCenterOffsetX() >> 12,
            effect.getY() + effect.getCenterOffsetY() >> 12, true);
    }

    // forSale: can be sold; forUpgrade: can be upgraded; selectableOnly: can be selected in play
    private static boolean matches(CityEffect effect, boolean forSale, boolean forUpgrade,
        boolean selectableOnly) {
        // Each flag only narrows the match; with all false, any building matches.
        return effect != null && (!forSale || !effect.isLocked()) && (!forUpgrade || effect.isUpgradable())
            && (!selectableOnly || effect.isSelectable());
    }

    /** The first matching building from index from on, forward or backward; -1 when none. */
    public int findNext(int from, boolean forward, boolean forSale, boolean forUpgrade,
        boolean selectableOnly) {
        // Stops at either end; a from outside 0 to buildingCount - 1 gives -1 at once.
        for (int i = from; i >= 0 && i < buildingCount; i += forward ? 1 : -1) {
            if (matches(effects[i], forSale, forUpgrade, selectableOnly)) {
                return i;
            }
        }
        return -1;
    }

    /** The matching building nearest to the map point (x, y); -1 when none. */
    public int findBuildingAt(int x, int y, boolean forSale, boolean forUpgrade) {
        int found = -1;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < buildingCount; i++) {
            CityEffect effect = effects[i];
            if (matches(effect, forSale, forUpgrade, false)) {
                // Distance is measured to the anchor in the fixed-point units of positions; on a
                // tie the lower slot wins.
                int distance = Math.abs(effect.getX() - x) + Math.abs(effect.getY() - y);
                if (distance < best) {
                    best = distance;
                    found = i;
                }
            }
        }
        return found;
    }

    public int findLeft(int from, boolean forSale, boolean forUpgrade, boolean selectableOnly) {
        return find(from, -1, 0, forSale, forUpgrade, selectableOnly);
    }

    public int findRight(int from, boolean forSale, boolean forUpgrade, boolean selectableOnly) {
        return find(from, 1, 0, forSale, forUpgrade, selectableOnly);
    }

    public int findUp(int from, boolean forSale, boolean forUpgrade, boolean selectableOnly) {
        return find(from, 0, -1, forSale, forUpgrade, selectableOnly);
    }

    public int findDown(int from, boolean forSale, boolean forUpgrade, boolean selectableOnly) {
        return find(from, 0, 1, forSale, forUpgrade, selectableOnly);
    }

    // the nearest matching building in direction (dirX, dirY), sideways distance counting double;
    // from itself when there is none
    private int find(int from, int dirX, int dirY, boolean forSale, boolean forUpgrade,
        boolean selectableOnly) {
        CityEffect origin = effects[from];
        int found = from;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < buildingCount; i++) {
            CityEffect effect = effects[i];
            if (i != from && matches(effect, forSale, forUpgrade, selectableOnly)) {
                // Distances are taken between building centres.
                int dx = effect.getX() + effect.getCenterOffsetX() - origin.getX() - origin.getCenterOffsetX();
                int dy = effect.getY() + effect.getCenterOffsetY() - origin.getY() - origin.getCenterOffsetY();
                int ahead = dx * dirX + dy * dirY;
                // Ahead is the distance along the direction, the other term the sideways one:
                // moving right, a building 3 tiles ahead and 1 up scores 3 + 2 * 1 = 5 tiles'
                // worth.
                int score = ahead + 2 * Math.abs(dx * dirY + dy * dirX);
                // Buildings level with or behind the origin never count.
                if (ahead > 0 && score < best) {
                    best = score;
                    found = i;
                }
            }
        }
        return found;
    }
}
