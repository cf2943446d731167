/*
 * Exercises the game's rules under JUnit on one handset that is started once before all tests and
 * stopped after them. A single FireRescueCanvas engine is shared by every test, so each test sets
 * the engine state it checks; level() does this for the level tests by resetting flags, movement
 * and scroll before starting a level. The sheet() and pixel() helpers let a test tell which frame
 * was drawn by reading its colour. Private engine members are reached by name through call, set
 * and get.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, on one started handset and an engine of its own. */
public class RulesTest extends Handset {
    /**
     * Shared by every test, so any field one test changes is still set when the next test runs;
     * tests set what they assert on first.
     */
    private static FireRescueCanvas engine;
    /**
     * Colours of frames 0 to 3 in fill order, kept to 24 bits so they match pixel(), which drops
     * alpha.
     */
    private static final int[] COLOURS = {0xff0000, 0x00ff00, 0x0000ff, 0xffff00};

    @BeforeClass
    public static void startHandset() {
        // The handset is started before the engine is built, because the engine's constructor
        // takes GameMidlet.instance.
        menu();
        engine = new FireRescueCanvas(GameMidlet.instance);
    }

    @AfterClass
    public static void stopHandset() {
        stop();
    }

    /** A 2 x 2 sheet of 10 px frames, each its own colour. */
    private static AnimSprite sheet() {
        Image image = Image.createImage(20, 20);
        Graphics g = image.getGraphics();
        for (int frame = 0; frame < 4; frame++) {
            g.setColor(COLOURS[frame]);
            // Frame 3, for example, fills x 10 and y 10: 3 % 2 * 10 = 10 and 3 / 2 * 10 = 10.
            g.fillRect(frame % 2 * 10, frame / 2 * 10, 10, 10);
        }
        return new AnimSprite(image, 2, 2);
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off so the result can be compared directly with a COLOURS
        // entry.
        return rgb[0] & 0xffffff;
    }

    /** The level as the pass screen starts it, standing, painted once to place the view. */
    private static Vector level(int index) throws Exception {
        engine.levelIndex = index;
        // Movement and scroll are zeroed so a hero moving in an earlier test does not shift this
        // level's view.
        call(engine, "resetFlags");
        set(engine, "moveDir", 0);
        set(engine, "scrollX", 0);
        engine.startLevel();
        // A single paint on a 176 x 208 screen places the view before any tile or sprite is
        // checked.
        engine.paint(Image.createImage(176, 208).getGraphics());
        return (Vector) get(engine, "flyingItems");
    }

    @Test
    public void animSpriteStepsEverySpeedDrawsThenStopsLoopsOrHolds() {
        AnimSprite sprite = sheet();
        Image screen = Image.createImage(10, 10);
        Graphics g = screen.getGraphics();
        sprite.setSpeed(2);
        sprite.setLooping(false);
        int[] frames = new int[8];
        for (int draw = 0; draw < frames.length; draw++) {
            sprite.draw(g);
            frames[draw] = sprite.getFrame();
        }
        // With speed 2, the frame advances on every second draw. Because looping is off, it stops
        // on the last frame, 3, rather than wrapping.
        assertArrayEquals(new int[]{0, 1, 1, 2, 2, 3, 3, 3}, frames);
        assertEquals(COLOURS[3], pixel(screen, 5, 5));
        sprite.setLooping(true);
        sprite.draw(g);
        sprite.draw(g);
        // Once looping is on, two more draws wrap the sprite from frame 3 back to 0.
        assertEquals(0, sprite.getFrame());
        sprite.setSpeed(0);
        sprite.draw(g);
        sprite.draw(g);
        // At speed 0 the frame no longer advances.
        assertEquals(0, sprite.getFrame());
        sprite.setSequence(1);
        sprite.drawRow(g, 1);
        assertEquals(COLOURS[3], pixel(screen, 5, 5));
        sprite.setSequence(2);
        sprite.drawRow(g, 0);
        assertEquals(COLOURS[0], pixel(screen, 5, 5));
    }

