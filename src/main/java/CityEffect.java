import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A building on the map, and the tables of the ten building types. Types: 0 farm, 1 workshop,
 * 2 bank, 3 mine, 4 port, 5 circus (comes with the map, moves), 6 tavern, 7 shop, 8 hotel,
 * 9 stage (puts on shows with a wider reach). A building earns from every person who comes
 * within its reach; used during a round (setMode 1) it works for a while at double pay, then
 * rests until it is ready again.
 */
public final class CityEffect {
    // per type: footprint (1 tile, 2 = 2x2 from the anchor tile, 3 = 3x3 around it), price,
    // pay per person at level 0 (also the city income), and reach in half tiles
    private static final int[] SIZE = {2, 3, 1, 3, 3, 2, 1, 1, 1, 1};
    private static final int[] PRICE = {300, 700, 900, 800, 800, 600, 350, 150, 1000, 500};
    private static final int[] PAY = {15, 25, 35, 30, 30, 20, 15, 10, 40, 20};
    private static final int[] REACH = {5, 5, 3, 5, 6, 5, 3, 3, 3, 3};
    // modes: 0 waiting for a direction (circus), 1 working, 2 idle
    private static final int WAITING = 0;
    private static final int WORKING = 1;
    private static final int IDLE = 2;
    private static final int WORK_TIME = 8000;
    private static final int REST_TIME = 12000;
    // the arrows around a waiting circus, as Backdrop hit-tests them: up, right, left, down
    private static final int[] ARROWS = {22, -40, 88, 21, -44, 24, 22, 86};

    // the building selected in play
    static CityEffect selected;

    private int type;
    private int level;
    private int x;
    private int y;
    private boolean locked;
    private int mode = IDLE;
    private int workLeft;
    private int restLeft;
    // counts for the city's income and budget once its round starts
    boolean active;

