/*
 * Runs the city management screens (an option wheel, a build list, a placement cursor, sell and
 * upgrade pickers, an extra-mode list and several result screens), switched by the integer mode.
 * setMode changes the screen, picks the starting selection and rebuilds the wrapped text that
 * paint later draws. Each frame, update advances the shared clocks, cooldowns, slide animations
 * and placement timer. handleKey and handleTouch turn input into selection moves, purchases,
 * sales, upgrades and mode changes, and handleTouch also turns taps into key presses. loadSprites
 * must run before setMode, because buildText wraps to panelWidth and reads sprites; setLevel must
 * run before the building modes, which read level.
 */
import javax.microedition.lcdui.Graphics;

public final class GameState {

    /**
     * Current screen, read by every paint, update and input branch; -1 means no screen yet, so the
     * first setMode call always counts as a change.
     */
    public static int mode = -1;
    /**
     * Shared animation clock in milliseconds; it only grows, and is reduced modulo each sprite's
     * duration or divided by 500 to cycle text lines.
     */
    private static int tick;
    /**
     * Adds up the update deltas and is zeroed by every handleKey call, so it holds the time since
     * the last key.
     */
    public static int elapsedTicks = 0;

    /**
     * Wrapped text built by buildText for the current mode; each entry is the line list of one
     * title, option or hint, and the painters cycle through those lines.
     */
    private static String[][] titleLines;
    private static String[][] optionLines;
    private static String[][] optionHints;
    /**
     * Width in pixels of the text panels and the wrap limit for titles and options; set only by
     * loadSprites.
     */
    private static int panelWidth;

    /**
     * Tile column of the placement cursor in mode 3, moved by keys and taps and read by paint and
     * tryPlaceTile.
     */
    public static int cursorX;
    public static int targetX;
    public static int targetY;
    public static int pendingCount;
    /**
     * Tile row of the placement cursor in mode 3, paired with cursorX.
     */
    public static int cursorY;
    public static int pendingFlag;
    /**
     * Milliseconds left before the placement check runs after the cursor moves; -1 means the check
     * has run and canPlace matches the cursor.
     */
    private static int moveTimer = -1;
    /**
     * Result of the last tryPlaceTile run for the cursor cell; it sets the marker colour and
     * whether confirming builds.
     */
    private static boolean canPlace;

    /**
     * Progress of the forward slide in milliseconds, from 0 up to 500 or a little past it; 500 or
     * more means the wheel has settled after a step forward.
     */
    public static int slideProgressB;
    /**
     * Progress of the backward slide, counted the same way as slideProgressB and restarted by
     * steps backward.
     */
    public static int slideProgressA;
    
    /**
     * Building and route store for the current city, set by setLevel; modes 2 to 5 and
     * tryPlaceTile read it.
     */
    private static SettingsStore level;
    /**
     * Sprites filled by loadSprites; every index used in this class depends on the order of the id
     * list there.
     */
    public static AnimSprite sprites[];
    
    /**
     * Time since entering a mode or moving between buildings, counted up until it reaches 2500;
     * mode 2 starts it at 2000.
     */
    private static int waitTime;
    /**
     * Highlighted option in the menus, or an index into level.effects in modes 4 and 5.
     */
    public static int selection;
    /**
     * Selection kept when a mode is entered through the default branch of setMode; in mode 3 it is
     * the building type chosen in mode 2, and going back from 3 to 2 restores it.
     */
    private static int savedSelection;
    /**
     * Each of the four cooldowns blocks repeats of one direction key for 200 ms after it is
     * accepted; update counts them down.
     */
    private static int cooldown3;
    private static int cooldown4;
    private static int cooldown1;
    private static int cooldown2;
    /**
     * Text of the ticker message; paintMessage draws it whenever it is not null.
     */
    private static String messageText;
    /**
     * Time the current message has been shown, which drives the ticker's wait before scrolling.
     */
    private static int messageTicks;
    private static boolean messageShown;
    /**
     * Hint flag that produced the current message, or 0 for plain text, so markHint can clear only
     * its own message.
     */
    private static int messageKind;
    // touch targets: positions packed as x + y * screen width, plus their sizes
    public static int buttonBounds[];
    /**
     * Window in milliseconds after a first tap during which tapping the same target again confirms
     * it; update counts it down.
     */
    public static int touchHold;

    /**
     * Binds the store and clears the cursor, selection and mode, so the next setMode call runs its
     * full setup whatever mode it asks for.
     */
    public static void setLevel(SettingsStore store) {
        level = store;

        cursorX = -1;
        cursorY = -1;
        selection = 0;
        mode = -1;
    }

    /**
     * Loads every sprite this class uses in one call; the list position of each id becomes its
     * index in sprites.
     */
    public static void loadSprites() {
        sprites = ImageLoader.loadSprites(new int[]{
            524318, 524317, 524319, 524321, 524320, 524322, 524326, 524325, 524327, 524373, 524374,
            524340, 524351, 524341, 524341, 524341, 524328, 524329, 524330, 524332, 524344, 524346, 524345, 524347,
            524348, 524350, 524349, 524331, 524333, 524334, 524335, 524323, 524324, 524364, 524365, 524366, 524367,
            524368, 524369, 524370, 524339, 524354, 524355, 524356, 524358, 524353, 524357, 524359, 524360, 524361,
            524363, 524353, 524362, 524352, 524342, 524343, 524336, 524337, 262160, 524338, 524371}
        );

        // Panels take two thirds of the screen less 20 pixels; for example, a width of 240 gives
        // 160 - 20 = 140.
        panelWidth = 2 * Platform.getWidth() / 3 - 20;
    }

    /**
     * Returns the panel width that text is wrapped to.
     */
    public static int getWrapWidth() {
        return panelWidth;
    }

    /**
     * Returns the same panel width as getWrapWidth; buildText uses it for option lines.
     */
    public static int readPanelWidth() {
        return panelWidth;
    }

    /**
     * Rebuilds titleLines, optionLines and optionHints for the current mode by wrapping localized
     * texts, building names and prices. Modes not handled here keep the arrays they had. The
     * menu's option i reuses the text that titles the screen it opens: option 0 and mode 2 share
     * one text, option 1 and mode 5, option 2 and mode 4, option 3 and mode 6.
     */
    private static void buildText() {
        BitmapFont bitmapfont = SettingsStore.smallFont;
        // Menu wheel: the title is the city name and five labels match the five wheel icons; index
        // 4 holds the first text of the run and indexes 0 to 3 hold the rest.
        if (mode == 1) {
            optionLines = new String[5][];
            titleLines = new String[1][];
            titleLines[0] = MenuScreen.wrapText(CityManager.getCityName(-1, true), SettingsStore.largeFont, panelWidth);
            optionLines[4] = MenuScreen.wrapText(Platform.getText(72), SettingsStore.largeFont, readPanelWidth());
            optionLines[0] = MenuScreen.wrapText(Platform.getText(73), SettingsStore.largeFont, readPanelWidth());
            optionLines[1] = MenuScreen.wrapText(Platform.getText(74), SettingsStore.largeFont, readPanelWidth());
            optionLines[2] = MenuScreen.wrapText(Platform.getText(75), SettingsStore.largeFont, readPanelWidth());
            optionLines[3] = MenuScreen.wrapText(Platform.getText(76), SettingsStore.largeFont, readPanelWidth());
        } else if (mode == 7) {
            titleLines = new String[1][];
            titleLines[0] = MenuScreen.wrapText(Platform.getText(77), SettingsStore.largeFont, panelWidth);
            optionLines = new String[4][];
            optionLines[0] = MenuScreen.wrapText(Platform.getText(79), SettingsStore.largeFont, readPanelWidth());
            optionLines[1] = MenuScreen.wrapText(Platform.getText(81), SettingsStore.largeFont, readPanelWidth());
            optionLines[2] = MenuScreen.wrapText(Platform.getText(83), SettingsStore.largeFont, readPanelWidth());
            optionLines[3] = MenuScreen.wrapText(Platform.getText(85), SettingsStore.largeFont, readPanelWidth());
            optionHints = new String[4][];
            SpriteBounds bounds = sprites[54].getBounds(1);
            optionHints[0] = MenuScreen.wrapText(Platform.getText(80), bitmapfont, bounds.width);
            optionHints[1] = MenuScreen.wrapText(Platform.getText(82), bitmapfont, bounds.width);
            optionHints[2] = MenuScreen.wrapText(Platform.getText(84), bitmapfont, bounds.width);
            optionHints[3] = MenuScreen.wrapText(Platform.getText(86), bitmapfont, bounds.width);
        } else if (mode == 2) {
            titleLines = new String[1][];
            titleLines[0] = MenuScreen.wrapText(Platform.getText(73), SettingsStore.largeFont, panelWidth);
            optionLines = new String[10][];
            optionHints = new String[10][2];
            for (int n = 0; n < 10; n++) {
                optionLines[n] = MenuScreen.wrapText(TileFactory.getName(n, 0), bitmapfont, panelWidth);
                optionHints[n][1] = Platform.format(Platform.getText(78), new String[]{CityEffect.getPrice(n, 0) + ""});
            }
        } else if (mode == 3) {
            titleLines = new String[1][];
            titleLines[0] = MenuScreen.wrapText(TileFactory.getName(savedSelection, 0), SettingsStore.largeFont, panelWidth);
        } else if (mode == 6) {
            titleLines = new String[1][];
            titleLines[0] = MenuScreen.wrapText(Platform.getText(76), SettingsStore.largeFont, panelWidth);
        } else if (mode == 4) {
            titleLines = new String[1][];
            titleLines[0] = MenuScreen.wrapText(Platform.getText(75), SettingsStore.largeFont, panelWidth);
            optionLines = new String[level.buildingCount][];
            optionHints = new String[level.buildingCount][];
            for (int n = 0; n < level.buildingCount; n++) {
                CityEffect building;
                if ((building = level.effects[n]) == null) {
                    continue;
                }
                optionLines[n] = MenuScreen.wrapText(TileFactory.getName(building.getType(), building.getLevel()),
                    SettingsStore.largeFont, panelWidth);
            }

        } else if (mode == 5) {
            titleLines = new String[1][];
            titleLines[0] = MenuScreen.wrapText(Platform.getText(74), SettingsStore.largeFont, panelWidth);
            optionLines = new String[level.buildingCount][];
            optionHints = new String[level.buildingCount][];
            for (int n = 0; n < level.buildingCount; n++) {
                CityEffect building;
                if ((building = level.effects[n]) == null) {
                    continue;
                }
                optionLines[n] = MenuScreen.wrapText(TileFactory.getName(building.getType(), building.getLevel()),
                    SettingsStore.largeFont, panelWidth);
            }

        }
    }

