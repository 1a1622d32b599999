import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The engine: the Canvas, the frame loop and the screen machine. Each screen's work is done by
 * Backdrop's callbacks; data menus are built here from MENUS through Backdrop's menu hooks.
 */
public final class GameHost extends Canvas implements Runnable {
    public static DCLux game;
    public static GameHost instance;
    public static boolean repaintNeeded;
    public static boolean inMenu;
    public boolean quitRequested;
    // set by a test before the MIDlet starts: no thread runs and the test steps the frames
    static boolean manual;

    // targets that are not screens: the boot load after the sound prompt, and the opener (back)
    private static final int LOAD = 100;
    private static final int BACK = -2;
    private static final int SOFT_LEFT = -6;
    private static final int SOFT_RIGHT = -7;
    /*
     * The data menus, one row each: menu id, title text, style, back target, then per item: item
     * index, label text, command (-1 none), target (-1 stay). Choice items (the volume) are the
     * items whose command is one of the volume commands.
     */
    private static final int[][] MENUS = {
        {0, -1, 0, -1, 0, 37, -1, 32, 1, 15, 2, 29, 2, 16, -1, 3, 3, 17, -1, 20, 4, 33, -1, 27,
            7, 18, -1, 4, 8, 15, 2, 29, 10, 19, -1, 1, 11, 22, -1, 5, 12, 20, -1, 18},
        {1, 21, 0, 0, 0, 227, -1, -1},
        {3, 16, 0, 0, 0, 23, -1, 41, 2, 24, -1, 19},
        {4, 18, 0, 0, 1, 28, 46, -1, 4, 12, -1, 9, 5, 29, -1, 23},
        {5, 22, 0, 0, 0, 35, -1, -1},
        {7, 31, 4, -1, 0, 10, 51, LOAD, 1, 11, 52, LOAD},
        {8, 12, 0, -1},
        {9, 12, 0, 4},
        {10, 18, 0, 15, 1, 65, -1, 15, 3, 28, 45, -1},
        {11, 21, 0, 15, 0, 227, -1, -1},
        {12, 66, 4, 15, 0, 10, 16, 0, 1, 11, -1, BACK},
        {15, 32, 0, 33, 0, 53, -1, -1, 1, 54, -1, -1, 2, 56, -1, -1, 3, 57, -1, 33, 4, 58, 43, 33,
            5, 18, -1, 10, 6, 21, -1, 11, 7, 33, -1, 37, 8, 61, 26, 33, 9, 62, 21, 42, 10, 63, 22, 33,
            11, 64, -1, 12},
        {16, 17, 0, 21, 0, 48, -1, -1, 1, 9, 10, 33},
        {17, 36, 0, 0, 0, 52, -1, -1, 1, 45, -1, -1, 2, 49, -1, -1, 3, 50, 10, 33, 4, 69, -1, 0},
        {18, 27, 4, 0, 0, 10, 4, -1, 1, 11, -1, BACK},
        {19, 26, 4, 3, 0, 10, 19, 0, 1, 11, -1, BACK},
        {20, 17, 0, 0, 0, 158, 35, 21, 1, 151, 36, 21, 2, 152, 37, 21, 3, 153, 38, 21, 4, 154, 39, 21,
            5, 155, 40, 21, 6, 156, 41, 21, 7, 157, 42, 21},
        {21, 67, 0, 20, 0, 68, 5, 16, 1, 159, 6, 16, 2, 159, 7, 16, 3, 159, 8, 16, 4, 159, 9, 16},
        {23, 30, 4, 4, 0, 10, 20, 0, 1, 11, -1, BACK},
    };
    // the volume levels a choice item offers; text 7 names level 0
    private static final int VOLUME_LEVELS = 6;

    private Backdrop backdrop;
    int screen = -1;
    MenuScreen menu;
    private int[] menuData;
    private Image buffer;
    private final Vector events = new Vector();
    private long lastFrame;
    private boolean hidden;
    private boolean ended;

    public GameHost() {
        instance = this;
        setFullScreenMode(true);
        Platform.width = getWidth();
        Platform.height = getHeight();
    }

    /** Boots the game: the language list on the first start, then the sound prompt. */
    void start(Backdrop backdrop) {
        this.backdrop = backdrop;
        backdrop.updateCurrentScreen();
        // Screen 8 is the language list; goTo falls back to 7 when it is not available.
        goTo(backdrop.queryFlag(46) ? 8 : 7);
        if (!manual) {
            new Thread(this).start();
        }
    }

