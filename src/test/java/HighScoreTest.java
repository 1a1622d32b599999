import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The score tables: a free-play round's score enters table 0 at its rank and shows on screen 34,
 * the pause menu's view 37 opens on the list each time, and the main menu's high scores (27) show
 * the scores read back from record "hs".
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HighScoreTest extends GameRun {
    private static final int SCORE = 777;

    /** Moves the selection of the current data menu to the item and chooses it. */
    private static void choose(int item) {
        // Gives up after 14 presses and fires anyway.
        for (int i = 0; i < 14 && host.menu.selectedIndex != item; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** The texts of the score screen shown: the list's items, or the detail's one text. */
    private static String[] shown() throws Exception {
        Field f = MenuScreen.class.getDeclaredField("texts");
        f.setAccessible(true);
        return (String[]) f.get(Platform.getLevelMenu().currentScreen);
    }

    private static void setTable(int... rows) {
        for (int i = 0; i < 5; i++) {
            // Each row is a one-int array; rows must hold at least five scores.
            LevelMenu.highScores[0][i] = new int[]{rows[i]};
        }
    }

    private static int[] table() {
        int[] rows = new int[5];
        for (int i = 0; i < 5; i++) {
            rows[i] = LevelMenu.highScores[0][i][0];
        }
        return rows;
    }

    /** From the round just entered: closes its opening dialog and pauses. */
    private static void pause() {
        assertEquals(33, host.screen);
        // Twenty frames let the opening dialog come up before FIRE closes it.
        frames(20);
        press(FIRE);
        press(SOFT_LEFT);
        assertEquals(15, host.screen);
    }

    /** From the pause menu: ends the round with the score (its money so far made up to it). */
    private static void endRound(int score) {
        // Adds the difference, so the score ends up exactly at the target: score 120 and target
        // 777 add 657.
        Economy.addMoney(score - Economy.getScore(false), true);
        choose(10);
        // At most 400 frames, 20 s.
        for (int i = 0; i < 400 && host.screen == 33; i++) {
            frames(1);
        }
        frames(2);
        assertEquals(34, host.screen);
    }

    @Test
    public void a_scoreThatBeatsTheTopEntersFirstAndDropsTheLowest() throws Exception {
        start();
        toMainMenu();
        choose(3);
        choose(0);
        choose(0);
        choose(1);
        pause();
        // 776 is just below 777, so the new score goes first and 300 drops out.
        setTable(776, 600, 500, 400, 300);
        endRound(SCORE);
        // Rank 1 here; -1 when the score stays out, as in test b.
        assertEquals(1, LevelMenu.levelInfo[4]);
        assertArrayEquals(new int[]{777, 776, 600, 500, 400}, table());
        // Each row ends in a space and a literal backslash-n break.
        assertEquals("1. 777 \\n2. 776 \\n3. 600 \\n4. 500 \\n5. 400 ", shown()[0]);
        press(SOFT_RIGHT);
        assertEquals(17, host.screen);
    }

    @Test
    public void b_scoreThatBeatsNoneStaysOutAndViewsOpenAgain() throws Exception {
        // Item 3 of the result menu starts a new round.
        choose(3);
        pause();
        // the pause menu's view opens on the list, also after its detail was left last time
        for (int pass = 0; pass < 2; pass++) {
            choose(7);
            frames(1);
            assertEquals(37, host.screen);
            assertEquals(Platform.getText(158), shown()[0]);
            // FIRE opens the detail; two backs return to the list, then to the pause menu.
            press(FIRE);
            assertEquals("1. 777 \\n2. 776 \\n3. 600 \\n4. 500 \\n5. 400 ", shown()[0]);
            press(SOFT_RIGHT);
            press(SOFT_RIGHT);
            assertEquals(15, host.screen);
        }
        // only a score above the lowest row enters; this one equals it
        setTable(900, 800, 700, 600, SCORE);
        endRound(SCORE);
        assertEquals(-1, LevelMenu.levelInfo[4]);
        assertArrayEquals(new int[]{900, 800, 700, 600, 777}, table());
        assertEquals("1. 900 \\n2. 800 \\n3. 700 \\n4. 600 \\n5. 777 ", shown()[0]);
        press(SOFT_RIGHT);
        choose(4);
        assertEquals(0, host.screen);
    }

    @Test
    public void c_mainMenuHighScoresShowTheSavedTableAfterARestart() throws Exception {
        // a restart reads the tables back from record "hs": the last round's table was not saved
        new LevelMenu();
        assertArrayEquals(new int[]{777, 776, 600, 500, 400}, table());
        // city 0 is complete (total 9), city 1 one level short: only table 1 opens beside table 0
        for (int b = 1; b <= 3; b++) {
            CityManager.setCityBuilding(0, b, 3, false);
            // City 0 reaches 3 + 3 + 3 = 9; city 1 reaches 3 + 3 + 2 = 8.
            CityManager.setCityBuilding(1, b, b == 3 ? 2 : 3, false);
        }
        choose(4);
        frames(2);
        assertEquals(27, host.screen);
        String[] list = shown();
        assertEquals(Platform.getText(158), list[0]);
        assertEquals(Platform.getText(151), list[1]);
        assertEquals(Platform.getText(159), list[2]);
        assertEquals(Platform.getText(159), list[7]);
        assertArrayEquals(new int[]{0, 0, 1, 1, 1, 1, 1, 1}, Platform.getLevelMenu().currentScreen.locked);
        assertEquals(0, Platform.softKeys[0]);
        press(SOFT_LEFT);
        assertEquals("1. 777 \\n2. 776 \\n3. 600 \\n4. 500 \\n5. 400 ", shown()[0]);
        press(SOFT_RIGHT);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(0, LevelMenu.levelInfo[3]);
        press(SOFT_RIGHT);
        assertEquals(0, host.screen);
    }
}
