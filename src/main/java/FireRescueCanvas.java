/*
 * Runs a scrolling fire-rescue level on a MIDP Canvas. A game thread ticks about every 50 ms,
 * advancing play through updateFrame and then repainting, while paint draws whichever screen
 * gameState selects. startLevel configures one of three levels, building the hero, enemies, bosses
 * and the person to rescue, and loadMap then fills the tile layers from a map resource. During
 * play the hero walks the tile map, sprays water drops held in flyingItems and throws mines.
 * Per-level passes test the hero, drops and blasts against tile ids to put out flames, block
 * movement and deal damage, and key handlers move between the intro dialog, play, the state 15
 * screen, result screens and loading.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so one object is both the screen and the game loop body: startThread runs
 * run on a new thread, and stopThread ends that loop by clearing gameThread.
 */
final class FireRescueCanvas extends Canvas implements Runnable {

    GameMidlet midlet;

    /**
     * Bold system fonts: the small one draws dialog text and the pass, fail and win screens, and
     * the large one the death and state 15 screens.
     */
    private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    /**
     * Boss home positions, indexed [levelIndex][boss]. Column 0 belongs to bossSprite and column 1
     * to bossSprite2. updateBoss also uses column 0 as the centre of the first boss's ±40 px
     * facing range.
     */
    private static final int[][] bossPosX = new int[][]{{1128, 1920}, {456, 1200}, {504, 960}};

    /**
     * Boss home y, with the same [levelIndex][boss] layout as bossPosX. The level 1 leash in
     * updateFrame pushes a chasing boss back down to y 264 or 288 when it rises above them.
     */
    private static final int[][] bossPosY = new int[][]{{168, 552}, {360, 360}, {120, 288}};

    /**
     * Patrol centres for the enemies, indexed [levelIndex][enemy]. updateEnemyPatrol turns an
     * enemy around once it is more than 30 px from its entry.
     */
    private static final int[][] enemyHomeX = new int[][]{{150, 720, 840, 1500, 1510, 1500}, {360, 864, 1440, 192, 1700, 1600}, {200, 480, 480, 694, 768, 1056}};
    /**
     * Dialog text that drawDialog shows two lines at a time: entries 0–9 go with portrait 0, 10–21
     * with portrait 3, 22–23 with portrait 1 and 24 with portrait 2. startLevel overwrites entry 0
     * for levels 1 and 2.
     */
    private final String[] dialogLines = new String[]{"牛湖区有火灾,", "火势蔓延很快.", "已经有数栋楼", "处于大火中，", "居民生命财产", "被严重威胁.", "本市消防大队", "已经紧急出动.", "我们会持续关", "注灭火情况.", "发生火灾,", "火势很大,", "1,2队出动.", "跟我来！！", "救伤员出来！", "你感觉怎么样？", "还能走吗？", "这里很危险，", "你得赶紧撤离。", "赶快抢救伤员", "你先把伤员送到", "安全地带。", "我喘不过气…", "你多当心啊…", "注意休息！"};
    /**
     * Passed to GameMidlet.instance.onEngineExit once the loading bar fills; startLevel sets it to
     * 1, and nothing else here changes it.
     */
    private byte exitCode;
    /**
     * Map height and width in 24 px tiles, set per level by startLevel and used to size and read
     * all three layers; the widest map, 100 columns, still fits in a byte.
     */
    private byte mapRows;
    private byte mapCols;
    /**
     * paint draws these states: 16 drawScene, 12 drawGame, 18 drawLoading, 13 drawDeathScreen, 15
     * drawReturnScreen, 11 drawPassScreen, 17 drawFailScreen and 14 drawWinScreen. Any other
     * value draws nothing.
     */
    private int gameState;
    /**
     * Raised by 10 per flame put out, 50 per water hit on an enemy and 100 per water hit on a
     * boss; lowered by 10 per tick on a flame or touching the first boss, and by 50 per tick of
     * the phase 21 drain.
     */
    int score;
    /**
     * 0, 1 or 2. It picks the row of every per-level table, the map and tileset resources, and
     * which collision, blast and water pass runs; passing level 2 leads to state 14 instead of
     * another level.
     */
    int levelIndex = 0;
    /**
     * Number of 24 px cells in each row of the tileset image. drawMap and drawOverlay use it to
     * turn a 1-based tile id into a source cell.
     */
    public int tilesPerRow;
    /**
     * Counts 0 to 3, one step per play tick; drawMap swaps the burning tile ids when it is 3 and
     * swaps them back when it is 0.
     */
    public int animFrame;
    /**
     * Map width in pixels, mapCols × 24 in every branch of startLevel (2400, 1920 or 1200).
     * moveHero stops scrolling 88 px before it and stops the hero 30 px before it.
     */
    public int worldWidth;
    /**
     * Remaining time, drawn as up to three digits. One unit passes every 10 play ticks, so the 600
     * that startLevel sets lasts at least 300 s at the loop's 50 ms pacing; at 0 the fail screen
     * (state 17) appears.
     */
    public int timeLeft;
    /**
     * Play ticks since timeLeft last dropped. tickGame raises it before each updateFrame, and
     * updateFrame resets it at 10.
     */
    public int frameTicks;
    /**
     * Number of 6 px health segments that drawStatus shows, 0 to 7, derived from health by
     * updateHealthBars.
     */
    public int healthBars;
    /**
     * Mines left. startLevel gives 4 plus menuCanvas.bombCount, each KEY_NUM3 throw uses one, and
     * at 0 the key does nothing.
     */
    public int mines;
    /**
     * Shared dialog clock. The intro adds 3 per tick and 20 per FIRE press, and the rescue dialog
     * adds 2 per tick. It is reset to 0 when play starts and after each rescued person has left.
     */
    public int dialogTick;
    /**
     * People brought out in this level. The fifth ends the level in updateFrame, and the count
     * also picks where updateRescuedLeaving places the next person.
     */
    public int rescueCount;
    /**
     * Built per level with this canvas; drawHero uses it for the four standing-still frames.
     */
    private PlayerController playerCtrl;
    /**
     * The five dialog portraits, each wrapping the actorSprites entry at the same index. Only the
     * lowest active index is drawn each frame.
     */
    private Actor[] actors = new Actor[5];
    /**
     * First map column and row that any tile pass looks at, derived from viewX and viewY in
     * drawMap. The collision, blast and water passes scan at most 10 × 10 tiles from here, using
     * the values left by the last paint.
     */
    private int tileStartCol;
    private int tileStartRow;
    /**
     * World position of the view's top-left corner. drawViewport copies it from −scrollX and
     * −scrollY when those are negative, and the HUD, dialog and tile culling are all placed
     * relative to it.
     */
    private int viewX;
    private int viewY;
    /**
     * Step of the mine being thrown: 5 px along faceDir, given to its Actor by keyPressed.
     */
    private int throwDx;
    private int throwDy;
    /**
     * Set to −2 by startLevel. updateEnemyPatrol gives an enemy this value once it passes 30 px
     * right of its centre, and the negated value once it passes 30 px left.
     */
    protected int enemySpeed;
    /**
     * Base tile layer, [row][col], holding 1-based tileset ids with 0 for empty. Drawing,
     * collision, water and blast code all rewrite ids in place: flames swap between 65/66 or 23/33
     * as they animate, and turn into other ids when put out.
     */
    private byte[][] tileMap;
    /**
     * Second layer, drawn over the base and also over the hero unless heroInFront is set.
     * Collision reads it for walk-behind objects, and water stops at its ids 51–53 on levels 0 and
     * 2.
     */
    private byte[][] overlayMap;
    /**
     * Third layer, read only on level 1. A value of 1 or 2 on a flame cell decides what the flame
     * becomes: water turns it into 14 or 3.
     */
    private byte[][] triggerMap;
    /**
     * Graphics translation of the world, 0 or negative. During play only moveHero changes these,
     * in 4 px steps, and never above 0; drawViewport applies them so that everything else draws in
     * world coordinates.
     */
    private int scrollX;
    private int scrollY;
    public int heroStartX;
    public int heroStartY;
    /**
     * 20 is normal play; 21 drains health until the death screen, state 13, appears.
     */
    public int phase;
    /**
     * Per-tick hero velocity: ±4 px on one axis or 0. moveHero chooses it, every collision block
     * zeroes it, and drawHero hands it to PlayerController.placeSprite.
     */
    public int heroVx;
    public int heroVy;
    /**
     * Position of the rescued person while walking away, drawn with manImages[2];
     * updateRescuedLeaving moves rescueY down 5 px per tick.
     */
    public int rescueX;
    public int rescueY;
    /**
     * Starts at 200. It drops 1 per tick on a flame or a boss and 10 per tick on an enemy; below
     * 10 updateFrame switches to the drain phase.
     */
    public int health;
    /**
     * Damage on each boss from water and blasts; reaching 500 kills it in updateBoss or
     * updateBoss2.
     */
    public int bossHits;
    public int boss2Hits;
    /**
     * Start position of each of the five enemies, [levelIndex][enemy], with y in enemyStartY.
     * These differ from the patrol centres in enemyHomeX, so an enemy that starts more than 30 px
     * away turns on its first patrol check: level 0 enemy 0 starts at 200 against centre 150, so
     * it gets state −1 and speed −2.
     */
    private int[][] enemyStartX = new int[][]{{200, 400, 600, 1420, 1510}, {360, 864, 1440, 192, 1700}, {210, 460, 440, 680, 750}};

    private int[][] enemyStartY = new int[][]{{390, 390, 390, 96, 576}, {144, 144, 144, 384, 380}, {250, 258, 120, 288, 288}};
    private Enemy[] enemies;
    private AnimSprite[] enemySprites;
    /**
     * Facing of each enemy: 1 after turning at the left patrol limit, −1 after the right one.
     * startLevel sets every entry to −1, and drawEnemies picks the draw mode from it.
     */
    private int[] enemyState;
    private AnimSprite[] enemyDeadSprites;
    private AnimSprite heroSprite;
    private AnimSprite throwSprite;
    private AnimSprite explodeSprite;
    /**
     * Damage per enemy: 10 per water drop and 101 per blast tick. Only above 100 does updateFrame
     * kill the enemy, so ten drops (100) do nothing and the eleventh (110) kills.
     */
    private int[] enemyHits;
    private AnimSprite[] actorSprites;
    /**
     * Each enemy is alive, dying (its fire sprite is playing) or neither. updateEnemyPatrol makes
     * a dying enemy alive again once that sprite reaches its last frame.
     */
    private boolean[] enemyAlive;
    private boolean[] enemyDying;
    /**
     * The two bosses and their death effects; the effect actors are built at the boss's current
     * position by initBossSprite and initBossSprite2 when it dies.
     */
    private Actor bossSprite;
    private Actor bossSprite2;
    private Actor bossFxSprite;
    private Actor bossFxSprite2;
    private Actor throwActor;
    private Actor explodeActor;
    private Actor rescueActor;
    /**
     * At most one mine and one blast exist at a time: a new KEY_NUM3 throw replaces throwActor,
     * and updateMine turns the mine into the blast.
     */
    private boolean throwActive;
    private boolean explodeActive;
    /**
     * Alive bosses are drawn and can be hurt. Hit means the boss was touched or soaked and now
     * chases the hero. Dying means its death effect is playing. Once alive and dying are both
     * false, the boss is gone for the level.
     */
    private boolean bossAlive;
    private boolean boss2Alive;
    private boolean bossHit;
    private boolean boss2Hit;
    private boolean bossDying;
    private boolean boss2Dying;
    /**
     * Per portrait, active decides which portrait is drawn (the lowest active index wins) and
     * visible decides whether its dialog text is drawn as well.
     */
    private boolean[] actorActive;
    private boolean[] actorVisible;
    private AnimSprite bossAnim;
    private AnimSprite boss2Anim;
    private AnimSprite rescueAnim;
    private AnimSprite bossFxAnim;
    private AnimSprite boss2FxAnim;
    /**
     * Direction codes shared by movement, water and drawing: 1 right, −1 left, 3 up, −3 down, 0
     * still. moveDir is what the hero is doing now and is cleared by key release, collisions and
     * the rescue; faceDir keeps the last direction for standing frames, water and mines.
     */
    private int moveDir;
    private int faceDir;
    /**
     * throwTick counts to 1 in sprayWater and is reset there; throwFrame is the live flag, 1,
     * copied into each new drop.
     */
    private int throwTick;
    private int throwFrame;
    /**
     * 1 or −1. drawBoss picks its draw call from bossFacing, and updateBoss flips it 40 px either
     * side of the home x.
     */
    private int bossFacing;
    private int boss2Facing;
    /**
     * Cleared by FIRE and set again by any key release during play, so one press sprays one drop;
     * while it is false, UP and DOWN are ignored.
     */
    private boolean canThrow;
    private boolean paintDone;
    /**
     * Set by a collision pass when the hero touches certain tile ids, or on level 1 when a flame
     * is in range while he stands still. updateFrame only calls moveHero once it is set, and only
     * resetFlags clears it.
     */
    private boolean hitSolid;
    /**
     * True while the rescue dialog runs; handleKey then ignores input and keeps the hero still.
     */
    private boolean rescuing;
    /**
     * rescueVisible draws the person waiting to be rescued; while rescuedLeaving is set, drawGame
     * draws the figure walking away instead.
     */
    private boolean rescuedLeaving;
    private boolean rescueVisible;
    /**
     * Depth order against overlay tiles. When true, drawGame draws the overlay before the hero so
     * he appears in front; the level 1 collision pass sets it from where the hero's feet are
     * relative to walk-behind overlays.
     */
    private boolean heroInFront;
    /**
     * Water drops in flight, each an int[4] of x, y, direction (faceDir when sprayed) and a live
     * flag. The water passes move the drops and remove any whose flag becomes 0, and drawWater
     * reads them during paint.
     */
    private Vector flyingItems;
    private Image tilesImage;
    protected Image[] manImages;
    private Image waterImage;
    private Image[] dojuImages;
    private Image[] headImages;
    private Image[] bombImages;
    private Image bossImage;
    private Image boss1Image;
    private Image[] fireImages;
    Thread gameThread;
    MenuCanvas menuCanvas;
    /**
     * Set by loadMap: false when this level is past menuCanvas.level, true otherwise.
     */
    boolean canContinue;
    boolean inGame;
    PurchaseMenu purchaseMenu;
    /**
     * Raw code of the last released key, stored before Math.abs so that tickGame can replay it
     * unchanged through keyReleased.
     */
    public int lastKeyCode;
    /**
     * Width in pixels of the loading bar's fill; drawLoading grows it 2 px per paint up to 78.
     */
    int loadingWidth;
    int loadingTick;
    /**
     * When the canvas was built; 30 s after this, while reviveState is 0, tickGame hands over to
     * the menu.
     */
    long startMillis;

