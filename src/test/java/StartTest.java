/*
 * Starts a new user with no records through screens 8 and 7 with FIRE, then 25 and 26. It passes
 * the trial gate 30 with SOFT_LEFT and reaches the main menu 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends GameRun {
    @Test
    public void newUserReachesTheMainMenu() {
        start();
        frames(1);
        assertEquals(8, host.screen);
        press(FIRE);
        assertEquals(7, host.screen);
        press(FIRE);
        assertEquals(25, host.screen);
        press(FIRE);
        frames(1);
        assertEquals(26, host.screen);
        press(FIRE);
        frames(1);
        assertEquals(30, host.screen);
        press(SOFT_LEFT);
        frames(1);
        assertEquals(0, host.screen);
    }
}
