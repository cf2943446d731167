/*
 * Plays the game through each of its screens, as a player would, one test per job. Each test
 * builds its starting point with Handset's chain from a fresh launch and is torn down by stop.
 * Tests send key codes, read or change private fields by reflection, and then wait for the game
 * thread to react, since most effects happen in its loop and not inside key. Where a test must see
 * an exact step, it stops gameThread first, so that values change only with the keys or paint
 * calls it makes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.cldc.sms.Connection;

/** One test a job of ../shared/JOBS.md, from the start as the emulator runs the game. */
public class JobsTest extends Handset {

    /**
     * Destroying the MIDlet after every test lets the next start launch a new one.
     */
    @After
    public void tearDown() {
        stop();
    }

    private static int state(Object canvas) {
        return ((Number) get(canvas, "state")).intValue();
    }

    private static int selected(MainCanvas menu) {
        return ((Number) get(menu, "selected")).intValue();
    }

    @Test
    public void splashThenMenuWrapsSelection() {
        start();
        MainCanvas menu = (MainCanvas) current();
        // State 0 is the splash, and menu() waits for state 1.
        assertEquals(0, state(menu));
        waitFor(() -> state(menu) == 1);
        assertEquals(0, selected(menu));
        // With three items, UP from 0 wraps to 2 and DOWN wraps back to 0; the positive code 56
        // moves down as DOWN does.
        key(UP);
        assertEquals(2, selected(menu));
        key(DOWN);
        assertEquals(0, selected(menu));
        key(56);
        assertEquals(1, selected(menu));
    }

    @Test
    public void helpListShowsTopicAndGoesBack() {
        MainCanvas menu = menu();
        key(DOWN);
        key(SELECT);
        waitFor(() -> current() instanceof HelpScreen);
        HelpScreen help = (HelpScreen) current();
        help.setSelectedIndex(2, true);
        // commandAction runs on the test thread here, so the test waits for the display to change.
        help.commandAction(List.SELECT_COMMAND, help);
        waitFor(() -> current() instanceof Form);
        Form form = (Form) current();
        assertEquals("操作方法", form.getTitle());
        help.commandAction((javax.microedition.lcdui.Command) get(help, "formBackCommand"), form);
        waitFor(() -> current() == help);
        help.commandAction((javax.microedition.lcdui.Command) get(help, "backCommand"), help);
        waitFor(() -> current() == menu);
        assertEquals(1, state(menu));
    }

    @Test
    public void startGameFillsBarLoadsLevelZeroAndAsksActivation() {
        MainCanvas menu = menu();
        key(SELECT);
        // Seeing the bar pass 40 confirms it fills by itself, without the value activationPrompt
        // sets.
        waitFor(() -> MainCanvas.loadProgress >= 40);
        waitFor(() -> current() instanceof MenuCanvas);
        FireRescueCanvas engine = GameMidlet.instance.engine;
        assertEquals(10, engine.menuCanvas.state);
        assertFalse(engine.inGame);
        assertEquals(0, engine.levelIndex);
        assertEquals(1, tile(engine, 0, 0));
        assertEquals(65, tile(engine, 17, 2));
        assertEquals(16, gameState(engine));
    }

    /**
     * When the send fails, state 20 offers to send again; sending again stays in 20, level stays
     * at 1, and nothing is recorded as sent.
     */
    @Test
    public void unpaidSmsFailsAndOffersToSendAgain() {
        FireRescueCanvas engine = activationPrompt();
        key(RIGHT_SOFT);
        waitFor(() -> engine.menuCanvas.state == 20);
        key(RIGHT_SOFT);
        waitFor(() -> engine.menuCanvas.state == 20);
        assertSame(engine.menuCanvas, current());
        assertFalse(engine.inGame);
        assertEquals(1, engine.menuCanvas.level);
        assertTrue(Connection.sent.isEmpty());
    }

