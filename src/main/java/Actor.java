/**
 * A game object and a node of Main's depth-sorted list (head = Main.getFirstNode()).
 * Positions are packed world positions (x << 32 | y, 4 units per pixel, +y up), headings are
 * degrees with +y = 90, times are main.clock.now() ms, speed is world units per frame.
 * Lifecycle: pool slot -> reset() -> setType()/configure() -> setup(...) -> activate() ->
 * update() every frame (Main.updateAll) -> remove().
 * Flag bit 8 (shots, effects, targets, pickups, craft): lifetime is the time the node may spend
 * out of view after it was last seen; without it lifetime runs from spawnTime. -1 = no limit.
 */
class Actor {

    static int pickupCount;   // live effect nodes (kinds 23 and 26); Main's level of detail
    static int enemyCount;    // registered craft (Vehicles) in play
    static int spawnCount;    // serial source, reset by Main per level

    final Main main;
    private Actor prevNode;
    private Actor nextNode;

    byte kind;
    byte flags;
    byte priority;
    byte size;                // radius in pixels: collisions and the view margin
    byte hitPoints;
    byte frame;
    byte animSpeed;
    byte animStep;
    byte state;
    byte effectLevel;
    short speed;
    short heading;
    short lifetime;
    long position;
    long anchor;              // position before the last move
    long grabOffset;
    int spawnTime;
    int animTime;
    int attachTime;
    int grabRadius;
    int serial;
    boolean inUse;
    boolean destroyed;
    boolean marked;
    Actor parent;
    Actor holder;             // the node this one holds on to (kind 18 on the player or ally)
    // written by Main.resetPlayer only
    byte mode;
    byte seed;
    byte step;
    int targetIndex;
    long lastTime;

    private boolean steered;  // setup's 4th argument: the per-kind AI of 6, 15, 18, 22 runs
    private short cruise;     // speed given by setup, restored after a grab
    private int seenTime = -1;

    Actor(Main main) {
        this.main = main;
        reset();
    }

    // ---- list ----

    Actor next() {
        return nextNode;
    }

    Actor getPrevious() {
        return prevNode;
    }

    static void link(Actor prev, Actor next) {
        if (prev != null)
            prev.nextNode = next;
        if (next != null)
            next.prevNode = prev;
    }

    int getDepth() {
        return priority;
    }

    // ---- set-up ----

    void setType(byte kind) {
        this.kind = kind;
        size = defaultSize(kind);
        priority = defaultDepth(kind);
        hitPoints = defaultHitPoints(kind);
        setGrabRadius();
    }

    void configure(byte kind, byte size) {
        setType(kind);
        if (size != -128) {
            this.size = size;
            setGrabRadius();
        }
    }

    private void setGrabRadius() {
        grabRadius = kind == 16 || kind == 17 ? Main.scaleUp(size + 8) : 0;
    }

    // Clears the per-life state; keeps kind, size, depth, frame and list membership.
    void reset() {
        hitPoints = defaultHitPoints(kind);
        flags = 0;
        speed = 0;
        cruise = 0;
        heading = 0;
        lifetime = -1;
        animSpeed = 1;
        animStep = -1;
        animTime = 0;
        attachTime = -1;
        state = 0;
        effectLevel = 0;
        grabOffset = 0L;
        parent = null;
        holder = null;
        destroyed = false;
        marked = false;
        steered = false;
    }

    void setup(byte flags, short speed, short heading, boolean steered, long position) {
        this.flags = flags;
        this.speed = speed;
        this.cruise = speed;
        this.heading = heading;
        this.steered = steered;
        this.position = position;
        anchor = position;
    }

    void activate() {
        if (inUse)
            main.releaseNode(this);
        spawnTime = main.clock.now();
        seenTime = -1;
        serial = spawnCount++;
        main.insertNode(this);
    }

    void place(long position) {
        this.position = position;
        anchor = position;
        activate();
    }

    void onInserted() {
        inUse = true;
    }

    void remove() {
        if (!inUse)
            return;
        if ((kind == 23 || kind == 26) && pickupCount > 0)
            pickupCount--;
        if (kind == 15 && main.obstacleCount > 0)
            main.obstacleCount--;
        main.releaseNode(this);
    }

    void onReleased() {
        inUse = false;
    }

    // ---- per frame ----

