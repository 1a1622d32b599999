/**
 * The economy of a round. Each time a building takes in a passing visitor is a goal point for the
 * building type being raised; a visitor that leaves having had all it wanted adds one more and a
 * score bonus. The score is the money earned plus the bonuses; the money is booked to the city's
 * gold when the round ends. In free play the round lasts until the visitors the chosen slot allows
 * have all been through.
 */
public final class Economy {
    public static int currentCity;
    // building type being raised, 1..3; 0 in free play
    public static int buildingType;
    // that building's level, 0..2
    public static int buildingLevel;
    public static int target;
    public static int capacity;
    // visitors still to come or on their way (free play)
    static int remaining;
    private static final int BONUS = 10;
    private static int revenue;
    private static int score;
    // goal points per building type, index 0 is free play
    private static int[] points;

    public static void init(int campaign, int type, int[][] config) {
        currentCity = campaign;
        buildingType = type;
        buildingLevel = CityManager.getBuildingLevel(campaign, type);
        target = config[buildingLevel][2];
        // capacity caps the amount shown at the goal.
        capacity = target;
        // the campaign sends visitors until the clock ends the round
        remaining = Integer.MAX_VALUE;
        revenue = 0;
        score = 0;
        points = new int[4];
    }

    public static void start(int slot) {
        // For example, slot 0 allows 50 visitors and slot 2 allows 70.
        remaining = 50 + slot * 10;
    }

    public static void addMoney(int amount, boolean earned) {
        if (earned) {
            // Only earned money reaches the city's gold, but every amount counts toward the score.
            revenue += amount;
        }
        score += amount;
    }

    public static void addPoints(int type) {
        // Callers pass buildingType - 1, so free play's -1 lands in index 0.
        points[type + 1]++;
    }

    // a visitor left with all it wanted: one more goal point and a score bonus
    public static void addBonus(int type) {
        points[type + 1]++;
        score += BONUS;
    }

    // free play: ten more visitors
    public static void grantBonus() {
        remaining += 10;
    }

    public static void endRound() {
        remaining = 0;
    }

    // books the round: its money into the city's gold, and the building goes up if the goal is met
    public static void finish() {
        // The money is booked whether or not the goal was met.
        CityManager.earnGold(revenue);
        if (getBalance(false) >= target) {
            CityManager.setCityBuilding(currentCity, buildingType, buildingLevel + 1, false);
        }
        CityManager.saveGameData();
    }

    public static int getRevenue(boolean flag) {
        return revenue;
    }

    public static int getBalance(boolean flag) {
        // Read at buildingType, the same slot addPoints(buildingType - 1) fills.
        return points[buildingType];
    }

    public static int getAmount(boolean flag) {
        return Math.min(points[buildingType], capacity);
    }

    public static int getScore(boolean flag) {
        return score;
    }

    public static int getRemaining() {
        return remaining;
    }
}
