/*
 * Runs GameMidlet under MicroEmulator with no screen and gives tests a fixed way in. start resets
 * the shared statics and launches the MIDlet. menu, activationPrompt, activated and play each call
 * the step before them to reach a deeper screen, and stop ends the run. Keys go in through the
 * emulator's display access, and key follows them with sync so the effect is visible before the
 * test reads state. get, set and call reach private members by reflection, and savedRecord reads
 * the progress the game stored.
 */
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.cldc.sms.Connection;

/**
 * Starts GameMidlet in MicroEmulator's headless mode with the handset's device profile, sends
 * the handset's key codes and reads what the game shows.
 */
class Handset {
    /**
     * The codes are negative, as the handset sends them; PurchaseMenu.keyPressed takes their
     * absolute value, so UP, DOWN, SELECT and LEFT_SOFT reach it as 1, 6, 20 and 21.
     */
    static final int UP = -1, DOWN = -6, LEFT = -3, RIGHT = -4, SELECT = -20, LEFT_SOFT = -21, RIGHT_SOFT = -22;

    /**
     * Statics outlive a MIDlet in the same JVM, so they are put back before each launch, and start
     * returns only once a MainCanvas is on the display.
     */
    static void start() {
        // The statics a fresh handset VM would start with.
        MenuCanvas.gameActive = false;
        PurchaseMenu.purchaseHidden = true;
        MainCanvas.loadProgress = 0;
        Connection.setPaid(false);
        Connection.sent.removeAllElements();
        // The system class loader gives the game the same classes the test uses, so statics set
        // here and fields read by reflection are the ones the game uses.
        Headless.main(new String[]{"--device", "org/microemu/device/default/handset.xml", "--appclassloader", "system", "GameMidlet"});
        waitFor(() -> current() instanceof MainCanvas);
    }

    /**
     * Clears the paid flag first so the next test starts unpaid even if it skips start's reset.
     */
    static void stop() {
        Connection.setPaid(false);
        GameMidlet midlet = GameMidlet.instance;
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    static Displayable current() {
        // Gives null until the MIDlet has set its display, so waitFor conditions can poll from the
        // moment start launches it.
        return GameMidlet.display == null ? null : GameMidlet.display.getCurrent();
    }

    static void press(int key) {
        // press and release do not wait; a test that holds a key down calls them alone and polls
        // for the effect.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    static void release(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    static void key(int key) {
        press(key);
        release(key);
        sync();
    }

    /**
     * Waits until the display has handled the events sent so far, and then the screen changes
     * that they queued.
     */
    static void sync() {
        // The first callSerially runs after the key events already queued, and the second after
        // any screen change those handlers queued in turn.
        for (int round = 0; round < 2; round++) {
            CountDownLatch done = new CountDownLatch(1);
            GameMidlet.display.callSerially(done::countDown);
            try {
                // A 10 s limit turns a stuck display thread into a failure instead of a hang.
                Assert.assertTrue("display stalled", done.await(10, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls every 10 ms for up to 20 s, while the game thread keeps running, so the condition
        // may see values change between calls.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            Assert.assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The main menu, after the splash. */
    static MainCanvas menu() {
        start();
        MainCanvas menu = (MainCanvas) current();
        waitFor(() -> ((Number) get(menu, "state")).intValue() == 1);
        return menu;
    }

    /** 开始游戏 with the bar filled at once: the level activation prompt of a new engine. */
    static FireRescueCanvas activationPrompt() {
        MainCanvas menu = menu();
        key(SELECT);
        waitFor(() -> ((Number) get(menu, "state")).intValue() == 2);
        // Once loading (state 2) has begun, this value lets the load finish, and the new engine's
        // menuCanvas then shows its prompt in state 10.
        MainCanvas.loadProgress = 78;
        waitFor(() -> current() instanceof MenuCanvas && GameMidlet.instance.engine.menuCanvas.state == 10);
        return GameMidlet.instance.engine;
    }

    /** The level activation paid, by this test's own call on the billing stand-in: the intro. */
    static FireRescueCanvas activated() {
        FireRescueCanvas engine = activationPrompt();
        // Paying before RIGHT_SOFT makes the send succeed, so control goes back to the engine.
        Connection.setPaid(true);
        key(RIGHT_SOFT);
        waitFor(() -> current() == engine);
        return engine;
    }

    /** Paid activation and trial, the intro skipped: the engine in play (state 12) on level 0. */
    static FireRescueCanvas play() {
        FireRescueCanvas engine = activated();
        // Winding the start time back 30 000 ms brings menuCanvas to state 11 at once, without
        // waiting out the time in real time.
        engine.startMillis -= 30000;
        waitFor(() -> current() == engine.menuCanvas && engine.menuCanvas.state == 11);
        key(RIGHT_SOFT);
        waitFor(() -> current() == engine && engine.menuCanvas.reviveState == 1);
        skipIntro(engine);
        return engine;
    }

    static void skipIntro(FireRescueCanvas engine) {
        // Each SELECT moves the intro on, and the loop stops as soon as gameState leaves 16.
        while (gameState(engine) == 16) {
            key(SELECT);
        }
    }

    static int gameState(FireRescueCanvas engine) {
        return ((Integer) get(engine, "gameState")).intValue();
    }

    static AnimSprite hero(FireRescueCanvas engine) {
        return (AnimSprite) get(engine, "heroSprite");
    }

    static byte tile(FireRescueCanvas engine, int row, int col) {
        // tileMap is indexed [row][col].
        return ((byte[][]) get(engine, "tileMap"))[row][col];
    }

    /** Record 1 of the "charge" store as {level, reviveState, bombCount}; short records stop early. */
    static int[] savedRecord() throws Exception {
        // With false the store is not created, so this throws unless the game has already saved.
        RecordStore store = RecordStore.openRecordStore("charge", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // A 4-byte record holds only the level int; a longer one is read as int, byte, int.
        return data.length == 4 ? new int[]{in.readInt()} : new int[]{in.readInt(), in.readByte(), in.readInt()};
    }

    static Object get(Object target, String name) {
        try {
            // getDeclaredField searches only the target's own class, so an inherited field fails
            // here with an AssertionError.
            return field(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        // Passing a Class calls a static method; invoke then ignores the target.
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method method : type.getDeclaredMethods()) {
            // The first declared method with this name and argument count is used, so overloads of
            // the same arity are not told apart; boxed arguments are unboxed to primitive
            // parameters.
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }
}