    @Test
    public void paidActivationRaisesSavesLevelAndStartsPlay() throws Exception {
        // Paying raises level to 2 and saves it, records the sent message, and starts the intro,
        // whose dialogTick begins to count.
        FireRescueCanvas engine = activated();
        assertTrue(engine.inGame);
        assertEquals(2, engine.menuCanvas.level);
        assertEquals(2, savedRecord()[0]);
        assertEquals("1066000000:SMS_COMMAND_PLACEHOLDER", Connection.sent.lastElement());
        waitFor(() -> engine.dialogTick > 0);
        assertEquals(16, gameState(engine));
    }

    @Test
    public void paidShopPromptsFillHealthAndAddMines() throws Exception {
        FireRescueCanvas engine = play();
        // After play, the record holds level, reviveState and mines, and reviveState is 1.
        assertEquals(1, savedRecord()[1]);
        engine.health = 50;
        // RIGHT_SOFT opens the shop, and SELECT on its first row gives the health prompt, state
        // 12.
        key(RIGHT_SOFT);
        key(SELECT);
        assertEquals(12, engine.menuCanvas.state);
        key(RIGHT_SOFT);
        waitFor(() -> current() == engine);
        assertEquals(200, engine.health);
        assertEquals(7, engine.healthBars);
        // The shop is opened again, and DOWN moves to the second row; RIGHT_SOFT confirms there as
        // SELECT does, giving the mine prompt, state 13.
        key(LEFT_SOFT);
        key(RIGHT_SOFT);
        key(DOWN);
        key(RIGHT_SOFT);
        assertEquals(13, engine.menuCanvas.state);
        key(RIGHT_SOFT);
        waitFor(() -> current() == engine);
        // Play starts with 4 mines (the mine test throws one and sees 3), and the three bought
        // make 7, which is also saved.
        assertEquals(7, engine.mines);
        assertEquals(7, savedRecord()[2]);
    }

    @Test
    public void declinedHealthPromptReturnsToPlay() {
        FireRescueCanvas engine = play();
        Connection.setPaid(false);
        engine.health = 50;
        key(RIGHT_SOFT);
        key(SELECT);
        key(RIGHT_SOFT);
        // Unpaid, the purchase fails to state 22, and LEFT_SOFT declines it, leaving the game
        // paused (15) with health not raised; it may have dropped in play.
        waitFor(() -> engine.menuCanvas.state == 22);
        key(LEFT_SOFT);
        waitFor(() -> current() == engine);
        assertEquals(15, gameState(engine));
        assertTrue(engine.health <= 50);
    }

    @Test
    public void introAdvancesByTicksAndFireSkipsToPlay() throws Exception {
        FireRescueCanvas engine = activated();
        boolean[] active = (boolean[]) get(engine, "actorActive");
        // By tick 140 the intro has moved from actor 0 to actor 3.
        waitFor(() -> engine.dialogTick >= 140 && active[3]);
        assertFalse(active[0]);
        Thread loop = engine.gameThread;
        // With the loop stopped, dialogTick changes only with keys, so one SELECT shows its exact
        // step of 20.
        engine.stopThread();
        loop.join();
        int tick = engine.dialogTick;
        key(SELECT);
        assertEquals(tick + 20, engine.dialogTick);
        skipIntro(engine);
        assertEquals(0, engine.dialogTick);
        // Skipping ends the intro: dialogTick is reset to 0 and actor 4 becomes active.
        assertTrue(active[4]);
    }

    @Test
    public void arrowsWalkTheHeroScrollTheViewAndStopAtTheEdge() {
        FireRescueCanvas engine = play();
        AnimSprite hero = hero(engine);
        press(RIGHT);
        // Holding RIGHT walks the hero in steps of 4 pixels using frames 4 to 8, and scrollX goes
        // negative as the view follows.
        waitFor(() -> hero.getX() >= 120);
        release(RIGHT);
        sync();
        assertEquals(0, hero.getX() % 4);
        assertTrue(hero.getFrame() >= 4 && hero.getFrame() <= 8);
        assertTrue(((Integer) get(engine, "scrollX")) < 0);
        press(LEFT);
        sync();
        // LEFT is held until moveDir reads 0, which happens at the left edge: the hero stops at x
        // 0, with the view back at 0.
        waitFor(() -> ((Integer) get(engine, "moveDir")) == 0);
        assertEquals(0, hero.getX());
        assertEquals(0, ((Integer) get(engine, "scrollX")).intValue());
    }

