import javax.microedition.lcdui.Graphics;

public final class AnimSprite {
    public void draw(Graphics g, int x, int y) {
    }
    public int getFrameCount() { return 0;
    }
    public void setFrame(int frame) {
    }
    public int getSpan() { return 0;
    }
    public int getHeight() { return 0;
    }
    public int getWidth() { return 0;
    }
    public AnimSprite(ImageSource source) {
    }
    public SpriteBounds getBounds(int index) { return null;
    }
    public void setTime(int time) {
    }
    public int getDuration() { return 0;
    }
    public void reset() {
    }
    public void update(int delta) {
    }
    public boolean isFinished() { return false;
    }
    public AnimSprite(ImageSource source, boolean loop) {
    }
    public void dispose() {
    }
}
