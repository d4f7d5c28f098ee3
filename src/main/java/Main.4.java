import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable {

	protected Graphics graphics;
	protected int screenWidth;
	protected int screenHeight;
	protected int mode = 1;
	private String label;
	protected final byte buffer[] = new byte[23700];
	/**
	 * IEND is the PNG end-of-image chunk type.
	 */
	private static final int iendTag = chunkTag("IEND");

	private static byte[][] chunks = new byte[4][];

	private long deadlineTime;
	private long pressedPos;

	int[] counters = new int[6];
	int eventCount = 0;

	protected GameClock clock = new GameClock(Game.startTime());
	private static final byte[] iendBytes = tagBytes("IEND");
	int counter;
	private int cursor = 0;
	final Main self = this;

	static final byte[] palette;
	static final byte[] glowB;
	static final byte[] shadowA;
	static final byte[] shadowB;
	static final byte[] flashStart;
	static final byte[] flashEnd;
	static final short MAP_HEIGHT;

	// Vertical origin of the world, in world units
	int slide;

	int stepCount;
	short stage;
	private int savedX;
	private int savedY;
	private static final short LIMIT;
	static final short PADDING;
	static final short CENTER;
	Entity trackedEntity;
	short waveTimer;
	int lastTick;
	static final short FLOOR_Y;
	boolean flashing;
	short subState;
	char[] textBuffer = new char[7];
	private int keyCode;
	byte[] levelData;
	int elapsed;
	byte speed = 1;

	// World coordinates are stored at four times the screen resolution
	static final int toScreenY(int y, int originY) {
		// The shift binds after the subtraction: (y - originY) >> 2, then negated so world up is
		// screen up. y = 400, originY = 0 gives -100. The shift floors, so -3 maps to 1, not 0.
		return -(y - originY >> 2);
	}

	static final int fromScreen(int x, int origin) {
		// Multiplies by four and adds the origin: x = 10, origin = 8 gives 48. No y is negated
		// here.
		return (x << 2) + origin;
	}

	public static final int scaleUp(int value) {
		return value << 2;
	}

	public static final int scaleDown(int value) {
		// The arithmetic shift floors, so -1 stays -1 and -5 becomes -2.
		return value >> 2;
	}

	public final void ensureTitleImage() {
		if (logoImage == null)
			logoImage = loadImage("/title");
	}

	public final void ensureSurfaceImage() {
		if (surfaceImage == null)
			surfaceImage = loadImage("/surface");
	}

	final void ensureLevelLoaded(int index) {
		ensureImages();
		loadSlot(index, introTextFor(index));
	}

	final void ensureYodaLoaded() {
		ensureImages();
		loadSlot(frames.length - 2, "/yoda");
	}

	final void ensureCompletedLoaded() {
		ensureImages();
		loadSlot(frames.length - 1, "/completed");
	}

	final void doNothing() {
	}

	/**
	 * Each slot is loaded once. The last two slots belong to the yoda and completed images, so
	 * level indices must stay below frames.length - 2.
	 */
	private final void loadSlot(int index, String name) {
		if (frames[index] == null)
			frames[index] = loadImage(name);
	}

	// Frame index drawn for an entity type, -1 when the type has none
	public static final int mapKey(byte type) {
		switch (type) {
		case 0, 1, 2, 3, 4, 5 -> {
			return 4;
		}
		case 6 -> {
			return 35;
		}
		case 7 -> {
			return 34;
		}
		case 8 -> {
			return 37;
		}
		case 9 -> {
			return 36;
		}
		case 10, 11, 12 -> {
			return -1;
		}
		case 13, 14 -> {
			return 29;
		}
		case 15 -> {
			return 33;
		}
		case 16 -> {
			return 27;
		}
		case 17 -> {
			return 0;
		}
		case 18 -> {
			return 5;
		}
		case 19 -> {
			return 10;
		}
		case 20 -> {
			return 1;
		}
		case 21 -> {
			return 2;
		}
		case 22 -> {
			return 3;
		}
		case 24 -> {
			return 28;
		}
		}

		return -1;

	}

	/**
	 * Only entityPool is checked, so all pools are created together, and only once.
	 */
	final void initPools() {
		if (entityPool != null)
			return;
		entityPool = new Entity[25];
		fillPool(entityPool);

		bulletsB = new Entity[20];
		fillPool(bulletsB);

		pickupspool = new Entity[25];
		fillPool(pickupspool);

		teffectspool = new Effect[20];
		for (int i = 0; i < teffectspool.length; i++) {
			teffectspool[i] = new Effect(self);
		}

		decoyspool = new Entity[10];
		fillPool(decoyspool);

		vhatspool = new Entity[3];
		fillPool(vhatspool);

		startspool = new Entity[5];
		fillPool(startspool);
	}

	private final void fillPool(Entity[] pool) {
		for (int i = 0; i < pool.length; i++) {
			pool[i] = new Entity(self);
		}
	}

	byte entityPoolIndex;
	byte bulletsB_index;
	byte pickups_index;
	byte teffects_index;
	byte decoyspool_index;
	byte startspool_index;

	Entity[] entityPool;

	Entity[] bulletsB;
	Entity[] pickupspool;

	Effect[] teffectspool;

	Entity[] decoyspool;

	Entity[] vhatspool;

	Entity[] startspool;

	// Pools are used round-robin: the oldest slot is reused
	final Entity acquire(Entity parent, byte type, boolean interpolate) {
		// The index advances before use, so the first acquire after initPools takes slot 1 and
		// slot 0 comes last. The slot is reused even if its entity is still active.
		entityPoolIndex = (byte) ((entityPoolIndex + 1) % entityPool.length);
		Entity located = entityPool[entityPoolIndex];
		located.reset();
		located.parent = parent;
		located.setType(type);
		switch (type) {
			case 10 -> located.animSpeed = 1;
			case 12 -> located.animSpeed = 6;
			case 14 -> located.animSpeed = 6;
			default -> located.animSpeed = 1;
		}
		return located;
	}

	final Entity spawnChild(Entity parent, long offset, short angle,
	                   short speedDelta, byte startType,
	                   boolean interpolate) {
		Entity found = acquire(parent, startType, interpolate);
		int flags = found.flags;
		flags |= 8;
		found.place((byte) flags, (short) (parent.speed + speedDelta), angle, false, offsetPos(parent.position, offset));
		found.priority = 4;
		found.lifetime = 500;
		if (Entity.isGuided(startType)) {

		}
		if (Entity.isRotating(startType)) {
			found.flags |= 2;
		}
		found.lifetime = 500;
		found.angle = angle;
		found.activate();
		return found;
	}

	final Entity acquireAt(Entity[] pool, int index, byte parentType, byte type) {
		Entity located = pool[index];
		located.reset();
		located.configure(parentType, type);
		return located;
	}

	final Entity acquireSprite(byte parentType) {
		bulletsB_index = (byte) ((bulletsB_index + 1) % bulletsB.length);
		return acquireAt(bulletsB, bulletsB_index, parentType, (byte) -128);
	}

	final Entity acquireFlash(byte parentType) {
		pickups_index = (byte) ((pickups_index + 1) % pickupspool.length);
		Entity nb = pickupspool[pickups_index];
		nb.setType(parentType);
		nb.reset();
		// Reusing a slot that still counts as an active type 26 or 23 pickup gives back its share
		// of Entity.pickupCount, which spawnPickup raises.
		if ((nb.type == 26 || nb.type == 23) && nb.active) {
			Entity.pickupCount--;
		}
		return nb;
	}

	final Effect acquireEffect(byte parentType) {
		teffects_index = (byte) ((teffects_index + 1) % teffectspool.length);
		// teffectspool is an Effect[] filled only with Effect in initPools, so it can pass as an
		// Entity[] and the cast holds.
		Effect eb = (Effect) acquireAt(teffectspool, teffects_index, parentType,
				(byte) -128);
		eb.frame = 2;
		eb.phase = 0;
		return eb;
	}

	final Entity acquireTrail(byte parentType) {
		decoyspool_index = (byte) ((decoyspool_index + 1) % decoyspool.length);
		return acquireAt(decoyspool, decoyspool_index, parentType,
				(byte) -128);
	}

	final Entity acquireTrigger() {
		// Unlike the round-robin pools, this never takes a busy slot. It returns null when all
		// three are active, and callers must handle that.
		Entity node = findIdle(vhatspool, false);
		if (node == null)
			return null;
		node.frame = 2;
		node.configure((byte) 18, chance(3) ? (byte) 8 : (byte) 10);
		node.reset();
		return node;
	}

	final Entity acquireMarker() {
		startspool_index = (byte) ((startspool_index + 1) % startspool.length);
		return acquireAt(startspool, startspool_index, (byte) 15,
				(byte) -128);
	}

	/**
	 * The flag is the activity state to match, not a type. The first match in array order wins.
	 */
	final Entity findIdle(Entity[] pool, boolean type) {
		for (int i = 0; i < pool.length; i++)
			if (pool[i].active == type)
				return pool[i];
		return null;
	}

	final Effect spawnEffect(byte parentType, byte smSize, long pos, int strength,
	                    short variant) {
		final Effect childEffect = acquireEffect(parentType);

		int flags = childEffect.flags;
		flags |= 2 | 8;
		childEffect.place((byte) flags, (short) 0, (short) 270, false, pos);
		childEffect.sizeClass = smSize;

		if (parentType == 9) {
			childEffect.state = 1;
		} else if (parentType == 8) {
			childEffect.state = 1;
		} else
			childEffect.state = 2;
		childEffect.delay = 0;
		childEffect.target = -1;
		childEffect.lifetime = 4000;
		childEffect.strength = (short) strength;
		childEffect.variant = variant;

		return childEffect;
	}

	public final void drawCircle(final int x, final int y, final int color, int size,
	                      boolean preview) {
		if (preview) {
			// The preview scale is 22/16: size 8 becomes 11, and the result is never below 3.
			size = max(3, (size * 11 * 2) / 16);
		}
		graphics.setColor(color);
		graphics.fillArc(x - size / 2, y - size / 2, size, size, 0, 360);
		// The outline is one pixel larger so it encloses the fill. A black fill gets a grey
		// outline so it stays visible.
		size++;
		if (color == 0)
			graphics.setColor(0xAAAAAA);
		else
			graphics.setColor(0x000000);
		graphics.drawArc(x - size / 2, y - size / 2, size, size, 0, 360);
	}

	final void drawLayer(long key, int pixelColor) {
		applyClip(key);
		fillBackground(pixelColor);
		popClip();
	}

	final void drawLabel(long key, int textSize, String text, int pixelColor) {
		applyClip(key);
		drawText(textSize, text, pixelColor);
		popClip();
	}

	// Draws a two-segment line whose middle point is pushed off in a random direction
	final void drawSegment(int startX, int startY, int endX, int endY,
	                       int jitter, int colorA, int colorB) {
		long v = makeLong(pack((startX + endX) / 2, (startY + endY) / 2), randomMod(360), jitter);
		int px = high(v);
		int py = low(v);
		int bg = randomMod(2) == 0 ? colorA : colorB;
		graphics.setColor(bg);
		graphics.drawLine(endX, endY, px, py);
		graphics.drawLine(px, py, startX, startY);

	}

	private static final int SLOT_SIZE = 3;

	final void drawGrid() {
		graphics.setColor(0x222222);
		int lastX = 0;
		for (int i = 0; i < screenWidth; i += SLOT_SIZE) {
			graphics.drawLine(lastX, 0, i, 0);
			graphics.drawLine(lastX, screenHeight - 1, i, screenHeight - 1);
			int b = graphics.getBlueComponent();
			int r = graphics.getRedComponent();
			graphics.setColor(r + 1, graphics.getGreenComponent(), b + 2);
			lastX = i;
		}
		// The loop stops short of the right edge; these lines cover the last SLOT_SIZE pixels.
		graphics.drawLine(screenWidth - SLOT_SIZE, 0, screenWidth - 1, 0);
		graphics.drawLine(screenWidth - SLOT_SIZE, screenHeight - 1,
				screenWidth - 1, screenHeight - 1);
	}

	final void drawFrame(boolean grid, boolean logotitle, boolean yoda) {
		// Every applyClip is matched by a popClip in reverse order, including the nested ones.
		applyClip(1262736113690L);
		if (grid) {
			if (logotitle) {
				applyClip(1262736113690L);
				graphics.drawImage(self.getCanvasImage(), 0, -294,
						Graphics.TOP | Graphics.LEFT);
				popClip();
			} else {
				graphics.setColor(0x000000);
				graphics.drawLine(0, 0, screenWidth - 1, 0);
				graphics.setColor(0x775588);
				graphics.drawLine(0, 1, screenWidth - 1, 1);
				graphics.setColor(0x442255);
				graphics.fillRect(0, 2, screenWidth - 1, screenHeight - 2);
			}
		}
		if (yoda) {
			applyClip(1408663388815376L);
			graphics.setColor(0xFFCC99);
			String line1 = Game.text(0);
			String line2 = Game.text(1);
			drawText(1, line1, 4 | labelOffset());
			drawText(1, line2, 8 | labelOffset());
			popClip();
		}
		popClip();
	}

	final void drawPanel(long clipGrid, boolean bottom) {
		final Menu current = currentMenu();

		applyClip(clipGrid);
		if (current.isOverlay()) {
			if (Game.needsBackground() || current.isOpaque()) {
				fillBackground(0);
			}
		} else
			fillBackground(0);
		current.paint(graphics, bottom);
		popClip();
		// Diagonals are drawn outside the panel clip, only for non-overlay menus whose selection
		// is not the last item.
		if (!current.isOverlay()
				&& current.selectedIndex() < current.itemCount() - 1) {
			drawDiagonals();
		}
	}

	final void drawDiagonals() {
		applyClip(31807973744377864L);
		graphics.setColor(0xffffff);
		// Each row is one pixel lower, starts one pixel further right and is two pixels shorter,
		// giving a triangle about half the screen width tall.
		for (int i = screenWidth - 1, offset = 0; i >= 0; offset++, i -= 2)
			graphics.drawLine(offset, offset, offset + i, offset);
		popClip();
	}

	final void drawLeftBar() {
		int n = Game.leftCount();
		long v = 15728648L;
		int nxx = n + Game.rightCount();
		int height = unpackHeight(v);
		// The bar is full once this side holds half the total. With n = 3 out of 10 it fills 3/5
		// of the height. A total below 2 makes nxx / 2 zero and throws ArithmeticException.
		fillBand(min((height * n) / (nxx / 2), height), v, 15728960L);
	}

	final void drawRightBar() {
		int n = Game.rightCount();
		long v = 15728648L;
		int nxx = Game.leftCount() + n;
		int height = unpackHeight(v);
		fillBand(min((height * n) / (nxx / 2), height), v, 15728960L);
	}

	private final void fillBand(int limit, long v, long window) {
		applyClip(window);
		int height = unpackHeight(window);
		int step = unpackHeight(v);
		graphics.setColor(0x000000);
		for (int vpos = 0; vpos < height; vpos += step)
			graphics.fillRect(0, vpos, screenWidth, limit);
		popClip();
	}

	final void drawClipped(long rect, int thresholdY, boolean bias) {
		int acht = Game.leftCount();

		// The band is centred: its x is half the width left over. With width 176, lead 2 and other
		// 6 and bias set, nw = 44 and nx = 66 = (176 - 44) / 2. If lead + other is 0, the division
		// throws ArithmeticException.
		if (acht >= thresholdY) {
			int lead = acht - thresholdY;

			int other = Game.rightCount();
			int nxx = lead + other;

			// setClip replaces the clip rather than intersecting it, so the clip from applyClip is
			// saved here and put back before popClip.
			applyClip(rect);
			final int cx = graphics.getClipX();
			final int cy = graphics.getClipY();
			final int cw = graphics.getClipWidth();
			final int ch = graphics.getClipHeight();
			int nx;
			int nw;
			if (bias) {
				nx = screenWidth * other / nxx / 2;
				nw = screenWidth * lead / nxx;
			} else {
				nx = screenWidth * lead / nxx / 2;
				nw = screenWidth * other / nxx;
			}
			graphics.setClip(nx, cy, nw, ch);
			drawBorder2();
			graphics.setClip(cx, cy, cw, ch);
			popClip();
		}
	}

	final void drawCaption(long clipA, long clipB, String label) {
		applyClip(clipA);
		drawBorder2();
		popClip();
		drawLabel(clipB, 1, label, 1 | labelOffset());
	}

	/**
	 * 16 equals Graphics.TOP in MIDP anchors, and 4, 8 and 1 equal LEFT, RIGHT and HCENTER.
	 */
	final int labelOffset() {
		return 16;
	}

	private final void drawBorder2() {
		graphics.setColor(0x000000);

		graphics.drawLine(0, 0, screenWidth - 1, 0);
		graphics.drawLine(0, screenHeight - 1, screenWidth - 1, screenHeight - 1);
		graphics.drawLine(0, 0, 0, screenHeight - 1);
		graphics.drawLine(screenWidth - 1, 0, screenWidth - 1, screenHeight - 1);

		graphics.setColor(0x775588);
		graphics.drawLine(1, 1, screenWidth - 2, 1);
		graphics.setColor(0x442255);
		graphics.fillRect(1, 2, screenWidth - 2, screenHeight - 3);
	}

	// Per light: x, y, angle, speed, length
	short[][] lightsspool;

	/**
	 * The array is allocated once, but every call reseeds both lights.
	 */
	final void initLights() {
		if (lightsspool == null)
			lightsspool = new short[2][5];
		for (int star = 0; star < lightsspool.length; star++)
			initShard(star);
	}

	private final void initShard(int n) {
		// v is 1..5, so speed is 80, 40, 26, 20 or 16 and length is 3v. The faster the light, the
		// shorter its line.
		long pos = self.getOffsetTime(randomMod(4), 0, slide);
		short x0 = (short) quarterDiff(high(pos), 0);
		short y0 = (short) toScreenY(low(pos), slide);

		short angle = (short) angleOf(pack(randomMod(240) - 120 - x0,
				randomMod(294) - 56 - y0));
		lightsspool[n][0] = x0;
		lightsspool[n][1] = y0;
		lightsspool[n][2] = angle;
		int v = randomMod(5) + 1;
		lightsspool[n][3] = (short) (80 / v);
		lightsspool[n][4] = (short) (3 * v);
	}

	final void drawLights() {
		drawLight(0, 0xDD00);
		drawLight(1, 0xDD0000);
	}

	private void drawLight(final int n, final int color) {
		graphics.setColor(color);
		final short x0 = lightsspool[n][0];
		final short y0 = lightsspool[n][1];
		final short angle = lightsspool[n][2];
		// Drawing uses the length at index 4; updateLights moves by the speed at index 3.
		final short len = lightsspool[n][4];
		long pos = makeLong(pack(x0, y0), angle, len);
		final int x1 = high(pos);
		final int y1 = low(pos);
		graphics.drawLine(x1, y1, x0, y0);
	}

	final void updateLights() {
		for (int n = 0; n < lightsspool.length; n++) {
			short x0 = lightsspool[n][0];
			short y0 = lightsspool[n][1];
			short angle = lightsspool[n][2];
			short len = lightsspool[n][3];
			long pos = makeLong(pack(x0, y0), angle, len * 1);
			int x1 = high(pos);
			int y1 = low(pos);
			// A light that leaves the range, checked against its length, is reseeded rather than
			// moved.
			if (!isInRange(x1, y1, lightsspool[n][4]))
				initShard(n);
			else {
				lightsspool[n][0] = (short) x1;
				lightsspool[n][1] = (short) y1;
			}
		}
	}

	int countA;
	int countB;

	static int[] spawnPoint;
	short waveNumber;
	int[][] routeTable;
	private static byte[] mapData;

	/**
	 * spawnPoint is static and is set only once, to (0, MAP_HEIGHT / 2). updateTarget reads it, so
	 * this must run first.
	 */
	final void spawnBurst() {
		if (spawnPoint == null) {
			spawnPoint = new int[] { 0, MAP_HEIGHT / 2 };
		}
		final int rndRMI = 4;
		final int RADIUS = 20;
		int halfAngle = 18;
		for (int i = 0; i < RADIUS; i++) {
			int offset = randomMod(rndRMI);
			long pos = self.getOffsetTime(offset, 0, slide);
			int angle = randomMod(360);
			short iangle = (short) angle;
			spawnDrop(iangle, pos);
			iangle += halfAngle;
		}
		// triggerHazard stops once countB falls to 10, so at most 10 of these 20 drops are turned
		// into hazards.
		this.countB = RADIUS;
	}

	private void spawnDrop(short iangle, long pos) {
		Entity sprite = acquireSprite((byte) 22);
		sprite.place((byte) 4, (short) 10, iangle, true, pos);
		sprite.lifetime = -1;
		sprite.activate();
	}

	final void drawHud2() {
		int charge = clock.now();
		// The phase advances one degree per 350 ms, so a full turn takes 126 s.
		int d2 = cosScaled(charge / 350 + 180 + 240, 80);
		int d3 = sinScaled(charge / 350 + 180 + 240, 98) - 98;
		drawFrameAt(graphics, 1, d2, d3);
	}

	// Steers the entity toward the spawn point, wandering now and then
	final void updateTarget(Entity bat) {
		int charge = clock.now();
		int toCX = spawnPoint[0] - high(bat.position);
		// The target's y is relative to slide, so it moves with the world origin.
		int toCY = spawnPoint[1] + slide - low(bat.position);
		// After 10 s of life, each call has a 1 in 30 chance of a random heading. Otherwise the
		// entity turns a twentieth of the gap per call. Adding 360 keeps the sum non-negative
		// before the % 360.
		if (charge - bat.spawnTime > 10000 && randomMod(1 * 30) == 0) {
			bat.angle = (short) randomMod(360);
		} else {
			int desiredAngle = angleOf(pack(toCX, toCY));
			int dangle = angleDiff(bat.angle, desiredAngle);
			bat.angle = (short) ((bat.angle + 360 + dangle / 20) % 360);
		}
		// countA is a shared timestamp, so all entities together make at most one hazard attempt
		// every 750 ms, and half of those attempts succeed.
		if (charge - countA > 750) {
			if (randomMod(2) == 0) {
				spawnHazard(bat);
			}
			countA = charge;
		}
	}

	private final void spawnHazard(Entity bat) {
		Entity shard = acquireFlash((byte) 21);

		short rndAngle = (short) randomMod(360);
		int rndXOffset;
		// Headings 181–359 get speed 4; all others get 11.
		if (rndAngle > 180 && rndAngle < 360)
			rndXOffset = 4;
		else
			rndXOffset = 11;
		shard.place((byte) 1, (short) rndXOffset, rndAngle, false, bat.position);
		shard.lifetime = 1000;
		shard.activate();
	}

	final void triggerHazard() {
		if (countB == 10) {
			return;
		}
		Entity node = this.getFirstNode();
		while (node != null) {
			if (node.type == 22) {
				spawnHazard(node);
				node.state = 0;
				countB--;
				return;
			}
			node = node.next();
		}
	}

	protected final void spawnPickup(Entity entity) {
		if (entity.type != 18) {
			self.playSound(13);
		}
		Entity pickup = self.acquireFlash((byte) 26);
		if (entity.type == 17) {
			pickup.angle = entity.angle;
			pickup.speed = entity.speed;
		} else if (Entity.hasAnchor(entity.type)) {
			long pos = difference(entity.position, entity.anchor);
			pickup.angle = (short) angleOf(pos);
			int x = high(pos);
			int y = low(pos);
			// The offset length becomes the speed: an offset of (3, 4) gives 5.
			pickup.speed = (short) isqrt(x * x + y * y);
		} else {
			pickup.angle = 0;
			pickup.speed = 0;
		}
		pickup.position = entity.position;
		pickup.flags = 0;
		pickup.parent = entity;
		Entity.pickupCount++;
		if (entity.type == 17) {
			pickup.lifetime = 3000;
		} else
			pickup.lifetime = 1500;
		pickup.activate();
	}

	final void spawnBonusAt(final Entity bat) {
		// A bonus needs at most 2 pickups and at most 20 enemies, then passes a 1 in 4 roll. Its
		// lifetime shrinks with the pickup count: with 2 pickups it is 1000.
		if (Entity.pickupCount > 2 || Entity.enemyCount > 20)
			return;
		if (randomMod(4) > 0)
			return;
		Entity bonus = self.acquireFlash((byte) 19);
		bonus.speed = 15;
		bonus.angle = (short) randomMod(360);
		bonus.position = bat.position;
		bonus.flags = 9;
		if (Entity.pickupCount > 1)
			bonus.lifetime = (short) (2000 / Entity.pickupCount);
		else
			bonus.lifetime = 2000;
		bonus.activate();

	}

	final void drawAfterimage(Entity bat, int cx, int cy, int delta, int size) {
		drawTowerRings(bat, cx, cy, delta, size, flashStart, flashEnd, (byte) 102, 1);
	}

	final void drawExplosion(Entity bat, int cx, int cy, int delta, int size) {
		drawTowerRings(bat, cx, cy, delta, size, palette, glowB, (byte) -1, 4);
	}

	// Three staggered bursts; Integer.MIN_VALUE as x means "use the entity's anchor"
	private final void drawTowerRings(Entity bat, int cx, int cy, int delta, int size,
	                                  byte[] colorA, byte[] colorB, byte phase, int intensity) {
		int delay = bat.type == 19 ? bat.lifetime : 2000;
		int x;
		int y;
		if (cx != Integer.MIN_VALUE) {
			x = cx;
			y = cy;
		} else {
			// The anchor packs world x in the high 32 bits and world y in the low 32. Both are
			// converted the same way as in toScreenY.
			int ix = (int) (bat.anchor >> 32);
			int iy = (int) (bat.anchor & 0xffffffffL);
			x = ix - 0 >> 2;
			y = -(iy - slide >> 2);
		}
		// More live pickups means fewer rings, but never fewer than one.
		int rings = max(1, intensity - Entity.pickupCount);
		// The three bursts are a third of a cycle apart and one pixel apart diagonally.
		int carry = delta % delay;
		drawTowerArcs(graphics, size, x - 1, y - 1, carry, delay, 0, rings, bat.spawnTime, colorA, colorB, phase, shadowA, shadowB);
		carry = (carry + delay / 3) % delay;
		drawTowerArcs(graphics, size, x, y, carry, delay, 0, rings, bat.spawnTime, colorA, colorB, phase, shadowA, shadowB);
		carry = (carry + delay / 3) % delay;
		drawTowerArcs(graphics, size, x + 1, y + 1, carry, delay, 0, rings, bat.spawnTime, colorA, colorB, phase, shadowA, shadowB);
	}

	final void drawShadow(int cx, int cy, int duration, int startTime) {
		int delay = duration;
		int started = clock.now() - startTime;
		drawTowerArcs(graphics, 3, cx, cy, started, delay, 0, 1, startTime, palette, glowB, (byte) -1, shadowA, shadowB);
	}

	final void drawHitFlash(int x, int y, int duration, int startTime, Entity bat) {
		int delay = duration;
		int started = clock.now() - startTime;
		if (bat instanceof Entity && started < 200) {
			byte type = bat.type;
			int frameIndex = Entity.hasStaticFrame(type) ? (int) bat.frame : bat.currentFrame();
			int imageIndex = mapKey(type);
			if (getFrameImage(imageIndex, 0) != null)
				drawFrameAligned(graphics, imageIndex, x, y, frameIndex);
		}

		int seed = startTime;
		int fxRadius;
		int smokeCount;
		int ringCount;
		if (bat.type != 17 && bat.type != 16) {
			if (bat.type == 18) {
				fxRadius = 4;
			} else {
				fxRadius = 9;
			}
			smokeCount = max(5, 14 - Entity.pickupCount);
			ringCount = max(6, 10 - Entity.pickupCount);
		} else {
			fxRadius = 9;
			smokeCount = 14;
			ringCount = 10;
		}
		drawTowerArcs(graphics, fxRadius, x, y, started, delay, smokeCount, ringCount, seed, palette, glowB, (byte) -1, shadowA, shadowB);
	}

	// Up to three overlapping rings of blobs plus an optional smoke ring
	final void drawTowerArcs(Graphics graphics, int size, int x, int y, int elapsed, int duration,
	                         int smokeCount, int ringCount, int seed, byte[] colorA, byte[] colorB, byte phase, byte[] blinkA, byte[] blinkB) {
		// Draws only while elapsed is in [0, duration - 150), so nothing shows before the start or
		// in the last 150 ms. With duration 2000 the first ring runs 0–1500, the second 250–916
		// and the third 500–1500. Each later ring has 3 or 4 fewer points, so it only appears when
		// ringCount exceeds 3 or 4.
		if (elapsed >= 0 && duration - elapsed >= 150) {
			int firstRing = ringCount;
			final int crossfade_1 = duration * 3 / 4;
			if (elapsed < crossfade_1) {
				drawArcRing(graphics, x, y, size, elapsed, crossfade_1, firstRing, 45 + seed, colorA, colorB, phase);
			}
			int secondRing = ringCount - 3;
			if (secondRing > 0) {
				final int crossFadeStart_2 = duration / 8;
				final int crossfade_2 = duration / 3;
				if (elapsed > crossFadeStart_2
						&& elapsed < crossFadeStart_2 + crossfade_2)
					drawArcRing(graphics, x, y, size, elapsed - crossFadeStart_2,
							crossfade_2, secondRing, 130 + seed * 2, colorA, colorB, phase);
			}
			int thirdRing = ringCount - 4;
			if (thirdRing > 0) {
				final int crossFadeStart_3 = duration / 4;
				final int crossfade_3 = duration / 2;
				if (elapsed > crossFadeStart_3
						&& elapsed < crossFadeStart_3 + crossfade_3)
					drawArcRing(graphics, x, y, size, elapsed - crossFadeStart_3,
							crossfade_3, thirdRing, 90 + seed * 3, colorA, colorB, phase);
			}

			if (smokeCount > 0) {
				drawSmokeRing(graphics, x, y, size, elapsed, duration,
						smokeCount, 45 + seed, blinkA, blinkB);
			}
			return;
		}
	}

	// Blobs spread around (x, y), growing then shrinking, with a darker core
	private final void drawArcRing(Graphics graphics, int x, int y, int size,
								   int elapsed, int duration, int points, int seed, byte[] startColor, byte[] endColor,
								   byte shade) {
		// The step lies in 145..194 for a non-negative seed.
		final int step = 145 + seed % 50;
		final int reach = elapsed * 3 * size / duration;
		final int remaining = duration - elapsed;
		// Each channel fades from start + end down to start as remaining drops to zero.
		final int outerColor = (startColor[0] & 0xff) + remaining * (endColor[0] & 0xff) / duration << 16
				| (startColor[1] & 0xff) + remaining * (endColor[1] & 0xff) / duration << 8
				| (startColor[2] & 0xff) + remaining * (endColor[2] & 0xff) / duration;
		final int innerColor = remaining * shade / duration << 16;
		final int maxRadius = 5 * size;
		int radius;
		if (elapsed < duration / 2) {
			radius = scale(elapsed, duration, maxRadius);
		} else {
			radius = maxRadius - scale(elapsed, duration, maxRadius);
		}
		int diameter = 2 * radius;
		// With fewer than 3 pickups, all outer blobs are drawn before any core, so cores stay on
		// top. Otherwise each blob is drawn with its core, and a later blob can cover an earlier
		// core.
		if (Entity.pickupCount < 3) {
			graphics.setColor(outerColor);
			for (int n = 0; n < points; n++) {
				int dist = cosScaled(seed + step * n, reach);
				int a = 360 * n / points;
				graphics.fillArc(x + cosScaled(a, dist) - radius, y - sinScaled(a, dist) - radius, diameter, diameter, 0, 360);
			}
			graphics.setColor(innerColor);
			for (int n = 0; n < points; n++) {
				int dist = cosScaled(seed + step * n, reach);
				int a = 360 * n / points;
				int px = x + cosScaled(a, dist);
				int py = y - sinScaled(a, dist);
				int core = radius * elapsed / duration;
				int coreDiameter = 2 * core;
				graphics.fillArc(px - core, py - core, coreDiameter, coreDiameter, 0, 360);
			}
		} else {
			for (int n = 0; n < points; n++) {
				int dist = cosScaled(seed + step * n, reach);
				int a = 360 * n / points;
				int px = x + cosScaled(a, dist);
				int py = y - sinScaled(a, dist);
				graphics.setColor(outerColor);
				graphics.fillArc(px - radius, py - radius, diameter, diameter, 0, 360);
				int core = radius * elapsed / duration;
				int coreDiameter = 2 * core;
				graphics.setColor(innerColor);
				graphics.fillArc(px - core, py - core, coreDiameter, coreDiameter, 0, 360);
			}
		}
	}

}