    @Test
    public void waterPutsOutFlamesAndWearsDownEnemies() {
        FireRescueCanvas engine = play();
        key(SELECT);
        // A water shot turns tile (17, 2) from 65 to 67 and scores 10.
        waitFor(() -> tile(engine, 17, 2) == 67);
        assertEquals(10, engine.score);
        AnimSprite enemy = ((AnimSprite[]) get(engine, "enemySprites"))[0];
        boolean[] dying = (boolean[]) get(engine, "enemyDying");
        boolean[] alive = (boolean[]) get(engine, "enemyAlive");
        Vector water = (Vector) get(engine, "flyingItems");
        // Each poll keeps the hero's health full and, when no water is in flight, puts enemy 0 at
        // (100, 360) and fires again, until it starts dying.
        waitFor(() -> {
            engine.health = 200;
            if (water.isEmpty() && !dying[0]) {
                enemy.setPosition(100, 360);
                key(SELECT);
            }
            return dying[0];
        });
        assertFalse(alive[0]);
        // While dying, the enemy is not alive, and later it comes back alive.
        waitFor(() -> alive[0]);
    }

    @Test
    public void mineFliesBurstsAndPutsOutFlames() {
        FireRescueCanvas engine = play();
        AnimSprite enemy = ((AnimSprite[]) get(engine, "enemySprites"))[0];
        enemy.setPosition(50, 360);
        // Key 51 throws a mine, taking the count from 4 to 3; the burst puts out the same flame
        // and kills enemy 0, which was placed in its path.
        key(51);
        assertEquals(3, engine.mines);
        waitFor(() -> tile(engine, 17, 2) == 67);
        waitFor(() -> ((boolean[]) get(engine, "enemyDying"))[0]);
        waitFor(() -> !(Boolean) get(engine, "explodeActive"));
        engine.mines = 0;
        // With no mines left, key 51 starts no throw.
        key(51);
        assertFalse((Boolean) get(engine, "throwActive"));
    }

    @Test
    public void enemiesBurnTheHeroAndBossesPaceChaseAndDie() {
        FireRescueCanvas engine = play();
        AnimSprite enemy = ((AnimSprite[]) get(engine, "enemySprites"))[1];
        // The hero is kept 30 pixels below enemy 1 until its fire has taken at least 10 health.
        waitFor(() -> {
            hero(engine).setPosition(enemy.getX(), enemy.getY() + 30);
            return engine.health <= 190;
        });
        hero(engine).setPosition(1000, 400);
        Actor boss = (Actor) get(engine, "bossSprite");
        // Away from the hero, the boss paces past 1168 and then back under 1158.
        waitFor(() -> boss.getSprite().getX() > 1128 + 40);
        waitFor(() -> boss.getSprite().getX() < 1128 + 30);
        set(engine, "bossHit", true);
        int x = boss.getSprite().getX();
        // After a hit the boss moves more than 10 pixels left and below y 200, toward the hero at
        // (1000, 400).
        waitFor(() -> boss.getSprite().getX() < x - 10 && boss.getSprite().getY() > 200);
        engine.bossHits = 500;
        waitFor(() -> !(Boolean) get(engine, "bossAlive"));
        waitFor(() -> !(Boolean) get(engine, "bossDying"));
        // A killed boss, once it has finished dying, is parked off screen at x -50.
        assertEquals(-50, boss.getSprite().getX());
    }

