import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * Level 3: a craft comes into view before it can escape; each escape drains the bar by 3; an empty
 * bar kills the player; 7822 wins.
 */
public class Level3Test {
    @Test
    public void level3() throws Exception {
        Main main = Levels.start(3);
        assertEquals(20, main.objective);
        int fire = main.canvas.getKeyCode(Canvas.FIRE);
        Emulator.onEventThread(() -> main.canvas.keyReleased(fire));
        Vehicle v = Levels.craft();
        Emulator.waitFor(() -> main.isNearPlayer(v), 10000);
        assertTrue(v.isAlive());
        assertEquals(20, main.objective);
        Emulator.waitFor(() -> main.objective < 20, 20000);
        assertEquals(2, main.objective % 3);
        synchronized (main) {
            while (main.objective > 0)
                main.onCraftEscaped();
        }
        Levels.failAndRetry();
        assertEquals(20, main.objective);
        Levels.win();
    }
}
