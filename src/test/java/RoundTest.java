import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A round of city 0 (screen 33), played through its own screens; the tests go on one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoundTest extends GameRun {
    /**
     * Set in a_ and used by the later tests, which run in name order on one game.
     */
    static Backdrop backdrop;
    static SettingsStore round;

    /**
     * Reads a private field declared on the given class, which may differ from the owner's runtime
     * class.
     */
    static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    // direction keys repeat at most every 200 ms in the panels
    static void keys(int key, int count) {
        for (int i = 0; i < count; i++) {
            press(key);
            frames(3);
        }
    }

    // from the campaign screens into the next round of the chosen city
    static void toRound() {
        // Tries at most 40 times: 20 frames, then Fire. The two frames after let the round settle.
        for (int i = 0; i < 40 && host.screen != 33; i++) {
            frames(20);
            press(FIRE);
        }
        assertEquals(33, host.screen);
        frames(2);
    }

    // one engine frame by hand (GameHost.frame without input or paint), giving the tick's result
    static int step() throws Exception {
        // 50 is the time passed per tick, the same amount timeLeft loses per frame. Results -1 and
        // 0 are not passed on.
        int result = backdrop.updateScreen(host.screen, 50);
        if (result != -1 && result != 0) {
            Method m = GameHost.class.getDeclaredMethod("handleResult", int.class);
            m.setAccessible(true);
            m.invoke(host, result);
        }
        return result;
    }

    static int gold() {
        return CityManager.getGold(-1);
    }

    @Test
    public void a_roundFromTheCityScreenToTheResults() throws Exception {
        start();
        toMainMenu();
        keys(DOWN, 2);
        press(FIRE);
        press(FIRE);
        assertEquals(41, host.screen);
        frames(5);
        press(FIRE);
        assertEquals(42, host.screen);
        frames(5);
        press(FIRE);
        assertEquals(33, host.screen);
        backdrop = (Backdrop) field(host, GameHost.class, "backdrop");
        // The round's state is the backdrop's private level field.
        round = (SettingsStore) field(backdrop, Backdrop.class, "level");
        // loaded: map 0 with its circus, the limit of its round, the intro dialog
        assertEquals(12, MapData.getWidth());
        // A fresh map holds only its circus (type 5).
        assertEquals(1, round.buildingCount);
        assertEquals(5, round.effects[0].getType());
        assertEquals(CityData.cityLevels[0][Economy.buildingType][Economy.buildingLevel][4] + 999, round.timeLeft);
        assertTrue(DialogBox.visible);
        press(FIRE);
        assertEquals(1, round.state);

        // build a farm with keys: wheel item Build, type 0, four cells left of the circus
        press(FIRE);
        assertEquals(2, round.state);
        press(FIRE);
        assertEquals(3, round.state);
        keys(LEFT, 4);
        press(FIRE);
        assertEquals(2, round.buildingCount);
        // A farm costs 300, so the starting 2000 becomes 1700.
        assertEquals(1700, gold());
        assertEquals(35, CityManager.getCityIncome(0));
        press(SOFT_RIGHT);
        keys(LEFT, 1);
        press(FIRE);
        frames(1);
        assertEquals(0, round.state);
        // the city's name in the message line
        assertTrue(GameState.isAnimating());
        assertEquals(CityManager.getCityName(0, false), field(null, GameState.class, "messageText"));
        byte[] saved = Platform.readRecord("rmslevel0");
        // One count byte, then five bytes per building starting with its type (5 circus, 0 farm):
        // 1 + 2 × 5 = 11 bytes.
        assertArrayEquals(new byte[]{2, 5, 5, 4, 0, 1, 0, 2, 5, 0, 0}, saved);

        // the clock runs down; the low-time warning stops it until it is confirmed
        int limit = round.timeLeft;
        // Stops 10 frames (500) before zero, by which time the warning is up.
        frames(limit / 50 - 10);
        assertEquals(9, round.state);
        assertTrue(DialogBox.visible);
        press(FIRE);
        assertEquals(0, round.state);
        assertTrue(Economy.getScore(false) > 0);
        int score = Economy.getScore(false);
        int goldBefore = gold();
        int result = -1;
        // Ticks by hand until the round returns a result.
        while (result == -1) {
            result = step();
        }
        // 1.7 s past zero, and the visitors gone
        assertTrue(round.timeLeft < -1700);
        assertTrue(Options.isFinished(round.actors));
        assertEquals(13, result);
        assertEquals(45, host.screen);
        assertTrue(Economy.getScore(false) >= score);
        // The round's revenue is added to the gold when it ends.
        assertEquals(goldBefore + Economy.getRevenue(false), gold());
    }

    // the cursor in state 3 tries the farm where it stands; a refusal leaves its dialog open
    static boolean place() {
        int count = round.buildingCount;
        int before = gold();
        press(FIRE);
        boolean placed = round.buildingCount > count;
        assertEquals(placed, !DialogBox.visible);
        // Each placed farm takes 300 gold; a refused one takes nothing.
        assertEquals(placed ? before - 300 : before, gold());
        if (!placed) {
            press(SOFT_RIGHT);
        }
        return placed;
    }

    @Test
    public void b_placementKeepsTheFootprintOnFreeGroundAndTheRoutesOpen() throws Exception {
        toRound();
        // the second round: no intro, the saved layout
        assertEquals(1, round.state);
        assertEquals(2, round.buildingCount);
        assertEquals(0, round.effects[1].getType());
        // Positions are cell numbers shifted left by 12, so cell 2 is 8192.
        assertEquals(2 << 12, round.effects[1].getX());
        press(FIRE);
        press(FIRE);
        assertEquals(3, round.state);
        // The cursor starts at cell (6, 5).
        assertEquals(6, GameState.cursorX);
        assertEquals(5, GameState.cursorY);
        // on the circus
        assertFalse(place());
        // over the right edge of the map
        keys(DOWN, 3);
        keys(RIGHT, 5);
        // Column 11 is the last of the 12-wide map, so the farm's footprint would cross the edge.
        assertEquals(11, GameState.cursorX);
        assertEquals(9, GameState.cursorY);
        assertFalse(place());
        // on the only way between the lake and the forest to the stop (5, 11)
        keys(LEFT, 5);
        keys(DOWN, 1);
        assertEquals(6, GameState.cursorX);
        assertEquals(10, GameState.cursorY);
        assertFalse(place());
        // Cell (7, 10) leaves the way open and is accepted.
        keys(RIGHT, 1);
        assertTrue(place());
    }

    // asks with Fire, confirms with Fire once the dialog is open
    static void upgrade() {
        press(FIRE);
        assertTrue(DialogBox.visible);
        frames(5);
        press(FIRE);
        assertFalse(DialogBox.visible);
    }

    @Test
    public void c_upgradingPaysUpToLevelTwoAndSellingRefundsHalf() throws Exception {
        press(SOFT_RIGHT);
        keys(RIGHT, 1);
        press(FIRE);
        assertEquals(5, round.state);
        assertEquals(0, GameState.selection);
        keys(DOWN, 1);
        assertEquals(1, GameState.selection);
        CityEffect farm = round.effects[1];
        int gold = gold();
        upgrade();
        assertEquals(1, farm.getLevel());
        // The first upgrade costs 600 and the second 900, so 1500 in all.
        assertEquals(gold - 600, gold());
        upgrade();
        assertEquals(2, farm.getLevel());
        assertEquals(gold - 1500, gold());
        // at the top level the panel moves on to another building; this one costs too much
        assertEquals(5, round.state);
        assertTrue(GameState.selection != 1);
        // The other building's upgrade is refused after confirming, and gold is unchanged.
        press(FIRE);
        assertTrue(DialogBox.visible);
        frames(5);
        press(FIRE);
        assertEquals(gold - 1500, gold());
        press(SOFT_RIGHT);
        assertFalse(DialogBox.visible);

        // sell: both farms, never the circus that came with the map
        press(SOFT_RIGHT);
        keys(RIGHT, 1);
        press(FIRE);
        assertEquals(4, round.state);
        assertEquals(1, GameState.selection);
        press(FIRE);
        assertNull(round.effects[1]);
        // Selling the level-2 farm returns 450. The level-0 one returns 150, half its 300 price.
        assertEquals(gold - 1500 + 450, gold());
        assertEquals(2, GameState.selection);
        press(FIRE);
        assertEquals(gold - 1500 + 450 + 150, gold());
        // With no farms left the income is 20, which is 15 below the 35 with one farm.
        assertEquals(20, CityManager.getCityIncome(0));
        assertEquals(1, round.state);
        press(FIRE);
        assertTrue(DialogBox.visible);
        assertEquals(5, round.effects[0].getType());
        press(SOFT_RIGHT);
    }

    @Test
    public void d_pathSearchTakesTheShortestWalkAroundBlockedCells() {
        int[] road = Path.find(1, 2, 10, 2);
        assertEquals(10, road.length);
        // Cells are packed as x | y << 8. The path has 10 cells, x 1 to 10 inclusive, and ends at
        // 10 + 512 = 522.
        assertEquals(10 | 2 << 8, road[9]);
        // (5, 9) is water: round by (6, 9), (6, 10) and (6, 11)
        int[] shore = Path.find(5, 8, 5, 11);
        assertArrayEquals(new int[]{5 | 8 << 8, 6 | 8 << 8, 6 | 9 << 8, 6 | 10 << 8, 6 | 11 << 8, 5 | 11 << 8}, shore);
        // A start equal to the goal gives a one-cell path; an unreachable goal gives null.
        assertEquals(1, Path.find(3, 3, 3, 3).length);
        assertNull(Path.find(1, 2, 9, 0));
        // Blocking (6, 11) closes the only way. It is cleared again because later tests share the
        // map.
        MapData.setBlocked(6, 11, true);
        assertNull(Path.find(5, 8, 5, 11));
        MapData.setBlocked(6, 11, false);
    }

    static void choose(int item) {
        // Takes at most 15 steps, then presses Fire on whatever is selected.
        for (int i = 0; i < 15 && host.menu.selectedIndex != item; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    // wheel item Start
    static void play() {
        // Presses Left until wheel item 4 is selected, at most five times.
        for (int i = 0; i < 5 && GameState.selection != 4; i++) {
            keys(LEFT, 1);
        }
        press(FIRE);
        frames(1);
        assertEquals(0, round.state);
    }

    @Test
    public void e_pauseResumesRestartsAndEndsTheRound() throws Exception {
        play();
        frames(100);
        int left = round.timeLeft;
        CityEffect[] layout = round.effects;
        press(SOFT_LEFT);
        assertEquals(15, host.screen);
        assertEquals(-1, Platform.track);
        choose(3);
        assertEquals(33, host.screen);
        // Resume keeps the same effects array, so the round is not reloaded.
        assertSame(layout, round.effects);
        // one frame of play since
        assertEquals(left - 50, round.timeLeft);
        assertEquals(131072, Platform.track);
        // an interruption pauses too; the objective is shown over the round
        host.hideNotify();
        host.showNotify();
        frames(1);
        assertEquals(15, host.screen);
        choose(4);
        assertEquals(33, host.screen);
        assertTrue(DialogBox.visible);
        press(SOFT_RIGHT);
        assertFalse(DialogBox.visible);
        // restart: the round loads again
        press(SOFT_LEFT);
        // Item 8 restarts the round: full time, score 0, state 1.
        choose(8);
        assertEquals(33, host.screen);
        assertEquals(round.timeLimit, round.timeLeft);
        assertEquals(0, Economy.getScore(false));
        assertEquals(1, round.state);
        // a farm bought before another restart stays bought and paid for
        int gold = gold();
        press(FIRE);
        press(FIRE);
        keys(LEFT, 4);
        press(FIRE);
        press(SOFT_RIGHT);
        press(SOFT_LEFT);
        choose(8);
        assertEquals(2, round.buildingCount);
        assertEquals(0, round.effects[1].getType());
        // The layout and the gold spent survive a restart.
        assertEquals(gold - 300, gold());
        // end round: half a second left; no second low-time warning
        play();
        press(SOFT_LEFT);
        // Item 10 leaves at most 500 to run, and no low-time warning comes up before the result.
        choose(10);
        assertTrue(round.timeLeft <= 500);
        int result = -1;
        while (result == -1) {
            assertFalse(DialogBox.visible);
            result = step();
        }
        assertEquals(13, result);
        assertEquals(44, host.screen);
    }

    @Test
    public void f_quittingFromThePanelsSavesTheLayout() {
        toRound();
        // a shop (type 7) two cells left of the circus
        press(FIRE);
        keys(RIGHT, 1);
        press(FIRE);
        keys(LEFT, 2);
        press(FIRE);
        press(SOFT_LEFT);
        assertEquals(15, host.screen);
        // Item 11 then item 0 quits to the main menu, saving the layout.
        choose(11);
        choose(0);
        assertEquals(0, host.screen);
        // 1 + 3 × 5 = 16 bytes. The shop (type 7) sits at cell (4, 5), two cells left of the
        // cursor's start.
        assertArrayEquals(new byte[]{3, 5, 5, 4, 0, 1, 0, 2, 5, 0, 0, 7, 4, 5, 0, 0}, Platform.readRecord("rmslevel0"));
    }
}
