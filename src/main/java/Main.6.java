import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable {

    static Main instance;
    protected Graphics graphics;
    private Object cache;

    private String label;

    protected final byte[] buffer = new byte[23700];
    private static final int iendTag = packName("IEND");

    private static byte[][] chunks = new byte[4][];

    private long lastTick;
    private int stepCount;

    protected Clock clock = new Clock(GameState.seed());
    private int auxIndex;
    int offset;
    private int[] cursorPos = new int[2];
    boolean paused = false;

    private boolean[] flags;
    final Main self = this;
    static final byte[] palette;
    static final short hudTop;
    static final short minSpeed;
    public byte lives = 4;
    int cameraY;
    Actor[] rivals;
    Actor[] pickups;
    byte stateFlag;
    Actor[] nodeArray;
    int[][] routeTable;
    byte[] cmds;
    static int[] rankings;
    private static byte[] mapData;
    int turnCount;
    short phase;
    private int baseOffset;
    private int counter;
    char[] hudChars = new char[7];
    private static final short laneWidth;
    private static final short gearRatio;
    protected static final short trackBase;
    static final byte[][] curveData;
    byte steerDir;
    int activeIndex;
    private boolean leftSide;
    int frameTime;
    Actor currentNode;
    byte pickupLevel;
    byte honkLevel;
    int nextCheckTime;
    static final short baseSpeed;
    static final short tiltMax;
    static final short tiltMin;
    static final short tiltRest;
    Actor aiCar;
    int lastSpawnTime;
    short delay;
    short targetOffset;
    short tilt;
    short accel;
    int cooldown;
    boolean enabledFlag;
    boolean dragging = false;
    static final short carType;
    int carSpawnTime;
    int spawnDelay = 3000;
    int proximityTime;
    static final short obstacleType;
    int lastUpdateTime;
    boolean autoBrake;
    byte maxObstacles;
    byte obstacleCount;
    short spawnCooldown;
    private boolean warningPlayed;
    boolean reversed;
    Vehicle currentObject;
    byte extraBlocks;
    byte blocksLeft;
    static final short giveUpDistance;
    boolean[] keyStates = new boolean[6];
    int lastHornTime;
    int flashStart;
    boolean finished;
    static int[] bestTimes;
    static String[] names;
    char[] textChars = new char[7];
    int hitIndex = -1;
    private int cameraX;
    byte defaultLevel = 1;
    boolean needsRedraw;
    public Image canvasImage;
    boolean showExtras;
    private boolean aboutVisible;

    final void steerCar(Actor car, int now) {
        // Scripted drift: x shrinks by a tenth each frame toward 0, and y moves 30 forward. For hx
        // = 100, targetX = 90 and the turn is -10.
        if (self.currentLevelNumber() == 6 && GameState.screenState() == 41 && !self.isNearPlayer(self.aiCar)) {
            int hx = high(car.position);
            int hy = low(car.position);
            int targetX = 180 * hx / 200;
            car.position = pack(targetX, hy + 30);
            steerTowards(car, now, targetX - hx, steerDir);
            int turn = targetX - hx;
            steerDir = (byte) (turn > 0 ? 1 : (turn < 0 ? -1 : 0));
            return;
        }
        if (!car.isAlive()) {
            return;
        }

        int dir = directionFromKeys();

        int stepX = dirX(dir);

        int stepY = dirY(dir);

        steerTowards(car, now, stepX, steerDir);

        int dxDelta = stepX * laneWidth;
        int targetY;
        if (stepY == 0) {
            // With no vertical key, the car moves by the camera's step, so it holds its place on
            // screen.
            targetY = lives;
        } else {
            targetY = lives - stepY * gearRatio;
        }

        int nx = high(car.position) + dxDelta;
        int ny = low(car.position) + targetY;

        int clampX = quarterDiff(nx, 0);
        int clampY = scaledDelta(ny, cameraY);
        // Hitting a horizontal bound zeroes dxDelta, so the shots get no sideways drift.
        if (clampX > 102) {
            nx = toQuarter(102);
            dxDelta = 0;
        } else if (clampX < -102) {
            nx = toQuarter(-102);
            dxDelta = 0;
        }
        // Vertical bounds relative to the camera run from -204 to 28. The world offset is written
        // with the opposite sign.
        if (clampY < -204) {
            ny = cameraY + toQuarter(204);
        } else if (clampY > 28) {
            ny = cameraY + toQuarter(-28);
        }
        // The move is skipped while the car is blocked at its present spot. previousPosition holds
        // the position before each accepted move.
        if (!car.isBlockedAt(car.position)) {
            car.previousPosition = car.position;
            car.position = pack(nx, ny);
        }

        // nextCheckTime != -1 opens a 500 ms window after a kind-0 pickup. During it the horn
        // fires every frame in mode 3 and the other keys are ignored.
        if (nextCheckTime != -1) {
            if (now - nextCheckTime > 500) {
                nextCheckTime = -1;
            } else {
                // Sideways drift is added to the shots only while the steer direction matches the
                // previous frame.
                triggerHorn(now, (stepX == steerDir ? dxDelta : 0), 3);
            }
        } else {
            if (isKeyDown(2)) {
                self.hornPulse(now, stepX, dxDelta);
            }
            if (isHornKey()) {
                triggerHorn(now, (stepX == steerDir ? dxDelta : 0), honkLevel);
                self.hornFired = true;
            }

            if (isKeyPressed(9)) {
                // Shield use needs a 1500 ms gap and at least one marked car nearby. It costs 3
                // shields, floored at 0, and pushes the re-aim interval to its cap.
                if (self.shields > 0 && (now - frameTime) > 1500) {
                    if (self.checkProximity()) {
                        self.playSound(16);
                        self.shields = (byte) max(self.shields - 3, 0);
                        frameTime = now;
                        self.adjustSpawnRate(4000);
                    }
                }
            }
        }
        // Updated last so the checks above compare against the previous frame's direction.
        steerDir = (byte) stepX;
    }

    private boolean isHornKey() {
        return isKeyPressed(8) || isKeyHeld(53) || isKeyHeld(35);
    }

    final void resetCheckTime() {
        nextCheckTime = clock.now();
    }

    /**
     * Mode 0 alternates sides at most every 450 ms. Modes 1 and 2 fire both sides every 450 and
     * 260 ms. Mode 3 alternates on every call with no gap and leaves activeIndex alone.
     */
    final void triggerHorn(int time, int i, int mode) {
        int delta = time - activeIndex;
        int hornA = toQuarter(currentNode.halfWidth());
        int hornB = toQuarter(28);

        if (mode == 0) {
            if ((delta > 450)) {
                alternateHorn(i, hornA, hornB);
                activeIndex = time;
            }
        } else if (mode == 1) {
            sendHornIfDue(time, i, hornA, hornB, delta, 450);
        } else if (mode == 2) {
            sendHornIfDue(time, i, hornA, hornB, delta, 260);
        } else if (mode == 3) {

            alternateHorn(i, hornA, hornB);
        }
    }

    private final void sendHornIfDue(int time, int i, int a1, int a2, int gap, int limit) {
        if ((gap > limit)) {
            self.playSound(12);
            hornLeft(i, a1, a2);
            hornRight(i, a1, a2);
            activeIndex = time;
        }
    }

    private final void alternateHorn(int i, int a1, int a2) {
        self.playSound(12);
        if (leftSide) {
            hornLeft(i, a1, a2);
        } else {
            hornRight(i, a1, a2);
        }
    }

    private final void hornRight(int i, int a1, int a2) {
        // Fires from the -a1 offset and sets leftSide, so the next alternating shot uses the +a1
        // side.
        fireShot(currentNode, pack((-a1) + i, a2), currentNode.heading, trackBase, (byte) 10, true);
        leftSide = true;
    }

    private final void hornLeft(int i, int a1, int a2) {
        fireShot(currentNode, pack(a1 + i, a2), currentNode.heading, trackBase, (byte) 10, true);
        leftSide = false;
    }

    static final void steerTowards(Actor car, int time, int i, int i1) {
        // A running override animation cycles row 0 for 75 ms, then row 1 modulo 4 until 300 ms,
        // then stops (-1).
        if (car.animStep != -1) {
            int age = time - car.animTime;
            if (age < 75) {
                car.frame = curveData[0][car.animStep];
                car.animStep = (byte) ((car.animStep + 1) % curveData[0].length);
            } else if (age < 300) {
                car.frame = curveData[1][car.animStep];
                car.animStep = (byte) ((car.animStep + 1) % 4);
            } else {
                car.animStep = -1;
            }
            return;
        }

        // Frames run 0..4 with 2 centred. Reversing direction snaps to 2; otherwise the frame
        // moves one step at most every 100 ms, so frame 2 steered right reaches 4 after two steps.
        if ((i > 0 && i1 < 0) || (i < 0 && i1 > 0)) {
            car.frame = 2;
        } else {
            boolean change = false;
            if (i == 0) {
                if (car.frame != 2) {
                    change = true;
                }
            } else {
                if (car.frame != 0 && car.frame != 4) {
                    change = true;
                }
            }

            if (change && time - car.animTime > 100) {
                int step = (i == 0) ? ((car.frame > 2) ? -1 : 1) : clamp(i, -1, 1);

                car.frame = (byte) clamp(car.frame + step, 0, 4);
                car.animTime = time;
            }
        }
    }

    final void spawnAiCar() {
        int now = self.currentLevelNumber();
        cooldown = 0;
        enabledFlag = false;
        accel = 4000;
        targetOffset = 0;

        dragging = true;
        tilt = tiltMin;
        aiCar = new Actor(self);
        aiCar.setSprites((byte) 16, (byte) 17);
        int hx = high(currentNode.position);
        if (now == 5) {
            hx += (randomMod(2) == 0) ? -500 : (500);
        }
        int hy = low(currentNode.position) + tiltMin;
        // Spawns 500 to either side in level 5. Health 40 is mirrored into the HUD fields.
        aiCar.init((byte) (aiCar.flags | 2), (short) lives, (short) 90, false, pack(hx, hy));
        aiCar.hitPoints = 40;
        aiCar.animStep = -1;
        aiCar.activate();
        self.aiActive = true;
        self.aiHealth = aiCar.hitPoints;
        self.aiMaxHealth = aiCar.hitPoints;
    }

    final void moveCar(Actor car) {
        if (lives == 0) {
            if (GameState.screenState() == 41) {
                car.speed = 20;
            } else {
                car.speed = 0;
            }
        }
        int now = self.currentLevelNumber();

        car.update();

        int time = clock.now();
        // targetOffset is re-picked once per accel ms. Level 6 always uses 0.
        if ((time - lastSpawnTime) > accel) {
            if (now == 6) {
                targetOffset = 0;
            } else {
                targetOffset = (short) ((randomMod(baseSpeed) - baseSpeed / 2));
            }
            lastSpawnTime = time;
        }
        int hx = high(car.position);
        int move = 0;
        // Horizontal motion toward the target is capped at 15 per frame.
        if (hx > targetOffset) {
            move = max(-15, targetOffset - hx);
        } else if (hx < targetOffset) {
            move = min(15, targetOffset - hx);
        }
        short prevTilt = tilt;
        if (now == 6 && self.phase < 3) {
            // In level 6 before phase 3, tilt eases a tenth of the way to tiltRest each frame:
            // from 100 toward 0 it becomes 90.
            tilt = (short) ((180 * tilt + 20 * tiltRest) / 200);
        } else if (dragging) {
            tilt = (short) (tilt + (now == 6 ? 1 : 4));
            // Past a bound, tilt is rebuilt from prevTilt minus one step and the direction flips.
            // This keeps it between tiltMin and tiltMax.
            if (tilt > tiltMax) {
                tilt = (short) (prevTilt - (now == 6 ? 2 : 4));
                dragging = false;
            }
        } else {
            tilt = (short) (tilt - (now == 6 ? 2 : 4));
            if (tilt < tiltMin) {
                tilt = (short) (prevTilt + (now == 6 ? 1 : 4));
                dragging = true;
            }
        }

        // y moves by the change in tilt, so the car bobs as tilt swings.
        car.moveTo(car, pack(high(car.position) + move, low(car.position) + (tilt - prevTilt)));
        steerTowards(car, clock.now(), move, delay);
        // Keeps this frame's move for the next steerTowards direction check.
        delay = (short) move;
        avoidRival(car, move, time);
    }

    final void avoidRival(Actor car, int i, int time) {
        int gap = time - cooldown;
        if (enabledFlag && (gap) > 1500 && randomMod(10) > 2) {
            int hA = toQuarter(car.halfWidth());
            int off = ((-hA) + i);
            int hB = toQuarter(41);
            fireShot(car, pack(off, hB), car.heading, trackBase, (byte) 10, true);
            fireShot(car, pack(hA + i, hB), car.heading, trackBase, (byte) 10, true);
            self.bonusPoints += 2;
            cooldown = time;
        }
    }

    final void adjustSpawnRate(int i) {
        // accel stays in 300..4000. Each spawn lowers it by 1000, and a release lowers it by 2000,
        // so targets change faster.
        accel = (short) clamp(accel + i, 300, 4000);
    }

    final Actor spawnCar(long l) {
        // No more than 4 cars of key 18 at a time.
        if (countNodesByKey(18) >= 4) {
            return null;
        }
        carSpawnTime = clock.now();
        Actor car = allocCar();
        int kind;
        if (car == null) {
            return null;
        }
        int i = 0;
        kind = randomMod(4);
        // Each kind aims into a 50-degree window ending at 270, 180 or 90. Kind 3 is centred on 0
        // and can be negative.
        switch (kind) {
        case 0:
            car.heading = (short) (randomMod(50) + (270 - 50));
            break;
        case 1:
            car.heading = (short) (randomMod(50) + (180 - 50));
            break;
        case 2:
            car.heading = (short) (randomMod(50) + 0 + (90 - 50));
            break;
        case 3:
            car.heading = (short) (randomMod(50) - 25);
            break;
        }
        // Long.MIN_VALUE means no position was given, so the kind picks the edge spawn point.
        car.init((byte) (car.flags | 2), carType, (short) i, true, (l == Long.MIN_VALUE ? spawnPosition(kind, 0, cameraY) : l));
        car.hitPoints = 1;
        car.activate();
        // spawnDelay falls 100 per spawn and stops once it is no longer above 1000.
        if (spawnDelay > 1000) {
            spawnDelay -= 100;
        }
        adjustSpawnRate(-1000);
        if (self.currentLevelNumber() != 6) {
            enabledFlag = true;
        }
        return car;
    }

    final void chaseTarget(Actor car) {
        // Without an AI car, held cars are destroyed.
        if (aiCar == null) {
            if (car.holder != null) {
                car.hitPoints = 0;
            }

            return;
        }
        if (car.holder != null) {
            int time = clock.now();
            // A held car lets go after 3000 ms attached and 2000 ms since its last release.
            if (time - car.attachTime > 3000 && time - car.animTime > 2000) {
                car.holder.release(car, 3, false);
                car.animTime = time;
                adjustSpawnRate(-2000);
            }
            return;
        }
        if (car.marked) {
            // Marked cars have their speed and heading averaged with the forward step and with 90.
            car.speed = (short) ((car.speed + lives) / 2);
            car.heading = (short) ((car.heading + 90) / 2);
        }

        // Even serials chase the player node, odd ones the AI car.
        boolean useGc = ((car.serial % 2) == 0);

        long offsetPacked = subtractPacked(useGc ? currentNode.position : aiCar.position, car.position);
        int ox = high(offsetPacked);
        int oy = low(offsetPacked);
        int dist = isqrt(ox * ox + oy * oy);
        // A car can grab only once it is older than 3000 ms.
        if (car.age() > 3000 && dist < (useGc ? currentNode.grabRadius : aiCar.grabRadius)) {
            car.speed = 0;
            car.grabOffset = offsetPacked;
            car.holder = useGc ? currentNode : aiCar;
            car.attachTime = clock.now();
        } else {
            int c1 = angleOf(offsetPacked);
            int k = angleDiff(car.heading, c1);
            // The car turns a sixth of the gap. Adding 360 keeps the heading non-negative.
            car.heading = (short) ((360 + car.heading + k / 6) % 360);
        }
    }

    final boolean checkProximity() {
        boolean found = scanNearbyCars();
        if (found) {
            proximityTime = clock.now();
        }
        return found;
    }

    final boolean scanNearbyCars() {
        boolean found = false;
        int cx = quarterDiff(high(currentNode.position), 0);
        int cy = scaledDelta(low(currentNode.position), cameraY);
        for (Actor car = findFirst(); car != null; car = car.next()) {
            // Only in-use cars of kind 18 are tested, within 120 screen units.
            if (car.kind != 18 || !((car.inUse))) {
                continue;
            }
            int ox = quarterDiff(high(car.position), 0);
            int oy = scaledDelta(low(car.position), cameraY);
            int dx = (cx - ox);
            int dy = (cy - oy);
            if (isqrt(dx * dx + dy * dy) < 120) {
                car.marked = true;
                found = true;
            }
        }
        return found;
    }

    final void clearNearCars() {
        for (Actor car = findFirst(); car != null; car = car.next()) {
            if (car.kind != 18 || !((car.inUse))) {
                continue;
            }
            // Cars marked by the last scan are destroyed 1000 ms after it, and the proximity timer
            // is cleared.
            if (car.marked) {
                car.hitPoints = 0;
            }
        }
        proximityTime = -1;
    }

    final Actor findFirstCar() {
        for (Actor car = findFirst(); car != null; car = car.next()) {
            if (car.kind == 18) {
                return car;
            }
        }
        return null;
    }

    final void drawWarning(int i, int i1, int i2) {
        // The beam shows only during the first 1000 ms after a scan found cars.
        if (i - proximityTime < 1000) {
            drawTowerBeamAt(i1, i2, quarterDiff(high(currentNode.position), 0), scaledDelta(low(currentNode.position), cameraY) + 5, 10, 0x00FFFFFF, 0x000099FF);
            return;
        }
    }

    final void resetObstacleTimer(int em) {
        lastUpdateTime = em;
        autoBrake = (randomMod(2) == 0);
        warningPlayed = false;
    }

    final Actor spawnObstacle(int i) {
        if (obstacleCount >= maxObstacles) {
            return null;
        }
        Actor car = allocObstacle();
        if (car == null) {
            return null;
        }

        // A reused slot that is still in use is not counted twice.
        if (!car.inUse) {
            obstacleCount++;
        }
        car.init((byte) (car.flags | 4 | 16), obstacleType, (short) randomMod(360), true, spawnPosition(i, 0, cameraY));
        car.setSprites((byte) 15, (byte) 11);
        car.lifetime = 10500;
        car.hitPoints = 1;
        car.activate();
        return car;
    }

    final void updateObstacles() {
        int now = clock.now();
        int remaining = spawnCooldown - ((now - lastUpdateTime));
        // The warning plays once, in the last 1500 ms of a cycle that will spawn.
        if (!warningPlayed && autoBrake && remaining < 1500) {
            self.playSound(15);
            warningPlayed = true;
        }
        if ((now - lastUpdateTime) < spawnCooldown) {
            return;
        }
        // Spawning needs autoBrake, room under maxObstacles and screen state 13. The timer
        // restarts either way.
        if (autoBrake && obstacleCount < maxObstacles && GameState.screenState() == 13) {
            int pick = randomMod(3);
            if (pick == 0) {
                spawnObstacle(1);
            } else if (pick == 1) {
                spawnObstacle(2);
            } else {
                spawnObstacle(3);
            }
        }
        resetObstacleTimer(now);
    }

    final void aimAt(Actor car) {
        if (car.hitPoints == 0) {
            return;
        }
        Actor target = reversed ? currentNode : aiCar;
        if (target != null) {
            int c1 = angleOf(subtractPacked(target.position, car.position));
            if (c1 != car.heading) {
                int k = angleDiff(car.heading, c1);
                car.heading = (short) ((360 + car.heading + k / 5) % 360);
            }
        }
    }

    final void drawTargetMarker(int i) {
        if (maxObstacles <= 0) {
            return;
        }
        // With no obstacles, the marker shows only in the 1500 ms warning window of a spawning
        // cycle.
        if (obstacleCount == 0) {
            int left = spawnCooldown - ((i - lastUpdateTime));
            if (!autoBrake || left <= 0 || left > 1500 || GameState.screenState() != 13) {
                return;
            }
        }

        Actor target = reversed ? currentNode : aiCar;
        int half = target.size + 5;
        int cx = quarterDiff(high(target.position), 0);
        int cy = scaledDelta(low(target.position), cameraY);
        int x0 = cx - half;
        int x1 = cx + half;
        int y0 = cy - half;
        int y1 = cy + half;
        int sz = max(4, 11);
        // The black outline is drawn a pixel larger first, so the pulsing yellow brackets keep a
        // border.
        graphics.setColor(0);
        graphics.fillRect(x0 - sz + 2 - 1, y0 - 1, sz + 2, 4);
        graphics.fillRect(x0 - 1, y0 + 2 - sz - 1, 4, sz - 2 + 2);
        graphics.fillRect(x1 - 2, y1 - 2 - 1, 4, sz + 2);
        graphics.fillRect(x1 - sz + sz, y1 - 2 - 1, sz - 2 + 2, 4);

        graphics.setColor(scaleColor(0x00FFFF00, clock.now(), 3));
        graphics.fillRect(x0 - sz + 2, y0, sz, 2);
        graphics.fillRect(x0, y0 + 2 - sz, 2, sz - 2);
        graphics.fillRect(x1 - 2 + 1, y1 - 2, 2, sz);
        graphics.fillRect(x1 - sz + 1 + sz, y1 - 2, sz - 2, 2);
    }

    final void drawParticles(int i, short[][] ss, int color, int i2, int i3, boolean z) {
        graphics.setColor(color);
        short[] xs = ss[0];
        short[] ys = ss[1];
        int shift = i / i3;
        int step = Actor.particleSkip + 1;
        for (int idx = xs.length - 1; idx >= 0; idx -= step) {
            short px = xs[idx];
            // y wraps over 294 rows as time shifts it, offset by -238.
            int py = ((ys[idx] + shift) % 294) - 238;
            if (z) {
                graphics.drawRect(px, py, i2, i2);
            } else {
                graphics.drawLine(px, py, px, py + i2);
            }
        }
    }

    static final void initParticles(short[][] ss) {
        int i = 0;
        short[] xs = ss[0];
        short[] ys = ss[1];
        // Quarters alternate right and left x; the second half sits 147 (half of 294) higher.
        for (; i < xs.length / 4; i++) {
            xs[i] = (short) (randomMod(240) / 2);
            ys[i] = (short) ((randomMod(294) / 2) - 238);
        }
        for (; i < xs.length / 2; i++) {
            xs[i] = (short) (-randomMod(240) / 2);
            ys[i] = (short) ((randomMod(294) / 2) - 238);
        }
        for (; i < xs.length * 3 / 4; i++) {
            xs[i] = (short) (randomMod(240) / 2);
            ys[i] = (short) ((randomMod(294) / 2) - 238 - 147);
        }
        for (; i < xs.length; i++) {
            xs[i] = (short) (-randomMod(240) / 2);
            ys[i] = (short) ((randomMod(294) / 2) - 238 - 147);
        }
    }

    final int colorForType(int i) {
        switch (i) {
        case 0:
            return 0x0000FF00;
        case 1:
            return 0x0000FFFF;
        case 2:
            return 0x00FF0000;
        case 3:
            return 0x00FF00CC;
        case 4:
            return 0x00FFCC00;
        case 5:
            return 0x00000000;
        }
        return 0x00FFFFFF;
    }

    final void drawCarIcon(int x, int y, Actor car, int i2) {
        graphics.setColor(scaleColor(colorForType(car.kind), i2, 3));
        prepareIcon(car.kind);
        graphics.fillRect(x - 7 + 4, y - 7 + 4, 7, 7);
    }

    final boolean handleCollision(Actor lb, Actor lb1) {
        int w = GameState.screenState();
        // Pickups count only in screen states 13 and 33.
        if (w != 13 && w != 33) {
            return false;
        }
        switch (lb1.kind) {
        case 0:
            // A collider of kind 16 cannot take kinds 0, 1 or 3.
            if (lb.kind == 16) {
                return false;
            }
            resetCheckTime();
            if (honkLevel < 2) {
                honkLevel++;
            }
            break;
        case 1:
            if (lb.kind == 16) {
                return false;
            }
            if (pickupLevel < 3) {
                pickupLevel = 3;
            }
            break;
        case 2:
            self.setSoundEnabledOn(false, lb);
            break;

        case 3:
            if (lb.kind == 16) {
                return false;
            }
            if (self.shields < 16) {
                self.shields = (byte) min(self.shields + 12, 16);
            }
            break;
        case 4:
            // Kind 4 heals 12, capped at 32 for kind 17 and 40 otherwise, the AI car's starting
            // hitPoints.
            if (lb.kind == 17) {
                if (lb.hitPoints < 32) {
                    lb.hitPoints = (byte) min(lb.hitPoints + 12, 32);
                }
            } else if (lb.hitPoints < 40) {
                lb.hitPoints = (byte) min(lb.hitPoints + 12, 40);
            }
            break;
        case 5:
            spawnEffect(lb1.position, (short) (90), (byte) 24);
            break;
        }
        self.playSound(14);
        // Kind 5 is worth 250 points, all others 5.
        if (lb1.kind == 5) {
            addPoints(250);
        } else {
            addPoints(5);
        }

        lb1.remove();
        return true;
    }

    protected final void spawnAt(long l, byte b1) {
        if (b1 == -1) {
            return;
        }
        Actor car = allocPickup(b1);
        car.init((byte) 9, (short) 2, (short) 270, false, l);
        car.hitPoints = 1;
        car.lifetime = 10000;
        car.activate();
    }

    final void spawnRandom(long l, byte b1) {
        int i = 0;
        // Only 7 of the 14 outcomes spawn. Case 5 needs level 5 or 6, and case 6 spawns nothing
        // when b1 is -1.
        switch (randomMod(14)) {
        case 0:
            spawnAt(l, (byte) 1);
            break;
        case 1:
            spawnAt(l, (byte) 2);
            break;
        case 2:
            spawnAt(l, (byte) 5);
            break;
        case 3:
            spawnAt(l, (byte) 4);
            break;
        case 4:
            spawnAt(l, (byte) 0);
            break;
        case 5:
            int now = self.currentLevelNumber();
            if ((now == 5 || now == 6)) {
                spawnAt(l, (byte) 3);
            }
            break;
        case 6:
            spawnAt(l, b1);
            break;
        }
    }

    static final byte mapDirection(int i) {
        switch (i) {
        // 0 and unknown codes map to -1.
        case 0:
            return -1;
        case 1:
            return 4;
        case 2:
            return 3;
        case 3:
            return 0;
        case 4:
            return 1;
        case 5:
            return 2;
        case 6:
            return 5;
        }
        return -1;
    }

    final boolean advanceSegment() {
        // Segments are held back while anything is queued.
        if (self.queued > 0) {
            return false;
        }
        if (currentObject == null) {
            return false;
        }
        // Places the lookahead segment and every segment left in its block, then reads one more as
        // the new lookahead.
        currentObject.activate();
        currentObject.place();
        currentObject.register();
        while (blocksLeft > 0) {
            Vehicle le = readSegment();
            le.activate();
            le.place();
            le.register();
        }
        currentObject = readSegment();
        return true;
    }

    final Vehicle readSegment() {
        // While extraBlocks remain, an empty block reads a new count short and continues; null
        // comes back only when both counters reach zero.
        if (extraBlocks == 0) {
            if (blocksLeft == 0) {
                return null;
            }
            blocksLeft--;
        } else {
            if (blocksLeft == 0) {
                extraBlocks--;
                blocksLeft = (byte) self.readShort();
                blocksLeft--;
            } else {
                blocksLeft--;
            }
        }
        Object o = null;
        byte b1 = self.levelBytes[self.readOffset++];
        byte b2 = self.levelBytes[self.readOffset++];
        // Record layout: type, direction, x byte, y short, a flag byte, two time bytes, a path
        // count, then three bytes per path point. Bytes are signed; x scales by 2400/176, so 88
        // becomes 1200.
        int i = self.levelBytes[self.readOffset++] * 10 * 240 / 176;
        int i1 = self.readShort() * 22 / 16;
        byte b3 = self.levelBytes[self.readOffset++];
        int i2 = self.levelBytes[self.readOffset++] * 100 * 60 / 60;
        short s = (short) (self.levelBytes[self.readOffset++] * 100 * 60 / 60);
        long c1 = pack(i, i1);
        Vehicle le = acquireEffect(mapSegmentType(b1), mapDirection((int) b2), c1, i2, s);
        byte b4 = self.levelBytes[self.readOffset++];
        int[][] is = new int[3][b4];
        for (int i3 = 0; i3 < b4; i3++) {
            is[0][i3] = self.levelBytes[self.readOffset++] * 100 * 60 / 60;
            is[1][i3] = self.levelBytes[self.readOffset++] * 10 * 240 / 176;
            is[2][i3] = self.levelBytes[self.readOffset++] * 290 / 190;
        }
        le.setPath(is);
        // A flag above 4 throws away the segment just read and returns the next one, though its
        // bytes are still consumed.
        if (b3 > 4) {
            le = readSegment();
        }
        return le;
    }

    private final byte mapSegmentType(byte b1) {
        switch (b1) {
        case 0:
            return 9;
        case 1:
            return 7;
        case 2:
            return 8;
        }
        return -1;
    }

    public final int readPacked(byte[] bs, int i) {
        return parsePacked(bs, i);
    }

    public final int readUnpacked(byte[] bs, int i) {
        return parseUnpacked(bs, i);
    }

    public final void restartGame() {
        // exit runs before startGame so the new game starts from a cleared state.
        exit();
        startGame();
    }

    final void playSound(int i) {
        // Sound failures are swallowed so audio errors never stop a frame.
        try {
            startSound(i);
        } catch (Exception e1) {}
    }

    final void stopAudio() {
        try {
            stopPlayer();
        } catch (Exception e) {
        }
    }

    public final boolean isFinished() {
        return finished;
    }

    public final void recordTime() {
        int dir = directionFromKeys();
        Item ld = findItem();
        int t = GameState.elapsedTime();
        // Only directions 0, 1 and 4 record a time.
        switch (dir) {
        case 0:
            ld.record(60, t);
            break;
        case 1:
            ld.record(120, t);
            break;
        case 4:
            ld.record(15, t);
            break;
        }
    }

    public final void runFrame() {
        paused = true;
        clock.tick();
        int now = clock.now();
        int lvl = self.currentLevelNumber();
        if (GameState.screenState() != 13) {
        } else {
            if (isFinished()) {
                GameState.playEvent(29);
                return;
            }
            if (self.eventPending) {
                GameState.playEvent(36);
                self.eventPending = false;
            }
            // Radial arcs redraw at most every 2300 ms in state 13.
            if (now - lastHornTime > 2300) {
                drawRadialArcsAt(now, lvl);
                lastHornTime = now;
            }
        }
        // The camera moves by lives each frame, the same forward step steerCar gives the player.
        cameraY += lives;
        // Releases segments while the lookahead's y, the low half of its packed position, is less
        // than giveUpDistance ahead of the camera.
        while (currentNode.isAlive()) {
            Actor fu = self.currentObject;
            if (fu == null) {
                break;
            }
            if (((int) (fu.position & 0xffffffffL)) - cameraY >= giveUpDistance) {
                break;
            }
            if (!advanceSegment()) {
                break;
            }
        }
        drawEffects();
        // The flash updates between 333 and 1000 ms, then clears.
        if (flashStart != -1) {
            int i = now - flashStart;
            if (i > 1000) {
                flashStart = -1;
            } else if (i > 333) {
                updateFlash();
            }
        }
        if (proximityTime != -1 && now - self.proximityTime > 1000) {
            clearNearCars();
        }
        updateLights();
        switch (lvl) {
        case 2:
            updateObstacles();
            break;

        case 3:
            tickTowerAt(now);
            break;

        case 4:
            tickPlayAt(now);
            break;

        case 5:
            tickLevelAt(now);
            break;
        case 6:
            if (lives != 0) {
                updateObstacles();
            }
            break;
        }
        if (self.needsRedraw) {
            self.flushScreen();
        }
    }
}
