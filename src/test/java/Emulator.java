import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.ui.EventDispatcher;

/**
 * Boots the real MIDlet once per test JVM (surefire forks one for each test class) in
 * MicroEmulator's headless host, and drives it through GameCanvas with key codes.
 */
class Emulator {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static Main main;

    static synchronized Main boot() throws Exception {
        if (main == null) {
            System.clearProperty("microedition.locale");
            Thread t = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "Main"}));
            t.setDaemon(true);
            t.start();
            waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Main, 20000);
            main = (Main) MIDletBridge.getCurrentMIDlet();
        }
        return main;
    }

    /** Boots, picks the language and waits for the first screen after loading. */
    static Main loaded() throws Exception {
        boot();
        if (!main.isLoaded()) {
            waitFor(() -> main.isWaiting(), 30000);
            action(Canvas.FIRE);
            waitFor(() -> GameUtil.getState() == 22, 30000);
        }
        return main;
    }

    /** Boots and answers the sound question: at the main menu. */
    static Main atMenu() throws Exception {
        loaded();
        if (GameUtil.getState() == 22) {
            key(LEFT_SOFT);
            waitState(2);
        }
        return main;
    }

    /** Runs r on the host's event thread, as the host delivers keys; rethrows what it throws. */
    static void onEventThread(Runnable r) throws Exception {
        Field f = Display.class.getDeclaredField("eventDispatcher");
        f.setAccessible(true);
        RuntimeException[] thrown = new RuntimeException[1];
        boolean[] done = new boolean[1];
        ((EventDispatcher) f.get(Display.getDisplay(main))).put(() -> {
            try {
                r.run();
            } catch (RuntimeException e) {
                thrown[0] = e;
            }
            synchronized (done) {
                done[0] = true;
                done.notifyAll();
            }
        });
        synchronized (done) {
            while (!done[0])
                done.wait();
        }
        if (thrown[0] != null)
            throw thrown[0];
    }

    static void key(int code) throws Exception {
        onEventThread(() -> main.canvas.keyPressed(code));
        Thread.sleep(80);
        onEventThread(() -> main.canvas.keyReleased(code));
        Thread.sleep(150);
    }

    static void action(int gameAction) throws Exception {
        key(main.canvas.getKeyCode(gameAction));
    }

    /** Moves the current menu's selection to item. */
    static void select(int item) throws Exception {
        while (GameUtil.menuSelection() != item)
            action(Canvas.DOWN);
    }

    /** Selects item and fires it. */
    static void choose(int item) throws Exception {
        select(item);
        action(Canvas.FIRE);
    }

    /** From name entry (23): the name "A", OK, the score table (34), then the main menu. */
    static void nameToMenu() throws Exception {
        waitState(23);
        key('2');
        key(LEFT_SOFT);
        waitState(34);
        key(LEFT_SOFT);
        waitState(2);
    }

    /** The screen's pixels in the rectangle, row by row, as 0xRRGGBB. */
    static int[] screen(int x, int y, int w, int h) {
        int[] px = new int[w * h];
        ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage().getRGB(px, 0, w, x, y, w, h);
        for (int i = 0; i < px.length; i++)
            px[i] &= 0xFFFFFF;
        return px;
    }

    static void waitState(int state) throws Exception {
        waitFor(() -> GameUtil.getState() == state, 30000);
    }

    interface Check { boolean ok(); }

    static void waitFor(Check c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out in state " + GameUtil.getState());
            Thread.sleep(20);
        }
    }
}
