public final class TileFactory {
    public static AnimSprite getOverlaySprite(Overlay overlay) { return null;
    }
    public static AnimSprite getActorSprite(Actor actor) { return null;
    }
    public static AnimSprite getIcon(int index) { return null;
    }
    public static String getName(int type, int level) { return null;
    }
    public static AnimSprite getSprite(int index) { return null;
    }
    public static void reset() {
    }
    public static AnimSprite[] tiles;
    public static void build() {
    }
    public static AnimSprite[] icons;
}