    @Test
    public void actorEnemyAndPlaceSpriteMoveTheirSprites() {
        Graphics g = Image.createImage(10, 10).getGraphics();
        AnimSprite sprite = sheet();
        sprite.setPosition(100, 50);
        new Actor(sprite, 5, 0).draw(g);
        // The Actor's first number is added to x on each draw: 100 + 5 = 105.
        assertEquals(105, sprite.getX());
        new Actor(sprite, 0, 1).draw(g, 1, -1, 0);
        assertEquals(104, sprite.getX());
        assertEquals(50, sprite.getY());
        // A level is started first because the Enemy is built from the engine's current state.
        engine.startLevel();
        Enemy enemy = new Enemy(engine);
        enemy.draw(g, sprite, 0);
        // Enemy.draw moves the sprite from 104 to 102, a step of 2 to the left.
        assertEquals(102, sprite.getX());
        AnimSprite hero = new AnimSprite(Image.createImage(140, 10), 14, 1);
        PlayerController.placeSprite(g, hero, 4, 8, 4, -4);
        // The two numbers after the sprite choose frame 5, and the last two numbers become the
        // sprite's position.
        assertEquals(5, hero.getFrame());
        assertEquals(4, hero.getX());
        assertEquals(-4, hero.getY());
        hero.setSequence(7);
        PlayerController.placeSprite(g, hero, 4, 8, 4, 0);
        PlayerController.placeSprite(g, hero, 4, 8, 4, 0);
        assertEquals(5, hero.getFrame());
    }

    @Test
    public void promptStatesDeclineSendAndRetryPerItem() {
        MenuCanvas prompt = new MenuCanvas(GameMidlet.instance, GameMidlet.display);
        Graphics g = Image.createImage(176, 208).getGraphics();
        // item, prompt, declined, sending, send failed
        int[][] table = {{1, 10, 40, 50, 20}, {2, 12, 42, 52, 22}, {3, 11, 41, 51, 21}, {4, 13, 43, 53, 23}};
        for (int[] row : table) {
            prompt.selectedItem = row[0];
            // Entering the game with an item selected opens that item's prompt. Key 50 leaves the
            // prompt unchanged, and -21 declines it.
            prompt.enterGame();
            assertEquals(row[1], prompt.state);
            prompt.keyPressed(50);
            assertEquals(row[1], prompt.state);
            prompt.keyPressed(-21);
            assertEquals(row[2], prompt.state);
            prompt.enterGame();
            prompt.keyPressed(-22);
            assertEquals(row[3], prompt.state);
            // The send happens on paint, not on the key. The billing stub is unpaid unless a test
            // pays it, so the send fails.
            prompt.paint(g);
            assertEquals(row[4], prompt.state);
            prompt.keyPressed(22);
            prompt.paint(g);
            // In the failed state key 22 is ignored. Key 21 then leads to the declined state.
            assertEquals(row[4], prompt.state);
            prompt.keyPressed(21);
            assertEquals(row[2], prompt.state);
        }
        for (int item = 5; item <= 7; item++) {
            prompt.selectedItem = item;
            prompt.enterGame();
            // Items 5 to 7 open states 14 to 16, in which -22 is ignored and -21 always leads to
            // state 43.
            assertEquals(item + 9, prompt.state);
            prompt.keyPressed(-22);
            assertEquals(item + 9, prompt.state);
            prompt.keyPressed(-21);
            assertEquals(43, prompt.state);
        }
    }

    @Test
    public void smsNumberDateRuleComparesWithToday() throws Exception {
        int nextYear = Calendar.getInstance().get(Calendar.YEAR) + 1;
        // The result is true for a date in the past and false for one next year.
        assertTrue((Boolean) call(MenuCanvas.class, "isDateAfter", 2007, 9, 31));
        assertFalse((Boolean) call(MenuCanvas.class, "isDateAfter", nextYear, 0, 1));
    }

    @Test
    public void healthBarsStepAtTheirBounds() {
        // Bars rise every 20 health up to 60, then every 30. So 89 stays at 3 and 90 gives 4, and
        // 200 still gives 7.
        int[][] steps = {{19, 0}, {20, 1}, {39, 1}, {40, 2}, {59, 2}, {60, 3}, {89, 3}, {90, 4}, {119, 4},
            {120, 5}, {149, 5}, {150, 6}, {179, 6}, {180, 7}, {200, 7}};
        for (int[] step : steps) {
            engine.health = step[0];
            engine.updateHealthBars();
            assertEquals("health " + step[0], step[1], engine.healthBars);
        }
    }

