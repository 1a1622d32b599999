/**
 * A visitor walking its route (Options sends it). Positions are map fixed point (tile << 12).
 * CityEffect.update holds a visitor that comes within reach through 'building' (and lets it go
 * when it leaves); every new hold is a goal point. Kinds are 0..2: a visitor of kind k wants
 * k + 1 buildings, and one that leaves having had them scores a bonus.
 */
public final class Actor {
    // ms since the last hold; the bar flashes below 500
    public int flashTimer = 500;
    // true once the visitor has had all it wanted
    public boolean satisfied;
    // the building holding it, set by CityEffect.update
    public CityEffect building;
    private CityEffect last;
    // 1 walking, 4 leaving (count then runs the exit animation), 0 gone (its slot is cleared)
    private int mode = 1;
    private int kind;
    private int count;
    private int wants;
    private int speed;
    private int[] path;
    private int step;
    private int x;
    private int y;
    private int dir;
    private int time;

    Actor(int[] path, int wants, int speed) {
        this.path = path;
        this.wants = wants;
        this.speed = speed;
        kind = wants - 1;
        // Path entries pack the tile x in the low byte and the tile y from bit 8 up, and << 12
        // makes fixed point. For example, 0x0305 starts at tile (5, 3), which is x 20480, y 12288.
        x = (path[0] & 0xFF) << 12;
        y = (path[0] >> 8) << 12;
    }

    /**
     * arrived is true only at the end of the path. Only then does the visitor count against
     * remaining and score its bonus. count and time restart so count can run the exit animation
     * from 0.
     */
    void leave(boolean arrived) {
        if (arrived) {
            if (count >= wants) {
                Economy.addBonus(Economy.buildingType - 1);
            }
            Economy.remaining--;
        }
        mode = 4;
        count = 0;
        time = 0;
    }

    public void update(int delta, Actor[] actors) {
        if (flashTimer < 500) {
            flashTimer += delta;
        }
        // One hold per change of holder. A visitor let go by one building and taken by another
        // counts again, but staying in one reach counts once.
        if (building != last) {
            last = building;
            if (building != null && mode == 1) {
                count++;
                flashTimer = 0;
                satisfied = count >= wants;
                Economy.addPoints(Economy.buildingType - 1);
            }
        }
        if (mode == 4) {
            time += delta;
            // In the exit, count is the animation frame at 100 ms each. After 10 frames (1000 ms)
            // the visitor is gone.
            count = time / 100;
            if (count >= 10) {
                mode = 0;
                // Compared by identity, so only this visitor's slot is cleared.
                for (int i = 0; i < actors.length; i++) {
                    if (actors[i] == this) {
                        actors[i] = null;
                    }
                }
            }
        }
        // speed is fixed point per second. For example, 6144 * 50 / 1000 = 307 per 50 ms frame.
        // The division truncates, so tiny deltas can move nothing.
        int move = speed * delta / 1000;
        // along x first, then y, tile by tile
        while (mode == 1 && move > 0) {
            int dx = ((path[step] & 0xFF) << 12) - x;
            int dy = ((path[step] >> 8) << 12) - y;
            if (dx != 0) {
                int m = Math.min(move, Math.abs(dx));
                x += dx > 0 ? m : -m;
                move -= m;
                dir = dx > 0 ? 0 : 1;
            } else if (dy != 0) {
                int m = Math.min(move, Math.abs(dy));
                y += dy > 0 ? m : -m;
                move -= m;
                dir = dy > 0 ? 2 : 3;
            } else if (++step == path.length) {
                leave(true);
            }
        }
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getMode() {
        return mode;
    }

    public int getKind() {
        return kind;
    }

    public int getCount() {
        return count;
    }

    // how much of what it wants the visitor has had, in percent
    public int getBarValue(boolean flag) {
        // Capped because count can pass wants. For example, 4 holds of 3 wanted would be 133.
        return Math.min(100, count * 100 / wants);
    }

    // the walking direction: 0 right, 1 left, 2 down, 3 up
    public int getFrame() {
        return dir;
    }

    public boolean isHeld() {
        return building != null;
    }

    // not yet held by any building (the wish icon)
    public boolean isUnserved() {
        return count == 0;
    }

    public static boolean inView(AnimSprite sprite, int x, int y) {
        return Overlay.inView(sprite, x, y);
    }
}
