/**
 * A craft (kinds 7, 8, 9) read from /levels by Main.readSegment, pooled by Main.
 * Its path holds legs: [0][i] = duration in ms of leg i, [1][i]/[2][i] = x/y offset (world
 * units) from the spawn position reached at the end of leg i. The spawn position is fixed in the
 * world, so the craft scrolls with the ground. It leaves at the end of its path (an escape,
 * which Main.onCraftEscaped counts in level 3) or at 0 hit points.
 * Firing: the first shot firstShotDelay ms after place(), then one every shotInterval ms (0 = once);
 * kind 7 fires one beam (kind 11) from the muzzle beamMode picks, kind 8 two beams (kind 12)
 * straight down, kind 9 two bullets (kind 13) aimed at the player.
 */
class Vehicle extends Actor {

    static final int FLASH_TIME = 200;   // muzzle flash after a shot, ms

    int[][] path;
    byte beamMode;        // kind 7 muzzle: 0 left, 1 centre, 2 right, -1 not chosen
    int lastHitTime;      // time of the last hit that did not kill, 0 = never hit
    byte dropKind;        // pickup kind carried (-1 none), dropped through Main.spawnRandom
    short firstShotDelay; // first shot delay, ms
    short shotInterval;   // shot interval, ms
    int nextShotTime;     // time of the next shot, 0 = not placed, -1 = no more shots
    int lastShotTime;     // time of the last shot, -1 = none
    byte leg;             // current leg of the path

    private long origin;
    private int startTime;
    private boolean registered;

    Vehicle(Main main) {
        super(main);
    }

    void reset() {
        super.reset();
        beamMode = -1;
        lastHitTime = 0;
        nextShotTime = 0;
        lastShotTime = -1;
        leg = 0;
    }

    void setPath(int[][] path) {
        this.path = path;
    }

    // Starts the path and the firing clock at the current position.
    void place() {
        origin = position;
        startTime = main.clock.now();
        leg = 0;
        if (firstShotDelay > 0 || shotInterval > 0)
            nextShotTime = startTime + (firstShotDelay > 0 ? firstShotDelay : shotInterval);
        else
            nextShotTime = -1;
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
        return lastShotTime != -1 && time - lastShotTime < FLASH_TIME;
    }

    void hit(int damage) {
        super.hit(damage);
        if (hitPoints > 0)
            lastHitTime = main.clock.now();
    }

    void act(int now) {
        if (path != null && path[0].length > 0) {
            int t = now - startTime;
            int legStart = 0;
            int x0 = 0;
            int y0 = 0;
            for (int i = 0; i < leg; i++) {
                legStart += Math.max(0, path[0][i]);
                x0 = path[1][i];
                y0 = path[2][i];
            }
            while (leg < path[0].length && t >= legStart + Math.max(0, path[0][leg])) {
                legStart += Math.max(0, path[0][leg]);
                x0 = path[1][leg];
                y0 = path[2][leg];
                leg++;
            }
            if (leg >= path[0].length) {
                main.onCraftEscaped();
                remove();
                return;
            }
            int length = path[0][leg];
            int x = x0 + (path[1][leg] - x0) * (t - legStart) / length;
            int y = y0 + (path[2][leg] - y0) * (t - legStart) / length;
            moveTo(this, Main.pack(Main.high(origin) + x, Main.low(origin) + y));
        } else {
            move();
        }
        fire(now);
    }

    private void fire(int now) {
        if (nextShotTime <= 0 || now < nextShotTime || !isAlive())
            return;
        lastShotTime = now;
        nextShotTime = shotInterval > 0 ? now + shotInterval : -1;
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
