/**
 * The sprites of a round's buildings, people and icons, and the building names.
 */
public final class TileFactory {
    // one sprite for each building type and level: type * 3 + level
    public static AnimSprite[] tiles;
    // 1 a finished unit, 2 the selected unit, 4 grain, 5 goods, 6 ore; people from 7 on by kind
    public static AnimSprite[] icons;

    public static void reset() {
        tiles = null;
        icons = null;
    }

    /** Nothing to derive: the loader hands over every building sprite ready to draw. */
    public static void build() {
    }

    public static AnimSprite getSprite(int index) {
        // After reset this throws until tiles is set again.
        return tiles[index];
    }

    public static AnimSprite getIcon(int index) {
        return icons[index];
    }

    public static AnimSprite getActorSprite(Actor actor) {
        // Kind 0 takes icon 7, so every kind must stay within the icons array.
        return icons[7 + actor.getKind()];
    }

    public static AnimSprite getOverlaySprite(Overlay overlay) {
        // Every overlay gets icon 30, whatever its kind.
        return icons[30];
    }

    public static String getName(int type, int level) {
        // Text ids follow the tile order: type 1, level 2 reads text 110 + 3 + 2 = 115.
        return Platform.getText(110 + type * 3 + level);
    }
}