    /**
     * Changes the screen only when the mode differs, but it always clears buttonBounds and settles
     * the sliders, so touch targets are rebuilt for the new layout. On a change it picks the
     * starting selection, resets waitTime, rebuilds the text and may show the menu hint.
     */
    public static void setMode(int newMode) {
        int oldMode = mode;
        buttonBounds = null;
        if (newMode != mode) {
            mode = newMode;
            // Coming back to the menu from a sub-screen puts the wheel on the option that opened
            // it, for example 2 from the sell screen; going from 3 back to 2 restores the type
            // picked before.
            if (mode == 2 && oldMode == 3) {
                selection = savedSelection;
            } else if (mode == 1 && oldMode == 6) {
                selection = 3;
            } else if (mode == 1 && oldMode == 2) {
                selection = 0;
            } else if (mode == 1 && oldMode == 4) {
                selection = 2;
            } else if (mode == 1 && oldMode == 5) {
                selection = 1;
            } else if (mode == 1 && oldMode == 7) {
                selection = 6;
            } else if (mode == 7 && oldMode == 1) {
                selection = Backdrop.getGameMode();
                Backdrop.updateMusic(33, 0);
            } else {
                savedSelection = selection;
                selection = 0;
            }
            // The building pickers start on the first building that can be sold or upgraded;
            // handleKey opens them only after checking that one exists.
            if (mode == 4 || mode == 5) {
                selection = findFirstBuilding(0, mode == 4, mode == 5);
            }
            // The text is built after the selection rules so that mode 3 wraps the name of the
            // type just saved.
            buildText();
            // Placement starts with the check pending, so the cursor shows the waiting marker
            // until update runs tryPlaceTile.
            if (mode == 3) {
                moveTimer = 2000;
            }
            waitTime = 0;
            if (mode == 2) {
                waitTime = 2000;
            }
            // Shows the menu hint until flag 0x200 is marked as seen.
            if (mode == 1 && !CityManager.hasFlag(0x200)) {
                showFlagMessage(0x200);
            }
        }
        // Setting both slides past 500 makes paintWheel draw the settled layout at once.
        setSlidersDone();
    }

    /**
     * Draws the bars, panels, previews and controls of the current mode on top of the world; modes
     * with no branch here draw nothing.
     */
    public static void paint(Graphics g) {
        // Menu: the top bar shows this city's icon, sprite 33 plus the city index, the bottom bar
        // shows the selected label, and the wheel holds the icons.
        if (mode == 1) {
            paintDialog(g, null,
                sprites[33 + Economy.currentCity], SettingsStore.largeFont, -1, -1, -1, true, -1);
            paintBanner(g, optionLines[selection], SettingsStore.largeFont, false, -1);
            paintWheel(g, SettingsStore.largeFont, null, selection);
        } else if (mode == 0) {
            paintDialog(g, null,
                sprites[33 + Economy.currentCity], SettingsStore.largeFont, -1, -1, -1, true, -1);
        } else if (mode == 7) {
            paintDialog(g, null,
                sprites[46], SettingsStore.largeFont, -1, -1, -1, true, -1);
            paintBanner(g, optionLines[selection], SettingsStore.largeFont, false, -1);
            paintWheel(g, SettingsStore.smallFont, optionHints[selection], selection);
        } else if (mode == 2) {
            paintDialog(g, null,
                sprites[47], SettingsStore.largeFont, -1, -1, -1, true, -1);
            paintBanner(g, optionLines[selection], SettingsStore.largeFont, false, -1);
            paintWheel(g, SettingsStore.regularFont, optionHints[selection], selection);
        } else if (mode == 5) {
            // Upgrade preview: sx and sy are the building's centre on screen, found from its map
            // position less the camera offset.
            CityEffect building = level.effects[selection];
            int sx = MapData.toPixel(building.getX() + building.getCenterOffsetX()) - WorldRenderer.getOffsetX();
            int sy = MapData.toPixel(building.getY() + building.getCenterOffsetY()) - WorldRenderer.getOffsetY();

            // The price label hangs above the building; if it would rise into the top bar, the
            // sprite two places on is used.
            int labelSprite = 20;
            if (sy - sprites[labelSprite].getHeight() < sprites[31].getHeight()) {
                labelSprite += 2;
            }

            sprites[labelSprite].setTime(tick % sprites[labelSprite].getDuration());
            sprites[labelSprite].draw(g, sx, sy);
            CityManager.drawDigits(g, sprites[labelSprite], sprites[57], 0, 5,
                CityEffect.getPrice(building.getType(), building.getLevel() + 1), sx, sy, false);
            // The range circle grows from the current level's reach to the next level's every 500
            // ms; for example, 96 to 144 pixels at tick % 500 = 250 gives 96 + 48 * 250 / 500 =
            // 120. Type 9 uses its other range table.
            g.setColor(0xff00);
            int rangeFrom, rangeTo;
            if (building.getType() == 9) {
                rangeFrom = MapData.toPixel(CityEffect.getAltRange(building.getType(), building.getLevel()));
                rangeTo = MapData.toPixel(CityEffect.getAltRange(building.getType(), building.getLevel() + 1));
            } else {
                rangeFrom = MapData.toPixel(CityEffect.getRange(building.getType(), building.getLevel()));
                rangeTo = MapData.toPixel(CityEffect.getRange(building.getType(), building.getLevel() + 1));
            }
            int range = rangeFrom + (rangeTo - rangeFrom) * (tick % 500) / 500;
            int tileWidth = TileFactory.getSprite(28).getWidth();
            CityEffect.drawRange(g, sx, MapData.toPixel(building.getY() + building.getCenterOffsetY()) - WorldRenderer.getOffsetY(), range,
                ImageLoader.createRangeImage(rangeFrom, 3 * tileWidth), tick, true);
            paintDialog(g, null,
                sprites[48], SettingsStore.largeFont, -1, -1, -1, true, -1);
            paintBanner(g, optionLines[selection], SettingsStore.largeFont, false, -1);
        } else if (mode == 4) {
            // Sell preview: draws the current range and a label with the sell price above the
            // building, placed the same way as the upgrade label.
            CityEffect building = level.effects[selection];
            int sx = MapData.toPixel(building.getX() + building.getCenterOffsetX()) - WorldRenderer.getOffsetX();
            int sy = MapData.toPixel(building.getY() + building.getCenterOffsetY()) - WorldRenderer.getOffsetY();
            int range = MapData.toPixel(CityEffect.getRange(building.getType(), building.getLevel()));
            int tileWidth = TileFactory.getSprite(28).getWidth();
            CityEffect.drawRange(g, sx, sy, range, ImageLoader.createRangeImage(range, 3 * tileWidth), tick, true);
            int labelSprite = 21;
            if (sy - sprites[labelSprite].getHeight() < sprites[31].getHeight()) {
                labelSprite += 2;
            }

            sprites[labelSprite].setTime(tick % sprites[labelSprite].getDuration());
            sprites[labelSprite].draw(g, sx, sy);
            CityManager.drawDigits(g, sprites[labelSprite], sprites[57], 0, 5,
                CityEffect.getSellPrice(building.getType(), building.getLevel()), sx, sy, false);
            paintDialog(g, null,
                sprites[49], SettingsStore.largeFont, -1, -1, -1, true, -1);
            paintBanner(g, optionLines[selection], SettingsStore.largeFont, false, -1);
        } else if (mode == 6) {
            paintDialog(g, null,
                sprites[50], SettingsStore.largeFont, -1, -1, -1, true, -1);
            paintBanner(g, null, null, false, -1);
        } else if (mode == 8) {
            paintBanner(g, null, null, false, -1);
        } else if (mode == 9 || mode == 10 || mode == 11 || mode == 13 || mode == 12) {
            paintBanner(g, null, null, false, -1);
            paintDialog(g, null, null, null, 0, Economy.getScore(false), 1, true, -1);
        } else if (mode == 3) {
            int sx = 48 * cursorX - WorldRenderer.getOffsetX() + 24;
            int sy = 48 * cursorY - WorldRenderer.getOffsetY() + 24;
            CityEffect.drawPreview(g, savedSelection, 0, sx, sy, tick);
            int marker;
            // Yellow markers while the check is pending, green when the building fits, red when it
            // does not.
            if (moveTimer != -1) {
                marker = 26;
                g.setColor(0xffff00);
            } else if (canPlace) {
                marker = 24;
                g.setColor(0xff00);
            } else {
                marker = 25;
                g.setColor(0xff0000);
            }
            // Marks each filled cell of the 5 by 5 footprint centred on the cursor that lies on
            // the map; cells off the map or empty in the footprint get no marker.
            for (int dx = -2; dx <= 2; dx++) {
                for (int dy = -2; dy <= 2; dy++) {
                    int cell;
                    if ((cell = cursorX + dx) < 0 || cell >= MapData.getWidth()
                        || (cell = cursorY + dy) < 0 || cell >= MapData.getHeight()
                        || CityEffect.isEmptyCell(savedSelection, dx + 2, dy + 2)) {
                        continue;
                    }
                    sprites[marker].draw(g, 48 * (cursorX + dx) - WorldRenderer.getOffsetX() + 24,
                        48 * (cursorY + dy) - WorldRenderer.getOffsetY() + 24);
                }

            }

            paintDialog(g, titleLines[0], null, SettingsStore.largeFont, -1, -1, -1, true, -1);
            paintBanner(g, null, null, false, -1);
        }
    }

