/*
 * Keeps progress for seven cities and saves it in two byte records, "rmsgame" and "rmsvalue". Each
 * city has one int of flags (unlock, visited and three two-bit building levels) plus gold, budget,
 * debt, population, unit power and income. The same static state drives screens 41 (city picker),
 * 42 (city build page), 44 (results tally) and 45 (a screen that only shows a dialog). handleKey
 * and handlePointer only set bits in pressedKeys; updateScreen acts on those bits and returns the
 * next screen id or -1; paintScreen draws from the shared fields. For a new screen id,
 * updateScreen must run before paintScreen: its enterScreen call builds the texts and sets
 * currentScreen, and paintScreen draws nothing until the ids match.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * City management: city state, building levels, saved city records and the city screens.
 */
public final class CityManager {

    /**
     * Fonts come from initialize or reloadFonts. uiFont wraps titles and banners, labelFont draws
     * the picker label and the tally texts, and titleFont draws the build page texts.
     */
    private static BitmapFont uiFont;
    private static BitmapFont labelFont;
    private static BitmapFont titleFont;
    /**
     * Id of the screen whose texts and soft keys are set up. A value of -1 makes the next
     * updateScreen call run enterScreen, and paintScreen draws nothing until then.
     */
    private static int currentScreen = -1;
    /**
     * Index highlighted on screen 41; enterScreen for screen 42 also stores the building type
     * here.
     */
    private static int selectedCity = 0;
    /**
     * Text lines built by enterScreen. On screen 41, rows 0-6 hold wrapped city names and rows
     * 7-13 hold category names; on screens 42 and 44 the rows hold that screen's captions. A row
     * with several lines shows one line at a time, switching every 500 ms of cycleTick.
     */
    private static String[][] menuText;
    private static String[] titleText;
    /**
     * City whose page is open or was last chosen; setBuildingType and hasFlag treat the value 7 as
     * the free-play map.
     */
    private static int cityIndex;
    private static int scrollOffset;
    /**
     * Building the current stage concerns, 1-3, or 0 when cityIndex is 7; screen 42 derives it
     * from the city's total level.
     */
    private static int buildingType;
    private static int[] playerGold;
    /**
     * Milliseconds spent on the current screen. enterScreen resets it, it stops while a dialog is
     * open, and the screen 44 tally animation is timed by it.
     */
    private static int animTick;
    /**
     * Clock for rotating multi-line texts; it wraps at 90000 ms and restarts at 0 on any key
     * event.
     */
    private static int cycleTick;
    private static String hintText;
    /**
     * heldKeys mirrors the keys currently down; pressedKeys collects press bits until updateScreen
     * handles them. Bits: 0x1 is the 5-key action, 0x2 previous, 0x4 next, 0x8 the 2-key action,
     * 0x10 the 8-key action, 0x20 a confirm command, 0x40 a back command and 0x80 info.
     */
    private static int heldKeys;
    private static int pressedKeys;
    /**
     * citySprites uses fixed slots: 2-4 city markers, 5 and 6 label caps, 7 label fill, 11 level
     * badge, 33 build layout, 34 building icons, 36-44 tally layouts, 45 digits, 46 tall-screen
     * overlay, 47 HUD icon, and 48-49 arrows.
     */
    private static AnimSprite[] citySprites;
    private static AnimSprite[] hudSprites;
    /**
     * Frame 0 is the loading panel and frame 1 the bar fill. lastLoadProgress holds the last
     * percentage drawn, so a call with unchanged progress does not repaint.
     */
    private static AnimSprite loadingSprite;
    private static int lastLoadProgress;
    private static String loadingText;
    /**
     * Text ids 151-158; the first seven are the ids getCityName reads directly.
     */
    public static final int[] cityNameIds = new int[]{
        151,
        152,
        153,
        154,
        155,
        156,
        157,
        158
    };
    private static int difficulty = 0;
    // bit 0: unlocked, bit 1: visited, bits 2n and 2n+1: level of building n
    private static int[] cityStateFlags;
    /**
     * Economy values, one entry per city, written by saveCityData to "rmsvalue" and read back by
     * initialize.
     */
    private static int[] cityBudget;
    private static int[] cityIncome;
    private static int[] cityDebt;
    private static int[] cityPopulation;
    private static int[] cityUnitPower;
    /**
     * Set of feature bits, saved in the last four bytes of "rmsgame"; hasFlag reads it differently
     * when cityIndex is 7.
     */
    private static int featureFlags;
    /**
     * Built by initHudLayout: entries 0 and 1 are a tenth of the screen width and height, and
     * entries 2 and 3 a point near the bottom-right corner.
     */
    private static int[] hudWidth;
    // entries 0-6: city anchors, 7 and 8: arrow anchors (x + y * width), 9 and 10: hit sizes
    private static int[] hudPressBounds;
    /**
     * y of the HUD icon at the last paint, used by handlePointer for the icon's hit box; -200 puts
     * both the icon and its box off screen.
     */
    private static int hudHeight;
    /**
     * Side of the HUD icon's hit box, computed on first use by getHudWidth and then cached.
     */
    private static int hudSlotWidth;
    /**
     * Milliseconds left in the picker's tap window; updateScreen counts it down by each frame's
     * delta.
     */
    private static int tapTimer;
    // city chosen for free play and the score tables: 7 is the free-play map, 0-6 the cities
    private static int chosenCity = 7;

    public static void setScrollOffset(int x) {
        scrollOffset = x;
    }

    public static int getScrollOffset() {
        return scrollOffset;
    }

