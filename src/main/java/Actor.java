public final class Actor {
    public int getTileY() { return 0;
    }
    public int getMode() { return 0;
    }
    public int getKind() { return 0;
    }
    public int getCount() { return 0;
    }
    public int getTileX() { return 0;
    }
    public int getBarValue(boolean flag) { return 0;
    }
    public int flashTimer;
    public boolean ally;
    public static boolean inView(AnimSprite sprite, int x, int y) { return false;
    }
    public int getFrame() { return 0;
    }
    public boolean hasEffect() { return false;
    }
    public CityEffect building;
    public boolean isSelected() { return false;
    }
    public void update(int delta, Actor[] actors) {
    }
}
