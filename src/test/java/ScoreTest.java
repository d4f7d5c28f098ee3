/*
 * Plays one game to game over with codes, enters a name by multi-tap keypad, then checks the score
 * table. The two tests run in name order and share main: the second starts on the table that the
 * first one leaves open. It then spoils one row and checks that loadGame restores all three static
 * table arrays from the save.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** High scores: multi-tap name entry after game over, the score table, and the table read back from savegame. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoreTest {
    static Main main;

    static void type(String digits) throws Exception {
        for (char c : digits.toCharArray())
            Emulator.key(c);
    }

    @Test
    public void a_keypadNameEntryInsertsTheRowBelowAnEqualScore() throws Exception {
        main = Emulator.atMenu();
        Emulator.action(Canvas.FIRE);
        Emulator.waitState(16);
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitState(4);
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitState(13);
        // The two codes bring the score to 50000 and end the game, state 18.
        Levels.code("7267");
        Levels.code("3245");
        Emulator.waitState(18);
        assertEquals(50000, main.getScore());
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitState(23);

        type("44433");
        assertEquals("repeats within 800 ms cycle the letters", "IE", main.labelText);
        Thread.sleep(900);
        type("3");
        assertEquals("IED", main.labelText);
        // Key -8 and LEFT each delete the last letter, and the right soft key clears the whole
        // name.
        Emulator.key(-8);
        assertEquals("IE", main.labelText);
        Emulator.action(Canvas.LEFT);
        assertEquals("I", main.labelText);
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals("", main.labelText);
        Emulator.key(Emulator.LEFT_SOFT);
        assertEquals("OK needs a name", 23, GameUtil.getState());
        // Alternating keys start new letters, and the tenth key adds nothing, so the name stops at
        // nine characters; nine deletes then empty it.
        type("0232323232");
        assertEquals("0ADADADAD", main.labelText);
        for (int i = 0; i < 9; i++)
            Emulator.key(-8);
        // 666 cycles to O, giving the name "GO".
        type("4666");
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitState(34);

        // The new 50000 ranks below the equal score already at row 0.
        assertEquals(1, main.newEntryRow);
        assertEquals("Ace", Main.tableNames[0]);
        assertEquals("GO", Main.tableNames[1]);
        assertEquals("0050000", Main.tableScoreTexts[1]);
        assertEquals("Wingman", Main.tableNames[2]);
        assertEquals("Rookie", Main.tableNames[10]);
        for (int i = 1; i < 11; i++)
            assertTrue(Main.tableScores[i - 1] >= Main.tableScores[i]);
    }

    @Test
    public void b_menuTableHasNoHighlightAndIsReadBackFromSavegame() throws Exception {
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitState(2);
        Emulator.choose(4);
        Emulator.waitState(38);
        // Opened from the menu, the table has no highlighted row (-1).
        assertEquals(-1, main.newEntryRow);

        String[] names = Main.tableNames.clone(), texts = Main.tableScoreTexts.clone();
        int[] scores = Main.tableScores.clone();
        Main.tableNames[1] = "X";
        Main.tableScores[1] = 0;
        Main.tableScoreTexts[1] = "";
        main.loadGame();
        assertArrayEquals(names, Main.tableNames);
        assertArrayEquals(scores, Main.tableScores);
        assertArrayEquals(texts, Main.tableScoreTexts);
        assertEquals(50000, main.getHighScore());
    }
}
