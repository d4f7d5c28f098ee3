/*
 * Forwards the canvas callbacks to Main: paint renders at the canvas's current size, key presses
 * and releases go to Main's key handlers, and hiding the canvas pauses the game.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The MIDlet's full-screen Displayable: hands keys, paints and hiding on to Main. */
class GameCanvas extends Canvas {
    private final Main main;

    GameCanvas(Main main) {
        this.main = main;
        setFullScreenMode(true);
    }

    protected void paint(Graphics g) {
        main.renderFrame(g, getWidth(), getHeight());
    }

    protected void keyPressed(int keyCode) {
        main.onKeyPress(keyCode);
    }

    protected void keyReleased(int keyCode) {
        main.onKeyRelease(keyCode);
    }

    protected void hideNotify() {
        main.pauseGame();
    }

    /**
     * Queues a repaint and blocks until it has been painted, so the caller sees the frame drawn on
     * return.
     */
    void requestRepaint() {
        repaint();
        serviceRepaints();
    }
}
