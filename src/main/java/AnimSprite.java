import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of equal frames, cols x rows, numbered row by row. draw shows the current frame at the
 * sprite's position and then steps it once every speed draws; speed 0 holds the frame.
 */
final class AnimSprite {
    private Image sheet;
    private int cols;
    private int frameCount;
    private int width;
    private int height;
    private int x;
    private int y;
    private int frame;
    private int speed = 1;
    private int tick;
    private boolean looping;

    AnimSprite(Image sheet, int cols, int rows) {
        this.sheet = sheet;
        this.cols = cols;
        frameCount = cols * rows;
        width = sheet.getWidth() / cols;
        height = sheet.getHeight() / rows;
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    int getX() {
        return x;
    }

    int getY() {
        return y;
    }

    void setX(int x) {
        this.x = x;
    }

    void setY(int y) {
        this.y = y;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    void setSequence(int frame) {
        this.frame = frame;
    }

    int getFrame() {
        return frame;
    }

    int getFrameCount() {
        return frameCount;
    }

    /**
     * Looping goes back to frame 0 after the last frame; otherwise the sprite stops on it.
     */
    void setLooping(boolean looping) {
        this.looping = looping;
    }

    void setSpeed(int speed) {
        this.speed = speed;
    }

    void draw(Graphics g) {
        drawFrame(g, frame);
    }

    /**
     * Draws the current column of the given row: stepping through all frames walks the columns,
     * so a 2 x 2 sheet shows columns 0, 1, 0, 1 of the row it is asked for.
     */
    void drawRow(Graphics g, int row) {
        drawFrame(g, row * cols + frame % cols);
    }

    /**
     * Draws frame n of the sheet at the sprite's position, then steps the current frame.
     */
    private void drawFrame(Graphics g, int n) {
        PlayerController.drawClipped(g, x, y, sheet, n % cols * width, n / cols * height, width, height);
        if (speed > 0 && ++tick >= speed) {
            tick = 0;
            if (frame < frameCount - 1) {
                ++frame;
            } else if (looping) {
                frame = 0;
            }
        }
    }
}