    /**
     * Loads the level-independent images once; startLevel only builds sprites from them, and the
     * per-level tileset is loaded by loadMap. The canvas also builds its own MenuCanvas and
     * PurchaseMenu on GameMidlet.display and takes the full screen.
     */
    public FireRescueCanvas(GameMidlet midlet) {
        enemies = new Enemy[5];
        enemySprites = new AnimSprite[5];
        enemyState = new int[5];
        enemyDeadSprites = new AnimSprite[5];
        enemyHits = new int[5];
        actorSprites = new AnimSprite[5];
        actorActive = new boolean[5];
        // Portrait 0 starts visible, so the intro dialog text is drawn from the first frame.
        actorVisible = new boolean[]{true, false, false, false, false};
        manImages = new Image[3];
        dojuImages = new Image[3];
        headImages = new Image[4];
        bombImages = new Image[2];
        fireImages = new Image[3];
        loadingTick = 0;
        loadingWidth = 0;
        startMillis = System.currentTimeMillis();
        this.midlet = midlet;
        menuCanvas = new MenuCanvas(this.midlet, GameMidlet.display);
        purchaseMenu = new PurchaseMenu(this.midlet, GameMidlet.display);
        setFullScreenMode(true);
        for (int idx = 0; idx < manImages.length; ++idx) {
            manImages[idx] = GameMidlet.loadImage("/res/man" + idx + ".png");
        }
        for (int idx = 0; idx < dojuImages.length; ++idx) {
            dojuImages[idx] = GameMidlet.loadImage("/res/doju" + idx + ".png");
        }
        for (int idx = 0; idx < headImages.length; ++idx) {
            headImages[idx] = GameMidlet.loadImage("/res/head" + idx + ".png");
        }
        for (int idx = 0; idx < bombImages.length; ++idx) {
            bombImages[idx] = GameMidlet.loadImage("/res/bomb" + idx + ".png");
        }
        waterImage = GameMidlet.loadImage("/res/water.png");
        bossImage = GameMidlet.loadImage("/res/boss.png");
        boss1Image = GameMidlet.loadImage("/res/boss1.png");
        for (int idx = 0; idx < fireImages.length; ++idx) {
            fireImages[idx] = GameMidlet.loadImage("/res/fire" + idx + ".png");
        }
    }

    /**
     * Loads the level's tileset and fills the layers in place, so it must run after startLevel has
     * set mapRows and mapCols and allocated the arrays. The map resource is raw bytes, row by row:
     * all of tileMap, then overlayMap, and on level 1 a third block for triggerMap. Example: level
     * 1 is 20 × 80, so 1600 bytes per layer and 4800 in all.
     */
    private void loadMap() {
        tilesImage = GameMidlet.loadImage("/res/bj" + levelIndex + ".png");
        if (levelIndex > menuCanvas.level) {
            System.out.println("mapguan" + levelIndex);
            System.out.println("level" + menuCanvas.level);
            canContinue = false;
            System.out.println("goon  " + canContinue);
        } else {
            canContinue = true;
        }
        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/map/" + levelIndex + ".txt"));
            for (int row = 0; row < mapRows; ++row) {
                for (int col = 0; col < mapCols; ++col) {
                    tileMap[row][col] = stream.readByte();
                }
            }
            for (int row = 0; row < mapRows; ++row) {
                for (int col = 0; col < mapCols; ++col) {
                    overlayMap[row][col] = stream.readByte();
                }
            }
            if (levelIndex == 1) {
                for (int row = 0; row < mapRows; ++row) {
                    for (int col = 0; col < mapCols; ++col) {
                        triggerMap[row][col] = stream.readByte();
                    }
                }
            }
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clears per-level flags before handleKey starts the next level. startLevel sets several of
     * them again itself; this is where hitSolid, rescuing, rescuedLeaving, the hit and dying
     * flags, and the mine and blast flags are cleared.
     */
    private void resetFlags() {
        for (int idx = 0; idx < actorActive.length; ++idx) {
            actorActive[idx] = false;
        }
        for (int idx = 0; idx < actorVisible.length; ++idx) {
            actorVisible[idx] = false;
        }
        actorVisible[0] = true;
        throwActive = false;
        explodeActive = false;
        bossAlive = false;
        boss2Alive = false;
        bossHit = false;
        boss2Hit = false;
        bossDying = false;
        boss2Dying = false;
        canThrow = false;
        hitSolid = false;
        rescuing = false;
        rescuedLeaving = false;
        rescueVisible = false;
        paintDone = false;
        heroInFront = false;
    }

    /**
     * Builds a fresh level for levelIndex and enters the intro dialog (state 16, phase 20). The
     * per-level values are set first because everything after reads them: the layers are sized
     * from mapRows and mapCols, the enemies take their level's start row, initBoss and initBoss2
     * read levelIndex, and loadMap fills the layers last.
     */
    public final void startLevel() {
        gameState = 16;
        phase = 20;
        exitCode = 1;
        enemySpeed = -2;
        flyingItems = new Vector();
        throwFrame = 1;
        heroInFront = false;
        actorActive[0] = true;
        // The person to rescue, a looping two-frame sprite. Each level branch below sets its first
        // spot, and updateRescuedLeaving moves it after every rescue.
        rescueAnim = new AnimSprite(manImages[1], 2, 1);
        rescueAnim.setLooping(true);
        rescueAnim.setSequence(0);
        rescueActor = new Actor(rescueAnim, 0, 0);
        // In each branch worldWidth equals mapCols × 24 (80 × 24 = 1920, 50 × 24 = 1200, 100 × 24
        // = 2400), and the start scroll puts the hero start inside the 176 × 208 view. Example,
        // level 0: scrollY −312 shows y 312–520, which covers the start at y 400.
        if (levelIndex == 1) {
            heroStartY = 120;
            heroStartX = 120;
            tilesPerRow = 7;
            scrollX = -20;
            scrollY = -5;
            mapRows = 20;
            mapCols = 80;
            worldWidth = 1920;
            rescueActor.getSprite().setPosition(240, 144);
            dialogLines[0] = "欧美区发生大火,";
        } else if (levelIndex == 2) {
            tilesPerRow = 8;
            heroStartY = 264;
            heroStartX = 35;
            mapRows = 15;
            mapCols = 50;
            scrollX = -5;
            scrollY = -150;
            worldWidth = 1200;
            dialogLines[0] = "澳美区发生大火,";
            rescueActor.getSprite().setPosition(384, 264);
        } else if (levelIndex == 0) {
            heroStartX = 20;
            heroStartY = 400;
            tilesPerRow = 8;
            scrollY = -312;
            mapRows = 28;
            mapCols = 100;
            worldWidth = 2400;
            rescueActor.getSprite().setPosition(1200, 408);
        }
        enemyAlive = new boolean[5];
        enemyDying = new boolean[5];
        // Fourteen frames in one row. drawHero passes a frame range per direction, and moveHero
        // jumps to the start of that range when the current frame is outside it.
        heroSprite = new AnimSprite(manImages[0], 14, 1);
        heroSprite.setLooping(true);
        heroSprite.setSpeed(4);
        heroSprite.setPosition(heroStartX, heroStartY);
        bossFacing = 1;
        faceDir = 1;
        boss2Facing = 1;
        canThrow = true;
        playerCtrl = new PlayerController(this);
        timeLeft = 600;
        healthBars = 7;
        health = 200;
        mines = 4 + menuCanvas.bombCount;
        rescueCount = 0;
        bossHits = 0;
        boss2Hits = 0;
        bossAlive = true;
        boss2Alive = true;
        rescueVisible = true;
        tileMap = new byte[mapRows][mapCols];
        overlayMap = new byte[mapRows][mapCols];
        triggerMap = new byte[mapRows][mapCols];
        // Portraits 0–2 are single frames. Portraits 3 and 4 share the two-frame headImages[3],
        // and 4 is set not to loop after the loop below has made every portrait loop.
        actorSprites[0] = new AnimSprite(headImages[0], 1, 1);
        actorSprites[1] = new AnimSprite(headImages[1], 1, 1);
        actorSprites[2] = new AnimSprite(headImages[2], 1, 1);
        actorSprites[3] = new AnimSprite(headImages[3], 2, 1);
        actorSprites[4] = new AnimSprite(headImages[3], 2, 1);
        for (int idx = 0; idx < actorSprites.length; ++idx) {
            actorSprites[idx].setLooping(true);
            actorSprites[idx].setSequence(0);
        }
        actorSprites[4].setLooping(false);
        for (int idx = 0; idx < actors.length; ++idx) {
            actors[idx] = new Actor(actorSprites[idx], 0, 0);
        }
        // Every enemy restarts alive, facing −1, with no damage and a fresh two-by-two fire sprite
        // at its start position.
        for (int idx = 0; idx < enemies.length; ++idx) {
            enemies[idx] = new Enemy(this);
            enemyAlive[idx] = true;
            enemyDying[idx] = false;
            enemyState[idx] = -1;
            enemyHits[idx] = 0;
            enemySprites[idx] = new AnimSprite(fireImages[0], 2, 2);
            enemySprites[idx].setLooping(true);
            enemySprites[idx].setPosition(enemyStartX[levelIndex][idx], enemyStartY[levelIndex][idx]);
        }
        initBoss();
        initBoss2();
        loadMap();
    }

    /**
     * Replacing gameThread is enough to end any older loop, because run only continues while its
     * thread is the current gameThread.
     */
    final synchronized void startThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Does not interrupt the thread: run notices it is no longer gameThread on its next pass,
     * after at most one tick and sleep.
     */
    final synchronized void stopThread() {
        gameThread = null;
    }

    /**
     * Draws the screen for the current gameState; any other value draws nothing. It reads the same
     * fields the game thread updates, and asks for garbage collection after every frame.
     */
    protected final void paint(Graphics g) {
        if (gameState == 16) {
            drawScene(g);
        } else if (gameState == 12) {
            drawGame(g);
        } else if (gameState == 18) {
            drawLoading(g);
        } else if (gameState == 13) {
            drawDeathScreen(g);
        } else if (gameState == 15) {
            drawReturnScreen(g);
        } else if (gameState == 11) {
            drawPassScreen(g);
        } else if (gameState == 17) {
            drawFailScreen(g);
        } else if (gameState == 14) {
            drawWinScreen(g);
        }
        paintDone = true;
        if (!paintDone) {
            gameState = 15;
        }
        if (!paintDone) {
            gameState = 12;
            this.repaint();
        }
        System.gc();
    }

    /**
     * Intro dialog screen (state 16): the map, hero and overlay without bosses, enemies or water,
     * then the HUD and only the first active portrait with its text, because the loop stops at the
     * first active index.
     */
    private void drawScene(Graphics g) {
        drawViewport(g);
        drawHero(g);
        drawOverlay(g);
        drawStatus(g, 7);
        for (int idx = 0; idx < actorActive.length; ++idx) {
            if (actorActive[idx]) {
                drawActor(g, idx);
                if (actorVisible[idx]) {
                    drawDialog(g, idx);
                }
                break;
            }
        }
    }

    /**
     * Layer order matters: map, overlay behind the hero when heroInFront is set, bosses, the
     * person to rescue, water and hero, enemies, overlay in front otherwise, HUD, mine, blast,
     * portrait and dialog, and the mine count on top.
     */
    private void drawGame(Graphics g) {
        drawViewport(g);
        if (heroInFront) {
            drawOverlay(g);
        }
        if (levelIndex == 0) {
            drawBossesLevel0(g);
        } else if (levelIndex == 2) {
            drawBossesLevel2(g);
        } else if (levelIndex == 1) {
            drawBossesLevel1(g);
        }
        if (rescuedLeaving) {
            // The walking-away figure is the whole manImages[2] image, clipped to its own size.
            drawClipped(g, rescueX, rescueY, manImages[2], 0, 0, manImages[2].getWidth(), manImages[2].getHeight());
        } else if (rescueVisible) {
            drawRescue(g);
        }
        // Water is drawn over the hero only while he faces down (−3); in every other direction he
        // covers it. In the drain phase neither is drawn.
        if (phase == 20) {
            if (faceDir == -3) {
                drawHero(g);
                drawWater(g);
            } else {
                drawWater(g);
                drawHero(g);
            }
        }
        drawEnemies(g);
        if (!heroInFront) {
            drawOverlay(g);
        }
        drawStatus(g, 7);
        if (throwActive) {
            drawThrow(g);
        }
        if (explodeActive) {
            drawExplosion(g);
        }
        for (int idx = 0; idx < actorActive.length; ++idx) {
            if (actorActive[idx]) {
                drawActor(g, idx);
                if (actorVisible[idx]) {
                    drawDialog(g, idx);
                }
                break;
            }
        }
        drawMineCount(g);
    }

    /**
     * Level 0 bosses are drawn only while the hero is inside a band around them: x 889–1535 for
     * the first (home 1128) and 1441–2351 for the second (home 1920). Outside the band they are
     * still updated and can still touch the hero or be hit by water.
     */
    private void drawBossesLevel0(Graphics g) {
        if (heroSprite.getX() > 888 && heroSprite.getX() < 1536) {
            if (bossAlive) {
                drawBoss(g);
            } else if (bossDying) {
                drawBossDeath(g);
            }
        }
        if (heroSprite.getX() > 1440 && heroSprite.getX() < 2352) {
            if (boss2Alive) {
                drawBoss2(g);
            } else if (boss2Dying) {
                drawBoss2Death(g);
            }
        }
    }

    /**
     * On level 1 both bosses are drawn wherever the hero is.
     */
    private void drawBossesLevel1(Graphics g) {
        if (bossAlive) {
            drawBoss(g);
        } else if (bossDying) {
            drawBossDeath(g);
        }
        if (boss2Alive) {
            drawBoss2(g);
        } else if (boss2Dying) {
            drawBoss2Death(g);
        }
    }

    /**
     * Level 2 draw bands: x 217–767 for the first boss (home 504) and 745–1199 for the second
     * (home 960).
     */
    private void drawBossesLevel2(Graphics g) {
        if (heroSprite.getX() > 216 && heroSprite.getX() < 768) {
            if (bossAlive) {
                drawBoss(g);
            } else if (bossDying) {
                drawBossDeath(g);
            }
        }
        if (heroSprite.getX() > 744 && heroSprite.getX() < 1200) {
            if (boss2Alive) {
                drawBoss2(g);
            } else if (boss2Dying) {
                drawBoss2Death(g);
            }
        }
    }

    /**
     * Finds the first visible tile from the view position, then walks every tile from there to the
     * map's far corner and draws only those within the view plus a margin: 25 px to the left, 20
     * px above, and up to 176 and 208 px beyond. Example: viewX 100 and viewY 312 give
     * tileStartCol 4 and tileStartRow 13.
     */
    private void drawMap(Graphics g) {
        if (scrollX < 0) {
            tileStartCol = viewX / 24;
        }
        if (scrollY < 0) {
            tileStartRow = viewY / 24;
        }
        int startRow = tileStartRow;
        while (startRow < mapRows) {
            for (int startCol = tileStartCol; startCol < mapCols; ++startCol) {
                if (viewX - 25 <= startCol * 24 && startCol * 24 <= viewX + 176 && viewY - 20 <= startRow * 24 && startRow * 24 <= viewY + 208 && tileMap[startRow][startCol] > 0) {
                    // Flames animate by rewriting tileMap itself: on level 1, 23 becomes 33 when
                    // animFrame is 3 and returns to 23 when it is 0; other levels do the same with
                    // 65 and 66. Because the map can hold either id, every flame test elsewhere
                    // accepts both.
                    if (levelIndex == 1) {
                        if (tileMap[startRow][startCol] == 23 && animFrame == 3) {
                            tileMap[startRow][startCol] = 33;
                        } else if (tileMap[startRow][startCol] == 33 && animFrame == 0) {
                            tileMap[startRow][startCol] = 23;
                        }
                    } else if (levelIndex != 1) {
                        if (tileMap[startRow][startCol] == 65 && animFrame == 3) {
                            tileMap[startRow][startCol] = 66;
                        } else if (tileMap[startRow][startCol] == 66 && animFrame == 0) {
                            tileMap[startRow][startCol] = 65;
                        }
                    }
                    // Ids are 1-based, so subtracting 1 gives the tileset cell. Example: id 19
                    // with 8 cells per row reads from x (18 % 8) × 24 = 48 and y (18 / 8) × 24 =
                    // 48.
                    drawClipped(g, startCol * 24, startRow * 24, tilesImage, (tileMap[startRow][startCol] - 1) % tilesPerRow * 24, (tileMap[startRow][startCol] - 1) / tilesPerRow * 24, 24, 24);
                }
            }
            ++startRow;
        }
    }

    /**
     * Live enemies are drawn with mode 0 when enemyState is 1 and mode 1 when it is -1. Dead
     * enemies show their dying sprite until updateEnemyPatrol revives them.
     */
    private void drawEnemies(Graphics g) {
        for (int idx = 0; idx < enemies.length; ++idx) {
            if (enemyAlive[idx]) {
                if (enemyState[idx] == 1) {
                    enemies[idx].draw(g, enemySprites[idx], 0);
                } else if (enemyState[idx] == -1) {
                    enemies[idx].draw(g, enemySprites[idx], 1);
                }
            } else if (enemyDying[idx]) {
                enemies[idx].draw(g, enemyDeadSprites[idx], 0);
            }
        }
    }

    /**
     * Same culling and id-to-cell rule as drawMap, applied to overlayMap and without animation; it
     * reuses the start row and column from the last drawMap.
     */
    private void drawOverlay(Graphics g) {
        int startRow = tileStartRow;
        while (startRow < mapRows) {
            for (int startCol = tileStartCol; startCol < mapCols; ++startCol) {
                if (viewX - 25 <= startCol * 24 && startCol * 24 <= viewX + 176 && viewY - 20 <= startRow * 24 && startRow * 24 <= viewY + 208 && overlayMap[startRow][startCol] > 0) {
                    drawClipped(g, startCol * 24, startRow * 24, tilesImage, (overlayMap[startRow][startCol] - 1) % tilesPerRow * 24, (overlayMap[startRow][startCol] - 1) / tilesPerRow * 24, 24, 24);
                }
            }
            ++startRow;
        }
    }

    private void drawExplosion(Graphics g) {
        explodeActor.draw(g);
    }

    private void drawThrow(Graphics g) {
        throwActor.draw(g);
    }

    private void drawMineCount(Graphics g) {
        g.setColor(255, 0, 0);
        // The count sits near the bottom-right of the view, at viewX + 135 and viewY + 183.
        g.drawString("雷 X " + mines, viewX + 160 - 40 + 15, viewY + 200 + 3 - 20, 0);
    }

    /**
     * Must run first in a frame: it applies the scroll translation, refreshes viewX and viewY from
     * it, blacks out from the world origin to the far corner of the view, and then draws the base
     * map.
     */
    private void drawViewport(Graphics g) {
        g.translate(scrollX, scrollY);
        if (scrollX < 0) {
            viewX = -scrollX;
        }
        if (scrollY < 0) {
            viewY = -scrollY;
        }
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, viewX + 176, viewY + 208);
        drawMap(g);
    }