    public void run() {
        lastFrame = System.currentTimeMillis();
        while (!ended) {
            long now = System.currentTimeMillis();
            // Capped at 1000 ms so a stall never advances the game more than a second at once.
            int delta = (int) Math.min(1000, now - lastFrame);
            lastFrame = now;
            frame(delta);
            repaint();
            serviceRepaints();
            long spent = System.currentTimeMillis() - now;
            try {
                // Sleeps at least 1 ms even when the frame ran over its screen's delay.
                Thread.sleep(Math.max(1, Backdrop.getFrameDelay(screen) - spent));
            } catch (InterruptedException e) {
                // next frame
            }
        }
    }

    /** One frame: the queued input, the screen's tick, its menu's action, then the paint. */
    synchronized void frame(int delta) {
        // while the MIDlet is paused or hidden nothing runs, unless it is to end
        if ((hidden || game.paused) && !quitRequested) {
            return;
        }
        // Input is queued by the event thread and handled here, in arrival order, before the tick.
        while (!events.isEmpty()) {
            int[] e = (int[]) events.elementAt(0);
            events.removeElementAt(0);
            if (e[0] == 0) {
                key(e[1], e[2]);
            } else {
                pointer(e[1], e[2], e[3]);
            }
        }
        int current = screen;
        int result = backdrop.updateScreen(current, delta);
        // If the tick changed screens, the old menu's input and the tick result are dropped.
        int[] action = menu != null && screen == current ? menu.handleInput(delta) : null;
        if (action != null) {
            // A menu action wins over the tick's result in the same frame.
            menuAction(action);
        } else if (result != -1 && screen == current) {
            handleResult(result);
        }
        // Quitting happens after input and tick but before painting, and only once.
        if (quitRequested && !ended) {
            ended = true;
            try {
                game.destroyApp(true);
            } catch (Exception e) {
                // the MIDlet ends all the same
            }
            return;
        }
        Graphics g = graphics();
        if (menu != null) {
            backdrop.paintWithMenu(screen, g, menu);
        } else {
            backdrop.paintScreen(screen, g);
        }
        paintSoftKeys(g);
    }

    private Graphics graphics() {
        // Made again when the screen size changes.
        if (buffer == null || buffer.getWidth() != Platform.width || buffer.getHeight() != Platform.height) {
            buffer = Image.createImage(Platform.width, Platform.height);
        }
        Graphics g = buffer.getGraphics();
        g.setClip(0, 0, Platform.width, Platform.height);
        return g;
    }

    /** Enters screen t: builds its menu, tells Backdrop, and runs its entry steps. */
    private void goTo(int t) {
        // LOAD runs the boot load, then enters screen 25.
        if (t == LOAD) {
            boot();
            t = 25;
        }
        if (t == 8 && !backdrop.isScreenAvailable(8)) {
            t = 7;
        }
        // Leaving 21 releases group 7, which entering 21 loads.
        if (screen == 21 && t != 21) {
            backdrop.onScreenExit(7);
        }
        if (t == 34) {
            Platform.getLevelMenu().handleKey(1);
        } else if (t == 37) {
            Platform.getLevelMenu().handleKey(0);
        }
        Platform.clearSoftKeys();
        MenuScreen m = null;
        menuData = null;
        for (int i = 0; i < MENUS.length; i++) {
            if (MENUS[i][0] == t) {
                menuData = MENUS[i];
                if (t == 21) {
                    loadGroup(7, backdrop.getLoadStepCount(7));
                }
                m = buildMenu(menuData);
                // Select only where there is an entry to choose: the text pages have Back alone
                boolean entries = menuData.length == 4;
                // An entry is an item with a command or a target.
                for (int k = 4; k < menuData.length; k += 4) {
                    entries |= menuData[k + 2] != -1 || menuData[k + 3] != -1;
                }
                if (entries) {
                    Platform.addSoftKey(0, 0);
                }
                if (menuData[3] != -1) {
                    Platform.addSoftKey(Backdrop.backKey, 1);
                }
            }
        }
        if (t == 33) {
            Platform.addSoftKey(9, 0);
            Platform.addSoftKey(Backdrop.backKey, 0);
        }
        // Told before screen changes, so it sees both the old and the new screen.
        backdrop.setScreen(screen, t, m);
        screen = t;
        menu = m;
        int steps = backdrop.getEntryStepCount(t);
        long begin = System.currentTimeMillis();
        for (int i = 0; i < steps; i++) {
            backdrop.runEntryStep(t, i);
            // The bar appears only once entry has taken over 100 ms, except on 33, where it always
            // shows.
            if (t == 33 || System.currentTimeMillis() - begin > 100) {
                showLoading((i + 1) * 100 / steps);
            }
        }
        // Loading time is not counted as frame time.
        lastFrame = System.currentTimeMillis();
    }

