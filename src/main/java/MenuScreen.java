/*
 * Shows a title over a stack of items laid out from texts, icons and choice values. setup
 * allocates the per-item arrays; the addItem, setChoiceItem and setIconItem calls fill them, so
 * setup must come first. layout, run through setBounds or directly, wraps the texts and fills
 * itemRects and the scroll limits, and paint and the input handlers read those, so layout must run
 * before either. paint records where the content area landed, and pointerEvent hit-tests against
 * that, so a tap is only placed correctly after a paint. keyEvent and pointerEvent store at most
 * one action in pending; handleInput returns it once and clears it, and show also clears it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu or text page: a title, then items one under the other. Column 0 items are entries: they
 * can be selected (up/down) and chosen (fire or tap), and are centred; column 1 items are text,
 * left aligned, and cannot be selected. A choice item shows values[item] of its choices, and
 * left/right change it. The content scrolls when it is taller than the bounds. A chosen item or a
 * soft command is kept until handleInput returns it.
 */
public final class MenuScreen {
    /**
     * Margin inside the border on each side, and the gap under the title; layout and paint both
     * use it, so they must agree.
     */
    private static final int PAD = 4;

    public int selectedIndex = -1;
    // soft commands of the left and right soft key, -1 for none
    public int[] actions = {-1, -1};
    public int itemCount;
    /**
     * For a choice item, the index of the shown choice; for an icon item, the still frame set by
     * setIconItem.
     */
    public int[] values;
    /**
     * A value of 1 makes choose skip the item, so tapping it or pressing fire queues nothing.
     */
    public int[] locked;
    // per-frame ms of an item's animated icons, may be null
    public int[][] timings;
    public Image[][] icons;
    public AnimSprite[] iconSprites;
    public AnimSprite[] valueSprites;
    // width kept for the value of a choice item
    public int[] valueWidths;
    // the style set by setStyle: 4 and 5 are popups with a border
    public int style;
    public boolean hasTitleSprite;
    public AnimSprite titleSprite;

    // filled by layout: x, y, w, h of each item, relative to the content area
    public int[] itemRects;
    public int layoutType;
    public boolean hideTitle;
    public int titleWidth;
    public int titlePadding;
    public int totalWidth;
    public int availableWidth;
    public boolean hasBorder;
    public int borderWidth;
    public int visibleHeight;
    public int maxHeight;
    public int totalHeight;
    public int rowHeight;
    public int iconHeight;

    private String title;
    private Image titleImage;
    private int titleHeight;
    private String[] texts;
    private String[][] lines;
    // -1 for an item that was never set
    private int[] columns;
    private int[] commands;
    private String[][] choices;
    private Image[][] valueIcons;
    private int flags;
    private int[] pending;
    private int time;
    private int scroll;
    private int x;
    private int y;
    private int width;
    private int height;
    private int viewHeight;
    // where the last paint put the content area, for pointer events
    private int contentX;
    private int contentY;

    /** type is layoutType: 0 a list, 1 a page. */
    public void setup(int type, int count, int style) {
        layoutType = type;
        itemCount = count;
        texts = new String[count];
        lines = new String[count][];
        columns = new int[count];
        commands = new int[count];
        choices = new String[count][];
        valueIcons = new Image[count][];
        values = new int[count];
        locked = new int[count];
        valueWidths = new int[count];
        icons = new Image[count][];
        iconSprites = new AnimSprite[count];
        valueSprites = new AnimSprite[count];
        // Four ints per item, starting at item * 4.
        itemRects = new int[count << 2];
        for (int i = 0; i < count; i++) {
            // Unset items keep -1, so layout gives them no height and paint skips them.
            columns[i] = -1;
        }
        // Reset so that the first column 0 item added becomes the selection.
        selectedIndex = -1;
    }

    public void setTitle(String text, Image image, int style) {
        title = text;
        titleImage = image;
    }

    public void addItem(int item, int column, String text, Image[] images, int command) {
        texts[item] = text;
        columns[item] = column;
        commands[item] = command;
        icons[item] = images;
        // Only the first entry added gets selected; text items (column 1) never do.
        if (selectedIndex < 0 && column == 0) {
            selectedIndex = item;
        }
    }