    /**
     * Draws the top bar. With text it adds a centred panel whose lines change every 500 ms; with
     * an icon it draws the animated icon; with an icon and no text it adds the income and gold
     * counters. With neither it draws a timer, a score and a gauge for any of time, score and
     * count that are 0 or more. A negative ticks value means the shared clock.
     */
    public static void paintDialog(Graphics g, String lines[], AnimSprite icon,
        BitmapFont font, int time, int score, int count, boolean titleStyle, int ticks) {
        int width = Platform.getWidth();
        int height = Platform.getHeight();
        int backdrop = 31;

        if (ticks < 0) {
            ticks = tick;
        }
        // The title style tiles sprite 32 and centres sprite 31 on it; the plain style tiles
        // sprite 0 with end caps, and backdrop then points to sprite 0 so the panel is centred on
        // that bar's height.
        if (titleStyle) {
            for (int x = 0; x < width; x += sprites[32].getWidth()) {
                sprites[32].draw(g, x, 0);
            }

            sprites[31].draw(g, width / 2, 0);
        } else {
            for (int x = 0; x < width; x += sprites[0].getWidth()) {
                sprites[0].draw(g, x, 0);
            }

            sprites[1].draw(g, 0, 0);
            sprites[2].draw(g, width, 0);
            backdrop = 0;
        }

        if (lines != null || icon != null) {
            if (lines != null) {
                // The panel is tiled from sprite 6 inside a clip of panelWidth so the last tile
                // does not spill, then the clip is reset before the end caps, which sit just
                // outside it.
                int left = (width - panelWidth) / 2;
                int top = (sprites[backdrop].getHeight() - sprites[6].getHeight()) / 2;
                g.setClip(left, 0, panelWidth, height);
                for (int x = left; x < left + panelWidth; x += sprites[6].getWidth()) {
                    sprites[6].draw(g, x, top);
                }

                g.setClip(0, 0, width, height);
                sprites[7].draw(g, left, top);
                sprites[8].draw(g, left + panelWidth, top);
                // Shows one line at a time; for example, three lines at ticks 1700 give 1700 / 500
                // % 3 = 0, the first line.
                font.drawString(g,
                    lines[ticks / 500 % lines.length], width / 2, top - 5, Graphics.HCENTER | Graphics.TOP);
            }
            if (icon != null) {
                icon.setTime(ticks % icon.getDuration());
                icon.draw(g, width / 2, 0);
            }
            // Icon-only bars also show this city's income in 4 digits and the player's gold in 7,
            // then stop.
            if (lines == null) {
                sprites[40].draw(g, width / 2, 0);
                CityManager.drawDigits(g, sprites[40], sprites[19], 0, 4,
                    CityManager.getCityIncome(Economy.currentCity), width / 2, 0, true);
                sprites[27].draw(g, width / 2, 0);
                CityManager.drawDigits(g, sprites[27], sprites[19], 0, 7,
                    CityManager.getGold(-1), width / 2, 0, true);
                return;
            }

        } else {
            // Splits milliseconds into four digits, m m : s s, each put at its own bound of sprite
            // 16; for example, 754000 gives 1, 2, 3 and 4, which reads 12:34.
            if (time >= 0) {
                sprites[16].draw(g, width / 2, 0);
                SpriteBounds b = sprites[16].getBounds(0);
                int digitX = width / 2 + b.x;
                int digitY = b.y;
                int digit = time / 600000;
                sprites[17].setFrame(digit);
                sprites[17].draw(g, digitX, digitY);
                b = sprites[16].getBounds(1);
                digitX = width / 2 + b.x;
                digitY = b.y;
                digit = time % 600000 / 60000;
                sprites[17].setFrame(digit);
                sprites[17].draw(g, digitX, digitY);
                b = sprites[16].getBounds(2);
                digitX = width / 2 + b.x;
                digitY = b.y;
                digit = time % 60000 / 10000;
                sprites[17].setFrame(digit);
                sprites[17].draw(g, digitX, digitY);
                b = sprites[16].getBounds(3);
                digitX = width / 2 + b.x;
                digitY = b.y;
                digit = time % 10000 / 1000;
                sprites[17].setFrame(digit);
                sprites[17].draw(g, digitX, digitY);
            }
            if (score >= 0) {
                int value = score;
                Graphics graphics = g;
                int screenWidth = Platform.getWidth();
                sprites[18].draw(graphics, screenWidth / 2, 0);
                CityManager.drawDigits(graphics, sprites[18], sprites[19], 0,
                    6, value, screenWidth / 2, 0, true);
            }
            if (count >= 0) {
                Graphics graphics = g;
                int screenWidth = Platform.getWidth();
                // The gauge sprite depends on Economy.buildingType, starting at index 28 for type
                // 1.
                int gauge = 28 + Economy.buildingType - 1;
                // Before campaign 7 the gauge shows capacity and amount in 3 digits each and a
                // fill bar clipped in proportion to amount; for example, a bar 60 wide with 15 of
                // 60 shows 15 pixels. From campaign 7 it shows the remaining count in 2 digits.
                if (CityManager.getCampaign() < 7) {
                    sprites[gauge].draw(graphics, screenWidth / 2, 0);
                    CityManager.drawDigits(graphics, sprites[gauge], sprites[57],
                        0, 3, Economy.capacity, screenWidth / 2, 0, false);
                    int amount = Economy.getAmount(false);
                    CityManager.drawDigits(graphics, sprites[gauge], sprites[57],
                        3, 3, amount, screenWidth / 2, 0, false);
                    SpriteBounds h;
                    int fill = (h = sprites[gauge].getBounds(6)).width * amount / Economy.capacity;
                    graphics.setClip(screenWidth / 2 + h.x, 0, fill, Platform.getHeight());
                    sprites[56].draw(graphics, screenWidth / 2 + h.x, 0 + h.y);
                    graphics.setClip(0, 0, Platform.getWidth(), Platform.getHeight());
                } else {
                    sprites[59].draw(graphics, screenWidth / 2, 0);
                    CityManager.drawDigits(graphics, sprites[59], sprites[57],
                        0, 2, Economy.getRemaining(), screenWidth / 2, 0, false);
                }
            }
            return;
        }
    }