    /**
     * Draws the current city screen.
     */
    public static void paintScreen(Graphics g, int screenId) {
        // Only the screen set up by enterScreen is drawn. Any other id returns before the clear,
        // leaving the frame untouched.
        if (currentScreen != screenId) {
            return;
        }
        int width = Platform.getWidth();
        int height = Platform.getHeight();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        // The HUD icon is anchored at the right screen edge. Screen 45 shows only the backdrop and
        // moves the icon to y -200, off screen; screens 41, 42 and 44 place it under the top
        // banner.
        int hudX = width;
        int hudY = 0;
        if (screenId == 45) {
            Backdrop.paintBackdrop(g);
            hudY = -200;
        }
        else if (screenId == 41) {
            int cityCount;
            // The hit data is rebuilt on the first paint after enterScreen nulls it. Slot 6 starts
            // far off screen: while city 6 is locked the loop never writes that slot, so no tap
            // can match it. Slot 9 is 1.5 times the marker's larger side, e.g. a 20x16 marker
            // gives 30, a 30-pixel square. Slot 10 is the arrow sprite's larger side.
            if (hudPressBounds == null) {
                hudPressBounds = new int[11];
                hudPressBounds[6] = -999999;
                hudPressBounds[9] = Math.max(citySprites[2].getWidth(), citySprites[2]
                                             .getHeight());
                hudPressBounds[9] = hudPressBounds[9] +
                                    (hudPressBounds[9] / 2);
                hudPressBounds[10] = Math.max(citySprites[48].getWidth(),
                                              citySprites[48].getHeight());
            }
            Backdrop.paintBackdrop(g);
            int centerX = width / 2;
            int centerY = height / 2;
            int selectedX = 0;
            int selectedY = 0;
            // City 6 joins the ring only once it is unlocked, so drawing and navigation cover
            // either 6 or 7 cities.
            if (isCityUnlocked(6)) {
                cityCount = 7;
            }
            else {
                cityCount = 6;
            }
            for (int city = 0; city < cityCount; city = city + 1) {
                int cityX = centerX;
                int cityY = centerY;
                // Marker sprite 2 means locked, 4 unlocked but not yet visited, and 3 visited. The
                // selected marker animates on animTick; the others rest on frame 0.
                int spriteIndex = 2;
                if (isCityUnlocked(city) && !isCityVisited(city)) {
                    spriteIndex = 4;
                }
                if (isCityUnlocked(city) && isCityVisited(city)) {
                    spriteIndex = 3;
                }
                if (city == selectedCity) {
                    citySprites[spriteIndex].setTime(animTick % citySprites[spriteIndex].getFrameCount());
                    selectedX = cityX;
                    selectedY = cityY;
                }
                else {
                    citySprites[spriteIndex].setTime(0);
                }
                // Only the selected marker is drawn, but every city's anchor is stored packed as x
                // + y * width, and handlePointer unpacks it with % and /.
                if (city == selectedCity) {
                    citySprites[spriteIndex].draw(g, cityX, cityY);
                }
                hudPressBounds[city] = cityX + cityY * width;
            }
            BitmapFont bitmapfont = labelFont;
            // The label is sized to the first line of the selected category name. It is centered
            // under the selected marker, two thirds of a font height lower.
            int labelWidth = bitmapfont.stringWidth(menuText[selectedCity + 7][0]);
            int labelX = selectedX - (labelWidth / 2);
            int labelY = selectedY + ((2 * bitmapfont.getHeight()) / 3);
            int arrowY = labelY + (citySprites[7].getHeight() / 2);
            // The arrow animates while its slide progress is below 500, with frame = progress *
            // frames / 500. For example, 250 on an 8-frame sprite shows frame 4; at 500 or more it
            // rests on frame 0.
            if (GameState.slideProgressA >= 500) {
                citySprites[48].setTime(0);
            }
            else {
                citySprites[48].setTime((GameState.slideProgressA * citySprites[48].getFrameCount()) /
                                        500);
            }
            citySprites[48].draw(g, labelX - (citySprites[48].getWidth() / 2) -
                                 citySprites[5].getWidth(), arrowY);
            // The left arrow's draw position doubles as its tap anchor, packed the same way as the
            // city anchors.
            hudPressBounds[7] = labelX - (citySprites[48].getWidth() / 2) - citySprites[5]
                               .getWidth() + (arrowY * width);
            if (GameState.slideProgressB >= 500) {
                citySprites[49].setTime(0);
            }
            else {
                citySprites[49].setTime((GameState.slideProgressB * citySprites[49].getFrameCount()) /
                                        500);
            }
            citySprites[49].draw(g,
                                 labelX + labelWidth + (citySprites[48].getWidth() / 2) +
                                 citySprites[6].getWidth(), arrowY);
            // The right arrow's anchor is packed the same way, mirrored past the label's right
            // cap.
            hudPressBounds[8] = labelX + labelWidth + (citySprites[48].getWidth() / 2) +
                                citySprites[6].getWidth() + (arrowY * width);
            // The fill tile repeats across the label width, and the clip stops the last tile from
            // spilling past the right cap. The full clip is restored before the caps are drawn.
            g.setClip(labelX, 0, labelWidth, height);
            for (int x = labelX; x < labelX + labelWidth; x += citySprites[7].getWidth()) {
                citySprites[7].draw(g, x, labelY);
            }
            g.setClip(0, 0, width, height);
            citySprites[5].draw(g, labelX, labelY);
            citySprites[6].draw(g, labelX + labelWidth, labelY);
            int line = cycleTick / 500 % menuText[selectedCity + 7].length;
            bitmapfont.drawString(g, menuText[selectedCity + 7][line], selectedX,
                                  labelY + ( (citySprites[7].getHeight() - bitmapfont.getHeight()) /
                                         2), 17);
            // Title and city-name banner are skipped while a dialog is open, because the dialog is
            // painted at the end.
            if (!DialogBox.visible) {
                GameState.paintDialog(g, titleText, null, uiFont, -1, -1, -1, false, animTick);
                GameState.paintBanner(g, menuText[selectedCity], uiFont, false, cycleTick);
            }
            // The HUD icon sits just below the banner sprite.
            hudY = GameState.sprites[0].getHeight();
        }
        else if (screenId == 42) {
            // Build page: layout sprite 33 is anchored at the screen bottom. Its frame boxes 0-4
            // place the level badge, the building caption, the rotating cost text, the building
            // icon and a per-city sprite, each centered horizontally in its box.
            int top = height;
            Backdrop.paintBackdrop(g);
            citySprites[33].draw(g, width / 2, height);
            SpriteBounds spritebounds = citySprites[33].getBounds(0);
            int level = getCityTotalLevel(cityIndex);
            int x = (width / 2) + spritebounds.x + (spritebounds.width / 2);
            int y = top + spritebounds.y +
                    (spritebounds.h / 2);
            // The badge frame is the city's total level, 0-9.
            citySprites[11].setFrame(level);
            citySprites[11].draw(g, x, y);
            spritebounds = citySprites[33].getBounds(1);
            BitmapFont bitmapfont0 = titleFont;
            x = (width / 2) + spritebounds.x + (spritebounds.width / 2);
            // Texts rest on the bottom of their box: box top plus box height minus one font
            // height.
            y = top + spritebounds.y +
                spritebounds.h -
                bitmapfont0.getHeight();
            bitmapfont0.drawString(g, menuText[0][0], x, y, 17);
            spritebounds = citySprites[33].getBounds(2);
            x = (width / 2) + spritebounds.x + (spritebounds.width / 2);
            y = top + spritebounds.y +
                spritebounds.h -
                bitmapfont0.getHeight();
            int line = cycleTick / 500 % menuText[1].length;
            bitmapfont0.drawString(g, menuText[1][line], x, y, 17);
            spritebounds = citySprites[33].getBounds(3);
            x = (width / 2) + spritebounds.x + (spritebounds.width / 2);
            y = top + spritebounds.y +
                (spritebounds.h / 2);
            citySprites[34].setFrame(buildingType);
            citySprites[34].draw(g, x, y);
            spritebounds = citySprites[33].getBounds(4);
            x = (width / 2) + spritebounds.x + (spritebounds.width / 2);
            y = top + spritebounds.y;
            GameState.sprites[33 + cityIndex].draw(g, x, y);
            GameState.paintDialog(g, titleText, null, uiFont, -1, -1, -1, false, animTick);
            hudY = GameState.sprites[0].getHeight();
        }
        else if (screenId == 44) {
            // Results tally. For building type t, the layout is sprite 36 + 3(t-1), with 37 +
            // 3(t-1) and 38 + 3(t-1) as the success and failure overlays; type 2 therefore uses
            // 39, 40 and 41.
            boolean tall;
            boolean goalReached;
            int balanceShown;
            Backdrop.paintBackdrop(g);
            BitmapFont bitmapfont1 = labelFont;
            int top = 0;
            // Content moves down one label height while the city-0 hint ticker runs, which is
            // whenever city 0's total level is below 3.
            if (cityIndex == 0 && getCityTotalLevel(0) < 3) {
                top = bitmapfont1.getHeight();
            }
            // Screens at least 416 pixels tall also get overlay 46 with a revenue counter.
            if (height >= 416) {
                tall = true;
            }
            else {
                tall = false;
            }
            int base = (buildingType - 1) * 3;
            citySprites[base + 36].setTime(animTick % citySprites[base + 36].getFrameCount());
            citySprites[base + 36].draw(g, width / 2, top);
            if (tall) {
                citySprites[46].draw(g, width / 2, top);
            }
            SpriteBounds spritebounds1 = citySprites[base + 36].getBounds(27);
            bitmapfont1.drawString(g, menuText[0][0], (width / 2) + spritebounds1.x +
                                   spritebounds1.width, top + spritebounds1.y +
                                   ( (spritebounds1.h - bitmapfont1.getHeight()) / 2), 24);
            if (tall) {
                int revenue = Economy.getRevenue(false);
                // Revenue drains while the balance fills. At animTick 2000 with revenue 600, the
                // counter shows 600 - 1000 * 600 / 2000 = 300; from 3000 up to 20000 the clamp
                // holds it at 0.
                if (animTick <= 20000 && animTick >= 0 && animTick > 1000) {
                    revenue = Math.max(0, revenue - (animTick - 1000) * revenue / 2000);
                }
                // Seven-digit revenue counter on overlay frames 0-6, drawn with leading zeros.
                drawDigits(g, citySprites[46], citySprites[45], 0, 7, revenue,
                           width / 2, top, true);
            }
            // The shown balance stays 0 until 1000 ms, then climbs linearly until 3000 ms. A
            // balance of 800 at animTick 2000 shows 800 * 1000 / 2000 = 400.
            if (animTick < 1000) {
                balanceShown = 0;
            }
            else if (animTick < 3000) {
                balanceShown = (Economy.getBalance(false) * (animTick - 1000)) / 2000;
            }
            else {
                balanceShown = Economy.getBalance(false);
            }
            if (Economy.getBalance(false) >= Economy.target) {
                goalReached = true;
            }
            else {
                goalReached = false;
            }
            // After 3000 ms the verdict appears: the success overlay and text row 1 when the
            // balance reaches Economy.target, otherwise the failure overlay and row 2. Before
            // that, row 3 fills the same box 14.
            if (animTick > 3000) {
                if (goalReached) {
                    citySprites[base + 37].setTime(animTick % citySprites[base + 37].getFrameCount());
                    citySprites[base + 37].draw(g, width / 2, top);
                    spritebounds1 = citySprites[base + 36].getBounds(14);
                    bitmapfont1.drawString(g, menuText[1][0],
                                           (width / 2) +
                                           (spritebounds1.x + (spritebounds1.width / 2)),
                                           top + spritebounds1.y +
                                           ( (spritebounds1.h - bitmapfont1.getHeight()) / 2), 17);
                }
                else {
                    citySprites[base + 38].setTime(animTick % citySprites[base + 38].getFrameCount());
                    citySprites[base + 38].draw(g, width / 2, top);
                    spritebounds1 = citySprites[base + 36].getBounds(14);
                    bitmapfont1.drawString(g, menuText[2][0],
                                           (width / 2) +
                                           (spritebounds1.x + (spritebounds1.width / 2)),
                                           top + spritebounds1.y +
                                           ( (spritebounds1.h - bitmapfont1.getHeight()) / 2), 17);
                }
            }
            else {
                spritebounds1 = citySprites[base + 36].getBounds(14);
                bitmapfont1.drawString(g, menuText[3][0],
                                       (width / 2) + (spritebounds1.x + (spritebounds1.width / 2)),
                                       top + spritebounds1.y +
                                       ( (spritebounds1.h - bitmapfont1.getHeight()) / 2), 17);
            }
            // Three-digit counters sit at layout frames 21-23 for the target and 15-17 for the
            // shown balance, with leading zeros hidden.
            drawDigits(g, citySprites[base + 36], citySprites[45], 21, 3, Economy.target,
                       width / 2, top, false);
            drawDigits(g, citySprites[base + 36], citySprites[45], 15, 3, balanceShown, width / 2, top,
                       false);
            GameState.paintDialog(g, titleText, null, uiFont, -1, -1, -1, false, animTick);
            hudY = GameState.sprites[0].getHeight();
            // The HUD icon stays off screen until the tally finishes.
            if (animTick < 3000) {
                hudY = -200;
            }
        }
        // An open dialog takes the ticker's place. The HUD icon and hudHeight are only updated
        // when no dialog is open, so hudHeight keeps its last value meanwhile.
        if (DialogBox.visible) {
            DialogBox.paint(g);
        }
        else if (cityIndex == 0 && getCityTotalLevel(0) < 3) {
            GameState.paintTicker(g, getHint(), hudY, animTick);
        }
        if (!DialogBox.visible) {
            hudHeight = hudY;
            drawHudIcon(g, hudX, hudY);
        }
    }

