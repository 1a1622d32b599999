/*
 * Checks that, under its own JAD, a key sequence on the main menu turns on
 * SettingsStore.cheatsEnabled only with its last key. It also checks that the sequence opens the
 * backdrop's helpDialog with text 46, which stays for 36 frames and is gone after 38.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The cheat code on the main menu, with app property 16 set by this test's own JAD. */
public class OptionsCheatsTest extends GameRun {
    /**
     * Reads GameHost's private backdrop and then that object's private helpDialog, which is null
     * while no popup is shown.
     */
    private static Object popup() throws Exception {
        java.lang.reflect.Field f = GameHost.class.getDeclaredField("backdrop");
        f.setAccessible(true);
        java.lang.reflect.Field g = Backdrop.class.getDeclaredField("helpDialog");
        g.setAccessible(true);
        return g.get(f.get(host));
    }

    @Test
    public void codeAfterOtherKeysEnablesCheatsAndShowsThePopupForTwoSeconds() throws Exception {
        start("src/test/resources/DCLux-cheats.jad");
        toMainMenu();
        assertEquals(0, host.screen);
        // The flag is asserted off before every press, so only the final DOWN may enable it.
        int[] keys = {DOWN, RIGHT, RIGHT, LEFT, LEFT, LEFT, DOWN, UP, LEFT, '3', UP, DOWN};
        for (int i = 0; i < keys.length; i++) {
            assertFalse(SettingsStore.cheatsEnabled);
            press(keys[i]);
        }
        assertTrue(SettingsStore.cheatsEnabled);
        Object popup = popup();
        java.lang.reflect.Field texts = MenuScreen.class.getDeclaredField("texts");
        texts.setAccessible(true);
        assertEquals(Platform.getText(46), ((String[]) texts.get(popup))[0]);
        frames(36);
        assertEquals(popup, popup());
        frames(2);
        assertNull(popup());
    }
}