    /**
     * Draws the bottom bar, anchored at the screen height, and, unless a dialog box is open, a
     * text panel that cycles its lines every 500 ms like paintDialog's.
     */
    public static void paintBanner(Graphics g, String lines[], BitmapFont font,
        boolean emphasis, int ticks) {
        if (ticks < 0) {
            ticks = tick;
        }
        int width = Platform.getWidth();
        int height = Platform.getHeight();
        for (int x = 0; x < width; x += sprites[3].getWidth()) {
            sprites[3].draw(g, x, height);
        }
        sprites[4].draw(g, 0, height);
        sprites[5].draw(g, width, height);
        if (DialogBox.visible) {
            return;
        }
        if (lines != null) {
            int left = (width - panelWidth) / 2;
            // The panel sits one pixel below the bar's top edge.
            int top = height - sprites[3].getHeight() + 1;
            g.setClip(left, 0, panelWidth, height);
            for (int x = left; x < left + panelWidth; x += sprites[6].getWidth()) {
                sprites[6].draw(g, x, top);
            }

            g.setClip(0, 0, width, height);
            sprites[7].draw(g, left, top);
            sprites[8].draw(g, left + panelWidth, top);
            font.drawString(g, lines[ticks / 500 % lines.length], width / 2, top - 5,
                Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Draws the touch controls of the menu wheel (mode 1) or the build list (mode 2), recording
     * where they land in buttonBounds for handleTouch. Nothing is drawn while a dialog box is
     * open.
     */
    private static void paintWheel(Graphics g, BitmapFont font, String hints[],
        int current) {
        if (DialogBox.visible) {
            return;
        }
        int j = Platform.getWidth();
        int k = Platform.getHeight();
        int i1;
        // Mode 1 slots: 0, 1 and 2 are the left, centre and right icons, 3 and 4 are the arrows, 5
        // is the icon hit size and 6 is the arrow hit size. Both sizes are the larger side of the
        // sprite.
        if (mode == 1) {
            if (buttonBounds == null) {
                buttonBounds = new int[7];
                buttonBounds[5] = Math.max(sprites[41].getWidth(), sprites[41].getHeight());
                buttonBounds[6] = Math.max(sprites[10].getWidth(), sprites[10].getHeight());
            }
            // Bound 0 of sprite 11 clips the carousel, and bounds 1, 2 and 3 give the centres of
            // the left, centre and right slots.
            SpriteBounds b = sprites[11].getBounds(0);
            int j1 = j / 2;
            g.setClip(j1 + b.x, k + b.y, b.width, b.h);
            b = sprites[11].getBounds(1);
            j1 = j / 2 + b.x + b.width / 2;
            i1 = k + b.y;
            b = sprites[11].getBounds(2);
            int k1 = j / 2 + b.x + b.width / 2;
            int l1 = k + b.y;
            b = sprites[11].getBounds(3);
            int i2 = j / 2 + b.x + b.width / 2;
            int j2 = k + b.y;
            // After a step back, every icon moves one slot to the right: the new current one
            // slides from the left slot to the centre, one more enters from a slot's distance past
            // the left, and the one two steps ahead leaves past the right. Icon numbers wrap
            // modulo 5, for example 0 - 1 gives 4.
            if (slideProgressA < 500) {
                sprites[current + 41].setTime(tick % sprites[current + 41].getDuration());
                int k2 = j1 + (k1 - j1) * slideProgressA / 500;
                int j3 = i1 + (l1 - i1) * slideProgressA / 500;
                sprites[current + 41].draw(g, k2, j3);
                buttonBounds[1] = k2 + j3 * j;
                int i4 = (current - 1 + 5) % 5;
                sprites[i4 + 41].setTime(tick % sprites[i4 + 41].getDuration());
                k2 = j1 + (k1 - j1) * slideProgressA / 500 - (k1 - j1);
                j3 = i1 + (l1 - i1) * slideProgressA / 500 - (l1 - i1);
                sprites[i4 + 41].draw(g, k2, j3);
                buttonBounds[0] = k2 + j3 * j;
                i4 = (current + 1) % 5;
                sprites[i4 + 41].setTime(tick % sprites[i4 + 41].getDuration());
                k2 = k1 + (i2 - k1) * slideProgressA / 500;
                j3 = l1 + (j2 - l1) * slideProgressA / 500;
                sprites[i4 + 41].draw(g, k2, j3);
                buttonBounds[2] = k2 + j3 * j;
                i4 = (current + 2) % 5;
                sprites[i4 + 41].setTime(tick % sprites[i4 + 41].getDuration());
                k2 = k1 + (i2 - k1) * slideProgressA / 500 + (i2 - k1);
                j3 = l1 + (j2 - l1) * slideProgressA / 500 + (j2 - l1);
                sprites[i4 + 41].draw(g, k2, j3);
            } else if (slideProgressB < 500) {
                sprites[current + 41].setTime(tick % sprites[current + 41].getDuration());
                int l2 = i2 + (k1 - i2) * slideProgressB / 500;
                int k3 = j2 + (l1 - j2) * slideProgressB / 500;
                sprites[current + 41].draw(g, l2, k3);
                buttonBounds[1] = l2 + k3 * j;
                int j4 = (current - 1 + 5) % 5;
                sprites[j4 + 41].setTime(tick % sprites[j4 + 41].getDuration());
                l2 = k1 + (j1 - k1) * slideProgressB / 500;
                k3 = l1 + (i1 - l1) * slideProgressB / 500;
                sprites[j4 + 41].draw(g, l2, k3);
                buttonBounds[0] = l2 + k3 * j;
                j4 = (current - 2 + 5) % 5;
                sprites[j4 + 41].setTime(tick % sprites[j4 + 41].getDuration());
                l2 = k1 + (j1 - k1) * slideProgressB / 500 + (j1 - k1);
                k3 = l1 + (i1 - l1) * slideProgressB / 500 + (i1 - l1);
                sprites[j4 + 41].draw(g, l2, k3);
                j4 = (current + 1) % 5;
                sprites[j4 + 41].setTime(tick % sprites[j4 + 41].getDuration());
                l2 = i2 + (k1 - i2) * slideProgressB / 500 + (i2 - k1);
                k3 = j2 + (l1 - j2) * slideProgressB / 500 + (j2 - l1);
                sprites[j4 + 41].draw(g, l2, k3);
                buttonBounds[2] = l2 + k3 * j;
            } else {
                sprites[current + 41].setTime(tick % sprites[current + 41].getDuration());
                sprites[current + 41].draw(g, k1, l1);
                buttonBounds[1] = k1 + l1 * j;
                int i3 = (current - 1 + 5) % 5;
                sprites[i3 + 41].setTime(tick % sprites[i3 + 41].getDuration());
                sprites[i3 + 41].draw(g, j1, i1);
                buttonBounds[0] = j1 + i1 * j;
                i3 = (current + 1) % 5;
                sprites[i3 + 41].setTime(tick % sprites[i3 + 41].getDuration());
                sprites[i3 + 41].draw(g, i2, j2);
                buttonBounds[2] = i2 + j2 * j;
            }
            g.setClip(0, 0, j, k);
            paintSliders(g, sprites[11], 4, 5);
        } else if (mode == 2) {
            if (buttonBounds == null) {
                buttonBounds = new int[6];
                buttonBounds[3] = sprites[13].getWidth();
                buttonBounds[4] = sprites[13].getHeight();
                buttonBounds[5] = Math.max(sprites[10].getWidth(), sprites[10].getHeight());
            }
            sprites[13].draw(g, j / 2, k);
            SpriteBounds b = sprites[13].getBounds(0);
            sprites[12].setFrame(current);
            g.setClip(j / 2 + b.x, k + b.y, b.width, b.h);
            sprites[12].draw(g, j / 2 + b.x + b.width / 2, k + b.y + b.h / 2);
            buttonBounds[0] = j / 2 + b.x + b.width / 2
                + (k + b.y + b.h / 2) * j;
            buttonBounds[3] = b.width;
            buttonBounds[4] = b.h;
            g.setClip(0, 0, j, k);
            b = sprites[13].getBounds(2);
            sprites[53].setFrame(CityEffect.getIconFrame(selection, 0));
            sprites[53].draw(g, j / 2 + b.x + b.width / 2, k + b.y + b.h / 2 + 10);
            b = sprites[13].getBounds(3);
            font.drawString(g, hints[1], j / 2 + b.x + b.width / 2, k + b.y + 10,
                Graphics.HCENTER | Graphics.TOP);
            // Searches back for the nearest enabled option; if it comes back to the selection,
            // there is only one choice, so no arrows are drawn and buttonBounds slots 1 and 2 stay
            // 0.
            int l = (selection + 10 - 1) % 10;
            for (; !isOptionEnabled(l); l = (l + 10 - 1) % 10) {
                ;
            }
            if (l != selection) {
                paintSliders(g, sprites[13], 4, 5);
            }
        }
    }

    /**
     * Draws the back arrow (sprite 9) at the leftSlot bound and the forward arrow (sprite 10) at
     * the rightSlot bound of the frame, each playing its animation in step with its slide, and
     * stores their packed centres in the slots that handleTouch reads for the mode.
     */
    private static void paintSliders(Graphics g, AnimSprite frame, int leftSlot, int rightSlot) {
        int width = Platform.getWidth();
        int height = Platform.getHeight();
        SpriteBounds b = frame.getBounds(leftSlot);
        if (slideProgressA >= 500) {
            sprites[9].setTime(0);
        } else {
            // Maps slide progress onto the animation; for example, progress 250 with a 400 ms
            // animation gives time 200. A finished slide shows frame time 0.
            sprites[9].setTime(slideProgressA * sprites[9].getDuration() / 500);
        }
        sprites[9].draw(g, width / 2 + b.x + b.width / 2, height + b.y + b.h / 2);
        int leftArrow = width / 2 + b.x + b.width / 2
            + (height + b.y + b.h / 2) * width;
        if (mode == 1) {
            buttonBounds[3] = leftArrow;
        }
        if (mode == 2) {
            buttonBounds[1] = leftArrow;
        }
        b = frame.getBounds(rightSlot);
        if (slideProgressB >= 500) {
            sprites[10].setTime(0);
        } else {
            sprites[10].setTime(slideProgressB * sprites[10].getDuration() / 500);
        }
        sprites[10].draw(g, width / 2 + b.x + b.width / 2, height + b.y + b.h / 2);
        int rightArrow = width / 2 + b.x + b.width / 2
            + (height + b.y + b.h / 2) * width;
        if (mode == 1) {
            buttonBounds[4] = rightArrow;
        }
        if (mode == 2) {
            buttonBounds[2] = rightArrow;
        }
    }

    /**
     * Advances one frame by delta milliseconds and returns the current mode. It keeps the camera
     * on the cursor or the selected building, runs the placement check once its delay ends, and
     * ticks down the cooldowns, the wait time, the slides and the tap window.
     */
    public static int update(int delta) {
        if (mode == 3) {
            WorldRenderer.setLimits(cursorX, cursorY, true);
            // The check runs once when the timer reaches -1 or below; for example, 50 ms frames
            // from 2000 run it on the 41st frame.
            if (moveTimer > -1) {
                if ((moveTimer -= delta) <= -1) {
                    canPlace = tryPlaceTile(cursorX, cursorY);
                    moveTimer = -1;
                }
            }
        }
        if (mode == 4 || mode == 5) {
            CityEffect building = level.effects[selection];
            // Keeps the selected building in view, using its coordinates shifted right 12 bits as
            // the tile position.
            WorldRenderer.setLimits(building.getX() >> 12, building.getY() >> 12, true);
        }
        advanceTick(delta);
        elapsedTicks += delta;
        if (cooldown1 > 0) {
            cooldown1 -= delta;
        }
        if (cooldown2 > 0) {
            cooldown2 -= delta;
        }
        if (cooldown3 > 0) {
            cooldown3 -= delta;
        }
        if (cooldown4 > 0) {
            cooldown4 -= delta;
        }
        if (waitTime < 2500) {
            waitTime += delta;
        }
        advanceSliders(delta);
        if (touchHold > 0) {
            touchHold -= delta;
        }
        // A tile stored by handleDrag overrides the camera target above, because this call comes
        // later in the frame; clearing buttonBounds gives the selected building back to the
        // camera.
        if ((mode == 6 || mode == 4 || mode == 5) && buttonBounds != null) {
            WorldRenderer.setLimits(buttonBounds[0], buttonBounds[1], true);
            WorldRenderer.update(delta, mode);
        }
        return mode;
    }

    public static void advanceTick(int delta) {
        tick += delta;
    }

    /**
     * Each slide stops growing once it reaches 500, so it can end a little past 500 but no higher
     * than 500 plus the last delta.
     */
    public static void advanceSliders(int delta) {
        if (slideProgressA < 500) {
            slideProgressA += delta;
        }
        if (slideProgressB < 500) {
            slideProgressB += delta;
        }
    }

    /**
     * Restarting a slide from 0 replays its move and its arrow animation.
     */
    public static void resetSlider(boolean resetA, boolean resetB) {
        if (resetA) {
            slideProgressA = 0;
        }
        if (resetB) {
            slideProgressB = 0;
        }
    }

    /**
     * Puts both slides past 500 so every "< 500" test fails and the layout is drawn settled.
     */
    public static void setSlidersDone() {
        slideProgressA = 500 + 1;
        slideProgressB = 500 + 1;
    }

    /**
     * Handles one key. Keys 1 and 2 step back and forward, 3 and 4 step up and down, 0 confirms
     * and 5 leaves the screen. Direction keys are ignored while a dialog box is open and within
     * 200 ms of the same key being accepted; keys 0 and 5 always get through.
     */
    public static void handleKey(int key) {
        elapsedTicks = 0;
        if (DialogBox.visible && (key == 1 || key == 2 || key == 3 || key == 4)) {
            return;
        }
        if (key == 1) {
            if (cooldown1 > 0) {
                return;
            }
            cooldown1 = 200;
        }
        if (key == 2) {
            if (cooldown2 > 0) {
                return;
            }
            cooldown2 = 200;
        }
        if (key == 3) {
            if (cooldown3 > 0) {
                return;
            }
            cooldown3 = 200;
        }
        if (key == 4) {
            if (cooldown4 > 0) {
                return;
            }
            cooldown4 = 200;
        }
        // Menu: the wheel steps modulo 5, and restarting the slide for the matching direction
        // makes paintWheel animate the move.
        if (mode == 1) {
            if (key == 1) {
                selection = (selection + 5 - 1) % 5;
                if (selection == 6) {
                    selection--;
                }
                resetSlider(true, false);
            }
            if (key == 2) {
                selection = (selection + 1) % 5;
                if (selection == 6) {
                    selection++;
                }
                resetSlider(false, true);
            }
            if (key == 0 && !DialogBox.visible) {
                // Option 4 goes to play (mode 0) only after the menu hint flag 0x200 (512) has
                // been marked; until then a modal dialog is shown instead.
                if (selection == 4) {
                    if (!CityManager.hasFlag(512)) {
                        DialogBox.show(
                            210, null,
                            new String[]{Platform.getText(206)},
                            null, 2);
                        DialogBox.setModal(true);
                    } else {
                        setMode(0);
                        markHint(0x80000, true);
                    }
                } else if (selection == 3) {
                    setMode(6);
                } else if (selection == 6) {
                    if (Platform.getExtraModeCount() > 0) {
                        setMode(7);
                    } else {
                        DialogBox.show(
                            209, null,
                            new String[]{Platform.getText(100)},
                            null, 2);
                        DialogBox.setModal(true);
                    }
                } else if (selection == 0) {
                    if (level.buildingCount < 64) {
                        setMode(2);
                    } else {
                        DialogBox.show(
                            212, null,
                            new String[]{Platform.getText(91)},
                            null, 2);
                        DialogBox.setModal(true);
                    }
                } else if (selection == 2) {
                    if (findFirstBuilding(0, true, false) >= 0) {
                        setMode(4);
                    } else {
                        DialogBox.show(204, null,
                            new String[]{Platform.getText(87)}, null, 2);
                        DialogBox.setModal(true);
                    }
                } else if (selection == 1) {
                    if (findFirstBuilding(0, false, true) >= 0) {
                        setMode(5);
                    } else {
                        DialogBox.show(205, null,
                            new String[]{Platform.getText(88)}, null, 2);
                        DialogBox.setModal(true);
                    }
                }
            }
            if (key == 5) {
                return;
            }
        } else if (mode == 7) {
            // Extra-mode list: stepping wraps over the number of options and confirming applies
            // the game mode at once; key 5 goes back to the menu and resets the music.
            int l = optionLines.length;
            if (key == 1) {
                selection = (selection + l - 1) % l;
                resetSlider(true, false);
            }
            if (key == 2) {
                selection = (selection + 1) % l;
                resetSlider(false, true);
            }
            if (key == 0) {
                Backdrop.setGameMode(selection, 0);
            }
            if (key == 5) {
                setMode(1);
                Backdrop.updateMusic(33, 1);
                return;
            }
        } else if (mode == 8) {
            if (key == 0 && DialogBox.isFinished()) {
                // In campaign 7, mode 8 goes straight back to play and restarts the economy on the
                // chosen slot; otherwise it goes back to the menu.
                if (CityManager.getCampaign() == 7) {
                    setMode(0);
                    Economy.start(Backdrop.selectedSlot);
                } else {
                    setMode(1);
                }
                DialogBox.visible = false;
                CityManager.unlockFeature(2 << CityManager.getCampaign(),
                    true);
                return;
            }
        } else if (mode == 9) {
            if (key == 0 && DialogBox.isFinished()) {
                setMode(0);
                DialogBox.visible = false;
                CityManager.unlockFeature(4096, true);
                return;
            }
        } else if (mode == 11) {
            if (key == 0 && DialogBox.isFinished()) {
                setMode(0);
                DialogBox.visible = false;
                CityManager.unlockFeature(65536, true);
                return;
            }
        } else if (mode == 12) {
            if (key == 0 && DialogBox.isFinished()) {
                setMode(0);
                DialogBox.visible = false;
                CityManager.unlockFeature(262144, true);
                return;
            }
        } else if (mode == 13) {
            if (key == 0 && DialogBox.isFinished()) {
                setMode(0);
                DialogBox.visible = false;
                CityManager.unlockFeature(2097152, true);
                return;
            }
        } else if (mode == 10) {
            if (key == 0 && DialogBox.isFinished()) {
                setMode(0);
                DialogBox.visible = false;
                CityManager.unlockFeature(131072, true);
                return;
            }
        } else if (mode == 2) {
            // Steps skip options that the campaign has not unlocked yet.
            if (key == 1) {
                selection = (selection + 10 - 1) % 10;
                for (; !isOptionEnabled(selection);) {
                    selection = (selection + 10 - 1) % 10;
                }

                resetSlider(true, false);
            }
            if (key == 2) {
                selection = (selection + 1) % 10;
                for (; !isOptionEnabled(selection);) {
                    selection = (selection + 1) % 10;
                }

                resetSlider(false, true);
            }
            // Buying needs the price to be at most the player's gold and fewer than 64 buildings.
            // Lack of gold shows the price against the gold, and a full city shows the cap text.
            if (key == 0 && !DialogBox.visible) {
                if (CityEffect.getPrice(selection, 0) > CityManager.getGold(-1)
                    || level.buildingCount >= 64) {
                    if (CityEffect.getPrice(selection, 0) <= CityManager.getGold(-1)
                        && level.buildingCount < 64) {
                    } else if (CityEffect.getPrice(selection, 0) > CityManager.getGold(-1)) {
                        DialogBox.show(
                            206, null,
                            new String[]{Platform.format(Platform.getText(89), new String[]{
                            CityEffect.getPrice(selection, 0) + "",
                            CityManager.getGold(-1) + ""})
                            }, null, 4);
                    } else {
                        DialogBox.show(
                            212, null,
                            new String[]{Platform.getText(91)},
                            null, 2);
                    }
                    DialogBox.setModal(true);
                } else {
                    // Entering mode 3 saves the selected type in savedSelection, and a hint
                    // explains placement until it is marked as seen.
                    setMode(3);
                    if (!CityManager.hasFlag(512)) {
                        showFlagMessage(0x400);
                    }
                }
            }
            if (key == 5) {
                setMode(1);
                if (!CityManager.hasFlag(512)) {
                    showFlagMessage(0x200);
                }
                return;
            }
        } else if (mode == 3) {
            // Each direction key moves the cursor along its row or column, wrapping at the map
            // edge and skipping cells that cannot hold this type; for example, on a map 20 wide,
            // going left from column 0 starts at column 19. Each move restarts the 2000 ms check
            // delay.
            if (key == 1) {
                int x = (cursorX - 1 + MapData.getWidth()) % MapData.getWidth();
                for (; !MapData.isBuildable(x, cursorY)
                    || !CityEffect.canPlaceAt(savedSelection, x, cursorY); x = (x - 1 + MapData.getWidth()) % MapData.getWidth()) {
                    ;
                }
                cursorX = x;
                moveTimer = 2000;
            }
            if (key == 2) {
                int x = (cursorX + 1) % MapData.getWidth();
                for (; !MapData.isBuildable(x, cursorY)
                    || !CityEffect.canPlaceAt(savedSelection, x, cursorY); x = (x + 1) % MapData.getWidth()) {
                    ;
                }
                cursorX = x;
                moveTimer = 2000;
            }
            if (key == 3) {
                int y = (cursorY - 1 + MapData.getHeight()) % MapData.getHeight();
                for (; !MapData.isBuildable(cursorX, y)
                    || !CityEffect.canPlaceAt(savedSelection, cursorX, y); y = (y - 1 + MapData.getHeight()) % MapData.getHeight()) {
                    ;
                }
                cursorY = y;
                moveTimer = 2000;
            }
            if (key == 4) {
                int y = (cursorY + 1) % MapData.getHeight();
                for (; !MapData.isBuildable(cursorX, y)
                    || !CityEffect.canPlaceAt(savedSelection, cursorX, y); y = (y + 1) % MapData.getHeight()) {
                    ;
                }
                cursorY = y;
                moveTimer = 2000;
            }
            if (key == 0 && !DialogBox.visible) {
                // A pending check is run now, so confirming never uses a canPlace value left from
                // an older cursor cell.
                if (moveTimer != -1) {
                    canPlace = tryPlaceTile(cursorX, cursorY);
                    moveTimer = -1;
                }
                // A placement adds the building, refreshes the effects, charges its price, raises
                // this city's income by the type's income, returns to the build list on the same
                // type, marks both placement hints as seen and queues the next hint.
                if (canPlace && moveTimer == -1) {
                    level.addEffect(savedSelection, cursorX, cursorY, true, false);
                    level.refreshEffects(level.effects, true);
                    CityManager.spendGold(CityEffect.getPrice(savedSelection, 0));
                    CityManager.setCityIncome(Economy.currentCity,
                        CityManager.getCityIncome(Economy.currentCity)
                        + CityEffect.getIncome(savedSelection), null, false);
                    setMode(2);
                    markHint(0x200, false);
                    markHint(0x400, false);
                    showFlagMessage(0x80000);
                } else {
                    DialogBox.show(
                        211, null,
                        new String[]{Platform.getText(101)},
                        null, 4);
                    DialogBox.setModal(true);
                }
            }
            if (key == 5) {
                setMode(2);
                return;
            }
        } else if (mode == 4) {
            // Arrow keys move to the nearest sellable building in that direction and restart the
            // slide for the matching side.
            if (key == 1) {
                selection = findNeighbour(2);
                waitTime = 0;
                resetSlider(true, false);
            } else if (key == 2) {
                selection = findNeighbour(3);
                waitTime = 0;
                resetSlider(false, true);
            } else if (key == 3) {
                selection = findNeighbour(0);
                waitTime = 0;
                resetSlider(true, false);
            } else if (key == 4) {
                selection = findNeighbour(1);
                waitTime = 0;
                resetSlider(false, true);
            } else if (key == 0 && !DialogBox.visible) {
                CityEffect building = level.effects[selection];
                int type = building.getType();
                int buildingLevel = level.effects[selection].getLevel();
                CityManager.earnGold(CityEffect.getSellPrice(type, buildingLevel));
                int x = building.getX();
                int y = building.getY();
                level.removeEffect(selection);
                CityManager.setCityIncome(Economy.currentCity,
                    CityManager.getCityIncome(Economy.currentCity)
                    - CityEffect.getIncome(type), null, false);
                int next;
                // If another sellable building is found near the sold one, the screen stays in
                // mode 4: setMode(4) does not change the mode, so buildText is called directly to
                // drop the sold name, and the selection is set after it.
                if ((next = level.findBuildingAt(x, y, true, false)) >= 0) {
                    setMode(4);
                    buildText();
                    selection = next;
                } else {
                    setMode(1);
                }
            }
            if (key == 5) {
                setMode(1);
                return;
            }
        } else if (mode == 5) {
            if (key == 1) {
                selection = findNeighbour(2);
                waitTime = 0;
                resetSlider(true, false);
            } else if (key == 2) {
                selection = findNeighbour(3);
                waitTime = 0;
                resetSlider(false, true);
            } else if (key == 3) {
                selection = findNeighbour(0);
                waitTime = 0;
                resetSlider(true, false);
            } else if (key == 4) {
                selection = findNeighbour(1);
                waitTime = 0;
                resetSlider(false, true);
            } else if (key == 0) {
                CityEffect building = level.effects[selection];
                // With the confirmation dialog open, confirming charges the price of the next
                // level, worked out before upgrade is called, then upgrades the building and marks
                // the store as changed. When the building reaches level 2, the selection moves to
                // another upgradable building nearby or back to the menu.
                if (DialogBox.visible) {
                    if (DialogBox.isConfirmed()) {
                        CityManager.spendGold(
                            CityEffect.getPrice(building.getType(),
                            building.getLevel() + 1));
                        building.upgrade(-1);
                        buildText();
                        DialogBox.visible = false;
                        level.changed = true;
                        if (building.getLevel() >= 2) {
                            int next = 0;
                            int x = building.getX();
                            int y = building.getY();
                            if ((next = level.findBuildingAt(x, y, false, true)) >= 0) {
                                setMode(5);
                                selection = next;
                            } else {
                                setMode(1);
                            }
                        }
                    }
                } else if (building.getLevel() < 2
                    && CityEffect.getPrice(building.getType(), building.getLevel() + 1) <= CityManager.getGold(-1)) {
                    String args[] = {
                        TileFactory.getName(building.getType(),
                        building.getLevel()),
                        TileFactory.getName(building.getType(),
                        building.getLevel() + 1),
                        CityEffect.getPrice(building.getType(),
                        building.getLevel() + 1) + "",
                        (building.getLevel() + 2) + ""
                    };
                    DialogBox.show(
                        4,
                        null,
                        new String[]{Platform.format(Platform.getText(99), args),},
                        null, 1);
                    DialogBox.setModal(true);
                } else if (building.getLevel() < 2
                    && CityEffect.getPrice(building.getType(), building.getLevel() + 1) > CityManager.getGold(-1)) {
                    DialogBox.show(
                        207, null,
                        new String[]{Platform.format(Platform.getText(90), new String[]{
                        CityEffect.getPrice(building.getType(),
                        building.getLevel() + 1) + "",
                        CityManager.getGold(-1) + ""})
                        }, null, 4);

                    DialogBox.setModal(true);
                }
            }
            if (key == 5) {
                setMode(1);
                return;
            }
        } else if (mode == 6 && key == 5) {
            setMode(1);
        }
    }

    /**
     * Tells whether building type option can be picked in the campaign reached so far. Type 5 is
     * never offered; 4, 6 and 9 open at campaign 1; 1, 2, 3 and 8 open at campaign 2; 0 and 7 are
     * always offered.
     */
    private static boolean isOptionEnabled(int option) {
        if (option == 5) {
            return false;
        }
        if ((option == 2 || option == 1) && CityManager.getCampaign() < 2) {
            return false;
        }
        if (option == 9 && CityManager.getCampaign() < 1) {
            return false;
        }
        if (option == 6 && CityManager.getCampaign() < 1) {
            return false;
        }
        if (option == 8 && CityManager.getCampaign() < 2) {
            return false;
        }
        if (option == 3 && CityManager.getCampaign() < 2) {
            return false;
        }
        return option != 4 || CityManager.getCampaign() >= 1;
    }

    /**
     * Tells whether the building type in savedSelection fits centred at (x, y). Each filled cell
     * of its 5 by 5 footprint must be on the map and free of buildings, blocking terrain and
     * reservations. Also, with its solid cells blocked, every stop of each active route must still
     * reach the next stop by Path.find. The blocked flags are saved first and put back before
     * returning, so the test leaves the map as it was.
     */
    private static boolean tryPlaceTile(int x, int y) {
        boolean saved[][] = new boolean[5][5];
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                int cellX = x + dx;
                int cellY = y + dy;
                if (cellX >= 0 && cellX < MapData.getWidth()
                    && cellY >= 0 && cellY < MapData.getHeight()) {
                    if (!CityEffect.isEmptyCell(savedSelection, dx + 2, dy + 2)
                        && (MapData.isOccupied(cellX, cellY)
                        || MapData.isBlockedTerrain(cellX, cellY)
                        || MapData.isReserved(cellX, cellY))) {
                        return false;
                    }
                } else if (!CityEffect.isEmptyCell(savedSelection, dx + 2, dy + 2)) {
                    return false;
                }
            }

        }

        // temporarily mark the new building's cells as blocked
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                int cellX;
                int cellY;
                if ((cellX = x + dx) < 0 || cellX >= MapData.getWidth()
                    || (cellY = y + dy) < 0 || cellY >= MapData.getHeight()) {
                    continue;
                }
                saved[dy + 2][dx + 2] = MapData.isBlocked(cellX, cellY);
                if (CityEffect.isSolidCell(savedSelection, dy + 2, dx + 2)) {
                    MapData.setBlocked(cellX, cellY, true);
                }
            }

        }

