import java.util.Random;

/**
 * The game clock: milliseconds of game time, latched once per frame by tick() so that
 * every node sees the same time within a frame, and frozen while paused. Also the
 * static random source behind Main.randomMod.
 */
class Clock {
    private static final Random random = new Random();
    private long start;
    private long pausedAt;
    private int frame;

    Clock(long start) {
        this.start = start;
    }

    private long wall() {
        return pausedAt != 0 ? pausedAt : System.currentTimeMillis();
    }

    void tick() {
        frame = (int) (wall() - start);
    }

    int now() {
        return frame;
    }

    void pause() {
        if (pausedAt == 0)
            pausedAt = System.currentTimeMillis();
    }

    void resume() {
        if (pausedAt != 0) {
            start += System.currentTimeMillis() - pausedAt;
            pausedAt = 0;
        }
    }

    void stop() {
        start = System.currentTimeMillis();
        pausedAt = 0;
        frame = 0;
    }

    static int nextInt() {
        return random.nextInt();
    }
}
