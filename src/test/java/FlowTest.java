/*
 * Drives whole level flows through the emulator in one shared session: the tests run in name
 * order, and each starts in the state the one before left. The first test sets the static main and
 * hands it to Levels too. play() and labelsShown() are the waits the tests reuse: past the state-4
 * screen into play (13), and until the soft-key bar's colour shows at one pixel.
 */
import static org.junit.Assert.*;

import java.util.stream.IntStream;
import javax.microedition.lcdui.Canvas;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level flow: crawl, intro, pause, retry, quit, level complete and saved unlock, game over, game complete, cheats. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlowTest {
    static Main main;

    static void play() throws Exception {
        Emulator.waitState(4);
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitState(13);
    }

    /** The soft-key label bar (drawSoftKeyBar's 0x442255 strip) comes on screen. */
    static void labelsShown() throws Exception {
        Emulator.waitFor(() -> Emulator.screen(50, 296, 1, 1)[0] == 0x442255, 2000);
    }

    @Test
    public void a_crawlIntroPauseSystemPauseRetryAndQuit() throws Exception {
        // Only this test boots; b and c depend on the main and the state it leaves.
        Levels.main = main = Emulator.atMenu();
        Emulator.action(Canvas.FIRE);
        Emulator.waitState(16);
        int up = main.canvas.getKeyCode(Canvas.UP);
        long t0 = System.currentTimeMillis();
        // UP is pressed now and released only after state 30, so it is held for the whole crawl;
        // the 10 s bound checks the faster speed.
        Emulator.onEventThread(() -> main.canvas.keyPressed(up));
        Emulator.waitState(30);
        Emulator.onEventThread(() -> main.canvas.keyReleased(up));
        assertTrue("UP doubles the crawl's speed", System.currentTimeMillis() - t0 < 10000);
        assertEquals("Level 1", main.levelTitle);
        assertNotNull("/intro-1", main.thumbnails[0]);
        play();

        // The left soft key opens the pause menu (11). Its second item leads to 37, the right soft
        // key returns to 11, and a second right soft key goes through 39 back to play.
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitState(11);
        Emulator.action(Canvas.DOWN);
        Emulator.action(Canvas.FIRE);
        assertEquals(37, GameUtil.getState());
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(11, GameUtil.getState());
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitState(39);
        Emulator.waitState(13);

        // pauseApp is called directly, as the host would call it. FIRE must leave the game paused;
        // the left soft key lifts the pause and lands in the pause menu.
        main.pauseApp();
        assertTrue(main.isPaused());
        Emulator.action(Canvas.FIRE);
        assertTrue("only the left soft key resumes", main.isPaused());
        Emulator.key(Emulator.LEFT_SOFT);
        assertFalse(main.isPaused());
        Emulator.waitState(11);
        // The game time read in the pause menu must grow by less than 1.2 s over 1.5 s there plus
        // the resume, so the clock stood still.
        int before = main.clock.now();
        Thread.sleep(1500);
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitState(13);
        Thread.sleep(200);
        assertTrue("game time stands still in the pause menu", main.clock.now() - before < 1200);

        // Saves a checkpoint at cameraY 300, then zeroes hit points so the death path through 31
        // and 15 runs. Retry must restart at or past 300 with one spare life.
        main.cameraY = 300;
        main.saveCheckpoint();
        main.currentNode.hitPoints = 0;
        Emulator.waitState(31);
        Emulator.waitState(15);
        labelsShown();
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitState(6);
        assertTrue("restarts from the checkpoint", main.cameraY >= 300);
        assertEquals(1, main.lives);
        Emulator.waitState(13);

        // The third pause item quits to the main menu. A new game shows the help (47) first, and
        // afterwards both spare lives are back.
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitState(11);
        Emulator.action(Canvas.DOWN);
        Emulator.action(Canvas.DOWN);
        Emulator.action(Canvas.FIRE);
        Emulator.waitState(2);
        Emulator.action(Canvas.FIRE);
        Emulator.waitState(16);
        Emulator.key(Emulator.LEFT_SOFT);
        assertEquals("a first-time player gets the help", 47, GameUtil.getState());
        Emulator.key(Emulator.RIGHT_SOFT);
        play();
        assertEquals("a new game has both spare lives", 2, main.lives);
    }

    @Test
    public void b_levelCompleteUnlocksAndSavesThenGameOver() throws Exception {
        // Code 7822 brings state 29. Level 2 unlocks only on leaving it, and clearing the flag
        // before loadGame shows the unlock is read from savegame.
        Levels.code("7822");
        Emulator.waitState(29);
        assertFalse(main.levelUnlocked[1]);
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitState(30);
        assertEquals(2, main.currentLevelNumber());
        assertTrue(main.levelUnlocked[1]);
        main.levelUnlocked[1] = false;
        main.loadGame();
        assertTrue("the unlock is read back from savegame", main.levelUnlocked[1]);

        Emulator.waitState(4);
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitState(7);
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitState(13);
        Thread.sleep(2500);
        assertTrue("after a skipped caption, level 2's HUD shows the score",
                IntStream.of(Emulator.screen(178, 299, 56, 14)).distinct().count() > 1);
        // Code 3245 leads through 33 to 18, where the high score must read 2500; then name entry
        // returns to the menu.
        Levels.code("3245");
        Emulator.waitState(33);
        Emulator.waitState(18);
        labelsShown();
        assertEquals(2500, main.getHighScore());
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.nameToMenu();
    }

    @Test
    public void c_cheatsByStateThenLastLevelCompletesTheGame() throws Exception {
        // In the main menu the two play codes leave the state at 2, while 8653 unlocks every
        // level.
        Levels.code("7822");
        Levels.code("3245");
        assertEquals("play-only codes do nothing in the menu", 2, GameUtil.getState());
        Levels.code("8653");
        for (boolean b : main.levelUnlocked)
            assertTrue(b);
        Emulator.action(Canvas.FIRE);
        Emulator.waitState(26);
        // Item 5 of the level list (26) is level 6, as the level-number check confirms.
        Emulator.choose(5);
        Emulator.waitState(16);
        Emulator.key(Emulator.LEFT_SOFT);
        assertEquals(30, GameUtil.getState());
        play();
        assertEquals(6, main.currentLevelNumber());
        Levels.win();
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitState(35);
        // The left soft key steps through the pages of 35 until none remain; one more press
        // reaches 20.
        while (main.hasNextPage())
            Emulator.key(Emulator.LEFT_SOFT);
        Emulator.key(Emulator.LEFT_SOFT);
        assertEquals(20, GameUtil.getState());
        Emulator.key(Emulator.LEFT_SOFT);
        assertEquals("2500 does not beat the table's last 2500", 21, GameUtil.getState());
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitState(2);
        Emulator.action(Canvas.FIRE);
        Emulator.waitState(26);
        Emulator.action(Canvas.FIRE);
        Emulator.waitState(16);
        Emulator.key(Emulator.LEFT_SOFT);
        play();
        // Code 4226 leads straight to state 35 from play, with no wait between.
        Levels.code("4226");
        assertEquals(35, GameUtil.getState());
    }
}
