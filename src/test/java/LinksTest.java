/*
 * Tests the links carousel (screen 29) opened from main-menu item 1 on a first visit. Tests run in
 * name order. The first test moves through three links by keys and by arrow taps, opens and leaves
 * the confirmation, then opens a URL. It also checks that the visit is saved and swaps the menu
 * item. The second test starts a new game from a JAD with no links and expects the screen to close
 * at once.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The "more games" carousel (screen 29) of the main menu's links item. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LinksTest extends GameRun {

    /**
     * The right soft key is always 5. The left one is 1 on a link page and -1 on the confirmation,
     * which shownPage marks as -2.
     */
    static void assertPage(int page, int openKey) {
        assertEquals(29, host.screen);
        assertEquals(page, LinkCarousel.shownPage);
        assertArrayEquals(new int[]{openKey, 5}, Platform.softKeys);
    }

    /** Taps the middle of the left (-1) or right (1) arrow's zone. */
    static void tapArrow(int side) {
        int y = Platform.getHeight() / 2 + 5;
        tap(side < 0 ? 10 : Platform.getWidth() - 10, y);
    }

    /** Main-menu item 1 (the links, before their first visit). */
    static void openLinks() {
        // One DOWN from index 0 selects item 1. FIRE is then sent as a raw press and release, and
        // a single frame must bring up screen 29.
        assertEquals(0, host.screen);
        press(DOWN);
        assertEquals(1, host.menu.selectedIndex);
        host.keyPressed(FIRE);
        host.keyReleased(FIRE);
        frames(1);
        assertEquals(29, host.screen);
    }

    @Test
    public void a_pagesRoundAndNolinkConfirms() throws Exception {
        listenForLinks();
        start();
        toMainMenu();
        openLinks();
        frames(1);
        // With three links the pages wrap both ways: from 0, RIGHT three times gives 1, 2 and back
        // to 0, and LEFT from 0 gives 2.
        assertArrayEquals(new String[]{"http://localhost/games", "http://localhost/news", "nolink"}, LinkCarousel.links);
        assertPage(0, 1);
        press(RIGHT);
        assertPage(1, 1);
        press(RIGHT);
        press(RIGHT);
        assertPage(0, 1);
        press(LEFT);
        assertPage(2, 1);
        tapArrow(1);
        assertPage(0, 1);
        tapArrow(-1);
        assertPage(2, 1);
        // "nolink" opens the confirmation, where arrows do nothing and Back returns to the page
        press(FIRE);
        assertPage(-2, -1);
        tapArrow(1);
        tapArrow(-1);
        press(RIGHT);
        assertPage(-2, -1);
        press(SOFT_RIGHT);
        assertPage(2, 1);
        press(LEFT);
        assertPage(1, 1);
        // Paging and the confirmation's Back have opened nothing so far. SOFT_LEFT on page 1 then
        // requests the news link and returns to the main menu.
        assertTrue(requests.isEmpty());
        press(SOFT_LEFT);
        assertEquals(0, host.screen);
        // The request comes in asynchronously, so this polls up to 100 times at 10 ms, about one
        // second.
        for (int i = 0; i < 100 && requests.isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals("[MIDlet requests that the device handle the following URL: http://localhost/news]",
            requests.toString());
        // the visit is saved (settings byte 3) and item 8 replaces item 1
        assertEquals(1, Platform.readRecord("settings")[3]);
        // itemRects holds four ints per item, so 4 + 3 is the last value of item 1 and 8 * 4 + 3
        // the last of item 8. Zero against positive shows item 8 took item 1's place.
        assertEquals(0, host.menu.itemRects[4 + 3]);
        assertTrue(host.menu.itemRects[8 * 4 + 3] > 0);
    }

    @Test
    public void b_noLinksCloseTheScreenAtOnce() {
        // An empty links array must send the screen back to 0 within the frame after opening.
        start("src/test/resources/nolinks.jad");
        toMainMenu();
        openLinks();
        frames(1);
        assertEquals(0, LinkCarousel.links.length);
        assertEquals(0, host.screen);
    }
}
