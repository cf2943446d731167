import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/**
 * The trial: 30 s after the engine is built, play hands over to the activation prompt; declining
 * saves reviveState 2 and every later start goes back to that prompt. Its own JVM, as the
 * splash lives on.
 */
public class TrialLockTest extends Handset {

    @Test
    public void thirtySecondsIntoTheTrialPlayHandsOverToThePromptForGood() throws Exception {
        FireRescueCanvas engine = activated();
        Connection.setPaid(false);
        engine.startMillis -= 30000;
        waitFor(() -> current() == engine.menuCanvas && engine.menuCanvas.state == 11);
        assertEquals(3, engine.menuCanvas.selectedItem);
        key(RIGHT_SOFT);
        waitFor(() -> engine.menuCanvas.state == 21);
        key(LEFT_SOFT);
        waitFor(() -> current() instanceof LogoSplash);
        assertEquals(2, savedRecord()[1]);
        FireRescueCanvas next = new FireRescueCanvas(GameMidlet.instance);
        next.startLevel();
        call(next, "tickGame");
        waitFor(() -> current() == next.menuCanvas);
        assertEquals(11, next.menuCanvas.state);
    }
}