    @Test
    public void rescuesPassLevelsUpToTheWinScreenAndBackToTheMenu() {
        FireRescueCanvas engine = play();
        // Standing at (1190, 408) rescues one person, whose sprite is then at y 96.
        hero(engine).setPosition(1190, 408);
        waitFor(() -> engine.rescueCount == 1);
        Actor person = (Actor) get(engine, "rescueActor");
        assertEquals(96, person.getSprite().getY());
        for (int level = 1; level <= 2; level++) {
            // Five rescues end a level in state 11, and SELECT loads the next one, starting with
            // its intro (16).
            engine.rescueCount = 5;
            waitFor(() -> gameState(engine) == 11);
            key(SELECT);
            assertEquals(level, engine.levelIndex);
            assertEquals(16, gameState(engine));
            skipIntro(engine);
        }
        assertEquals(65, tile(engine, 11, 5));
        engine.rescueCount = 5;
        // After the third level, five rescues give the win state 14, and RIGHT_SOFT returns to the
        // main menu.
        waitFor(() -> gameState(engine) == 14);
        key(RIGHT_SOFT);
        waitFor(() -> current() instanceof MainCanvas);
        assertEquals(1, state(current()));
    }

    @Test
    public void hudShowsTimerHealthMinesAndCaptions() throws Exception {
        FireRescueCanvas engine = play();
        Thread loop = engine.gameThread;
        // Stopping the loop means each paint shows only the values set here.
        engine.stopThread();
        loop.join();
        engine.health = 100;
        engine.updateHealthBars();
        engine.timeLeft = 347;
        int[] full = paint(engine);
        engine.timeLeft = 47;
        boolean[] active = (boolean[]) get(engine, "actorActive");
        boolean[] visible = (boolean[]) get(engine, "actorVisible");
        active[0] = visible[0] = true;
        engine.dialogTick = 0;
        int[] captioned = paint(engine);
        engine.dialogTick = 150;
        int[] gap = paint(engine);
        // Pixels are row-major, so this is (43, 15): changing timeLeft from 347 to 47 changes it,
        // while (23, 15) stays the same.
        assertNotEquals(full[15 * 176 + 43], captioned[15 * 176 + 43]);
        assertEquals(full[15 * 176 + 23], captioned[15 * 176 + 23]);
        // At 100 health the bar's red covers x 23 but not x 29 on row 190.
        assertEquals(0xdc1e1e, full[190 * 176 + 23] & 0xffffff);
        assertNotEquals(0xdc1e1e, full[190 * 176 + 29] & 0xffffff);
        assertTrue(count(full, 135, 183, 0xff0000) > 0);
        // A visible actor 0 at dialogTick 0 puts white caption text in the box at (35, 143), and
        // at tick 150 the box has no white.
        assertTrue(count(captioned, 35, 143, 0xffffff) > 0);
        assertEquals(0, count(gap, 35, 143, 0xffffff));
    }

