import static org.junit.Assert.*;

import org.junit.Test;

/** Level 6: the ally's death fails it; with every ground target down and the track at its end it is won (32, 41). */
public class Level6Test {
    @Test
    public void level6() throws Exception {
        Main main = Levels.start(6);
        synchronized (main) { main.aiCar.hit(40); }
        Levels.failAndRetry();
        Levels.code("8237");
        Emulator.waitFor(() -> {
            synchronized (main) {
                for (Actor a = main.getFirstNode(); a != null; a = a.next())
                    if (a.kind == 6 && a.isAlive())
                        a.hit(18);
            }
            return main.aliveTargets == 0;
        }, 40000);
        Emulator.waitState(32);
        assertEquals(0, main.scrollSpeed);
        Emulator.waitState(41);
        Emulator.waitState(17);
    }
}