    public static void loadHintText() {
        hintText = Platform.getText(216);
    }

    /**
     * Loads text 216 on first use. If the lookup still gives null, a single space is returned, so
     * the result is never null.
     */
    public static String getHint() {
        if (hintText == null) {
            loadHintText();
        }
        if (hintText == null) {
            return " ";
        }
        return hintText;
    }

    public static void drawHudIcon(Graphics g, int x, int y) {
        // The icon animates on animTick; paintScreen records its y in hudHeight for tap testing.
        citySprites[47].setTime(animTick % citySprites[47].getFrameCount());
        citySprites[47].draw(g, x, y);
    }

    /**
     * Draws a number digit by digit at the frame positions of the layout sprite.
     */
    public static void drawDigits(Graphics g, AnimSprite layoutSprite, AnimSprite digitSprite,
                                  int digitOffset, int numDigits, int value, int anchorX,
                                  int anchorY, boolean showFullForm) {
        // Digits are drawn from most to least significant, and digit k (0 = units) goes at layout
        // frame digitOffset + k. Leading zeros are skipped unless showFullForm is set; the first
        // nonzero digit turns drawing on for the rest, and the units digit is always drawn.
        // Example: 42 in three digits skips the hundreds 0 and draws 4 and 2, while 1234 shows
        // 234.
        boolean flag = showFullForm;
        numDigits = numDigits - 1;
        int divisor = 1;
        // After the decrement above, divisor becomes 10 to the power numDigits - 1, e.g. 100 for
        // three digits.
        for (int i = 0; i < numDigits; i = i + 1) {
            divisor = divisor * 10;
        }
        while (numDigits >= 0) {
            SpriteBounds spritebounds = layoutSprite.getBounds(numDigits + digitOffset);
            int x = anchorX + spritebounds.x;
            int y = anchorY + spritebounds.y;
            int digit = (value / divisor) % 10;
            if (digit > 0) {
                flag = true;
            }
            if (flag || digit != 0 || numDigits == 0) {
                digitSprite.setFrame(digit);
                digitSprite.draw(g, x, y);
            }
            numDigits = numDigits - 1;
            divisor = divisor / 10;
        }
    }

