import java.util.Vector;

import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Starts the MIDlet suite headless under MicroEmulator, in this JVM, and steps its frames with
 * fixed deltas: the engine runs no thread of its own while GameHost.manual is set.
 */
public abstract class GameRun {
    /**
     * Keypad digits: 2, 4, 6 and 8 move and 5 fires; the soft keys have negative codes.
     */
    static final int UP = '2';
    static final int LEFT = '4';
    static final int FIRE = '5';
    static final int RIGHT = '6';
    static final int DOWN = '8';
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    static GameHost host;
    // the links the game handed to the phone (MicroEmulator reports each as a message)
    static final Vector<String> requests = new Vector<>();

    static void listenForLinks() {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                // Only messages naming a URL are kept.
                if (text.indexOf("URL") >= 0) {
                    requests.addElement(text);
                }
            }
        });
    }

    /** Starts the game with the shipped JAD (target/DCLux.jad) or another one. */
    static void start(String jad) {
        // Set before the suite starts, so no frame runs except through frame().
        GameHost.manual = true;
        Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "--device",
            "org/microemu/device/large/device.xml", "--propertiesjad", jad, "DCLux"});
        host = GameHost.instance;
    }

    static void start() {
        start("src/main/jad/DCLux.jad");
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            // 50 ms per frame, 20 frames a second.
            host.frame(50);
        }
    }

    static void press(int keyCode) {
        host.keyPressed(keyCode);
        host.keyReleased(keyCode);
        // Two frames after the release, so the key is handled before the next call.
        frames(2);
    }

    static void tap(int x, int y) {
        host.pointerPressed(x, y);
        host.pointerReleased(x, y);
        frames(2);
    }

    /** Presses the key until the screen is reached, at most ten times. */
    static void pressUntil(int keyCode, int screen) {
        // May stop short of the screen; the caller has to check host.screen.
        for (int i = 0; i < 10 && host.screen != screen; i++) {
            press(keyCode);
        }
    }

    /** From the start to the main menu, as a new user: language, sound, title, splash, trial gate. */
    static void toMainMenu() {
        frames(1);
        // Screen 8 takes one extra FIRE, and only when it is up.
        if (host.screen == 8) {
            press(FIRE);
        }
        press(FIRE);
        pressUntil(FIRE, 30);
        press(SOFT_LEFT);
        frames(2);
    }
}