    /** The boot load: resource groups 4, 3 and 0 under one loading bar. */
    private void boot() {
        int[] groups = {4, 3, 0};
        int[] counts = new int[3];
        int total = 0;
        for (int i = 0; i < 3; i++) {
            counts[i] = backdrop.getLoadStepCount(groups[i]);
            total += counts[i];
        }
        int done = 0;
        for (int i = 0; i < 3; i++) {
            loadGroup(groups[i], counts[i]);
            done += counts[i];
            // For example, counts 2, 3 and 5 show 20, 50 and 100.
            showLoading(done * 100 / total);
        }
    }

    private void loadGroup(int group, int count) {
        for (int step = 0; step < count; step++) {
            backdrop.runLoadStep(group, step);
        }
    }

    private void showLoading(int progress) {
        backdrop.paintScreen(graphics(), progress);
        repaint();
        serviceRepaints();
    }

    private MenuScreen buildMenu(int[] data) {
        int id = data[0];
        int count = 0;
        for (int i = 4; i < data.length; i += 4) {
            // The highest item index + 1, so indices may skip.
            count = Math.max(count, data[i] + 1);
        }
        MenuScreen m = new MenuScreen();
        backdrop.setMenuItem(id, m, 1, count, data[2]);
        backdrop.setMenuText(m, data[1] < 0 ? null : Platform.getText(data[1]), null, data[2]);
        for (int i = 4; i < data.length; i += 4) {
            int item = data[i];
            String text = backdrop.getLabel(id, data[i + 1], item);
            int command = data[i + 2];
            // 45 and 46 are the volume commands.
            if (command == 45 || command == 46) {
                String[] choices = new String[VOLUME_LEVELS];
                choices[0] = Platform.getText(7);
                for (int level = 1; level < VOLUME_LEVELS; level++) {
                    choices[level] = String.valueOf(level);
                }
                backdrop.setMenuOptionItem(id, m, item, text, null, null, choices, null, null, command);
            } else {
                // rows with neither a command nor a target are texts to read, not entries
                int column = command == -1 && data[i + 3] == -1 ? 1 : 0;
                backdrop.setMenuOptionItem(id, m, item, column, text, null, null, command);
            }
        }
        Backdrop.setMenuItem(m, data[2]);
        backdrop.loadMenuValue(id, m, 0);
        backdrop.loadMenuValue(id, m, 1);
        backdrop.loadMenuValue(id, m, 2);
        backdrop.layoutMenu(m);
        return m;
    }

    /** An action of the current data menu: a chosen item, or a soft command. */
    private void menuAction(int[] action) {
        int item = menu.selectedIndex;
        int command = action[1];
        // Select reaches here as a chosen entry, so a soft command is Back
        if (action[0] == 0) {
            // A soft command other than type 0 goes back, when the menu has somewhere to go back
            // to.
            if (Platform.getCommandType(command) != 0 && menuData[3] != -1) {
                goTo(menuData[3]);
            }
            return;
        }
        if (command >= 0) {
            backdrop.handleCommand(command);
        }
        // the language lists build their own items: 8 leads on in the boot, 9 back to the options
        int target = screen == 8 ? 7 : screen == 9 ? 4 : -1;
        for (int i = 4; i < menuData.length; i += 4) {
            // Item indices are unique per menu, so at most one row matches.
            if (menuData[i] == item) {
                target = menuData[i + 3];
            }
        }
        if (target == BACK) {
            target = menuData[3];
        }
        // retrying leads back to the city screen, in free play to the city sheet
        if (target == 42 && CityManager.getCampaign() == 7) {
            target = 16;
        }
        if (target != -1) {
            goTo(target);
        }
    }

    /** A tick result: -2 goes on, -3 goes back, other results are commands and lead on. */
    private void handleResult(int r) {
        int target = -1;
        if (r == -2) {
            if (screen == 25) {
                target = 26;
            } else if (screen == 26) {
                backdrop.onScreenExit(4);
                target = backdrop.queryFlag(47) ? 30 : 0;
            } else if (screen == 34) {
                target = 17;
            } else if (screen == 37) {
                target = 15;
            } else {
                target = 0;
            }
        } else if (r == -3) {
            target = 0;
        } else {
            backdrop.handleCommand(r);
            if (screen == 33) {
                // Screen 33: result 11 leads to 15, 15 to 34, and anything else to 45 or 44 by
                // flag 54.
                target = r == 11 ? 15 : r == 15 ? 34 : backdrop.queryFlag(54) ? 45 : 44;
            } else if (r == 28 || r == 23) {
                target = 42;
            } else if (r == 26) {
                target = 33;
            } else if (r == 27 || r == 25) {
                target = 41;
            } else if (r == 29) {
                target = 0;
            } else if (r == 44) {
                target = 44;
            }
        }
        if (target != -1) {
            goTo(target);
        }
    }

