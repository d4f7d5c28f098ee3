import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * Level 4: a ground target shot down stays as a wreck, scores 600 and lowers the bar; 7822 wins.
 * Then a level chosen from level select releases its craft: level 4's targets don't hold them.
 */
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
        assertEquals(total - 1, main.objective);
        assertEquals(before + 600, main.getScore());

        synchronized (main) { main.currentNode.hit(32); }
        Levels.failAndRetry();
        Levels.win();

        Emulator.action(Canvas.FIRE);
        Emulator.waitState(4);
        // Leaving at level 5's intro ends the game: name entry, the table, then the menu.
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.nameToMenu();
        Emulator.action(Canvas.FIRE);
        Emulator.waitState(26);
        Emulator.choose(0);
        Levels.toPlay();
        assertEquals(1, main.currentLevelNumber());
        assertNotNull(Levels.craft());
    }
}