    /**
     * Picks the text for portrait idx from dialogTick and draws up to two lines at viewX + 35, 143
     * and 163 px below the view top. Portrait 0 changes its pair every 30 ticks up to 140.
     * Portrait 3 shows one set of lines during a rescue and another outside it.
     */
    private void drawDialog(Graphics g, int idx) {
        g.setColor(255, 255, 255);
        g.setFont(smallFont);
        if (idx == 0) {
            if (dialogTick < 30) {
                g.drawString(dialogLines[0], viewX + 35, viewY + 150 - 5 - 2, 20);
                g.drawString(dialogLines[1], viewX + 35, viewY + 170 - 5 - 2, 20);
            } else if (dialogTick >= 30 && dialogTick < 60) {
                g.drawString(dialogLines[2], viewX + 35, viewY + 150 - 5 - 2, 20);
                g.drawString(dialogLines[3], viewX + 35, viewY + 170 - 5 - 2, 20);
            } else if (dialogTick >= 60 && dialogTick < 90) {
                g.drawString(dialogLines[4], viewX + 35, viewY + 150 - 5 - 2, 20);
                g.drawString(dialogLines[5], viewX + 35, viewY + 170 - 5 - 2, 20);
            } else if (dialogTick >= 90 && dialogTick < 120) {
                g.drawString(dialogLines[6], viewX + 35, viewY + 150 - 5 - 2, 20);
                g.drawString(dialogLines[7], viewX + 35, viewY + 170 - 5 - 2, 20);
            } else if (dialogTick < 140 && dialogTick >= 120) {
                g.drawString(dialogLines[8], viewX + 35, viewY + 150 - 5 - 2, 20);
                g.drawString(dialogLines[9], viewX + 35, viewY + 170 - 5 - 2, 20);
            }
        } else if (idx == 3) {
            // The rescue branch leaves 20–39 and 100 onward empty, because updateRescueDialog
            // shows portraits 1 and 2 at those times; their text is handled in the branches below.
            if (rescuing) {
                if (dialogTick < 20) {
                    g.drawString(dialogLines[15], viewX + 35, viewY + 150 - 5 - 2, 20);
                    g.drawString(dialogLines[16], viewX + 35, viewY + 170 - 5 - 2, 20);
                } else if (dialogTick < 60 && dialogTick >= 40) {
                    g.drawString(dialogLines[17], viewX + 35, viewY + 150 - 5 - 2, 20);
                    g.drawString(dialogLines[18], viewX + 35, viewY + 170 - 5 - 2, 20);
                } else if (dialogTick < 80 && dialogTick >= 60) {
                    g.drawString(dialogLines[19], viewX + 35, viewY + 150 - 5 - 2, 20);
                } else if (dialogTick < 100 && dialogTick >= 80) {
                    g.drawString(dialogLines[20], viewX + 35, viewY + 150 - 5 - 2, 20);
                    g.drawString(dialogLines[21], viewX + 35, viewY + 170 - 5 - 2, 20);
                }
            } else if (dialogTick < 160) {
                g.drawString(dialogLines[10], viewX + 35, viewY + 150 - 5 - 2, 20);
                g.drawString(dialogLines[11], viewX + 35, viewY + 170 - 5 - 2, 20);
            } else if (dialogTick >= 160 && dialogTick < 180) {
                g.drawString(dialogLines[12], viewX + 35, viewY + 150 - 5 - 2, 20);
                g.drawString(dialogLines[13], viewX + 35, viewY + 170 - 5 - 2, 20);
            } else if (dialogTick >= 180) {
                g.drawString(dialogLines[14], viewX + 35, viewY + 150 - 5 - 2, 20);
            }
        } else if (idx == 1) {
            if (dialogTick < 40 && dialogTick >= 20) {
                g.drawString(dialogLines[22], viewX + 35, viewY + 150 - 5 - 2, 20);
                g.drawString(dialogLines[23], viewX + 35, viewY + 170 - 5 - 2, 20);
            }
        } else if (idx == 2 && dialogTick < 120 && dialogTick >= 100) {
            g.drawString(dialogLines[24], viewX + 35, viewY + 150 - 5 - 2, 20);
        }
    }

    /**
     * Moves the portrait to the bottom-left of the view before each draw, so it follows the
     * scroll.
     */
    private void drawActor(Graphics g, int idx) {
        actorSprites[idx].setPosition(viewX + 2, viewY + 152 - 5);
        actors[idx].draw(g);
    }

    /**
     * Draws the timer digits, two frame images and the health segments, each through its own clip,
     * then restores the caller's clip. Digits come from one strip in dojuImages[1], digitWidth px
     * per digit: the clip shows one cell and the image is shifted left by digit × digitWidth.
     * Example: timeLeft 345 with width 7 shifts by 21, 28 and 35 px in the cells at x + 20, 30 and
     * 40.
     */
    private void drawStatus(Graphics g, int digitWidth) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // A value of 0, or any single digit, draws one cell at x + 20, and 10–99 draw two cells,
        // so leading zeros are never shown.
        if (timeLeft == 0) {
            g.setClip(viewX + 20, viewY + 10, digitWidth, 11);
            g.drawImage(dojuImages[1], viewX + 20 - timeLeft * digitWidth, viewY + 10, 20);
        } else if (timeLeft / 100 == 0) {
            if (timeLeft / 10 == 0) {
                g.setClip(viewX + 20, viewY + 10, digitWidth, 11);
                g.drawImage(dojuImages[1], viewX + 20 - timeLeft * digitWidth, viewY + 10, 20);
            } else {
                g.setClip(viewX + 20, viewY + 10, digitWidth, 11);
                g.drawImage(dojuImages[1], viewX + 20 - timeLeft / 10 * digitWidth, viewY + 10, 20);
                g.setClip(viewX + 30, viewY + 10, digitWidth, 11);
                g.drawImage(dojuImages[1], viewX + (30 - (timeLeft - timeLeft / 10 * 10) * digitWidth), viewY + 10, 20);
            }
        } else {
            g.setClip(viewX + 20, viewY + 10, digitWidth, 11);
            g.drawImage(dojuImages[1], viewX + (20 - timeLeft / 100 * digitWidth), viewY + 10, 20);
            g.setClip(viewX + 30, viewY + 10, digitWidth, 11);
            g.drawImage(dojuImages[1], viewX + (30 - (timeLeft - timeLeft / 100 * 100) / 10 * digitWidth), viewY + 10, 20);
            g.setClip(viewX + 40, viewY + 10, digitWidth, 11);
            // The last digit is what is left after taking off the hundreds and the tens: 345 − 300
            // − 40 = 5.
            g.drawImage(dojuImages[1], viewX + (40 - (timeLeft - timeLeft / 100 * 100 - (timeLeft - timeLeft / 100 * 100) / 10 * 10) * digitWidth), viewY + 10, 20);
        }
        g.setClip(viewX + 8, viewY + 5, 48, 22);
        g.drawImage(dojuImages[2], viewX + 8, viewY + 5, 20);
        g.setClip(viewX, viewY + 185 - 5, 48, 22);
        g.drawImage(dojuImages[2], viewX, viewY + 185 - 5, 20);
        // One 6 × 16 clip per segment, placed side by side from viewX + 2: seven segments cover 42
        // px.
        for (int idx = 0; idx < healthBars; ++idx) {
            g.setClip(viewX + 2 + 6 * idx, viewY + 188 - 5, 6, 16);
            g.drawImage(dojuImages[0], viewX + 2 + 6 * idx, viewY + 188 - 5, 20);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * The result screens share one layout: a black 176 × 220 fill and red text at (88, 75) with
     * anchor 17, TOP | HCENTER, so the text is centred horizontally.
     */
    private void drawDeathScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        g.setColor(16711680);
        g.setFont(largeFont);
        g.drawString("你挂了！", 88, 75, 17);
    }

