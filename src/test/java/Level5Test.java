import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Level 5: the bar is the ally's health, a repair it takes raises the bar too; the ally's death
 * fails the level; 7822 wins.
 */
public class Level5Test {
    @Test
    public void level5() throws Exception {
        Main main = Levels.start(5);
        assertEquals(16, main.aiCar.kind);
        synchronized (main) {
            assertEquals(main.aiCar.hitPoints, main.objective);
            main.aiCar.hit(20);
            assertEquals(main.aiCar.hitPoints, main.objective);
            main.spawnAt(main.aiCar.position, (byte) 4);
        }
        Emulator.waitFor(() -> main.aiCar.hitPoints > 20, 10000);
        synchronized (main) {
            assertEquals(main.aiCar.hitPoints, main.objective);
            main.aiCar.hit(40);
        }
        Levels.failAndRetry();
        assertEquals(40, main.aiCar.hitPoints);
        Levels.win();
    }
}
