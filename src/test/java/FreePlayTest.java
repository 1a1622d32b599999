import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Free play (campaign 7) through the game's own screens: main menu item 3, the city list 20, the
 * slot menu 21, the city sheet 16, the round 33, the table view 34 and the result menu 17. The
 * JAD copy allows the cheat code, which only the last test enters.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FreePlayTest extends GameRun {
    // the free-play clock starts at 90999 ms; 1900 frames of 50 ms are 95 s
    private static final int PAST_CLOCK = 1900;

    /**
     * Boots once for all three tests, which share that one game.
     */
    @BeforeClass
    public static void boot() {
        start("src/test/resources/freeplay.jad");
        toMainMenu();
    }

    private static void choose(int item) {
        for (int i = 0; i < 12 && host.menu.selectedIndex != item; i++) {
            press(DOWN);
        }
        // Unlike the campaign's helper, it fails if the item is not reached within 12 presses.
        assertEquals(item, host.menu.selectedIndex);
        press(FIRE);
    }

    /** Steps frames while the round runs, at most the given number; returns the frames run. */
    private static int playUntilOver(int max) {
        int f = 0;
        while (host.screen == 33 && f < max) {
            frames(1);
            f++;
        }
        return f;
    }

    @Test
    public void a_freePlayRoundEntersItsScoreInTheTable() throws IOException {
        choose(3);
        assertEquals(20, host.screen);
        // only the free-play map is open while no campaign city is complete
        assertArrayEquals(new int[]{0, 1, 1, 1, 1, 1, 1, 1}, host.menu.locked);
        choose(0);
        assertEquals(21, host.screen);
        assertEquals(7, CityManager.getSelectedCity());
        choose(0);
        assertEquals(16, host.screen);
        assertEquals(0, Backdrop.selectedSlot);
        choose(1);
        assertEquals(33, host.screen);
        assertEquals(7, CityManager.getCampaign());
        assertEquals(14, MapData.getWidth());
        frames(5);
        assertTrue("intro dialog", DialogBox.visible);
        press(FIRE);
        assertFalse(DialogBox.visible);
        assertEquals(50, Economy.getRemaining());
        // 3000 frames of 50 ms make a 150 s cap.
        playUntilOver(3000);
        assertEquals(34, host.screen);
        int score = Economy.getScore(false);
        assertTrue(score > 0);
        // table 0 is the free-play map's; the score tops it and is saved in record "hs"
        assertEquals(0, LevelMenu.levelInfo[2]);
        assertEquals(1, LevelMenu.levelInfo[4]);
        assertEquals(score, LevelMenu.highScores[0][0][0]);
        byte[] record = Platform.readRecord("hs");
        // The record starts with the top score as a 4-byte big-endian int.
        assertEquals(score, new DataInputStream(new ByteArrayInputStream(record)).readInt());
        frames(2);
        press(SOFT_RIGHT);
        assertEquals(17, host.screen);
        // item 1, "new best", is shown
        assertTrue(host.menu.itemRects[4 + 3] > 0);
    }

    @Test
    public void b_clockRefillsUntilTheVisitorsAreThrough() {
        // Item 3 of the result menu starts the round again directly.
        choose(3);
        assertEquals(33, host.screen);
        frames(5);
        assertFalse("intro dialog once", DialogBox.visible);
        assertEquals(50, Economy.getRemaining());
        // past the clock's end the round goes on while visitors remain
        assertEquals(PAST_CLOCK, playUntilOver(PAST_CLOCK));
        // 95 s is past the 90999 ms clock, yet visitors remain and the round goes on.
        assertTrue(Economy.getRemaining() > 0);
        while (Economy.getRemaining() > 0 && host.screen == 33) {
            frames(1);
        }
        assertEquals(33, host.screen);
        // the last visitor through ends it: the clock is forced out, the result follows
        assertTrue(playUntilOver(60) < 60);
        assertEquals(34, host.screen);
        frames(2);
        press(SOFT_RIGHT);
        assertEquals(17, host.screen);
    }

    @Test
    public void c_cheatsOpenTheCitiesAndActOnTheEconomy() {
        // Result menu item 4 goes to the main menu, where the code is entered.
        choose(4);
        assertEquals(0, host.screen);
        int[] code = {RIGHT, LEFT, LEFT, LEFT, DOWN, UP, LEFT, '3', UP, DOWN};
        for (int i = 0; i < code.length; i++) {
            press(code[i]);
        }
        choose(3);
        // All eight entries are open.
        assertArrayEquals(new int[8], host.menu.locked);
        choose(2);
        // List item 2 is city 1, while item 0 was the free-play map 7.
        assertEquals(1, CityManager.getSelectedCity());
        choose(0);
        choose(1);
        assertEquals(33, host.screen);
        frames(5);
        // Saltport's map, 12 x 13
        assertEquals(12, MapData.getWidth());
        assertEquals(13, MapData.getHeight());
        // the help dialog holds the round while the cheat keys act
        press('0');
        assertTrue(DialogBox.visible);
        int score = Economy.getScore(false);
        press('9');
        press('1');
        // The two keys raise the visitors from 50 to 60 and add 1000 to the score.
        assertEquals(60, Economy.getRemaining());
        assertEquals(score + 1000, Economy.getScore(false));
        press(SOFT_RIGHT);
        assertFalse(DialogBox.visible);
        // pause menu, "Retry stage": free play goes back to the city sheet, whose Play starts anew
        press(SOFT_LEFT);
        choose(9);
        assertEquals(16, host.screen);
        choose(1);
        assertEquals(33, host.screen);
        frames(5);
        // pause menu, "End round": no visitors remain, so the round ends at once
        press(SOFT_LEFT);
        assertEquals(15, host.screen);
        choose(10);
        // Ending the round clears the remaining visitors.
        assertEquals(0, Economy.getRemaining());
        assertTrue(playUntilOver(60) < 60);
        assertEquals(34, host.screen);
        // a score made with cheats is not entered in Saltport's table (2)
        assertEquals(0, LevelMenu.highScores[2][0][0]);
    }
}
