import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order: test b starts on the main menu that test a leaves.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InterruptTest extends GameRun {
    @Test
    public void a_sizeChangeLaysTheMenuOutAgain() {
        start();
        toMainMenu();
        assertEquals(0, host.screen);
        // The menu is as wide as the 240-pixel screen.
        assertEquals(240, host.menu.totalWidth);
        host.sizeChanged(176, 208);
        assertEquals(176, Platform.getWidth());
        assertEquals(176, SettingsStore.screenWidth);
        assertEquals(176, host.menu.totalWidth);
        // Back to 240 x 320 so that test b runs at the usual size.
        host.sizeChanged(240, 320);
        // the music stops while the game is hidden and comes back after it
        int track = Platform.track;
        assertTrue(track != -1);
        host.hideNotify();
        // -1 means no track is playing.
        assertEquals(-1, Platform.track);
        host.showNotify();
        frames(1);
        assertEquals(track, Platform.track);
    }

    @Test
    public void b_interruptedRoundComesBackInThePauseMenu() throws Exception {
        // free play: main menu item 3, map 7, slot 0, then Play on the city sheet
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(20, host.screen);
        press(FIRE);
        press(FIRE);
        assertEquals(16, host.screen);
        press(DOWN);
        press(FIRE);
        assertEquals(33, host.screen);
        frames(10);
        press(FIRE);
        frames(2);
        // Mode 0 once the opening dialog is closed.
        assertEquals(0, GameState.mode);
        // a call: the MIDlet is paused and the canvas hidden; the round stands still meanwhile
        SettingsStore round = (SettingsStore) RoundTest.field(RoundTest.field(host, GameHost.class, "backdrop"),
            Backdrop.class, "level");
        int left = round.timeLeft;
        GameHost.game.pauseApp();
        host.hideNotify();
        // 60 frames, 3 s, while hidden; the round's time must not change.
        frames(60);
        host.showNotify();
        GameHost.game.startApp();
        frames(1);
        assertEquals(15, host.screen);
        assertEquals(left, round.timeLeft);
        // resuming returns to the round in play without loading it again
        press(SOFT_RIGHT);
        assertEquals(33, host.screen);
        assertEquals(0, GameState.mode);
        // The two frames run by press already take time off the clock.
        assertTrue(round.timeLeft < left);
    }
}
