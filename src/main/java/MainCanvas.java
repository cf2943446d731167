/*
 * A full-screen canvas shows a splash, then a three-item menu, then a loading bar, and the state
 * byte picks which one paint draws. The constructor starts a thread that repaints every 100 ms, so
 * paint itself advances the splash frame count and the loading progress on each repaint.
 * keyPressed moves the highlight and, on confirm, starts GameMidlet.instance on its own thread and
 * switches to loading. Once loading reaches 78, drawLoading calls startGame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MainCanvas extends Canvas implements Runnable {
    /**
     * Volatile so that a state written by the key handler or setState is seen by the paint and
     * repaint threads.
     */
    private volatile byte state;
    private byte selected;
    private Image logoImage;
    private String menuItems[] = {"\u5f00\u59cb\u6e38\u620f", "\u5e2e\u52a9", "\u9000\u51fa"};
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    Thread thread;
    /**
     * Width of the bar fill in pixels. It is reset to 0 after startGame, so a later load starts
     * empty.
     */
    static int loadProgress = 0;
    int loadTick = 0;
    int splashFrame;

    MainCanvas() {
        setFullScreenMode(true);
        thread = new Thread(this);
        thread.start();
    }

    protected final void paint(Graphics g) {
        int i;
        //Switch states
        switch (state) {
            case 0:
                drawSplash(g);
                return;
            case 1:
                // Drops the splash image once the menu is shown.
                logoImage = null;

                //Draw background
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                // Display menu items
                g.setColor(255, 255, 255);
                g.setFont(font);
                for (i = 0; i < 3; i++) {
                    // The items land at y 52, 72 and 92. Anchor 17 is HCENTER|TOP, so each label
                    // is centered on x 88.
                    g.drawString(menuItems[i], 88, 112 + (20 * i) - 60, 17);
                }
                g.setColor(251, 241, 39);
                // Redraws the selected label in yellow over its white copy.
                g.drawString(menuItems[selected], 88, 112 + (20 * selected) - 60, 17);

                return;
            case 2:
                drawLoading(g);
                return;
            default:
                return;
        }
    }

    protected final void keyPressed(int i) {
        //Switch states
        switch (state) {
            case 0:
                return;
            case 1:
                // The absolute value matches negative device key codes the same as positive ones.
                switch (Math.abs(i)) {
                    // Decrementing moves the highlight up, since a lower index is drawn higher.
                    // Going below 0 wraps to 2, and going past 2 (at 128) wraps to 0.
                    case 1:
                    case KEY_NUM2:
                        selected--;
                        if (selected == -1) {
                            selected = 2;
                            return;
                        }
                        break;
                    case 6:
                    case KEY_NUM8:
                        selected++;
                        if (selected == 3) {
                            selected = 0;
                            return;
                        }
                        break;
                    case 20:
                    case 22:
                    case KEY_NUM5:
                        switch (selected) {
                            case 0:
                                // The engine is built on its own thread while the bar fills.
                                new Thread(GameMidlet.instance).start();
                                state = 2;
                                return;
                            case 1:
                                GameMidlet.instance.showHelp();
                                break;
                            case 2:
                                GameMidlet.instance.showSplash();
                        }
                }
            default:
                return;
        }
    }


    /**
     * Draws the loading screen.
     */
    private void drawLoading(Graphics g) {
        //Draw bg
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        //Display loading progress
        g.setColor(255, 255, 255);
        // Progress grows by 2 on every second paint, which is every 200 ms. From 0 it takes 39
        // steps, about 7.8 s, to reach 78, which fills the 82-wide frame between its borders.
        if (loadProgress < 78) {
            g.drawString("\u8f7d\u5165\u4e2d..", 45, 80, 20);
            g.drawRect(45, 100, 82, 12);
            loadTick++;
            if (loadTick == 2) {
                loadProgress += 2;
                loadTick = 0;
            }
            g.setClip(47, 102, loadProgress, 9);
            g.fillRect(47, 102, loadProgress, 9);
        } else {
            if (selected == 0) {
                GameMidlet.instance.startGame();
            }
            loadProgress = 0;
        }
    }

    /**
     * Draws the splash screen.
     *
     * @param g The graphics object
     */
    private void drawSplash(Graphics g) {
        // Frames 1 to 14 show logo0 and frames 15 to 19 show logo1. Frames 20 to 24 draw nothing,
        // and frame 25 switches to the menu, which is about 2.5 s in all.
        splashFrame++;
        //Splash frames below 15
        if (splashFrame < 15) {
            logoImage = GameMidlet.loadImage("/res/logo0.png");
            g.drawImage(logoImage, 0, 0, 0);
            //Splash frames 15 - 19
        } else if (splashFrame < 20) {
            logoImage = GameMidlet.loadImage("/res/logo1.png");
            g.drawImage(logoImage, 0, 0, 0);
            //Splash frame 25, done
        } else if (splashFrame == 25) {
            //Go to main menu
            state = 1;
            splashFrame = 0;
        }
    }

    public final void run() {
        //Run game
        while (true) {
            //Repaint graphics
            this.repaint();
            //Sleep
            try {
                // Every splash and loading timing above depends on this interval.
                Thread.sleep(100); //100 = 10 frames/s
            } catch (InterruptedException interruptedexception) {
            }
        }
    }

    final void setState(byte state) {
        this.state = state;
    }
}
