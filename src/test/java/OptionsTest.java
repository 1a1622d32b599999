/*
 * Drives one running game through the menus, with tests in name order; each test after the first
 * starts from the main menu thanks to backToMainMenu. Language and volume go to settings bytes 0
 * and 1, and later tests rely on values saved by earlier ones. Examples are the volume 2 that the
 * in-game options show and the language kept across the restart test. Private menu and backdrop
 * state is read by reflection through field.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Options, language, sound, help, about, reset and exit through the menus, in one running game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest extends GameRun {
    /**
     * getDeclaredField looks only in the owner's runtime class, so a field declared in a
     * superclass of it is not found here.
     */
    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static String itemText(int item) throws Exception {
        return ((String[]) field(host.menu, "texts"))[item];
    }

    /**
     * Presses DOWN at most 15 times until the item is selected, then FIRE. If the item is never
     * reached, FIRE still hits whatever is selected.
     */
    static void open(int item) {
        for (int i = 0; i < 15 && host.menu.selectedIndex != item; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Each test starts on the main menu, even when the one before failed on the way. */
    @Before
    public void backToMainMenu() {
        // Screen 30 is left with SOFT_LEFT, screen 7 and screens above 24 with FIRE, and all
        // others with SOFT_RIGHT. The host check covers the first test, which runs before any
        // start.
        for (int i = 0; host != null && i < 10 && host.screen != 0; i++) {
            press(host.screen == 30 ? SOFT_LEFT : host.screen == 7 || host.screen > 24 ? FIRE : SOFT_RIGHT);
        }
    }

    /**
     * Returns null until settings are first written, as the first test checks after the language
     * preview.
     */
    static byte[] settings() {
        return Platform.readRecord("settings");
    }

    @Test
    public void a_firstStartPreviewsAndChoosesLanguageThenSound() {
        // Screen 8 has two items. Moving to item 1 previews language 1 without writing the record.
        // UP and FIRE save byte 0 as 0 and move to screen 7, where DOWN and FIRE set volume 0.
        start();
        frames(1);
        assertEquals(8, host.screen);
        assertEquals(2, host.menu.itemCount);
        press(DOWN);
        assertEquals(1, Platform.getLanguageIndex());
        assertNull(settings());
        press(UP);
        press(FIRE);
        assertEquals(7, host.screen);
        assertEquals(0, settings()[0]);
        press(DOWN);
        press(FIRE);
        assertEquals(0, Platform.getVolume());
        toMainMenu();
        assertEquals(0, host.screen);
        assertEquals(65545, Platform.track);
    }

    @Test
    public void b_optionsSetVolumeAndLanguage() throws Exception {
        // Item 7 opens screen 4, where two RIGHTs raise the volume from 0 to 2 and store it in
        // byte 1. Item 4 then opens screen 9, where DOWN and SOFT_LEFT choose language 1. The
        // options title and city hint reload at once in that language.
        open(7);
        assertEquals(4, host.screen);
        assertEquals(0, host.menu.values[1]);
        press(RIGHT);
        press(RIGHT);
        assertEquals(2, Platform.getVolume());
        assertEquals(65546, Platform.track);
        assertEquals(2, settings()[1]);
        open(4);
        assertEquals(9, host.screen);
        press(DOWN);
        press(SOFT_LEFT);
        assertEquals(4, host.screen);
        assertEquals(1, Platform.getLanguageIndex());
        assertEquals(1, settings()[0]);
        assertEquals("Optionen", field(host.menu, "title"));
        assertEquals(Platform.getText(216), CityManager.getHint());
        press(SOFT_RIGHT);
        assertEquals(0, host.screen);
    }

    @Test
    public void c_cheatCodeIsIgnoredWithoutProperty16() throws Exception {
        // The cheat sequence without its leading DOWN, on a JAD lacking property 16, must leave
        // the flag off and open no popup.
        int[] code = {RIGHT, LEFT, LEFT, LEFT, DOWN, UP, LEFT, '3', UP, DOWN};
        for (int i = 0; i < code.length; i++) {
            press(code[i]);
        }
        assertFalse(SettingsStore.cheatsEnabled);
        assertNull(field(field(host, "backdrop"), "helpDialog"));
    }

    @Test
    public void d_helpListsUnlockedGroupsAndAboutShowsInfo() throws Exception {
        // Help (screen 1) lists group descriptions by unlock. Groups 0 and 7 are there and 4 is
        // not. After buildings 1 to 3 of city 0 reach level 2 and unlocks are recomputed, groups 4
        // and 9 appear while 3 stays absent.
        open(10);
        assertEquals(1, host.screen);
        String help = itemText(0);
        assertTrue(help.contains(CityEffect.getDescription(0, 0)));
        assertTrue(help.contains(CityEffect.getDescription(7, 0)));
        assertFalse(help.contains(CityEffect.getDescription(4, 0)));
        press(SOFT_RIGHT);
        for (int b = 1; b <= 3; b++) {
            CityManager.setCityBuilding(0, b, 2, true);
        }
        CityManager.updateUnlockedCities();
        open(10);
        help = itemText(0);
        assertTrue(help.contains(CityEffect.getDescription(4, 0)));
        assertTrue(help.contains(CityEffect.getDescription(9, 0)));
        assertFalse(help.contains(CityEffect.getDescription(3, 0)));
        press(SOFT_RIGHT);
        open(11);
        assertEquals(5, host.screen);
        assertEquals(Platform.format(Platform.getText(35), new String[]{"Version 1.0"}), itemText(0));
        press(SOFT_RIGHT);
    }

    @Test
    public void e_inGameOptionsSetVolumeAndMusicFollowsScreenAndMode() {
        // These presses reach round screen 33. The loop then confirms any dialog over up to 50
        // frames so play can run. Pausing gives screen 15 and track -1. Pause item 5 shows
        // values[3] as 2, the volume left by the options test.
        open(3);
        press(FIRE);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertEquals(33, host.screen);
        for (int i = 0; i < 10; i++) {
            frames(5);
            if (DialogBox.visible) {
                press(FIRE);
            }
        }
        assertEquals(131072, Platform.track);
        Backdrop.setGameMode(2, 0);
        assertEquals(196608, Platform.track);
        press(SOFT_LEFT);
        assertEquals(15, host.screen);
        assertEquals(-1, Platform.track);
        open(5);
        assertEquals(10, host.screen);
        assertEquals(2, host.menu.values[3]);
        open(3);
        press(LEFT);
        press(LEFT);
        assertEquals(0, Platform.getVolume());
        assertEquals(65546, Platform.track);
        press(SOFT_RIGHT);
        assertEquals(15, host.screen);
        assertEquals(0, settings()[1]);
        open(11);
        press(FIRE);
        assertEquals(0, host.screen);
    }

    @Test
    public void f_resetProgressWipesScoresAndCampaignOncePerRequest() {
        // The first reset request is declined with DOWN and FIRE, so the score of 500 survives.
        // The second is confirmed and wipes the scores to 160 zero bytes in "hs", the campaign,
        // city 0's levels and city 1's unlock. A score of 700 set afterwards survives a visit to
        // help, so the wipe does not repeat until item 2 asks again through screen 19.
        LevelMenu.highScores[1][0][0] = 500;
        LevelMenu.saveScores();
        CityManager.setCampaign(3);
        open(7);
        open(5);
        assertEquals(23, host.screen);
        press(DOWN);
        press(FIRE);
        press(SOFT_RIGHT);
        assertEquals(0, host.screen);
        assertEquals(500, LevelMenu.highScores[1][0][0]);
        open(7);
        open(5);
        press(FIRE);
        assertEquals(0, host.screen);
        assertEquals(0, LevelMenu.highScores[1][0][0]);
        assertArrayEquals(new byte[8 * 5 * 4], Platform.readRecord("hs"));
        assertEquals(0, CityManager.getCampaign());
        assertEquals(0, CityManager.getCityTotalLevel(0));
        assertFalse(CityManager.isCityUnlocked(1));
        assertEquals(0, Backdrop.getGameMode());
        LevelMenu.highScores[1][0][0] = 700;
        open(10);
        press(SOFT_RIGHT);
        assertEquals(700, LevelMenu.highScores[1][0][0]);
        open(2);
        open(2);
        assertEquals(19, host.screen);
        press(FIRE);
        assertEquals(0, host.screen);
        assertEquals(0, LevelMenu.highScores[1][0][0]);
    }

    @Test
    public void g_restartKeepsLanguageAndVolumeAndSoundOnUnmutes() {
        // Platform.init clears state, and a new Backdrop restarts the game. Because language 1 is
        // saved, the start skips screen 8 for screen 7. There the volume reads 0 until FIRE turns
        // sound on at the stored 3.
        Platform.init();
        Platform.setVolume(3);
        host.start(new Backdrop(GameHost.game, SettingsStore.regularFont, SettingsStore.largeFont, SettingsStore.smallFont));
        frames(1);
        assertEquals(7, host.screen);
        assertEquals(1, Platform.getLanguageIndex());
        assertEquals(0, Platform.getVolume());
        press(FIRE);
        assertEquals(3, Platform.getVolume());
        toMainMenu();
        assertEquals(0, host.screen);
    }

    @Test
    public void h_exitAsksThenEndsTheMidlet() {
        // Item 12 asks on screen 18. DOWN and FIRE decline and keep the game. FIRE alone confirms,
        // sets quitRequested, and leaves the emulator with a MIDlet other than GameHost.game.
        open(12);
        assertEquals(18, host.screen);
        press(DOWN);
        press(FIRE);
        assertEquals(0, host.screen);
        assertFalse(host.quitRequested);
        open(12);
        press(FIRE);
        assertTrue(host.quitRequested);
        assertNotSame(GameHost.game, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
