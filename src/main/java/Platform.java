import java.io.DataInputStream;
import javax.microedition.lcdui.Image;

public final class Platform {
    public static int getWidth() { return 0;
    }
    public static int getHeight() { return 0;
    }
    public static byte[] readRecord(String name) { return null;
    }
    public static void writeRecord(String name, byte[] data, int mode) {
    }
    public static void resetTrial() {
    }
    public static void leaveTrial() {
    }
    public static String getText(int id) { return null;
    }
    public static void setLabel(int command, int textId, int position) {
    }
    public static void stopMusic() {
    }
    public static void playMusic(int id, int arg) {
    }
    public static String format(String template, String[] args) { return null;
    }
    public static int getExtraModeCount() { return 0;
    }
    public static void writeRecord(String name, byte[] data) {
    }
    public static String getAppProperty(int id) { return null;
    }
    public static LevelMenu getLevelMenu() { return null;
    }
    public static TrialMenu getTrialMenu() { return null;
    }
    public static int getLanguageIndex() { return 0;
    }
    public static String[][] getLanguages() { return null;
    }
    public static void setVolume(int volume) {
    }
    public static void initTextResource(int recordId, int textId, int count) {
    }
    public static void cleanup() {
    }
    public static int getGameAction(int keyCode) { return 0;
    }
    public static int getCommandType(int keyCode) { return 0;
    }
    public static void setLocaleValue(int slot, String value) {
    }
    public static void playSound(int resourceId, int loops) {
    }
    public static String getInfoText() { return null;
    }
    public static int getVolume() { return 0;
    }
    public static Image loadImage(int resourceId) { return null;
    }
    public static void stopSound() {
    }
    public static DataInputStream openStream(int resourceId) { return null;
    }
}
