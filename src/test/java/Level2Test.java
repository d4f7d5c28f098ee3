import static org.junit.Assert.*;

import org.junit.Test;

/** Level 2: a homing obstacle comes, shot down it scores 500; death fails the level; 7822 wins. */
public class Level2Test {
    @Test
    public void level2() throws Exception {
        Main main = Levels.start(2);
        // Each 4500 ms cycle spawns only if its coin toss said so; this one does.
        synchronized (main) { main.obstacleDue = true; }
        Actor[] o = new Actor[1];
        Emulator.waitFor(() -> {
            for (Actor a = main.getFirstNode(); a != null; a = a.next())
                if (a.kind == 15 && a.isAlive())
                    o[0] = a;
            return o[0] != null;
        }, 15000);
        assertEquals(1, main.obstacleCount);
        int before = main.getScore();
        synchronized (main) { o[0].hit(1); }
        Emulator.waitFor(() -> !o[0].inUse, 2000);
        assertEquals(before + 500, main.getScore());
        assertEquals(0, main.obstacleCount);

        synchronized (main) { main.currentNode.hit(32); }
        Levels.failAndRetry();
        Levels.win();
    }
}