    /**
     * Runs one frame of the given screen. A change of id first calls enterScreen; then the key
     * bits gathered since the last frame are acted on. The result is -1 unless a transition is
     * chosen. Setting currentScreen to -1 along with a transition makes a later return to the same
     * id rebuild its texts.
     */
    public static int updateScreen(int delta, int screenId) {
        if (screenId != currentScreen) {
            enterScreen(screenId);
        }
        int next = -1;
        if (tapTimer > 0) {
            // The tap window shrinks by the frame time and can go below zero; only a value above 0
            // is tested.
            tapTimer -= delta;
        }
        if (screenId == 41) {
            int cityCount;
            if (isCityUnlocked(6)) {
                cityCount = 7;
            }
            else {
                cityCount = 6;
            }
            if ( (pressedKeys & 0x2) != 0) {
                // The previous city wraps around: from 0 with six cities, (0 - 1 + 6) % 6 = 5.
                selectedCity = ( (selectedCity - 1) + cityCount) % cityCount;
                GameState.resetSlider(true, false);
                setSoftKeys(screenId, 0);
            }
            if ( (pressedKeys & 0x4) != 0) {
                selectedCity = (selectedCity + 1) % cityCount;
                GameState.resetSlider(false, true);
                setSoftKeys(screenId, 0);
            }
            // Info key: an unlocked city gets a stats sheet from text 163, filled with name, total
            // level, budget, gold, debt, population, unit power and stat label. A locked city gets
            // only the heading, text 160.
            if ( (pressedKeys & 0x80) != 0) {
                if (isCityUnlocked(selectedCity)) {
                    String[] lines = new String[1];
                    StringBuffer buffer = new StringBuffer().append(Platform.getText(160)).append("\\n\\n");
                    int city = selectedCity;
                    lines[0] = buffer.append(Platform.format(Platform.getText(163),
                            new String[] {
                            getCityName(city, true),
                            new StringBuffer().append(getCityTotalLevel(city)).append("").toString(),
                            new StringBuffer().append(cityBudget[city]).append("").toString(),
                            new StringBuffer().append(getGold(city)).append("").toString(),
                            new StringBuffer().append(cityDebt[city]).append("").toString(),
                            new StringBuffer().append(cityPopulation[city]).append("").toString(),
                            new StringBuffer().append(cityUnitPower[city]).append("").toString(),
                            getStatLabel(city)})).toString();
                    DialogBox.show(102, null, lines, null, 1);
                }
                else {
                    DialogBox.show(102, null, new String[] {Platform.getText(160)}, null, 2);
                }
                DialogBox.setModal(true);
            }
            // Confirm on a locked city explains the unlock rule; its literal "6" matches the total
            // level at which updateUnlockedCities opens the next city. A city at total level 9
            // shows dialog 202. Any other city becomes cityIndex and 28 is returned.
            if ( ( (pressedKeys & 0x1) != 0) || ( (pressedKeys & 0x20) != 0)) {
                if (!isCityUnlocked(selectedCity)) {
                    if (!DialogBox.visible) {
                        DialogBox.show(203, null,
                                       new String[] {
                                       Platform.format(Platform.getText(161),
                                       new String[] {
                                       "6", getCategoryName(selectedCity - 1),
                                       getCategoryName(selectedCity)})}
                                       , null, 4);
                        DialogBox.setModal(true);
                    }
                }
                else if (getCityTotalLevel(selectedCity) >= 9) {
                    if (!DialogBox.visible) {
                        DialogBox.show(202, null, new String[] {Platform.getText(162)},
                                       null, 4);
                        DialogBox.setModal(true);
                    }
                }
                else if (!DialogBox.visible) {
                    cityIndex = selectedCity;
                    next = 28;
                }
            }
            // Back closes an open dialog first, and leaves for 29 only when no dialog is open.
            if ( (pressedKeys & 0x40) != 0) {
                if (DialogBox.visible) {
                    DialogBox.visible = false;
                    setSoftKeys(41, 0);
                }
                else {
                    next = 29;
                    currentScreen = -1;
                }
            }
            // Bits are cleared every frame, so a press this screen does not handle is dropped.
            pressedKeys = 0;
            GameState.advanceTick(delta);
            GameState.advanceSliders(delta);
        }
        if (screenId == 42) {
            // Info dialog: text 177, with text 178 appended for cities 0-5.
            if ( (pressedKeys & 0x80) != 0) {
                String str5 = Platform.getText(177);
                if (cityIndex < 6) {
                    str5 += (" " + Platform.getText(178));
                }
                DialogBox.show(101, null, new String[] {str5}, null, 2);
                DialogBox.setModal(true);
            }
            // Confirm sets visited bit 1, which switches the city's picker marker from sprite 4 to
            // 3, then saves and returns 26.
            if ( ( (pressedKeys & 0x1) != 0 || (pressedKeys & 0x20) != 0) && !DialogBox.visible) {
                next = 26;
                int city = cityIndex;
                cityStateFlags[city] |= 2;
                saveGameData();
                currentScreen = -1;
            }
            if ( (pressedKeys & 0x40) != 0) {
                if (DialogBox.visible) {
                    DialogBox.visible = false;
                    setSoftKeys(42, 0);
                }
                else {
                    next = 27;
                }
            }
            // Works only while saving is disabled. The 2-key action raises the three buildings to
            // preset levels totaling 3, then 5, then 8, and the last step also unlocks the next
            // city. For example, a total of 4 becomes levels 2, 2, 1. enterScreen(42) then
            // rebuilds the texts for the new total; for city 6 the unlock does nothing because
            // setCityUnlocked ignores indices above 6.
            if (SettingsStore.disableSave && (pressedKeys & 0x8) !=
                                             0) {
                if (getCityTotalLevel(cityIndex) < 3) {
                    int city = cityIndex;
                    setCityBuilding(city, 1, 1, false);
                    setCityBuilding(city, 2, 1, false);
                    setCityBuilding(city, 3, 1, true);
                    enterScreen(42);
                }
                else if (getCityTotalLevel(cityIndex) < 5) {
                    int city = cityIndex;
                    setCityBuilding(city, 1, 2, false);
                    setCityBuilding(city, 2, 2, false);
                    setCityBuilding(city, 3, 1, true);
                    enterScreen(42);
                }
                else if (getCityTotalLevel(cityIndex) < 9) {
                    int city = cityIndex;
                    setCityUnlocked(cityIndex + 1, true);
                    setCityBuilding(city, 1, 3, false);
                    setCityBuilding(city, 2, 3, false);
                    setCityBuilding(city, 3, 2, true);
                    enterScreen(42);
                }
            }
            pressedKeys = 0;
        }
        // Confirm goes to the tally screen 44, closes the dialog and sets feature bit 1 with a
        // save.
        if (screenId == 45 && ( (pressedKeys & 0x1) != 0 || (pressedKeys & 0x20) != 0)) {
            next = 44;
            currentScreen = -1;
            DialogBox.visible = false;
            unlockFeature(1, true);
        }
        if (screenId == 44) {
            // Before 3000 ms a confirm only skips the animation; from 3000 ms on it resolves the
            // result.
            if (animTick >= 3000) {
                if ( ( (pressedKeys & 0x1) != 0) || ( (pressedKeys & 0x20) != 0)) {
                    if (!DialogBox.visible) {
                        // With no dialog open, confirm picks one of four outcomes. Goal met at
                        // total level 6 in cities 0-5 offers the next city (dialog 6, text 186 for
                        // city 5, else 185). Goal met at level 9 shows dialog 7 with text 187, or
                        // 188 once every city is at 9. Goal missed shows text 208 in dialog 15
                        // until feature bit 1048576 is set. Every other case returns 23.
                        if (Economy.getBalance(false) >= Economy.target &&
                            getCityTotalLevel(cityIndex) == 6 && cityIndex < 6) {
                            int textId;
                            if (cityIndex == 5) {
                                textId = 186;
                            }
                            else {
                                textId = 185;
                            }
                            String str6 = Platform.format(Platform.getText(textId),
                                    new String[] {getCategoryName(cityIndex), getCategoryName(cityIndex + 1),
                                    getCityName(cityIndex + 1, false), getStatLabel(cityIndex + 1)});
                            DialogBox.show(6, null, new String[] {str6}, null, 3);
                            DialogBox.setModal(true);
                        }
                        else if (Economy.getBalance(false) >= Economy.target &&
                                 getCityTotalLevel(cityIndex) == 9) {
                            String str6 = Platform.format(Platform.getText(187),
                                    new String[] {getCategoryName(cityIndex)});
                            if (allCitiesMaxed()) {
                                str6 = Platform.format(Platform.getText(188),
                                        new String[] {getCategoryName(cityIndex)});
                            }
                            DialogBox.show(7, null, new String[] {str6}, null, 3);
                            DialogBox.setModal(true);
                        }
                        else if (Economy.getBalance(false) < Economy.target &&
                                 !hasFlag(1048576)) {
                            DialogBox.show(15, null, new String[] {Platform.getText(208)}, null, 4);
                            DialogBox.setModal(true);
                        }
                        else {
                            next = 23;
                            currentScreen = -1;
                            DialogBox.visible = false;
                        }
                    }
                    else if (DialogBox.isConfirmed() &&
                             (DialogBox.result == 6 ||
                              DialogBox.result == 15 || DialogBox.result == 7)) {
                        if (DialogBox.result == 6) {
                            cityIndex = cityIndex + 1;
                        }
                        if (DialogBox.result == 15) {
                            next = 23;
                            unlockFeature(1048576, true);
                        }
                        else {
                            next = 25;
                        }
                        currentScreen = -1;
                        DialogBox.visible = false;
                    }
                }
                // Info shows text 184, the same dialog screen 45 opens with.
                if ( (pressedKeys & 0x80) != 0) {
                    DialogBox.show(104, null, new String[] {Platform.getText(184)}, null, 1);
                    DialogBox.setModal(true);
                }
                if ( (pressedKeys & 0x40) != 0) {
                    if (DialogBox.visible) {
                        DialogBox.visible = false;
                        setSoftKeys(44, animTick);
                    }
                    else {
                        next = 29;
                        currentScreen = -1;
                    }
                }
            }
            else if (animTick >= 1000 && ( ( (pressedKeys & 0x1) != 0) || ( (pressedKeys & 0x20) != 0))) {
                animTick = 3000;
                setSoftKeys(screenId, animTick + delta);
            }
            else if (animTick >= 0 && ( ( (pressedKeys & 0x1) != 0) || ( (pressedKeys & 0x20) != 0))) {
                animTick = 3000;
                setSoftKeys(screenId, animTick + delta);
            }
            // The soft keys switch exactly once, on the frame that crosses 3000 ms.
            if (animTick < 3000 && animTick + delta >= 3000) {
                setSoftKeys(screenId, animTick + delta);
            }
            pressedKeys = 0;
        }
        // animTick advances only while no dialog is open, so screen animations pause under a
        // dialog. Past 999999 it drops by 900000, e.g. 1000005 becomes 100005, which is still
        // above every threshold tested above.
        if (DialogBox.visible) {
            DialogBox.update(delta);
        }
        else {
            animTick += delta;
            if (animTick > 999999) {
                animTick -= 900000;
            }
        }
        // cycleTick keeps running even under a dialog, wrapping at 90000.
        cycleTick = (cycleTick + delta) % 90000;
        return next;
    }

    /**
     * Turns key events into bit flags for updateScreen: eventType 0 is a press, 1 a release and 3
     * a soft-key command id. Every event also restarts cycleTick, so rotating texts return to
     * their first line.
     */
    public static void handleKey(int eventType, int keyCode) {
        int action;
        cycleTick = 0;
        // An open dialog sees every event first. The direction and info bits are then withheld,
        // while the 5-key action still sets bit 0x1.
        if (DialogBox.visible) {
            DialogBox.keyEvent(keyCode, eventType);
        }
        if (eventType == 0) {
            action = Platform.getGameAction(keyCode);
            if (action == Canvas.KEY_NUM4 && !DialogBox.visible) {
                heldKeys |= 2;
                pressedKeys |= 2;
            }
            if (action == Canvas.KEY_NUM6 && !DialogBox.visible) {
                heldKeys |= 4;
                pressedKeys |= 4;
            }
            if (action == Canvas.KEY_NUM2 && !DialogBox.visible) {
                heldKeys |= 8;
                pressedKeys |= 8;
            }
            if (action == Canvas.KEY_NUM8 && !DialogBox.visible) {
                heldKeys |= 0x10;
                pressedKeys |= 0x10;
            }
            if (action == Canvas.KEY_NUM5) {
                heldKeys |= 0x1;
                pressedKeys |= 0x1;
            }
            // The info bit comes from the raw KEY_NUM0 key code, not from a game action.
            if (keyCode == Canvas.KEY_NUM0 && !DialogBox.visible) {
                pressedKeys |= 0x80;
            }
        }
        if (eventType == 1) {
            action = Platform.getGameAction(keyCode);
            // A release clears only heldKeys; pressedKeys bits wait for updateScreen. Masks such
            // as -3 are ~2, so each clears a single bit.
            if (action == Canvas.KEY_NUM4) {
                heldKeys &= -3;
            }
            if (action == Canvas.KEY_NUM6) {
                heldKeys &= -5;
            }
            if (action == Canvas.KEY_NUM2) {
                heldKeys &= -9;
            }
            if (action == Canvas.KEY_NUM8) {
                heldKeys &= -17;
            }
            if (action == Canvas.KEY_NUM5) {
                heldKeys &= -2;
            }
        }
        // Command ids 0, 1, 14, 19, 20 and 23 count as confirm; 13, 11 and Backdrop.backKey count
        // as back. This covers the soft keys setSoftKeys adds.
        if (eventType == 3) {
            if (keyCode == 0 || keyCode == 1 || keyCode == 23 ||
                keyCode == 20 || keyCode == 19 || keyCode == 14) {
                pressedKeys |= 0x20;
            }
            if (keyCode == 13 || keyCode == 11 || keyCode == Backdrop.backKey) {
                pressedKeys |= 0x40;
            }
        }
    }

