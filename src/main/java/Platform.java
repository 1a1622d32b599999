import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's view of the phone: screen size, text tables, app properties, records, keys, soft
 * keys, sound state and resources. No art or sound ships: images are blank boxes and a sound id
 * plays silence, while the track and the volume are kept as state.
 */
public final class Platform {
    // app property numbers and their JAD keys
    private static final int[] PROPERTY_IDS = {5, 7, 10, 11, 12, 16, 23};
    /**
     * Paired by index with PROPERTY_IDS; both arrays must keep the same order and length.
     */
    private static final String[] PROPERTY_KEYS = {"DCLux-Links", "DCLux-Locale", "DCLux-Trial-Url",
        "DCLux-Trial-Seconds", "DCLux-Trial-Plays", "DCLux-Cheats", "DCLux-Info"};
    // the text tables, one a language, and the language's name (text 13) and code (text 14)
    private static final String[] LANGUAGE_CODES = {"en", "de"};
    // commands that count as positive (select, OK, play, buy); all others are negative
    private static final int[] POSITIVE_COMMANDS = {0, 1, 14, 19, 24};
    // default soft-key labels: command id and text id
    private static final int[] DEFAULT_LABELS = {0, 2, 1, 1, 5, 3, 6, 4, 9, 5, 13, 3, 14, 8, 19, 9};

    static int width = 240;
    static int height = 320;
    private static Hashtable texts;
    private static int language;
    private static String[][] languages;
    private static Hashtable localeValues = new Hashtable();
    private static Hashtable labels;
    // the commands of the left and right soft keys, -1 for none
    static int[] softKeys = {-1, -1};
    private static int volume = 3;
    static int track = -1;
    private static LevelMenu levelMenu;
    private static TrialMenu trialMenu;

    public static int getWidth() {
        return width;
    }

    public static int getHeight() {
        return height;
    }

    /** Picks the phone's language when a table has it, otherwise the first one. */
    static void init() {
        String locale = System.getProperty("microedition.locale");
        language = 0;
        for (int i = 0; locale != null && i < LANGUAGE_CODES.length; i++) {
            // A later code that also matches wins; with no match or no locale, language 0 is used.
            if (locale.startsWith(LANGUAGE_CODES[i])) {
                language = i;
            }
        }
        texts = loadTexts(LANGUAGE_CODES[language]);
        // Fills the soft-key labels, which getLabel needs before any trial page sets its own.
        resetTrial();
    }

    static void setLanguage(int index) {
        if (index >= 0 && index < LANGUAGE_CODES.length) {
            language = index;
            texts = loadTexts(LANGUAGE_CODES[index]);
        }
    }

