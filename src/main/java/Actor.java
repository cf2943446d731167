import javax.microedition.lcdui.Graphics;

/**
 * Moves an AnimSprite by a step each time it is drawn: a thrown mine flies (dx, dy) a draw, the
 * others pass 0, 0.
 */
final class Actor {
    private AnimSprite sprite;
    private int dx;
    private int dy;

    Actor(AnimSprite sprite, int dx, int dy) {
        this.sprite = sprite;
        this.dx = dx;
        this.dy = dy;
    }

    AnimSprite getSprite() {
        return sprite;
    }

    void draw(Graphics g) {
        sprite.setPosition(sprite.getX() + dx, sprite.getY() + dy);
        sprite.draw(g);
    }

    /**
     * Moves the sprite by (dx, dy) instead of its own step and draws a frame of the given row.
     */
    void draw(Graphics g, int row, int dx, int dy) {
        sprite.setPosition(sprite.getX() + dx, sprite.getY() + dy);
        sprite.drawRow(g, row);
    }
}