    /**
     * Loads the fonts, sprites and saved city values.
     */
    public static void initialize(BitmapFont regularFont, BitmapFont smallFont, BitmapFont largeFont) {
        uiFont = regularFont;
        labelFont = smallFont;
        titleFont = largeFont;
        // Sprite lists hold one resource id per slot; the -1 entries are placeholders that keep
        // later ids at fixed indices.
        loadingSprite = new AnimSprite(ImageSource.load(262151, false));
        citySprites =
                ImageLoader.loadSprites(new int[] {
                ( -1), 327714, 327715, 327713, 327716, 327721, 327719, 327720, ( -1), ( -1), ( -1),
                327724, ( -1), ( -1), ( -1), ( -1), ( -1), ( -1), ( -1), ( -1), ( -1), ( -1), ( -1), ( -1),
                ( -1), ( -1), ( -1), ( -1), ( -1), ( -1), ( -1), ( -1), ( -1), 327725, 327726, 327727,
                327728, 327729, 327730, 327731, 327732, 327733, 327734, 327735, 327736, 524332, 327737,
                262150, 327722, 327723});
        hudSprites = ImageLoader.loadSprites(new int[] {
                                             262180, 262181,
                                             327680, 327681, 327682, 327683});
        // City flags start with only city 0 unlocked; loadGameData can later overwrite them from
        // "rmsgame".
        initCityFlags(false);
        cityBudget = new int[7];
        cityIncome = new int[7];
        cityDebt = new int[7];
        cityPopulation = new int[7];
        cityUnitPower = new int[7];
        byte[] dat0 = null;
        dat0 = Platform.readRecord("rmsvalue");
        // With no saved record, the default budgets are applied and written out.
        if (dat0 == null || dat0.length <= 0) {
            resetDefaults();
        }
        else {
            // Each value is four big-endian bytes combined with shifts of 24, 16, 8 and 0: bytes
            // 00 00 1C 20 give 28 * 256 + 32 = 7200. The five blocks are read at the offsets
            // saveCityData writes.
            int i = 0;
            int x;
            int j = 0;
            while (i < 7) {
                x = 0;
                j = 0;
                while (j < 4) {
                    x += (dat0[ (i << 2) + j] & 255) <<
                            (3 - j << 3);
                    j = j + 1;
                }
                setCityBudget(i, x, null, false);
                i = i + 1;
            }
            for (i = 0; i < 7; i = i + 1) {
                x = 0;
                for (j = 0; j < 4; j = j + 1) {
                    x += (dat0[28 + (i << 2) + j] & 255) <<
                            (3 - j << 3);
                }
                setCityDebt(i, x, false, false);
            }
            for (i = 0; i < 7; i = i + 1) {
                x = 0;
                for (j = 0; j < 4; j = j + 1) {
                    x += (dat0[56 + (i << 2) + j] & 255) <<
                            (3 - j << 3);
                }
                setCityPopulation(i, x, 0, false);
            }
            for (i = 0; i < 7; i = i + 1) {
                x = 0;
                for (j = 0; j < 4; j = j + 1) {
                    x += (dat0[84 + (i << 2) + j] & 255) <<
                            (3 - j << 3);
                }
                // Unit power is stored in its own block, so this second pass keeps the population
                // read above and fills in unit power.
                setCityPopulation(i, cityPopulation[i], x, false);
            }
            for (i = 0; i < 7; i = i + 1) {
                x = 0;
                for (j = 0; j < 4; j = j + 1) {
                    x += (dat0[112 + (i << 2) + j] & 255) <<
                            (3 - j << 3);
                }
                setCityIncome(i, x, null, false);
            }
        }
        // The stage starts at -1, or at 0 when cityIndex is 7.
        setBuildingType(-1);
    }

    public static void resetGame() {
        // Restores all progress to defaults: gold from CityData.cityDefaults, features cleared,
        // and flags reset and saved through initCityFlags(true). Economy defaults are then saved
        // and the settings store is reset.
        resetGold(false);
        featureFlags = 0;
        initCityFlags(true);
        resetDefaults();
        SettingsStore.reset();
    }

