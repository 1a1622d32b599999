/*
 * Drives the campaign through the game's own screens with key presses and taps, stepping frames of
 * 50 ms through GameRun, and checks screen numbers, soft keys, dialog texts and CityManager state.
 * The tests run in name order and share one running game. Test a starts it and plays city 0 until
 * city 1 opens, test b restarts the host and checks what the saved records bring back, and test c
 * starts from the map screen that b leaves. Private fields are read by reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The campaign: city map 41, city 42, rounds, results 45/44, and the saved progress. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest extends GameRun {
    /**
     * get(null) reads a static field, so only static fields can be read this way; setAccessible
     * lets private ones through.
     */
    private static Object read(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** The open dialog's text, its lines joined without breaks. */
    private static String dialog() throws Exception {
        assertTrue(DialogBox.visible);
        // The dialog holds its text as wrapped lines, so joining them and dropping spaces makes
        // the comparison independent of where the lines broke.
        return String.join("", (String[]) read(DialogBox.class, "text")).replace(" ", "");
    }

    private static String text(int id, String... args) {
        // Removes the two-character escape sequence backslash-n and all spaces, so the expected
        // text matches what dialog() returns.
        return Platform.format(Platform.getText(id), args).replace("\\n", "").replace(" ", "");
    }

    private static void choose(int item) {
        // Gives up after 20 presses and fires on whatever is selected then, so a wrong index only
        // shows up in a later assertion.
        for (int i = 0; i < 20 && host.menu.selectedIndex != item; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Main menu: Play, then Continue campaign. */
    private static void toMap() {
        choose(2);
        choose(0);
        frames(2);
        assertEquals(41, host.screen);
    }

    /** Plays on until the round has ended, confirming the dialogs it brings up; then the results. */
    private static boolean finishRound() throws Exception {
        // Screen 33 is the round. The cap of 5000 frames is 250 s of game time, and confirming
        // each dialog keeps it from holding the round.
        for (int i = 0; i < 5000 && host.screen == 33; i++) {
            frames(1);
            if (DialogBox.visible) {
                press(FIRE);
            }
        }
        frames(2);
        // Screen 45 comes before the results only when the round explains itself; test a expects
        // it on the first missed goal and not on the second.
        boolean explained = host.screen == 45;
        if (explained) {
            assertEquals(text(184), dialog());
            press(FIRE);
            frames(1);
        }
        assertEquals(44, host.screen);
        // The results screen's soft keys change over time: after 20 frames only label 14 shows,
        // and after 42 more frames labels 13 and 1 show.
        frames(20);
        assertArrayEquals(new int[]{14, -1}, Platform.softKeys);
        frames(42);
        assertArrayEquals(new int[]{13, 1}, Platform.softKeys);
        return explained;
    }

    /** From the city screen: Start on the panel wheel (left of Build), play, see the results. */
    private static boolean playRound() throws Exception {
        press(FIRE);
        assertEquals(33, host.screen);
        // LEFT moves the panel wheel from Build to Start.
        press(LEFT);
        press(FIRE);
        return finishRound();
    }

    /** From the building list: place a farm where the keys move the cursor to (200 ms apart). */
    private static void build(int... keys) {
        press(FIRE);
        for (int key : keys) {
            press(key);
            // press already steps 2 frames, so the keys are 5 frames apart, 250 ms at 50 ms a
            // frame.
            frames(3);
        }
        press(FIRE);
    }

    @Test
    public void a_playsTheCampaignUntilTheNextCityOpens() throws Exception {
        start();
        toMainMenu();
        toMap();
        assertArrayEquals(new int[]{0, 13}, Platform.softKeys);
        press(FIRE);
        assertEquals(42, host.screen);
        assertArrayEquals(new int[]{19, 5}, Platform.softKeys);
        // Row 0 of the city menu is the title, and row 1 is the goal text, filled with the value
        // from cityLevels[0][1][0][2].
        String[][] lines = (String[][]) read(CityManager.class, "menuText");
        assertEquals(Platform.getText(171), lines[0][0]);
        assertEquals(text(174, "" + CityData.cityLevels[0][1][0][2]), String.join("", lines[1]).replace(" ", ""));
        press('0');
        assertEquals(text(177) + text(178), dialog());
        press(SOFT_RIGHT);
        assertFalse(DialogBox.visible);

        // the first round: six farms along the road, then the round is ended at once: goal missed
        press(FIRE);
        assertEquals(33, host.screen);
        // Starting a round saves 3 in byte 4 of record "rmsgame"; city 1 later does the same in
        // byte 9.
        assertEquals(3, Platform.readRecord("rmsgame")[4]);
        frames(10);
        press(FIRE);
        press(FIRE);
        build(LEFT, LEFT, LEFT, UP, UP);
        build(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        build(DOWN, DOWN, DOWN);
        build(LEFT, LEFT, LEFT, LEFT, LEFT, LEFT);
        build(RIGHT, RIGHT);
        build(RIGHT, RIGHT);
        // Six placements leave the city's gold at 200.
        assertEquals(200, CityManager.getGold(0));
        press(SOFT_RIGHT);
        press(LEFT);
        press(FIRE);
        press(SOFT_LEFT);
        // Item 10 of the pause menu ends the round at once, so the goal is missed.
        choose(10);
        assertFalse(CityManager.hasFlag(1));
        assertTrue(finishRound());
        // Flag 1 is set by the first missed goal, which is why screen 45 appears only once.
        assertTrue(CityManager.hasFlag(1));
        press(FIRE);
        frames(10);
        assertEquals(text(208), dialog());
        press(FIRE);
        assertEquals(42, host.screen);
        // A missed goal leaves the city's total level at 0.
        assertEquals(0, CityManager.getCityTotalLevel(0));

        // missed again: no notice this time
        press(FIRE);
        press(LEFT);
        press(FIRE);
        press(SOFT_LEFT);
        choose(10);
        assertFalse(finishRound());
        press(FIRE);
        assertFalse(DialogBox.visible);
        assertEquals(42, host.screen);

        // five rounds with the goal reached: the landmarks go up in turn
        for (int total = 1; total <= 5; total++) {
            playRound();
            assertEquals(total, CityManager.getCityTotalLevel(0));
            if (total == 1) {
                // Back leaves the results to the main menu
                press(SOFT_LEFT);
                assertEquals(0, host.screen);
                toMap();
            }
            press(FIRE);
            assertEquals(42, host.screen);
        }
        // Five rounds leave buildings 1, 2 and 3 at levels 2, 2 and 1, which sum to the total of
        // 5.
        assertEquals(2, CityManager.getBuildingLevel(0, 1));
        assertEquals(2, CityManager.getBuildingLevel(0, 2));
        assertEquals(1, CityManager.getBuildingLevel(0, 3));
        assertFalse(CityManager.isCityUnlocked(1));
        int gold = CityManager.getGold(0);
        playRound();
        assertEquals(6, CityManager.getCityTotalLevel(0));
        assertEquals(2, CityManager.getBuildingLevel(0, 3));
        // The round adds exactly the revenue of Economy.getRevenue(false) to the city's gold.
        assertEquals(gold + Economy.getRevenue(false), CityManager.getGold(0));
        press(FIRE);
        frames(10);
        assertEquals(text(185, Platform.getText(143), Platform.getText(144), Platform.getText(152),
            Platform.getText(165)), dialog());
        press(FIRE);
        frames(2);
        assertEquals(41, host.screen);
        assertTrue(CityManager.isCityUnlocked(1));
        assertEquals(1, CityManager.getCampaign());
        // The wheel moves on to the newly opened city.
        assertEquals(1, read(CityManager.class, "selectedCity"));
        // starting a round there saves the new city open and visited; the pause menu leads back
        press(FIRE);
        press(FIRE);
        assertEquals(33, host.screen);
        assertEquals(3, Platform.readRecord("rmsgame")[9]);
        press(SOFT_LEFT);
        // In the campaign, pause item 9 leads back to the city screen 42, not into a new round.
        choose(9);
        assertEquals(42, host.screen);
        press(SOFT_RIGHT);
        assertEquals(41, host.screen);
    }

    @Test
    public void b_progressSurvivesARestart() throws Exception {
        // gold below zero is saved as it is
        CityManager.setGold(-5, 2);
        CityManager.saveGameData();
        int[] gold = {CityManager.getGold(0), CityManager.getGold(1)};
        int income = CityManager.getCityIncome(0);
        assertTrue(income > 0);
        // what lives only in memory is lost with a restart
        CityManager.setGold(7, 0);
        CityManager.setGold(7, 1);
        CityManager.setCityBuilding(0, 2, 0, false);
        CityManager.setCityIncome(0, 0, null, false);
        CityManager.setCityBudget(0, 7, null, false);
        CityManager.unlockFeature(1 << 30, false);
        CityManager.setCampaign(0);

        // Starting the host again in the same JVM reloads the state from the in-memory record
        // store that the earlier start wrote.
        host.start(new Backdrop(GameHost.game, SettingsStore.regularFont, SettingsStore.largeFont,
            SettingsStore.smallFont));
        toMainMenu();
        assertEquals(0, host.screen);
        assertEquals(gold[0], CityManager.getGold(0));
        assertEquals(gold[1], CityManager.getGold(1));
        assertEquals(-5, CityManager.getGold(2));
        assertEquals(6, CityManager.getCityTotalLevel(0));
        assertEquals(2, CityManager.getBuildingLevel(0, 2));
        assertEquals(income, CityManager.getCityIncome(0));
        assertTrue(CityManager.isCityUnlocked(1));
        assertFalse(CityManager.isCityUnlocked(2));
        // Flags 1, 1048576 and 2 were saved; 1 << 30 was set after the save and is gone.
        assertTrue(CityManager.hasFlag(1) && CityManager.hasFlag(1048576) && CityManager.hasFlag(2));
        assertFalse(CityManager.hasFlag(1 << 30));
        // the saved campaign resumes at the least built open city
        assertEquals(1, CityManager.getCampaign());
        toMap();
        assertEquals(1, read(CityManager.class, "selectedCity"));
        press(LEFT);
        press('0');
        // the budget is what the six farms cost
        assertEquals(text(160) + text(163, Platform.getText(151), "6", "1800", "" + gold[0], "0", "0", "0",
            Platform.getText(164)), dialog());
        press(SOFT_RIGHT);
        assertFalse(DialogBox.visible);
    }

    @Test
    public void c_theWheelWrapsAndLockedCitiesStayShut() throws Exception {
        // Test b ended by pressing LEFT from city 1, leaving city 0 selected.
        assertEquals(0, read(CityManager.class, "selectedCity"));
        press(LEFT);
        // LEFT from city 0 wraps to city 5. The slide value below 500 shows that the wheel's
        // animation is still running.
        assertEquals(5, read(CityManager.class, "selectedCity"));
        assertTrue(GameState.slideProgressA < 500);
        // City 5 is locked, so FIRE only shows why, with the count 6 and two names.
        press(FIRE);
        assertEquals(text(161, "6", Platform.getText(147), Platform.getText(148)), dialog());
        press(SOFT_RIGHT);
        press('0');
        assertEquals(text(160), dialog());
        press(SOFT_RIGHT);
        press(RIGHT);
        assertEquals(0, read(CityManager.class, "selectedCity"));
        assertEquals(41, host.screen);

        // the last round of a city completes it, and a complete city cannot be played again
        CityManager.setCityBuilding(0, 1, 3, false);
        CityManager.setCityBuilding(0, 2, 3, true);
        press(FIRE);
        assertEquals(42, host.screen);
        // false means no explanation screen came up before the results.
        assertFalse(playRound());
        assertEquals(9, CityManager.getCityTotalLevel(0));
        press(FIRE);
        frames(10);
        assertEquals(text(187, Platform.getText(143)), dialog());
        press(FIRE);
        frames(2);
        assertEquals(41, host.screen);
        // A complete city does not open; FIRE shows text 162 instead.
        press(FIRE);
        assertEquals(text(162), dialog());
        press(SOFT_RIGHT);

        // city 6 opens once city 5 is at level 6: the wheel has seven cities
        CityManager.setCityBuilding(5, 1, 2, false);
        CityManager.setCityBuilding(5, 2, 2, false);
        CityManager.setCityBuilding(5, 3, 2, true);
        // Leaving to the main menu and coming back builds the wheel again, now with seven cities.
        press(SOFT_RIGHT);
        assertEquals(0, host.screen);
        toMap();
        assertEquals(0, read(CityManager.class, "selectedCity"));
        press(LEFT);
        assertEquals(6, read(CityManager.class, "selectedCity"));
        // Each entry packs a point as y * width + x, unpacked below with % and /. Entries 8 and 7
        // turn the wheel forward and back, and entry 6 opens the selected city.
        int[] anchors = (int[]) read(CityManager.class, "hudPressBounds");
        tap(anchors[8] % Platform.width, anchors[8] / Platform.width);
        assertEquals(0, read(CityManager.class, "selectedCity"));
        assertTrue(GameState.slideProgressB < 500);
        tap(anchors[7] % Platform.width, anchors[7] / Platform.width);
        assertEquals(6, read(CityManager.class, "selectedCity"));
        // A tap at the right edge, just below the height of sprite 0, opens the help for the
        // locked-city message.
        tap(Platform.width - 1, GameState.sprites[0].getHeight() + 1);
        assertTrue(dialog().startsWith(text(160) + Platform.getText(157)));
        press(SOFT_RIGHT);
        tap(anchors[6] % Platform.width, anchors[6] / Platform.width);
        assertEquals(42, host.screen);
        // Opening city 6 makes it the current campaign.
        assertEquals(6, CityManager.getCampaign());
        press(SOFT_RIGHT);
        assertEquals(41, host.screen);
    }
}
