import java.io.DataInputStream;

public final class SettingsStore {
    public static boolean disableSave;
    public static void reset() {
    }
    public static BitmapFont smallFont;
    public static BitmapFont largeFont;
    public int buildingCount;
    public static BitmapFont accentFont;
    public int findBuildingAt(int x, int y, boolean forSale, boolean forUpgrade) { return 0;
    }
    public boolean changed;
    public int[][] routes;
    public boolean hasStop(int route, int stop) { return false;
    }
    public int getStopX(int route, int stop) { return 0;
    }
    public int getStopY(int route, int stop) { return 0;
    }
    public int findNext(int from, boolean forward, boolean forSale, boolean forUpgrade, boolean flag) { return 0;
    }
    public int findRight(int from, boolean forSale, boolean forUpgrade, boolean flag) { return 0;
    }
    public int findLeft(int from, boolean forSale, boolean forUpgrade, boolean flag) { return 0;
    }
    public int findUp(int from, boolean forSale, boolean forUpgrade, boolean flag) { return 0;
    }
    public int findDown(int from, boolean forSale, boolean forUpgrade, boolean flag) { return 0;
    }
    public SettingsStore(BitmapFont a, BitmapFont b, BitmapFont c) {
    }
    public static void enableDemo() {
    }
    public static int screenWidth;
    public static int screenHeight;
    public int state;
    public boolean startPending;
    public int nextState;
    public CityEffect[] effects;
    public void select(int index) {
    }
    public int getBounds(int entity, int field) { return 0;
    }
    public int selectedIndex;
    public void resetCommand() {
    }
    public void resetKeys() {
    }
    public boolean resetKeysPending;
    public int command;
    public int tickAccumulator;
    public int heldKeys;
    public int pressedKeys;
    public int timeLeft;
    public boolean moveMode;
    public static int getModeFor(int direction) { return 0;
    }
    public boolean musicPending;
    public Actor[] actors;
    public void refreshActors(Actor[] actors, boolean flag) {
    }
    public void refreshEffects(CityEffect[] effects, boolean flag) {
    }
    public Overlay[] overlays;
    public void loadStage(int stage) {
    }
    public int stageIndex;
    public String[] timeoutLines;
    public int timeLimit;
    public static boolean cheatsEnabled;
    public static int[] arrowPosition;
    public void start(int campaign) {
    }
    public void finish() {
    }
    public boolean ready;
    public int[][] counters;
    public int[][] ranges;
    public void setCounter(int index, int value) {
    }
    public void setRange(int index, int value) {
    }
    public void load(DataInputStream in, int index) {
    }
    public void removeEffect(int index) {
    }
    public int addEffect(int type, int column, int row, boolean a, boolean b) { return 0;
    }
    public void clear() {
    }
    public void prepare(int arg) {
    }
}
