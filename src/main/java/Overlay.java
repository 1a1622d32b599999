public final class Overlay {
    public int getTileX() { return 0;
    }
    public int getTileY() { return 0;
    }
    public static boolean inView(AnimSprite sprite, int x, int y) { return false;
    }
    public int priority;
    public void update(int delta) {
    }
}