    private void drawReturnScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        g.setColor(16711680);
        g.setFont(largeFont);
        g.drawString("想返回主菜单吗？", 88, 75, 17);
    }

    private void drawFailScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        g.setColor(16711680);
        g.setFont(smallFont);
        g.drawString("你没能完成任务！", 88, 75, 17);
    }

    private void drawWinScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        g.setColor(16711680);
        g.setFont(smallFont);
        g.drawString("恭喜你通关了！", 88, 75, 17);
    }

    private void drawPassScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        g.setColor(16711680);
        g.setFont(smallFont);
        g.drawString("恭喜过关！", 88, 75, 17);
    }

    /**
     * Both facings make the same draw call, so the second boss looks the same either way.
     */
    private void drawBoss2(Graphics g) {
        if (boss2Facing == 1) {
            bossSprite2.draw(g, 0, 0, 0);
        } else if (boss2Facing == -1) {
            bossSprite2.draw(g, 0, 0, 0);
        }
    }

    private void drawRescue(Graphics g) {
        rescueActor.draw(g);
    }

    private void drawBoss2Death(Graphics g) {
        bossFxSprite2.draw(g, 0, 0, 0);
    }

    private void drawBoss(Graphics g) {
        if (bossFacing == 1) {
            bossSprite.draw(g, 0, 1, 0);
        } else if (bossFacing == -1) {
            bossSprite.draw(g, 1, -1, 0);
        }
    }

    private void drawBossDeath(Graphics g) {
        bossFxSprite.draw(g, 0, 0, 0);
    }

    private void drawWater(Graphics g) {
        // Held so that the game thread removes no item between the size check and the read.
        synchronized (flyingItems) {
            for (int idx = 0; idx < flyingItems.size(); ++idx) {
                int[] item = (int[]) flyingItems.elementAt(idx);
                // Drop art comes from 20 × 20 cells of waterImage: drops moving up or down use the
                // cell at x 40, right-moving ones the cell at 20, and left-moving ones the cell at
                // 0, drawn 10 px further left.
                if (item[2] == -3) {
                    drawClipped(g, item[0], item[1], waterImage, 40, 0, 20, 20);
                } else if (item[2] == 3) {
                    drawClipped(g, item[0], item[1], waterImage, 40, 0, 20, 20);
                } else if (item[2] == 1) {
                    drawClipped(g, item[0], item[1], waterImage, 20, 0, 20, 20);
                } else if (item[2] == -1) {
                    drawClipped(g, item[0] - 10, item[1], waterImage, 0, 0, 20, 20);
                }
            }
        }
    }

    /**
     * While moving, each direction passes its own frame range and the current velocity to
     * PlayerController.placeSprite. While still, faceDir picks one of four PlayerController draws.
     */
    private void drawHero(Graphics g) {
        if (moveDir == -3) {
            PlayerController.placeSprite(g, heroSprite, 12, 14, heroVx, heroVy);
        } else if (moveDir == 3) {
            PlayerController.placeSprite(g, heroSprite, 9, 11, heroVx, heroVy);
        } else if (moveDir == 1) {
            PlayerController.placeSprite(g, heroSprite, 4, 8, heroVx, heroVy);
        } else if (moveDir == -1) {
            PlayerController.placeSprite(g, heroSprite, 0, 4, heroVx, heroVy);
        } else if (moveDir == 0 && faceDir == 1) {
            playerCtrl.drawFrameAt88(g, heroSprite);
        } else if (moveDir == 0 && faceDir == -1) {
            playerCtrl.drawFrameAt0(g, heroSprite);
        } else if (moveDir == 0 && faceDir == 3) {
            playerCtrl.drawFrameAt176(g, heroSprite);
        } else if (moveDir == 0 && faceDir == -3) {
            playerCtrl.drawFrameAt242(g, heroSprite);
        }
    }

    /**
     * Draws the w × h piece of img whose top-left is (srcX, srcY) at (x, y). The clip is narrowed
     * to the target rectangle and the whole image is drawn shifted by the source position; the
     * caller's clip is restored afterwards. Anchor 20 is TOP | LEFT.
     */
    private static void drawClipped(Graphics g, int x, int y, Image img, int srcX, int srcY, int w, int h) {
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldW = g.getClipWidth();
        int oldH = g.getClipHeight();
        g.setClip(x, y, w, h);
        g.drawImage(img, x - srcX, y - srcY, 20);
        g.setClip(oldX, oldY, oldW, oldH);
    }

    /**
     * Axis-aligned rectangle test with inclusive edges, so rectangles that only touch count as
     * overlapping. Example: (0, 0, 10, 10) and (10, 5, 4, 4) overlap because 10 <= 0 + 10 on x and
     * 5 <= 10 on y.
     */
    private static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        int hit = 0;
        int hit2 = 0;
        if (x2 <= x1 + w1 && x2 + w2 >= x1) {
            ++hit;
        }
        if (y2 <= y1 + h1 && y2 + h2 >= y1) {
            ++hit2;
        }
        if (hit > 0 && hit2 > 0) {
            return true;
        }
        return false;
    }

    /**
     * Only play (state 12) reacts. Any release stops the hero and allows spraying again, and code
     * 22 of either sign also opens the purchase menu.
     */
    protected final void keyReleased(int keyCode) {
        lastKeyCode = keyCode;
        keyCode = Math.abs(keyCode);
        if (gameState == 12) {
            System.out.println("222222222222222===" + keyCode);
            switch (keyCode) {
                case 22: {
                    System.out.print("111111111111111111111");
                    PurchaseMenu.purchaseHidden = false;
                    purchaseMenu.showMenu();
                    break;
                }
            }
            moveDir = 0;
            canThrow = true;
        }
    }

    /**
     * Loading screen (state 18), driven by paints rather than ticks. loadingTick resets as soon as
     * it reaches 1, so the bar grows 2 px on every paint and 39 paints fill the 78 px. It then
     * reports exitCode to GameMidlet, stops the game loop and empties the bar for next time.
     */
    private void drawLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(255, 255, 255);
        g.drawString("请稍后..", 45, 80, 20);
        g.drawRect(45, 100, 82, 12);
        if (loadingWidth < 78) {
            ++loadingTick;
            if (loadingTick == 1) {
                loadingWidth += 2;
                loadingTick = 0;
            }
            g.setClip(47, 102, loadingWidth, 9);
            g.fillRect(47, 102, loadingWidth, 9);
        } else {
            GameMidlet.instance.onEngineExit(exitCode);
            stopThread();
            loadingWidth = 0;
        }
    }

    /**
     * Key handling per screen. Intro: FIRE skips 20 dialog ticks and starts play once past 200.
     * Play: arrows set moveDir and faceDir, FIRE sprays once per press, and code 21 of either sign
     * switches to state 15; all of it is ignored during a rescue. Death, fail and win screens: 22
     * or FIRE go to loading. State 15: 22 goes to loading and 21 resumes play. Pass screen: any
     * key starts the next level, or the win screen after level 2.
     */
    private void handleKey(int keyCode, int gameAction) {
        if (gameState == 16) {
            switch (gameAction) {
                case FIRE: {
                    dialogTick += 20;
                    if (dialogTick > 200) {
                        gameState = 12;
                        actorVisible[3] = false;
                        actorActive[3] = false;
                        actorActive[4] = true;
                        actorVisible[4] = true;
                        dialogTick = 0;
                    }
                    break;
                }
            }
            return;
        }
        if (gameState == 12) {
            if (rescuing) {
                moveDir = 0;
                return;
            }
            switch (gameAction) {
                case UP: {
                    // UP and DOWN are ignored while a spray is held (canThrow false); LEFT and
                    // RIGHT are not.
                    if (canThrow) {
                        moveDir = 3;
                        faceDir = 3;
                    }
                    break;
                }
                case LEFT: {
                    moveDir = -1;
                    faceDir = -1;
                    break;
                }
                case RIGHT: {
                    moveDir = 1;
                    faceDir = 1;
                    break;
                }
                case DOWN: {
                    if (canThrow) {
                        moveDir = -3;
                        faceDir = -3;
                    }
                    break;
                }
                case FIRE: {
                    if (canThrow) {
                        canThrow = false;
                        sprayWater();
                    }
                    break;
                }
            }
            // Tested on the raw code, because keyPressed gives codes 21 and −21 no game action.
            if (keyCode == 21 || keyCode == -21) {
                gameState = 15;
                return;
            }
        } else if (gameState == 13) {
            if (keyCode == 22 || keyCode == -22 || gameAction == FIRE) {
                gameState = 18;
                heroSprite = null;
                return;
            }
        } else if (gameState == 15) {
            if (keyCode == 22 || keyCode == -22) {
                gameState = 18;
            }
            if (keyCode == 21 || keyCode == -21) {
                gameState = 12;
                // A new loop is started here even if one is still running; the old one returns at
                // its next check because it is no longer gameThread.
                startThread();
                return;
            }
        } else {
            if (gameState == 11) {
                if (levelIndex == 2) {
                    gameState = 14;
                    return;
                }
                // levelIndex moves on before startLevel, which reads it throughout.
                ++levelIndex;
                resetFlags();
                startLevel();
                return;
            }
            if (gameState == 17) {
                if (keyCode == 22 || keyCode == -22 || gameAction == FIRE) {
                    gameState = 18;
                    return;
                }
            } else if (gameState == 14 && (keyCode == 22 || keyCode == -22 || gameAction == FIRE)) {
                gameState = 18;
            }
        }
    }

    /**
     * Codes 21 and −21 get no game action, so they cannot also count as a move or FIRE. Every
     * other code, including ±22, is mapped through getGameAction before handleKey runs.
     */
    protected final void keyPressed(int keyCode) {
        int gameAction = 0;
        if (keyCode != 22 && keyCode != -22) {
            if (keyCode != 21 && keyCode != -21) {
                gameAction = this.getGameAction(keyCode);
            }
        } else {
            gameAction = this.getGameAction(keyCode);
        }
        handleKey(keyCode, gameAction);
        // KEY_NUM3 launches a mine in faceDir at 5 px per step from the hero's
        // position and replaces any mine already in flight. This runs after handleKey, so it sees
        // the state that handleKey left.
        if (gameState == 12 && keyCode == KEY_NUM3 && mines > 0) {
            if (faceDir == 1) {
                throwDx = 5;
                throwDy = 0;
            } else if (faceDir == -1) {
                throwDx = -5;
                throwDy = 0;
            } else if (faceDir == 3) {
                throwDx = 0;
                throwDy = -5;
            } else if (faceDir == -3) {
                throwDx = 0;
                throwDy = 5;
            }
            throwActive = true;
            throwSprite = new AnimSprite(bombImages[1], 2, 1);
            throwSprite.setLooping(true);
            throwSprite.setSequence(0);
            throwSprite.setPosition(heroSprite.getX(), heroSprite.getY());
            throwActor = new Actor(throwSprite, throwDx, throwDy);
            --mines;
        }
    }

    /**
     * Touching the second boss costs 1 health per tick and starts its chase; unlike the first
     * boss, it costs no score.
     */
    private void checkBoss2Contact() {
        if (overlaps(boss2Anim.getX(), boss2Anim.getY(), boss2Anim.getWidth(), boss2Anim.getHeight(), heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight())) {
            boss2Hit = true;
            --health;
        }
    }

    /**
     * Each tick of contact costs 1 health and 10 score and sets bossHit, so the boss starts
     * chasing.
     */
    private void checkBossContact() {
        if (overlaps(bossAnim.getX(), bossAnim.getY(), bossAnim.getWidth(), bossAnim.getHeight(), heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight())) {
            bossHit = true;
            --health;
            score -= 10;
        }
    }

    /**
     * Maps health to 0–7 segments with uneven steps at 20, 40, 60, 90, 120, 150 and 180. Example:
     * 200 gives 7, 100 gives 4, and 15 gives 0.
     */
    protected final void updateHealthBars() {
        if (health < 20) {
            healthBars = 0;
        } else if (health < 40) {
            healthBars = 1;
        } else if (health < 60) {
            healthBars = 2;
        } else if (health < 90) {
            healthBars = 3;
        } else if (health < 120) {
            healthBars = 4;
        } else if (health < 150) {
            healthBars = 5;
        } else if (health < 180) {
            healthBars = 6;
        } else {
            healthBars = 7;
        }
    }

    /**
     * Runs once per tick of the blast, adding 100 for every tick in which the blast overlaps the
     * first boss.
     */
    private void explodeOnBoss() {
        if (overlaps(bossSprite.getSprite().getX(), bossSprite.getSprite().getY(), bossSprite.getSprite().getWidth(), bossSprite.getSprite().getHeight(), explodeActor.getSprite().getX(), explodeActor.getSprite().getY(), explodeActor.getSprite().getWidth(), explodeActor.getSprite().getHeight())) {
            bossHits += 100;
        }
    }

    /**
     * 101 per tick is just over the kill threshold, so a single tick of overlap kills the enemy on
     * the next updateFrame.
     */
    private void explodeOnEnemies() {
        for (int idx = 0; idx < enemies.length; ++idx) {
            if (overlaps(enemySprites[idx].getX(), enemySprites[idx].getY(), enemySprites[idx].getWidth(), enemySprites[idx].getHeight(), explodeActor.getSprite().getX(), explodeActor.getSprite().getY(), explodeActor.getSprite().getWidth(), explodeActor.getSprite().getHeight())) {
                enemyHits[idx] += 101;
            }
        }
    }

    /**
     * Adds 50 per overlapping blast tick, half what the first boss takes.
     */
    private void explodeOnBoss2() {
        if (overlaps(bossSprite2.getSprite().getX(), bossSprite2.getSprite().getY(), bossSprite2.getSprite().getWidth(), bossSprite2.getSprite().getHeight(), explodeActor.getSprite().getX(), explodeActor.getSprite().getY(), explodeActor.getSprite().getWidth(), explodeActor.getSprite().getHeight())) {
            boss2Hits += 50;
        }
    }

    /**
     * Level 2 blast pass over at most a 10 × 10 tile window from the first visible tile. A flame
     * (65 or 66) whose top-left 12 × 12 the blast touches becomes a tile chosen by the blast's x:
     * 67 up to 648, 2 below 1056, 28 below 1704, and 2 beyond 1728; between 1704 and 1728 nothing
     * changes. The break ends the row after the first tile converted.
     */
    private void explodeTilesLevel2() {
        // Each bound is the smaller of the map size and ten past the start: start row 25 of 28
        // scans rows 25 to 27.
        for (int startRow = tileStartRow; startRow < (mapRows < tileStartRow + 10 ? mapRows : tileStartRow + 10); ++startRow) {
            for (int startCol = tileStartCol; startCol < (mapCols < tileStartCol + 10 ? mapCols : tileStartCol + 10); ++startCol) {
                if (viewX - 25 <= startCol * 24 && startCol * 24 <= viewX + 176 && viewY - 20 <= startRow * 24 && startRow * 24 <= viewY + 208 && (tileMap[startRow][startCol] > 0 || overlayMap[startRow][startCol] > 0) && (tileMap[startRow][startCol] == 65 || tileMap[startRow][startCol] == 66)) {
                    if (overlaps(explodeActor.getSprite().getX(), explodeActor.getSprite().getY(), explodeActor.getSprite().getWidth(), explodeActor.getSprite().getHeight(), startCol * 24, startRow * 24, 12, 12)) {
                        if (explodeActor.getSprite().getX() <= 648) {
                            tileMap[startRow][startCol] = 67;
                        } else if (648 < explodeActor.getSprite().getX() && explodeActor.getSprite().getX() < 1056) {
                            tileMap[startRow][startCol] = 2;
                        } else if (explodeActor.getSprite().getX() >= 1056 && explodeActor.getSprite().getX() < 1704) {
                            tileMap[startRow][startCol] = 28;
                        } else if (explodeActor.getSprite().getX() > 1728) {
                            tileMap[startRow][startCol] = 2;
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Level 1 explosion pass: a flame tile (23 or 33) whose triggerMap cell is 1 becomes tile 14,
     * and one whose cell is 2 becomes 31, when the explosion reaches its top-left 12 x 12 corner.
     */
    private void explodeTilesLevel1() {
        for (int row = tileStartRow; row < (mapRows < tileStartRow + 10 ? mapRows : tileStartRow + 10); ++row) {
            for (int col = tileStartCol; col < (mapCols < tileStartCol + 10 ? mapCols : tileStartCol + 10); ++col) {
                if (viewX - 25 <= col * 24 && col * 24 <= viewX + 176 && viewY - 20 <= row * 24 && row * 24 <= viewY + 208 && (tileMap[row][col] > 0 || triggerMap[row][col] > 0)
                        && (triggerMap[row][col] == 1 || triggerMap[row][col] == 2) && (tileMap[row][col] == 23 || tileMap[row][col] == 33)) {
                    // There is no break here, so every flame the blast reaches in the window is
                    // converted in the same tick.
                    if (triggerMap[row][col] == 1 && overlaps(explodeActor.getSprite().getX(), explodeActor.getSprite().getY(), explodeActor.getSprite().getWidth(), explodeActor.getSprite().getHeight(), col * 24, row * 24, 12, 12)) {
                        tileMap[row][col] = 14;
                    } else if ((triggerMap[row][col] == 2 && tileMap[row][col] == 23 || triggerMap[row][col] == 2 && tileMap[row][col] == 33)
                            && overlaps(explodeActor.getSprite().getX(), explodeActor.getSprite().getY(), explodeActor.getSprite().getWidth(), explodeActor.getSprite().getHeight(), col * 24, row * 24, 12, 12)) {
                        tileMap[row][col] = 31;
                    }
                }
            }
        }
    }

    /**
     * Level 0 explosion pass, using the same x bands and replacement tiles as explodeTilesLevel2.
     */
    private void explodeTilesLevel0() {
        for (int row = tileStartRow; row < (mapRows < tileStartRow + 10 ? mapRows : tileStartRow + 10); ++row) {
            for (int col = tileStartCol; col < (mapCols < tileStartCol + 10 ? mapCols : tileStartCol + 10); ++col) {
                if (viewX - 25 <= col * 24 && col * 24 <= viewX + 176 && viewY - 20 <= row * 24 && row * 24 <= viewY + 208 && (tileMap[row][col] > 0 || overlayMap[row][col] > 0) && (tileMap[row][col] == 65 || tileMap[row][col] == 66)) {
                    // The x band is tested before the overlap, and only the overlapped tile
                    // changes in any band.
                    if (explodeActor.getSprite().getX() <= 648) {
                        if (overlaps(explodeActor.getSprite().getX(), explodeActor.getSprite().getY(), explodeActor.getSprite().getWidth(), explodeActor.getSprite().getHeight(), col * 24, row * 24, 12, 12)) {
                            tileMap[row][col] = 67;
                        }
                    } else if (648 < explodeActor.getSprite().getX() && explodeActor.getSprite().getX() < 1056) {
                        if (overlaps(explodeActor.getSprite().getX(), explodeActor.getSprite().getY(), explodeActor.getSprite().getWidth(), explodeActor.getSprite().getHeight(), col * 24, row * 24, 12, 12)) {
                            tileMap[row][col] = 2;
                        }
                    } else if (explodeActor.getSprite().getX() >= 1056 && explodeActor.getSprite().getX() < 1704) {
                        if (overlaps(explodeActor.getSprite().getX(), explodeActor.getSprite().getY(), explodeActor.getSprite().getWidth(), explodeActor.getSprite().getHeight(), col * 24, row * 24, 12, 12)) {
                            tileMap[row][col] = 28;
                        }
                    } else if (explodeActor.getSprite().getX() > 1728) {
                        if (overlaps(explodeActor.getSprite().getX(), explodeActor.getSprite().getY(), explodeActor.getSprite().getWidth(), explodeActor.getSprite().getHeight(), col * 24, row * 24, 12, 12)) {
                            tileMap[row][col] = 2;
                        }
                    }
                    // Only the first burning tile found in this row is examined.
                    break;
                }
            }
        }
    }

    /**
     * Level 1 collision over the same 10 × 10 tile window. Each moving direction has its own
     * blockers: when the hero's box meets one, the hero is held, velocity and moveDir are zeroed
     * and the rest of that row is skipped. Overlay ids 21, 48, 54, 55 and 56 are walk-behind
     * objects: where the hero's feet are sets heroInFront, and only their lower part blocks.
     * Standing still on a flame costs health and score.
     */
    private void checkSolidTilesLevel1() {
        for (int row = tileStartRow; row < (mapRows < tileStartRow + 10 ? mapRows : tileStartRow + 10); ++row) {
            for (int col = tileStartCol; col < (mapCols < tileStartCol + 10 ? mapCols : tileStartCol + 10); ++col) {
                if (viewX - 25 <= col * 24 && col * 24 <= viewX + 176 && viewY - 20 <= row * 24 && row * 24 <= viewY + 208 && (tileMap[row][col] > 0 || overlayMap[row][col] > 0)) {
                    // Moving down, tile 40 blocks when the hero's feet are in its top 5 px,
                    // overlay 47 blocks at a thin strip near its top, and tiles 41 and 42 block
                    // from 5 px below their top.
                    if (moveDir == -3) {
                        if (overlayMap[row][col] != 21 && overlayMap[row][col] != 48 && overlayMap[row][col] != 56 && overlayMap[row][col] != 55 && overlayMap[row][col] != 54) {
                            if (tileMap[row][col] == 40) {
                                if (heroSprite.getY() + heroSprite.getHeight() > row * 24 && heroSprite.getY() + heroSprite.getHeight() < row * 24 + 5 && overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24 + 3, row * 24, 21, 24)) {
                                    heroSprite.setX(heroSprite.getX());
                                    heroVx = 0;
                                    heroVy = 0;
                                    moveDir = 0;
                                    break;
                                }
                            } else if (overlayMap[row][col] == 47) {
                                if (overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24 + 5, row * 24 - 5, 2, 10)) {
                                    heroSprite.setX(heroSprite.getX());
                                    heroVx = 0;
                                    heroVy = 0;
                                    moveDir = 0;
                                    break;
                                }
                            } else if ((tileMap[row][col] == 42 || tileMap[row][col] == 41) && overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24, row * 24 + 5, 24, 24)) {
                                heroSprite.setX(heroSprite.getX());
                                heroVx = 0;
                                heroVy = 0;
                                moveDir = 0;
                                break;
                            }
                        } else {
                            // Feet above the tile's bottom edge put the hero behind the object;
                            // feet below it, with his top inside the tile, put him in front.
                            if (heroSprite.getY() + heroSprite.getHeight() < row * 24 + 24) {
                                if (overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24, row * 24, 24, 24)) {
                                    heroInFront = false;
                                }
                            } else if (heroSprite.getY() > row * 24 && overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24, row * 24, 24, 24)) {
                                heroInFront = true;
                            }
                            // Moving down into 48, 55 or 21 stops the hero when his feet are in
                            // the lower 8 px of the tile and his right side is less than 20 px
                            // past it.
                            if (overlayMap[row][col] == 48 && heroSprite.getY() + heroSprite.getHeight() > row * 24 + 16 && heroSprite.getY() + heroSprite.getHeight() < row * 24 + 24 && heroSprite.getX() + heroSprite.getWidth() < col * 24 + 24 + 20) {
                                if (overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24, row * 24, 24, 24)) {
                                    heroSprite.setY(heroSprite.getY());
                                    heroVx = 0;
                                    heroVy = 0;
                                    moveDir = 0;
                                    break;
                                }
                            } else if (overlayMap[row][col] == 55 && heroSprite.getY() + heroSprite.getHeight() > row * 24 + 16 && heroSprite.getY() + heroSprite.getHeight() < row * 24 + 24 && heroSprite.getX() + heroSprite.getWidth() < col * 24 + 24 + 20) {
                                if (overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24, row * 24, 24, 24)) {
                                    heroSprite.setY(heroSprite.getY());
                                    heroVx = 0;
                                    heroVy = 0;
                                    moveDir = 0;
                                    break;
                                }
                            } else if (overlayMap[row][col] == 21 && heroSprite.getY() + heroSprite.getHeight() > row * 24 + 16 && heroSprite.getY() + heroSprite.getHeight() < row * 24 + 24 && heroSprite.getX() + heroSprite.getWidth() < col * 24 + 24 + 20
                                    && overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24, row * 24, 24, 24)) {
                                heroSprite.setY(heroSprite.getY());
                                heroVx = 0;
                                heroVy = 0;
                                moveDir = 0;
                                break;
                            }
                        }
                    } else if (moveDir == 3) {
                        // Moving up, tiles 15 and 16 block at their top-left 12 × 12, tile 40
                        // blocks while the hero's top is between 5 px above and 2 px below its
                        // top, and overlay 49 puts the hero in front and blocks while his top is
                        // in its upper 16 px.
                        if (overlayMap[row][col] != 48 && overlayMap[row][col] != 21 && overlayMap[row][col] != 56 && overlayMap[row][col] != 55 && overlayMap[row][col] != 54) {
                            if (tileMap[row][col] != 15 && tileMap[row][col] != 16) {
                                if (tileMap[row][col] == 40) {
                                    if (heroSprite.getY() < row * 24 + 2 && heroSprite.getY() > row * 24 - 5 && overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24, row * 24, 24, 24)) {
                                        heroSprite.setX(heroSprite.getX());
                                        heroVx = 0;
                                        heroVy = 0;
                                        moveDir = 0;
                                        break;
                                    }
                                } else if (overlayMap[row][col] == 49 && overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24 + 20, row * 24, 2, 24)) {
                                    heroInFront = true;
                                    if (heroSprite.getY() > row * 24 && heroSprite.getY() < row * 24 + 16) {
                                        heroSprite.setX(heroSprite.getX());
                                        heroVx = 0;
                                        heroVy = 0;
                                        moveDir = 0;
                                        break;
                                    }
                                }
                            } else if (overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24, row * 24, 12, 12)) {
                                heroSprite.setY(heroSprite.getY());
                                heroVx = 0;
                                heroVy = 0;
                                moveDir = 0;
                                break;
                            }
                        } else {
                            if (heroSprite.getY() + heroSprite.getHeight() < row * 24 + 24) {
                                if (overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24, row * 24, 24, 24)) {
                                    heroInFront = false;
                                }
                            } else if (heroSprite.getY() + heroSprite.getHeight() > row * 24 + 24 && overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24, row * 24, 24, 24)) {
                                heroInFront = true;
                            }
                            // Moving up into 48, 55 or 21 stops the hero while his top is in the
                            // upper 10 px of the tile.
                            if (overlayMap[row][col] == 48 && heroSprite.getY() < row * 24 + 10 && heroSprite.getY() > row * 24 && heroSprite.getX() + heroSprite.getWidth() < col * 24 + 24 + 20) {
                                if (overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24, row * 24, 24, 24)) {
                                    heroSprite.setY(heroSprite.getY());
                                    heroVx = 0;
                                    heroVy = 0;
                                    moveDir = 0;
                                    break;
                                }
                            } else if (overlayMap[row][col] == 55 && heroSprite.getY() < row * 24 + 10 && heroSprite.getY() > row * 24 && heroSprite.getX() + heroSprite.getWidth() < col * 24 + 24 + 20) {
                                if (overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24, row * 24, 24, 24)) {
                                    heroSprite.setY(heroSprite.getY());
                                    heroVx = 0;
                                    heroVy = 0;
                                    moveDir = 0;
                                    break;
                                }
                            } else if (overlayMap[row][col] == 21 && heroSprite.getY() < row * 24 + 10 && heroSprite.getY() > row * 24 && heroSprite.getX() + heroSprite.getWidth() < col * 24 + 24 + 20
                                    && overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24, row * 24, 24, 24)) {
                                heroSprite.setY(heroSprite.getY());
                                heroVx = 0;
                                heroVy = 0;
                                moveDir = 0;
                                break;
                            }
                        }
                    } else if (moveDir == 1) {
                        // Moving right, overlay 47 blocks at its top-left 7 × 8, overlay 49 at a 4
                        // px strip 18 px in, tile 53 across its whole cell, and tile 40 across its
                        // left 10 px.
                        if (overlayMap[row][col] == 47) {
                            if (overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24, row * 24, 7, 8)) {
                                heroSprite.setX(heroSprite.getX());
                                heroVx = 0;
                                heroVy = 0;
                                moveDir = 0;
                                break;
                            }
                        } else if (overlayMap[row][col] == 49) {
                            if (overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24 + 18, row * 24, 4, 8)) {
                                heroSprite.setX(heroSprite.getX());
                                heroVx = 0;
                                heroVy = 0;
                                moveDir = 0;
                                break;
                            }
                        } else if (tileMap[row][col] == 53) {
                            if (overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24, row * 24, 24, 24)) {
                                heroSprite.setX(heroSprite.getX());
                                heroVx = 0;
                                heroVy = 0;
                                moveDir = 0;
                                break;
                            }
                        } else if (tileMap[row][col] == 40) {
                            // Addition binds before >>, so row * 24 + 24 >> 2 is (row * 24 + 24) /
                            // 4; row 5 gives 36.
                            if ((heroSprite.getY() < row * 24 + 24 >> 2 && heroSprite.getY() + heroSprite.getHeight() > row * 24 + 24 || heroSprite.getY() < row * 24 && heroSprite.getY() + heroSprite.getHeight() > row * 24 + 24 >> 2) && overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24, row * 24, 10, 24)) {
                                heroSprite.setX(heroSprite.getX());
                                heroVx = 0;
                                heroVy = 0;
                                moveDir = 0;
                                break;
                            }
                        } else if (overlayMap[row][col] == 21 || overlayMap[row][col] == 48 || overlayMap[row][col] == 56 || overlayMap[row][col] == 55 || overlayMap[row][col] == 54) {
                            if (heroSprite.getY() + heroSprite.getHeight() < row * 24 + 24) {
                                if (overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24, row * 24, 24, 24)) {
                                    heroInFront = false;
                                }
                            } else if (heroSprite.getY() > row * 24 && overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24, row * 24, 24, 24)) {
                                heroInFront = true;
                            }
                            // Overlay 54 blocks a hero coming from its left whose top is less than
                            // 4 px below the tile top. The other walk-behind ids block when his
                            // feet are 20 to 44 px below the tile top and his x is within one tile
                            // to the left and 10 px in.
                            if (overlayMap[row][col] == 54) {
                                if (heroSprite.getX() < col * 24 && heroSprite.getY() + 20 < row * 24 + 24 && overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24, row * 24, 24, 24)) {
                                    heroSprite.setX(heroSprite.getX());
                                    heroVx = 0;
                                    heroVy = 0;
                                    moveDir = 0;
                                    break;
                                }
                            } else if ((overlayMap[row][col] == 55 || overlayMap[row][col] == 48 || overlayMap[row][col] == 21)
                                    && heroSprite.getY() + heroSprite.getHeight() > row * 24 + 20 && heroSprite.getY() + heroSprite.getHeight() < row * 24 + 24 + 20
                                    && heroSprite.getX() > col * 24 - 24 && heroSprite.getX() < col * 24 + 10
                                    && overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24, row * 24, 24, 24)) {
                                heroSprite.setX(heroSprite.getX());
                                heroVx = 0;
                                heroVy = 0;
                                moveDir = 0;
                                break;
                            }
                        }
                    } else if (moveDir == -1) {
                        // Moving left, overlay 47 blocks at a 5 px strip 5 px in, overlay 49 at a
                        // 2 px strip 23 px in, tile 52 across its whole cell, and tile 40 across
                        // its right 14 px.
                        if (overlayMap[row][col] == 47) {
                            if (overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24 + 5, row * 24, 5, 8)) {
                                heroSprite.setX(heroSprite.getX());
                                heroVx = 0;
                                heroVy = 0;
                                moveDir = 0;
                                break;
                            }
                        } else if (overlayMap[row][col] == 49) {
                            if (overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24 + 23, row * 24, 2, 8)) {
                                heroSprite.setX(heroSprite.getX());
                                heroVx = 0;
                                heroVy = 0;
                                moveDir = 0;
                                break;
                            }
                        } else if (tileMap[row][col] == 52) {
                            if (overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24, row * 24, 24, 24)) {
                                heroSprite.setX(heroSprite.getX());
                                heroVx = 0;
                                heroVy = 0;
                                moveDir = 0;
                                break;
                            }
                        } else if (tileMap[row][col] == 40) {
                            if ((heroSprite.getY() < row * 24 + 24 >> 2 && heroSprite.getY() + heroSprite.getHeight() > row * 24 + 24 || heroSprite.getY() < row * 24 && heroSprite.getY() + heroSprite.getHeight() > row * 24 + 24 >> 2) && overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24 + 10, row * 24, 14, 24)) {
                                heroSprite.setX(heroSprite.getX());
                                heroVx = 0;
                                heroVy = 0;
                                moveDir = 0;
                                break;
                            }
                        } else if (overlayMap[row][col] == 21 || overlayMap[row][col] == 48 || overlayMap[row][col] == 56 || overlayMap[row][col] == 55 || overlayMap[row][col] == 54) {
                            if (heroSprite.getY() + heroSprite.getHeight() < row * 24 + 24) {
                                if (overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24, row * 24, 24, 24)) {
                                    heroInFront = false;
                                }
                            } else if (heroSprite.getY() > row * 24 && overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24, row * 24, 24, 24)) {
                                heroInFront = true;
                            }
                            if (overlayMap[row][col] == 54) {
                                // Moving left into overlay 54 stops the hero when his x is 4 to 10
                                // px into the tile; the other walk-behind ids stop him when his x
                                // is 15 to 24 px in.
                                if (heroSprite.getX() < col * 24 + 10 && heroSprite.getX() > col * 24 + 4 && heroSprite.getY() + 20 < row * 24 + 24 && overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24, row * 24, 24, 24)) {
                                    heroSprite.setX(heroSprite.getX());
                                    heroVx = 0;
                                    heroVy = 0;
                                    moveDir = 0;
                                    break;
                                }
                            } else if ((overlayMap[row][col] == 55 || overlayMap[row][col] == 48 || overlayMap[row][col] == 21)
                                    && heroSprite.getY() + heroSprite.getHeight() > row * 24 + 20 && heroSprite.getY() + heroSprite.getHeight() < row * 24 + 24 + 20
                                    && heroSprite.getX() < col * 24 + 24 && heroSprite.getX() > col * 24 + 15
                                    && overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24, row * 24, 24, 24)) {
                                heroSprite.setX(heroSprite.getX());
                                heroVx = 0;
                                heroVy = 0;
                                moveDir = 0;
                                break;
                            }
                        }
                    } else if (tileMap[row][col] == 27 || tileMap[row][col] == 20 || overlayMap[row][col] == 13 || overlayMap[row][col] == 6 || overlayMap[row][col] == 5 || overlayMap[row][col] == 4 || overlayMap[row][col] == 11 || overlayMap[row][col] == 18 || overlayMap[row][col] == 25 || tileMap[row][col] == 19 || tileMap[row][col] == 12 || tileMap[row][col] == 32) {
                        if (overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24, row * 24, 24, 24)) {
                            heroInFront = false;
                        }
                    } else if (tileMap[row][col] == 29 || tileMap[row][col] == 14 || tileMap[row][col] == 22 || tileMap[row][col] == 24 || tileMap[row][col] == 10 || tileMap[row][col] == 26 || tileMap[row][col] == 17 || tileMap[row][col] == 7 || tileMap[row][col] == 50 || tileMap[row][col] == 51 || tileMap[row][col] == 23 || tileMap[row][col] == 33 || tileMap[row][col] == 30) {
                        // A flame costs 1 health and 10 score per tick while the hero touches its
                        // top-left 12 × 12. hitSolid is set whenever a flame is in range, touched
                        // or not, which lets moveHero run from then on.
                        if (tileMap[row][col] == 23 || tileMap[row][col] == 33) {
                            if (overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24, row * 24, 12, 12)) {
                                --health;
                                score -= 10;
                            }
                            hitSolid = true;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Level 2 collision over the same 10 × 10 window, tested against each tile's top-left 14 × 14.
     * Flames 65/66 cost 1 health and 10 score per tick; ids 1, 35, 36, 16, 27 and 59 set hitSolid
     * when touched; the others block only one direction. A block holds the hero, zeroes velocity
     * and moveDir, and skips the rest of the row.
     */
    private void checkSolidTilesLevel2() {
        for (int row = tileStartRow; row < (mapRows < tileStartRow + 10 ? mapRows : tileStartRow + 10); ++row) {
            for (int col = tileStartCol; col < (mapCols < tileStartCol + 10 ? mapCols : tileStartCol + 10); ++col) {
                if (viewX - 25 <= col * 24 && col * 24 <= viewX + 176 && viewY - 20 <= row * 24 && row * 24 <= viewY + 208 && (tileMap[row][col] > 0 || overlayMap[row][col] > 0)) {
                    // This overlay rule is a separate if: when it does not block, the tile checks
                    // below still run for the same cell.
                    if (overlayMap[row][col] > 0 && moveDir == -3) {
                        if (overlayMap[row][col] == 51 || overlayMap[row][col] == 52 || overlayMap[row][col] == 53) {
                            if (overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24, row * 24 + 20, 12, 24)) {
                                heroSprite.setY(heroSprite.getY());
                                heroVx = 0;
                                heroVy = 0;
                                moveDir = 0;
                                break;
                            }
                        }
                    }
                    if (tileMap[row][col] == 65 || tileMap[row][col] == 66) {
                        if (overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24, row * 24, 14, 14)) {
                            --health;
                            score -= 10;
                            break;
                        }
                    } else if (tileMap[row][col] == 1 || tileMap[row][col] == 36) {
                        if (overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24, row * 24, 14, 14)) {
                            hitSolid = true;
                            break;
                        }
                    } else if (tileMap[row][col] == 35) {
                        if (overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24, row * 24, 14, 14)) {
                            hitSolid = true;
                            break;
                        }
                    } else if (tileMap[row][col] == 16) {
                        if (overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24, row * 24, 14, 14)) {
                            hitSolid = true;
                            break;
                        }
                    } else if (tileMap[row][col] == 27) {
                        if (overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24, row * 24, 14, 14)) {
                            hitSolid = true;
                            break;
                        }
                    } else if (tileMap[row][col] == 59) {
                        if (overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24, row * 24, 14, 14)) {
                            hitSolid = true;
                            break;
                        }
                    } else if (moveDir == 3) {
                        if (tileMap[row][col] == 50 || tileMap[row][col] == 33 || tileMap[row][col] == 25 || tileMap[row][col] == 8 || tileMap[row][col] == 26 || tileMap[row][col] == 38 || tileMap[row][col] == 49 || tileMap[row][col] == 19 || tileMap[row][col] == 34 || tileMap[row][col] == 13 || tileMap[row][col] == 21 || tileMap[row][col] == 14 || tileMap[row][col] == 15) {
                            if (overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24, row * 24, 14, 14)) {
                                // Ids 21 and 13 also push the hero back 2 px, down when moving up
                                // and up when moving down. Moving right into them snaps x to 20 px
                                // left of the tile: column 10 gives x 220.
                                if (tileMap[row][col] == 21 || tileMap[row][col] == 13) {
                                    heroSprite.setY(heroSprite.getY() + 2);
                                } else {
                                    heroSprite.setY(heroSprite.getY());
                                }
                                heroVx = 0;
                                heroVy = 0;
                                moveDir = 0;
                                break;
                            }
                        }
                    } else if (moveDir == -3) {
                        if (tileMap[row][col] == 31 || tileMap[row][col] == 48 || tileMap[row][col] == 13 || tileMap[row][col] == 21) {
                            if (overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24, row * 24, 14, 14)) {
                                if (tileMap[row][col] == 21 || tileMap[row][col] == 13) {
                                    heroSprite.setY(heroSprite.getY() - 2);
                                } else {
                                    heroSprite.setY(heroSprite.getY());
                                }
                                heroVx = 0;
                                heroVy = 0;
                                moveDir = 0;
                                break;
                            }
                        }
                    } else if (moveDir == -1) {
                        if (tileMap[row][col] == 8 || tileMap[row][col] == 18 || tileMap[row][col] == 10 || tileMap[row][col] == 23 || tileMap[row][col] == 39 || tileMap[row][col] == 26) {
                            if (overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24, row * 24, 14, 14)) {
                                heroSprite.setX(heroSprite.getX());
                                heroVx = 0;
                                heroVy = 0;
                                moveDir = 0;
                                break;
                            }
                        }
                    } else if (moveDir == 1) {
                        if (tileMap[row][col] == 31 || tileMap[row][col] == 20 || tileMap[row][col] == 40 || tileMap[row][col] == 30 || tileMap[row][col] == 31 | tileMap[row][col] == 22 || tileMap[row][col] == 38 || tileMap[row][col] == 13 || tileMap[row][col] == 21) {
                            if (overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24, row * 24, 14, 14)) {
                                if (tileMap[row][col] == 21 || tileMap[row][col] == 13) {
                                    heroSprite.setX(col * 24 - 20);
                                } else {
                                    heroSprite.setX(heroSprite.getX());
                                }
                                heroVx = 0;
                                heroVy = 0;
                                moveDir = 0;
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Level 0 collision pass, matching checkSolidTilesLevel2 except for the overlay rule below.
     */
    private void checkSolidTilesLevel0() {
        for (int row = tileStartRow; row < (mapRows < tileStartRow + 10 ? mapRows : tileStartRow + 10); ++row) {
            for (int col = tileStartCol; col < (mapCols < tileStartCol + 10 ? mapCols : tileStartCol + 10); ++col) {
                if (viewX - 25 <= col * 24 && col * 24 <= viewX + 176 && viewY - 20 <= row * 24 && row * 24 <= viewY + 208 && (tileMap[row][col] > 0 || overlayMap[row][col] > 0)) {
                    // On level 0 the overlay rule only applies in two areas, x below 1296 with y
                    // over 456, or x over 1368 with y over 624, and it tests the tile's top-left
                    // 12 × 12 instead of a strip.
                    if ((heroSprite.getX() < 1296 && heroSprite.getY() > 456 || heroSprite.getX() > 1368 && heroSprite.getY() > 624) && overlayMap[row][col] > 0 && moveDir == -3) {
                        if (overlayMap[row][col] == 51 || overlayMap[row][col] == 52 || overlayMap[row][col] == 53) {
                            if (overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24, row * 24, 12, 12)) {
                                heroSprite.setY(heroSprite.getY());
                                heroVx = 0;
                                heroVy = 0;
                                moveDir = 0;
                                break;
                            }
                        }
                    }
                    if (tileMap[row][col] == 65 || tileMap[row][col] == 66) {
                        if (overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24, row * 24, 14, 14)) {
                            --health;
                            score -= 10;
                            break;
                        }
                    } else if (tileMap[row][col] == 1 || tileMap[row][col] == 36) {
                        if (overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24, row * 24, 14, 14)) {
                            hitSolid = true;
                            break;
                        }
                    } else if (tileMap[row][col] == 35) {
                        if (overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24, row * 24, 14, 14)) {
                            hitSolid = true;
                            break;
                        }
                    } else if (tileMap[row][col] == 16) {
                        if (overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24, row * 24, 14, 14)) {
                            hitSolid = true;
                            break;
                        }
                    } else if (tileMap[row][col] == 27) {
                        if (overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24, row * 24, 14, 14)) {
                            hitSolid = true;
                            break;
                        }
                    } else if (tileMap[row][col] == 59) {
                        if (overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24, row * 24, 14, 14)) {
                            hitSolid = true;
                            break;
                        }
                    } else if (moveDir == 3) {
                        if (tileMap[row][col] == 50 || tileMap[row][col] == 33 || tileMap[row][col] == 25 || tileMap[row][col] == 8 || tileMap[row][col] == 26 || tileMap[row][col] == 38 || tileMap[row][col] == 49 || tileMap[row][col] == 19 || tileMap[row][col] == 34 || tileMap[row][col] == 13 || tileMap[row][col] == 21 || tileMap[row][col] == 14 || tileMap[row][col] == 15) {
                            if (overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24, row * 24, 14, 14)) {
                                if (tileMap[row][col] == 21 || tileMap[row][col] == 13) {
                                    heroSprite.setY(heroSprite.getY() + 2);
                                } else {
                                    heroSprite.setY(heroSprite.getY());
                                }
                                heroVx = 0;
                                heroVy = 0;
                                moveDir = 0;
                                break;
                            }
                        }
                    } else if (moveDir == -3) {
                        if (tileMap[row][col] == 31 || tileMap[row][col] == 48 || tileMap[row][col] == 13 || tileMap[row][col] == 21) {
                            if (overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24, row * 24, 14, 14)) {
                                if (tileMap[row][col] == 21 || tileMap[row][col] == 13) {
                                    heroSprite.setY(heroSprite.getY() - 2);
                                } else {
                                    heroSprite.setY(heroSprite.getY());
                                }
                                heroVx = 0;
                                heroVy = 0;
                                moveDir = 0;
                                break;
                            }
                        }
                    } else if (moveDir == -1) {
                        if (tileMap[row][col] == 8 || tileMap[row][col] == 18 || tileMap[row][col] == 10 || tileMap[row][col] == 23 || tileMap[row][col] == 39 || tileMap[row][col] == 26) {
                            if (overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24, row * 24, 14, 14)) {
                                heroSprite.setX(heroSprite.getX());
                                heroVx = 0;
                                heroVy = 0;
                                moveDir = 0;
                                break;
                            }
                        }
                    } else if (moveDir == 1) {
                        if (tileMap[row][col] == 31 || tileMap[row][col] == 20 || tileMap[row][col] == 40 || tileMap[row][col] == 30 || tileMap[row][col] == 31 | tileMap[row][col] == 22 || tileMap[row][col] == 38 || tileMap[row][col] == 13 || tileMap[row][col] == 21) {
                            if (overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), col * 24, row * 24, 14, 14)) {
                                if (tileMap[row][col] == 21 || tileMap[row][col] == 13) {
                                    heroSprite.setX(col * 24 - 20);
                                } else {
                                    heroSprite.setX(heroSprite.getX());
                                }
                                heroVx = 0;
                                heroVy = 0;
                                moveDir = 0;
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns moveDir into a 4 px per tick velocity and scrolls the view so the hero stays about 88
     * px from its left edge (half the 176 px width) and between 80 and 108 px from its top. It
     * also restarts the walk animation when the current frame is outside the direction's range.
     */
    private void moveHero() {
        if (moveDir == 1) {
            if (heroSprite.getFrame() < 4 || heroSprite.getFrame() >= 8) {
                heroSprite.setSequence(4);
            }
            // -scrollX is the viewport's left edge in world coordinates
            if (heroSprite.getX() < -scrollX + 88) {
                heroVx = 4;
            }
            // Near the right end the view stops following and the hero walks on until 30 px from
            // the edge. Example, level 0: scrolling stops once x reaches 2312 and walking at 2370.
            if (heroSprite.getX() >= worldWidth - 88) {
                heroVx = 4;
            } else if (heroSprite.getX() >= -scrollX + 88) {
                heroVx = 4;
                scrollX -= 4;
            }
            if (heroSprite.getX() >= worldWidth - 30) {
                moveDir = 0;
                heroVx = 0;
            }
            heroVy = 0;
        } else if (moveDir == -1) {
            if (heroSprite.getFrame() >= 4) {
                heroSprite.setSequence(0);
            }
            if (heroSprite.getX() > -scrollX + 88) {
                heroVx = -4;
            }
            // Moving left, the view scrolls back while the hero is within 88 px of its left edge,
            // clamped at 0; the hero stops at x 1.
            if (heroSprite.getX() <= -scrollX + 88) {
                heroVx = -4;
                scrollX += 4;
                if (scrollX > 0) {
                    scrollX = 0;
                }
            } else if (heroSprite.getX() <= 88) {
                heroVx = -4;
            }
            if (heroSprite.getX() <= 1) {
                moveDir = 0;
                heroVx = 0;
            }
            heroVy = 0;
        } else if (moveDir == -3) {
            if (heroSprite.getFrame() < 12) {
                heroSprite.setSequence(12);
            }
            heroVy = 4;
            heroVx = 0;
            // Moving down scrolls once the hero is 108 px below the view top; moveHero sets no
            // lower limit.
            if (heroSprite.getY() >= -scrollY + 108) {
                scrollY -= 4;
            }
        } else if (moveDir == 3) {
            if (heroSprite.getFrame() < 9 || heroSprite.getFrame() >= 11) {
                heroSprite.setSequence(9);
            }
            heroVy = -4;
            heroVx = 0;
            // Moving up scrolls once the hero is within 80 px of the view top, clamped at 0.
            if (heroSprite.getY() <= -scrollY + 80) {
                scrollY += 4;
                if (scrollY > 0) {
                    scrollY = 0;
                }
            }
        }
    }

    /**
     * Builds the second boss, a 2 × 2-frame looping sprite with speed 0, at column 1 of the boss
     * tables for levelIndex.
     */
    private void initBoss2() {
        boss2Anim = new AnimSprite(boss1Image, 2, 2);
        boss2Anim.setSequence(0);
        boss2Anim.setSpeed(0);
        boss2Anim.setLooping(true);
        boss2Anim.setPosition(bossPosX[levelIndex][1], bossPosY[levelIndex][1]);
        bossSprite2 = new Actor(boss2Anim, 0, 0);
    }

    /**
     * Builds bossAnim and bossSprite, the first boss, from column 0 of bossPosX and bossPosY.
     */
    private void initBoss() {
        bossAnim = new AnimSprite(bossImage, 2, 2);
        bossAnim.setSequence(0);
        bossAnim.setLooping(true);
        bossAnim.setPosition(bossPosX[levelIndex][0], bossPosY[levelIndex][0]);
        bossSprite = new Actor(bossAnim, 0, 1);
    }

    /**
     * Death effect of the first boss: a three-frame fire sprite placed where the boss stands now.
     * updateBoss builds it when the boss dies and ends the death once it reaches its last frame.
     */
    private void initBossSprite() {
        bossFxAnim = new AnimSprite(fireImages[2], 3, 1);
        bossFxAnim.setSequence(0);
        bossFxAnim.setLooping(true);
        bossFxAnim.setPosition(bossSprite.getSprite().getX(), bossSprite.getSprite().getY());
        bossFxSprite = new Actor(bossFxAnim, 0, 1);
    }

    /**
     * The same death effect for the second boss, used by updateBoss2.
     */
    private void initBossSprite2() {
        boss2FxAnim = new AnimSprite(fireImages[2], 3, 1);
        boss2FxAnim.setSequence(0);
        boss2FxAnim.setLooping(true);
        boss2FxAnim.setPosition(bossSprite2.getSprite().getX(), bossSprite2.getSprite().getY());
        bossFxSprite2 = new Actor(boss2FxAnim, 0, 1);
    }

    /**
     * Adds one drop per call, because throwTick resets as soon as it reaches 1. A drop going down
     * starts at the hero's x, 20 px below his top; other directions start 8 px right and 12 px
     * down. Each new drop gets throwFrame, 1, as its live flag.
     */
    private void sprayWater() {
        ++throwTick;
        if (throwTick == 1) {
            if (faceDir == -3) {
                flyingItems.addElement(new int[]{heroSprite.getX(), heroSprite.getY() + 20, faceDir, throwFrame});
            } else {
                flyingItems.addElement(new int[]{heroSprite.getX() + 8, heroSprite.getY() + 12, faceDir, throwFrame});
            }
            throwTick = 0;
        }
    }

    /**
     * While a blast is active, each tick runs the level's tile pass and damages any live boss and
     * every enemy it overlaps. Damage therefore grows with the number of ticks the blast sprite
     * takes to reach its last frame, where the blast ends.
     */
    private void updateExplosion() {
        if (explodeActive) {
            if (levelIndex == 0) {
                explodeTilesLevel0();
            } else if (levelIndex == 1) {
                explodeTilesLevel1();
            } else if (levelIndex == 2) {
                explodeTilesLevel2();
            }
            if (bossAlive) {
                explodeOnBoss();
            }
            if (boss2Alive) {
                explodeOnBoss2();
            }
            explodeOnEnemies();
            if (explodeActor.getSprite().getFrame() == explodeActor.getSprite().getFrameCount() - 1) {
                explodeActive = false;
            }
        }
    }

    /**
     * A mine explodes once it is more than 30 px right of or below the hero's top-left, or more
     * than 50 px left of or above it; the blast sprite is placed 15 px up and left of the mine,
     * and the mine is dropped. Example: with the hero at x 100 facing right, it explodes once its
     * x passes 130.
     */
    private void updateMine() {
        if (throwActive && (throwActor.getSprite().getX() > heroSprite.getX() + 30 || throwActor.getSprite().getX() < heroSprite.getX() - 50 || throwActor.getSprite().getY() > heroSprite.getY() + 30 || throwActor.getSprite().getY() < heroSprite.getY() - 50)) {
            explodeSprite = new AnimSprite(bombImages[0], 3, 1);
            explodeSprite.setLooping(true);
            explodeSprite.setSequence(0);
            explodeSprite.setPosition(throwActor.getSprite().getX() - 15, throwActor.getSprite().getY() - 15);
            explodeActor = new Actor(explodeSprite, 0, 0);
            throwActive = false;
            explodeActive = true;
            throwActor = null;
            throwSprite = null;
        }
    }

    /**
     * One play tick runs the end checks and timer, enemy deaths, health, the rescue dialog and
     * the rescued person leaving, the level's collision pass, contact damage, the rescue trigger,
     * mines, boss movement, water, and enemy patrol.
     */
    private void updateFrame() {
        // The end checks only change gameState; the rest of this tick still runs.
        if (phase == 20) {
            if (timeLeft <= 0) {
                gameState = 17;
            }
            // Reaching five rescues on level 2 ends the game with the win screen; earlier levels
            // show the pass screen.
            if (rescueCount >= 5) {
                rescueCount = 0;
                if (levelIndex == 2) {
                    gameState = 14;
                } else {
                    gameState = 11;
                }
            }
            if (frameTicks == 10) {
                --timeLeft;
                frameTicks = 0;
            }
            for (int idx = 0; idx < enemyHits.length; ++idx) {
                // Over 100 damage kills: the enemy stops, its dying fire plays in its place, and
                // its damage resets.
                if (enemyHits[idx] > 100) {
                    enemyDying[idx] = true;
                    enemyAlive[idx] = false;
                    enemies[idx].speed = 0;
                    enemyDeadSprites[idx] = new AnimSprite(fireImages[1], 3, 1);
                    enemyDeadSprites[idx].setLooping(true);
                    enemyDeadSprites[idx].setSequence(0);
                    enemyDeadSprites[idx].setPosition(enemySprites[idx].getX(), enemySprites[idx].getY());
                    // The live sprite is parked off-screen and a dying sprite takes its place.
                    // After revival the live sprite is still at (-100, -100), so updateEnemyPatrol
                    // hits its x < 1 rule and gives it speed 2.
                    enemySprites[idx].setPosition(-100, -100);
                    enemyHits[idx] = 0;
                }
            }
            // Below 10 health the tick switches to the drain in phase 21. That drain takes 1
            // health and 50 score per tick and shows the death screen once health is below 5.
            if (health < 10) {
                phase = 21;
            }
            ++animFrame;
            updateHealthBars();
            if (animFrame > 3) {
                animFrame = 0;
            }
            if (rescuing) {
                updateRescueDialog();
            }
            if (rescuedLeaving) {
                updateRescuedLeaving();
            }
            // Each level has its own collision pass, chosen by levelIndex.
            if (levelIndex == 1) {
                checkSolidTilesLevel1();
            } else if (levelIndex == 0) {
                checkSolidTilesLevel0();
            } else if (levelIndex == 2) {
                checkSolidTilesLevel2();
            }
            checkEnemyContact();
            if (bossAlive) {
                checkBossContact();
            }
            if (boss2Alive) {
                checkBoss2Contact();
            }
            updateRescueState();
            updateMine();
            updateExplosion();
            // moveHero runs after the collision pass, so a block this tick has already zeroed
            // moveDir and leaves it nothing to do.
            if (hitSolid) {
                moveHero();
            }
            if (levelIndex == 0) {
                // Level 0 boss leash: a hit boss left of 1032 or right of 1248 is put back on that
                // edge and stops chasing. Inside the range it chases through updateBoss.
                if ((bossHit && bossSprite.getSprite().getX() < 1032) || (bossHit && bossSprite.getSprite().getX() > 1248)) {
                    bossHit = false;
                    if (bossSprite.getSprite().getX() < 1032) {
                        bossSprite.getSprite().setX(1032);
                    } else {
                        bossSprite.getSprite().setX(1248);
                    }
                    bossSprite.getSprite().setY(bossSprite.getSprite().getY());
                } else {
                    updateBoss();
                }
                // On level 0 the second boss is only held at its left limit, 1704.
                if (boss2Hit && bossSprite2.getSprite().getX() < 1704) {
                    boss2Hit = false;
                    if (bossSprite2.getSprite().getX() < 1704) {
                        bossSprite2.getSprite().setX(1704);
                    }
                    bossSprite2.getSprite().setY(bossSprite2.getSprite().getY());
                } else {
                    updateBoss2();
                }
                updateWaterLevel0();
            } else if (levelIndex == 1) {
                // Level 1 leash: a chasing first boss is kept to x 360–648 and not above y 264,
                // and the second to x 1080–1320 and not above y 288. Crossing a limit puts it back
                // on the edge and ends the chase, and that tick skips updateBoss, so its death
                // check waits a tick.
                if ((bossHit && bossSprite.getSprite().getX() < 360) || (bossHit && bossSprite.getSprite().getX() > 648)) {
                    bossHit = false;
                    if (bossSprite.getSprite().getX() < 360) {
                        bossSprite.getSprite().setX(360);
                    } else {
                        bossSprite.getSprite().setX(648);
                    }
                    bossSprite.getSprite().setY(bossSprite.getSprite().getY());
                } else if (bossHit && bossSprite.getSprite().getY() < 264) {
                    bossHit = false;
                    bossSprite.getSprite().setY(264);
                    bossSprite.getSprite().setX(bossSprite.getSprite().getX());
                } else {
                    updateBoss();
                }
                if ((boss2Hit && bossSprite2.getSprite().getX() < 1080) || (boss2Hit && bossSprite2.getSprite().getX() > 1320)) {
                    boss2Hit = false;
                    if (bossSprite2.getSprite().getX() < 1080) {
                        bossSprite2.getSprite().setX(1080);
                    } else {
                        bossSprite2.getSprite().setX(1320);
                    }
                    bossSprite2.getSprite().setY(bossSprite2.getSprite().getY());
                } else if (boss2Hit && bossSprite2.getSprite().getY() < 288) {
                    boss2Hit = false;
                    bossSprite2.getSprite().setY(288);
                    bossSprite2.getSprite().setX(bossSprite2.getSprite().getX());
                } else {
                    updateBoss2();
                }
                updateWaterLevel1();
            } else if (levelIndex == 2) {
                // Level 2 leash: the first boss is kept to x 456–552, and the second is only held
                // at its left limit, 840.
                if ((bossHit && bossSprite.getSprite().getX() < 456) || (bossHit && bossSprite.getSprite().getX() > 552)) {
                    bossHit = false;
                    if (bossSprite.getSprite().getX() < 456) {
                        bossSprite.getSprite().setX(456);
                    } else {
                        bossSprite.getSprite().setX(552);
                    }
                    bossSprite.getSprite().setY(bossSprite.getSprite().getY());
                } else {
                    updateBoss();
                }
                if (boss2Hit && bossSprite2.getSprite().getX() < 840) {
                    boss2Hit = false;
                    bossSprite2.getSprite().setX(840);
                    bossSprite2.getSprite().setY(bossSprite2.getSprite().getY());
                } else {
                    updateBoss2();
                }
                updateWaterLevel2();
            }
            // Patrol runs last, after water and blasts have recorded this tick's damage.
            updateEnemyPatrol();
        } else if (phase == 21) {
            // Example: starting from 9 health, the drain reaches 4 on its fifth tick and shows the
            // death screen; the chase flags are cleared there.
            --health;
            score -= 50;
            if (health < 5) {
                gameState = 13;
                bossHit = false;
                boss2Hit = false;
            }
        }
    }

    /**
     * Checks for death first, then runs either the death effect or the chase. At 500 the effect is
     * built and the boss stops being alive. While it is dying, the boss sprite stays put until the
     * effect's last frame, then moves to (−50, −50), after which nothing is drawn for it. A
     * chasing boss steps 1 px per axis toward the hero each tick, e.g. from (1920, 552) toward
     * (1800, 500) it moves to (1919, 551).
     */
    private void updateBoss2() {
        // boss2Hits grows by 1 per water hit (checkBoss2) and by 50 per explosion tick
        // (explodeOnBoss2). That means 500 takes 10 explosion ticks or 500 water hits.
        if (boss2Alive && boss2Hits >= 500) {
            initBossSprite2();
            boss2Alive = false;
            boss2Dying = true;
            boss2Hit = false;
        }
        if (boss2Dying) {
            if (boss2FxAnim.getFrame() == boss2FxAnim.getFrameCount() - 1) {
                boss2FxAnim.setLooping(false);
                boss2Anim.setPosition(-50, -50);
                boss2Dying = false;
            }
        } else if (boss2Hit) {
            bossSprite2.getSprite().setX(approach(heroSprite.getX(), bossSprite2.getSprite().getX()));
            bossSprite2.getSprite().setY(approach2(heroSprite.getY(), bossSprite2.getSprite().getY()));
        }
    }

    /**
     * An enemy's hitbox leaves out the top 40 px of its sprite. Only the first overlapping enemy
     * counts, for 10 health per tick; a dying enemy's live sprite sits at (−100, −100) and is out
     * of reach.
     */
    private void checkEnemyContact() {
        for (int idx = 0; idx < enemies.length; ++idx) {
            if (overlaps(enemySprites[idx].getX(), enemySprites[idx].getY() + 40, enemySprites[idx].getWidth(), enemySprites[idx].getHeight() - 40, heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight())) {
                health -= 10;
                return;
            }
        }
    }

    /**
     * Handles the first boss the same way as updateBoss2. When idle, its facing flips once it is
     * more than 40 px from its home x.
     */
    private void updateBoss() {
        // bossHits grows by 1 per water hit (checkBoss) and by 100 per explosion tick
        // (explodeOnBoss). That means 500 takes 5 explosion ticks.
        if (bossAlive && bossHits >= 500) {
            initBossSprite();
            bossAlive = false;
            bossDying = true;
            bossHit = false;
        }
        if (bossDying) {
            if (bossFxAnim.getFrame() == bossFxAnim.getFrameCount() - 1) {
                bossFxAnim.setLooping(false);
                bossAnim.setPosition(-50, -50);
                bossDying = false;
            }
        } else if (bossHit) {
            bossSprite.getSprite().setX(approach(heroSprite.getX(), bossSprite.getSprite().getX()));
            bossSprite.getSprite().setY(approach2(heroSprite.getY(), bossSprite.getSprite().getY()));
        } else {
            if (bossSprite.getSprite().getX() > bossPosX[levelIndex][0] + 40) {
                bossFacing = -1;
            }
            if (bossSprite.getSprite().getX() < bossPosX[levelIndex][0] - 40) {
                bossFacing = 1;
            }
        }
    }

    /**
     * Touching the person to rescue (rescueActor) stops the hero and opens portrait 3. The rescue
     * dialog then runs through updateRescueDialog.
     */
    private void updateRescueState() {
        if (overlaps(heroSprite.getX(), heroSprite.getY(), heroSprite.getWidth(), heroSprite.getHeight(), rescueActor.getSprite().getX(), rescueActor.getSprite().getY(), rescueActor.getSprite().getWidth(), rescueActor.getSprite().getHeight())) {
            rescuing = true;
            moveDir = 0;
            actorActive[3] = true;
            actorVisible[3] = true;
            actorActive[4] = false;
            actorVisible[4] = false;
        }
    }

    /**
     * Advances the rescue dialog by 2 per tick and picks the portrait: 1 for 20–39, 2 for 100–119,
     * and 3 otherwise. Past 120, which is the 61st tick from 0, it ends: input is accepted again,
     * portrait 4 is shown and the rescued person starts walking away.
     */
    private void updateRescueDialog() {
        dialogTick += 2;
        if (dialogTick > 120) {
            rescuing = false;
            for (int idx = 0; idx < actorActive.length; ++idx) {
                actorActive[idx] = false;
                actorVisible[idx] = false;
            }
            actorActive[4] = true;
            actorVisible[4] = true;
            rescuedLeaving = true;
            // The leaving figure starts where the rescue sprite stood. drawGame draws it with
            // manImages[2] while rescuedLeaving is set.
            rescueX = rescueAnim.getX();
            rescueY = rescueAnim.getY();
        } else if (dialogTick < 40 && dialogTick >= 20) {
            actorVisible[3] = false;
            actorActive[3] = false;
            actorActive[1] = true;
            actorVisible[1] = true;
        } else if (dialogTick < 120 && dialogTick >= 100) {
            actorVisible[3] = false;
            actorActive[3] = false;
            actorActive[2] = true;
            actorVisible[2] = true;
        } else {
            for (int idx = 0; idx < actorActive.length; ++idx) {
                actorActive[idx] = false;
                actorVisible[idx] = false;
            }
            actorActive[3] = true;
            actorVisible[3] = true;
        }
    }

    /**
     * Moves the rescued figure 5 px down per tick until it is more than 30 px right of or below
     * the hero, then counts the rescue and moves the waiting person to that level's next spot.
     * After the fifth it goes to (0, 0), and updateFrame ends the level on the next tick. Example:
     * hero y 400 and figure y 408 give 413, 418, 423, 428 and 433, so it finishes on the fifth
     * tick.
     */
    private void updateRescuedLeaving() {
        rescueY += 5;
        rescueAnim.setY(rescueY);
        if (rescueX > heroSprite.getX() + 30 || rescueY > heroSprite.getY() + 30) {
            ++rescueCount;
            if (levelIndex == 0) {
                if (rescueCount == 1) {
                    rescueActor.getSprite().setPosition(1200, 96);
                } else if (rescueCount == 2) {
                    rescueActor.getSprite().setPosition(1608, 288);
                } else if (rescueCount == 3) {
                    rescueActor.getSprite().setPosition(1464, 528);
                } else if (rescueCount == 4) {
                    rescueActor.getSprite().setPosition(2352, 576);
                } else {
                    rescueActor.getSprite().setPosition(0, 0);
                }
            } else if (levelIndex == 1) {
                if (rescueCount == 1) {
                    rescueActor.getSprite().setPosition(48, 240);
                } else if (rescueCount == 2) {
                    rescueActor.getSprite().setPosition(840, 384);
                } else if (rescueCount == 3) {
                    rescueActor.getSprite().setPosition(1464, 192);
                } else if (rescueCount == 4) {
                    rescueActor.getSprite().setPosition(1560, 384);
                } else {
                    rescueActor.getSprite().setPosition(0, 0);
                }
            } else if (levelIndex == 2) {
                if (rescueCount == 1) {
                    rescueActor.getSprite().setPosition(648, 96);
                } else if (rescueCount == 2) {
                    rescueActor.getSprite().setPosition(696, 264);
                } else if (rescueCount == 3) {
                    rescueActor.getSprite().setPosition(864, 240);
                } else if (rescueCount == 4) {
                    rescueActor.getSprite().setPosition(1104, 264);
                } else {
                    rescueActor.getSprite().setPosition(0, 0);
                }
            }
            // Resetting dialogTick lets the next rescue dialog start from its first lines.
            dialogTick = 0;
            rescueVisible = true;
            rescuedLeaving = false;
        }
    }

    /**
     * Turns each live enemy 30 px either side of its patrol centre and at the map edges (x below 1
     * or past worldWidth − 50). The edge test runs second, so it wins when both apply. A dying
     * enemy comes back once its fire sprite reaches its last frame.
     */
    private void updateEnemyPatrol() {
        for (int idx = 0; idx < enemies.length; ++idx) {
            if (enemyAlive[idx]) {
                if (enemySprites[idx].getX() > enemyHomeX[levelIndex][idx] + 30) {
                    enemyState[idx] = -1;
                    enemies[idx].speed = enemySpeed;
                } else if (enemySprites[idx].getX() < enemyHomeX[levelIndex][idx] - 30) {
                    enemyState[idx] = 1;
                    enemies[idx].speed = -enemySpeed;
                }
                if (enemySprites[idx].getX() < 1) {
                    enemyState[idx] = 1;
                    enemies[idx].speed = -enemySpeed;
                } else if (enemySprites[idx].getX() > worldWidth - 50) {
                    enemyState[idx] = -1;
                    enemies[idx].speed = enemySpeed;
                }
            } else if (enemyDying[idx] && enemyDeadSprites[idx].getFrame() == enemyDeadSprites[idx].getFrameCount() - 1) {
                enemyDying[idx] = false;
                enemyAlive[idx] = true;
                enemyDeadSprites[idx].setLooping(false);
                enemyDeadSprites[idx].setX(-100);
                enemyDeadSprites[idx] = null;
                if (enemyState[idx] == -1) {
                    enemies[idx].speed = 0;
                }
                if (enemyState[idx] == 1) {
                    enemies[idx].speed = 0;
                }
            }
        }
    }

    // Moves current one step toward target.
    private static int approach(int target, int current) {
        if (current > target) {
            --current;
        } else if (current < target) {
            ++current;
        }
        return current;
    }

    /**
     * Same one-step move as approach, used for the y axis.
     */
    private static int approach2(int target, int current) {
        if (current > target) {
            --current;
        } else if (current < target) {
            ++current;
        }
        return current;
    }

    /**
     * Moves each drop 10 px, then tests it against the tile window, the view edges, the enemies
     * and the live bosses, and removes it if its flag has become 0. On level 2 a flame put out
     * becomes 2 at x up to 432 and 67 beyond, for 10 score. Overlays 51–53 and tiles 41, 42 and 17
     * stop the drop, and tile 41 becomes 42.
     */
    private void updateWaterLevel2() {
        for (int index = 0; index < flyingItems.size(); ++index) {
            int[] item = (int[]) flyingItems.elementAt(index);
            if (item[2] == 1) {
                item[0] += 10;
            } else if (item[2] == -1) {
                item[0] -= 10;
            } else if (item[2] == 3) {
                item[1] -= 10;
            } else if (item[2] == -3) {
                item[1] += 10;
            }
            for (int row = tileStartRow; row < (mapRows < tileStartRow + 10 ? mapRows : tileStartRow + 10); ++row) {
                for (int col = tileStartCol; col < (mapCols < tileStartCol + 10 ? mapCols : tileStartCol + 10); ++col) {
                    if (-scrollX - 25 <= col * 24 && col * 24 <= -scrollX + 176 && -scrollY - 20 <= row * 24 && row * 24 <= -scrollY + 208 && (tileMap[row][col] > 0 || overlayMap[row][col] > 0)) {
                        if (tileMap[row][col] == 65 || tileMap[row][col] == 66) {
                            if (overlaps(item[0], item[1], 15, 15, col * 24, row * 24, 24, 24)) {
                                if (item[0] <= 432) {
                                    tileMap[row][col] = 2;
                                } else if (item[0] > 432) {
                                    tileMap[row][col] = 67;
                                }
                                item[3] = 0;
                                score += 10;
                                break;
                            }
                        } else if (overlayMap[row][col] == 51 || overlayMap[row][col] == 52 || overlayMap[row][col] == 53) {
                            if (overlaps(item[0], item[1], 20, 20, col * 24, row * 24 + 20, 24, 2)) {
                                item[3] = 0;
                                break;
                            }
                        } else if (tileMap[row][col] == 41 || tileMap[row][col] == 42) {
                            if (overlaps(item[0], item[1], 20, 20, col * 24, row * 24, 12, 12)) {
                                tileMap[row][col] = 42;
                                item[3] = 0;
                                break;
                            }
                        } else if (tileMap[row][col] == 17) {
                            if (overlaps(item[0], item[1], 20, 20, col * 24, row * 24, 24, 12)) {
                                item[3] = 0;
                                break;
                            }
                        }
                    }
                }
            }
            // A drop is spent once it is 25 px past the view's left or top edge, at or past its
            // right edge, or below its bottom edge.
            if (-scrollX - 25 >= item[0] || item[0] >= -scrollX + 176 || -scrollY - 25 >= item[1] || item[1] > -scrollY + 208) {
                item[3] = 0;
            }
            // The flag is passed along, so a drop already spent on a tile or at the view edge this
            // tick can still hit an enemy or boss.
            item[3] = checkEnemy(item[0], item[1], item[3]);
            if (bossAlive) {
                item[3] = checkBoss(item[0], item[1], item[3]);
            }
            if (boss2Alive) {
                item[3] = checkBoss2(item[0], item[1], item[3]);
            }
            if (item[3] == 0) {
                // index-- keeps the loop on the element that has just slid into this slot.
                flyingItems.removeElementAt(index--);
            } else if (item[3] == 1) {
                flyingItems.setElementAt(item, index);
            }
        }
    }

    /**
     * Level 1 water, moving 10 px per tick. A flame (23 or 33) becomes 14 or 3 according to its
     * triggerMap value and gives 10 score; a flame whose trigger value is neither 1 nor 2 is not
     * put out. Tiles 15, 16, 52 and 53 stop the drop at a strip 20 px into the cell.
     */
    private void updateWaterLevel1() {
        for (int idx = 0; idx < flyingItems.size(); ++idx) {
            int[] item = (int[]) flyingItems.elementAt(idx);
            if (item[2] == 1) {
                item[0] += 10;
            } else if (item[2] == -1) {
                item[0] -= 10;
            } else if (item[2] == 3) {
                item[1] -= 10;
            } else if (item[2] == -3) {
                item[1] += 10;
            }
            for (int row = tileStartRow; row < (mapRows < tileStartRow + 10 ? mapRows : tileStartRow + 10); ++row) {
                for (int col = tileStartCol; col < (mapCols < tileStartCol + 10 ? mapCols : tileStartCol + 10); ++col) {
                    if (-scrollX - 25 <= col * 24 && col * 24 <= -scrollX + 176 && -scrollY - 20 <= row * 24 && row * 24 <= -scrollY + 208 && (tileMap[row][col] > 0 || overlayMap[row][col] > 0)) {
                        if ((tileMap[row][col] == 23 || tileMap[row][col] == 33) && triggerMap[row][col] == 1) {
                            if (overlaps(item[0], item[1], 15, 15, col * 24, row * 24, 24, 24)) {
                                tileMap[row][col] = 14;
                                item[3] = 0;
                                score += 10;
                                break;
                            }
                        } else if ((tileMap[row][col] == 23 || tileMap[row][col] == 33) && triggerMap[row][col] == 2) {
                            if (overlaps(item[0], item[1], 15, 15, col * 24, row * 24, 24, 24)) {
                                tileMap[row][col] = 3;
                                item[3] = 0;
                                score += 10;
                                break;
                            }
                        } else if (tileMap[row][col] == 15 || tileMap[row][col] == 16 || tileMap[row][col] == 52 || tileMap[row][col] == 53) {
                            if (overlaps(item[0], item[1], 20, 20, col * 24, row * 24 + 20, 24, 2)) {
                                item[3] = 0;
                                break;
                            }
                        }
                    }
                }
            }
            if (-scrollX - 25 >= item[0] || item[0] >= -scrollX + 176 || -scrollY - 25 >= item[1] || item[1] > -scrollY + 208) {
                item[3] = 0;
            }
            item[3] = checkEnemy(item[0], item[1], item[3]);
            if (bossAlive) {
                item[3] = checkBoss(item[0], item[1], item[3]);
            }
            if (boss2Alive) {
                item[3] = checkBoss2(item[0], item[1], item[3]);
            }
            if (item[3] == 0) {
                // index-- keeps the loop on the element that has just slid into this slot.
                flyingItems.removeElementAt(idx--);
            } else if (item[3] == 1) {
                flyingItems.setElementAt(item, idx);
            }
        }
    }

    /**
     * Level 0 water moves 15 px per tick and uses the same x bands and burnt tiles as the level 0
     * blast. A flame hit between x 1704 and 1728 still stops the drop and scores, but keeps
     * burning.
     */
    private void updateWaterLevel0() {
        for (int idx = 0; idx < flyingItems.size(); ++idx) {
            int[] item = (int[]) flyingItems.elementAt(idx);
            if (item[2] == 1) {
                item[0] += 15;
            } else if (item[2] == -1) {
                item[0] -= 15;
            } else if (item[2] == 3) {
                item[1] -= 15;
            } else if (item[2] == -3) {
                item[1] += 15;
            }
            for (int row = tileStartRow; row < (mapRows < tileStartRow + 10 ? mapRows : tileStartRow + 10); ++row) {
                for (int col = tileStartCol; col < (mapCols < tileStartCol + 10 ? mapCols : tileStartCol + 10); ++col) {
                    if (-scrollX - 25 <= col * 24 && col * 24 <= -scrollX + 176 && -scrollY - 20 <= row * 24 && row * 24 <= -scrollY + 208 && (tileMap[row][col] > 0 || overlayMap[row][col] > 0)) {
                        if (tileMap[row][col] == 65 || tileMap[row][col] == 66) {
                            if (overlaps(item[0], item[1], 15, 15, col * 24, row * 24, 24, 24)) {
                                if (item[0] <= 648) {
                                    tileMap[row][col] = 67;
                                } else if (648 < item[0] && item[0] < 1056) {
                                    tileMap[row][col] = 2;
                                } else if (item[0] >= 1056 && item[0] < 1704) {
                                    tileMap[row][col] = 28;
                                } else if (item[0] > 1728) {
                                    tileMap[row][col] = 2;
                                }
                                item[3] = 0;
                                score += 10;
                                break;
                            }
                        } else if (overlayMap[row][col] == 51 || overlayMap[row][col] == 52 || overlayMap[row][col] == 53) {
                            if (overlaps(item[0], item[1], 20, 20, col * 24, row * 24 + 20, 24, 2)) {
                                item[3] = 0;
                                break;
                            }
                        } else if (tileMap[row][col] == 41 || tileMap[row][col] == 42) {
                            if (overlaps(item[0], item[1], 20, 20, col * 24, row * 24, 12, 12)) {
                                tileMap[row][col] = 42;
                                item[3] = 0;
                                break;
                            }
                        } else if (tileMap[row][col] == 17) {
                            if (overlaps(item[0], item[1], 20, 20, col * 24, row * 24, 24, 12)) {
                                item[3] = 0;
                                break;
                            }
                        }
                    }
                }
            }
            if (-scrollX - 25 >= item[0] || item[0] >= -scrollX + 176 || -scrollY - 25 >= item[1] || item[1] > -scrollY + 208) {
                item[3] = 0;
            }
            item[3] = checkEnemy(item[0], item[1], item[3]);
            if (bossAlive) {
                item[3] = checkBoss(item[0], item[1], item[3]);
            }
            if (boss2Alive) {
                item[3] = checkBoss2(item[0], item[1], item[3]);
            }
            if (item[3] == 0) {
                flyingItems.removeElementAt(idx--);
            } else if (item[3] == 1) {
                flyingItems.setElementAt(item, idx);
            }
        }
    }

    /**
     * A water hit on the second boss adds 1 to boss2Hits and 100 score, makes it chase the hero,
     * and uses up the item.
     */
    private int checkBoss2(int x, int y, int flag) {
        if (overlaps(bossSprite2.getSprite().getX(), bossSprite2.getSprite().getY(), bossSprite2.getSprite().getWidth(), bossSprite2.getSprite().getHeight(), x, y, 15, 15)) {
            boss2Hit = true;
            ++boss2Hits;
            score += 100;
            flag = 0;
        }
        return flag;
    }

    /**
     * A water hit on the first boss adds 1 to bossHits and 100 score, makes it chase the hero,
     * and uses up the item.
     */
    private int checkBoss(int x, int y, int flag) {
        if (overlaps(bossSprite.getSprite().getX(), bossSprite.getSprite().getY(), bossSprite.getSprite().getWidth(), bossSprite.getSprite().getHeight(), x, y, 15, 15)) {
            bossHit = true;
            ++bossHits;
            score += 100;
            flag = 0;
        }
        return flag;
    }

    /**
     * The drop, as a 15 × 15 box, hits the first enemy whose sprite it touches below that sprite's
     * top 45 px: 10 damage and 50 score, and the drop is spent.
     */
    private int checkEnemy(int x, int y, int flag) {
        for (int idx = 0; idx < enemies.length; ++idx) {
            if (overlaps(enemySprites[idx].getX(), enemySprites[idx].getY() + 45, enemySprites[idx].getWidth(), enemySprites[idx].getHeight() - 45, x, y, 15, 15)) {
                enemyHits[idx] += 10;
                score += 50;
                flag = 0;
                break;
            }
        }
        return flag;
    }

    /**
     * One game-thread step. When reviveState is 2, or 30 s after startMillis while it is 0, it
     * selects menu item 3, replays the last key release and calls menuCanvas.enterGame instead of
     * updating. Otherwise play advances one frame, or the intro dialog advances 3 ticks. The
     * elapsed seconds are printed on every call.
     */
    private void tickGame() {
        System.out.println((System.currentTimeMillis() - startMillis) / 1000L);
        if (menuCanvas.reviveState == 2) {
            menuCanvas.selectedItem = 3;
            keyReleased(lastKeyCode);
            menuCanvas.enterGame();
            return;
        }
        if ((System.currentTimeMillis() - startMillis) / 1000L >= 30L && menuCanvas.reviveState == 0) {
            menuCanvas.selectedItem = 3;
            keyReleased(lastKeyCode);
            menuCanvas.enterGame();
            return;
        }
        if (gameState == 12) {
            ++frameTicks;
            updateFrame();
            return;
        }
        if (gameState == 16) {
            // With no FIRE presses, 3 per tick reaches 140 on the 47th tick, where portrait 0
            // hands over to portrait 3, and 200 on the 67th, where play starts.
            dialogTick += 3;
            if (dialogTick >= 200) {
                gameState = 12;
                actorVisible[3] = false;
                actorActive[3] = false;
                actorActive[4] = true;
                actorVisible[4] = true;
                dialogTick = 0;
                return;
            }
            if (dialogTick >= 140) {
                actorActive[3] = true;
                actorActive[0] = false;
                actorVisible[3] = true;
                actorVisible[0] = false;
            }
        }
    }

    /**
     * Game loop: each pass ticks and repaints this canvas, or only repaints the menu while
     * MenuCanvas.gameActive is set, then sleeps for the rest of 50 ms, so there are at most 20
     * ticks per second. It ends when its thread is no longer gameThread or the sleep is
     * interrupted.
     */
    @Override
    public final void run() {
        Thread thread = Thread.currentThread();
        try {
            while (true) {
                if (thread != gameThread) {
                    return;
                }
                long currentTimeMillis = System.currentTimeMillis();
                if (!MenuCanvas.gameActive) {
                    this.tickGame();
                    this.repaint();
                } else {
                    this.menuCanvas.repaint();
                }
                long elapsed = System.currentTimeMillis() - currentTimeMillis;
                if (elapsed < 50L) {
                    Thread.sleep(50L - elapsed);
                }
            }
        } catch (InterruptedException e1) {
            return;
        }
    }

    /**
     * When the canvas is shown again during play, it opens the state 15 screen instead of resuming
     * at once; 21 on that screen returns to play.
     */
    @Override
    protected final void showNotify() {
        if (gameState == 12) {
            gameState = 15;
        }
    }

}
