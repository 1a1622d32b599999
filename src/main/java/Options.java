public final class Options {
    public static boolean showLabels() { return false;
    }
    public static boolean isActive() { return false;
    }
    public static void start() {
    }
    public static void finish(Actor[] actors) {
    }
    public static boolean isFinished(Actor[] actors) { return false;
    }
    public static void update(int delta, Actor[] actors, SettingsStore game) {
    }
    public static void init(int campaign, int stage, int[][] config) {
    }
}