    public void addItem(int item, int column, String text, AnimSprite sprite, int command) {
        addItem(item, column, text, (Image[]) null, command);
        iconSprites[item] = sprite;
    }

    public void setChoiceItem(int item, String text, Image[] icons, String[] choices, Image[] valueIcons, int command) {
        addItem(item, 0, text, icons, command);
        this.choices[item] = choices;
        this.valueIcons[item] = valueIcons;
        for (int i = 0; i < choiceCount(item); i++) {
            // valueWidths is the widest choice text in the small font, or the widest value icon
            // when there are no choice texts.
            int w = choices != null ? SettingsStore.smallFont.stringWidth(choices[i])
                    : valueIcons[i].getWidth();
            valueWidths[item] = Math.max(valueWidths[item], w);
        }
    }

    /** An item in the given column whose still icon is icons[frame]. */
    public void setIconItem(int item, String text, Image[] icons, int column, int frame, int command) {
        addItem(item, column, text, icons, command);
        values[item] = frame;
    }

    public void setStyle(int style) {
        this.style = style;
        // The border is 2 px per side; it affects measuring only at the next layout.
        hasBorder = style == 4 || style == 5;
        borderWidth = hasBorder ? 2 : 0;
    }

    public void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        // measureOnly is false, so w x h becomes the painted size and the view height.
        layout(w, h, false);
    }

    public void addFlag(int flag) {
        flags |= flag;
    }

    /**
     * Measures the menu for a w x h box and wraps the texts to it. Unless measureOnly, the box
     * becomes the menu's size.
     */
    public void layout(int w, int h, boolean measureOnly) {
        BitmapFont font = SettingsStore.smallFont;
        int border = hasBorder ? borderWidth : 0;
        // For w = 240 and a 2 px border, totalWidth is 236 and availableWidth is 228.
        totalWidth = w - 2 * border;
        availableWidth = totalWidth - 2 * PAD;
        hideTitle = title == null && titleImage == null && titleSprite == null;
        titlePadding = 2 * PAD;
        titleWidth = 0;
        titleHeight = 0;
        // Only one title is shown, chosen in this order: text, then image, then sprite.
        // titleHeight includes the PAD gap below it.
        if (title != null) {
            titleWidth = SettingsStore.largeFont.stringWidth(title);
            titleHeight = SettingsStore.largeFont.getHeight() + PAD;
        } else if (titleImage != null) {
            titleWidth = titleImage.getWidth();
            titleHeight = titleImage.getHeight() + PAD;
        } else if (titleSprite != null) {
            titleWidth = titleSprite.getWidth();
            titleHeight = titleSprite.getHeight() + PAD;
        }
        iconHeight = 0;
        for (int i = 0; i < itemCount; i++) {
            iconHeight = Math.max(iconHeight, iconHeight(i));
        }
        // rowHeight is the scroll step that move uses on a page without entries.
        rowHeight = Math.max(font.getHeight(), iconHeight) + 4;
        int top = 0;
        for (int i = 0; i < itemCount; i++) {
            int r = i << 2;
            itemRects[r + 1] = top;
            if (columns[i] >= 0) {
                int icon = iconWidth(i) > 0 ? iconWidth(i) + PAD : 0;
                int value = valueWidths[i] > 0 ? valueWidths[i] + PAD : 0;
                // The text gets whatever width is left after the icon and value and their gaps.
                // For example, 232 - (16 + 4) - (40 + 4) = 168.
                int wrap = availableWidth - icon - value;
                lines[i] = texts[i] == null ? new String[0] : wrapText(texts[i], font, wrap);
                int text = 0;
                for (int k = 0; k < lines[i].length; k++) {
                    text = Math.max(text, font.stringWidth(lines[i][k]));
                }
                itemRects[r + 2] = icon + text + value;
                // Entries are centred, so an entry 150 wide in 232 starts at x 41; text items
                // start at x 0.
                itemRects[r] = columns[i] == 0 ? (availableWidth - itemRects[r + 2]) / 2 : 0;
                // The 4 extra pixels put 2 above the text, since paint draws lines at iy + 2.
                itemRects[r + 3] = Math.max(lines[i].length * font.getHeight(), iconHeight(i)) + 4;
                top += itemRects[r + 3];
            }
        }
        visibleHeight = top;
        // totalHeight and maxHeight leave out the border, but maxHeight subtracts it from h. With
        // h = 320, no border and a 20 px title, maxHeight is 320 - 20 - 8 = 292.
        totalHeight = titleHeight + visibleHeight + 2 * PAD;
        maxHeight = h - 2 * border - titleHeight - 2 * PAD;
        if (!measureOnly) {
            width = w;
            height = h;
            viewHeight = maxHeight;
            // Clamps the old scroll to the new sizes and brings the selected entry into view.
            scrollTo(selectedIndex);
        }
    }

    /** Makes the page current: its actions become the soft keys, left first. */
    public void show() {
        // Clearing pending keeps an action queued while another page was current from being
        // returned by this one.
        pending = null;
        Platform.clearSoftKeys();
        for (int i = 0; i < 2; i++) {
            if (actions[i] != -1) {
                Platform.addSoftKey(actions[i], i);
            }
        }
    }

    /** Returns the pending action once: {0, soft command} or {1, command of the chosen item}. */
    public int[] handleInput(int delta) {
        // time drives the animated icons in iconFrame.
        time += delta;
        int[] action = pending;
        pending = null;
        return action;
    }

    public void keyEvent(int keyCode, int type) {
        // Type 3 is a soft command whose code is keyCode. Every command other than Select is
        // passed on as {0, keyCode}, and so is Select when nothing is selected.
        if (type == 3) {
            // Select (command 0) chooses the selected entry
            if (keyCode == 0 && selectedIndex >= 0) {
                choose(selectedIndex);
            } else {
                pending = new int[]{0, keyCode};
            }
            return;
        }
        if (type != 0) {
            return;
        }
        // The game action is compared with the KEY_NUM constants: 2 and 8 move the selection, 4
        // and 6 change a choice item, and 5 chooses the item.
        int action = Platform.getGameAction(keyCode);
        int item = selectedIndex;
        if (action == Canvas.KEY_NUM2 || action == Canvas.KEY_NUM8) {
            move(action == Canvas.KEY_NUM2 ? -1 : 1);
        } else if (item >= 0 && (action == Canvas.KEY_NUM4 || action == Canvas.KEY_NUM6)
            && choiceCount(item) > 0) {
            change(item, action == Canvas.KEY_NUM4 ? -1 : 1);
        } else if (item >= 0 && action == Canvas.KEY_NUM5) {
            choose(item);
        }
    }

    /** A tap on an entry selects and chooses it; on a choice item it moves to the next value. */
    public void pointerEvent(int px, int py, int action) {
        // Only action 0 is handled, and only inside the content band of the last paint, so rows
        // scrolled out of view cannot be hit.
        if (action != 0 || py < contentY || py >= contentY + viewHeight) {
            return;
        }
        for (int i = 0; i < itemCount; i++) {
            int r = i << 2;
            int top = contentY - scroll + itemRects[r + 1];
            // The hit area spans the full available width, not just the centred item rect.
            if (columns[i] == 0 && py >= top && py < top + itemRects[r + 3] && px >= contentX
                    && px < contentX + availableWidth) {
                selectedIndex = i;
                if (choiceCount(i) > 0) {
                    change(i, 1);
                } else {
                    choose(i);
                }
                return;
            }
        }
    }

    public void paint(Graphics g) {
        paint(g, 0, 0);
    }

    /** Paints the menu moved by (dx, dy). */
    public void paint(Graphics g, int dx, int dy) {
        BitmapFont font = SettingsStore.smallFont;
        // width and height come from the last non-measuring layout.
        int left = x + dx;
        int top = y + dy;
        int border = hasBorder ? borderWidth : 0;
        // Black fills the whole box, then white fills the inside, leaving a frame borderWidth
        // wide.
        if (hasBorder) {
            g.setColor(0);
            g.fillRect(left, top, width, height);
            g.setColor(0xFFFFFF);
            g.fillRect(left + border, top + border, width - 2 * border, height - 2 * border);
        }
        left += border + PAD;
        top += border + PAD;
        int centre = left + availableWidth / 2;
        if (title != null) {
            SettingsStore.largeFont.drawString(g, title, centre, top, Graphics.HCENTER | Graphics.TOP);
        } else if (titleImage != null) {
            g.drawImage(titleImage, centre, top, Graphics.HCENTER | Graphics.TOP);
        } else if (titleSprite != null) {
            titleSprite.draw(g, centre, top + titleSprite.getHeight() / 2);
        }
        top += titleHeight;
        contentX = left;
        // Stored for pointerEvent, which maps taps with these values.
        contentY = top;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // clipRect intersects with the caller's clip, so items cannot draw over the title or below
        // viewHeight. The PAD on each side leaves room for the highlight, which reaches 2 px past
        // availableWidth.
        g.clipRect(left - PAD, top, availableWidth + 2 * PAD, viewHeight);
        for (int i = 0; i < itemCount; i++) {
            if (columns[i] < 0) {
                continue;
            }
            int r = i << 2;
            int ix = left + itemRects[r];
            int iy = top - scroll + itemRects[r + 1];
            int ih = itemRects[r + 3];
            if (i == selectedIndex) {
                g.setColor(0xFFFFFF);
                // The highlight covers the whole row width, not just the centred item.
                g.fillRect(left - 2, iy, availableWidth + 4, ih);
                g.setColor(0);
                g.drawRect(left - 2, iy, availableWidth + 3, ih - 1);
            }
            int iw = iconWidth(i);
            if (iconSprites[i] != null) {
                // A sprite is drawn centred in the icon slot; a still image is drawn at the slot's
                // left edge.
                iconSprites[i].draw(g, ix + iw / 2, iy + ih / 2);
            } else if (icons[i] != null) {
                g.drawImage(icons[i][iconFrame(i)], ix, iy + ih / 2, Graphics.LEFT | Graphics.VCENTER);
            }
            if (iw > 0) {
                ix += iw + PAD;
            }
            for (int k = 0; k < lines[i].length; k++) {
                int ly = iy + 2 + k * font.getHeight();
                font.drawString(g, lines[i][k], ix, ly, Graphics.LEFT | Graphics.TOP);
            }
            // The value sits at the right end of the item rect. For an item at x 41, 150 wide,
            // with a 40 px value, it starts at 41 + 150 - 40 = 151.
            int vx = left + itemRects[r] + itemRects[r + 2] - valueWidths[i];
            int value = values[i];
            if (valueSprites[i] != null) {
                valueSprites[i].setFrame(value);
                valueSprites[i].draw(g, vx + valueWidths[i] / 2, iy + ih / 2);
            } else if (choices[i] != null) {
                font.drawString(g, choices[i][value], vx, iy + 2, Graphics.LEFT | Graphics.TOP);
            } else if (valueIcons[i] != null) {
                g.drawImage(valueIcons[i][value], vx, iy + ih / 2, Graphics.LEFT | Graphics.VCENTER);
            }
        }
        // Restores the clip saved above, so the caller's later drawing is not clipped to the
        // content band.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public void dispose() {
        // After this, layout and paint would read null arrays, so the menu must not be laid out or
        // painted again.
        texts = null;
        lines = null;
        icons = null;
        iconSprites = null;
        valueSprites = null;
        valueIcons = null;
        titleSprite = null;
        titleImage = null;
    }

    /** Breaks text at spaces to fit width, and always at the two characters backslash and n. */
    public static String[] wrapText(String text, BitmapFont font, int width) {
        Vector out = new Vector();
        int start = 0;
        while (true) {
            // Breaks only at the literal two-character sequence, not at a newline character; an
            // empty paragraph still yields an empty line.
            int end = text.indexOf("\\n", start);
            String paragraph = text.substring(start, end < 0 ? text.length() : end);
            String line = null;
            int i = 0;
            while (i < paragraph.length()) {
                int space = paragraph.indexOf(' ', i);
                if (space < 0) {
                    space = paragraph.length();
                }
                String word = paragraph.substring(i, space);
                String longer = line == null ? word : line + " " + word;
                // A word is added to the current line while the result fits. A word wider than
                // width still gets a line of its own, because an empty line always takes the next
                // word.
                if (line != null && font.stringWidth(longer) > width) {
                    out.addElement(line);
                    line = word;
                } else {
                    line = longer;
                }
                i = space + 1;
            }
            out.addElement(line == null ? "" : line);
            if (end < 0) {
                break;
            }
            // Skipping 2 steps past the backslash and the n.
            start = end + 2;
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    /** Fills steps horizontal bands, from the colour from at the top to the colour to at the bottom. */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int from, int to, int steps) {
        for (int i = 0; i < steps; i++) {
            int color = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                int a = from >> shift & 0xFF;
                int b = to >> shift & 0xFF;
                // Band i mixes i/(steps - 1) of the way, so the first band is from and the last is
                // to. The max keeps a single band from dividing by zero.
                color |= a + (b - a) * i / Math.max(1, steps - 1) << shift;
            }
            // Band edges come from h * i / steps, so the bands cover h exactly. With h = 10 and 3
            // steps, the tops are 0, 3 and 6, and the heights are 3, 3 and 4.
            int top = y + h * i / steps;
            g.setColor(color);
            g.fillRect(x, top, w, y + h * (i + 1) / steps - top);
        }
    }

    private void move(int step) {
        if (selectedIndex < 0) {
            // a page without entries scrolls
            scroll += step * rowHeight;
            scrollTo(-1);
            return;
        }
        int i = selectedIndex;
        do {
            // Adding itemCount keeps the step of -1 from going negative; from item 0 in 4 items,
            // it goes to 3. The loop ends because a selection only exists on a column 0 entry.
            i = (i + step + itemCount) % itemCount;
        } while (columns[i] != 0);
        selectedIndex = i;
        scrollTo(i);
    }

    /** Scrolls so that the item is in view (none for -1), within the content. */
    private void scrollTo(int item) {
        if (item >= 0) {
            int r = item << 2;
            // First keeps the item's top at or below the scroll position, then its bottom within
            // the view. With top 100, height 20 and view 80, scroll becomes 40.
            scroll = Math.min(scroll, itemRects[r + 1]);
            scroll = Math.max(scroll, itemRects[r + 1] + itemRects[r + 3] - viewHeight);
        }
        // When the content is shorter than the view, the upper limit is negative and scroll
        // becomes 0.
        scroll = Math.max(0, Math.min(scroll, visibleHeight - viewHeight));
    }

    private void choose(int item) {
        if (locked[item] != 1) {
            pending = new int[]{1, commands[item]};
        }
    }

    private void change(int item, int step) {
        int n = choiceCount(item);
        // Wraps both ways; with 3 choices, value 0 and step -1, the value becomes 2. Callers only
        // call this when choiceCount is above 0.
        values[item] = (values[item] + step + n) % n;
        pending = new int[]{1, commands[item]};
    }

    private int choiceCount(int item) {
        // Choice texts take precedence over value icons in the count.
        return choices[item] != null ? choices[item].length
                : valueIcons[item] != null ? valueIcons[item].length : 0;
    }

    /** The icon frame: animated by timings, otherwise values[item]. */
    private int iconFrame(int item) {
        int[] t = timings != null ? timings[item] : null;
        int frame = values[item];
        if (t != null) {
            int total = 0;
            for (int k = 0; k < t.length; k++) {
                total += t[k];
            }
            int rest = time % total;
            // Walks the frame durations, subtracting each one until the rest falls inside a frame.
            // With timings {100, 200} and a rest of 250, it passes frame 0 and stops in frame 1
            // with 150 left.
            for (frame = 0; rest >= t[frame]; frame++) {
                rest -= t[frame];
            }
        }
        return frame % icons[item].length;
    }

    private int iconWidth(int item) {
        // A still icon is measured by its first image.
        return iconSprites[item] != null ? iconSprites[item].getWidth()
                : icons[item] != null ? icons[item][0].getWidth() : 0;
    }

    private int iconHeight(int item) {
        return iconSprites[item] != null ? iconSprites[item].getHeight()
                : icons[item] != null ? icons[item][0].getHeight() : 0;
    }
}
