import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** Declining the level activation ends in the exit splash. Its own JVM, as the splash lives on. */
public class ActivationDeclineTest extends Handset {

    @Test
    public void declinedActivationShowsTheExitSplashAndSavesNothing() throws Exception {
        activationPrompt();
        key(LEFT_SOFT);
        waitFor(() -> current() instanceof LogoSplash);
        assertArrayEquals(new int[]{1}, savedRecord());
    }
}
