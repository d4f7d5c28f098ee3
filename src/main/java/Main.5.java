import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable {
    protected Graphics graphics;
    protected int regionWidth;
    protected int regionHeight;
    private int auxValue;
    private Object cache;
    private String statusText;
    protected final byte[] buffer = new byte[23700];
    private int pendingIndex = -1;
    private long lastTickTime;
    private long savedTime;
    private int tickCount;
    protected Clock clock = new Clock(GameUtil.startTime());
    private static final byte[] endChunk = toBytes("IEND");
    int frameIndex;
    final Main self = this;
    static final byte[] sparkBase;
    static final byte[] sparkDelta;
    static final byte[] auxBytes;
    static final short baseOffset;
    static final short laneSpan;
    public byte speed = 4;
    int scrollPos;
    Actor[] actors;
    Item[] items;
    byte phase;
    short targetBarWidth;
    short fuelBarWidth;
    short healthBarWidth;
    boolean showTargetBar;
    byte fuel;
    byte maxFuel = 16;
    byte targetCount;
    byte targetMax;
    int[][] markers;
    byte markerIndex;
    boolean effectsOn;
    static final short shotSpeed;
    byte aliveTargets;
    int aimStartTime;
    int lastShotTime;
    Actor aimedTarget;
    byte[] targetHealth;
    short shotCooldown;
    static int[] pickupTiles;
    static byte[] groundTiles;
    static int[] groundColors;
    static int[] targetTiles;
    static int[] targetColors;
    private static byte[] sparkExtra;
    static final short spawnOffset;
    byte[] trackData;
    int[] markedCells;
    int trackPos;
    int scrollOffset;
    int lastRow;
    byte level;
    short fadeRows;
    byte targetSpawnIndex;
    Image[] thumbnails;
    private int highScore;
    private int score;
    char[] scoreChars = new char[7];
    char[] highScoreChars = new char[7];
    private static final short gridValue;
    static final byte[][] tableData;
    static final short playerStartY;
    byte activeChannel;
    int comboCount;
    int comboTime;
    Actor player;
    byte lives = 2;
    static final short maxDistance;
    static final short minDistance;
    int eventCount;
    boolean highlight;
    boolean loaded;
    byte hintIndex;
    static final short turnLimit;
    boolean[] unlocked = new boolean[6];
    int itemCount;
    byte difficulty = 1;
    byte rowLimit = 20;
    public Image overlayImage;

    // Draws one frame of an expanding ring of sparks whose colour fades from startColor by colorDelta.
    private final void drawRing(Graphics graphics, int centerX, int centerY, int size, int step, int steps, int count,
            int seed, byte[] startColor, byte[] colorDelta) {
        // For a non-negative seed the spacing lies in 105..144.
        int spread = 105 + seed % 40;
        // The radius grows linearly to 16*size at the last step, e.g. size 4, steps 10, step 5
        // gives 32; steps must not be zero.
        int radius = step * (16 * size) / steps;
        int remaining = steps - step;
        // Addition binds tighter than the shift, so each channel is start plus its share of the
        // delta before being moved into place; step 0 gives start plus the full delta, the last
        // step gives the start colour.
        int color = (startColor[0] & 0xff) + remaining * (colorDelta[0] & 0xff) / steps << 16
                | (startColor[1] & 0xff) + remaining * (colorDelta[1] & 0xff) / steps << 8
                | (startColor[2] & 0xff) + remaining * (colorDelta[2] & 0xff) / steps;
        // Every spark shows for the first half of the animation, then the count falls linearly to
        // zero at the last step, e.g. count 30, steps 20, step 15 gives 30 - 5*30/10 = 15. With
        // steps below 2 the divisor steps/2 is zero once step passes it.
        int visible = step <= steps / 2 ? count : count - (step - steps / 2) * count / (steps / 2);
        graphics.setColor(color);
        for (int n = 0; n < visible; n++) {
            int distance = sinMul(seed + spread * n, radius);
            // Angles are spread over the full count, not the visible count, so sparks drop out at
            // one end of the ring instead of closing up.
            int angle = 360 * n / count;
            int x = centerX + cosMul(angle, distance);
            // Screen y grows downward, so the sine term is subtracted.
            int y = centerY - sinMul(angle, distance);
            if (size > 8) {
                graphics.fillArc(x - 2, y - 2, 4, 4, 0, 360);
            } else if (size > 2) {
                graphics.fillRect(x, y, 2, 2);
            } else {
                graphics.drawLine(x, y, x, y);
            }
        }
    }

    void reduceTargets(int amount) {
        if (targetCount > 0 && GameUtil.state() == 13) {
            // Only while targets remain and the state is 13.
            targetCount -= amount;
        }
    }

    final void drawBars(boolean redraw) {
        // The health maximum of 32 matches the health createPlayer and resetPlayer set.
        healthBarWidth = drawBar(self.player.health, (byte) 32, 16326854326288388L, 16326854326288388L, 16763904,
                healthBarWidth, redraw, true);
        fuelBarWidth = drawBar(fuel, maxFuel, 16326888686026756L, 16326888686026756L, 16711884, fuelBarWidth, redraw,
                true);
        if (showTargetBar) {
            targetBarWidth = drawBar(targetCount, targetMax, 15728644L, 15728644L,
                    self.self.gameMode() == 4 ? 16711748 : 65433, targetBarWidth, true, true);
        }
    }

    final short drawBar(byte value, byte max, long region, long frameRegion, int color, short previous,
            boolean redraw, boolean horizontal) {
        pushRegion(region);
        int length;
        if (horizontal) {
            length = this.regionWidth;
        } else {
            length = regionHeight;
        }
        popRegion();
        int tolerance = length / 25;
        // The filled length scales value against max, e.g. value 16, max 32, length 100 gives 50;
        // max must not be zero.
        int filled = value * length / max;
        short size = (short) filled;
        drawPanel(frameRegion, 0);
        pushRegion(region);
        fillRegion(4473941);
        // The clip is saved here and restored after the fill so the frame sprite and later drawing
        // are not limited to the filled part.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        if (horizontal) {
            graphics.setClip(0, 0, size, regionHeight);
        } else {
            // Vertical bars fill from the bottom up.
            graphics.setClip(0, regionHeight - size, this.regionWidth, size);
        }
        if (size - filled > tolerance) {
            color = 16711680;
        }
        fillRegion(color);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        drawSprite(graphics, 9, 0, 0, 0);
        popRegion();
        return size;
    }

    final void drawLivesPanel(int count) {
        pushRegion(1262736113690L);
        if (self.noBackground) {
            fillRegion(0);
        } else {
            graphics.drawImage(self.backgroundImage(), 0, -294, 20);
        }
        popRegion();
        drawLives(count);
    }

    void drawLives(int count) {
        drawPanel(2253139843678209L, 0);
        pushRegion(845717717581841L);
        int x = 0;
        int spacing = 15;
        for (int n = 0; n < count; n++) {
            drawIcon(graphics, 26, x, 0);
            x = x + spacing + 1;
        }
        // Empty-life icons fill the slots up to two, the starting lives count; more than two lives
        // draws extra filled icons.
        for (int n = count; n < 2; n++) {
            drawIcon(graphics, 8, x, 0);
            x = x + spacing + 1;
        }
        popRegion();
    }

    final void spawnSmallEffect(long position, byte size) {
        // The size becomes the effect kind, so a size of 0 spawns nothing.
        spawnEffect(position, size, (byte) 8, (short) 3000);
    }

    final void spawnEffect(long position, byte kind, byte flags, short lifetime) {
        // Nothing spawns for kind 0, and a request made while three or more effects are counted is
        // dropped.
        if (kind != 0 && Actor.effectCount <= 2) {
            Actor effect = obtainEffect((byte) 23);
            effect.setup((byte) (effect.flags | flags), (short) 0, (short) 0, false, position);
            effect.lifetime = lifetime;
            effect.kind = kind;
            effect.start();
            Actor.effectCount++;
            return;
        }
    }

    final void addMarker(int x, int y) {
        if (markers == null) {
            markers = new int[2][2];
        }
        markers[markerIndex][0] = x;
        markers[markerIndex][1] = y;
        // Two slots used as a ring: a third marker overwrites the oldest.
        markerIndex = (byte) ((markerIndex + 1) % markers.length);
    }

    final void drawMarker(int slot) {
        if (markers == null) {
            return;
        }
        int x = markers[slot][0];
        int y = markers[slot][1];
        // Only a slot set to Integer.MIN_VALUE on both axes is skipped; slots never written hold
        // (0, 0) and are drawn.
        if (x == Integer.MIN_VALUE && y == Integer.MIN_VALUE) {
            return;
        }
        int screenX = toScreenX(x, 0);
        int screenY = toScreenY(y, scrollPos);
        self.drawBeam(screenX, screenY, screenX + 66, screenY, 6, 65280, 0);
    }

    final void playEffect(int sound, int channel, int volume) {
        if (effectsOn) {
            // Sounds for other channels still play, at volume 0.
            self.playSound(sound, channel == self.activeChannel ? volume : 0, self.soundVolume);
        }
    }

    final byte setupTargets(byte[] tiles, byte[] saved) {
        aliveTargets = 0;
        // The count is a byte, so it holds at most 127 target tiles.
        byte total = countTargets(tiles);
        targetHealth = new byte[total];
        if (saved == null) {
            aliveTargets = total;
            for (int n = targetHealth.length - 1; n >= 0; n--) {
                targetHealth[n] = 18;
            }
        } else {
            // A saved array longer than the target count throws; a shorter one leaves the
            // remaining targets at health 0, already destroyed.
            System.arraycopy(saved, 0, targetHealth, 0, saved.length);
            aliveTargets = countPositive(targetHealth);
        }
        return total;
    }

    final byte countPositive(byte[] values) {
        byte count = 0;
        for (int n = values.length - 1; n >= 0; n--) {
            if (values[n] > 0) {
                count++;
            }
        }
        return count;
    }

    final byte countTargets(byte[] tiles) {
        byte count = 0;
        for (int n = 0; n < tiles.length; n++) {
            // Adding 128 maps the signed byte -128..127 onto tile codes 0..255, e.g. byte -56
            // becomes 72; every tile lookup in this class uses the same shift.
            int tile = tiles[n] - -128;
            if (self.findInt(targetTiles, tile) != -1) {
                count++;
            }
        }
        return count;
    }

    private final Actor createTarget(byte kind) {
        Actor target = new Actor(self);
        target.kind = kind;
        target.setType((byte) 6);
        target.setup((byte) (target.flags | 4 | 8), (short) 0, (short) 0, true, 0L);
        target.lifetime = 1000;
        return target;
    }

    final Actor spawnTarget(byte kind, int x, int y) {
        Actor target = createTarget(kind);
        target.position = pack(x, y);
        // kind is the target's index into targetHealth; tiles are spawned in track order, so the
        // nth target tile gets entry n, matching the count in countTargets.
        target.health = targetHealth[kind];
        if (target.health == 0) {
            target.destroyed = true;
        }
        target.start();
        return target;
    }

    final void onTargetDestroyed(Actor target) {
        // Writing the health back means that when the track replays, spawnTarget recreates this
        // target with its stored health, as a wreck if it is 0.
        self.targetHealth[target.kind] = target.health;
        aliveTargets--;
        if (self.gameMode() == 4) {
            targetCount = aliveTargets;
        }
        if (random(3) == 0) {
            self.spawnBurst(target.position, (byte) 4);
        }
        // Clearing the aim keeps a destroyed target from firing its pending shots.
        if (aimedTarget == target) {
            aimedTarget = null;
        }
        if (random(3) == 0) {
            spawnSmallEffect(target.position, (byte) (random(2) + 1));
        }
    }

    final void updateTarget(Actor target, long playerPosition) {
        if (target.destroyed) {
            return;
        }
        int angle = angleOf(delta(playerPosition, target.position));
        int turn = angleDiff(target.angle, angle);
        // Turning by half the remaining difference each update eases the target toward the player;
        // adding 360 keeps the modulo result non-negative.
        target.angle = (short) ((360 + target.angle + turn / 2) % 360);
        int now = clock.now();
        // Only one target aims at a time: a new aim needs no current aim, the cooldown elapsed
        // since the last shot and a one-in-three roll.
        if (this.aimedTarget == null && now - lastShotTime > shotCooldown && random(3) == 0) {
            this.aimedTarget = target;
            aimStartTime = now;
        } else if (this.aimedTarget == target) {
            // The aim is held until more than 800 has passed on the clock; until then this target
            // does nothing else.
            if (now - aimStartTime <= 800) {
                return;
            }
            int direction = angle;
            self.shotsFired += 2;
            // The two shots leave from opposite sides, angled 2 degrees either way; 358 is -2
            // modulo 360.
            fireShot(target, target.sidePosition(true, false, direction), (short) ((direction + 2) % 360), shotSpeed,
                    (byte) 14, false);
            fireShot(target, target.sidePosition(false, true, direction), (short) ((direction + 358) % 360),
                    shotSpeed, (byte) 14, false);
            lastShotTime = now;
            this.aimedTarget = null;
            // Setting -1 also hides the crosshair, since drawTarget draws it only while
            // aimStartTime is positive.
            aimStartTime = -1;
        }
    }

    final void drawTarget(Actor target, int x, int y, int frame, int sprite) {
        if (target.destroyed) {
            // The wreck sprite is shifted 10 pixels up and left.
            drawSprite(graphics, 7, x - 10, y - 10, 0);
        } else {
            drawSprite(graphics, sprite, x, y, frame);
            if (aimStartTime > 0 && target == aimedTarget) {
                drawAim(graphics, target);
            }
        }
    }

    final void drawAim(Graphics graphics, Actor target) {
        int heading = target.heading();
        self.drawCrosshair(offset(target.position, target.sidePosition(true, false, heading)), 0);
        self.drawCrosshair(offset(target.position, target.sidePosition(false, true, heading)), 0);
    }

    final void startLevel(byte level) {
        Graphics trackGraphics = self.trackGraphics();
        trackGraphics.setColor(0);
        trackGraphics.fillRect(0, 0, 240, 330);
        int density = 16;
        drawNoise(trackGraphics, 0, 0, 0, 240, 330, density, density, 6710937);
        drawNoise(trackGraphics, 0, 0, 1, 240, 330, density, density, 11184861);
        scrollOffset = 0;
        trackPos = 0;
        targetSpawnIndex = 0;
        lastRow = 0;
        this.level = level;
    }

    final void setTrack(byte[] trackData) {
        this.trackData = trackData;
        // Marked cells are indices into the previous track, so they are dropped.
        markedCells = new int[0];
    }

    private final void drawScrollBackground() {
        graphics.setColor(0);
        int top = -260 + scrollPixels(scrollPos) % 22;
        // Two copies of the 330-pixel track image are stacked so the seam at the ring start is
        // always covered.
        graphics.drawImage(self.backgroundImage(), -120, top - scrollOffset, 20);
        graphics.drawImage(self.backgroundImage(), -120, top + (330 - scrollOffset), 20);
    }

    final void scrollTrack() {
        int pixels = scrollPixels(scrollPos);
        // lastRow stops the same 22-pixel boundary from drawing a second row on frames where the
        // scroll has not moved.
        if (pixels % 22 == 0 && lastRow != pixels) {
            lastRow = pixels;
            // Each new row moves the ring start up by 22 pixels; adding 330 keeps it non-negative,
            // e.g. 0 becomes 308.
            this.scrollOffset = (330 + this.scrollOffset - 22) % 330;
            int rowY = this.scrollOffset;
            Graphics trackGraphics = self.trackGraphics();
            if (fadeRows > 0) {
                drawFadeRow(trackGraphics, rowY);
            } else {
                drawTrackRow(trackGraphics, rowY);
            }
        }
    }

    private final void drawTrackRow(Graphics graphics, int y) {
        int x = -1;
        // Eleven 22-pixel tiles from x = -1 span 242 pixels, covering the 240-pixel width.
        for (int n = 0; n < 11; n++) {
            int tile = trackData[trackPos] - -128;
            drawTile(graphics, x, y, trackPos, tile);
            x += 22;
            trackPos++;
        }
        // The bound is checked only after a full row of 11, so the track length must be a multiple
        // of 11 or the loop reads past the end.
        if (trackPos > trackData.length - 1) {
            // Mode 6 stops at the end of the track; other modes advance the level, replay the
            // track from the start and first draw 13 noise rows.
            if (self.gameMode() == 6) {
                speed = 0;
            } else {
                level++;
                trackPos = 0;
                targetSpawnIndex = 0;
                fadeRows = 13;
                self.onLevelReached(level);
                self.levelChanged = true;
                self.commitLevel();
            }
        }
    }

    private final void drawFadeRow(Graphics graphics, int y) {
        graphics.setColor(0);
        graphics.fillRect(0, y, 240, 22);
        drawNoise(graphics, 0, y, 0, 240, 22, 3, 5, 6710937);
        drawNoise(graphics, 0, y, 1, 240, 22, 3, 5, 11184861);
        fadeRows--;
    }

    private final void drawTile(Graphics graphics, int x, int y, int cell, int tile) {
        int ground = findByte(groundTiles, tile);
        if (ground != -1) {
            fillCell(graphics, groundColors[ground], x, y);
            if (tile == 99) {
                drawNoise(graphics, x, y, 1, 21, 21, 0, 1, random(2) == 0 ? 11184861 : 6710937);
            }
        } else {
            int target = findInt(targetTiles, tile);
            if (target != -1) {
                fillCell(graphics, targetColors[target], x, y);
                spawnTileTarget(graphics, x, y, tile);
            } else if (findInt(pickupTiles, tile) != -1) {
                if (self.gameMode() == 6) {
                    // x + 22 - 120 measures from the middle of the 240-pixel width; here the
                    // cell's right edge, in spawnTileTarget its centre.
                    addMarker(toWorldX(x + 22 - 120, 0), scrollPos + spawnOffset);
                }
                drawObject(graphics, x, y, tile);
            } else {
                drawObject(graphics, x, y, tile);
            }
        }
        if (findInt(markedCells, cell) != -1) {
            drawMarkedCell(graphics, x, y);
        }
    }

    // Tiles 201, 202 and the listed ranges can never be marked.
    private final boolean isMarkable(byte tile) {
        // The range tests below use the signed byte, so codes 128 to 255 are negative here and
        // pass every range; among them only 201 and 202 are excluded.
        int code = tile & 0xff;
        if (code != 201 && code != 202) {
            if (tile >= 19 && tile <= 24) {
                return false;
            }
            if (tile >= 28 && tile <= 31) {
                return false;
            }
            if (tile >= 35 && tile <= 40) {
                return false;
            }
            if (tile >= 58 && tile <= 63) {
                return false;
            }
            if (tile >= 92 && tile <= 99) {
                return false;
            }
            return true;
        }
        return false;
    }

    final void addMarks(int count) {
        int used = markedCells.length;
        int[] cells = new int[markedCells.length + count];
        System.arraycopy(markedCells, 0, cells, 0, markedCells.length);
        for (int n = 0; n < count; n++) {
            int cell = random(trackData.length);
            // Probing forward from a random cell visits each cell at most once; if none is
            // markable the slot keeps its default 0. The same cell can be picked more than once.
            for (int tries = 0; tries < trackData.length; tries++) {
                if (isMarkable((byte) (trackData[cell] - -128))) {
                    cells[used] = cell;
                    used++;
                    break;
                }
                cell = (cell + 1) % trackData.length;
            }
        }
        markedCells = cells;
    }

    private final void drawObject(Graphics graphics, int x, int y, int tile) {
        int sprite;
        switch (tile / 100) {
            case 1:
                sprite = 31;
                break;
            case 2:
                sprite = 32;
                break;
            default:
                sprite = 30;
                break;
        }
        // The hundreds digit picks the sprite sheet and the remainder less one the frame, e.g.
        // tile 105 uses sheet 31, frame 4.
        drawSprite(graphics, sprite, x, y, (tile - 1) % 100);
    }

    private final void spawnTileTarget(Graphics graphics, int x, int y, int tile) {
        if (self.spawnBlock == 0) {
            Actor target = spawnTarget(targetSpawnIndex, toWorldX(x + 11 - 120, 0), scrollPos + spawnOffset);
            targetSpawnIndex++;
            if (target.health == 0 && random(3) == 0) {
                self.spawnSmallEffect(target.position, (byte) 1);
            }
        }
    }

    private final void drawMarkedCell(Graphics graphics, int x, int y) {
        drawBurst(graphics, 3, x + 11, y + 5, 1000, 3000, 30, 0, random(1000), sparkBase, sparkDelta, (byte) -1,
                sparkExtra, sparkExtra);
        drawSprite(graphics, 7, x, y, random(8));
        if (random(3) == 0) {
            int progress = targetMax - targetCount;
            spawnSmallEffect(pack(toWorldX(x + 11 - 120, 0), scrollPos + spawnOffset),
                    (byte) (progress * 3 / targetMax + random(2)));
        }
    }

    private final void fillCell(Graphics graphics, int color, int x, int y) {
        graphics.setColor(color);
        graphics.fillRect(x, y, 22, 22);
    }

    private final void drawNoise(Graphics graphics, int x, int y, int size, int width, int height, int minCount,
            int spread, int color) {
        // At least minCount specks are drawn.
        int count = max(minCount, random(spread + 1));
        graphics.setColor(color);
        for (int n = 0; n < count; n++) {
            int px = x + random(width);
            int py = y + random(height);
            if (size == 0) {
                graphics.drawLine(px, py, px, py);
            } else {
                graphics.drawRect(px, py, size, size);
            }
        }
    }

    final void drawBackground() {
        drawScrollBackground();
    }

    final void createThumbnails() {
        // Two slots beyond the level count; the last is used by drawGameOver.
        thumbnails = new Image[self.levelCount() + 2];
    }

    final void ensureThumbnails() {
        if (thumbnails == null) {
            thumbnails = new Image[self.levelCount() + 2];
        }
    }

    final void drawDialog(String title, String message, boolean prompt, int thumbnail) {
        drawPanel(15728937L, 0);
        if (title != null) {
            drawTextIn(1407396373397519L, 2, title, 4 | textAnchor());
        }
        drawTextIn(1407456502939664L, 1, message, 4 | textAnchor());
        pushRegion(1407546697318498L);
        if (self.thumbnails != null && self.thumbnails[thumbnail] != null) {
            graphics.drawImage(self.thumbnails[thumbnail], widthOf(1407546697318498L) / 2,
                    heightOf(1407546697318498L) / 2, 3);
        }
        endText();
        popRegion();
        if (prompt) {
            drawPrompt(1407997668884627L, false);
        }
    }

    public int getEntryCount() {
        return self.entryCount();
    }

    public int getColumns(int index) {
        return 2;
    }

    public String getLabel(int index) {
        return text(53 + self.labelIndex(index));
    }

    final void drawMenu(boolean withPanel) {
        if (withPanel) {
            drawPanel(927728664648L, 0);
        }
        pushRegion(936318599238L);
        int selected = selectedIndex();
        int total = menuSize();
        int range = 2;
        int item = selected - range;
        int row = 0;
        // The window always spans five rows with the selection in the middle row; rows before the
        // first or after the last item stay empty.
        while (item <= selected + range) {
            if (item >= 0 && item <= total - 1) {
                drawMenuItem(item, row, selected);
            }
            item++;
            row++;
        }
        drawMenuFrame(selected);
        popRegion();
    }

    final void drawMenuItem(int item, int row, int selected) {
        drawPanelAt(18578284775079950L, 0, row * heightOf(18578284775079950L));
        String label = menuLabel(item);
        drawText(2, label, 4 | textAnchor());
        // Unselected labels are dimmed by a black grid on every other row and column.
        if (item != selected) {
            int width = textWidth(2, (Object) label);
            graphics.setColor(0);
            for (int y = 1; y < regionHeight; y += 2) {
                graphics.drawLine(0, y, width, y);
            }
            for (int x = 1; x < width; x += 2) {
                graphics.drawLine(x, 0, x, regionHeight);
            }
        }
        popRegion();
    }

    private final void drawMenuFrame(int selected) {
        pushRegion(1073757552645L);
        int right = 64 + textWidth(2, (Object) menuLabel(selected)) + 2;
        int y = regionHeight - 1;
        int inset = 1;
        // Drawn from the bottom row up, the gap around the label widens by one pixel per row,
        // giving slanted sides; the top row uses the lighter colour.
        while (y >= 0) {
            graphics.setColor(y == 0 ? 7820680 : 4465237);
            int left = 64 - inset;
            int edge = right + inset;
            graphics.drawLine(0, y, left - 1, y);
            graphics.drawLine(edge + 1, y, regionWidth - 1, y);
            graphics.setColor(7820680);
            graphics.drawLine(left, y, left, y);
            graphics.drawLine(edge, y, edge, y);
            y--;
            inset++;
        }
        int state = itemState(selected);
        // State 2 gets no frame.
        if (state != 2) {
            pushRegion(10697105677811725L);
            drawFrame(graphics, 6, 0, 0, regionWidth, regionHeight, state);
            popRegion();
        }
        popRegion();
    }

    public final void refreshScores() {
        updateScoreText();
    }

    public final void clearPanel() {
        drawPanel(15728960L, 0);
    }

    public final void drawGameOver() {
        prepareScreen(true, false, true);
        // The last slot of thumbnails is kept for this screen; -1 is passed only when there are
        // none, and drawDialog checks for null before indexing.
        int thumbnail = thumbnails != null ? thumbnails.length - 1 : -1;
        drawDialog(null, text(9), false, thumbnail);
        drawScores(1408122222870544L, 1408190942347280L, false);
    }

    final void updateScoreText() {
        formatNumber(highScoreChars, highScore);
        formatNumber(scoreChars, score);
    }

    final void drawScores(long scoreRegion, long highScoreRegion, boolean centered) {
        String scoreLabel = text(11);
        String highScoreLabel = text(12);
        int width = widthOf(scoreRegion);
        // Scores start one fifteenth of the region width past the wider label, so both rows line
        // up.
        int labelWidth = max(textWidth(1, (Object) scoreLabel), textWidth(1, (Object) highScoreLabel)) + width / 15;
        // Seven zeros give the width of the widest score for centring.
        int total = labelWidth + textWidth(1, (Object) "0000000");
        int x = centered ? (width - total) / 2 : 0;
        pushRegion(scoreRegion);
        drawTextAt(1, scoreLabel, x, 0, 4 | textAnchor());
        drawChars(1, graphics, scoreChars, 0, 7, x + labelWidth, 0, 4 | textAnchor());
        popRegion();
        pushRegion(highScoreRegion);
        drawTextAt(1, highScoreLabel, x, 0, 4 | textAnchor());
        drawChars(1, graphics, highScoreChars, 0, 7, x + labelWidth, 0, 4 | textAnchor());
        popRegion();
    }

    final void drawScore() {
        drawPanel(49822363666743307L, 0);
        pushRegion(50103830053388302L);
        drawChars(2, graphics, scoreChars, 0, 7, 0, 0, 4 | textAnchor());
        popRegion();
    }

    final boolean addScore(int points) {
        // Points are multiplied by 10, and doubled again with bonus 3.
        int amount = points * 10;
        // Outside state 13 the score is left unchanged and false is returned.
        if (GameUtil.state() != 13) {
            return false;
        }
        if (hasBonus(3)) {
            amount *= 2;
        }
        score += amount;
        // The clamp keeps the score within seven digits, the size of scoreChars.
        if (score > 9999999) {
            score = 9999999;
        } else if (score < 0) {
            score = 0;
        }
        return true;
    }

    final void awardPoints(byte kind) {
        // Points before addScore's factor of 10; other kinds score nothing.
        switch (kind) {
            case 6:
                {
                    addScore(60);
                    return;
                }
            case 7:
                {
                    addScore(30);
                    return;
                }
            case 8:
                {
                    addScore(40);
                    return;
                }
            case 9:
                {
                    addScore(20);
                    return;
                }
            case 15:
                {
                    addScore(50);
                    return;
                }
            case 18:
                {
                    addScore(10);
                    return;
                }
            default:
                return;
        }
    }

    final void updateHighScore() {
        if (score > highScore) {
            highScore = score;
        }
    }

    final void setScore(int score) {
        this.score = score;
    }

    final int getScore() {
        return score;
    }

    final void setHighScore(int value) {
        highScore = value;
    }

    final int getHighScore() {
        return highScore;
    }

    final void spawnDebris(long position, short angle, byte type) {
        Actor debris = obtainEffect(type);
        // Unlike spawnEffect, flags are set outright and effectCount is not touched, so debris is
        // not capped.
        debris.setup((byte) 10, (short) 20, angle, false, position);
        debris.lifetime = 10;
        debris.start();
    }

    final void drawPulse(int x, int y, int width, int height) {
        int pulse = sinMul(clock.now(), 128);
        graphics.setColor(pulse + 128 << 16 | pulse + 128 << 8 | 0x80);
        // The +1 and -2 keep the fill one pixel inside a width-by-height box centred on x, y.
        graphics.fillRect(x - width / 2 + 1, y - height / 2 + 1, width - 2, height - 2);
    }

    final void createPlayer() {
        player = new Actor(self);
        player.setSize((byte) 17, (byte) 17);
        player.setup((byte) (player.flags | 2), (short) speed, (short) 90, false, 0L);
        player.health = 32;
        player.position = pack(0, playerStartY);
        player.start();
        // Two lives match the two slots drawLives shows.
        lives = 2;
        self.hitCount = 0;
    }

    final void resetPlayer() {
        activeChannel = 0;
        comboCount = 0;
        comboTime = 0;
        // Channel and combo are reset even without a player; lives are not reset here.
        if (player != null) {
            player.position = pack(0, playerStartY);
            player.health = 32;
            player.destroyed = false;
            player.mode = 2;
            player.spawnTime = clock.now();
            player.seed = (byte) random(127);
            player.step = 0;
            player.targetIndex = -1;
            player.lastTime = 0L;
            self.hitCount = 0;
        }
    }
}
