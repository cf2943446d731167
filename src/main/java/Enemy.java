import javax.microedition.lcdui.Graphics;

/**
 * A fire enemy's walk: each draw moves its sprite by speed along x. speed starts at the engine's
 * enemySpeed, and updateEnemyPatrol turns it around.
 */
final class Enemy {
    int speed;

    Enemy(FireRescueCanvas engine) {
        speed = engine.enemySpeed;
    }

    /**
     * Row 0 is walking right and row 1 walking left; a dying sprite has only row 0.
     */
    void draw(Graphics g, AnimSprite sprite, int row) {
        sprite.setX(sprite.getX() + speed);
        sprite.drawRow(g, row);
    }
}