    void update() {
        if (!inUse)
            return;
        int now = main.clock.now();
        if (expired(now)) {
            remove();
            return;
        }
        if (hitPoints <= 0 && !destroyed) {
            die(true);
            if (!inUse || destroyed)
                return;
        }
        if (holder != null) {
            if (!holder.inUse) {
                holder = null;
                attachTime = -1;
                speed = cruise;
            } else {
                moveTo(this, Main.subtractPacked(holder.position, grabOffset));
            }
        }
        act(now);
    }

    private boolean expired(int now) {
        if (lifetime < 0)
            return false;
        if ((flags & 8) == 0)
            return now - spawnTime > lifetime;
        if (main.isNearPlayer(this)) {
            seenTime = now;
            return false;
        }
        return seenTime != -1 && now - seenTime > lifetime;
    }

    // Per-kind behaviour, movement and collisions.
    void act(int now) {
        switch (kind) {
        case 17:
            main.steerCar(this, now);
            collect();
            return;
        case 16:
            main.moveCar(this);
            collect();
            return;
        case 18:
            if (steered)
                main.chaseTarget(this);
            if (holder == null)
                move();
            return;
        case 15:
            if (steered)
                main.aimAt(this);
            move();
            ram();
            return;
        case 22:
            if (steered)
                main.updateTarget(this);
            move();
            return;
        case 6:
            if (steered && !destroyed && main.currentNode != null)
                main.updateTarget(this, main.currentNode.position);
            move();
            return;
        case 10: case 11: case 12: case 13: case 14: case 21:
            move();
            shoot();
            return;
        default:
            move();
        }
    }

    void move() {
        anchor = position;
        if (speed != 0)
            position = Main.movePoint(position, heading, speed);
    }

    void moveTo(Actor a, long position) {
        a.anchor = a.position;
        a.position = position;
    }

    // ---- collisions and damage ----

    // The player or the ally touching a pickup (kinds 0..5).
    private void collect() {
        for (Actor n = main.getFirstNode(); n != null; n = n.next()) {
            if (n.kind >= 0 && n.kind <= 5 && n.inUse && touches(n, n.size))
                main.handleCollision(this, n);
        }
    }

    // A shot against what it may hit: kind 10 (player and ally) hits craft, targets, obstacles,
    // grabbers and drops; kinds 11-14 (craft, targets) and 21 (shards) hit the player and ally.
    private void shoot() {
        boolean friendly = kind == 10;
        for (Actor n = main.getFirstNode(); n != null; n = n.next()) {
            if (n == this || n == parent || !n.inUse || n.hitPoints <= 0 || n.destroyed)
                continue;
            int k = n.kind;
            boolean victim = friendly ? k == 6 || k == 7 || k == 8 || k == 9 || k == 15 || k == 18 || k == 22
                    : k == 16 || k == 17;
            if (victim && touches(n, friendly ? n.size : n.size / 2)) {
                n.hit(damage(kind));
                remove();
                return;
            }
        }
    }

    // A homing obstacle that reaches the player or the ally blows up on it.
    private void ram() {
        Actor[] victims = {main.currentNode, main.aiCar};
        for (int i = 0; i < victims.length; i++) {
            Actor v = victims[i];
            if (v != null && v.isAlive() && touches(v, v.size / 2)) {
                v.hit(4);
                die(false);
                return;
            }
        }
    }

    private boolean touches(Actor n, int radius) {
        return Main.withinRange(position, n.position, Main.scaleUp(size + radius));
    }

    void hit(int damage) {
        if (kind == 17 && main.shield > 0) {
            if (!main.invincible)
                main.shield--;
            return;
        }
        int lost = hitPoints < damage ? hitPoints : damage;
        hitPoints = (byte) (hitPoints - lost);
        if (kind == 16 && lost > 0)
            main.reduceObjective(lost);
    }

    static int damage(byte kind) {
        switch (kind) {
        case 11: case 12: case 14:
            return 2;
        default:
            return 1;
        }
    }

    // hitPoints reached 0. scored = destroyed by the player's side (points, bonus, drop).
    void die(boolean scored) {
        switch (kind) {
        case 6:
            destroyed = true;
            main.onTargetDestroyed(this);
            main.spawnPickup(this);
            if (scored) {
                main.awardPoints(kind);
                main.spawnBonusAt(this);
            }
            return;
        case 16: case 17:
            destroyed = true;
            main.spawnPickup(this);
            break;
        case 7: case 8: case 9: case 15: case 18: case 22:
            main.spawnPickup(this);
            if (scored) {
                main.awardPoints(kind);
                main.spawnBonusAt(this);
                if (kind == 15)
                    main.spawnRandom(position, (byte) -1);
                else if (this instanceof Vehicle)
                    main.spawnRandom(position, ((Vehicle) this).dropKind);
            }
            break;
        }
        remove();
    }