    private static Hashtable loadTexts(String code) {
        Hashtable table = new Hashtable();
        try {
            // The table for a code comes from the resource /text_<code>.txt; a missing resource
            // leaves the table empty.
            InputStream in = Platform.class.getResourceAsStream("/text_" + code + ".txt");
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            do {
                c = reader.read();
                // The end of input also flushes the last line, so a file without a final newline
                // loses nothing.
                if (c == '\n' || c == -1) {
                    String s = line.toString();
                    int split = s.indexOf('=');
                    // A line needs an id before '=' or it is skipped. The id is trimmed; the text
                    // is kept as written.
                    if (split > 0) {
                        // An id that is not a number throws, which ends reading but keeps the
                        // lines read so far.
                        table.put(Integer.valueOf(s.substring(0, split).trim()), s.substring(split + 1));
                    }
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            } while (c != -1);
            reader.close();
        } catch (Exception e) {
            // a missing table leaves every text absent
        }
        return table;
    }

    public static String getText(int id) {
        // Null when the table lacks the id.
        return (String) texts.get(new Integer(id));
    }

    public static String format(String template, String[] args) {
        StringBuffer out = new StringBuffer(template);
        for (int i = 0; i < args.length; i++) {
            String mark = "{" + i + "}";
            int at = 0;
            // The search resumes after the inserted text, so an argument holding its own mark is
            // not expanded again: "{0}!" with "a{0}" gives "a{0}!".
            while ((at = out.toString().indexOf(mark, at)) >= 0) {
                out.delete(at, at + mark.length());
                out.insert(at, args[i]);
                at += args[i].length();
            }
        }
        return out.toString();
    }

    public static String[][] getLanguages() {
        // Built once and cached; a name is null when its table lacks text 13.
        if (languages == null) {
            languages = new String[LANGUAGE_CODES.length][];
            for (int i = 0; i < LANGUAGE_CODES.length; i++) {
                Hashtable table = loadTexts(LANGUAGE_CODES[i]);
                languages[i] = new String[]{(String) table.get(new Integer(13)), LANGUAGE_CODES[i]};
            }
        }
        return languages;
    }

    public static int getLanguageIndex() {
        return language;
    }

    /** Slot 0 is the language being shown: a code there switches the texts to that language. */
    public static void setLocaleValue(int slot, String value) {
        localeValues.put(new Integer(slot), value);
        for (int i = 0; slot == 0 && i < LANGUAGE_CODES.length; i++) {
            // A slot 0 value that is no known code is stored but leaves the language as it is.
            if (LANGUAGE_CODES[i].equals(value)) {
                setLanguage(i);
            }
        }
    }

    /** Fills a locale value slot with the first count characters of a text. */
    public static void initTextResource(int slot, int textId, int count) {
        String text = getText(textId);
        // An absent text leaves the slot unchanged.
        if (text != null) {
            localeValues.put(new Integer(slot), text.length() > count ? text.substring(0, count) : text);
        }
    }

    public static String getAppProperty(int id) {
        for (int i = 0; i < PROPERTY_IDS.length; i++) {
            // Null for an id without a key, and before GameHost.game is set.
            if (PROPERTY_IDS[i] == id && GameHost.game != null) {
                return GameHost.game.getAppProperty(PROPERTY_KEYS[i]);
            }
        }
        return null;
    }

    public static String getInfoText() {
        return getAppProperty(23);
    }

    public static LevelMenu getLevelMenu() {
        if (levelMenu == null) {
            levelMenu = new LevelMenu();
        }
        return levelMenu;
    }

    public static TrialMenu getTrialMenu() {
        if (trialMenu == null) {
            trialMenu = new TrialMenu();
        }
        return trialMenu;
    }

    /** Record "name" keeps its data in record 1; null when there is none. */
    public static byte[] readRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            // Record ids in a record store start at 1, so record 1 is the first one added.
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            // Also reached when the store does not exist yet, since it is opened without creating
            // it.
            return null;
        }
    }

    /** The mode the callers pass (0 or 1) makes no difference here: every write is immediate. */
    public static void writeRecord(String name, byte[] data, int mode) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // The store holds a single record: later writes replace it.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // the data stays in memory only
        }
    }

    /** The trial pages set their own soft-key labels; starting the gate drops any left over. */
    public static void resetTrial() {
        // Replaces the whole table, dropping any labels a page set.
        labels = new Hashtable();
        // DEFAULT_LABELS holds pairs: a command, then the text shown for it.
        for (int i = 0; i < DEFAULT_LABELS.length; i += 2) {
            labels.put(new Integer(DEFAULT_LABELS[i]), new Integer(DEFAULT_LABELS[i + 1]));
        }
    }

    public static void leaveTrial() {
        clearSoftKeys();
        resetTrial();
    }

    public static void cleanup() {
        clearSoftKeys();
        System.gc();
    }

    public static void setLabel(int command, int textId, int position) {
        labels.put(new Integer(command), new Integer(textId));
    }

    static String getLabel(int command) {
        Integer id = (Integer) labels.get(new Integer(command));
        return id == null ? null : getText(id.intValue());
    }

    /** Clears the soft keys; addSoftKey then adds commands, left first, or at position 1 the right one. */
    public static void clearSoftKeys() {
        softKeys[0] = -1;
        softKeys[1] = -1;
    }

    public static void addSoftKey(int command, int position) {
        // Position 1 always sets the right key; otherwise the left key when free, else the right,
        // so a third add replaces the second.
        softKeys[position == 1 || softKeys[0] != -1 ? 1 : 0] = command;
    }

    /** 0 for a positive command (select, confirm), 1 for a negative one (back, cancel). */
    public static int getCommandType(int keyCode) {
        for (int i = 0; i < POSITIVE_COMMANDS.length; i++) {
            // The argument is a command id, compared with the positive ones.
            if (POSITIVE_COMMANDS[i] == keyCode) {
                return 0;
            }
        }
        return 1;
    }

    /** Digit keys come back unchanged; other keys as the digit of their game action. */
    public static int getGameAction(int keyCode) {
        // Digit keys keep their own meaning, and without a canvas there is no mapping to ask.
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 || GameHost.instance == null) {
            return keyCode;
        }
        int action;
        try {
            action = GameHost.instance.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            // Canvas.getGameAction throws for a code that is no valid key.
            return keyCode;
        }
        switch (action) {
        // Directions and fire come back as the keypad digits 2, 4, 6, 8 and 5.
        case Canvas.UP:
            return Canvas.KEY_NUM2;
        case Canvas.LEFT:
            return Canvas.KEY_NUM4;
        case Canvas.FIRE:
            return Canvas.KEY_NUM5;
        case Canvas.RIGHT:
            return Canvas.KEY_NUM6;
        case Canvas.DOWN:
            return Canvas.KEY_NUM8;
        default:
            return keyCode;
        }
    }

    /** The game modes beyond the first: one a play track. */
    public static int getExtraModeCount() {
        // With getModeFor this gives four modes, 0 to 3.
        return 3;
    }

    public static int getVolume() {
        return volume;
    }

    public static void setVolume(int level) {
        volume = level;
    }

    public static void playSound(int resourceId, int loops) {
        track = resourceId;
    }

    public static void stopSound() {
        track = -1;
    }

    /** A blank placeholder: a plain box. */
    public static Image loadImage(int resourceId) {
        // Every id gives the same 24 by 24 box.
        return ImageSource.box(24, 24, 0xF0);
    }

    /** Resource 65537 is the level data. */
    public static DataInputStream openStream(int resourceId) {
        // Other ids name a resource by their number: 7 opens "/7".
        return new DataInputStream(Platform.class.getResourceAsStream(resourceId == 65537 ? "/levels.txt" : "/" + resourceId));
    }
}
