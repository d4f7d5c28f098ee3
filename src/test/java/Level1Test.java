import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** Level 1: a craft shot down scores, pickups are counted as the pool reuses them, the player's death fails the level, 7822 wins; then game over in level 2. */
public class Level1Test {
    @Test
    public void level1() throws Exception {
        Main main = Levels.start(1);
        Vehicle v = Levels.craft();
        int before = main.getScore(), points = v.kind == 7 ? 300 : v.kind == 8 ? 400 : 200;
        synchronized (main) { v.hit(v.hitPoints); }
        Emulator.waitFor(() -> !v.inUse, 2000);
        assertEquals(before + points, main.getScore());

        // The pool's 25 slots reused: a live pickup gives back its count, a shard takes none.
        synchronized (main) {
            for (int i = 0; i < 30; i++) main.spawnPickup(main.currentNode);
            assertEquals(25, Actor.pickupCount);
            for (int i = 0; i < 25; i++) main.spawnDebris(main.currentNode.position, (short) 0, (byte) 21);
        }
        assertEquals(0, Actor.pickupCount);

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
