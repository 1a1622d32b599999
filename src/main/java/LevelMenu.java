import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

public final class LevelMenu {
// <editor-fold defaultstate="collapsed" desc="Constants">
    private static final int BACK = -7;

    // Used in levelInfo
    static final int FIELD_LEVEL_COUNT = 0;
    static final int STATE_LEVELID = 2;
    static final int STATE_INDEX = 3;
// </editor-fold>
    // Every item in this array corresponds to a level and contains its name at index 0
    private static String[][] levelNames;
    // highScores[level][line][value]
    static int[][][] highScores;

    /* levelInfo[0] contains the amount of levels
     * levelInfo[1] contains the amount of values per line
     * levelInfo[2] contains the selected level (index)
     * levelInfo[3] contains the current screen: the level list (0)
     * or the detail screen of the selected level (1)
     */
    static int[] levelInfo;
    private boolean compactMode;
    MenuScreen currentScreen;
    private MenuScreen[] screens;
    private int[] jumpTargets;

    /* This initialises the menu state and loads the stored scores
     * from the record store.
     */
    public LevelMenu() {
        levelInfo = new int[5];
        String[][] levels = GameHost.game.getLevelNames();
        levelInfo[FIELD_LEVEL_COUNT] = levels.length;
        // One value per line; highScores, saveScores and loadScores all size their inner loop
        // with it.
        levelInfo[1] = 1;
        // Six lines are allocated per level but only five are saved, loaded and shown.
        highScores = new int[levelInfo[FIELD_LEVEL_COUNT]][6][levelInfo[1]];
        loadScores();
    }

    public final boolean handleKey(int key) {
        // Key 1 opens the detail screen directly, and so does a game with a single level.
        compactMode = key == 1;
        if (levelInfo[FIELD_LEVEL_COUNT] == 1 || compactMode) {
            levelInfo[STATE_INDEX] = 1;
        } else {
            levelInfo[STATE_INDEX] = 0;
        }
        // Keys 1 and 2 return false; any other key returns true.
        if (key == 2 || key == 1) {
            return false;
        }
        return true;
    }

    public final int update(int delta) {
        GameHost.inMenu = true;
        int state = 0;
        int[] event;
        if (screens == null) {
            buildScreens();
        }
        // A changed screen index makes the next update set up and show the new screen instead of
        // handling input.
        if (currentScreen != screens[levelInfo[STATE_INDEX]]) {
            currentScreen = screens[levelInfo[STATE_INDEX]];
            // Initialize the screen with data relevant to the selected level
            if (levelInfo[STATE_INDEX] == 1) {
                if (compactMode || levelInfo[FIELD_LEVEL_COUNT] <= 1) {
                    // Where there is no list to go back to, Back on the detail screen leaves the
                    // menu.
                    jumpTargets[1] = BACK;
                } else {
                    jumpTargets[1] = 0;
                }
                currentScreen.setTitle(levelNames[levelInfo[STATE_LEVELID]][0], (Image) null, 1);
                String scoreStr = "";
                for (int i = 1; i <= 5; i++) {
                    scoreStr = scoreStr + formatScoreLine(levelInfo[STATE_LEVELID], i);
                    if (i < 5) {
                        scoreStr = scoreStr + "\\n";
                    }
                }
                // The detail text is filled in each time this screen is entered, because the
                // selected level can change.
                currentScreen.addItem(0, 1, scoreStr, (Image[]) null, -1);
                currentScreen.layout(Platform.getWidth(), Platform.getHeight(), false);
            }
            currentScreen.show();
        } else if ((event = currentScreen.handleInput(delta)) != null) {
            if (event[0] == 0) {
                if (event[1] == 5) {
                    // The jump target is stored as the new screen index; BACK (-7) signals
                    // leaving, and the screens are dropped so they get built again.
                    if ((levelInfo[STATE_INDEX] = jumpTargets[levelInfo[STATE_INDEX]]) == BACK) {
                        state = 1;
                        currentScreen = null;
                        screens = null;
                    }
                }
            } else if (event[0] == 1 && levelInfo[STATE_INDEX] == 0) {
                levelInfo[STATE_LEVELID] = event[1];
                levelInfo[STATE_INDEX] = 1;
            }
        }
        return state;
    }

    private static String formatScoreLine(int level, int rank) {
        String text = rank + ". ";
        for (int i = 0; i < 1; i++) {
            // The score comes from the selected level, not the level argument; the loop runs
            // once, matching one value per line.
            text += GameHost.game.formatScore(highScores[levelInfo[STATE_LEVELID]][rank - 1][i]);
            if (rank != 0) {
                text += ' ';
            }
        }
        return text;
    }

    /**
     * The record is level-major: levels, then 5 lines, then values per line, as ints, so it must
     * match loadScores exactly.
     */
    static void saveScores() {
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(byteOut);
            for (int lv = 0; lv < levelInfo[FIELD_LEVEL_COUNT]; lv++) {
                for (int difficulty = 0; difficulty < 5; difficulty++) {
                    for (int scoreId = 0; scoreId < levelInfo[1]; scoreId++) {
                        output.writeInt(highScores[lv][difficulty][scoreId]);
                    }
                }
            }
            // Any failure while writing is swallowed, so a failed save leaves the old record in
            // place.
            Platform.writeRecord("hs", byteOut.toByteArray(), 0);
            output.close();
            byteOut.close();
        } catch (Exception exception) {
        }
    }

    private static void loadScores() {
        byte[] data;
        try {
            // With no record, or a shorter one, scores stay 0 for every value not yet read,
            // because the exception is swallowed.
            if ((data = Platform.readRecord("hs")) != null) {
                ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
                DataInputStream input = new DataInputStream(byteIn);
                for (int lv = 0; lv < levelInfo[FIELD_LEVEL_COUNT]; lv++) {
                    for (int difficulty = 0; difficulty < 5; difficulty++) {
                        for (int scoreId = 0; scoreId < levelInfo[1]; scoreId++) {
                            highScores[lv][difficulty][scoreId] = input.readInt();
                        }
                    }
                }
                input.close();
                byteIn.close();
            }
        } catch (Exception exception) {
        }
    }

    public final void buildScreens() {
        levelNames = GameHost.game.getLevelNames();
        screens = new MenuScreen[2];
        jumpTargets = new int[2];
        // With a single level the list screen is left null; handleKey then always picks screen 1.
        if (levelInfo[FIELD_LEVEL_COUNT] != 1) {
            screens[0] = new MenuScreen();
            jumpTargets[0] = BACK;
            screens[0].setup(0, levelInfo[FIELD_LEVEL_COUNT], 1);
            screens[0].setTitle(Platform.getText(33), (Image) null, 1);
            {
                for (int level = 0; level < levelInfo[FIELD_LEVEL_COUNT]; level++) {
                    // Lock a level while the total of the previous one is below 9
                    if (level > 0 && CityManager.getCityTotalLevel(level - 1) < 9) {
                        screens[0].addItem(level, 0, Platform.getText(159), (Image[]) null, level);
                        screens[0].locked[level] = 1;
                    } else {
                        screens[0].addItem(level, 0, levelNames[level][0], (Image[]) null, level);
                    }
                }
            }
            screens[0].actions[0] = 0;
            screens[0].actions[1] = 5;
            screens[0].layout(Platform.getWidth(), Platform.getHeight(), false);
        }
        screens[1] = new MenuScreen();
        screens[1].setup(1, 1, 0);
        screens[1].actions[1] = 5;
    }
}
