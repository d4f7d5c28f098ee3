import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

/**
 * Plays one level the way the game starts it, for the LevelNTest classes (one boot each): main
 * menu, cheat *8653# (all levels unlocked), Play, level select, crawl, intro, play (state 13).
 */
class Levels {
    static Main main;

    static void code(String digits) throws Exception {
        Emulator.key('*');
        for (char c : digits.toCharArray())
            Emulator.key(c);
        Emulator.key('#');
    }

    /** Fire through the crawl and the intro until play starts. */
    static void toPlay() throws Exception {
        Emulator.waitFor(() -> {
            int s = GameUtil.getState();
            if (s == 16 || s == 4)
                main.canvas.keyPressed(main.canvas.getKeyCode(Canvas.FIRE));
            return s == 13;
        }, 30000);
        assertNotNull(main.currentObject);
    }

    static Main start(int level) throws Exception {
        main = Emulator.atMenu();
        code("8653");
        Emulator.action(Canvas.FIRE);
        Emulator.waitState(26);
        for (int i = 1; i < level; i++)
            Emulator.action(Canvas.DOWN);
        Emulator.action(Canvas.FIRE);
        toPlay();
        assertEquals(level, main.currentLevelNumber());
        return main;
    }

    /** The level is failed (31), "Retry" starts it again with a full-health player. */
    static void failAndRetry() throws Exception {
        Emulator.waitState(31);
        Emulator.waitState(15);
        Emulator.key(Emulator.LEFT_SOFT);
        toPlay();
        assertEquals(32, main.currentNode.hitPoints);
        assertTrue(main.currentNode.isAlive());
    }

    /** The code's own win path, the level-complete screens and the debrief (29). */
    static void win() throws Exception {
        code("7822");
        Emulator.waitState(32);
        if (main.currentLevelNumber() == 6)
            Emulator.waitState(41);
        Emulator.waitState(17);
        Emulator.waitState(29);
    }

    static Vehicle craft() throws Exception {
        Vehicle[] v = new Vehicle[1];
        Emulator.waitFor(() -> (v[0] = main.findActiveEntity()) != null, 20000);
        return v[0];
    }
}