    private static int[] paint(FireRescueCanvas engine) {
        // The image is 176 x 208, the size PurchaseMenu also draws for, and paint runs on the test
        // thread.
        Image image = Image.createImage(176, 208);
        engine.paint(image.getGraphics());
        int[] rgb = new int[176 * 208];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 208);
        return rgb;
    }

    /** Pixels of about the colour (text is smoothed) in the 40 x 20 box at (left, top). */
    private static int count(int[] rgb, int left, int top, int colour) {
        int n = 0;
        for (int y = top; y < top + 20; y++) {
            for (int x = left; x < left + 40; x++) {
                int near = 1;
                // A pixel counts only if each of the three colour channels is within 0x2f of the
                // target; alpha is never compared. 0xf0f0f0 is counted against white, since each
                // channel is 0x0f off.
                for (int shift = 0; shift < 24; shift += 8) {
                    near &= Math.abs((rgb[y * 176 + x] >> shift & 0xff) - (colour >> shift & 0xff)) < 0x30 ? 1 : 0;
                }
                n += near;
            }
        }
        return n;
    }

    @Test
    public void timeOutEndsTheMissionAndGoesBackToTheMenu() {
        FireRescueCanvas engine = play();
        // At 1, the clock runs out on the next second, giving the time-out state 17.
        engine.timeLeft = 1;
        waitFor(() -> gameState(engine) == 17);
        key(RIGHT_SOFT);
        waitFor(() -> current() instanceof MainCanvas && state(current()) == 1);
    }

    @Test
    public void lowHealthDrainsToDeathAndFireGoesBackToTheMenu() {
        FireRescueCanvas engine = play();
        // At health 9 the hero drains to the death state 13, with phase 21.
        engine.health = 9;
        waitFor(() -> gameState(engine) == 13);
        assertEquals(21, engine.phase);
        key(SELECT);
        waitFor(() -> current() instanceof MainCanvas && state(current()) == 1);
    }

    @Test
    public void leftSoftAsksToReturnAndResumesOrLeaves() {
        FireRescueCanvas engine = play();
        key(LEFT_SOFT);
        assertEquals(15, gameState(engine));
        // Remaining time counted in ticks, ten to a second; it stays fixed while paused (15) and
        // falls again once LEFT_SOFT resumes (12).
        int ticks = engine.timeLeft * 10 - engine.frameTicks;
        key(LEFT_SOFT);
        assertEquals(12, gameState(engine));
        waitFor(() -> engine.timeLeft * 10 - engine.frameTicks < ticks);
        // LEFT_SOFT pauses again, and RIGHT_SOFT from the pause leaves for the main menu.
        key(LEFT_SOFT);
        key(RIGHT_SOFT);
        waitFor(() -> current() instanceof MainCanvas);
    }

    @Test
    public void shopMovesCursorOpensPromptsAndGoesBack() {
        FireRescueCanvas engine = play();
        key(RIGHT_SOFT);
        waitFor(() -> current() instanceof PurchaseMenu);
        PurchaseMenu shop = (PurchaseMenu) current();
        // Opening the shop shows its rows, and the cursor wraps 1, 3, 1 on DOWN and back to 3 on
        // UP.
        assertFalse(PurchaseMenu.purchaseHidden);
        key(DOWN);
        assertEquals(3, shop.cursor);
        key(DOWN);
        assertEquals(1, shop.cursor);
        key(UP);
        assertEquals(3, shop.cursor);
        // SELECT on row 3 gives the mine prompt, state 13, and LEFT_SOFT declines it, leaving the
        // game paused.
        key(SELECT);
        waitFor(() -> current() == engine.menuCanvas);
        assertEquals(13, engine.menuCanvas.state);
        key(LEFT_SOFT);
        waitFor(() -> current() == engine);
        assertEquals(15, gameState(engine));
        // LEFT_SOFT resumes, RIGHT_SOFT reopens the same shop instance, and LEFT_SOFT in the shop
        // returns to the engine.
        key(LEFT_SOFT);
        key(RIGHT_SOFT);
        waitFor(() -> current() == shop);
        key(LEFT_SOFT);
        waitFor(() -> current() == engine);
    }

    @Test
    public void firstRunWritesTheLevelAndLaterRunsReadItAllBack() throws Exception {
        activationPrompt();
        // The first run saves only the level, 1, and a new MenuCanvas reads it back with
        // reviveState 0.
        assertArrayEquals(new int[]{1}, savedRecord());
        MenuCanvas reread = new MenuCanvas(GameMidlet.instance, GameMidlet.display);
        assertEquals(1, reread.level);
        assertEquals(0, reread.reviveState);
        // saveProgress is static, so call gets the Class; after a save of level 2, revive 1 and 5
        // mines, a new engine reads these back and startLevel gives 9 mines.
        call(MenuCanvas.class, "saveProgress", 2, (byte) 1, 5);
        FireRescueCanvas next = new FireRescueCanvas(GameMidlet.instance);
        assertEquals(2, next.menuCanvas.level);
        assertEquals(1, next.menuCanvas.reviveState);
        next.startLevel();
        assertEquals(9, next.mines);
    }

    @Test
    public void resumeKeepsTheScreenAndDestroyStopsTheEngine() throws Exception {
        FireRescueCanvas engine = activationPrompt();
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        // Pausing and starting again leaves the prompt on screen, and destroyApp ends the game
        // thread within 5 s.
        access.pauseApp();
        access.startApp();
        assertSame(engine.menuCanvas, current());
        Thread loop = engine.gameThread;
        access.destroyApp(true);
        loop.join(5000);
        assertFalse(loop.isAlive());
    }
}