        // every active route must still connect its consecutive stops
        SettingsStore store = level;
        boolean connected = true;
        loop:
        for (int route = 0; route < 10; route++) {
            // A route counts only if bit 0x100000 is set in its first slot, and its stops end at
            // the first slot without that bit.
            if ((store.routes[route][0] & 0x100000) == 0) {
                continue;
            }
            for (int stop = 0; stop < 10 - 1; stop++) {
                if ((store.routes[route][stop + 1] & 0x100000) == 0) {
                    break;
                }
                boolean found = false;
                // From each stop, only the next stop that exists is checked; one failed path ends
                // the whole search.
                if (store.hasStop(route, stop)) {
                    for (int next = 1; !found && stop + next < 10;) {
                        if (store.hasStop(route, stop + next)) {
                            found = true;
                            if (Path.find(
                                store.getStopX(route, stop),
                                store.getStopY(route, stop),
                                store.getStopX(route, stop + next),
                                store.getStopY(route, stop + next)) == null) {
                                connected = false;
                                break loop;
                            }
                        }
                        next++;
                    }

                }
            }

        }

        // Puts back every in-map cell of the 5 by 5 area, including cells that were not changed,
        // from the flags saved earlier.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                int cellX;
                int cellY;
                if ((cellX = x + dx) < 0 || cellX >= MapData.getWidth()
                    || (cellY = y + dy) < 0 || cellY >= MapData.getHeight()) {
                    continue;
                }
                MapData.setBlocked(cellX, cellY, saved[dy + 2][dx + 2]);
            }

        }
        return connected;
    }

    /**
     * Returns the index of the first building, searching forward from index 0, that fits the sell
     * or upgrade filter; handleKey takes a negative result to mean there is none.
     */
    private static int findFirstBuilding(int start, boolean forSale, boolean forUpgrade) {
        return level.findNext(0, true, forSale, forUpgrade, false);
    }

    /**
     * Returns the index of the nearest building in a direction (0 up, 1 down, 2 left, 3 right)
     * that fits the current mode's filter.
     */
    private static int findNeighbour(int direction) {
        final byte up = 0;
        final byte down = 1;
        final byte left = 2;
        final byte right = 3;
        int orig = selection;
        int found;
        if (direction == right) {
            found = level.findRight(orig, mode == 4, mode == 5, false);
        } else if (direction == left) {
            found = level.findLeft(orig, mode == 4, mode == 5, false);
        } else if (direction == up) {
            found = level.findUp(orig, mode == 4, mode == 5,
                false);
        } else if (direction == down) {
            found = level.findDown(orig, mode == 4, mode == 5,
                false);
        } else if (direction == right || direction == down) {
            found = level.findNext(orig + 1, true, mode == 4, mode == 5,
                false);
        } else {
            found = level.findNext(orig - 1, false, mode == 4, mode == 5,
                false);
        }
        // Dropping buttonBounds stops any dragged camera target in update, so the camera follows
        // the new selection.
        buttonBounds = null;
        return found;
    }

    /**
     * Puts the gauge fill sprite (56) back to frame 0 and its start.
     */
    public static void resetMessageView() {
        sprites[56].setFrame(0);
        sprites[56].reset();
    }

    /**
     * Advances the gauge fill sprite's animation by delta.
     */
    public static void scrollMessage(int delta) {
        sprites[56].update(delta);
    }

    /**
     * Shows the hint text for a flag in the ticker unless the flag is already set, in which case
     * it hides the message. The flag is kept so markHint can clear it later, and two spaces are
     * added after the text.
     */
    public static void showFlagMessage(int flag) {
        if (CityManager.hasFlag(flag)) {
            messageShown = false;
            return;
        }
        messageKind = flag;
        messageTicks = 0;
        if (flag == 0x200) {
            messageText = Platform.getText(204);
        }
        if (flag == 0x400) {
            messageText = Platform.getText(205);
        }
        if (flag == 0x2000) {
            messageText = Platform.getText(209);
        }
        if (flag == 0x4000) {
            messageText = Platform.getText(211);
        }
        if (flag == 0x8000) {
            messageText = Platform.getText(212);
        }
        if (flag == 0x80000) {
            messageText = Platform.getText(215);
        }
        if (flag == 0x400000) {
            messageText = CityManager.getHint();
        }
        messageText += "  ";
        messageShown = true;
    }

    /**
     * Sets a flag, saving it if asked, and hides the current message if that flag produced it.
     */
    public static void markHint(int flag, boolean save) {
        if (messageKind == flag) {
            messageShown = false;
            messageText = null;
        }
        CityManager.unlockFeature(flag, save);
    }

    /** Shows text in the message line until another message replaces or hides it. */
    public static void showMessage(String text) {
        messageKind = 0;
        messageTicks = 0;
        messageText = text;
        messageShown = true;
    }

    /**
     * Turns the shown flag off; the argument is ignored and messageText is kept.
     */
    public static void hideMessage(boolean ignored) {
        messageShown = false;
    }

    /**
     * Reports whether a message is flagged as shown.
     */
    public static boolean isAnimating() {
        return messageShown;
    }

    public static void advanceMessage(int delta) {
        messageTicks += delta;
    }

    /**
     * Draws the current message in a strip 4 pixels below the top bar.
     */
    public static void paintMessage(Graphics g) {
        if (messageText == null) {
            return;
        } else {
            int barHeight = sprites[0].getHeight();
            paintTicker(g, messageText, barHeight + 4, messageTicks);
            return;
        }
    }

    /**
     * Draws a strip tiled from sprite 58 at top, with s in the small font. Text that fits is
     * centred; longer text waits 2000 ms at the left edge and then scrolls.
     */
    public static void paintTicker(Graphics g, String s, int top, int ticks) {
        BitmapFont bitmapfont = SettingsStore.smallFont;
        int width = Platform.getWidth();
        // Two more spaces leave a gap between the copies while scrolling; textWidth is measured
        // with them.
        s = s + "  ";
        for (int x = 0; x < width; x += sprites[58].getWidth()) {
            sprites[58].draw(g, x, top);
        }

        int textY = top + (sprites[58].getHeight() - bitmapfont.getHeight()) / 2;
        int textWidth = bitmapfont.stringWidth(s);
        if (textWidth < width) {
            bitmapfont.drawString(g, s, width / 2, textY, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        if (ticks < 2000) {
            bitmapfont.drawString(g, s, 1, textY, Graphics.LEFT | Graphics.TOP);
            return;
        } else {
            // scroll the text once it has been shown for two seconds
            // Scrolls one pixel per 25 ms and wraps every text width. A second copy one width to
            // the right fills the gap. For example, width 300 and ticks 3000 give an offset of
            // 1000 / 25 % 300 = 40.
            int scroll = (ticks - 2000) / 25 % textWidth;
            bitmapfont.drawString(g, s, 1 - scroll, textY, Graphics.LEFT | Graphics.TOP);
            bitmapfont.drawString(g, s, (1 - scroll) + textWidth, textY, Graphics.LEFT | Graphics.TOP);
            return;
        }
    }

    /**
     * Handles a touch at screen pixel (x, y); action 0 is a press, and other actions are handled
     * only in the modes that drag. Layout 1 reads the wheel targets and layout 2 the build list
     * targets, whatever the mode; other layouts dispatch on the mode. It returns true when the
     * touch was used. Most targets select on the first tap and confirm on a second tap of the same
     * target within touchHold.
     */
    public static boolean handleTouch(int layout, int x, int y, int action) {
        int i1 = Platform.getWidth();
        int j1 = Platform.getHeight();
        int k1 = sprites[31].getHeight();
        int l1 = sprites[3].getHeight();
        if (layout == 1) {
            if (buttonBounds == null) {
                return false;
            }
            if (action == 0) {
                for (int i2 = 0; i2 < 3; i2++) {
                    // Packed targets split back into x = value % width and y = value / width; for
                    // example, with width 240, 24050 gives x 50 and y 100.
                    int i3 = buttonBounds[i2] % i1;
                    int k3 = buttonBounds[i2] / i1;
                    // Icon boxes are squares with side buttonBounds[5], with their centre half a
                    // side below the stored point.
                    int k4 = buttonBounds[5] / 2;
                    int j5 = k3 + k4;
                    if (x >= i3 - k4 && x <= i3 + k4 && y >= j5 - k4
                        && y <= j5 + k4) {
                        // Tapping the centre icon again within the window confirms; tapping a side
                        // icon steps the wheel toward it, and any icon tap opens the window.
                        if (i2 == 1 && touchHold > 0) {
                            touchHold = 0;
                            handleKey(0);
                            return true;
                        }
                        if (i2 == 0) {
                            handleKey(1);
                        } else if (i2 == 2) {
                            handleKey(2);
                        }
                        touchHold = 1000;
                        return true;
                    }
                }

                // The arrow boxes are squares with side buttonBounds[6], centred on the stored
                // points, and they step the wheel without opening the window.
                int j3 = buttonBounds[3] % i1;
                int l3 = buttonBounds[3] / i1;
                int l4 = buttonBounds[6] / 2;
                if (x >= j3 - l4 && x <= j3 + l4 && y >= l3 - l4
                    && y <= l3 + l4) {
                    handleKey(1);
                    return true;
                }
                j3 = buttonBounds[4] % i1;
                l3 = buttonBounds[4] / i1;
                l4 = buttonBounds[6] / 2;
                if (x >= j3 - l4 && x <= j3 + l4 && y >= l3 - l4
                    && y <= l3 + l4) {
                    handleKey(2);
                    return true;
                }
            }
        } else if (layout == 2) {
            if (buttonBounds == null) {
                return false;
            }
            if (action == 0) {
                // The centre icon box uses the width and height in slots 3 and 4; a second tap
                // within the window confirms.
                int j2 = buttonBounds[0] % i1;
                int j3 = buttonBounds[0] / i1;
                int i4 = buttonBounds[3] / 2;
                int i5 = buttonBounds[4] / 2;
                if (x >= j2 - i4 && x <= j2 + i4 && y >= j3 - i5
                    && y <= j3 + i5) {
                    if (touchHold > 0) {
                        touchHold = 0;
                        handleKey(0);
                        return true;
                    }
                    touchHold = 1000;
                    return true;
                }
                j2 = buttonBounds[1] % i1;
                j3 = buttonBounds[1] / i1;
                i4 = buttonBounds[5] / 2;
                if (x >= j2 - i4 && x <= j2 + i4 && y >= j3 - i4
                    && y <= j3 + i4) {
                    handleKey(1);
                    return true;
                }
                j2 = buttonBounds[2] % i1;
                j3 = buttonBounds[2] / i1;
                i4 = buttonBounds[5] / 2;
                if (x >= j2 - i4 && x <= j2 + i4 && y >= j3 - i4
                    && y <= j3 + i4) {
                    handleKey(2);
                    return true;
                }
            }
        } else if (mode == 6) {
            if (handleDrag(x, y, action)) {
                return true;
            }
        } else if (mode == 3) {
            if (action == 0) {
                // The tap becomes a tile by adding the camera offset and taking off the type's
                // anchor before dividing by the 48-pixel tile size. Taps on the bars, or on the
                // outer row and column at the left and top, are ignored.
                int k2 = (x + WorldRenderer.getOffsetX() - CityEffect.getAnchorX(
                    savedSelection, true)) / 48;
                int k3 = (y + WorldRenderer.getOffsetY() - CityEffect.getAnchorY(
                    savedSelection, true)) / 48;
                if (y > k1 && y < j1 - l1 && k2 >= 1
                    && k2 <= MapData.getWidth() - 1 && k3 >= 1
                    && k3 <= MapData.getHeight() - 1) {
                    // Tapping the cursor tile again within the window confirms, as key 0 does; any
                    // other tile moves the cursor there and restarts the check delay.
                    if (k2 == cursorX && k3 == cursorY && touchHold > 0) {
                        handleKey(0);
                        touchHold = 0;
                        return true;
                    }
                    cursorX = k2;
                    cursorY = k3;
                    moveTimer = 2000;
                    touchHold = 1000;
                    return true;
                }
            }
        } else if (mode == 5) {
            if (action == 0) {
                int l2 = (x + WorldRenderer.getOffsetX()) / 48;
                int l3 = (y + WorldRenderer.getOffsetY()) / 48;
                if (y > k1 && y < j1 - l1 && l2 >= 1
                    && l2 <= MapData.getWidth() - 1 && l3 >= 1
                    && l3 <= MapData.getHeight() - 1) {
                    // Clearing buttonBounds first lets the camera follow a newly tapped building;
                    // when nothing is hit, handleDrag makes a fresh array holding the tapped tile.
                    buttonBounds = null;
                    for (int l5 = 0; l5 < level.buildingCount; l5++) {
                        CityEffect building;
                        if ((building = level.effects[l5]) == null
                            || !building.isUpgradable()) {
                            continue;
                        }
                        int l6 = MapData.toTile(building.getX());
                        int i7 = MapData.toTile(building.getY());
                        int k7;
                        // A building is hit if the tile lies within a square of half-size 2 for
                        // types 1, 3 and 4, half-size 1 for type 0, and only its own tile
                        // otherwise. The lowest index hit wins, and only upgradable buildings
                        // count.
                        if (building.getType() == 3 || building.getType() == 4
                            || building.getType() == 1) {
                            k7 = 2;
                        } else if (building.getType() == 0) {
                            k7 = 1;
                        } else {
                            k7 = 0;
                        }
                        if (l2 >= l6 - k7 && l2 <= l6 + k7
                            && l3 >= i7 - k7
                            && l3 <= i7 + k7) {
                            if (selection == l5 && touchHold > 0) {
                                handleKey(0);
                                touchHold = 0;
                                return true;
                            }
                            selection = l5;
                            touchHold = 1000;
                            return true;
                        }
                    }

                }
                if (handleDrag(x, y, action)) {
                    return true;
                }
            }
        } else if (mode == 4) {
            if (action == 0) {
                int i3 = (x + WorldRenderer.getOffsetX()) / 48;
                int i4 = (y + WorldRenderer.getOffsetY()) / 48;
                if (y > k1 && y < j1 - l1 && i3 >= 1
                    && i3 <= MapData.getWidth() - 1 && i4 >= 1
                    && i4 <= MapData.getHeight() - 1) {
                    buttonBounds = null;
                    // Same hit test as the upgrade screen, but only buildings that are not locked
                    // count.
                    for (int i6 = 0; i6 < level.buildingCount; i6++) {
                        CityEffect building;
                        if ((building = level.effects[i6]) == null
                            || building.isLocked()) {
                            continue;
                        }
                        int i7 = MapData.toTile(building.getX());
                        int l7 = MapData.toTile(building.getY());
                        int j7;
                        if (building.getType() == 3 || building.getType() == 4
                            || building.getType() == 1) {
                            j7 = 2;
                        } else if (building.getType() == 0) {
                            j7 = 1;
                        } else {
                            j7 = 0;
                        }
                        if (i3 >= i7 - j7 && i3 <= i7 + j7
                            && i4 >= l7 - j7
                            && i4 <= l7 + j7) {
                            if (selection == i6 && touchHold > 0) {
                                handleKey(0);
                                touchHold = 0;
                                return true;
                            }
                            selection = i6;
                            touchHold = 1000;
                            return true;
                        }
                    }

                }
                if (handleDrag(x, y, action)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * On a press, stores in buttonBounds[0] and [1] the map tile under (x, y), which update then
     * uses as the camera target in modes 4, 5 and 6. Presses over the top bar leave the stored
     * tile as it was, which is 0, 0 in a new array. It returns true for any press and false
     * otherwise.
     */
    public static boolean handleDrag(int x, int y, int action) {
        if (action == 0) {
            if (buttonBounds == null) {
                buttonBounds = new int[2];
            }
            if (y > sprites[31].getHeight()) {
                buttonBounds[0] = (x + WorldRenderer.getOffsetX()) / 48;
                buttonBounds[1] = (y + WorldRenderer.getOffsetY()) / 48;
            }
            return true;
        }
        return false;
    }
}
