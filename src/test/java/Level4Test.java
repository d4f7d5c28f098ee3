import static org.junit.Assert.*;

import org.junit.Test;

/** Level 4: a ground target shot down stays as a wreck, scores 600 and lowers the bar; 7822 wins. */
public class Level4Test {
    @Test
    public void level4() throws Exception {
        Main main = Levels.start(4);
        byte total = main.aliveTargets;
        assertTrue(total > 0);
        assertNull("craft wait for the targets", main.findActiveEntity());
        Actor[] t = new Actor[1];
        Emulator.waitFor(() -> {
            for (Actor a = main.getFirstNode(); a != null; a = a.next())
                if (a.kind == 6)
                    t[0] = a;
            return t[0] != null;
        }, 40000);
        int before = main.getScore();
        synchronized (main) { t[0].hit(18); }
        Emulator.waitFor(() -> t[0].destroyed, 2000);
        assertTrue(t[0].inUse);
        assertEquals(total - 1, main.aliveTargets);
        assertEquals(total - 1, main.scaleB);
        assertEquals(before + 600, main.getScore());

        synchronized (main) { main.currentNode.hit(32); }
        Levels.failAndRetry();
        Levels.win();
    }
}
