public final class Economy {
    public static int getRevenue(boolean flag) { return 0;
    }
    public static int getBalance(boolean flag) { return 0;
    }
    public static int currentCity;
    public static int capacity;
    public static int getAmount(boolean flag) { return 0;
    }
    public static int getRemaining() { return 0;
    }
    public static int level;
    public static int target;
    public static int getScore(boolean flag) { return 0;
    }
    public static void finish() {
    }
    public static void grantBonus() {
    }
    public static void addMoney(int amount, boolean flag) {
    }
    public static void addPoints(int level) {
    }
    public static void addBonus(int level) {
    }
    public static void endRound() {
    }
    public static void init(int campaign, int stage, int[][] config) {
    }
    public static int round;
    public static void start(int slot) {
    }
}
