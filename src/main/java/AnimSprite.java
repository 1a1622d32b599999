import javax.microedition.lcdui.Graphics;

/**
 * Frames and time over an ImageSource, drawn centred on the anchor. Every source is one frame
 * shown for FRAME_TIME ms; a sprite that does not loop has finished once its time passed that.
 */
public final class AnimSprite {
    private static final int FRAME_TIME = 1000;
    private ImageSource source;
    private final boolean loop;
    private int time;

    public AnimSprite(ImageSource source) {
        this(source, true);
    }

    public AnimSprite(ImageSource source, boolean loop) {
        this.source = source;
        this.loop = loop;
    }

    public void draw(Graphics g, int x, int y) {
        // time plays no part in drawing: there is one frame.
        g.drawImage(source.image, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    public void update(int delta) {
        time += delta;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getDuration() {
        return FRAME_TIME;
    }

    /** The one frame is also the last: a sprite that does not loop is then at its end. */
    public void setFrame(int frame) {
        // frame is ignored, since every index is the one frame.
        time = loop ? 0 : FRAME_TIME;
    }

    public int getFrameCount() {
        return 1;
    }

    /** Frames in the current sequence. */
    public int getSpan() {
        return 1;
    }

    /** Every index falls back to the frame's box. */
    public SpriteBounds getBounds(int index) {
        return source.bounds;
    }

    public int getWidth() {
        return source.bounds.width;
    }

    public int getHeight() {
        return source.bounds.h;
    }

    public boolean isFinished() {
        // A looping sprite never finishes.
        return !loop && time >= FRAME_TIME;
    }

    public void reset() {
        time = 0;
    }

    public void dispose() {
        // The draw and size calls read source, so none of them may follow this.
        source = null;
    }
}
