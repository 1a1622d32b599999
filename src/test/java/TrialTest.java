/*
 * Tests the trial gate over starts that keep the memory records, in name order. Each start raises
 * the one-byte "pc" record. Up to five plays, SOFT_LEFT on gate 30 lets the game through. Past
 * that, soft keys 24 and 6 replace it: Back ends the MIDlet, and Buy requests the buy link and
 * ends. The last test checks that the count stops at 127.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** The trial gate of the shipped JAD (5 plays), across starts that keep the memory records. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialTest extends GameRun {

    /** A new start of the suite, as the phone makes it: the records stay, the statics start afresh. */
    static void restart() throws Exception {
        // The game is destroyed only if it has not quit already. Platform's static trialMenu is
        // reset to null, as in a new process. initMIDlet(true) starts a fresh instance, so host
        // must be reassigned.
        if (!host.quitRequested) {
            GameHost.game.destroyApp(true);
        }
        Field trial = Platform.class.getDeclaredField("trialMenu");
        trial.setAccessible(true);
        trial.set(null, null);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        host = GameHost.instance;
    }

    /** From a start to the trial gate (30). */
    static void toGate() {
        // Screen 8 shows only while no language is saved, so FIRE is pressed there only on the
        // very first start.
        frames(1);
        if (host.screen == 8) {
            press(FIRE);
        }
        pressUntil(FIRE, 30);
        assertEquals(30, host.screen);
    }

    /**
     * Requires quitRequested and no context left for the ended MIDlet. It polls about one second
     * only when a URL is expected. With null it asserts that no request was made at all.
     */
    static void assertEnded(MIDlet game, String url) throws Exception {
        frames(1);
        assertTrue(host.quitRequested);
        assertNull(MIDletBridge.getMIDletContext(game));
        for (int i = 0; i < 100 && url != null && requests.isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals(url == null ? "[]" : "[MIDlet requests that the device handle the following URL: " + url + "]",
            requests.toString());
    }

    @Test
    public void a_everyStartCountsAPlayAndTheGateLetsOnUpToTheLimit() throws Exception {
        listenForLinks();
        start();
        for (int play = 1; play <= 5; play++) {
            if (play > 1) {
                restart();
            }
            toGate();
            // The record holds the play number itself: 1 on the first start and 5 on the fifth.
            assertArrayEquals(new byte[]{(byte) play}, Platform.readRecord("pc"));
            assertEquals(1, Platform.softKeys[0]);
            press(SOFT_LEFT);
            frames(1);
            assertEquals(0, host.screen);
        }
        // main-menu item 0 (text 37) opens the buy page: Buy and Back, and Back returns
        assertEquals(0, host.menu.selectedIndex);
        // After five plays, main-menu item 0 opens buy page 32 with soft keys 24 and 5. SOFT_RIGHT
        // returns to the menu without quitting.
        press(FIRE);
        frames(1);
        assertEquals(32, host.screen);
        assertArrayEquals(new int[]{24, 5}, Platform.softKeys);
        press(SOFT_RIGHT);
        frames(1);
        assertEquals(0, host.screen);
        assertFalse(host.quitRequested);
    }

    @Test
    public void b_pastTheLimitTheGateDeniesAndExitEnds() throws Exception {
        // The sixth start stores 6 and shows soft keys 24 and 6 instead of letting on.
        restart();
        toGate();
        assertArrayEquals(new byte[]{6}, Platform.readRecord("pc"));
        assertArrayEquals(new int[]{24, 6}, Platform.softKeys);
        assertEquals(Platform.getText(65546), Platform.getLabel(24));
        // neither fire, a tap on the page nor waiting passes the gate
        press(FIRE);
        tap(Platform.getWidth() / 2, Platform.getHeight() / 3);
        frames(40);
        assertEquals(30, host.screen);
        MIDlet game = GameHost.game;
        press(SOFT_RIGHT);
        assertEnded(game, null);
    }

    @Test
    public void c_buyOpensTheUpsellLinkAndEnds() throws Exception {
        restart();
        toGate();
        assertArrayEquals(new byte[]{7}, Platform.readRecord("pc"));
        MIDlet game = GameHost.game;
        press(SOFT_LEFT);
        assertEnded(game, "http://localhost/buy");
    }

    @Test
    public void d_theCountDoesNotWrapPastOneByte() throws Exception {
        // Seeded at 126, three starts would reach 129. The signed byte instead stays at its
        // maximum of 127, and the gate still denies each time.
        Platform.writeRecord("pc", new byte[]{126}, 1);
        for (int i = 0; i < 3; i++) {
            restart();
            toGate();
            assertArrayEquals(new int[]{24, 6}, Platform.softKeys);
        }
        assertArrayEquals(new byte[]{127}, Platform.readRecord("pc"));
    }
}