    public static boolean drawLoadProgress(Graphics graphics, int progress, boolean drawFully) {
        // Returns true at once when no loading sprite exists; otherwise it returns false. The
        // panel is repainted only when the clamped percentage changes, so a first call with 0
        // draws nothing, because lastLoadProgress starts at 0.
        if (loadingSprite == null) {
            return true;
        }
        if (loadingText == null) {
            loadSplashText();
        }
        int screenWidth = Platform.getWidth();
        int screenHeight = Platform.getHeight();
        int clampedProgress = Math.max(0, Math.min(100, progress));
        if (clampedProgress != lastLoadProgress) {
            lastLoadProgress = clampedProgress;
            Backdrop.paintBackdrop(graphics);
            loadingSprite.setFrame(0);
            loadingSprite.draw(graphics, screenWidth / 2, screenHeight / 2);
            SpriteBounds labelBounds = loadingSprite.getBounds(0);
            BitmapFont font = SettingsStore.regularFont;
            int textX = screenWidth / 2 + labelBounds.x + (labelBounds.width / 2);
            int textY = screenHeight / 2 + labelBounds.y + (labelBounds.h - font.getHeight()) / 2;
            font.drawString(graphics, loadingText, textX, textY, 17);
            SpriteBounds fillBounds = loadingSprite.getBounds(1);
            // The bar fills upward from the bottom of frame 1's box. Progress 40 in a 50-pixel box
            // reveals the lowest 20 pixels by clipping the second draw.
            int fillHeight = (clampedProgress * fillBounds.h) / 100;
            int fillX = 0;
            int fillY = screenHeight / 2 + fillBounds.y + fillBounds.h - fillHeight;
            graphics.setClip(fillX, fillY, screenWidth, fillHeight);
            loadingSprite.setFrame(1);
            loadingSprite.draw(graphics, screenWidth / 2, screenHeight / 2);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        return false;
    }

    public static void loadSplashText() {
        loadingText = Platform.getText(47);
    }

    /**
     * Builds the texts and state for a screen change, then resets keys, animTick and soft keys. It
     * also nulls hudPressBounds so paintScreen rebuilds the tap anchors.
     */
    private static void enterScreen(int screenId) {
        if (screenId == 41) {
            // Unlocks are refreshed from current levels before the names are wrapped, so locked
            // cities get the placeholder name.
            updateUnlockedCities();
            menuText = new String[14][];
            for (int i = 0; i < 7; i = i + 1) {
                menuText[i] = MenuScreen.wrapText(getCityName(i, true), uiFont, GameState.readPanelWidth());
                menuText[i + 7] = MenuScreen.wrapText(getCategoryName(i), uiFont, GameState.getWrapWidth());
            }
            titleText = MenuScreen.wrapText(Platform.getText(
                    142), uiFont, GameState.getWrapWidth());
            // Selection starts on the current city when it is 0-6; otherwise, as for free-play 7,
            // it starts on the least built unlocked city.
            if (cityIndex >= 0 && cityIndex < 7) {
                selectedCity = cityIndex;
            }
            else {
                cityIndex = findLeastBuiltCity();
                selectedCity = cityIndex;
            }
        }
        if (screenId == 42) {
            menuText = new String[7][1];
            titleText = MenuScreen.wrapText(getCityName(cityIndex, false), uiFont, GameState.getWrapWidth());
            // Below total level 9, the building to work on is total % 3 + 1, cycling 1, 2, 3: a
            // total of 4 gives 4 % 3 = 1, so building 2 with caption 172. At level 9 the previous
            // buildingType stays.
            if (getCityTotalLevel(cityIndex) < 9) {
                if ( (getCityTotalLevel(cityIndex) % 3) == 0) {
                    setBuildingType(1);
                    menuText[0][0] = Platform.getText(171);
                }
                else if ( (getCityTotalLevel(cityIndex) % 3) == 1) {
                    setBuildingType(2);
                    menuText[0][0] = Platform.getText(172);
                }
                else if ( (getCityTotalLevel(cityIndex) % 3) ==
                          2) {
                    setBuildingType(3);
                    menuText[0][0] = Platform.getText(173);
                }
            }
            selectedCity = buildingType;
            int city = cityIndex;
            int type = buildingType;
            // The cost caption uses entry 2 of the CityData row for this city, building and
            // current level. It uses text 174, 175 or 176 depending on the building and is wrapped
            // to the width of layout box 2.
            int level = getBuildingLevel(cityIndex, buildingType);
            String costText;
            if (type == 1) {
                costText = Platform.format(Platform.getText(
                        174), new String[] {
                        new StringBuffer().append(CityData.cityLevels[city][type]
                        [level][2]).append("").toString()});
            }
            else if (type == 2) {
                costText = Platform.format(Platform.getText(
                        175), new String[] {
                        new StringBuffer().append(CityData.cityLevels[city][type]
                        [level][2]).append("").toString()});
            }
            else {
                costText = Platform.format(Platform.getText(
                        176), new String[] {
                        new StringBuffer().append(CityData.cityLevels[city][type]
                        [level][2]).append("").toString()});
            }
            menuText[1] = MenuScreen.wrapText(costText, labelFont, citySprites[33].getBounds(2).width);
        }
        // Tally captions: row 0 is the label, rows 1 and 2 are the success and failure texts, and
        // row 3 is shown while counting.
        if (screenId == 44) {
            titleText = MenuScreen.wrapText(Platform.getText(
                    183), uiFont, GameState.getWrapWidth());
            menuText = new String[4][1];
            menuText[0][0] = Platform.getText(182);
            menuText[1][0] = Platform.getText(179);
            menuText[2][0] = Platform.getText(180);
            menuText[3][0] = Platform.getText(181);
        }
        pressedKeys = 0;
        heldKeys = 0;
        animTick = 0;
        currentScreen = screenId;
        setSoftKeys(screenId, animTick);
        // Screen 45 opens its dialog after setSoftKeys, because setSoftKeys closes any dialog that
        // is already open.
        if (screenId == 45) {
            DialogBox.show(104, null, new String[] {Platform.getText(184)}, null, 1);
            DialogBox.setModal(true);
        }
        GameState.setSlidersDone();
        hudPressBounds = null;
    }

    public static int getCampaign() {
        return cityIndex;
    }

    /**
     * False for city 0 and for the free-play index 7; true for every other value.
     */
    public static boolean isPlayable() {
        if (cityIndex != 7 &&
            cityIndex != 0) {
            return true;
        }
        return false;
    }

    public static void setCampaign(int cityIndex) {
        CityManager.cityIndex = cityIndex;
    }

    /**
     * Starts from city 0 and keeps the first unlocked city with a strictly lower total, so ties go
     * to the lower index: totals 5, 3, 3 pick city 1.
     */
    public static int findLeastBuiltCity() {
        int i = 1;
        int result = 0;
        while (i <= 6) {
            if (isCityUnlocked(i) && getCityTotalLevel(i) <
                getCityTotalLevel(result)) {
                result = i;
            }
            i = i + 1;
        }
        return result;
    }

    public static int getStage() {
        return buildingType;
    }

    public static void setBuildingType(int buildingType) {
        // cityIndex 7 always gets stage 0, so the campaign must be set before the stage.
        if (cityIndex == 7) {
            buildingType = 0;
        }
        CityManager.buildingType = buildingType;
    }

    private static void setSoftKeys(int screenId, int time) {
        // With a dialog open this closes it and leaves the soft keys as they are.
        if (DialogBox.visible) {
            DialogBox.close();
            return;
        }
        // The command ids added here are ones handleKey maps to confirm (0, 1, 14, 19) or to back
        // (13, backKey).
        Platform.clearSoftKeys();
        if (screenId == 41) {
            Platform.addSoftKey(0, 0);
            Platform.addSoftKey(13, 0);
        }
        if (screenId == 42) {
            Platform.addSoftKey(19, 0);
            Platform.addSoftKey(Backdrop.backKey, 0);
        }
        if (screenId == 45) {
            Platform.addSoftKey(1, 0);
        }
        if (screenId == 43) {
            Platform.addSoftKey(13, 0);
            Platform.addSoftKey(1, 0);
        }
        // Screen 44 offers only command 14, which skips the tally, until the time reaches 3000 ms.
        if (screenId == 44) {
            if (time >= 3000) {
                Platform.addSoftKey(13, 0);
                Platform.addSoftKey(1, 0);
            }
            else {
                Platform.addSoftKey(14, 0);
            }
        }
    }

    /**
     * A negative index means the current city. When flag is set, a locked city gets placeholder
     * text 159. Indices 0-5 map to texts 151-156, and every other index to 157.
     */
    public static String getCityName(int i, boolean flag) {
        if (i < 0) {
            i = cityIndex;
        }
        if (!isCityUnlocked(i) && flag) {
            return Platform.getText(159);
        }
        if (i == 0) {
            return Platform.getText(151);
        }
        if (i == 1) {
            return Platform.getText(152);
        }
        if (i == 2) {
            return Platform.getText(153);
        }
        if (i == 3) {
            return Platform.getText(154);
        }
        if (i == 4) {
            return Platform.getText(155);
        }
        if (i == 5) {
            return Platform.getText(156);
        }
        return Platform.getText(157);
    }

    /**
     * Same fallback as getCityName but with no lock check: 0-5 give texts 143-148, and anything
     * else gives 149.
     */
    private static String getCategoryName(int i) {
        if (i < 0) {
            i = cityIndex;
        }
        if (i == 0) {
            return Platform.getText(143);
        }
        if (i == 1) {
            return Platform.getText(144);
        }
        if (i == 2) {
            return Platform.getText(145);
        }
        if (i == 3) {
            return Platform.getText(146);
        }
        if (i == 4) {
            return Platform.getText(147);
        }
        if (i == 5) {
            return Platform.getText(148);
        }
        return Platform.getText(149);
    }

    /**
     * Same pattern: texts 164-169 for 0-5, and 170 otherwise.
     */
    private static String getStatLabel(int i) {
        if (i < 0) {
            i = cityIndex;
        }
        if (i == 0) {
            return Platform.getText(164);
        }
        if (i == 1) {
            return Platform.getText(165);
        }
        if (i == 2) {
            return Platform.getText(166);
        }
        if (i == 3) {
            return Platform.getText(167);
        }
        if (i == 4) {
            return Platform.getText(168);
        }
        if (i == 5) {
            return Platform.getText(169);
        }
        return Platform.getText(170);
    }

    public static int getGold(int city) {
        // An out-of-range index falls back to the current city, and to 0 if that is out of range
        // too.
        if ( (city >= 0) && (city < 7)) {
            return playerGold[city];
        }
        else if ( (cityIndex >= 0) &&
                (cityIndex < 7)) {
            return playerGold[cityIndex];
        }
        return 0;
    }

    public static void spendGold(int amount) {
        // spendGold and earnGold change only memory for the current city; saveGameData is what
        // writes gold.
        int city = cityIndex;
        playerGold[city] = playerGold[city] - amount;
    }

    public static void earnGold(int amount) {
        int city = cityIndex;
        playerGold[city] = playerGold[city] + amount;
    }

    public static void setGold(int amount, int city) {
        // Allocates the array on first use; loadGameData and resetGold both go through here.
        if (playerGold == null) {
            playerGold = new int[7];
        }
        if ( (city >= 0) && (city < 7)) {
            playerGold[city] = amount;
        }
        else if ( (cityIndex >= 0) &&
                (cityIndex < 7)) {
            playerGold[cityIndex] = amount;
        }
    }

    public static int getDifficulty() {
        return difficulty;
    }

    public static void setDifficulty(int difficulty) {
        CityManager.difficulty = difficulty;
    }

    private static void initCityFlags(boolean isFirstInit) {
        // Replaces all city flags with zeros, unlocks city 0, and saves when isFirstInit is set.
        cityStateFlags = new int[7];
        setCityUnlocked(0, true);
        if (isFirstInit) {
            saveGameData();
        }
    }

    public static void updateUnlockedCities() {
        // City i + 1 is unlocked while city i has total level 6 or more, and locked again below
        // that; disabled saving unlocks them all. Each city's unlock depends only on the city
        // before it.
        setCityUnlocked(0, true);
        int i = 0;
        while (i < 6) {
            setCityUnlocked(i + 1, getCityTotalLevel(i) >= 6 | SettingsStore.disableSave);
            i = i + 1;
        }
    }

    private static void setCityUnlocked(int cityIndex, boolean unlocked) {
        // Indices above 6 are ignored; -2 clears only bit 0.
        if (cityIndex <= 6) {
            if (unlocked) {
                cityStateFlags[cityIndex] |= 1;
            }
            else {
                cityStateFlags[cityIndex] &= -2;
            }
        }
    }

    public static boolean isCityUnlocked(int cityIndex) {
        // Any index of 7 or more counts as locked.
        if (cityIndex < 7) {
            if ( (cityStateFlags[cityIndex] & 1) != 0) {
                return true;
            }
            return false;
        }
        else {
            return false;
        }
    }

    private static boolean isCityVisited(int cityIndex) {
        if ( (cityStateFlags[cityIndex] & 2) != 0) {
            return true;
        }
        return false;
    }

    public static void setCityBuilding(int cityIndex, int buildingIndex, int buildingType,
                                       boolean saveImmediately) {
        // Writes the two-bit level of building 1-3 into bits 2n and 2n+1; the third parameter is
        // that level, 0-3. Building 2 gives mask 16: level 1 sets 16, level 2 sets 32 and level 3
        // sets both. Index 0 is ignored.
        if (buildingIndex == 0) {
            return;
        }
        int mask = 1 * (1 << (buildingIndex << 1));
        // Both bits are cleared first so that a lower level can replace a higher one.
        cityStateFlags[cityIndex] &= -1 - mask;
        cityStateFlags[cityIndex] &= -1 - (mask << 1);
        if (buildingType == 1 || buildingType == 3) {
            cityStateFlags[cityIndex] |= mask;
        }
        if (buildingType == 2 || buildingType == 3) {
            cityStateFlags[cityIndex] |= (mask << 1);
        }
        if (saveImmediately) {
            saveGameData();
        }
    }

    public static int getBuildingLevel(int cityIndex, int buildingIndex) {
        // Reverses setCityBuilding: the low bit adds 1 and the high bit adds 2. Building 0 is
        // derived as a third of the total level capped at 2, e.g. total 7 gives 2.
        if (cityIndex >= 7) {
            return 0;
        }
        if (buildingIndex == 0) {
            return Math.min(2, getCityTotalLevel(cityIndex) / 3);
        }
        int mask = 1 * (1 << (buildingIndex << 1));
        int level = 0;
        if ( (cityStateFlags[cityIndex] & mask) != 0) {
            level++;
        }
        if ( (cityStateFlags[cityIndex] & (mask << 1)) != 0) {
            level += 2;
        }
        return level;
    }

    public static int getCityTotalLevel(int cityIndex) {
        // Sum of the three building levels, 0-9. It controls unlocking at 6, completion at 9 and
        // the building order on screen 42.
        if (cityIndex >= 7) {
            return 0;
        }
        return getBuildingLevel(cityIndex, 1) + getBuildingLevel(cityIndex, 2) + getBuildingLevel(cityIndex, 3);
    }

    private static boolean allCitiesMaxed() {
        // True only when all seven cities are at total level 9.
        boolean flag = true;
        for (int i = 0; i < 7; i = i + 1) {
            if (getCityTotalLevel(i) < 9) {
                flag = false;
            }
        }
        return flag;
    }

    private static void resetDefaults() {
        // Default budget per city, every other economy value zero, then written out.
        cityBudget = new int[7];
        setCityBudget(0, 7200, null, false);
        setCityBudget(1, 7200, null, false);
        setCityBudget(2, 10400, null, false);
        setCityBudget(3, 7200, null, false);
        setCityBudget(4, 4800, null, false);
        setCityBudget(5, 0, null, false);
        setCityBudget(6, 5600, null, false);
        cityIncome = new int[7];
        cityDebt = new int[7];
        cityPopulation = new int[7];
        cityUnitPower = new int[7];
        saveCityData();
    }

    private static void saveCityData() {
        // Nothing is written while saving is disabled; initialize reads this record back at the
        // same offsets.
        if (SettingsStore.disableSave) {
            return;
        }
        // Five blocks of seven 4-byte big-endian values: budget at 0, debt at 28, population at
        // 56, unit power at 84, income at 112, 140 bytes in all.
        byte[] dat0 = new byte[140];
        int i = 0;
        while (i < 7) {
            dat0[i << 2] = (byte) ( (cityBudget[i] >> 24) & 128);
            dat0[ (i << 2) + 1] = (byte) (cityBudget[i] >> 16);
            dat0[ (i << 2) + 2] = (byte) (cityBudget[i] >> 8);
            dat0[ (i << 2) + 3] = (byte) cityBudget[i];
            i = i + 1;
        }
        for (i = 0; i < 7; i = i + 1) {
            dat0[28 + (i << 2)] = (byte) ( (cityDebt[i] >> 24) & 128);
            dat0[28 + (i << 2) + 1] = (byte) (cityDebt[i] >>
                                              16);
            dat0[28 + (i << 2) + 2] = (byte) (cityDebt[i] >> 8);
            dat0[28 + (i << 2) + 3] = (byte) cityDebt[i];
        }
        for (i = 0; i < 7; i = i + 1) {
            dat0[56 + (i << 2)] = (byte) ( (cityPopulation[i] >> 24) & 128);
            dat0[56 + (i << 2) + 1] = (byte) (cityPopulation[i] >> 16);
            dat0[56 + (i << 2) + 2] = (byte) (cityPopulation[i] >> 8);
            dat0[56 + (i << 2) + 3] = (byte) cityPopulation[i];
        }
        for (i = 0; i < 7; i = i + 1) {
            dat0[84 + (i << 2)] = (byte) ( (cityUnitPower[i] >> 24) & 128);
            dat0[84 + (i << 2) + 1] = (byte) (cityUnitPower[i] >> 16);
            dat0[84 + (i << 2) + 2] = (byte) (cityUnitPower[i] >> 8);
            dat0[84 + (i << 2) + 3] = (byte) cityUnitPower[i];
        }
        for (i = 0; i < 7; i = i + 1) {
            dat0[112 + (i << 2)] = (byte) ( (getCityIncome(i) >> 24) & 128);
            dat0[112 + (i << 2) + 1] = (byte) (getCityIncome(i) >> 16);
            dat0[112 + (i << 2) + 2] = (byte) (getCityIncome(i) >> 8);
            dat0[112 + (i << 2) + 3] = (byte) getCityIncome(i);
        }
        Platform.writeRecord("rmsvalue", dat0, 0);
    }

    public static void setCityIncome(int cityIndex, int baseIncome, CityEffect[] effects, boolean recalculate) {
        // With an effects array, income is recomputed as the sum of CityEffect.getIncome over the
        // active non-null effects, and baseIncome is ignored. Without one, baseIncome is stored as
        // given. Income is not written out here.
        if (cityIndex >= 7) {
            return;
        }
        if (effects != null) {
            baseIncome = 0;
            for (int i = 0; i < effects.length; i = i + 1) {
                CityEffect effect = effects[i];
                if (effect != null && effect.isActive()) {
                    baseIncome += CityEffect.getIncome(effect.getType());
                }
            }
        }
        cityIncome[cityIndex] = baseIncome;
    }

    public static void setCityBudget(int cityIndex, int budget, CityEffect[] effects, boolean recalculate) {
        // Same recompute rule, summing getBudgetBonus by type and level and skipping type 5. The
        // record is saved when recalculate is set. Only index 7 is rejected.
        if (cityIndex == 7) {
            return;
        }
        if (effects != null) {
            budget = 0;
            for (int i = 0; i < effects.length; i = i + 1) {
                CityEffect effect = effects[i];
                if (effect != null && effect.isActive() && effect.getType() != 5) {
                    budget += CityEffect.getBudgetBonus(effect.getType(), effect.getLevel());
                }
            }
        }
        cityBudget[cityIndex] = budget;
        if (recalculate) {
            saveCityData();
        }
    }

    public static void setCityDebt(int cityIndex, int debit, boolean accumulate, boolean recalculate) {
        // Adds debit when accumulate is set, otherwise replaces the value; the record is written
        // when recalculate is set.
        if (accumulate) {
            cityDebt[cityIndex] += debit;
        }
        else {
            cityDebt[cityIndex] = debit;
        }
        if (recalculate) {
            saveCityData();
        }
    }

    public static void setCityPopulation(int cityIndex, int population, int unitPower, boolean accumulate) {
        // Population and unit power always change together, either added or replaced; nothing is
        // saved here.
        if (accumulate) {
            cityPopulation[cityIndex] += population;
            cityUnitPower[cityIndex] += unitPower;
        }
        else {
            cityPopulation[cityIndex] = population;
            cityUnitPower[cityIndex] = unitPower;
        }
    }

    public static int getCityIncome(int cityIndex) {
        if (cityIndex >= 7) {
            return 0;
        }
        return cityIncome[cityIndex];
    }

    public static void saveGameData() {
        // Writes "rmsgame": for each city, four big-endian bytes of gold then the flag byte,
        // followed by featureFlags in bytes 35-38, 39 bytes in all. One byte holds flag bits 0-7,
        // enough for unlock, visited and three two-bit levels. Nothing is written while
        // Backdrop.isLocked() or while saving is disabled.
        if (Backdrop.isLocked()) {
            return;
        }
        if (SettingsStore.disableSave) {
            return;
        }
        byte[] dat0 = new byte[39];
        for (int i = 0; i < 7; i = i + 1) {
            dat0[i * 5] = (byte) (getGold(i) >> 24);
            dat0[i * 5 + 1] = (byte) (getGold(i) >> 16);
            dat0[i * 5 + 2] = (byte) (getGold(i) >> 8);
            dat0[i * 5 + 3] = (byte) getGold(i);
            dat0[i * 5 + 4] = (byte) cityStateFlags[i];
        }
        dat0[35] = (byte) (featureFlags >> 24);
        dat0[36] = (byte) (featureFlags >> 16);
        dat0[37] = (byte) (featureFlags >> 8);
        dat0[38] = (byte) featureFlags;
        Platform.writeRecord("rmsgame", dat0, 0);
    }

    public static boolean hasFlag(int featureBit) {
        // A set bit always counts. An unset bit counts as set only when cityIndex is 7 and the bit
        // is not 1, 256 or 2048. So in free play hasFlag(1048576) is true, and screen 44 skips its
        // one-time notice.
        if ( (featureFlags & featureBit) == 0 &&
            (cityIndex != 7 || featureBit == 256 ||
             featureBit == 2048 || featureBit == 1)) {
            return false;
        }
        return true;
    }

    public static void unlockFeature(int featureBit, boolean persist) {
        // Bits are only ever added; persist writes them together with the gold and flags.
        featureFlags |= featureBit;
        if (persist) {
            saveGameData();
        }
    }

    public static void loadGameData() {
        // Reads the record written by saveGameData. Without a record, gold returns to defaults
        // while flags and features keep their current values. cityStateFlags must already exist,
        // so initialize has to run first.
        byte[] dat0 = null;
        dat0 = Platform.readRecord("rmsgame");
        if (dat0 == null || dat0.length <= 0) {
            resetGold(false);
        }
        else {
            for (int i = 0; i < 7; i = i + 1) {
                int x = 0;
                for (int j = 0; j < 4; j = j + 1) {
                    x += (dat0[i * 5 + j] & 255) << (3 - j << 3);
                }
                setGold(x, i);
                cityStateFlags[i] = dat0[i * 5 + 4] & 255;
            }
            // featureFlags is rebuilt from the four bytes, most significant first.
            featureFlags = 0;
            for (int i = 0; i < 4; i = i + 1) {
                featureFlags += (dat0[i + 35] & 255) <<
                                (3 - i << 3);
            }
        }
    }

    private static void resetGold(boolean unused) {
        int i = 0;
        while (i < 7) {
            // Each city's gold comes from its CityData.cityDefaults entry.
            setGold(CityData.cityDefaults[i], i);
            i = i + 1;
        }
    }

    public static void initHudLayout() {
        // Entries 2 and 3 start from a point a tenth of the screen in from the bottom-right
        // corner, shifted by the center offset of frame 0's first box. On a 240x320 screen that
        // point is 216, 288 before the shift.
        hudWidth = new int[4];
        hudWidth[0] = Platform.getWidth() / 10;
        hudWidth[1] = Platform.getHeight() / 10;
        hudSprites[0].setFrame(0);
        SpriteBounds spritebounds = hudSprites[0].getBounds(0);
        hudWidth[2] = ( (Platform.getWidth() - hudWidth[0]) + (spritebounds.x + (spritebounds.width / 2)));
        hudWidth[3] = ( (Platform.getHeight() - hudWidth[1]) + (spritebounds.y + (spritebounds.h / 2)));
    }

    public static int[] getHudOffsets() {
        return hudWidth;
    }

    public static void drawHudSprite(Graphics g, int spriteIndex, int baseValue) {
        // Slides a HUD sprite in from the right edge over the first 500 units of baseValue. At 250
        // it is drawn half its width further right; at 500 or more it sits at the corner with
        // sprite 5 drawn over it. The frame is baseValue modulo the frame count.
        hudSprites[spriteIndex].setTime(baseValue % hudSprites[spriteIndex].getFrameCount());
        int x = Platform.getWidth();
        if (baseValue < 500) {
            x += hudSprites[spriteIndex]
                    .getWidth() -
                    ( (hudSprites[spriteIndex].getWidth() * baseValue) / 500);
        }
        hudSprites[spriteIndex].draw(g, x, Platform.getHeight());
        if (baseValue >= 500) {
            hudSprites[5].draw(g, x, Platform.getHeight());
        }
    }

    public static void handlePointer(int screenId, int pointerX, int pointerY, int args) {
        // An open dialog takes every tap. On screen 41 a press is tested against the city squares,
        // then the two arrows, using anchors paintScreen packed as x + y * width; every screen
        // then checks the HUD icon box. Screen 41 ignores taps until its first paint rebuilds
        // hudPressBounds.
        if (DialogBox.visible) {
            DialogBox.pointerEvent(pointerX, pointerY, args);
            return;
        }
        int screenWidth = Platform.getWidth();
        if (screenId == 41) {
            if (hudPressBounds == null) {
                return;
            }
            if (args == 0) {
                int cityCount;
                int anchorX;
                int anchorY;
                int halfWidth;
                int halfHeight;
                if (isCityUnlocked(6)) {
                    cityCount = 7;
                }
                else {
                    cityCount = 6;
                }
                System.out.println(new StringBuffer().append("Pointer Pressed x = ").append(pointerX)
                        .append(" y = ").append(pointerY).toString());
                // All seven slots are tested; slot 6 keeps its far-off value until city 6 is
                // drawn. Each square has side hudPressBounds[9].
                for (int city = 0; city < 7; city = city + 1) {
                    anchorX = hudPressBounds[city] % screenWidth;
                    anchorY = hudPressBounds[city] / screenWidth;
                    halfWidth = hudPressBounds[9] / 2;
                    halfHeight = halfWidth;
                    System.out.println(new StringBuffer().append("City").append(city)
                            .append(" x = ").append(anchorX).append(" y = ").append(anchorY)
                            .append(" w= ").append(halfWidth).append(" -> ")
                            .append(hudPressBounds[city]).toString());
                    if (pointerX >= (anchorX - halfWidth) &&
                        pointerX <= (anchorX + halfWidth) &&
                        pointerY >=
                        (anchorY - halfHeight) &&
                        pointerY <= (anchorY + halfHeight)) {
                        // A hit on any city square raises the confirm bit, which updateScreen
                        // applies to the currently selected city.
                        if (!isCityUnlocked(selectedCity)) {
                            pressedKeys |= 32;
                            return;
                        }
                        if (selectedCity == city && tapTimer > 0 || isCityUnlocked(selectedCity)) {
                            tapTimer = 0;
                            pressedKeys |= 32;
                            return;
                        }
                        selectedCity = city;
                        setSoftKeys(screenId, 0);
                        tapTimer = 1000;
                        return;
                    }
                }
                // A hit on the left arrow steps back like the previous-city key, with the same
                // slider reset.
                anchorX = hudPressBounds[7] % screenWidth;
                anchorY = hudPressBounds[7] / screenWidth;
                halfWidth = hudPressBounds[10] / 2;
                halfHeight = halfWidth;
                if (pointerX >= (anchorX - halfWidth) &&
                    pointerX <= (anchorX + halfWidth) &&
                    pointerY >=
                    (anchorY - halfHeight) &&
                    pointerY <= (anchorY + halfHeight)) {
                    selectedCity = ( (selectedCity - 1) + cityCount) % cityCount;
                    GameState.resetSlider(true, false);
                    setSoftKeys(screenId, 0);
                    return;
                }
                anchorX = hudPressBounds[8] % screenWidth;
                anchorY = hudPressBounds[8] / screenWidth;
                halfWidth = hudPressBounds[10] / 2;
                halfHeight = halfWidth;
                if (pointerX >= (anchorX - halfWidth) &&
                    pointerX <= (anchorX + halfWidth) && pointerY >= (anchorY - halfHeight) &&
                    pointerY <= (anchorY + halfHeight)) {
                    selectedCity = (selectedCity + 1) % cityCount;
                    GameState.resetSlider(false, true);
                    setSoftKeys(screenId, 0);
                    return;
                }
            }
        }
        // The HUD icon box is a strip of width getHudWidth at the right edge, running from
        // hudHeight down by the same distance; a press there raises the info bit. A screen 41
        // press that hit a city or an arrow has already returned.
        if ( (args == 0) && (pointerX > (screenWidth - getHudWidth())) && (pointerY >= hudHeight) &&
            (pointerY <= (hudHeight + getHudWidth())) &&
            !DialogBox.visible) {
            pressedKeys |= 128;
        }
    }

    public static int getHudWidth() {
        // Larger side of the HUD icon, or a sixteenth of the screen width when that sprite is
        // absent; cached after the first nonzero result.
        if (hudSlotWidth == 0) {
            if (citySprites[47] != null) {
                hudSlotWidth = Math.max(citySprites[47].getWidth(), citySprites[47].
                                        getHeight());
            }
            else {
                hudSlotWidth = Platform.getWidth() >> 4;
            }
        }
        return hudSlotWidth;
    }

    public static void selectCity(int city) {
        chosenCity = city;
    }

    public static int getSelectedCity() {
        return chosenCity;
    }

    public static int[][] getStageConfig(int campaign, int stage) {
        // Row of CityData.cityLevels for that campaign and stage, indexed by level, as enterScreen
        // reads it for the cost text.
        return CityData.cityLevels[campaign][stage];
    }

    public static void startStage(int stage, int campaign) {
        // The campaign is set first because setBuildingType reads cityIndex to force stage 0 on
        // the free-play map.
        setCampaign(campaign);
        setBuildingType(stage);
    }

    // the city-name banner after a stage loads: the in-game message line shows it
    public static void showTitle(String title) {
        GameState.showMessage(title);
    }

    public static void reloadTexts() {
        // Re-reads both cached texts so later draws use fresh lookups.
        loadHintText();
        loadSplashText();
    }

    public static void reloadFonts() {
        // Takes the fonts SettingsStore currently holds, replacing those passed to initialize.
        uiFont = SettingsStore.regularFont;
        labelFont = SettingsStore.smallFont;
        titleFont = SettingsStore.largeFont;
    }
}
