/**
 * The city tables. cityLevels[city][building type][building level] is the row of a round:
 * {ms between visitors, visitor speed (map fixed point per second), goal, most buildings a
 * visitor wants, time limit in ms}. Cities 0-6 raise types 1-3; the free-play map 7 uses type 0.
 */
public final class CityData {
    public static int[][][][] cityLevels = new int[8][4][3][];
    // starting gold of cities 0-6
    public static int[] cityDefaults = {2000, 2500, 3000, 3500, 4000, 4500, 5000};

    static {
        for (int city = 0; city < 8; city++) {
            for (int type = 0; type < 4; type++) {
                for (int level = 0; level < 3; level++) {
                    // the city's total level when this round is played, 0..8
                    int step = level * 3 + type - 1;
                    // For example, city 6, type 3, level 2: step 8, so 2000 - 300 - 400 = 1300 ms.
                    int interval = 2000 - 50 * city - 50 * step;
                    int wants = city == 7 ? 3 : level + 1;
                    int time = 90000 + 15000 * level;
                    // a point per building a visitor passes: more buildings, higher goals
                    int goal = time / interval * (step + 2) * (city + 8) / 32;
                    int speed = 6144 + 256 * city;
                    cityLevels[city][type][level] = new int[]{interval, speed, goal, wants, time};
                }
            }
        }
    }
}
