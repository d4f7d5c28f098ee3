/**
 * A craft (kinds 7, 8, 9) read from /levels by Main.readSegment, pooled by Main.
 * Its path holds legs: [0][i] = duration in ms of leg i, [1][i]/[2][i] = x/y offset (world
 * units) from the spawn position reached at the end of leg i. The spawn position is fixed in the
 * world, so the craft scrolls with the ground. It leaves at the end of its path (an escape,
 * which Main.onCraftEscaped counts in level 3) or at 0 hit points.
 * Firing: the first shot strength ms after place(), then one every variant ms (0 = once);
 * kind 7 fires one beam (kind 11) from the muzzle beamMode picks, kind 8 two beams (kind 12)
 * straight down, kind 9 two bullets (kind 13) aimed at the player.
 */
class Vehicle extends Actor {

    static final int FLASH_TIME = 200;   // muzzle flash after a shot, ms

    int[][] path;
    byte beamMode;       // kind 7 muzzle: 0 left, 1 centre, 2 right, -1 not chosen
    int rangeTime;       // time of the last hit that did not kill, 0 = never hit
    byte sizeClass;      // pickup kind carried (-1 none), dropped through Main.spawnRandom
    short strength;      // first shot delay, ms
    short variant;       // shot interval, ms
    int delay;           // time of the next shot, 0 = not placed, -1 = no more shots
    int target;          // time of the last shot, -1 = none
    byte phase;          // current leg of the path

    private long origin;
    private int startTime;
    private boolean registered;

    Vehicle(Main main) {
        super(main);
    }

    void reset() {
        super.reset();
        beamMode = -1;
        rangeTime = 0;
        delay = 0;
        target = -1;
        phase = 0;
    }

    void setPath(int[][] path) {
        this.path = path;
    }

    // Starts the path and the firing clock at the current position.
    void place() {
        origin = position;
        startTime = main.clock.now();
        phase = 0;
        if (strength > 0 || variant > 0)
            delay = startTime + (strength > 0 ? strength : variant);
        else
            delay = -1;
    }

    void register() {
        if (!registered) {
            registered = true;
            enemyCount++;
        }
    }

    void onReleased() {
        super.onReleased();
        if (registered) {
            registered = false;
            enemyCount--;
        }
    }

    boolean isFiring(int time) {
        return target != -1 && time - target < FLASH_TIME;
    }

    void hit(int damage) {
        super.hit(damage);
        if (hitPoints > 0)
            rangeTime = main.clock.now();
    }

    void act(int now) {
        if (path != null && path[0].length > 0) {
            int t = now - startTime;
            int legStart = 0;
            int x0 = 0;
            int y0 = 0;
            for (int i = 0; i < phase; i++) {
                legStart += Math.max(0, path[0][i]);
                x0 = path[1][i];
                y0 = path[2][i];
            }
            while (phase < path[0].length && t >= legStart + Math.max(0, path[0][phase])) {
                legStart += Math.max(0, path[0][phase]);
                x0 = path[1][phase];
                y0 = path[2][phase];
                phase++;
            }
            if (phase >= path[0].length) {
                main.onCraftEscaped();
                remove();
                return;
            }
            int length = path[0][phase];
            int x = x0 + (path[1][phase] - x0) * (t - legStart) / length;
            int y = y0 + (path[2][phase] - y0) * (t - legStart) / length;
            moveTo(this, Main.pack(Main.high(origin) + x, Main.low(origin) + y));
        } else {
            move();
        }
        fire(now);
    }

    private void fire(int now) {
        if (delay <= 0 || now < delay || !isAlive())
            return;
        target = now;
        delay = variant > 0 ? now + variant : -1;
        short beam = (short) (Main.shotSpeed * 2);
        if (kind == 7) {
            beamMode = (byte) Main.randomMod(3);
            main.spawnChild(this, muzzleOffset(beamMode == 0, beamMode == 2, 270), (short) 270, beam, (byte) 11, false);
        } else if (kind == 8) {
            main.spawnChild(this, muzzleOffset(true, false, 270), (short) 270, beam, (byte) 12, false);
            main.spawnChild(this, muzzleOffset(false, true, 270), (short) 270, beam, (byte) 12, false);
        } else {
            fireAt(muzzleOffset(true, false, 270));
            fireAt(muzzleOffset(false, true, 270));
        }
    }

    private void fireAt(long offset) {
        int angle = 270;
        Actor player = main.currentNode;
        if (player != null && player.isAlive())
            angle = Main.angleOf(Main.subtractPacked(player.position, Main.addPacked(position, offset)));
        main.spawnChild(this, offset, (short) angle, Main.shotSpeed, (byte) 13, false);
    }
}