    // ---- grab ----

    // Called on the held node: lets the grabber go, pushed out of reach and heading away; the
    // held node loses damage hit points; kill destroys the grabber.
    void release(Actor grabbed, int damage, boolean kill) {
        if (grabbed.holder != this)
            return;
        grabbed.holder = null;
        grabbed.attachTime = -1;
        grabbed.speed = grabbed.cruise;
        grabbed.heading = (short) Main.angleOf(Main.subtractPacked(grabbed.position, position));
        moveTo(grabbed, Main.movePoint(position, grabbed.heading, grabRadius + 1));
        if (kill)
            grabbed.hitPoints = 0;
        hit(damage);
    }

    // True while a grabber holding this node is within reach of position.
    boolean isBlockedAt(long position) {
        for (Actor n = main.getFirstNode(); n != null; n = n.next()) {
            if (n.holder == this && n.inUse && Main.withinRange(position, n.position, grabRadius + Main.scaleUp(n.size)))
                return true;
        }
        return false;
    }

    // ---- queries ----

    boolean isAlive() {
        return inUse && hitPoints > 0 && !destroyed;
    }

    int age() {
        return main.clock.now() - spawnTime;
    }

    int heading() {
        return heading;
    }

    int halfWidth() {
        return size;
    }

    // Offset of a gun turned to angle: left/right side, or the nose when neither.
    long muzzleOffset(boolean left, boolean right, int angle) {
        long offset = Main.movePoint(0L, angle, Main.scaleUp(size) * 2 / 3);
        if (left)
            offset = Main.movePoint(offset, angle + 90, Main.scaleUp(halfWidth()) * 2 / 3);
        else if (right)
            offset = Main.movePoint(offset, angle + 270, Main.scaleUp(halfWidth()) * 2 / 3);
        return offset;
    }

    // Frame to draw, -1 = no sprite of its own: the frame field for Main-set kinds, one of eight
    // directions for rotating kinds, else a time (age x animSpeed, ms) for the frame's period.
    int currentFrame() {
        if (Main.frameForKind(kind) == -1)
            return -1;
        if (hasStaticFrame(kind))
            return frame;
        if (isRotating(kind))
            return (heading + 22) % 360 / 45;
        return age() * animSpeed;
    }

    // ---- kind tables ----

    static boolean isTransient(byte kind) {
        return kind >= 10 && kind <= 14 || kind == 19 || kind == 21 || kind == 22;
    }

    static boolean isGuided(byte kind) {
        return kind == 15 || kind == 18 || kind == 22;
    }

    static boolean isRotating(byte kind) {
        return kind == 6 || kind == 15 || kind == 22;
    }

    static boolean hasAnchor(byte kind) {
        return kind >= 7 && kind <= 16 || kind == 18 || kind == 21 || kind == 22;
    }

    static boolean hasStaticFrame(byte kind) {
        return kind >= 7 && kind <= 9 || kind >= 16 && kind <= 18;
    }

    static byte defaultSize(byte kind) {
        switch (kind) {
        case 6: case 15:
            return 11;
        case 7: case 8: case 9: case 23: case 26:
            return 12;
        case 10: case 11: case 12: case 13: case 14: case 21:
            return 3;
        case 16: case 17:
            return 17;
        case 18:
            return 9;
        case 24:
            return 16;
        case 25:
            return 10;
        case 19: case 20: case 22:
            return 8;
        default:
            return 6;
        }
    }

    static byte defaultDepth(byte kind) {
        switch (kind) {
        case 6:
            return 0;
        case 23: case 24: case 25:
            return 1;
        case 21: case 22:
            return 3;
        case 10: case 11: case 12: case 13: case 14:
            return 4;
        case 15: case 18:
            return 5;
        case 7: case 8: case 9:
            return 6;
        case 16:
            return 7;
        case 17:
            return 8;
        case 26:
            return 9;
        default:
            return 2;
        }
    }

    static byte defaultHitPoints(byte kind) {
        switch (kind) {
        case 6:
            return 18;
        case 7: case 22:
            return 2;
        case 8:
            return 3;
        case 16:
            return 40;
        case 17:
            return 32;
        default:
            return 1;
        }
    }
}
