import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** 退出: the logo, then the MIDlet destroyed 5 s later. Its own JVM, as the splash lives on. */
public class ExitTest extends Handset {

    @Test
    public void exitShowsTheLogoAndDestroysTheMidletAfterFiveSeconds() {
        menu();
        GameMidlet midlet = GameMidlet.instance;
        key(DOWN);
        key(DOWN);
        long chosen = System.currentTimeMillis();
        key(SELECT);
        waitFor(() -> current() instanceof LogoSplash);
        waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null);
        assertTrue(System.currentTimeMillis() - chosen >= 4900);
    }
}
