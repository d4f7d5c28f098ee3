/*
 * Boots the MIDlet in the emulator, answers the language list with FIRE, and checks that loading
 * then finishes with the English strings readable by index.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class BootTest {
    @Test
    public void languageChoiceLetsLoadingFinishWithEnglishStrings() throws Exception {
        Main main = Emulator.boot();
        Emulator.waitFor(() -> main.isWaiting(), 10000);
        Thread.sleep(1000);
        assertEquals("start-up waits on the language list", 14, GameUtil.getState());
        assertFalse(main.isLoaded());

        Emulator.action(Canvas.FIRE);
        assertFalse(main.isWaiting());
        assertEquals("en", main.getLocale());
        Emulator.waitFor(() -> main.isLoaded(), 30000);
        Emulator.waitFor(() -> GameUtil.getState() != 14, 20000);
        int state = GameUtil.getState();
        // Either state is accepted because the loaded screen may already have given way to the
        // sound question when it is polled.
        assertTrue("loaded (28), then the first question (22): " + state, state == 28 || state == 22);
        Emulator.waitState(22);
        assertEquals("Score", main.getString(11));
        assertEquals("Enable sound?", main.getString(43));
    }
}
