/**
 * Sends the visitors of a round: one every interval, from the first stop of each route in turn,
 * along the path through the route's stops and back to the first. The round's row of
 * CityData.cityLevels gives the interval, the speed and how much a visitor wants.
 */
public final class Options {
    private static boolean active;
    private static int interval;
    private static int speed;
    private static int wants;
    private static int timer;
    private static int route;
    private static int sent;

    public static void init(int campaign, int stage, int[][] config) {
        int[] row = config[Economy.buildingLevel];
        interval = row[0];
        speed = row[1];
        wants = row[3];
        active = false;
        timer = 0;
        route = 0;
        sent = 0;
    }

    public static void start() {
        active = true;
    }

    public static boolean isActive() {
        return active;
    }

    // overlays show their second frame while visitors come
    public static boolean showLabels() {
        return active;
    }

    public static void update(int delta, Actor[] actors, SettingsStore game) {
        // The timer keeps running down while no one can be sent, so a visitor goes out as soon as
        // a slot frees or the remaining count allows it.
        if (!active || (timer -= delta) > 0) {
            return;
        }
        int free = -1;
        int walking = 0;
        for (int i = actors.length - 1; i >= 0; i--) {
            if (actors[i] == null) {
                free = i;
            } else {
                walking++;
            }
        }
        if (free < 0 || walking >= Economy.remaining) {
            return;
        }
        timer = interval;
        // Each of the 10 routes is tried once. Route moves on even after a success, so visitors
        // start from the routes in turn; when no route has a path, the next try waits a full
        // interval.
        for (int n = 0; n < 10; n++) {
            int[] path = findPath(game, route);
            route = (route + 1) % 10;
            if (path != null) {
                // Wants cycle from 1 to wants, which must be at least 1: with 3 the visitors want
                // 1, 2, 3, 1 and so on.
                actors[free] = new Actor(path, 1 + sent++ % wants, speed);
                return;
            }
        }
    }

    // the path through the route's stops and back to the first, or null
    private static int[] findPath(SettingsStore game, int r) {
        int[] path = null;
        int first = -1;
        int last = -1;
        // Step 10 returns to the first stop to close the loop. Stops may skip slots; with fewer
        // than two stops the result is null.
        for (int s = 0; s <= 10; s++) {
            int stop = s < 10 ? s : first;
            if (stop >= 0 && game.hasStop(r, stop)) {
                if (first < 0) {
                    first = stop;
                } else {
                    int[] part = Path.find(game.getStopX(r, last), game.getStopY(r, last),
                        game.getStopX(r, stop), game.getStopY(r, stop));
                    if (part == null) {
                        return null;
                    }
                    if (path == null) {
                        path = part;
                    } else {
                        // Each part begins on the tile the path ends on, so that tile is kept
                        // once: lengths 4 and 3 join to 6.
                        int[] joined = new int[path.length + part.length - 1];
                        System.arraycopy(path, 0, joined, 0, path.length);
                        System.arraycopy(part, 1, joined, path.length, part.length - 1);
                        path = joined;
                    }
                }
                last = stop;
            }
        }
        return path;
    }

    public static void finish(Actor[] actors) {
        active = false;
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null && actors[i].getMode() == 1) {
                actors[i].leave(false);
            }
        }
    }

    public static boolean isFinished(Actor[] actors) {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null) {
                return false;
            }
        }
        return true;
    }
}
