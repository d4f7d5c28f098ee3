/*
 * Drives the booted game through its title menu with emulated key presses and checks each screen's
 * state number and text. The tests run in name order and share the static main handle, so each one
 * first goes back to the menu through Emulator.atMenu. The options test also reads the "gamedata"
 * record store to check what was saved, and the help and about tests read the text box's private
 * buffer by reflection.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title's main menu and the screens it opens: options, help, about, high scores, level select. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static Main main;

    /**
     * Refreshes main at the menu before choosing, so every screen is opened from the same starting
     * point.
     */
    static void choose(int item) throws Exception {
        main = Emulator.atMenu();
        Emulator.choose(item);
    }

    static String boxText() throws Exception {
        // The field holds the box's whole character buffer, so callers trim it or only test its
        // start.
        Field f = Display2.class.getDeclaredField("chars");
        f.setAccessible(true);
        return new String((char[]) f.get(main.findItem()));
    }

    @Test
    public void a_mainMenuOpensEachScreenAndBack() throws Exception {
        main = Emulator.atMenu();
        assertEquals(6, GameUtil.menuItemCount());
        String[] items = {"Play", "Options", "Help", "About", "High scores", "Exit"};
        for (int i = 0; i < 6; i++)
            assertEquals(items[i], main.getMenuItemText(i));
        // Entry 0 only keeps indexes aligned with the menu items; the loop opens items 1 to 4, and
        // never Play or Exit.
        int[] screens = {0, 25, 47, 24, 38};
        for (int i = 1; i < 5; i++) {
            choose(i);
            Emulator.waitState(screens[i]);
            // The right soft key backs out of each screen to the menu, state 2.
            Emulator.key(Emulator.RIGHT_SOFT);
            Emulator.waitState(2);
        }
    }

    @Test
    public void b_optionsToggleSwitchSoundAndAreReadBack() throws Exception {
        choose(1);
        Emulator.waitState(25);
        assertEquals("Sound", main.getMenuItemText(0));
        assertEquals("Bonus mode", main.getMenuItemText(2));
        assertTrue(main.canPlayTrack(1));
        // Option ids run one above the item index: FIRE on item 0 flips option 1 (sound), and two
        // DOWN presses reach item 2, option 3.
        Emulator.action(Canvas.FIRE);
        assertFalse("the sound option mutes the sounds", main.isOptionEnabled(1));
        assertFalse(main.canPlayTrack(1));
        Emulator.action(Canvas.DOWN);
        Emulator.action(Canvas.DOWN);
        Emulator.action(Canvas.FIRE);
        assertTrue(main.isOptionEnabled(3));

        RecordStore store = RecordStore.openRecordStore("gamedata", false);
        // Record 1 holds three bytes after the two toggles.
        assertArrayEquals(new byte[] {0, 1, 1}, store.getRecord(1));
        store.closeRecordStore();
        // Flipping both options in memory and then reloading must restore the saved values, which
        // proves they are read back from the store.
        main.toggleOption(3);
        main.toggleOption(1);
        main.loadGameData();
        assertTrue(main.isOptionEnabled(3));
        assertFalse(main.isOptionEnabled(1));
        assertFalse(main.canPlayTrack(1));
        Emulator.key(Emulator.RIGHT_SOFT);
    }

    @Test
    public void c_helpPagesThenSecondPageThenMenu() throws Exception {
        choose(2);
        Emulator.waitState(47);
        // Page breaks are written as '|', so both sides map them to newlines before comparing.
        assertEquals(main.getString(47).replace('|', '\n'), boxText().replace('|', '\n').trim());
        while (main.hasNextPage())
            Emulator.key(Emulator.LEFT_SOFT);
        // One more press past the last page moves to the second help screen, state 12; the same
        // pattern then returns to the menu.
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitState(12);
        assertTrue(boxText().startsWith("Shot-down raiders"));
        while (main.hasNextPage())
            Emulator.key(Emulator.LEFT_SOFT);
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitState(2);
    }

    @Test
    public void d_aboutShowsVersionThenAlternatePage() throws Exception {
        choose(3);
        Emulator.waitState(24);
        assertTrue(boxText(), boxText().startsWith("Version unknown"));
        // The about box switches to its next page without input; a read during the switch may
        // throw, which counts as not yet.
        Emulator.waitFor(() -> {
            try {
                return boxText().startsWith("Thanks");
            } catch (Exception e) {
                return false;
            }
        }, 30000);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitState(2);
    }

    @Test
    public void e_levelSelectListsTheUnlockedLevels() throws Exception {
        main = Emulator.atMenu();
        for (char c : "*8653#".toCharArray())
            Emulator.key(c);
        choose(0);
        Emulator.waitState(26);
        // With every level unlocked, level select lists six entries; the second one starts level 2
        // through state 3.
        assertEquals(6, GameUtil.menuItemCount());
        assertEquals("Level 1", main.getMenuItemText(0));
        assertEquals("Level 6", main.getMenuItemText(5));
        Emulator.action(Canvas.DOWN);
        Emulator.action(Canvas.FIRE);
        Emulator.waitState(3);
        assertEquals(2, main.currentLevelNumber());
    }
}