    @Test
    public void overlapsCountsTouchingEdges() throws Exception {
        // Edges that touch count as overlapping: the first box ends at 10 and the second starts at
        // 10. A gap of one pixel, at 11, does not overlap.
        assertTrue((Boolean) call(FireRescueCanvas.class, "overlaps", 0, 0, 10, 10, 10, 10, 5, 5));
        assertFalse((Boolean) call(FireRescueCanvas.class, "overlaps", 0, 0, 10, 10, 11, 0, 5, 5));
        assertFalse((Boolean) call(FireRescueCanvas.class, "overlaps", 0, 0, 10, 10, 0, 11, 5, 5));
        // The second box ends at 6 exactly where the first one begins, so the two still overlap.
        assertTrue((Boolean) call(FireRescueCanvas.class, "overlaps", 6, 6, 5, 5, 0, 0, 6, 6));
    }

    @Test
    public void waterAndExplosionsPutOutEachLevelsFlames() throws Exception {
        Vector water = level(0);
        // A shot placed on a level 0 flame changes tile (17, 2) and is removed from the vector.
        water.addElement(new int[]{40, 412, 1, 1});
        call(engine, "updateWaterLevel0");
        assertEquals(67, tile(engine, 17, 2));
        assertTrue(water.isEmpty());
        water = level(2);
        water.addElement(new int[]{100, 268, 1, 1});
        call(engine, "updateWaterLevel2");
        assertEquals(2, tile(engine, 11, 5));
        water = level(1);
        int score = engine.score;
        water.addElement(new int[]{150, 125, 1, 1});
        call(engine, "updateWaterLevel1");
        assertEquals(14, tile(engine, 5, 7));
        // Putting out a level 1 flame adds 10 to the score.
        assertEquals(score + 10, engine.score);
        water.addElement(new int[]{75, 45, 1, 1});
        call(engine, "updateWaterLevel1");
        assertEquals(3, tile(engine, 2, 4));
        AnimSprite blast = new AnimSprite(Image.createImage(90, 30), 3, 1);
        // The blast is 30 px square (90 / 3 frames). At 30, 30 it covers tile (2, 2).
        blast.setPosition(30, 30);
        set(engine, "explodeActor", new Actor(blast, 0, 0));
        call(engine, "explodeTilesLevel1");
        assertEquals(14, tile(engine, 2, 2));
    }

    @Test
    public void eachLevelsCollisionPassBlocksTheHero() throws Exception {
        level(0);
        byte[][] tiles = (byte[][]) get(engine, "tileMap");
        // A solid tile ahead of the hero stops both the move direction and the speed.
        tiles[17][1] = 20;
        set(engine, "moveDir", 1);
        engine.heroVx = 4;
        call(engine, "checkSolidTilesLevel0");
        assertEquals(0, get(engine, "moveDir"));
        assertEquals(0, engine.heroVx);
        level(1);
        tiles = (byte[][]) get(engine, "tileMap");
        // The level 1 layout already sets hitSolid without any tile being edited.
        call(engine, "checkSolidTilesLevel1");
        assertTrue((Boolean) get(engine, "hitSolid"));
        tiles[5][5] = 52;
        set(engine, "moveDir", -1);
        call(engine, "checkSolidTilesLevel1");
        assertEquals(0, get(engine, "moveDir"));
        level(2);
        tiles = (byte[][]) get(engine, "tileMap");
        tiles[11][1] = 50;
        set(engine, "moveDir", 3);
        call(engine, "checkSolidTilesLevel2");
        assertEquals(0, get(engine, "moveDir"));
    }

    @Test
    public void enemiesTurnAtTheirPatrolEndsAndHitBossesStayOnTheirLeash() throws Exception {
        level(0);
        AnimSprite enemy = ((AnimSprite[]) get(engine, "enemySprites"))[0];
        Enemy walker = ((Enemy[]) get(engine, "enemies"))[0];
        enemy.setX(181);
        call(engine, "updateEnemyPatrol");
        // The walker turns back, to -2, once it passes x 180, and turns forward, to 2, once it
        // falls below 120.
        assertEquals(-2, walker.speed);
        enemy.setX(119);
        call(engine, "updateEnemyPatrol");
        assertEquals(2, walker.speed);
        Actor boss = (Actor) get(engine, "bossSprite");
        boss.getSprite().setX(1000);
        set(engine, "bossHit", true);
        call(engine, "updateFrame");
        // A hit boss is pushed 32 px by one frame update, and the hit flag is cleared so the push
        // happens only once.
        assertEquals(1032, boss.getSprite().getX());
        assertFalse((Boolean) get(engine, "bossHit"));
    }
}
