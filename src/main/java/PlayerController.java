import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayerController {
    private FireRescueCanvas engine;

    public PlayerController(FireRescueCanvas e) {
        engine = e;
    }

    // Draws the (ax, ay) cell of img at (dx, dy), clipped to cw x ch
    static void drawClipped(Graphics g, int dx, int dy, Image img, int ax, int ay, int cw, int ch) {
        // The caller's clip is saved and restored so later drawing is not confined to this cell.
        int ox = g.getClipX();
        int oy = g.getClipY();
        int ow = g.getClipWidth();
        int oh = g.getClipHeight();
        g.setClip(dx, dy, cw, ch);
        // Shifting by (ax, ay) puts the chosen cell at (dx, dy). Anchor 20 is TOP|LEFT. With ax
        // 88, the sheet is drawn at dx-88, showing columns 88 to 109.
        g.drawImage(img, (dx - ax), (dy - ay), 20);
        g.setClip(ox, oy, ow, oh);
    }

    /**
     * Each frame is a 22x35 cell in row 0 of manImages[0], at x offsets 0, 88, 176 and 242.
     */
    protected final void drawFrameAt0(Graphics g, AnimSprite s) {
        drawClipped(g, s.getX(), s.getY(), engine.manImages[0], 0, 0, 22, 35);
    }

    protected final void drawFrameAt176(Graphics g, AnimSprite s) {
        drawClipped(g, s.getX(), s.getY(), engine.manImages[0], 176, 0, 22, 35);
    }

    protected final void drawFrameAt242(Graphics g, AnimSprite s) {
        drawClipped(g, s.getX(), s.getY(), engine.manImages[0], 242, 0, 22, 35);
    }

    protected final void drawFrameAt88(Graphics g, AnimSprite s) {
        drawClipped(g, s.getX(), s.getY(), engine.manImages[0], 88, 0, 22, 35);
    }

    /**
     * Keeps the frame within [firstFrame, endFrame) and moves the sprite by (vx, vy) before draw,
     * so the sprite walks and is drawn at its new position.
     */
    protected static void placeSprite(Graphics g, AnimSprite a, int firstFrame, int endFrame, int vx, int vy) {
        if (a.getFrame() < firstFrame || a.getFrame() >= endFrame) {
            a.setSequence(firstFrame);
        }
        a.setX(a.getX() + vx);
        a.setY(a.getY() + vy);
        a.draw(g);
    }
}