    private void key(int keyCode, int type) {
        // Soft keys become their command (type 3), but only on press. Release and repeat are
        // dropped, as is a key with no command.
        if (type != 3 && (keyCode == SOFT_LEFT || keyCode == SOFT_RIGHT)) {
            int command = Platform.softKeys[keyCode == SOFT_LEFT ? 0 : 1];
            if (type != 0 || command == -1) {
                return;
            }
            keyCode = command;
            type = 3;
        }
        if (menu != null) {
            menu.keyEvent(keyCode, type);
        }
        backdrop.handleKeyState(screen, keyCode, type);
    }

    private void pointer(int x, int y, int action) {
        // a tap on a soft key's label is that soft key
        Font font = Font.getDefaultFont();
        int side = x < Platform.width / 2 ? 0 : 1;
        String label = Platform.softKeys[side] == -1 ? null : Platform.getLabel(Platform.softKeys[side]);
        // As wide as the painted label box, so the tap area matches it.
        int reach = label == null ? -1 : font.stringWidth(label) + 4;
        // The bottom band is the painted label's height.
        if (y >= Platform.height - font.getHeight() - 2 && (side == 0 ? x < reach : x >= Platform.width - reach)) {
            if (action == 0) {
                key(side == 0 ? SOFT_LEFT : SOFT_RIGHT, 0);
            }
            return;
        }
        if (menu != null) {
            menu.pointerEvent(x, y, action);
        }
        backdrop.handlePointerEvent(screen, x, y, action);
    }

    private void paintSoftKeys(Graphics g) {
        Font font = Font.getDefaultFont();
        g.setFont(font);
        for (int side = 0; side < 2; side++) {
            String label = Platform.softKeys[side] == -1 ? null : Platform.getLabel(Platform.softKeys[side]);
            if (label != null) {
                int x = side == 0 ? 2 : Platform.width - 2;
                int anchor = (side == 0 ? Graphics.LEFT : Graphics.RIGHT) | Graphics.BOTTOM;
                g.setColor(0);
                g.fillRect(side == 0 ? 0 : x - font.stringWidth(label) - 2, Platform.height - font.getHeight() - 2,
                    font.stringWidth(label) + 4, font.getHeight() + 2);
                g.setColor(0xFFFFFF);
                // Drawn by its bottom edge, one pixel above the screen's bottom.
                g.drawString(label, x, Platform.height - 1, anchor);
            }
        }
    }

    protected void paint(Graphics g) {
        if (buffer != null) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void keyPressed(int keyCode) {
        // Types are 0 press, 1 release and 2 repeat; pointers use the same codes.
        events.addElement(new int[]{0, keyCode, 0});
    }

    public void keyReleased(int keyCode) {
        events.addElement(new int[]{0, keyCode, 1});
    }

    public void keyRepeated(int keyCode) {
        events.addElement(new int[]{0, keyCode, 2});
    }

    public void pointerPressed(int x, int y) {
        events.addElement(new int[]{1, x, y, 0});
    }

    public void pointerReleased(int x, int y) {
        events.addElement(new int[]{1, x, y, 1});
    }

    public void pointerDragged(int x, int y) {
        events.addElement(new int[]{1, x, y, 2});
    }

    public static boolean openLink(String url) {
        try {
            game.platformRequest(url);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** After a pause: the frame clock starts afresh and the screen restarts its music or pauses. */
    public void resume() {
        // So the pause does not come back as one long frame.
        lastFrame = System.currentTimeMillis();
        if (backdrop != null) {
            backdrop.requestResume();
        }
    }

    protected void hideNotify() {
        if (!hidden) {
            // The guard makes repeated hides pause only once.
            hidden = true;
            Backdrop.setPaused(true);
        }
    }

    protected void showNotify() {
        if (hidden) {
            hidden = false;
            Backdrop.setPaused(false);
        }
    }

    /**
     * Synchronized with frame, so a frame never sees half a resize.
     */
    protected synchronized void sizeChanged(int w, int h) {
        Platform.width = w;
        Platform.height = h;
        if (backdrop != null) {
            backdrop.updateCurrentScreen();
            if (menu != null) {
                backdrop.layoutMenu(menu);
            }
        }
    }
}