    CityEffect(int type, int x, int y, boolean locked) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.locked = locked;
    }

    public static int getPrice(int type, int level) {
        return PRICE[type] * (level + 1);
    }

    public static int getSellPrice(int type, int level) {
        return getPrice(type, level) / 2;
    }

    public static int getIncome(int type) {
        return PAY[type];
    }

    public static int getBudgetBonus(int type, int level) {
        return getPrice(type, level);
    }

    /** Reach in map fixed point: half a tile more for each level. */
    public static int getRange(int type, int level) {
        // + binds before <<, so this is (REACH + level) << 11. 2048 is half a tile. For example, a
        // farm at level 1 gives 6 << 11 = 12288, three tiles.
        return REACH[type] + level << 11;
    }

    /** Reach of a stage while its show runs. */
    public static int getAltRange(int type, int level) {
        // 8192 is two tiles more.
        return getRange(type, level) + 8192;
    }

    public static int getIconFrame(int type, int level) {
        return type * 3 + level;
    }

    public static String getDescription(int type, int level) {
        return Platform.getText(230 + type);
    }

    // the footprint covers first .. first + size - 1 tiles from the anchor on both axes
    private static int first(int type) {
        // A 3x3 footprint starts one tile before the anchor; the smaller ones start at it.
        return SIZE[type] == 3 ? -1 : 0;
    }

    /** Cells of the 5x5 grid around the anchor (2, 2) that the type does not cover. */
    public static boolean isEmptyCell(int type, int cx, int cy) {
        // The anchor sits at (2, 2). Size 1 covers 2, size 2 covers 2..3, size 3 covers 1..3 on
        // each axis.
        int from = first(type) + 2;
        int to = from + SIZE[type];
        return cx < from || cx >= to || cy < from || cy >= to;
    }

    /** Covered cells that people cannot walk through; the circus lets them pass. */
    public static boolean isSolidCell(int type, int cy, int cx) {
        // Takes the row before the column, the reverse of isEmptyCell.
        return type != 5 && !isEmptyCell(type, cx, cy);
    }

    /** Every cell may take the cursor: tryPlaceTile decides whether the building fits. */
    public static boolean canPlaceAt(int type, int x, int y) {
        return true;
    }

    // from the anchor tile's corner to the footprint's centre, map fixed point
    private static int centre(int type) {
        // (2 * first + size) half tiles. Size 1 and 3 give 2048; size 2 gives 4096, the shared
        // corner of its four tiles.
        return (2 * first(type) + SIZE[type]) << 11;
    }

    /** From the anchor tile's centre to the footprint's centre: pixels or fixed point. */
    public static int getAnchorX(int type, boolean inPixels) {
        // Less half a tile. Sizes 1 and 3 give 0, size 2 gives 2048.
        int offset = centre(type) - 2048;
        return inPixels ? MapData.toPixel(offset) : offset;
    }

    /**
     * Footprints are square, so the y offset equals the x offset.
     */
    public static int getAnchorY(int type, boolean inPixels) {
        return getAnchorX(type, inPixels);
    }

    public static void drawPreview(Graphics g, int type, int level, int x, int y, int tick) {
        // blinks while the cursor rests
        if (tick / 300 % 2 == 0) {
            int offset = getAnchorX(type, true);
            TileFactory.getSprite(type * 3 + level).draw(g, x + offset, y + offset);
        }
    }

    public static void drawRange(Graphics g, int x, int y, int radius, Image ring, int tick, boolean flag) {
        if (ring != null) {
            g.drawImage(ring, x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
        g.drawArc(x - radius, y - radius, 2 * radius, 2 * radius, 0, 360);
    }

    public int getType() {
        return type;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void upgrade(int newLevel) {
        level = newLevel < 0 ? level + 1 : newLevel;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getCenterOffsetX() {
        return centre(type);
    }

    public int getCenterOffsetY() {
        return centre(type);
    }

    /** Footprint in tiles, packed as left | top << 8 | width << 16 | height << 24. */
    int getBox() {
        int size = SIZE[type];
        // For example, a 2x2 at tile (5, 3) packs 5 | 3 << 8 | 2 << 16 | 2 << 24. + binds before
        // << and << before |.
        return (x >> 12) + first(type) | (y >> 12) + first(type) << 8 | size << 16 | size << 24;
    }

    /** Depth on the map (the y of the centre): units and running shows are drawn in this order. */
    public int getDepth() {
        return y + centre(type);
    }

    public boolean isFarm() {
        return type == 0;
    }

    public boolean isMine() {
        return type == 3;
    }

    public boolean isPort() {
        return type == 4;
    }

    public boolean isActive() {
        return active;
    }

    /** A stage is done when no show is running. */
    public boolean isDone() {
        return mode != WORKING;
    }

    /** Buildings that came with the map cannot be sold. */
    public boolean isLocked() {
        return locked;
    }

    public boolean isUpgradable() {
        return level < 2;
    }

    public boolean isSelectable() {
        return true;
    }

    public boolean isReady() {
        // restLeft is set to work plus rest when work starts. A building is ready again 20000 ms
        // after setMode(1).
        return mode != WORKING && restLeft <= 0;
    }

    /** 0: a circus waits for a direction; 1: work (a circus first moves that way). */
    public void setMode(int mode) {
        if (mode == WORKING) {
            if (type == 5) {
                // If the move is blocked the circus stays where it is but still works.
                move(SettingsStore.moveDirection);
            }
            workLeft = WORK_TIME;
            restLeft = WORK_TIME + REST_TIME;
        }
        this.mode = mode;
    }

    // by its own width in direction 0 left, 1 down, 2 up, 3 right, onto free ground only
    private void move(int direction) {
        int size = SIZE[type];
        // Directions 0 left, 1 down, 2 up, 3 right, each by the footprint's own size.
        int tx = (x >> 12) + (direction == 0 ? -size : direction == 3 ? size : 0);
        int ty = (y >> 12) + (direction == 2 ? -size : direction == 1 ? size : 0);
        // Every tile of the new footprint must lie on the map, be buildable and be unoccupied, or
        // nothing moves.
        for (int i = 0; i < size * size; i++) {
            int cx = tx + i % size;
            int cy = ty + i / size;
            if (cx < 0 || cy < 0 || cx >= MapData.getWidth() || cy >= MapData.getHeight()
                || !MapData.isBuildable(cx, cy) || MapData.isOccupied(cx, cy)) {
                return;
            }
        }
        x = tx << 12;
        y = ty << 12;
    }

    /**
     * Pays for every person who comes within reach while no other building holds them, and lets
     * go of the people who leave.
     */
    public void update(int delta, Actor[] actors) {
        // Keeps falling while idle; zero or below means ready.
        restLeft -= delta;
        // workLeft counts down only while working.
        if (mode == WORKING && (workLeft -= delta) <= 0) {
            mode = IDLE;
        }
        // long so the squared distances cannot overflow int, which happens beyond about 46341
        // (some 11 tiles).
        long reach = type == 9 && mode == WORKING ? getAltRange(type, level) : getRange(type, level);
        // from the centre of the tile a person stands on
        int cx = x + centre(type) - 2048;
        int cy = y + centre(type) - 2048;
        for (int i = 0; i < actors.length; i++) {
            Actor actor = actors[i];
            if (actor == null) {
                continue;
            }
            long dx = actor.getX() - cx;
            long dy = actor.getY() - cy;
            boolean near = dx * dx + dy * dy <= reach * reach;
            // The first building to reach a person holds it. Others neither pay nor take it until
            // it leaves this reach.
            if (near && actor.building == null) {
                actor.building = this;
                // For example, a tavern at level 1 pays 15 * 2 = 30, and 60 while working.
                Economy.addMoney(PAY[type] * (level + 1) * (mode == WORKING ? 2 : 1), true);
            } else if (!near && actor.building == this) {
                actor.building = null;
            }
        }
    }

    public void draw(Graphics g, int layer) {
        int sx = MapData.toPixel(x + centre(type)) - WorldRenderer.getOffsetX();
        int sy = MapData.toPixel(y + centre(type)) - WorldRenderer.getOffsetY();
        if (layer == 0) {
            TileFactory.getSprite(type * 3 + level).draw(g, sx, sy);
        } else if (layer == 2 && this == selected) {
            int half = SIZE[type] * 24;
            g.setColor(0xFFFFFF);
            g.drawRect(sx - half, sy - half, 2 * half - 1, 2 * half - 1);
            if (mode == WAITING) {
                // Published for the hit test. Each arrow is a 16x16 box centred on its ARROWS
                // offset from this point.
                SettingsStore.arrowPosition = new int[]{sx - 22, sy - 23};
                for (int i = 0; i < 8; i += 2) {
                    g.fillRect(sx - 22 + ARROWS[i] - 8, sy - 23 + ARROWS[i + 1] - 8, 16, 16);
                }
            }
        }
    }
}
