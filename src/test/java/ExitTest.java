/*
 * From the main menu, fires item 5 and checks that the state drops to 0, the host loses the MIDlet
 * context and the savegame store holds one record.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitSavesAndEndsTheMidlet() throws Exception {
        Main main = Emulator.atMenu();
        Emulator.select(5);
        // Only a press is sent, on the event thread, so the checks run straight after its handler
        // returns.
        Emulator.onEventThread(() -> main.canvas.keyPressed(main.canvas.getKeyCode(Canvas.FIRE)));
        assertEquals(0, GameUtil.getState());
        assertNull("notifyDestroyed reached the host", MIDletBridge.getMIDletContext(main));
        RecordStore store = RecordStore.openRecordStore("savegame", false);
        assertEquals("destroyApp saved the progress", 1, store.getNumRecords());
    }
}
