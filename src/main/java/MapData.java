public final class MapData {
    public static boolean isRevealed(int x, int y) { return false;
    }
    public static int getTileId(int x, int y) { return 0;
    }
    public static int toPixel(int fixed) { return 0;
    }
    public static int getWidth() { return 0;
    }
    public static int getHeight() { return 0;
    }
    public static boolean isBuildable(int x, int y) { return false;
    }
    public static boolean isOccupied(int x, int y) { return false;
    }
    public static boolean isBlockedTerrain(int x, int y) { return false;
    }
    public static boolean isReserved(int x, int y) { return false;
    }
    public static boolean isBlocked(int x, int y) { return false;
    }
    public static void setBlocked(int x, int y, boolean blocked) {
    }
    public static int toTile(int fixed) { return 0;
    }
}
