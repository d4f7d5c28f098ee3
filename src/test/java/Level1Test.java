import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** Level 1: a craft shot down scores, the player's death fails the level, 7822 wins; then game over in level 2. */
public class Level1Test {
    @Test
    public void level1() throws Exception {
        Main main = Levels.start(1);
        Vehicle v = Levels.craft();
        int before = main.getScore(), points = v.kind == 7 ? 300 : v.kind == 8 ? 400 : 200;
        synchronized (main) { v.hit(v.hitPoints); }
        Emulator.waitFor(() -> !v.inUse, 2000);
        assertEquals(before + points, main.getScore());

        synchronized (main) { main.currentNode.hit(32); }
        Levels.failAndRetry();
        Levels.win();
        Emulator.action(Canvas.FIRE);
        Levels.toPlay();
        assertEquals(2, main.currentLevelNumber());
        Levels.code("5455");
        Emulator.waitState(33);
        Emulator.waitState(18);
    }
}
