/*
 * Runs a MIDP game as one MIDlet. The constructor and a loader thread read packed resources into
 * shared tables: a database, bitmap fonts, sprite frames, MIDI tracks, localized strings and level
 * scripts. A game-loop thread then requests a repaint about every 60 ms, and the canvas paint path
 * polls input, advances logic and renders. Key presses become bitmasks that are cleared only after
 * each frame's logic, and a digit buffer collects codes typed between '*' and '#'. Actors live in
 * a depth-sorted linked list fed by fixed round-robin pools; runFrame moves the camera, releases
 * scripted craft from the level bytes, updates every actor and runs per-level win and lose checks.
 * Drawing goes through a stack of packed clip rectangles that translate the Graphics, and options,
 * unlocked levels, the high score and an 11-row score table persist in two record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Main extends MIDlet implements PlayerListener, Runnable
{

    /**
     * Built in initDisplay before any other setup and made current only in startApp; key events
     * and repaint requests both go through it.
     */
    protected GameCanvas canvas;

    protected Display display;
    static Main instance;
    /**
     * Set for each paint by setGraphics, which also resets the clip stack. Every drawing helper
     * without a Graphics parameter draws through this field, so those helpers may run only between
     * setGraphics and clearGraphics.
     */
    protected Graphics graphics;
    /**
     * Size of the current clip area, not of the screen: pushClip sets it to the pushed rectangle
     * and popClip restores the size of the entry below, so fillBackground and aligned text work in
     * local coordinates.
     */
    protected int screenWidth;
    protected int screenHeight;
    // Each clip entry holds x, y, offsetX, offsetY, width, height
    private int[] clipStack = new int[72];
    /**
     * Index of the next free clipStack slot; a value below 6 means only the base size pair is
     * stored.
     */
    private int clipStackTop;
    /**
     * Sum of the x values recorded by every open pushClip. applyClipAt subtracts it, so packed
     * rectangles stay in absolute screen coordinates even when they are applied inside another
     * clip.
     */
    private int originX;
    private int originY;

    private long[] frameTimes = new long[10];

    private String text = "";
    private boolean soundEnabled = true;
    private boolean musicEnabled = true;

    // Per-track flags: bit 0 marks a sound effect, bit 1 a looping track
    private final byte[] trackFlags = new byte[18];
    private final Object[] trackPlayers = new Object[18];
    private final int[] intSlots = new int[18];
    /**
     * The track playing or wanted, -1 when none. It stays set while its kind of audio is disabled,
     * so resumeTrack can start it again later.
     */
    private int currentTrack = -1;
    /**
     * The Player started for currentTrack, or null when nothing was started.
     */
    private Object currentPlayer;
    /**
     * A looping track to start on the next updateTrack. switchTrack sets it when audio goes idle,
     * and playTrack sets it when asked for a looping track while idle.
     */
    private int pendingTrack = -1;
    /**
     * Set at the end of loadAudio even when parsing stopped on an exception, so updateTrack stops
     * treating audio as unready.
     */
    private boolean dataLoaded;
    /**
     * True while audio is suspended; playTrack then only remembers looping tracks instead of
     * starting them.
     */
    private boolean idle;
    private int lastIndex = -1;
    private Object pendingPlayer = null;
    /**
     * isAudioAvailable treats any value above zero as audio on.
     */
    protected int mode = 1;
    private int stage = 1;
    /**
     * Localized strings indexed by the ids stored in the string table; getSecondaryString reads
     * the block from id 17 on.
     */
    private final String[] labels = new String[72];
    private final int[] colors = new int[72];
    private String stringTablePath;
    private static boolean initialized = false;

    /**
     * 91 entries, one per degree from 0 to 90, so entry 90 is 65536 (1.0); sinScaled mirrors them
     * for the other quadrants.
     */
    protected static final int[] sinTable = {
        0, 1144, 2287, 3430, 4572, 5712, 6850, 7987, 9121, 10252,
        11380, 12505, 13626, 14742, 15855, 16962, 18064, 19161, 20252, 21336,
        22415, 23486, 24550, 25607, 26656, 27697, 28729, 29753, 30767, 31772,
        32768, 33754, 34729, 35693, 36647, 37590, 38521, 39441, 40348, 41243,
        42126, 42995, 43852, 44695, 45525, 46341, 47143, 47930, 48703, 49461,
        50203, 50931, 51643, 52339, 53020, 53684, 54332, 54963, 55578, 56175,
        56756, 57319, 57865, 58393, 58903, 59396, 59870, 60326, 60764, 61183,
        61584, 61966, 62328, 62672, 62997, 63303, 63589, 63856, 64104, 64332,
        64540, 64729, 64898, 65048, 65177, 65287, 65376, 65446, 65496, 65526,
        65536
    };
    /**
     * Shared scratch for resource reads, record-store records and level bytes. levelBytes aliases
     * it, so any later loadSection or loadResource overwrites level data still being parsed.
     */
    protected final byte[] buffer = new byte[23700];

    /**
     * packName packs four ASCII characters big-endian into one int.
     */
    private static final int idatTag = packName("IDAT");
    private static final int iendTag = packName("IEND");
    private static final int emptyIdHash = packName("");
    private static final int plteTag = packName("PLTE");
    private static final int emptyTag = packName("");
    private byte[] packedData;
    /**
     * 41 sprite-frame records filled by setFrame from the outfits table; the slot of the same
     * index in frameImages holds the image the record cuts cells from.
     */
    private byte[][] frameData = new byte[41][];
    private Object[] frameImages = new Object[41];
    /**
     * The tick drawFrame passes when the caller gives none.
     */
    private int defaultTick;

    /**
     * Raw font records from /fnt. Byte 0 is the kind: 1 for bitmap fonts drawn from sprite frames,
     * 0 for system fonts that buildFontCache creates.
     */
    private static byte[][] fontData = new byte[4][];
    private static Font[] fonts = new Font[4];
    /**
     * -1 while no code is being typed. '*' sets it to 0, each digit key then shifts in one hex
     * nibble, and '#' hands the value to handleCheatCode.
     */
    private int digitBuffer = -1;
    /**
     * One bit per game action pressed since the last clearPressed or clearReleased.
     */
    private long actionsPressed;
    /**
     * Releases are collected here and applied in clearReleased after the frame's logic, so a press
     * and release within one frame is still seen once as pressed.
     */
    private long pendingActionReleases;
    /**
     * Held key codes 0..63, one bit each; pressedNeg holds negative codes by their magnitude, so
     * key -6 is bit 6.
     */
    private long pressedPos;
    private long pressedNeg;
    private long pendingReleasePos;
    private long pendingReleaseNeg;
    private int lastKey;
    private long pressTime;
    private long releaseTime;
    int[] pressCounts = new int[6];
    int[] offsets = new int[6];
    int eventCount = 0;
    /**
     * One int array per database table, with rows laid end to end and dbWidths columns in each
     * row.
     */
    private static int[][] dbTables;
    private static int[] dbWidths;
    /**
     * Head of the actor list kept in ascending depth order; updating and drawing both walk it from
     * here.
     */
    private Actor headNode;
    /**
     * Cleared at the start of updateAll; if it becomes true while an actor updates, the pass stops
     * at that actor.
     */
    private boolean interrupted;
    protected Clock clock = new Clock(GameUtil.startTime());
    /**
     * 46 entries holding the tangent of 0..45 degrees in 16.16 fixed point; atanDegrees searches
     * it.
     */
    private static final int[] tanTable = {
        0, 1144, 2289, 3435, 4583, 5734, 6888, 8047, 9210, 10380,
        11556, 12739, 13930, 15130, 16340, 17560, 18792, 20036, 21294, 22566,
        23853, 25157, 26478, 27818, 29179, 30560, 31964, 33392, 34846, 36327,
        37837, 39378, 40951, 42560, 44205, 45889, 47615, 49385, 51202, 53070,
        54991, 56970, 59009, 61113, 63287, 65536
    };
    /**
     * Monitor the loader thread waits on in initLocale until confirmLocale picks a language.
     */
    private static final String lock = new String();
    private int languageCount;

    private String locale;

    private int selectedLanguage;

    private boolean waiting;

    /**
     * Seven text panels built in initItems; findItem picks one per game state through database
     * table 0.
     */
    private final Display2[] items = new Display2[7];

    private static final byte[] headerBytes = toBytes("");
    private static final byte[] footerBytes = toBytes("");
    private static final byte[] emptyBytes = toBytes("");
    private static final byte[] endChunkBytes = toBytes("IEND");
    private static final byte[] emptyBytes2 = toBytes("");

    /**
     * The static block writes the PLTE chunk type into the first four bytes.
     */
    private static final byte[] pngBuffer = new byte[782];

    private static int paletteIndex;
    int optionsCursor;
    int levelIndex;
    /**
     * Slot 0 runs the game loop, slot 1 the loader and slot 2 onLoaded; run finds its task by the
     * slot that holds the current thread.
     */
    private Thread[] threads = new Thread[3];
    private Image[] splashImages;
    private int splashIndex;
    private int splashStart;
    /**
     * Set by the loader once a locale is chosen. Until then onRender paints the language menu and
     * key presses go to handleMenuKey.
     */
    private volatile boolean ready;
    /**
     * Filled by readImages: [0] the image count, [1] the images read so far.
     */
    private int[] loadProgress = new int[2];
    /**
     * 0 before the first startApp, 1 while running, 2 while paused; isPaused tests for 2.
     */
    private volatile int appState = 0;
    boolean paused = false;
    boolean firstRun = true;
    private int retryCount = 0;
    /**
     * One flag per entry of optionIds, saved as one byte each by saveOptions.
     */
    private boolean[] flags;
    /**
     * Maps a menu position to an option id; initOptionIds builds it on first use.
     */
    private byte[] optionIds;
    final Main self = this;

    static final byte[] palette;

    static final byte[] glowB;
    static final byte[] shadowA;
    static final byte[] shadowB;
    static final byte[] noBytes4;
    static final byte[] flashEnd;
    /**
     * World units are four times screen pixels, so the 22-pixel cell is 88 units.
     */
    static final byte cellSize;
    static final short hundredUnits;
    static final short viewHeight;
    static final short viewWidth;
    static final short playHeight;
    static final short upStep;
    static final short halfHeight;
    static final short leftStep;
    /**
     * World units the camera, and the player's base forward step, advance each frame; 4 units is
     * one screen pixel, and 0 stops scrolling.
     */
    public byte scrollSpeed = 4;
    /**
     * World y at the view's reference line; a world y maps to the screen as -(y - cameraY) / 4
     * under the drawScene translation.
     */
    int cameraY;
    /**
     * Each pool is built once in initPools and reused round-robin through the index byte that
     * follows it.
     */
    Actor[] entityPool;
    byte entityPoolIndex;
    Actor[] bulletsB;
    byte bulletsB_index;
    Actor[] pickupspool;
    byte pickups_index;
    Vehicle[] craftPool;
    byte craftPoolIndex;
    Actor[] decoyspool;
    byte decoyspool_index;
    Actor[] carPool;
    Actor[] obstaclePool;
    byte obstaclePoolIndex;
    /**
     * Two lights of five shorts each: screen x, screen y, angle, speed and length.
     */
    short[][] lights;
    int lastHazardTime;
    int countB;
    static int[] spawnPoint;
    short objectiveBarWidth;
    short shieldBarWidth;
    short healthBarWidth;
    boolean hasObjectiveBar;
    byte shields;
    byte maxShields = 16;
    byte objective;
    byte objectiveMax;
    /**
     * Two marker slots that addMarker fills in turn.
     */
    int[][] markers;
    byte markerIndex;
    boolean effectsOn;
    static final short shotSpeed;
    byte aliveTargets;
    int aimStartTime;
    int lastShotTime;
    Actor aimedTarget;
    /**
     * One health byte per target tile, in the order the tiles appear in trackData; checkpoints
     * copy it.
     */
    byte[] targetHealth;
    short spawnInterval;
    static int[] pickupTiles;
    static byte[] groundTiles;
    static int[] groundColors;
    static int[] targetTiles;
    static int[] targetColors;
    private static byte[] sparkExtra;
    static final short negHalfHeight;
    static final short spawnOffset;
    /**
     * Tile codes, 11 per track row, each stored as the code minus 128.
     */
    byte[] trackData;
    /**
     * Track indices that receive the marked-cell overlay when their row is drawn.
     */
    int[] markedCells;
    int trackPos;
    /**
     * Row of the 330-pixel offscreen image where the newest track row was drawn; the image is used
     * as a ring.
     */
    int scrollOffset;
    int lastRow;
    byte level;
    /**
     * Track rows still to be drawn as noise before real tiles resume.
     */
    short fadeRows;
    byte targetSpawnIndex;
    Image[] thumbnails;
    private int highScore;
    private int score;
    int displayedScore = -1;
    /**
     * Seven zero-padded digits written by formatNumber and drawn without a String.
     */
    char[] scoreChars = new char[7];
    char[] highScoreChars = new char[7];
    private static final short laneWidth;
    private static final short gearRatio;
    protected static final short trackBase;
    static final byte[][] curveData;
    static final short playerStartY;
    byte steerDir;
    int lastPlayerShotTime;

    private boolean leftSide;
    int lastProximityTime;

    Actor currentNode;

    /**
     * Extra lives beyond the current one; drawLives shows two icon slots.
     */
    byte lives = 2;
    byte drawnLives = 0;
    byte shield;
    boolean invincible = false;
    byte gunLevel;
    /**
     * -1 normally; the time of a kind-0 pickup while the 500 ms gun burst after it runs.
     */
    int nextCheckTime;
    static final short baseSpeed;
    static final short tiltMax;
    static final short tiltMin;
    static final short tiltRest;
    Actor aiCar;
    int lastRetargetTime;
    short lastAiMove;
    short targetOffset;
    /**
     * Distance in world units that the AI car keeps ahead of the player; moveCar swings it between
     * tiltMin and tiltMax.
     */
    short tilt;
    short retargetInterval;
    int lastAiShotTime;
    boolean aiCanFire;
    boolean dragging = false;
    static final short carType;
    int lastSpawnTime;
    int spawnDelay = 3000;
    int proximityTime;
    static final short obstacleType;
    int lastUpdateTime;
    boolean obstacleDue;
    byte animPhase;
    byte obstacleCount;
    short spawnCooldown;
    private boolean warningPlayed;
    boolean reversed;
    short[][] gridData;
    short[][] particleTable;
    Vehicle currentObject;
    byte sectionCount;
    byte extraBlocks;
    byte blocksLeft;
    static final short giveUpDistance;
    boolean lifeLost = false;
    boolean[] levelUnlocked = new boolean[6];
    int lastLevelCheckTime;
    int flashStart;
    boolean ringWarning;
    boolean ringOnPlayer;
    int levelEndTime;
    boolean eventPending;
    boolean started;
    boolean finished;
    short trackOffset;
    short trackSpeed;
    short trackCurve;
    static int[] tableScores;
    static String[] tableScoreTexts;
    static String[] tableNames;
    char[] scoreTextBuffer = new char[7];
    int newEntryRow = -1;
    private static final String[] hintTexts;
    private int lastDigit;
    private int charIndex;
    private int lastKeyTime;
    String labelText = "";
    private int keyCode;
    private boolean fadeIn;
    private int blinkStart;
    private int lastPressTime;
    /**
     * Aliases buffer while a level is parsed; readOffset is the next byte to read.
     */
    byte[] levelBytes;
    int readOffset;
    byte savedBlocksRead;
    int savedCameraY;

    /**
     * Checkpoint values read by startLevel; restoreCheckpoint sets them back to these
     * start-of-level defaults.
     */
    byte savedLevel = 1;
    byte[] savedTargetHealth;
    byte savedObjective = 20;
    long savedPosition;
    boolean hasCheckpoint;
    private static final int[] arcColors;
    boolean hasTrack;
    String levelTitle;
    String goalText;

    public Image canvasImage;
    public Graphics canvasGraphics;
    Image logoImage;

    Image surfaceImage;
    int lastAuraTime;
    boolean flashActive;
    int startTick;
    boolean hudInitialized;

    private boolean showingVersion;
    int soundVolume;
    int shotsFired;
    int spawnBlock;
    int hitCount;
    int roundTime;

    public Main()
    {
        // Display and canvas must exist before anything else runs, because loadSplash ends by
        // handing the canvas to GameUtil.init.
        initDisplay();
        onFocus();
        // Fills dbTables, which findItem and the per-state lookups read.
        loadDatabase();
        reset();
        onLoad();
        loadSplash();
    }

    final void exit()
    {
        // destroyApp saves progress and stops audio before the platform is told the MIDlet is
        // gone.
        self().destroyApp(true);
        notifyDestroyed();
    }

    final void initDisplay()
    {
        Main main = self();
        display = Display.getDisplay(this);
        canvas = new GameCanvas(main);
    }

    final Main self()
    {
        return this;
    }

    public final void setGraphics(Graphics graphics)
    {
        this.graphics = graphics;
        resetClip();
    }

    public final void clearGraphics()
    {
        graphics = null;
    }

    final long currentClip()
    {
        // With only the base size pair stored, the full 240x320 screen is reported; otherwise the
        // top entry's translated x and y with its width and height.
        int top = clipStackTop;

        if(top < 6)
        {
            return packRect(0, 0, 240, 320);
        }
        else
        {
            return packRect(clipStack[top - 6], clipStack[top - 5], clipStack[top - 2], clipStack[top - 1]);
        }
    }

    final void applyClip(long clip)
    {
        applyClipAt(clip, 0, 0);
    }

    final void applyClipAt(long clip, int offsetX, int offsetY)
    {
        // Unpacks the 16-bit fields in the order packRect stores them: x, y, width and height from
        // the high bits down.
        int h = (int) clip & 0xffff;
        int w = (int) (clip >> 16) & 0xffff;
        // Subtracting the accumulated origin turns an absolute rectangle into one relative to the
        // current translation. Example: inside a clip pushed at (10, 20), a packed rectangle at
        // (30, 50) translates by a further (20, 30).
        int ty = ((int) (clip >> 32) & 0xffff) - originY;
        int tx = ((int) (clip >> 48) & 0xffff) - originX;

        // The offsets move only the translation; the origin records tx and ty, so nested
        // rectangles keep using absolute coordinates and a row offset does not leak into inner
        // clips.
        pushClip(tx + offsetX, ty + offsetY, w, h, tx, ty);
    }

    final void popClip()
    {
        // Skips the removed entry's width and height, then reads its recorded origin and
        // translation in reverse push order.
        clipStackTop -= 2;

        int prevY = clipStack[--clipStackTop];
        int prevX = clipStack[--clipStackTop];
        int ty = clipStack[--clipStackTop];
        int tx = clipStack[--clipStackTop];

        // Takes the size from the entry below, which is the base pair when this was the outermost
        // clip.
        int height = screenHeight = clipStack[clipStackTop - 1];
        int width = screenWidth = clipStack[clipStackTop - 2];

        // Undoes exactly the translate of pushClip, and resets the clip to the outer area's full
        // size rather than to any narrower clip a caller had set.
        graphics.translate(-tx, -ty);
        graphics.setClip(0, 0, width, height);
        originX -= prevX;
        originY -= prevY;
    }

    final void fillBackground(int color)
    {
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Places the reference point inside the current clip area according to align (right edge,
     * centre or bottom), then passes the same align as the anchor so drawTextRun offsets the text
     * by its own width or height. Returns the drawn width, 0 for null.
     */
    final int drawText(int fontId, String str, int align)
    {
        if(str == null)
        {
            return 0;
        }
        else
        {
            int x = 0;
            int y = 0;
            Main main = self();

            if((align & Graphics.RIGHT) != 0)
            {
                x += screenWidth;
            }
            else if((align & Graphics.HCENTER) != 0)
            {
                x += screenWidth / 2;
            }

            if((align & Graphics.BOTTOM) != 0)
            {
                y += screenHeight;
            }
            else if((align & Graphics.VCENTER) != 0)
            {
                y += screenHeight / 2;
            }
            else if((align & Graphics.BASELINE) != 0)
            {
                // For BASELINE the point moves down by the font's glyph height, which drawTextRun
                // lifts again using the font's own baseline data.
                y += main.glyphHeight(fontId);
            }

            return main.drawText(fontId, str, x, y, align);
        }
    }

    /**
     * setClip replaces the outer clip instead of intersecting with it. Every push must be matched
     * by one popClip, in reverse order.
     */
    private final void pushClip(int x, int y, int width, int height, int ox, int oy)
    {
        clipStack[clipStackTop++] = x;
        clipStack[clipStackTop++] = y;
        clipStack[clipStackTop++] = ox;
        clipStack[clipStackTop++] = oy;
        clipStack[clipStackTop++] = width;
        this.screenWidth = width;
        clipStack[clipStackTop++] = height;
        this.screenHeight = height;

        graphics.translate(x, y);
        graphics.setClip(0, 0, width, height);
        originX += ox;
        originY += oy;
    }

    // Packs x, y, width and height into 16-bit fields of one long
    static final long packRect(int x, int y, int w, int h)
    {
        return (long) x << 48 | (long) y << 32 | w << 16 | h;
    }

    static final int unpackX(long packed)
    {
        return (int) (packed >> 48) & 0xffff;
    }

    static final int unpackY(long packed)
    {
        return (int) (packed >> 32) & 0xffff;
    }

    static final int unpackWidth(long packed)
    {
        return (int) (packed >> 16) & 0xffff;
    }

    static final int unpackHeight(long packed)
    {
        return (int) packed & 0xffff;
    }

    /**
     * Empties the stack down to the base size pair and zeroes the origin; called whenever a new
     * Graphics arrives, since its translation starts at zero.
     */
    private final void resetClip()
    {
        clipStackTop = 0;
        originX = 0;
        originY = 0;
        clipStack[clipStackTop++] = 240;
        screenWidth = 240;
        clipStack[clipStackTop++] = 320;
        screenHeight = 320;
    }

    public final void loadAudio()
    {
        try
        {
            // A missing resource returns before dataLoaded is set, so updateTrack keeps treating
            // audio as unready.
            InputStream resourceAsStream = getClass().getResourceAsStream("/audio");

            if(resourceAsStream == null)
            {
                return;
            }

            DataInputStream stream = new DataInputStream(resourceAsStream);
            // Three header bytes are skipped, then a one-byte track count; each track starts with
            // a present flag.
            stream.skipBytes(3);
            int trackCount = stream.readUnsignedByte();


            for(int i = 0; i < trackCount; i++)
            {
                if(stream.readBoolean())
                {
                    boolean looping = stream.readBoolean();
                    int effectBit = stream.readUnsignedByte();
                    // The looping flag becomes bit 1 and the effect byte is ORed in whole, so
                    // isSoundEffect sees only its bit 0.
                    trackFlags[i] = (byte) (effectBit | (looping ? 2 : 0));
                    byte sharedIndex = stream.readByte();

                    // -1 means inline MIDI data follows, otherwise the index of a shared track
                    if(sharedIndex == -1)
                    {
                        int dataLength = stream.readUnsignedShort();

                        // A Player built by an earlier call is kept and its bytes are skipped, so
                        // calling loadAudio again does not rebuild tracks.
                        if(trackPlayers[i] == null)
                        {
                            trackPlayers[i] = loadTrack(i, stream, dataLength);
                        }
                        else
                        {
                            stream.skipBytes(dataLength);
                        }
                    }
                    else
                    {
                        // Reuses the Player of another index, which lets playTrack tell that two
                        // effects share one Player.
                        trackPlayers[i] = trackPlayers[sharedIndex];
                    }
                }
            }

            stream.close();
        }
        catch(Throwable _ex)
        {
            ;
        }

        dataLoaded = true;
    }

    public final void switchTrack()
    {
        // Suspends audio. The current track is stopped, a looping one is queued in pendingTrack to
        // restart on updateTrack, and idle is set. With no data loaded and no track, only idle is
        // set.
        if(!dataLoaded && currentTrack == -1)
        {
            idle = true;
            return;
        }

        int track = currentTrack;
        Object cached = currentPlayer;
        stopTrack();
        // onTrackLoaded is an empty hook here.
        onTrackLoaded(track, cached);

        if(track != -1 && isTrackLooping(track))
        {
            pendingTrack = track;
        }

        idle = true;
    }

    public final void updateTrack()
    {
        // Leaves the idle state. If idle was already clear, switchTrack runs first so the running
        // track is stopped and requeued; idle must be false before playTrack, or the track would
        // only be queued again.
        if(!dataLoaded)
        {
            idle = false;
            return;
        }

        if(!idle)
        {
            switchTrack();
        }

        onUpdate();
        idle = false;

        if(pendingTrack != -1)
        {
            playTrack(pendingTrack);
        }

        pendingTrack = -1;
    }

    public final void resumeTrack()
    {
        // Re-checks the current track after an enable flag changes or the audio device returns.
        if(currentTrack == -1)
        {
            return;
        }

        // An allowed looping track is restarted from the beginning; an allowed one-shot track is
        // left alone.
        if(canPlayTrack(currentTrack))
        {
            if(isTrackLooping(currentTrack))
            {
                int track = currentTrack;
                stopTrack();
                playTrack(track);
            }
        }
        else if(currentPlayer != null)
        {
            // A disallowed track's Player is stopped, but currentTrack stays set so a later enable
            // can start it again.
            stopPlayer(currentPlayer);
            removePlayerListener(currentPlayer);
            currentPlayer = null;
        }
    }

    public final void stopTrack()
    {
        if(currentPlayer != null)
        {
            stopPlayer(currentPlayer);
            removePlayerListener(currentPlayer);
            currentPlayer = null;
        }

        // Clearing pendingTrack here means a stopped looping track is not restarted by the next
        // updateTrack.
        pendingTrack = -1;
        currentTrack = -1;
    }

    public final void playTrack(int track)
    {
        // Tracks whose data failed to load have no Player and are ignored.
        if(getTrackObject(track) == null)
        {
            return;
        }

        if(isSoundEffect(track))
        {
            // A sound effect that is already playing is not restarted.
            if(isTrackCurrent(track))
            {
                return;
            }

            // If the current effect is still playing on the same shared Player, only the label
            // moves to the new index and the sound carries on.
            if(currentTrack != -1 && trackPlayers[track] == trackPlayers[currentTrack] && isTrackCurrent(currentTrack) && isSoundEffect(currentTrack))
            {
                currentTrack = track;
                return;
            }
        }

        stopTrack();

        // While idle nothing starts; a looping track is only remembered for updateTrack.
        if(idle)
        {
            if(isTrackLooping(track))
            {
                pendingTrack = track;
            }

            return;
        }

        // Recorded before the enable check, so a disabled track can still be started later by
        // resumeTrack.
        currentTrack = track;

        if(!canPlayTrack(track))
        {
            return;
        }

        currentPlayer = startTrack(track);
    }

    private final boolean isTrackCurrent(int track)
    {
        // Looping tracks count as current whenever a Player is held; one-shot tracks only while
        // the Player is in the STARTED state.
        if(currentTrack == track && currentPlayer != null)
        {
            if(isTrackLooping(track))
            {
                return true;
            }

            if(isPlayerStarted(currentPlayer))
            {
                return true;
            }
        }

        return false;
    }

    final Object getTrackObject(int track)
    {
        return trackPlayers[track];
    }

    final boolean isSoundEffect(int track)
    {
        return (trackFlags[track] & 1) == 1;
    }

    final boolean isTrackLooping(int track)
    {
        return (trackFlags[track] & 2) != 0;
    }

    boolean canPlayTrack(int track)
    {
        // mode must be positive before either flag is consulted; effects follow soundEnabled and
        // music follows musicEnabled.
        if(!isAudioAvailable())
        {
            return false;
        }
        else if(isSoundEffect(track))
        {
            return soundEnabled;
        }
        else
        {
            return musicEnabled;
        }
    }

    final void setSoundEnabled(boolean enabled)
    {
        // Only a real change re-evaluates the current track, so repeated calls with the same value
        // cost nothing.
        if(enabled != soundEnabled)
        {
            soundEnabled = enabled;
            resumeTrack();
        }
    }

    final void setMusicEnabled(boolean enabled)
    {
        if(enabled != musicEnabled)
        {
            musicEnabled = enabled;
            resumeTrack();
        }
    }

    final boolean isAudioAvailable()
    {
        return mode > 0;
    }

    public final void initAudio()
    {
        loadAudio();
    }

    public final Object loadTrack(int track, DataInputStream stream, int size)
    {
        try
        {
            // Reads exactly size bytes, which leaves the stream at the next track record. Any
            // failure returns null and the track stays silent.
            byte[] data = new byte[size];
            readBytes(stream, data, 0, size);
            Player player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            // The loop count is set before realize; -1 makes looping tracks repeat until stopped.
            realizePlayer(player, isTrackLooping(track));
            return player;
        }
        catch(Throwable err)
        {
            return null;
        }
    }

    public final Object startTrack(int track)
    {
        // prefetchTrack also registers this object as listener; a Player whose start failed is
        // still returned and stored.
        Player player = prefetchTrack(track);

        if(player != null)
        {
            try
            {
                player.start();
            }
            catch(Throwable err)
            {
                ;
            }
        }

        return player;
    }

    public final void stopPlayer(Object o)
    {
        Player player = (Player) o;

        try
        {
            // deallocate releases the prefetched resources, so the next startTrack prefetches
            // again.
            player.stop();
            player.deallocate();
        }
        catch(Throwable err)
        {
            ;
        }
    }

    public final void removePlayerListener(Object o)
    {
        ((Player) o).removePlayerListener(this);
    }

    public final void onTrackLoaded(int track, Object obj)
    {
    }

    public final void onUpdate()
    {
    }

    public final boolean isPlayerStarted(Object o)
    {
        return ((Player) o).getState() == Player.STARTED;
    }

    public final void playerUpdate(Player player, String event, Object data)
    {
        // When the device returns after an interruption, resumeTrack restarts a looping current
        // track; deviceUnavailable needs no action.
        if("deviceAvailable".equals(event))
        {
            resumeTrack();
        }
        else if("deviceUnavailable".equals(event))
        {
        }
    }

    private final Player prefetchTrack(int track)
    {
        Player player = null;

        try
        {
            player = (Player) getTrackObject(track);
            player.prefetch();
            player.addPlayerListener(this);
        }
        catch(Throwable err)
        {
            ;
        }

        return player;
    }

    private final void realizePlayer(Player player, boolean looping)
    {
        player.setLoopCount(looping ? -1 : 1);

        try
        {
            player.realize();

        }
        catch(Throwable err)
        {
            ;
        }
    }

    final String getString(int i)
    {
        return labels[i];
    }

    final String getSecondaryString(int i)
    {
        // The second block of labels, starting at id 17.
        return labels[17 + i];
    }

    final void loadStringTable(int[] table)
    {
        // The table path is '/' followed by the locale code, for example "/en", so initLocale must
        // have finished first.
        stringTablePath = new StringBuffer().append('/').append(getLocale()).toString();
        readStringTable(table);
    }

    private final void readStringTable(int[] table)
    {

        try
        {
            // The format is three header bytes and a two-byte entry count, then per entry an id, a
            // length and a modified-UTF-8 string. readUTF reads its own length prefix, so the
            // stored length only advances pos. Only IOException is caught here.
            int pos = 0;
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(stringTablePath));
            stream.readUnsignedByte();
            stream.readUnsignedByte();
            stream.readUnsignedByte();
            pos += 3;
            int count = stream.readUnsignedShort();
            pos += 2;

            for(int index = 0; index < count; index++)
            {
                int id = stream.readUnsignedShort();
                pos += 2;
                int entryLength = stream.readUnsignedShort();
                pos += 2;
                labels[id] = stream.readUTF();
                pos += entryLength;
            }

            stream.close();
        }
        catch(IOException err)
        {
            ;
        }
    }

    final int wrapText(char[] chars, int length, int maxWidth, short[] starts, int fontKind, int linesPerPage, boolean skipPipes)
    {
        // Fills starts with the first index of each line and returns the line count; starts must
        // have room for every line. Each line begins one past the break returned, so the space,
        // hyphen or '|' at a break belongs to neither line.
        int count = 0;
        int next;

        for(int start = 0; start < length; start = next + 1)
        {
            starts[count++] = (short) start;
            next = findLineBreak(chars, length, start, maxWidth, fontKind);

            // At the top of a page, skip over leading line-break markers
            if(skipPipes && count % linesPerPage == 1)
            {
                // The markers skipped here fall inside the range of the line already recorded, so
                // a page does not open with empty lines.
                for(; next == start && start < length && chars[start] == '|'; start++, next = findLineBreak(chars, length, start, maxWidth, fontKind))
                {
                }
            }
        }

        return count;
    }

    final int findLineBreak(char[] chars, int length, int start, int maxWidth, int fontKind)
    {
        // Returns where the line from start ends, or length if the rest fits. Width grows with
        // each counted character; once it reaches maxWidth the last break point is used, or p - 1
        // (never before start) when none was found.
        int breakAt = -1;
        int width = 0;
        int dashWidth = charWidth(fontKind, '-');

        for(int p = start; p < length; p++)
        {
            char ch = chars[p];

            // A '\247' at the very start of a line is skipped without adding width.
            if(p > start || ch != '\247')
            {
                // '|' always forces a break at its position.
                if(ch == '|')
                {
                    return p;
                }

                // '_' is a break point of zero width, accepted only while a dash would still fit
                // on the line.
                if(ch == '_')
                {
                    if(width + dashWidth <= maxWidth)
                    {
                        breakAt = p;
                    }
                }
                else
                {
                    if(ch == ' ' || ch == '-')
                    {
                        if(p < length - 1)
                        {
                            char next = chars[p + 1];

                            // A space or hyphen before a digit is a break only when the previous
                            // character is not a digit, so a number such as "5 000" stays on one
                            // line.
                            if(Character.isDigit(next))
                            {
                                if(p > 0 && !Character.isDigit(chars[p - 1]))
                                {
                                    breakAt = p;
                                }
                            }
                            else if(next != ':' && next != '?' && next != '!')
                            {
                                breakAt = p;
                            }
                        }
                        else
                        {
                            // A space or hyphen as the final character is always a break point.
                            breakAt = p;
                        }
                    }

                    width += charWidth(fontKind, ch);
                }

                // Width is checked after adding the current character, so the line is cut at the
                // first character that reaches the limit.
                if(width >= maxWidth)
                {
                    if(breakAt < start)
                    {
                        return max(p - 1, start);
                    }

                    return breakAt;
                }
            }
        }

        return length;
    }

    static final int absValue(int value)
    {
        return value < 0 ? -value : value;
    }

    static final int max(int first, int second)
    {
        return first > second ? first : second;
    }

    static final int min(int first, int second)
    {
        return first < second ? first : second;
    }

    static final int clamp(int value, int lo, int hi)
    {
        if(value < lo)
        {
            return lo;
        }
        else if(value > hi)
        {
            return hi;
        }
        else
        {
            return value;
        }
    }

    // Integer square root, one result bit per iteration
    static final int isqrt(int value)
    {
        int rem = 0;
        int root = 0;
        int tmp = 0;

        // Brings in two bits of value per step from the top, so 16 steps cover all 32 bits and the
        // result is the floor of the root of value read as unsigned. isqrt(10) = 3, isqrt(16) = 4.
        for(int bit = 0; bit < 16; bit++)
        {
            root <<= 1;
            rem = (rem << 2) + (value >>> 30);
            value <<= 2;
            int trial = (root << 1) + 1;

            if(trial <= rem)
            {
                rem -= trial;
                root++;
            }
        }

        return root;
    }

    static final int cosScaled(int angle, int scale)
    {
        // cos(a) = sin(a + 90), so all trigonometry goes through the one table.
        return sinScaled(angle + 90, scale);
    }

    // sinTable holds 16.16 fixed-point values; other quadrants are mirrored
    static final int sinScaled(int angle, int scale)
    {
        // Java's % keeps the sign, so a negative angle is moved up by 360. Example: 210 with scale
        // 100 falls in quadrant 2, giving -sinTable[30] = -32768, and -32768 * 100 >> 16 = -50.
        int deg = angle % 360;
        long v = 0L;

        if(deg < 0)
        {
            deg = 360 + deg;
        }

        switch(deg / 90)
        {
            case 0:
                v = (long) sinTable[deg];
                break;

            case 1:
                v = (long) sinTable[180 - deg];
                break;

            case 2:
                v = (long) (-1 * sinTable[deg - 180]);
                break;

            case 3:
                v = (long) (-1 * sinTable[360 - deg]);
                break;
        }

        // The product is formed in long so large scales do not overflow before the 16-bit shift.
        return (int) (v * (long) scale >> 16);
    }

    static boolean chance(int n)
    {
        // True about one time in n.
        return randomMod(n) == 0;
    }

    static final int randomMod(int value)
    {
        // Draws from Clock's random source and folds it into 0..value-1.
        return absValue(Clock.nextInt()) % value;
    }

    static final int degreesToFixed(int degrees)
    {
        return (degrees * 65536) / 22;
    }

    static final int formatNumber(char[] chars, int value)
    {
        // Fills every slot, least significant digit last, with leading zeros. 305 into seven chars
        // gives "0000305" and returns 3; 0 returns 1; digits beyond the slots are dropped.
        int digits = 0;

        for(int pos = chars.length - 1; pos >= 0; pos--)
        {
            if(value > 0)
            {
                digits++;
            }

            chars[pos] = (char) (48 + value % 10);
            value /= 10;
        }

        return max(1, digits);
    }

    static final byte[] toBytes(String str)
    {
        // Keeps only the low 8 bits of each char.
        byte[] bytes = new byte[str.length()];

        for(int i = 0; i < str.length(); i++)
        {
            bytes[i] = (byte) (255 & str.charAt(i));
        }

        return bytes;
    }

    /**
     * Fills the shared constants. Sizes are derived from screen pixels through scaleUp, so they
     * are in world units, four per pixel.
     */
    static
    {
        // Chunk type "PLTE"
        pngBuffer[0] = 80;
        pngBuffer[1] = 76;
        pngBuffer[2] = 84;
        pngBuffer[3] = 69;
        paletteIndex = 1;
        palette = new byte[]{-1, 0, 0};
        // Colour pairs {r, g, b}: start colour and the share added at the beginning (each sum <= 255).
        glowB = new byte[]{0, (byte) 220, 0};
        shadowA = new byte[]{96, 96, 96};
        shadowB = new byte[]{(byte) 159, (byte) 159, (byte) 159};
        noBytes4 = new byte[]{64, 64, 0};
        flashEnd = new byte[]{(byte) 191, (byte) 191, 64};
        // cellSize is 88, hundredUnits 8800, viewHeight 1176, viewWidth 960, playHeight 955 (1176
        // * 13 / 16 rounded down), upStep 221, and halfHeight and leftStep both 588.
        cellSize = (byte) scaleUp(22);
        hundredUnits = (short) (100 * cellSize);
        viewHeight = (short) scaleUp(294);
        viewWidth = (short) scaleUp(240);
        playHeight = (short) (viewHeight * 13 / 16);
        upStep = (short) (viewHeight - playHeight);
        halfHeight = (short) (viewHeight / 2);
        leftStep = (short) (viewHeight - halfHeight);
        // shotSpeed is 960 / 40 = 24 world units.
        shotSpeed = (short) (viewWidth / 40);
        groundTiles = new byte[]{95, 96, 97, 98, 99};
        groundColors = new int[]{0x333344, 0x3C3C50, 0x45455C, 0x2A2A38, 0x222230};
        targetTiles = new int[]{92, 93, 94};
        targetColors = new int[]{6710886, 7829367, 8947848};
        pickupTiles = new int[]{153, 157};
        sparkExtra = new byte[]{17, 17, 17};
        negHalfHeight = (short) -halfHeight;
        spawnOffset = (short) scaleUp(249);
        // laneWidth and gearRatio come to 48 and trackBase to 96; steerCar and the shot spawns use
        // them as per-frame steps and speed boosts.
        laneWidth = (short) (viewWidth / 20);
        gearRatio = (short) (viewWidth / 20);
        trackBase = (short) (viewWidth / 10);
        curveData = new byte[][]{{1, 0, 1, 2}, {3, 4, 3, 2}};
        // playerStartY is 235, baseSpeed 360, and tiltMax, tiltMin and tiltRest come to 477, 358
        // and 238.
        playerStartY = (short) (viewHeight / 5);
        baseSpeed = (short) (viewWidth * 3 / 8);
        tiltMax = (short) (playHeight * 8 / 16);
        tiltMin = (short) (playHeight * 6 / 16);
        tiltRest = (short) (playHeight * 4 / 16);
        // carType comes to 29, obstacleType to 32 and giveUpDistance to 1176, one view height.
        carType = (short) (viewHeight / 40);
        obstacleType = (short) (viewWidth / 30);
        giveUpDistance = (short) (viewHeight * 1 / 1);
        // Default score table, highest first; each text is the seven-digit form formatNumber
        // produces, which readState rebuilds the same way.
        tableScores = new int[]{50000, 40000, 30000, 25000, 20000, 15000, 10000, 7500, 5000, 2500, 1000};
        tableScoreTexts = new String[]{"0050000", "0040000", "0030000", "0025000", "0020000", "0015000", "0010000", "0007500",
                "0005000", "0002500", "0001000"};
        tableNames = new String[]{"Ace", "Wingman", "Pilot", "Mace Windu", "Count Dooku", "Cadet", "Shaak Ti",
                "Depa B.", "Adi Gallia", "Rookie", "Mace Windu"};
        // Multi-tap letters for digit keys 0..9, each list ending with the digit itself;
        // handleKeyInput cycles through them.
        hintTexts = new String[]{"0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
        arcColors = new int[]{30583, 43690, 65535};
    }

    /** Replaces each "$" followed by the hex digit of {@code index} with {@code value}. */
    static final void replacePlaceholder(StringBuffer buffer, int index, String value) {
        // Example: "Level $0" with index 0 and value "3" becomes "Level 3"; index 11 matches "$B".
        for (int pos = 0; pos < buffer.length() - 1; pos++) {
            if (buffer.charAt(pos) == '$') {
                char digit = buffer.charAt(pos + 1);
                if (digit >= '0' && digit <= '9' && digit == 48 + index
                        || digit >= 'A' && digit <= 'F' && digit == 65 + index - 10) {
                    buffer.delete(pos, pos + 2);
                    buffer.insert(pos, value);
                    // With the loop's pos++, skips the inserted text, so a '$' inside value is never
                    // substituted and the next character is still checked.
                    pos += value.length() - 1;
                }
            }
        }
    }

    /** Returns the token at {@code index} of {@code s} split by {@code separator}, or null. */
    static final String token(String s, int index, char separator) {
        // Example: token("a,b,c", 1, ',') returns "b", an empty field returns "", and an index
        // past the last field returns null.
        int length = s.length();
        int end;
        for (int start = 0; start < length; start = end + 1) {
            end = s.indexOf(separator, start);
            if (end == -1) {
                end = length;
            }
            if (index == 0) {
                return s.substring(start, end);
            }
            index--;
        }
        return null;
    }

    static final int oscillate(int time, int period, int amplitude) {
        // Maps the time within one period to 0..179 degrees and rises smoothly from 0 to
        // amplitude. With period 1000 and amplitude 100, time 250 gives sin 45 * 50 = 35 and time
        // 750 gives 100 - 35 = 65.
        int angle = 180 * (time % period) / period;
        if (angle < 90) {
            return sinScaled(angle, amplitude / 2);
        }
        return amplitude - sinScaled(angle, amplitude / 2);
    }

    /**
     * Decodes the direction bits; bits combine, so 6 gives (1, 1), and opposite bits cancel to 0.
     */
    static final int dirX(int dir) { return ((dir & 2) == 0 ? 0 : 1) + ((dir & 8) == 0 ? 0 : -1); }
    static final int dirY(int dir) { return ((dir & 4) == 0 ? 0 : 1) + ((dir & 1) == 0 ? 0 : -1); }

    // A packed value keeps one int in the high and one in the low 32 bits.
    static long pack(int hi, int lo) { return (long) hi << 32 | (long) lo & 0xFFFFFFFFL; }
    static int high(long v) { return (int) (v >> 32); }
    static int low(long v) { return (int) (v & 0xFFFFFFFFL); }
    /**
     * The halves add separately; an overflow in the low half does not carry into the high half.
     */
    static long addPacked(long v, long v1) { return pack(high(v) + high(v1), low(v) + low(v1)); }
    static long subtractPacked(long v, long v1) { return pack(high(v) - high(v1), low(v) - low(v1)); }
    static final boolean withinRange(long v, long v1, int range) { return withinRadius(high(v), low(v), high(v1), low(v1), range); }

    /**
     * Returns 0..359 degrees with positive y at 90, the convention of sinScaled and movePoint.
     * Each octant divides the smaller magnitude by the larger so the tangent table only needs
     * 0..45 degrees. The zero vector gives 270.
     */
    static final int angleOf(long vec) {
        int theta;
        int x = high(vec);
        int y = low(vec);
        if (x == 0)
        {
            theta = (y > 0) ? 90 : 270;
        } else if (y == 0)
        {
            theta = (x > 0) ? 0 : 180;
        } else
        {
            int absX = absValue(x);
            int absY = absValue(y);
            if (x > 0)
            {
                if (y > 0)
                {
                    // Example: (100, 100) goes to 90 - atanDegrees(4096) = 45; (-100, 50) takes
                    // the branch below with atanDegrees(2048) = 26, giving 154.
                    theta = (absX > absY) ? atanDegrees(ratio(absY, absX)) : 90 - atanDegrees(ratio(absX, absY));
                } else
                {
                    theta = (absX > absY) ? 360 - atanDegrees(ratio(absY, absX)) : 270 + atanDegrees(ratio(absX, absY));
                }
            } else
            {
                if (y > 0)
                {
                    theta = (absX > absY) ? 180 - atanDegrees(ratio(absY, absX)) : 90 + atanDegrees(ratio(absX, absY));
                } else
                {
                    theta = (absX > absY) ? 180 + atanDegrees(ratio(absY, absX)) : 270 - atanDegrees(ratio(absX, absY));
                }
            }
        }
        return theta;
    }

    final Image readImage(DataInputStream inputstream) throws IOException{
        // The image bytes pass through the shared buffer, which is free again once createImage has
        // returned.
        int length = inputstream.readUnsignedShort();
        self().readBytes(inputstream, buffer, 0, length);
        return createImageFromBytes(buffer, length);
    }

    private static final int packName(String s) {
        // Each character fills one byte from the right, so a name longer than four characters
        // keeps only its last four.
        int value = 0;
        for (int i = 0; i < s.length(); ++i)
            value = value << 8 | (s.charAt(i));
        return value;
    }
    
    final int readBytes(DataInputStream in, byte[] buffer, int offset, int numBytes) throws IOException {
        // readFully throws EOFException when fewer bytes remain, so callers never see a short
        // read.
        in.readFully(buffer, offset, numBytes);
        return numBytes;
    }

    /**
     * One read call fills buffer from index 0; returns the count it reported, or 0 when the read
     * throws IOException.
     */
    final int loadResource(String id) {
        int size = 0;
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(id));
            size = in.read(buffer);
            in.close();
        } catch (IOException e) {
        }
        return size;
    }

    final int loadSection(String filename, int index) {
        return loadSectionAt(filename, index, false);
    }

    /**
     * The file is a run of sections, each an unsigned-short length followed by its bytes. Sections
     * before index are skipped and the chosen one is read to buffer at offset 0. Example for index
     * 2: read length 0, skip; read length 1, skip; read length 2, read.
     */
    final int loadSectionAt(String filename, int index, boolean doSkip) {
        int size = 0;
        DataInputStream in = null;
        try {
            in = new DataInputStream(getClass().getResourceAsStream(filename));
            if (doSkip) {
                in.skipBytes(3); 
            }
            int sectionLength = in.readUnsignedShort();
            size = sectionLength;
            // A zero length ends the search; running past the end throws EOFException, which is
            // caught and leaves the last length read as the result.
            for (int i = 0; sectionLength > 0; ++i) {
                if (i == index) {
                    in.readFully(buffer, 0, sectionLength);
                    break;
                } else {
                    in.skipBytes(sectionLength);
                    sectionLength = in.readUnsignedShort();
                    size = sectionLength;
                }
            }
            in.close();
        } catch (IOException e) {
        }
        return size;
    }
    

    /**
     * Reads a table file: three header bytes, a sprite-spec block, an image block, then frame
     * entries handed to setFrame; output, when given, receives load progress.
     */
    final void loadTable(String fname, int[] output) {
        DataInputStream stream;
        try {
            stream = new DataInputStream(getClass().getResourceAsStream(fname));
            readTable(stream, output);
            stream.close();
        } catch(IOException ioE) {}
    }

    private final void readTable(DataInputStream stream, int[] output) throws IOException{
        stream.readUnsignedByte();
        stream.readUnsignedByte();
        stream.readUnsignedByte();

        // The spec block must be consumed to reach the images, but readImages never looks at its
        // contents.
        byte[][] spriteSpecs = readSpriteData(stream);

        Object[] images = readImages(stream, spriteSpecs, output);

        int count = stream.readUnsignedShort();
        for (int i = 0; i < count; ++i) {
            readFrameEntry(stream, images);
        }
    }


    private final void readFrameEntry(DataInputStream stream, Object data[]) throws IOException{
        // Each entry holds a frame index, a record length, the record bytes, one skipped byte and
        // the index of the image the frame uses.
        int index = stream.readUnsignedShort();
        int length = stream.readUnsignedShort();
        byte[] cmds = new byte[length];
        readBytes(stream, cmds, 0, length);

        stream.readUnsignedByte();
        int imageIndex = stream.readUnsignedShort();
        self().setFrame(index, data[imageIndex], cmds);
    }

    private byte[][] readSpriteData(DataInputStream stream) throws IOException{
        int count = stream.readUnsignedShort();
        byte[][] spriteData = new byte[count][];
        for (int i = 0; i < count; i++) {
            int num = stream.readUnsignedShort();
            // Each spec holds count * 3 bytes.
            byte[] arr = new byte[num * 3];
            readBytes(stream, arr, 0, num * 3);
            spriteData[i] = arr;
        }
        return spriteData;
    }

    private Object[] readImages(DataInputStream stream, byte[][] imageIds, int[] output) throws IOException{
        int count = stream.readUnsignedShort();
        if (output != null) {
            output[0] = count;
            output[1] = 0;
        }
        Object[] images = new Object[count];
        // Each image is preceded by two bytes that are skipped, then a length-prefixed image read
        // through readImage.
        for (int i = 0; i < images.length; ++i) {
            stream.readUnsignedByte();
            Image image = null;
            if (image == null) {
                stream.readUnsignedByte();
                image = readImage(stream);
            }
            images[i] = image;
            if (output != null) {
                output[1]++;
            }
        }
        packedData = null;
        return images;
    }

    static final int imageWidth(Object image) { return ((Image)image).getWidth(); }
    static final int imageHeight(Object image) { return ((Image)image).getHeight(); }

    public final void paintRegion(Graphics g, int index, int x, int y, int width, int height, int tick) {
    }

    final void loadOutfits(int[] outfits) {
        loadTable("outfits", outfits);
    }

    final void setFrame(int index, Object images, byte[] data) {
        // Byte 6 of the record is overwritten with the computed slot count, so every record needs
        // at least seven bytes.
        data[6] = (byte)frameSlotCount(data, images);
        frameData[index] = data;
        frameImages[index] = images;
    }

    final void drawFrame(Graphics g, int frameId, int x, int y) {
        drawFrameAligned(g, frameId, x, y, defaultTick);
    }

    final void drawFrameAligned(Graphics g, int frameId, int x, int y, int tick) {
        paintFrame(g, frameId, frameData[frameId], frameImages[frameId], x, y, tick);
    }

    final void drawFrameAnchored(Graphics g, int frameId, int x, int y, int width, int height, int tick) {
        byte anchor = frameData[frameId][0];
        if ((anchor & Graphics.RIGHT) > 0) {
            x += width;
        } else if ((anchor & Graphics.HCENTER) > 0){
            x += width / 2;
        }
        if ((anchor & Graphics.BOTTOM) > 0) {
            y += height;
        } else if ((anchor & Graphics.VCENTER) > 0){
            y += height / 2;
        }
        paintFrame(g, frameId, frameData[frameId], frameImages[frameId], x, y, tick);
    }

    /**
     * Record layout: [0] anchor, [1] rate, [2] and [3] x and y offsets, [4] and [5] cell width and
     * height, [6] slot count. Longer records add four bytes per slot: cell index, transform, dx
     * and dy.
     */
    private final void paintFrame(Graphics g, int index, byte[] frameData, Object images, int x, int y, int tick) {
        int imageRegionID = 0;
        x += frameData[2];
        y += frameData[3];
        int width = ((int)frameData[4]) & 255;
        int height = ((int)frameData[5]) & 255;
        byte anchor = frameData[0];
        int rate = ((int)frameData[6]) & 255;
        int animRate = frameData[1];

        if ((animRate & 128) != 0 ) {
            animRate = (animRate & 127) * 10;
        } else {
            animRate = (int)frameData[1] & 127;
        }

        if (animRate > 0) {
            // The tick is a time or an index. A rate byte with the high bit set
            // is scaled by 10, e.g. 0x83 -> 30, so tick 95 with 4 slots gives 95 / 30 % 4 = 3.
            imageRegionID = tick / animRate % rate;
        } else {
            imageRegionID = 0;
        }
        byte flags = 0;
        // With a slot table, the chosen slot supplies the transform, an extra offset and the
        // actual cell index.
        if(frameData.length != 7) {
            int offset = 7 + imageRegionID * 4;
            flags = frameData[1 + offset];
            x += frameData[2 + offset];
            y += frameData[3 + offset];
            imageRegionID = frameData[0 + offset];
        }
        // Width 0 draws the whole image with the record's anchor and the slot's transform.
        if(width == 0) {
            Object image = selectFrame(images, imageRegionID);
            drawImageRegion(g, image, x, y, anchor, flags);
        } else {
            // The anchor shifts the origin by the full or half size.
            if ((anchor & Graphics.RIGHT) > 0) {
                x -= width;
            } else if ((anchor & Graphics.HCENTER) > 0) {
                x -= width / 2;
            }

            if ((anchor & Graphics.BOTTOM) > 0) {
                y -= height;
            } else if ((anchor & Graphics.VCENTER) > 0) {
                y -= height / 2;
            }

            // An odd transform value swaps cell width and height before the cell is cut; the
            // anchor shift above has already used the unswapped size.
            if (flags % 2 == 1) {
                int swap = width;
                width = height;
                height = swap;
            }
            Object image = selectFrame(images, 0);
            // Without an image the region is handed to paintRegion, an empty hook here.
            if(image == null) {
                paintRegion(g, index, x, y, width, height, tick);
            } else {
                drawFrame(g, x, y, width, height, image, imageRegionID, flags);
            } 
        } 
    }

    final int frameSlots(int frameId) { 
        return (int)frameData[frameId][6] & 255;    }

    final int frameWidth(int frameId) { 
        // A stored width of 0 means the frame is the whole image, so its size is read from the
        // image.
        int width = (int)frameData[frameId][4] & 255;
        if (width == 0) {
            return imageWidth(getFrameImage(frameId, 0));
        }
        return width;
    }

    final int frameHeight(int frameId) { 
        int height = (int)frameData[frameId][5] & 255;
        if (height == 0) {
            return imageHeight(getFrameImage(frameId, 0));
        }
        return height;
    }

    final Object getFrameImage(int frameId, int region) { return selectFrame(frameImages[frameId], region); }

    private final Object selectFrame(Object frame, int region) {
        return frame;
    }

    /**
     * Counts the cells a frame can show. A slot table gives (length - 7) / 4 slots; otherwise the
     * image is cut into a grid, so a 64x32 image with 16x16 cells has 4 * 2 = 8. No image, or a
     * width of 0, counts as 1.
     */
    private final int frameSlotCount(byte[] frame, Object images) {
        int result = 0;
        int length = frame.length;
        if (length != 7) {
            result = (length - 7) / 4;
        } else
        {
            if (images == null) {
                return 1;
            }
            int cellWidth = (int)frame[4] & 255;
            int cellHeight = (int)frame[5] & 255;
            if (cellWidth == 0) {
                return 1;
            }
            Object image = selectFrame(images, 0);
            int cols = imageWidth(image) / cellWidth;
            int rows = imageHeight(image) / cellHeight;
            result = cols * rows;
        }                
        return result;
    }

    protected final void initFonts() {
        loadFonts();
        buildFontCache();
    }

    final Font defaultFont() { return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM); }

    final int drawText(int fontId, String str, int x, int y, int anchor) {
        return drawTextLine(fontId, graphics, str, x, y, anchor);
    }

    final int drawObject(int fontId, Graphics g, Object obj, int offset, int len, int x, int y, int anchor) {
        int result = 0;
        // Only kind-1 bitmap fonts are drawn here; other kinds draw nothing and return 0.
        if(fontKind(fontId) == 1) {
            result = drawTextRun(fontId, g, obj, offset, len, x, y, anchor);
        }
        return result;
    }

    final int drawTextLine(int fontId, Graphics g, String str, int x, int y, int anchor) {
        return drawObject(fontId, g, str, 0, str.length(), x, y, anchor);
    }

    final int charWidth(int fontId, char c) {
        int result = 0;
        if (fontKind(fontId) == 1) {
            result = charAdvance(fontId, c);
        }
        return result;
    }

    final int textWidth(int fontId, Object obj) {
        if (obj instanceof String) {
            return textWidthRange(fontId, obj, 0, ((String)obj).length());
        } else {
            return textWidthRange(fontId, obj, 0, ((char[])obj).length);
        }
    }

    final int textWidthRange(int fontId, Object obj, int offset, int len) {
        int result = 0;
        if (fontKind(fontId) == 1) {
            result = textAdvance(fontId, obj, offset, len);
        }
        return result;
    }

    final int glyphHeight(int fontId) {
        int result = 0;
        if (fontKind(fontId) == 1) {
            result = fontAscentOffset(fontId);
        }
        return result;
    }

    final int glyphHeightPadded(int fontId) {
        int result = 0;
        if (fontKind(fontId) == 1) {
            result = fontHeight(fontId);
        }
        return result;
    }

    private final int drawTextRun(int fontId, Graphics g, Object obj, int offset, int len, int x, int y, int anchor) {
        if (len == 0)
            return 0;
        byte[] data = fontData[fontId];
        boolean isString = obj instanceof String;
        int textY = y + (int)data[2];
        byte glyphFrame = data[6];
        byte overlayFrame = data[8];
        boolean hasOverlay = data[7] != 0;
        boolean kerning = data[9] != 0;
        int height = fontHeight(fontId);
        byte charSpacing = data[1];
        byte dy = data[5];
        // The anchor is applied using the full text advance, so the loop can always draw from left
        // to right.
        if ((anchor & Graphics.RIGHT) > 0) {
            x -= textAdvance(fontId, obj, offset, len);
        } else if ((anchor & Graphics.HCENTER) > 0) {
            x -= textAdvance(fontId, obj, offset, len) / 2;
        }
        if ((anchor & Graphics.BOTTOM) > 0) {
            textY-= height;
        } else if ((anchor & Graphics.VCENTER) > 0) {
            textY -= height / 2;
        } else if ((anchor & Graphics.BASELINE) > 0) { 
            // The BASELINE anchor lifts the text by its height less byte 3.
            textY -= height - (int)data[3];
        } 
        int startX = x;
        for (int j = offset; j < offset + len; ++j) {
            char c = isString ? ((String)obj).charAt(j) : ((char[])obj)[j];
            int glyph = glyphIndex(fontId, c);
            if (glyph != -1) {
                // The glyph index is passed as the tick; paintFrame divides it by the frame's rate
                // to pick the region, so the glyph is selected there.
                drawFrameAligned(g, glyphFrame, x, textY, glyph);
                if (hasOverlay) {
                    int overlayGlyph = glyphOffset(fontId, c);
                    if (overlayGlyph != -1) {
                        drawFrameAligned(g, overlayFrame, x, textY + dy, overlayGlyph);
                    }
                }
                if (kerning) {
                    x += glyphAdvance(data, c);
                } else {
                    x += charSpacing;
                }
            } else {
                x += charSpacing;  
            }
        }
        if (len == 0)
            return 0;
        else
            return x - startX - (charSpacing - frameWidth(glyphFrame));
    }

    private final int glyphAdvance(byte[] data, char ch) {
        // Per-character advances start at byte 456, so 'A' (65) reads byte 488; other characters
        // use the fixed spacing.
        return ch >= '!' && ch <= '\u00ff' ? (int)data[456 + ch - 33] : (int)data[1];
    }

    private final int glyphIndex(int fontId, char ch) {
        // 'A' reads byte 10 + 65 - 33 = 42.
        return ch >= '!' && ch <= '\u00ff' ? (int)fontData[fontId][10 + ch - 33] : -1;
    }

    private final int glyphOffset(int fontId, char ch) {
        return ch >= '!' && ch <= '\u00ff' ? (int)fontData[fontId][233 + ch - 33] : -1;
    }

    private final int charAdvance(int fontId, char ch) {
        byte[] data = fontData[fontId];
        if (data[9] != 0) {
            return glyphAdvance(data, ch);
        } else {
            return frameWidth(data[6]);
        }
    }

    /**
     * With kerning, the per-character advances are summed; otherwise (len - 1) * spacing + glyph
     * width.
     */
    private final int textAdvance(int fontId, Object obj, int offset, int len) {
        byte[] data = fontData[fontId];
        if (len == 0)
            return 0;
        if (data[9] != 0) {
            int result = 0;
            if (obj instanceof String) {
                String text = (String)obj;
                for(int i = len - 1; i >= 0; --i) {
                    result += glyphAdvance(data, text.charAt(offset + i));
                }
            } else {
                char[] text = (char[])obj;
                for (int i = len - 1; i >= 0; --i) {
                    result += glyphAdvance(data, text[offset + i]);
                }
            }
            return result;
        } else {
            return (len - 1) * (int)data[1] + frameWidth(data[6]);
        }
    }

    private final int fontHeight(int fontId) {
        byte[] data = fontData[fontId];
        // Glyph frame height plus the top offset and the baseline lift.
        return frameHeight(data[6]) + data[2] + data[3];
    }

    private final int fontAscentOffset(int fontId) {
        byte[] arr = fontData[fontId];
        return frameHeight(arr[6]) + arr[2] + fontData[fontId][4];
    }
    
    final int fontKind(int fontId) { return (int)fontData[fontId][0]; }

    /**
     * The style byte packs face in bits 5 and 6, style in bits 0 to 2 and size in bits 3 and 4,
     * matching the Font constants.
     */
    private final Font createFont(int style) { return Font.getFont(style & 96, style & 7, style & 24); }

    private final void loadFonts() {
        loadResource("/fnt");
        int pos = 3;
        // "/fnt": 3 skipped bytes, a font count, then per font an unsigned-short size and that
        // many bytes. At most 4 fonts fit in fontData.
        byte numFonts = buffer[pos++];
        for(byte i = 0; i < numFonts; ++i) {
            int size = ((int)buffer[pos++] & 0xFF) << 8 | (int)buffer[pos++] & 0xFF;
            fontData[i] = new byte[size];
            System.arraycopy(buffer, pos, fontData[i], 0, size);
            pos += size;
        }
    }

    private final void buildFontCache() {
        // Checks all four slots, so /fnt must define four fonts.
        for (int i = 0; i < 4; i++) {
            if (fontKind(i) == 0) {
                fonts[i] = createFont(fontData[i][1]);
            }
        }
    }

    final int directionFromKeys() {
        int direction = 0;
        // Game actions UP, DOWN, LEFT and RIGHT map to the bits that dirX/dirY decode: 1
        // = -y, 4 = +y, 8 = -x, 2 = +x.
        if(isKeyPressed(Canvas.UP)) {    
            direction = 1;
        } else if(isKeyPressed(Canvas.DOWN)) {
            direction = 4;
        } else if(isKeyPressed(Canvas.LEFT)) {
            direction = 8;
        } else if(isKeyPressed(Canvas.RIGHT)) {
            direction = 2;
        }
        return direction;
    }

    /**
     * Non-negative codes are tested in pressedPos, negative ones by their magnitude in pressedNeg.
     */
    final boolean isKeyHeld(int key) {
        if (key >= 0)
            return  (pressedPos & 1L << key) > 0L;
        else
            return  (pressedNeg & 1L << -key) > 0L;
    }

    final boolean isKeyPressed(int key) { return (actionsPressed & 1L << key) > 0L; }
    /**
     * Takes the magnitude of a negative key code, so isKeyDown(2) tests key code -2.
     */
    final boolean isKeyDown(int key) { return (pressedNeg & 1L << key) != 0L; }

    final void clearPressed() { actionsPressed = 0L; }
    final void clearHeld()
    {
        pressedPos = 0L;
        pressedNeg = 0L;
    }

    final int getLastKey() {
        return lastKey;
    }

    final long getPressTime() {
        return pressTime;
    }

    final void clearReleased()
    {
        // Called after each frame's logic, so releases that arrived during the frame take effect
        // only now.
        actionsPressed = actionsPressed & ~pendingActionReleases;
        pendingActionReleases = 0L;
        pressedPos = pressedPos & ~pendingReleasePos;
        pendingReleasePos = 0L;
        pressedNeg = pressedNeg & ~pendingReleaseNeg;
        pendingReleaseNeg = 0L;
    }

    final int cycleIndex(int position, int total, boolean wrap) {
        int newPos = position;
        // Up moves back and down moves forward. Past either end it wraps or clamps: with 5 items,
        // up from 0 gives 4 with wrap and 0 without. The press is cleared so one key press moves
        // the cursor once.
        switch (directionFromKeys()) {
        case 1:
            --newPos;
            if (newPos < 0)
                newPos = wrap ? total - 1 : 0;
            clearPressed();
            break;

        case 4:
            ++newPos;
            if (newPos > total - 1)
                newPos = wrap ? 0 : total - 1;
            clearPressed();
            break;
        }
        return newPos;
    }

    /**
     * Records the held bit, then offers the key in order to the pause and soft-key handler, the
     * language menu before loading completes, the digit buffer, list navigation, the game-action
     * handler and finally command 27. Synchronized with onKeyRelease, so the masks change
     * atomically.
     */
    final synchronized void onKeyPress(int key) {
    	if (key == 0)
    		return;
        if (self().canStart()) {
            lastKey = key;
            pressTime = GameUtil.currentTime();
            if (key >= 0 && key <= 63)
                pressedPos |= 1L << key;
            else if (key < 0 && key >= -63)
                pressedNeg |= 1L << -key;
        }
        if (handleKey(key))
        	return;
        if (!self().isLoaded() && self().handleMenuKey(key))
            return;
        if (!self().canStart())
            return;
        int gk;
        gk = gameActionOf(key);
        if(gk != 0) {
            actionsPressed |= 1L << gk;
        }
        handleDigit(key);
        if(consumeNavigation(key))
            return;
        if(gk != 0 && GameUtil.handleGameAction(gk))
            return;
        GameUtil.onCommand(27);
    }

    final synchronized void onKeyRelease(int key) {
        lastKey = 0; 
    	if (key == 0)
    		return;
        // Releases only mark pending bits; clearReleased removes them after the next frame's
        // logic.
        releaseTime = GameUtil.currentTime();
        if (key >= 0 && key <= 63)
            pendingReleasePos |= 1L << key;
        else if (key < 0 && key >= -63)
            pendingReleaseNeg |= 1L << -key;
        int gk = gameActionOf(key);
        if (gk != 0)
            pendingActionReleases |= 1L << gk;
    }

    private final boolean consumeNavigation(int key) {
        if (GameUtil.menuItemCount() == 0)
            return false;
        int old = GameUtil.menuSelection();
        int cur = cycleIndex(GameUtil.menuSelection(), GameUtil.menuItemCount(), true);
        if (cur != old) {
            GameUtil.setMenuSelection(cur);
            return true;
        } else if (isKeyPressed(Canvas.FIRE)) {
            GameUtil.activateMenuSelection();
            return true;
        } else {
            return false;
        } 
    }

    final int gameActionOf(int key) {
        if (key == 0) {
            // The soft keys -6 and -7 never count as game actions.
            return Canvas.FIRE;
        } else if (key == -6 || key == -7) {
            return 0;
        } else {
            return canvas.getGameAction(key);
        } 
    }

    final void handleDigit(int key) {

        // Each digit takes one hex nibble, so "*12#" submits 0x12, which is 18.
        if (key == Canvas.KEY_STAR) {
            digitBuffer = 0;
        } else if (key == Canvas.KEY_POUND) {
            self().handleCheatCode(digitBuffer);
            digitBuffer = -1;
        } else if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
            digitBuffer <<= 4;
            digitBuffer |= key - Canvas.KEY_NUM0;
        }
    }

    final void loadGameData() {
        RecordStore store = null;
        try {
            // Opening without create throws when the store is missing, which the catch handles
            // like an empty store by applying defaults.
            store = RecordStore.openRecordStore("gamedata", false);
            if (store == null) {
                setDefaultOptions();
                return;
            }
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                setDefaultOptions();
                return;
            }
            // Record 1 holds the option flags, one byte each.
            store.getRecord(1, buffer, 0);
            readOptions(buffer, 0);
            store.closeRecordStore();
        } catch (Exception e) {
            closeAfterFailure(store);
            setDefaultOptions();
        }
    }

    /** Closes a store that a failed read or write left open; a second failure is dropped. */
    static final void closeAfterFailure(RecordStore store) {
        if (store != null)
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
    }

    final void saveGameData() {
        RecordStore store = null;
        try {
            // The options are serialized into buffer before the store is opened, and record 1 is
            // added on first save and overwritten afterwards.
            int length = writeOptions(buffer, 0);
            store = RecordStore.openRecordStore("gamedata", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(buffer, 0, length);
            } else {
                store.setRecord(1, buffer, 0, length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            closeAfterFailure(store);
        }
    }

    /**
     * Rows in a table are its flat length divided by its column count.
     */
    static final int entryCount(int dbId) { return dbTables[dbId].length / dbWidths[dbId]; }
    static final int getEntry(int dbId, int index, int offset) { return dbTables[dbId][dbWidths[dbId] * index + offset]; }

    /**
     * /db layout: three header bytes and a table count; per table a column count, one byte-width
     * per column, an unsigned-short row count, then the values row by row.
     */
    final void loadDatabase() {
        loadResource("/db");
        int pos = 3;
        int dbCount = (int)buffer[pos++];
        dbTables = new int[dbCount][];
        dbWidths = new int[dbCount];
        for (byte i = 0; (int)i < dbCount; ++i) {
            int width = (int)buffer[pos++];
            byte[] columnBytes = new byte[width];
            for (byte j = 0; (int)j < width; ++j) {
                columnBytes[j] = buffer[pos++];
            }
            int rowCount = ((int)buffer[pos++] & 0xFF) << 8 | (int)buffer[pos++] & 0xFF;
            int[] table = new int[width * rowCount];
            int pos2 = 0;
            for (int k = 0; k < rowCount; ++k) {
                for (int j = 0; j < width; ++j) {
                    int value = 0;
                    for (int k2 = 0; k2 < columnBytes[j]; ++k2) {
                        // the leading byte keeps its sign
                        int part = (int)buffer[pos++];
                        if (k2 > 0) {
                            part &= 0xFF;
                        }
                        value = value << 8 | part;
                    }
                    table[pos2++] = value;
                }
            }
            dbTables[i] = table;
            dbWidths[i] = width;
        }
    }

    final Actor getFirstNode()
    {
        return headNode;
    }

    final void updateAll() {
        interrupted = false;
        // The next node is read only after update returns, so an update may change which node
        // follows.
        for(Actor node = headNode; node != null; node = node.next())
        {
            node.update();
            if(interrupted)
                return;
            
        }
    }

    final void disposeAll() {
        // Each remove call must unlink the head, or this loop never ends.
        while(headNode != null)
            headNode.remove();
        
    }

    final void insertNode(Actor actor) {
        // The hook runs before linking and onInserted after, so the actor is in the list by the
        // time onInserted runs.
        onNodeAdded(actor);
        insertSorted(actor, null, headNode);
        actor.onInserted();
    }

    final void releaseNode(Actor actor) {
        onNodeRemoved(actor);
        unlinkNode(actor);
        actor.onReleased();
    }

    // Links the node into the list kept sorted by depth, searching from prev/next
    final void insertSorted(Actor node, Actor prev, Actor next) {
        // The forward walk stops at the first node not shallower, so a new node goes before
        // existing nodes of equal depth. The backward walk corrects a start point already past the
        // spot.
        int depth = node.getDepth();
        for (; next != null && next.getDepth() < depth; next = next.next()) {
            prev = next;
        }
        for (; prev != null && prev.getDepth() > depth; prev = prev.getPrevious()) {
            next = prev;
        }
        Actor.link(prev, node);
        Actor.link(node, next);
        // With no predecessor the node becomes the new head.
        if (prev == null) {
            headNode = node;
        }
    }

    final void unlinkNode(Actor actor) {
        if (actor == headNode) {
            headNode = actor.next();
        }
        Actor.link(actor.getPrevious(), actor.next());
    }

    final int now() {
        return clock.now();
    }

    public final void onNodeAdded(Actor actor) {
    }

    public final void onNodeRemoved(Actor actor) {
    }

    public final void onNodeTick(Actor actor, long l) {
    }

    // Fixed-point quotient with 12 fractional bits
    static int ratio(int i, int j) {
        return (int)(((long)i << 12) / j);
    }

    // Binary search in the tangent table: the angle in degrees whose tangent (x65536) is close to i
    static final int atanDegrees(int i) {
        // The 12-bit ratio is shifted to 16.16 to match the table. A match within 572, about half
        // the first one-degree step, returns that degree. Example: ratio 4096 (1.0) becomes 65536,
        // found at index 45.
        int j = i << 4;
        int k = 0;
        int l = tanTable.length - 1;
        int i1 = (k + l) / 2;
        do {
            int j1 = tanTable[i1];
            if(absValue(j1 - j) < 572)
                return i1;
            if(j1 > j)
                l = i1 - 1;
            else
                k = i1 + 1;
            i1 = (k + l) / 2;
        } while(k < l);
        return i1;
    }

    static final boolean withinRadius(int i, int j, int k, int l, int i1) {
        // Works in long, so squared distances of world-sized values do not overflow.
        long l1 = i - k;
        long l2 = j - l;
        long l3 = i1;
        return l1 * l1 + l2 * l2 <= l3 * l3;
    }

    static final void drawImageRegion(Graphics graphics1, Object obj, int i, int j, int k, int l) {
        Image image = (Image)obj;
        // The anchor applies only to untransformed drawing; a transformed image is always placed
        // by its top-left corner.
        if(l == 0)
            graphics1.drawImage(image, i, j, k);
        else
            graphics1.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), l, i, j, Graphics.TOP | Graphics.LEFT);
    }

    final Image loadImage(String s) {
        try {
            return Image.createImage(s);
        }
        catch(IOException _ex) {
            return null;
        }
    }

    static final Image createImageFromBytes(byte abyte0[], int i) {
        return Image.createImage(abyte0, 0, i);
    }

    static final void drawFrame(Graphics graphics1, int i, int j, int k, int l, Object obj, int i1, int j1) {
        Image image = (Image)obj;
        // Cells are numbered row by row: with a 64-pixel-wide image and 16x16 cells there are 4
        // columns, so cell 5 is cut from (16, 16).
        int k1 = image.getWidth() / k;
        graphics1.drawRegion(image, i1 % k1 * k, i1 / k1 * l, k, l, j1, i, j, Graphics.TOP | Graphics.LEFT);
    }

    public final void gameLoop() {
        try {
            // Runs while slot 0 still holds this thread; stopWorker clearing the slot ends the
            // loop after the current frame.
            while(!isThreadStale(0)) {
                long l = System.currentTimeMillis();
                self().updateAndRedraw();
                int i = (int)(System.currentTimeMillis() - l);
                try {
                    // Aims at 60 ms per frame and sleeps at least 10 ms: a 45 ms frame sleeps 15,
                    // an 80 ms frame sleeps 10.
                    Thread.sleep(max(10, 60 - i));
                }
                catch(InterruptedException _ex) {
                }
            }
        }
        catch(Exception _ex) {
        }
    }

    public final void onFocus() {
    }

    public final void startWorker() {
        startThread(0);
    }

    public final void stopWorker() {
        clearThread(0);
    }

    public final void onHide() {
        clearThread(0);
    }

    public final void paint(Graphics g, int width, int height) {
        // Input, logic and the release step run only while not paused; the screen is rendered
        // either way.
        if(!self().isPaused()) {
            GameUtil.updateInput();
            GameUtil.updateLogic();
            self().clearReleased();
        }
        g.setClip(0, 0, width, height);
        GameUtil.render(g);
    }

    public final void refreshScreen() {
        canvas.requestRepaint();
    }

    public final void onLoad() {
    }

    public final boolean handleKey(int i) {
        Main main = self();
        // While paused every key is swallowed and only -6 resumes.
        if(main.isPaused()) {
            if(i == -6)
                main.resumeGame();
            return true;
        }
        // While the language menu waits, only -6 is handled here and other keys go on to
        // handleMenuKey.
        if(main.isWaiting()) {
            if(i == -6) {
                main.confirmLocale();
                return true;
            }
            return false;
        }
        if(!main.canStart())
            return false;
        // -6 and -7 become commands 0 and 1, key 0 becomes command 3; any other key is not handled
        // here.
        if(i == -6)
            GameUtil.onCommand(0);
        else if(i == -7)
            GameUtil.onCommand(1);
        else if(i == 0)
            GameUtil.onCommand(3);
        else
            return false;
        return true;
    }

    public final void onChanged() {
    }

    public final void onTick() {
    }

    public final void paintMenu(Graphics g, int width, int height) {
        paintLanguages(g, width, height);
    }

    public final String getLocale() {
        return locale;
    }

    public final int getSelectedLanguage() {
        return selectedLanguage;
    }

    /**
     * Blocks the calling loader thread until a language is chosen. When the platform locale is
     * supported, no menu is shown at all.
     */
    public final void initLocale() {
        countLanguages();
        locale = readLocale();
        if(locale == null) {
            waiting = true;
            onChanged();
            canvas.requestRepaint();
            synchronized(lock) {
                while(locale == null)
                    try {
                        lock.wait();
                    }
                    catch(InterruptedException _ex) {
                    }
            }
            waiting = false;
            onChanged();
        }
    }

    public final void paintLanguages(Graphics graphics1, int i, int j) {
        graphics1.setClip(0, 0, i, j);
        graphics1.setColor(0xffffff);
        graphics1.fillRect(0, 0, i, j);
        if(!waiting)
            return;
        Font font = defaultFont();
        // Rows are the font height plus 2, but never taller than 320 divided by the language
        // count, so every row fits the screen.
        int k = min(font.getHeight() + 2, 320 / (languageCount != 0 ? languageCount : 1));
        graphics1.setFont(font);
        int l = 0;
        int i1 = j / 2 - (languageCount * k) / 2;
        // Language names are cut from a comma list in order; only the first languageCount of them
        // are drawn.
        for(int j1 = 0; j1 < languageCount; j1++) {
            if(selectedLanguage == j1) {
                graphics1.setColor(0x444444);
                graphics1.fillRect(0, i1, i, k);
                graphics1.setColor(0xffffff);
            } else {
                graphics1.setColor(0x444444);
            }
            int k1 = "English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano".indexOf(',', l);
            if(k1 == -1)
                k1 = "English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano".length();
            graphics1.drawSubstring("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano", l, k1 - l, i / 2, i1 + 1, Graphics.TOP | Graphics.HCENTER);
            i1 += k;
            l = k1 + 1;
        }

        graphics1.setColor(0x444444);
        graphics1.drawString(token("Select,W\u00e4hlen,Selecc.,S\u00e9lect.,Selez.", selectedLanguage, ','), 2, 320 - 2, Graphics.BOTTOM | Graphics.LEFT);
    }

    public final boolean handleMenuKey(int i) {
        int j = gameActionOf(i);
        if(j == Canvas.DOWN)
            selectNext();
        else
        if(j == Canvas.UP)
            selectPrevious();
        else
        if(j == Canvas.FIRE || j == Canvas.RIGHT)
            confirmLocale();
        else
            return false;
        return true;
    }

    private final void selectNext() {
        selectedLanguage++;
        if(selectedLanguage >= languageCount)
            selectedLanguage = 0;
        canvas.requestRepaint();
        onChanged();
    }

    private final void selectPrevious() {
        selectedLanguage--;
        if(selectedLanguage < 0)
            selectedLanguage = languageCount - 1;
        canvas.requestRepaint();
        onChanged();
    }

    public boolean isWaiting() {
        return waiting;
    }

    public final void confirmLocale() {
        locale = token("en", selectedLanguage, ',');
        synchronized(lock) {
            lock.notifyAll();
        }
    }

    /**
     * Drops the region part after '-' or '_' and accepts the language code when it occurs in the
     * supported list; otherwise returns null, which makes initLocale show the menu.
     */
    private String readLocale() {
        String s = System.getProperty("microedition.locale");
        if(s != null && !s.equals("")) {
            int i = s.indexOf('-');
            if(i == -1)
                i = s.indexOf('_');
            if(i != -1)
                s = s.substring(0, i);
            if(!s.equals("") && "en".indexOf(s) != -1) {
                if(s.equals(""))
                    s = "";
                return s;
            }
        }
        return null;
    }

    /**
     * One language plus one per comma in the supported list.
     */
    private void countLanguages() {
        languageCount = 1;
        for(int i = "en".indexOf(',', 0); i != -1; i = "en".indexOf(',', i + 1))
            languageCount++;

    }

    final void drawLine(Graphics graphics1, int i, int j, int k, int l) {
        graphics1.drawLine(i, j, k, l);
    }

    public final synchronized Display2 createItem() {
        Display2 a1 = findItem();
        a1.setText(getItemLabel());
        return a1;
    }

    /**
     * Column 5 of database table 0 for the current state must be 1 for the state to have a panel;
     * column 9 selects which one.
     */
    final Display2 findItem() {
        if(getEntry(0, GameUtil.getState(), 5) != 1)
            return null;
        else
            return items[getEntry(0, GameUtil.getState(), 9)];
    }

    private final String getItemLabel() {
        // Column 10 is 0 for computed status text, otherwise an offset into the strings from id
        // 43.
        int entry = getEntry(0, GameUtil.getState(), 10);
        return entry == 0 ? getStatusText() : getString(43 + entry - 1);
    }

    final void registerItem(Display2 ld, int i, long l, int j, int k) {
        configureItem(ld, l, j, k);
        items[i] = ld;
    }

    final void configureItem(Display2 ld, long l, int i, int j) {
        ld.configure(l, i, j);
    }

    final void initItems() {
        Main main = self();
        // Each panel gets a packed layout constant and two more settings through configure; slots
        // 1 and 2, and 4 to 6, share the same values.
        main.registerItem(new Display2(main), 0, 1689279371935795L, 1, 3);
        main.registerItem(new Display2(main), 1, 1688922889715986L, 2, 3);
        main.registerItem(new Display2(main), 2, 1688922889715986L, 2, 3);
        main.registerItem(new Display2(main), 3, 3940705522417930L, 2, 3);
        main.registerItem(new Display2(main), 4, 1407997668884627L, 2, 3);
        main.registerItem(new Display2(main), 5, 1407997668884627L, 2, 3);
        main.registerItem(new Display2(main), 6, 1407997668884627L, 2, 3);
    }

    public final String getStatusText() {
        switch(GameUtil.getState()) {
        case 12:
            return getDescription();

        case 16:
            return getTitle();

        case 22:
            return getSoundLabel();

        case 24:
            return getVersionLabel();

        case 29:
            return getIdentifier();

        case 36:
            return getSoundCaption();

        case 47:
            return getHelpText();

        default:
            return null;
        }
    }

    /**
     * States 25 and 37 use the options cursor, 26 the level index, and any other state GameUtil's
     * cursor; the setters and sizes below follow the same mapping.
     */
    public final int getMenuSelection() {
        switch(GameUtil.getState()) {
        case 25:
            return optionsCursor;

        case 26:
            return levelIndex;

        case 37:
            return optionsCursor;

        default:
            return GameUtil.getCursor();
        }
    }

    public final void setMenuSelection(int value) {
        getMenuSelection();
        switch(GameUtil.getState()) {
        case 25:
            optionsCursor = value;
            break;

        case 26:
            levelIndex = value;
            break;

        case 37:
            optionsCursor = value;
            break;

        default:
            GameUtil.setCursor(value);
            break;
        }
    }

    public final int getMenuSize() {
        switch(GameUtil.getState()) {
        case 25:
            return getOptionCount();

        case 26:
            return getEntryCount();

        case 37:
            return getOptionCount();

        default:
            return GameUtil.getItemCount();
        }
    }

    final int getMenuItemValue(int i) {
        switch(GameUtil.getState()) {
        case 25:
            return getOptionValue(i);

        case 26:
            return getColumns(i);

        case 37:
            return getOptionValue(i);

        default:
            return tickCount(i);
        }
    }

    final String getMenuItemText(int i) {
        switch(GameUtil.getState()) {
        case 25:
            return getOptionLabel(i);

        case 26:
            return getLabel(i);

        case 37:
            return getOptionLabel(i);

        default:
            return GameUtil.getItemText(i);
        }
    }

    final void runTask(int i) {
        switch(i) {
        case 0:
            gameLoop();
            break;

        case 1:
            loadResources();
            break;

        case 2:
            onLoaded();
            break;

        default:
            break;
        }
    }

    public final void run() {
        int index;
        // The thread finds its slot under the lock that startThreadWithPriority holds while
        // filling it.
        synchronized(threads) {
            index = currentThreadIndex();
            if(index == -1)
                return;
        }
        try {
            runTask(index);
        }
        catch(Exception _ex) {
        }
        synchronized(threads) {
            // Clears its slot only if no newer thread has taken it, so a restart is not cancelled
            // by the old thread's exit.
            if(!isThreadStale(index))
                clearThread(index);
        }
    }

    final boolean isThreadStale(int i) {
        boolean stale;
        synchronized(threads) {
            stale = threads[i] != Thread.currentThread();
        }
        return stale;
    }

    final void clearThread(int i) {
        synchronized(threads) {
            threads[i] = null;
        }
    }

    final void startThread(int i) {
        startThreadWithPriority(i, 1);
    }

    /**
     * The slot is filled before start, so the new thread can find itself in run. Priority 1 is
     * Thread.MIN_PRIORITY.
     */
    final void startThreadWithPriority(int i, int priority) {
        Thread thread = new Thread(this);
        thread.setPriority(priority);
        synchronized(threads) {
            threads[i] = thread;
        }
        thread.start();
    }

    private final int currentThreadIndex() {
        Thread thread = Thread.currentThread();
        for(int i = 0; i < threads.length; i++) {
            if(threads[i] == thread)
                return i;
        }
        return -1;
    }

    public final void startLoader() {
        startThread(1);
    }

    public final void onRender() {
        // Before the locale is chosen the language menu is painted instead of the splash screens.
        if(!ready) {
            self().paintMenu(graphics, 240, 320);
            return;
        }
        drawSplash();
        notifyAll();
    }

    /**
     * Order matters: the locale must exist before strings load, fonts and sprite frames before
     * text is measured, and audio before loadGameData, whose option flags call setSoundEnabled.
     */
    public final void loadResources() {
        try {
            try {
                Thread.sleep(500L);
            }
            catch(InterruptedException _ex) {
            }
            Main main = self();
            initLocale();
            ready = true;
            int startTime = GameUtil.currentTime();
            initFonts();
            loadOutfits(loadProgress);
            initItems();
            main.idle();
            initAudio();
            loadGameData();
            loadStringTable((int[])null);
            main.initGameState();
            // Keep the splash screens up for at least eight seconds
            long l = 8000 - GameUtil.currentTime() + startTime;
            if(l >= 100L)
                try {
                    Thread.sleep(l);
                }
                catch(InterruptedException _ex) {
                }
            synchronized(this) {
                // Switching to state 28 under this object's lock ends the splash phase.
                GameUtil.setState(28);
            }
        }
        catch(Exception _ex) {
        }
    }

    final void loadSplash() {
        splashImages = new Image[2];
        splashImages[0] = loadImage("/splash.png");
        for(int i = 1; i < splashImages.length; i++)
            splashImages[i] = loadImage(new StringBuffer().append("/splash.png").append(i + 1).toString());

        GameUtil.init(self(), canvas);
    }

    final boolean canStart() {
        return true;
    }

    final boolean isLoaded() {
        return ready;
    }

    private final void drawSplash() {
        // Each image is drawn once and its slot nulled; the next image appears 4000 ms after the
        // previous one was drawn.
        if(splashIndex < splashImages.length) {
            int i = GameUtil.currentTime();
            if(splashImages[splashIndex] != null) {
                clearScreen();
                graphics.drawImage(splashImages[splashIndex], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                splashImages[splashIndex] = null;
                splashStart = i;
            } else {
                if(GameUtil.needsFullRedraw())
                    clearScreen();
                if(i - splashStart > 4000)
                    splashIndex++;
            }
        } else {
            clearScreen();
        }
    }

    private final void clearScreen() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 240, 320);
    }

    protected void destroyApp(boolean flag) {
        GameUtil.shutdown();
        onHide();
        // In state 14 nothing is saved and audio is not stopped.
        if(GameUtil.getState() == 14)
            return;
        saveGame();
        stopTrack();
    }

    protected void startApp() {
        // The first start moves through the paused state, so startGame runs its full resume path.
        if(appState == 0) {
            appState = 2;
            startGame();
            display.setCurrent(canvas);
        }
    }

    protected void pauseApp() {
        suspendGame();
    }

    final void updateAndRedraw() {
        refreshScreen();
        self().onTick();
    }

    public void onLoaded() {
    }

    final synchronized void notifyReady() {
    }

    final synchronized void pauseGame() {
        suspendGame();
    }

    final boolean isPaused() {
        return appState == 2;
    }

    final void resumeGame() {
        startGame();
    }

    private final void startGame() {
        // Input is cleared before resuming so keys held while paused do not act.
        clearHeld();
        clearPressed();
        if(appState == 2) {
            appState = 1;
            clock.resume();
            GameUtil.resume();
            startWorker();
            updateTrack();
            GameUtil.invalidate(true);
            canvas.requestRepaint();
        }
    }

    private final void suspendGame() {
        // Only a running game can be suspended: audio is idled, the clock paused and the worker
        // thread released.
        if(appState == 1) {
            appState = 2;
            clearHeld();
            clearPressed();
            switchTrack();
            pauseTimer();
            GameUtil.invalidate(true);
            canvas.requestRepaint();
            GameUtil.pause();
            stopWorker();
            onChanged();
        }
    }

    final synchronized void renderFrame(Graphics g, int width, int height) {
        paint(g, width, height);
        if(isPaused())
            drawPauseOverlay(g);
    }

    final void drawPauseOverlay(Graphics g) {
        // The overlay is 106 pixels tall at the bottom of the 320-pixel screen.
        int overlayHeight = max(44, 106);
        g.setColor(0);
        g.fillRect(0, 320 - overlayHeight, 240, overlayHeight);
        g.setColor(0xcccccc);
        drawLine(g, 1, 320 - overlayHeight + 2, 240 - 2, 320 - overlayHeight + 2);
        g.setFont(defaultFont());
        g.drawString(token("Paused,Pausiert,En pausa,Pause,In pausa", getSelectedLanguage(), ','), 240 / 2, 320 - overlayHeight + 6, Graphics.TOP | Graphics.HCENTER);
        g.drawString(token("Resume,Weiter,Seguir,Reprendre,Riprendi", getSelectedLanguage(), ','), 2, 320 - 2, Graphics.BOTTOM | Graphics.LEFT);
    }

    public final boolean isOptionEnabled(int i) {
        int j = findOptionIndex(i);
        // Ids absent from optionIds read as disabled.
        if(j == -1)
            return false;
        else
            return flags[j];
    }

    public final void toggleOption(int i) {
        int j = findOptionIndex(i);
        flags[j] = !flags[j];
        if(i == 1)
            setSoundEnabled(flags[j]);
        else
        if(i == 0)
            setMusicEnabled(flags[j]);
    }

    public final String getOptionLabel(int i) {
        switch(getOptionId(i)) {
        case 0:
            return getString(1);

        case 1:
            return getString(2);

        case 2:
            return getString(0);

        case 3:
            return getString(4);

        default:
            return "<invalid option>";
        }
    }

    public final int loadOptions(byte[] abyte0, int i) {
        ensureOptions();
        for(int j = 0; j < flags.length; j++) {
            // One byte per flag, 1 meaning on; the audio flags are applied at once. Returns the
            // offset after the last byte.
            flags[j] = abyte0[i++] == 1;
            int k = getOptionId(j);
            if(k == 1)
                setSoundEnabled(flags[j]);
            else
            if(k == 0)
                setMusicEnabled(flags[j]);
        }

        return i;
    }

    public final int saveOptions(byte[] abyte0, int i) {
        for(int j = 0; j < flags.length; j++)
            abyte0[i++] = ((byte)(flags[j] ? 1 : 0));

        return i;
    }

    private void initOptionIds() {
        if(optionIds == null) {
            // Menu positions 0, 1 and 2 map to option ids 1, 2 and 3.
            optionIds = new byte[getOptionCount()];
            int i = 0;
            optionIds[i++] = 1;
            optionIds[i++] = 2;
            optionIds[i] = 3;
        }
    }

    public final boolean supportsSound() {
        return true;
    }

    public final void toggleSoundMode() {
        int i = getOptionId(getMenuSelection());
        toggleOption(i);
        // Turning one audio option on or off also switches the other one off if it was on.
        if(i == 1) {
            if(isOptionEnabled(0))
                toggleOption(0);
        } else
        if(i == 0 && isOptionEnabled(1))
            toggleOption(1);
        GameUtil.invalidate(true);
    }

    public int getOptionCount() {
        int i = 2;
        i++;
        return i;
    }

    public int getOptionValue(int i) {
        return isOptionEnabled(getOptionId(i)) ? 1 : 0;
    }

    void ensureOptions() {
        if(flags == null)
            flags = new boolean[getOptionCount()];
    }

    final void setDefaultOptions() {
        ensureOptions();
        // Options 1 and 2 start on and option 3 off.
        flags[findOptionIndex(1)] = true;
        setSoundEnabled(true);
        flags[findOptionIndex(2)] = true;
    }

    private final int findOptionIndex(int i) {
        initOptionIds();
        for(int j = 0; j < optionIds.length; j++) {
            if(optionIds[j] == i)
                return j;
        }
        return -1;
    }

    private final int getOptionId(int i) {
        initOptionIds();
        return optionIds[i];
    }

    // Moves a packed (x, y) position by distance i1 in direction i (degrees)
    public static final long movePoint(long l, int i, int i1) {
        // x moves by cos(angle) * distance and y by sin(angle) * distance, both from the table.
        return pack((int)(l >> 32) + sinScaled(i + 90, i1), (int)(l & 0xffffffffL) + sinScaled(i, i1));
    }

    // Shortest signed turn from angle i to angle i1, in degrees
    static final int angleDelta(int i, int i1) {
        int i2 = 0;
        int i3 = 0;
        int i4;
        // Example: from 350 to 10 returns 20, from 10 to 350 returns -20, and equal angles return
        // 0.
        if(i1 > i)
            i4 = i1 - i;
        else
            i4 = i1 + 360 - i;
        int i5 = 360 - i4;
        if(i4 < i5)
            return i4;
        return -i5;
    }

    static final int fadeColor(int i, int i1, int i2) {
        int i3 = (i & 0xff0000) >> 16;
        int i4 = (i & 0xff00) >> 8;
        int i5 = i & 0xff;
        // Brightness follows sin((time / period) mod 180) in thousandths; with period 3 a full
        // pulse lasts 540 ms and time 270 gives full colour.
        int factor = sinScaled(i1 / i2 % 180, 1000);
        return i3 * factor / 1000 << 16 | i4 * factor / 1000 << 8 | i5 * factor / 1000;
    }

    // Big-endian int
    static final void writeInt(int i, byte[] bs, int i1) {
        bs[i1] = (byte)((i & ~0xffffff) >>> 24);
        bs[i1 + 1] = (byte)((i & 0xff0000) >>> 16);
        bs[i1 + 2] = (byte)((i & 0xff00) >>> 8);
        bs[i1 + 3] = (byte)(i & 0xff);
    }

    static final int readInt(byte[] bs, int i) {
        byte b1 = bs[i];
        int i1 = bs[i + 1];
        int i2 = bs[i + 2];
        int i3 = bs[i + 3];
        // The lower three bytes are masked to 0..255 and the first keeps its sign.
        if(i1 < 0)
            i1 = i1 << 24 >>> 24;
        if(i2 < 0)
            i2 = i2 << 24 >>> 24;
        if(i3 < 0)
            i3 = i3 << 24 >>> 24;
        return b1 << 24 | i1 << 16 | i2 << 8 | i3;
    }

    // Length-prefixed string; returns the number of bytes written
    static final byte writeString(byte[] bs, int i, String s) {
        // Uses the platform default encoding, as readString does; the one-byte length holds up to
        // 127 bytes, well above the nine-character names.
        byte[] bytes = s.getBytes();
        bs[i] = (byte)bytes.length;
        i++;
        System.arraycopy(bytes, 0, bs, i, bytes.length);
        return (byte)(bytes.length + 1);
    }

    static final String readString(byte[] bs, int i) {
        byte length = bs[i];
        i++;
        return new String(bs, i, length);
    }

    static final short readShort(byte[] bs, int i) {
        int i1 = bs[i];
        int i2 = bs[i + 1];
        if(i1 < 0)
            i1 = i1 << 24 >>> 24;
        if(i2 < 0)
            i2 = i2 << 24 >>> 24;
        // Big-endian, signed 16 bits.
        return (short)(i1 << 8 | i2);
    }

    final int indexOfByte(byte[] bs, int i) {
        for(int j = 0; j < bs.length; j++) {
            if(bs[j] == i)
                return j;
        }
        return -1;
    }

    final int indexOfInt(int[] is, int i) {
        for(int j = 0; j < is.length; j++) {
            if(is[j] == i)
                return j;
        }
        return -1;
    }

    final void removeActorsOfType(int i) {
        for(Actor actor = getFirstNode(); actor != null; actor = actor.next()) {
            if(actor.kind == i)
                actor.remove();
        }
    }

    final int countActorsOfType(int i) {
        int count = 0;
        for(Actor actor = getFirstNode(); actor != null; actor = actor.next()) {
            if(actor.kind == i)
                count++;
        }
        return count;
    }

    // Position one step away in direction i (0..3)
    final long stepPosition(int i, int i1, int i2) {
        int i3 = i1;
        int i4 = i2;
        // Worked steps: direction 0 adds playHeight (955) to y, 1 adds 588 to x, 2 subtracts 221
        // from y and 3 subtracts 588 from x.
        switch(i) {
        case 0:
            i4 += playHeight;
            break;

        case 1:
            i3 += halfHeight;
            break;

        case 2:
            i4 -= upStep;
            break;

        case 3:
            i3 -= leftStep;
            break;

        default:
            break;
        }
        return pack(i3, i4);
    }

    static final int quarterDiff(int i, int i1) {
        // World x to screen x: (960 - 0) >> 2 = 240.
        return i - i1 >> 2;
    }

	// World coordinates are stored at four times the screen resolution
	static final int toScreenY(int y, int originY) {
		// Example: a y 400 units ahead of the camera gives -(400 >> 2) = -100, above the drawScene
		// origin.
		return -(y - originY >> 2);
	}

	static final int fromScreen(int x, int origin) {
		// Inverse of the screen x mapping: screen 60 becomes world 240.
		return (x << 2) + origin;
	}

	public static final int scaleUp(int value) {
		return value << 2;
	}

	public static final int scaleDown(int value) {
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
		// Thumbnail slots are allocated first, so a slot is filled only once.
		ensureThumbnails();
		loadSlot(index, introImagePath(index));
	}

	final void ensureYodaLoaded() {
		ensureThumbnails();
		loadSlot(thumbnails.length - 2, "/yoda");
	}

	final void ensureCompletedLoaded() {
		ensureThumbnails();
		loadSlot(thumbnails.length - 1, "/completed");
	}

	final void doNothing() {
	}

	/**
	 * Each slot is loaded once. The last two slots belong to the yoda and completed images, so
	 * level indices must stay below thumbnails.length - 2.
	 */
	private final void loadSlot(int index, String name) {
		if (thumbnails[index] == null)
			thumbnails[index] = loadImage(name);
	}

	// Frame index drawn for an entity type, -1 when the type has none
	public static final int frameForKind(byte type) {
		switch (type) {
		// Kinds 0 to 5 share frame 4; drawObject adds a coloured square under it to tell them
		// apart.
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

	final void initPools() {
		// Pools are built only once; later calls keep the existing actors.
		if (entityPool != null)
			return;
		entityPool = new Actor[25];
		fillPool(entityPool);

		bulletsB = new Actor[20];
		fillPool(bulletsB);

		pickupspool = new Actor[25];
		fillPool(pickupspool);

		craftPool = new Vehicle[20];
		for (int i = 0; i < craftPool.length; i++) {
			craftPool[i] = new Vehicle(self);
		}

		decoyspool = new Actor[10];
		fillPool(decoyspool);

		carPool = new Actor[3];
		fillPool(carPool);

		obstaclePool = new Actor[5];
		fillPool(obstaclePool);
	}

	private final void fillPool(Actor[] pool) {
		for (int i = 0; i < pool.length; i++) {
			pool[i] = new Actor(self);
		}
	}

	// Pools are used round-robin: the oldest slot is reused
	final Actor acquire(Actor parent, byte type, boolean interpolate) {
		// Advancing before reading leaves the index on the slot handed out last.
		entityPoolIndex = (byte) ((entityPoolIndex + 1) % entityPool.length);
		Actor located = entityPool[entityPoolIndex];
		located.reset();
		located.parent = parent;
		located.setType(type);
		// Kinds 12 and 14 animate at speed 6, every other kind at 1.
		switch (type) {
			case 10 -> located.animSpeed = 1;
			case 12 -> located.animSpeed = 6;
			case 14 -> located.animSpeed = 6;
			default -> located.animSpeed = 1;
		}
		return located;
	}

	final Actor spawnChild(Actor parent, long offset, short angle,
	                   short speedDelta, byte kind,
	                   boolean interpolate) {
		// Flag 8 is set, speed is the parent's plus speedDelta and position the parent's plus
		// offset, and the actor lives 500 ms.
		Actor found = acquire(parent, kind, interpolate);
		int flags = found.flags;
		flags |= 8;
		found.setup((byte) flags, (short) (parent.speed + speedDelta), angle, false, addPacked(parent.position, offset));
		found.priority = 4;
		found.lifetime = 500;
		if (Actor.isGuided(kind)) {

		}
		if (Actor.isRotating(kind)) {
			found.flags |= 2;
		}
		found.lifetime = 500;
		found.heading = angle;
		found.activate();
		return found;
	}

	final Actor acquireAt(Actor[] pool, int index, byte kind, byte size) {
		Actor located = pool[index];
		// Reset runs before configure, so the kind and size set here are not cleared.
		located.reset();
		located.configure(kind, size);
		return located;
	}

	final Actor acquireSprite(byte kind) {
		bulletsB_index = (byte) ((bulletsB_index + 1) % bulletsB.length);
		return acquireAt(bulletsB, bulletsB_index, kind, (byte) -128);
	}

	final Actor acquirePickup(byte kind) {
		pickups_index = (byte) ((pickups_index + 1) % pickupspool.length);
		Actor nb = pickupspool[pickups_index];
		// Reusing a slot that still counts as an active type 26 or 23 pickup gives back its share
		// of Actor.pickupCount, which spawnPickup raises; the check reads the old type.
		if ((nb.kind == 26 || nb.kind == 23) && nb.inUse) {
			Actor.pickupCount--;
		}
		nb.setType(kind);
		nb.reset();
		return nb;
	}

	final Vehicle acquireCraft(byte kind) {
		craftPoolIndex = (byte) ((craftPoolIndex + 1) % craftPool.length);
		// craftPool is a Vehicle[] filled only with Vehicles in initPools, so it can pass as an
		// Actor[] and the cast holds.
		Vehicle eb = (Vehicle) acquireAt(craftPool, craftPoolIndex, kind,
				(byte) -128);
		eb.frame = 2;
		eb.leg = 0;
		return eb;
	}

	final Actor acquireTrail(byte kind) {
		decoyspool_index = (byte) ((decoyspool_index + 1) % decoyspool.length);
		return acquireAt(decoyspool, decoyspool_index, kind,
				(byte) -128);
	}

	final Actor acquireCar() {
		// Takes the first car not in use, or null when all three are active, so at most three cars
		// exist.
		Actor node = findIdle(carPool, false);
		if (node == null)
			return null;
		node.frame = 2;
		// The second configure argument is 8 one time in three and 10 otherwise.
		node.configure((byte) 18, chance(3) ? (byte) 8 : (byte) 10);
		node.reset();
		return node;
	}

	final Actor acquireObstacle() {
		obstaclePoolIndex = (byte) ((obstaclePoolIndex + 1) % obstaclePool.length);
		return acquireAt(obstaclePool, obstaclePoolIndex, (byte) 15,
				(byte) -128);
	}

	final Actor findIdle(Actor[] pool, boolean inUse) {
		for (int i = 0; i < pool.length; i++)
			if (pool[i].inUse == inUse)
				return pool[i];
		return null;
	}

	final Vehicle spawnCraft(byte kind, byte dropKind, long pos, int firstShotDelay,
	                    short shotInterval) {
		final Vehicle craft = acquireCraft(kind);

		int flags = craft.flags;
		// Craft get flags 2 and 8, start at rest heading 270 and live 4000 ms; kinds 8 and 9 begin
		// in state 1, others in state 2.
		flags |= 2 | 8;
		craft.setup((byte) flags, (short) 0, (short) 270, false, pos);
		craft.dropKind = dropKind;

		if (kind == 9) {
			craft.state = 1;
		} else if (kind == 8) {
			craft.state = 1;
		} else
			craft.state = 2;
		craft.nextShotTime = 0;
		craft.lastShotTime = -1;
		craft.lifetime = 4000;
		craft.firstShotDelay = (short) firstShotDelay;
		craft.shotInterval = shotInterval;

		return craft;
	}

	public final void drawCircle(final int x, final int y, final int color, int size,
	                      boolean preview) {
		if (preview) {
			// Preview size is 22/16 of the given size, at least 3, so 8 becomes 11.
			size = max(3, (size * 11 * 2) / 16);
		}
		graphics.setColor(color);
		graphics.fillArc(x - size / 2, y - size / 2, size, size, 0, 360);
		// The outline is one pixel larger than the fill, grey on black fills and black otherwise.
		size++;
		if (color == 0)
			graphics.setColor(0xAAAAAA);
		else
			graphics.setColor(0x000000);
		graphics.drawArc(x - size / 2, y - size / 2, size, size, 0, 360);
	}

	final void drawLayer(long clip, int color) {
		applyClip(clip);
		fillBackground(color);
		popClip();
	}

	final void drawLabel(long clip, int fontId, String text, int align) {
		applyClip(clip);
		drawText(fontId, text, align);
		popClip();
	}

	// Draws a two-segment line whose middle point is pushed off in a random direction
	final void drawSegment(int startX, int startY, int endX, int endY,
	                       int jitter, int colorA, int colorB) {
		long v = movePoint(pack((startX + endX) / 2, (startY + endY) / 2), randomMod(360), jitter);
		int px = high(v);
		int py = low(v);
		graphics.setColor(randomMod(2) == 0 ? colorA : colorB);
		graphics.drawLine(endX, endY, px, py);
		graphics.drawLine(px, py, startX, startY);

	}

	private static final int SLOT_SIZE = 3;

	/**
	 * Draws the top and bottom edges in 3-pixel steps, raising red by 1 and blue by 2 each step,
	 * which shades the lines across the width.
	 */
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
		graphics.drawLine(screenWidth - SLOT_SIZE, 0, screenWidth - 1, 0);
		graphics.drawLine(screenWidth - SLOT_SIZE, screenHeight - 1,
				screenWidth - 1, screenHeight - 1);
	}

	final void drawSoftKeyBar(boolean background, boolean fromCanvas, boolean labels) {
		// The bar and its inner label area are packed clip constants; every applyClip here is
		// matched by a popClip.
		applyClip(1262736113690L);
		if (background) {
			if (fromCanvas) {
				applyClip(1262736113690L);
				// The offscreen image is drawn 294 pixels up, so the bar shows that image's lower
				// rows.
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
		if (labels) {
			applyClip(1408663388815376L);
			graphics.setColor(0xFFCC99);
			String line1 = GameUtil.softKeyLabel(0);
			String line2 = GameUtil.softKeyLabel(1);
			drawText(1, line1, Graphics.LEFT | labelAnchor());
			drawText(1, line2, Graphics.RIGHT | labelAnchor());
			popClip();
		}
		popClip();
	}

	final void drawPanel(long clipGrid, boolean bottom) {
		final Display2 current = findItem();

		applyClip(clipGrid);
		// Overlay panels clear their background only on a full redraw or when opaque; other panels
		// always clear it.
		if (current.isOverlay()) {
			if (GameUtil.needsFullRedraw() || current.isOpaque()) {
				fillBackground(0);
			}
		} else
			fillBackground(0);
		current.paint(graphics, bottom);
		popClip();
		// A non-overlay panel with further pages gets the arrow from drawDiagonals.
		if (!current.isOverlay()
				&& current.currentPage() < current.pageCount() - 1) {
			drawDiagonals();
		}
	}

	final void drawDiagonals() {
		applyClip(31807973744377864L);
		graphics.setColor(0xffffff);
		// Each row is 2 pixels shorter and 1 pixel lower, forming a triangle pointing down.
		for (int i = screenWidth - 1, offset = 0; i >= 0; offset++, i -= 2)
			graphics.drawLine(offset, offset, offset + i, offset);
		popClip();
	}

	final void drawLeftBar() {
		int n = GameUtil.timeInState();
		long v = 15728648L;
		// The stripe height grows with time in the state and is full by its halfway point.
		int nxx = n + GameUtil.timeLeftInState();
		int height = unpackHeight(v);
		fillBand(min((height * n) / (nxx / 2), height), v, 15728960L);
	}

	final void drawRightBar() {
		int n = GameUtil.timeLeftInState();
		long v = 15728648L;
		int nxx = GameUtil.timeInState() + n;
		int height = unpackHeight(v);
		// Uses time left, so stripes stay full while more than half remains and shrink to nothing
		// at the end.
		fillBand(min((height * n) / (nxx / 2), height), v, 15728960L);
	}

	private final void fillBand(int limit, long v, long window) {
		applyClip(window);
		int height = unpackHeight(window);
		int step = unpackHeight(v);
		graphics.setColor(0x000000);
		// Fills a stripe of height limit every step rows across the window.
		for (int vpos = 0; vpos < height; vpos += step)
			graphics.fillRect(0, vpos, screenWidth, limit);
		popClip();
	}

	final void drawClipped(long rect, int delay, boolean bias) {
		int elapsed = GameUtil.timeInState();

		// Nothing appears until delay has passed in the current state.
		if (elapsed >= delay) {
			int lead = elapsed - delay;

			int other = GameUtil.timeLeftInState();
			int nxx = lead + other;

			applyClip(rect);
			final int cx = graphics.getClipX();
			final int cy = graphics.getClipY();
			final int cw = graphics.getClipWidth();
			final int ch = graphics.getClipHeight();
			int nx;
			int nw;
			// With bias the window opens from the centre as lead grows; without it the window
			// closes toward the centre as other shrinks.
			if (bias) {
				nx = screenWidth * other / nxx / 2;
				nw = screenWidth * lead / nxx;
			} else {
				nx = screenWidth * lead / nxx / 2;
				nw = screenWidth * other / nxx;
			}
			graphics.setClip(nx, cy, nw, ch);
			// The caption box is drawn inside the narrowed clip, then the clip returns to the
			// packed rectangle before popClip.
			drawCaptionBox();
			graphics.setClip(cx, cy, cw, ch);
			popClip();
		}
	}

	final void drawCaption(long clipA, long clipB, String label) {
		applyClip(clipA);
		drawCaptionBox();
		popClip();
		drawLabel(clipB, 1, label, Graphics.HCENTER | labelAnchor());
	}

	final int labelAnchor() {
		return Graphics.TOP;
	}

	private final void drawCaptionBox() {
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

	final void initLights() {
		if (lights == null)
			lights = new short[2][5];
		for (int n = 0; n < lights.length; n++)
			initLight(n);
	}

	private final void initLight(int n) {
		// Starts at a random screen edge through stepPosition and aims at a random point in the
		// play area.
		long pos = self.stepPosition(randomMod(4), 0, cameraY);
		short x0 = (short) quarterDiff(high(pos), 0);
		short y0 = (short) toScreenY(low(pos), cameraY);

		short angle = (short) angleOf(pack(randomMod(240) - 120 - x0,
				randomMod(294) - 56 - y0));
		lights[n][0] = x0;
		lights[n][1] = y0;
		lights[n][2] = angle;
		// v is 1..5: speed 80 / v and length 3 * v, so faster lights are shorter (80 and 3, down
		// to 16 and 15).
		int v = randomMod(5) + 1;
		lights[n][3] = (short) (80 / v);
		lights[n][4] = (short) (3 * v);
	}

	final void drawLights() {
		drawLight(0, 0xDD00);
		drawLight(1, 0xDD0000);
	}

	private void drawLight(final int n, final int color) {
		graphics.setColor(color);
		final short x0 = lights[n][0];
		final short y0 = lights[n][1];
		final short angle = lights[n][2];
		final short len = lights[n][4];
		// The line runs from the light's position forward by its length along its angle.
		long pos = movePoint(pack(x0, y0), angle, len);
		final int x1 = high(pos);
		final int y1 = low(pos);
		graphics.drawLine(x1, y1, x0, y0);
	}

	final void updateLights() {
		for (int n = 0; n < lights.length; n++) {
			short x0 = lights[n][0];
			short y0 = lights[n][1];
			short angle = lights[n][2];
			short speed = lights[n][3];
			long pos = movePoint(pack(x0, y0), angle, speed);
			int x1 = high(pos);
			int y1 = low(pos);
			// A light leaving the view, with its length as margin, is re-seeded at a new edge.
			if (!isInRange(x1, y1, lights[n][4]))
				initLight(n);
			else {
				lights[n][0] = (short) x1;
				lights[n][1] = (short) y1;
			}
		}
	}

	final void spawnBurst() {
		if (spawnPoint == null) {
			// The steering target is set once: x 0, half a view height ahead of the camera.
			spawnPoint = new int[] { 0, viewHeight / 2 };
		}
		final int sides = 4;
		final int DROP_COUNT = 20;
		for (int i = 0; i < DROP_COUNT; i++) {
			long pos = self.stepPosition(randomMod(sides), 0, cameraY);
			// Twenty drops start at random edges with random headings; countB tracks how many
			// remain for triggerHazard.
			spawnDrop((short) randomMod(360), pos);
		}
		this.countB = DROP_COUNT;
	}

	private void spawnDrop(short angle, long pos) {
		Actor sprite = acquireSprite((byte) 22);
		// Drops have no expiry (lifetime -1).
		sprite.setup((byte) 4, (short) 10, angle, true, pos);
		sprite.lifetime = -1;
		sprite.activate();
	}

	final void drawOrbitingFrame() {
		int now = clock.now();
		// Moves one degree per 350 ms on an ellipse 80 wide and 98 tall, lifted so its lowest
		// point sits at the origin.
		int d2 = cosScaled(now / 350 + 180 + 240, 80);
		int d3 = sinScaled(now / 350 + 180 + 240, 98) - 98;
		drawFrame(graphics, 1, d2, d3);
	}

	// Steers the entity toward the spawn point, wandering now and then
	final void updateTarget(Actor actor) {
		int now = clock.now();
		int toCX = spawnPoint[0] - high(actor.position);
		int toCY = spawnPoint[1] + cameraY - low(actor.position);
		// After 10 s alive an actor may pick a random heading, one chance in 30 per call.
		if (now - actor.spawnTime > 10000 && randomMod(1 * 30) == 0) {
			actor.heading = (short) randomMod(360);
		} else {
			int desiredAngle = angleOf(pack(toCX, toCY));
			int dangle = angleDelta(actor.heading, desiredAngle);
			// Turns a twentieth of the remaining angle each call.
			actor.heading = (short) ((actor.heading + 360 + dangle / 20) % 360);
		}
		// lastHazardTime is a shared timestamp, so all entities together make at most one hazard attempt
		// every 750 ms, and half of those attempts succeed.
		if (now - lastHazardTime > 750) {
			if (randomMod(2) == 0) {
				spawnHazard(actor);
			}
			lastHazardTime = now;
		}
	}

	private final void spawnHazard(Actor actor) {
		Actor shard = acquirePickup((byte) 21);

		short heading = (short) randomMod(360);
		int speed;
		// Shards heading between 181 and 359 degrees move at 4, the others at 11; each lives 1000
		// ms.
		if (heading > 180 && heading < 360)
			speed = 4;
		else
			speed = 11;
		shard.setup((byte) 1, (short) speed, heading, false, actor.position);
		shard.lifetime = 1000;
		shard.activate();
	}

	final void triggerHazard() {
		// Stops once countB reaches 10; each call releases a hazard from the first kind-22 actor
		// found.
		if (countB == 10) {
			return;
		}
		Actor node = this.getFirstNode();
		while (node != null) {
			if (node.kind == 22) {
				spawnHazard(node);
				node.state = 0;
				countB--;
				return;
			}
			node = node.next();
		}
	}

	protected final void spawnPickup(Actor entity) {
		// The sound plays for every entity except kind 18.
		if (entity.kind != 18) {
			self.playSound(13);
		}
		Actor pickup = self.acquirePickup((byte) 26);
		// The player's effect inherits its heading and speed. Anchored kinds move along the step
		// from anchor to position at that distance as speed, and others stay still.
		if (entity.kind == 17) {
			pickup.heading = entity.heading;
			pickup.speed = entity.speed;
		} else if (Actor.hasAnchor(entity.kind)) {
			long pos = subtractPacked(entity.position, entity.anchor);
			pickup.heading = (short) angleOf(pos);
			int x = high(pos);
			int y = low(pos);
			pickup.speed = (short) isqrt(x * x + y * y);
		} else {
			pickup.heading = 0;
			pickup.speed = 0;
		}
		pickup.position = entity.position;
		pickup.flags = 0;
		pickup.parent = entity;
		// Raised for each kind-26 effect; acquirePickup lowers it again when the slot is reused
		// while still active.
		Actor.pickupCount++;
		if (entity.kind == 17) {
			pickup.lifetime = 3000;
		} else
			pickup.lifetime = 1500;
		pickup.activate();
	}

	final void spawnBonusAt(final Actor actor) {
		// No bonus while more than two effects or 20 enemies are active, and then only one time in
		// four.
		if (Actor.pickupCount > 2 || Actor.enemyCount > 20)
			return;
		if (randomMod(4) > 0)
			return;
		Actor bonus = self.acquirePickup((byte) 19);
		bonus.speed = 15;
		bonus.heading = (short) randomMod(360);
		bonus.position = actor.position;
		bonus.flags = 9;
		// With two effects active the bonus lives 1000 ms instead of 2000.
		if (Actor.pickupCount > 1)
			bonus.lifetime = (short) (2000 / Actor.pickupCount);
		else
			bonus.lifetime = 2000;
		bonus.activate();

	}

	final void drawAfterimage(Actor actor, int cx, int cy, int delta, int size) {
		drawTowerRings(actor, cx, cy, delta, size, noBytes4, flashEnd, (byte) 102, 1);
	}

	final void drawExplosion(Actor actor, int cx, int cy, int delta, int size) {
		drawTowerRings(actor, cx, cy, delta, size, palette, glowB, (byte) -1, 4);
	}

	// Three staggered bursts; Integer.MIN_VALUE as x means "use the entity's anchor"
	private final void drawTowerRings(Actor actor, int cx, int cy, int delta, int size,
	                                  byte[] colorA, byte[] colorB, byte phase, int intensity) {
		int delay = actor.kind == 19 ? actor.lifetime : 2000;
		int x;
		int y;
		if (cx != Integer.MIN_VALUE) {
			x = cx;
			y = cy;
		} else {
			int ix = (int) (actor.anchor >> 32);
			int iy = (int) (actor.anchor & 0xffffffffL);
			x = ix - 0 >> 2;
			y = -(iy - cameraY >> 2);
		}
		// Each extra active effect removes one ring, down to a minimum of one.
		int rings = max(1, intensity - Actor.pickupCount);
		// The three bursts run a third of the delay apart and one pixel apart diagonally.
		int carry = delta % delay;
		drawTowerArcs(graphics, size, x - 1, y - 1, carry, delay, 0, rings, actor.spawnTime, colorA, colorB, phase, shadowA, shadowB);
		carry = (carry + delay / 3) % delay;
		drawTowerArcs(graphics, size, x, y, carry, delay, 0, rings, actor.spawnTime, colorA, colorB, phase, shadowA, shadowB);
		carry = (carry + delay / 3) % delay;
		drawTowerArcs(graphics, size, x + 1, y + 1, carry, delay, 0, rings, actor.spawnTime, colorA, colorB, phase, shadowA, shadowB);
	}

	final void drawShadow(int cx, int cy, int duration, int startTime) {
		int age = clock.now() - startTime;
		drawTowerArcs(graphics, 3, cx, cy, age, duration, 0, 1, startTime, palette, glowB, (byte) -1, shadowA, shadowB);
	}

	final void drawHitFlash(int x, int y, int duration, int startTime, Actor actor) {
		int age = clock.now() - startTime;
		// The parent sprite is redrawn for the first 200 ms of the flash.
		if (actor instanceof Actor && age < 200) {
			byte type = actor.kind;
			int frameIndex = Actor.hasStaticFrame(type) ? (int) actor.frame : actor.currentFrame();
			int imageIndex = frameForKind(type);
			if (getFrameImage(imageIndex, 0) != null)
				drawFrameAligned(graphics, imageIndex, x, y, frameIndex);
		}

		int fxRadius;
		int smokeCount;
		int ringCount;
		// More active effects mean fewer smoke and ring blobs, down to 5 and 6; the player and
		// kind 16 always get the full 14 and 10.
		if (actor.kind != 17 && actor.kind != 16) {
			if (actor.kind == 18) {
				fxRadius = 4;
			} else {
				fxRadius = 9;
			}
			smokeCount = max(5, 14 - Actor.pickupCount);
			ringCount = max(6, 10 - Actor.pickupCount);
		} else {
			fxRadius = 9;
			smokeCount = 14;
			ringCount = 10;
		}
		drawTowerArcs(graphics, fxRadius, x, y, age, duration, smokeCount, ringCount, startTime, palette, glowB, (byte) -1, shadowA, shadowB);
	}

	// Up to three overlapping rings of blobs plus an optional smoke ring
	final void drawTowerArcs(Graphics graphics, int size, int x, int y, int elapsed, int duration,
	                         int smokeCount, int ringCount, int seed, byte[] colorA, byte[] colorB, byte phase, byte[] blinkA, byte[] blinkB) {
		// Draws only during the effect and stops 150 ms before its end. With duration 2000 the
		// first ring shows from 0 to 1500 ms, the second from 250 to 916 and the third from 500 to
		// 1500.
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
				drawRing(graphics, x, y, size, elapsed, duration,
						smokeCount, 45 + seed, blinkA, blinkB);
			}
			return;
		}
	}

	// Blobs spread around (x, y), growing then shrinking, with a darker core
	private final void drawArcRing(Graphics graphics, int x, int y, int size,
								   int elapsed, int duration, int points, int seed, byte[] startColor, byte[] endColor,
								   byte shade) {
		// reach grows with elapsed time up to 3 * size, and each blob's distance varies by cos of
		// a seed-based angle.
		final int step = 145 + seed % 50;
		final int reach = elapsed * 3 * size / duration;
		final int remaining = duration - elapsed;
		// Colour starts at startColor plus the full endColor share and fades to startColor as
		// remaining falls; the core fades from red shade to black.
		final int outerColor = (startColor[0] & 0xff) + remaining * (endColor[0] & 0xff) / duration << 16
				| (startColor[1] & 0xff) + remaining * (endColor[1] & 0xff) / duration << 8
				| (startColor[2] & 0xff) + remaining * (endColor[2] & 0xff) / duration;
		final int innerColor = remaining * shade / duration << 16;
		final int maxRadius = 5 * size;
		int radius;
		// The blob radius rises smoothly to 5 * size during the first half and falls back in the
		// second: with size 4 it reaches 7 at a quarter of the duration.
		if (elapsed < duration / 2) {
			radius = oscillate(elapsed, duration, maxRadius);
		} else {
			radius = maxRadius - oscillate(elapsed, duration, maxRadius);
		}
		int diameter = 2 * radius;
		// With few effects all outer blobs are drawn before all cores, needing two colour changes;
		// otherwise colours alternate per blob.
		if (Actor.pickupCount < 3) {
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

    // Draws one frame of an expanding ring of sparks whose colour fades from startColor by colorDelta.
    private final void drawRing(Graphics graphics, int centerX, int centerY, int size, int step, int steps, int count,
            int seed, byte[] startColor, byte[] colorDelta) {
        int spread = 105 + seed % 40;
        // The ring's radius grows linearly to 16 * size over the steps.
        int radius = step * (16 * size) / steps;
        int remaining = steps - step;
        int color = (startColor[0] & 0xff) + remaining * (colorDelta[0] & 0xff) / steps << 16
                | (startColor[1] & 0xff) + remaining * (colorDelta[1] & 0xff) / steps << 8
                | (startColor[2] & 0xff) + remaining * (colorDelta[2] & 0xff) / steps;
        // All sparks show in the first half, then they drop linearly: count 14 at step 750 of 1000
        // shows 14 - 250 * 14 / 500 = 7.
        int visible = step <= steps / 2 ? count : count - (step - steps / 2) * count / (steps / 2);
        graphics.setColor(color);
        for (int n = 0; n < visible; n++) {
            int distance = sinScaled(seed + spread * n, radius);
            int angle = 360 * n / count;
            int x = centerX + cosScaled(angle, distance);
            int y = centerY - sinScaled(angle, distance);
            // Sizes above 8 draw round dots, above 2 small squares, otherwise single pixels.
            if (size > 8) {
                graphics.fillArc(x - 2, y - 2, 4, 4, 0, 360);
            } else if (size > 2) {
                graphics.fillRect(x, y, 2, 2);
            } else {
                graphics.drawLine(x, y, x, y);
            }
        }
    }

    void reduceObjective(int amount) {
        // Only while playing in state 13, and only while some objective remains.
        if (objective > 0 && GameUtil.getState() == 13) {
            objective -= amount;
        }
    }

    final void drawBars(boolean redraw) {
        // Health is scaled against 32, shields against maxShields and the objective bar against
        // objectiveMax.
        healthBarWidth = drawBar(self.currentNode.hitPoints, (byte) 32, 16326854326288388L, 16326854326288388L, 16763904,
                healthBarWidth, redraw, true);
        shieldBarWidth = drawBar(shields, maxShields, 16326888686026756L, 16326888686026756L, 16711884, shieldBarWidth, redraw,
                true);
        if (hasObjectiveBar) {
            objectiveBarWidth = drawBar(objective, objectiveMax, 15728644L, 15728644L,
                    self.currentLevelNumber() == 4 ? 16711748 : 65433, objectiveBarWidth, true, true);
        }
    }

    final short drawBar(byte value, byte max, long region, long frameRegion, int color, short previous,
            boolean redraw, boolean horizontal) {
        // The region is pushed only to read its size in local coordinates.
        applyClip(region);
        int length;
        if (horizontal) {
            length = this.screenWidth;
        } else {
            length = screenHeight;
        }
        popClip();
        // Example: a 100-pixel bar at 16 of 32 fills 50; falling from 60 it shows 59, and 59 - 50
        // = 9 exceeds the tolerance of 4, so it draws red.
        int tolerance = length / 25;
        int filled = value * length / max;
        // Unless redrawn, a bar that fell shrinks from its previous width by one pixel a frame,
        // in red while it is more than the tolerance above the value.
        short size = (short) (redraw ? filled : max(filled, previous - 1));
        drawLayer(frameRegion, 0);
        applyClip(region);
        fillBackground(4473941);
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        if (horizontal) {
            graphics.setClip(0, 0, size, screenHeight);
        } else {
            // Vertical bars fill from the bottom up.
            graphics.setClip(0, screenHeight - size, this.screenWidth, size);
        }
        if (size - filled > tolerance) {
            color = 16711680;
        }
        fillBackground(color);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        drawFrameAligned(graphics, 9, 0, 0, 0);
        popClip();
        return size;
    }

    final void drawLivesPanel(int count) {
        applyClip(1262736113690L);
        if (self.hasTrack) {
            fillBackground(0);
        } else {
            graphics.drawImage(self.getCanvasImage(), 0, -294, Graphics.TOP | Graphics.LEFT);
        }
        popClip();
        drawLives(count);
    }

    void drawLives(int count) {
        drawLayer(2253139843678209L, 0);
        applyClip(845717717581841L);
        int x = 0;
        int spacing = 15;
        // Filled icons for each life, then empty icons up to two, 16 pixels apart.
        for (int n = 0; n < count; n++) {
            drawFrame(graphics, 26, x, 0);
            x = x + spacing + 1;
        }
        for (int n = count; n < 2; n++) {
            drawFrame(graphics, 8, x, 0);
            x = x + spacing + 1;
        }
        popClip();
    }

    final void spawnSmallEffect(long position, byte size) {
        spawnEffect(position, size, (byte) 8, (short) 3000);
    }

    final void spawnEffect(long position, byte kind, byte flags, short lifetime) {
        // Kind 0 spawns nothing, and no effect starts while more than two are active.
        if (kind != 0 && Actor.pickupCount <= 2) {
            Actor effect = acquirePickup((byte) 23);
            effect.setup((byte) (effect.flags | flags), (short) 0, (short) 0, false, position);
            effect.lifetime = lifetime;
            effect.effectLevel = kind;
            effect.activate();
            Actor.pickupCount++;
            return;
        }
    }

    final void addMarker(int x, int y) {
        if (markers == null) {
            markers = new int[2][2];
        }
        markers[markerIndex][0] = x;
        markers[markerIndex][1] = y;
        // Slots are reused in turn, so only the two latest markers remain.
        markerIndex = (byte) ((markerIndex + 1) % markers.length);
    }

    final void drawMarker(int slot) {
        if (markers == null) {
            return;
        }
        int x = markers[slot][0];
        int y = markers[slot][1];
        // A slot holding Integer.MIN_VALUE in both coordinates is treated as empty.
        if (x == Integer.MIN_VALUE && y == Integer.MIN_VALUE) {
            return;
        }
        int screenX = quarterDiff(x, 0);
        int screenY = toScreenY(y, cameraY);
        self.drawSegment(screenX, screenY, screenX + 66, screenY, 6, 65280, 0);
    }

    final void playEffect(int sound, int channel, int volume) {
        if (effectsOn) {
            // The volume is passed only when the channel matches the current steering direction,
            // and playSound plays only then.
            self.playSound(sound, channel == self.steerDir ? volume : 0, self.soundVolume);
        }
    }

    final byte setupTargets(byte[] tiles, byte[] saved) {
        aliveTargets = 0;
        byte total = countTargets(tiles);
        targetHealth = new byte[total];
        // Without saved health every target starts at 18; with saved health the alive count is
        // rebuilt from it.
        if (saved == null) {
            aliveTargets = total;
            for (int n = targetHealth.length - 1; n >= 0; n--) {
                targetHealth[n] = 18;
            }
        } else {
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
            // Adding 128 undoes the storage offset: byte -36 is tile 92, a target tile.
            int tile = tiles[n] - -128;
            if (self.indexOfInt(targetTiles, tile) != -1) {
                count++;
            }
        }
        return count;
    }

    private final Actor createTarget(byte index) {
        Actor target = new Actor(self);
        target.effectLevel = index;
        target.setType((byte) 6);
        // Targets get flags 4 and 8, stand still and live 1000 ms per activation.
        target.setup((byte) (target.flags | 4 | 8), (short) 0, (short) 0, true, 0L);
        target.lifetime = 1000;
        return target;
    }

    final Actor spawnTarget(byte index, int x, int y) {
        Actor target = createTarget(index);
        target.position = pack(x, y);
        // index is the target's entry in targetHealth; tiles are spawned in track order, so the
        // nth target tile gets entry n, matching the count in countTargets.
        target.hitPoints = targetHealth[index];
        if (target.hitPoints == 0) {
            target.destroyed = true;
        }
        target.activate();
        return target;
    }

    final void onTargetDestroyed(Actor target) {
        // Writing the health back lets a later checkpoint save this target as destroyed.
        self.targetHealth[target.effectLevel] = target.hitPoints;
        aliveTargets--;
        // In level 4 the objective bar counts the remaining targets.
        if (self.currentLevelNumber() == 4) {
            objective = aliveTargets;
        }
        if (randomMod(3) == 0) {
            self.spawnRandom(target.position, (byte) 4);
        }
        if (aimedTarget == target) {
            aimedTarget = null;
        }
        if (randomMod(3) == 0) {
            spawnSmallEffect(target.position, (byte) (randomMod(2) + 1));
        }
    }

    final void updateTarget(Actor target, long playerPosition) {
        if (target.destroyed) {
            return;
        }
        int angle = angleOf(subtractPacked(playerPosition, target.position));
        int turn = angleDelta(target.heading, angle);
        // A target turns half of the remaining angle toward the player each call.
        target.heading = (short) ((360 + target.heading + turn / 2) % 360);
        int now = clock.now();
        // With nobody aiming and spawnInterval ms since the last shot, each target has a
        // one-in-three chance per call to start aiming.
        if (this.aimedTarget == null && now - lastShotTime > spawnInterval && randomMod(3) == 0) {
            this.aimedTarget = target;
            aimStartTime = now;
        } else if (this.aimedTarget == target) {
            // After 800 ms of aiming, two shots leave the two muzzles at 2 degrees either side of
            // the aim.
            if (now - aimStartTime <= 800) {
                return;
            }
            self.shotsFired += 2;
            spawnChild(target, target.muzzleOffset(true, false, angle), (short) ((angle + 2) % 360), shotSpeed,
                    (byte) 14, false);
            spawnChild(target, target.muzzleOffset(false, true, angle), (short) ((angle + 358) % 360),
                    shotSpeed, (byte) 14, false);
            lastShotTime = now;
            this.aimedTarget = null;
            aimStartTime = -1;
        }
    }

    final void drawTarget(Actor target, int x, int y, int frame, int sprite) {
        if (target.destroyed) {
            // A destroyed target draws a fixed wreck frame 10 pixels up and left.
            drawFrameAligned(graphics, 7, x - 10, y - 10, 0);
        } else {
            drawFrameAligned(graphics, sprite, x, y, frame);
            if (aimStartTime > 0 && target == aimedTarget) {
                drawAim(graphics, target);
            }
        }
    }

    final void drawAim(Graphics graphics, Actor target) {
        int heading = target.heading();
        self.drawMarkerAt(addPacked(target.position, target.muzzleOffset(true, false, heading)), 0);
        self.drawMarkerAt(addPacked(target.position, target.muzzleOffset(false, true, heading)), 0);
    }

    final void startLevel(byte level) {
        Graphics trackGraphics = self.getCanvasGraphics();
        trackGraphics.setColor(0);
        // The offscreen image is 330 pixels tall, a multiple of the 22-pixel row, so rows can wrap
        // around it.
        trackGraphics.fillRect(0, 0, 240, 330);
        // Min count and spread are both 16, so each layer draws exactly max(16, 0..16) = 16 noise
        // marks.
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
        markedCells = new int[0];
    }

    private final void drawScrollBackground() {
        graphics.setColor(0);
        // The sub-row offset (cameraY / 4) % 22 moves the image smoothly between row steps.
        int top = -260 + scaleDown(cameraY) % 22;
        // The offscreen image is a ring, so it is drawn twice, split at scrollOffset, to show a
        // continuous strip.
        graphics.drawImage(self.getCanvasImage(), -120, top - scrollOffset, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(self.getCanvasImage(), -120, top + (330 - scrollOffset), Graphics.TOP | Graphics.LEFT);
    }

    final void scrollTrack() {
        int pixels = scaleDown(cameraY);
        // A new row is drawn each time another 22 screen pixels have scrolled; at the normal speed
        // of 1 pixel per frame that is every 22 frames. lastRow stops the same row being drawn
        // twice while scrolling is stopped.
        if (pixels % 22 == 0 && lastRow != pixels) {
            lastRow = pixels;
            // Moves the ring's write position up one row, wrapping within 330.
            this.scrollOffset = (330 + this.scrollOffset - 22) % 330;
            int rowY = this.scrollOffset;
            Graphics trackGraphics = self.getCanvasGraphics();
            if (fadeRows > 0) {
                drawFadeRow(trackGraphics, rowY);
            } else {
                drawTrackRow(trackGraphics, rowY);
            }
        }
    }

    private final void drawTrackRow(Graphics graphics, int y) {
        int x = -1;
        // Eleven tiles of 22 pixels starting at x -1 cover 242 pixels, one more than the screen on
        // each side.
        for (int n = 0; n < 11; n++) {
            int tile = trackData[trackPos] - -128;
            drawTile(graphics, x, y, trackPos, tile);
            x += 22;
            trackPos++;
        }
        // At the end of the track data, level 6 stops scrolling; other levels loop the track with
        // a higher level, 13 noise rows, new marks, a pending event and a checkpoint.
        if (trackPos > trackData.length - 1) {
            if (self.currentLevelNumber() == 6) {
                scrollSpeed = 0;
            } else {
                level++;
                trackPos = 0;
                targetSpawnIndex = 0;
                fadeRows = 13;
                self.addMarks(level);
                self.eventPending = true;
                self.saveCheckpoint();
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
        int ground = indexOfByte(groundTiles, tile);
        // Ground tiles get a flat colour, and tile 99 adds a random speck.
        if (ground != -1) {
            fillCell(graphics, groundColors[ground], x, y);
            if (tile == 99) {
                drawNoise(graphics, x, y, 1, 21, 21, 0, 1, randomMod(2) == 0 ? 11184861 : 6710937);
            }
        } else {
            int target = indexOfInt(targetTiles, tile);
            // Target tiles also create their target actor as the row scrolls in.
            if (target != -1) {
                fillCell(graphics, targetColors[target], x, y);
                spawnTileTarget(graphics, x, y, tile);
            } else if (indexOfInt(pickupTiles, tile) != -1) {
                // In level 6 a pickup tile leaves a marker at the cell's world x on the spawn
                // line.
                if (self.currentLevelNumber() == 6) {
                    addMarker(fromScreen(x + 22 - 120, 0), cameraY + spawnOffset);
                }
                drawObject(graphics, x, y, tile);
            } else {
                drawObject(graphics, x, y, tile);
            }
        }
        if (indexOfInt(markedCells, cell) != -1) {
            drawMarkedCell(graphics, x, y);
        }
    }

    // Tiles 201, 202 and the listed ranges can never be marked.
    private final boolean isMarkable(byte tile) {
        int code = tile & 0xff;
        if (code != 201 && code != 202) {
            // The ranges are tested on the signed byte, so only codes 0..127 can fall in them.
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
            int cell = randomMod(trackData.length);
            // Probes forward from a random cell, wrapping, until a markable tile is found.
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
        // Codes 0..99 use sheet 30, 100..199 sheet 31 and 200 up sheet 32; tile 153 draws cell 52
        // of sheet 31.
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
        drawFrameAligned(graphics, sprite, x, y, (tile - 1) % 100);
    }

    private final void spawnTileTarget(Graphics graphics, int x, int y, int tile) {
        // A non-zero spawnBlock suppresses target creation while rows still draw.
        if (self.spawnBlock == 0) {
            Actor target = spawnTarget(targetSpawnIndex, fromScreen(x + 11 - 120, 0), cameraY + spawnOffset);
            targetSpawnIndex++;
            if (target.hitPoints == 0 && randomMod(3) == 0) {
                self.spawnSmallEffect(target.position, (byte) 1);
            }
        }
    }

    private final void drawMarkedCell(Graphics graphics, int x, int y) {
        drawTowerArcs(graphics, 3, x + 11, y + 5, 1000, 3000, 30, 0, randomMod(1000), palette, glowB, (byte) -1,
                sparkExtra, sparkExtra);
        drawFrameAligned(graphics, 7, x, y, randomMod(8));
        if (randomMod(3) == 0) {
            int progress = objectiveMax - objective;
            // The effect level grows with objective progress: progress * 3 / objectiveMax plus 0
            // or 1, and level 0 spawns nothing.
            spawnSmallEffect(pack(fromScreen(x + 11 - 120, 0), cameraY + spawnOffset),
                    (byte) (progress * 3 / objectiveMax + randomMod(2)));
        }
    }

    private final void fillCell(Graphics graphics, int color, int x, int y) {
        graphics.setColor(color);
        graphics.fillRect(x, y, 22, 22);
    }

    private final void drawNoise(Graphics graphics, int x, int y, int size, int width, int height, int minCount,
            int spread, int color) {
        // Draws max(minCount, random 0..spread) marks: single pixels for size 0, squares
        // otherwise.
        int count = max(minCount, randomMod(spread + 1));
        graphics.setColor(color);
        for (int n = 0; n < count; n++) {
            int px = x + randomMod(width);
            int py = y + randomMod(height);
            if (size == 0) {
                graphics.drawLine(px, py, px, py);
            } else {
                graphics.drawRect(px, py, size, size);
            }
        }
    }

    final void drawScroll() {
        drawScrollBackground();
    }

    final void createThumbnails() {
        // Six level slots plus two for the shared images stored in the last two slots.
        thumbnails = new Image[self.getMenuItemCount() + 2];
    }

    final void ensureThumbnails() {
        if (thumbnails == null) {
            thumbnails = new Image[self.getMenuItemCount() + 2];
        }
    }

    final void drawDialog(String title, String message, boolean prompt, int thumbnail) {
        drawLayer(15728937L, 0);
        if (title != null) {
            drawLabel(1407396373397519L, 2, title, Graphics.LEFT | labelAnchor());
        }
        drawLabel(1407456502939664L, 1, message, Graphics.LEFT | labelAnchor());
        applyClip(1407546697318498L);
        // The thumbnail is centred in the image area and the grid edges are drawn over it.
        if (self.thumbnails != null && self.thumbnails[thumbnail] != null) {
            graphics.drawImage(self.thumbnails[thumbnail], unpackWidth(1407546697318498L) / 2,
                    unpackHeight(1407546697318498L) / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        drawGrid();
        popClip();
        if (prompt) {
            drawPanel(1407997668884627L, false);
        }
    }

    public int getEntryCount() {
        return self.countUnlocked();
    }

    public int getColumns(int index) {
        return 2;
    }

    public String getLabel(int index) {
        return getString(53 + self.nthSelectedIndex(index));
    }

    final void drawMenu(boolean withPanel) {
        if (withPanel) {
            drawLayer(927728664648L, 0);
        }
        applyClip(936318599238L);
        int selected = getMenuSelection();
        int total = getMenuSize();
        int range = 2;
        // Shows five rows, two either side of the selection; out-of-range items still use their
        // row, so the selection always sits in the middle row.
        int item = selected - range;
        int row = 0;
        while (item <= selected + range) {
            if (item >= 0 && item <= total - 1) {
                drawMenuItem(item, row, selected);
            }
            item++;
            row++;
        }
        drawMenuFrame(selected);
        popClip();
    }

    final void drawMenuItem(int item, int row, int selected) {
        // The row offset moves only the translation, so each row reuses one packed rectangle.
        applyClipAt(18578284775079950L, 0, row * unpackHeight(18578284775079950L));
        String label = getMenuItemText(item);
        drawText(2, label, Graphics.LEFT | labelAnchor());
        // Unselected items are dimmed by a black hatch every other pixel.
        if (item != selected) {
            int width = textWidth(2, label);
            graphics.setColor(0);
            for (int y = 1; y < screenHeight; y += 2) {
                graphics.drawLine(0, y, width, y);
            }
            for (int x = 1; x < width; x += 2) {
                graphics.drawLine(x, 0, x, screenHeight);
            }
        }
        popClip();
    }

    private final void drawMenuFrame(int selected) {
        applyClip(1073757552645L);
        // The frame hugs the selected label starting at x 64 and flares outward by one pixel per
        // row toward the top.
        int right = 64 + textWidth(2, getMenuItemText(selected)) + 2;
        int y = screenHeight - 1;
        int inset = 1;
        while (y >= 0) {
            graphics.setColor(y == 0 ? 7820680 : 4465237);
            int left = 64 - inset;
            int edge = right + inset;
            graphics.drawLine(0, y, left - 1, y);
            graphics.drawLine(edge + 1, y, screenWidth - 1, y);
            graphics.setColor(7820680);
            graphics.drawLine(left, y, left, y);
            graphics.drawLine(edge, y, edge, y);
            y--;
            inset++;
        }
        int state = getMenuItemValue(selected);
        // A menu value of 2 means no state icon.
        if (state != 2) {
            applyClip(10697105677811725L);
            drawFrameAnchored(graphics, 6, 0, 0, screenWidth, screenHeight, state);
            popClip();
        }
        popClip();
    }

    public final void refreshScores() {
        updateScoreText();
    }

    public final void clearPanel() {
        drawLayer(15728960L, 0);
    }

    public final void drawGameOver() {
        drawSoftKeyBar(true, false, true);
        int thumbnail = thumbnails != null ? thumbnails.length - 1 : -1;
        drawDialog(null, getString(9), false, thumbnail);
        drawScores(1408122222870544L, 1408190942347280L, false);
    }

    final void updateScoreText() {
        formatNumber(highScoreChars, highScore);
        formatNumber(scoreChars, score);
    }

    final void drawScores(long scoreRegion, long highScoreRegion, boolean centered) {
        String scoreLabel = getString(11);
        String highScoreLabel = getString(12);
        int width = unpackWidth(scoreRegion);
        // The label column is as wide as the longer label plus a fifteenth of the region, and
        // seven digits follow it.
        int labelWidth = max(textWidth(1, scoreLabel), textWidth(1, highScoreLabel)) + width / 15;
        int total = labelWidth + textWidth(1, "0000000");
        int x = centered ? (width - total) / 2 : 0;
        applyClip(scoreRegion);
        drawText(1, scoreLabel, x, 0, Graphics.LEFT | labelAnchor());
        drawObject(1, graphics, scoreChars, 0, 7, x + labelWidth, 0, Graphics.LEFT | labelAnchor());
        popClip();
        applyClip(highScoreRegion);
        drawText(1, highScoreLabel, x, 0, Graphics.LEFT | labelAnchor());
        drawObject(1, graphics, highScoreChars, 0, 7, x + labelWidth, 0, Graphics.LEFT | labelAnchor());
        popClip();
    }

    final void drawScore() {
        drawLayer(49822363666743307L, 0);
        applyClip(50103830053388302L);
        drawObject(2, graphics, scoreChars, 0, 7, 0, 0, Graphics.LEFT | labelAnchor());
        popClip();
    }

    final boolean addScore(int points) {
        // Points are scaled by 10 and doubled when option 3 is on, so addScore(60) adds 600 or
        // 1200; only state 13 scores, and the total stays within 0..9999999, the seven digits
        // shown.
        int amount = points * 10;
        if (GameUtil.getState() != 13) {
            return false;
        }
        if (isOptionEnabled(3)) {
            amount *= 2;
        }
        score += amount;
        if (score > 9999999) {
            score = 9999999;
        } else if (score < 0) {
            score = 0;
        }
        return true;
    }

    final void awardPoints(byte kind) {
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
        Actor debris = acquirePickup(type);
        debris.setup((byte) 10, (short) 20, angle, false, position);
        debris.lifetime = 10;
        debris.activate();
    }

    final void drawPulse(int x, int y, int width, int height) {
        // The clock in milliseconds is used as degrees, so the grey level rises and falls every
        // 360 ms.
        int pulse = sinScaled(clock.now(), 128);
        graphics.setColor(pulse + 128 << 16 | pulse + 128 << 8 | 0x80);
        graphics.fillRect(x - width / 2 + 1, y - height / 2 + 1, width - 2, height - 2);
    }

    final void createPlayer() {
        currentNode = new Actor(self);
        // The player is kind 17 with 32 health, heading 90 at scroll speed, and starts with two
        // extra lives.
        currentNode.configure((byte) 17, (byte) 17);
        currentNode.setup((byte) (currentNode.flags | 2), (short) scrollSpeed, (short) 90, false, 0L);
        currentNode.hitPoints = 32;
        currentNode.position = pack(0, playerStartY);
        currentNode.activate();
        lives = 2;
        self.hitCount = 0;
    }

    final void resetPlayer() {
        steerDir = 0;
        lastPlayerShotTime = 0;
        lastProximityTime = 0;
        if (currentNode != null) {
            currentNode.position = pack(0, playerStartY);
            currentNode.hitPoints = 32;
            currentNode.destroyed = false;
            currentNode.mode = 2;
            currentNode.spawnTime = clock.now();
            currentNode.seed = (byte) randomMod(127);
            currentNode.step = 0;
            currentNode.targetIndex = -1;
            currentNode.lastTime = 0L;
            self.hitCount = 0;
        }
    }

    final void steerCar(Actor car, int now) {
        // In level 6, state 41, while the AI car is off screen, the player's car drives itself: x
        // moves 10% toward the centre and y 30 units forward.
        if (self.currentLevelNumber() == 6 && GameUtil.getState() == 41 && !self.isNearPlayer(self.aiCar)) {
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

        // Steering moves 48 units sideways; forward speed is scrollSpeed, 52 with up held and -44
        // with down held.
        int dxDelta = stepX * laneWidth;
        int targetY;
        if (stepY == 0) {
            targetY = scrollSpeed;
        } else {
            targetY = scrollSpeed - stepY * gearRatio;
        }

        int nx = high(car.position) + dxDelta;
        int ny = low(car.position) + targetY;

        int clampX = quarterDiff(nx, 0);
        int clampY = toScreenY(ny, cameraY);
        // The car stays within 102 pixels of the centre and between 204 pixels ahead of and 28
        // pixels behind the camera line.
        if (clampX > 102) {
            nx = scaleUp(102);
            dxDelta = 0;
        } else if (clampX < -102) {
            nx = scaleUp(-102);
            dxDelta = 0;
        }
        if (clampY < -204) {
            ny = cameraY + scaleUp(204);
        } else if (clampY > 28) {
            ny = cameraY + scaleUp(-28);
        }
        // anchor keeps the previous position, which spawnPickup uses as the car's motion.
        if (!car.isBlockedAt(car.position)) {
            car.anchor = car.position;
            car.position = pack(nx, ny);
        }

        // nextCheckTime != -1 opens a 500 ms window after a kind-0 pickup. During it the gun
        // fires every frame in mode 3 and the other keys are ignored.
        if (nextCheckTime != -1) {
            if (now - nextCheckTime > 500) {
                nextCheckTime = -1;
            } else {
                // The sideways step is added to shots only while the car keeps steering the same
                // way.
                fireShots(now, (stepX == steerDir ? dxDelta : 0), 3);
            }
        } else {
            // Key code -2 fires the alternating gun.
            if (isKeyDown(2)) {
                self.fireAlternating(now, stepX, dxDelta);
            }
            if (isFireKey()) {
                fireShots(now, (stepX == steerDir ? dxDelta : 0), gunLevel);
                self.effectsOn = true;
            }

            if (isKeyPressed(Canvas.GAME_A)) {
                // The shock costs 3 shields, needs 1500 ms since the last one and, when any car is
                // caught, raises the retarget interval to its maximum.
                if (self.shields > 0 && (now - lastProximityTime) > 1500) {
                    if (self.checkProximity()) {
                        self.playSound(16);
                        self.shields = (byte) max(self.shields - 3, 0);
                        lastProximityTime = now;
                        self.adjustRetargetInterval(4000);
                    }
                }
            }
        }
        steerDir = (byte) stepX;
    }

    private boolean isFireKey() {
        return isKeyPressed(Canvas.FIRE) || isKeyHeld(Canvas.KEY_NUM5) || isKeyHeld(Canvas.KEY_POUND);
    }

    final void resetCheckTime() {
        nextCheckTime = clock.now();
    }

    /**
     * Mode 0 alternates sides at most every 450 ms. Modes 1 and 2 fire both sides every 450 and
     * 260 ms. Mode 3 alternates on every call with no gap and leaves lastPlayerShotTime alone.
     */
    final void fireAlternating(int now, int stepX, int dx) {
        fireShots(now, stepX == steerDir ? dx : 0, 0);
    }

    final void fireShots(int time, int i, int mode) {
        int delta = time - lastPlayerShotTime;
        // Shots leave half the car's width to each side and 112 units (28 pixels) ahead.
        int sideOffset = scaleUp(currentNode.halfWidth());
        int forwardOffset = scaleUp(28);

        if (mode == 0) {
            if ((delta > 450)) {
                // Each alternating shot uses the opposite side from the previous one.
                fireAlternateSide(i, sideOffset, forwardOffset);
                lastPlayerShotTime = time;
            }
        } else if (mode == 1) {
            fireBothIfDue(time, i, sideOffset, forwardOffset, delta, 450);
        } else if (mode == 2) {
            fireBothIfDue(time, i, sideOffset, forwardOffset, delta, 260);
        } else if (mode == 3) {

            fireAlternateSide(i, sideOffset, forwardOffset);
        }
    }

    private final void fireBothIfDue(int time, int i, int a1, int a2, int gap, int limit) {
        if ((gap > limit)) {
            self.playSound(12);
            fireLeftShot(i, a1, a2);
            fireRightShot(i, a1, a2);
            lastPlayerShotTime = time;
        }
    }

    private final void fireAlternateSide(int i, int a1, int a2) {
        self.playSound(12);
        if (leftSide) {
            fireLeftShot(i, a1, a2);
        } else {
            fireRightShot(i, a1, a2);
        }
    }

    private final void fireRightShot(int i, int a1, int a2) {
        spawnChild(currentNode, pack((-a1) + i, a2), currentNode.heading, trackBase, (byte) 10, true);
        // Each side flips leftSide, so the next alternating shot uses the other side.
        leftSide = true;
    }

    private final void fireLeftShot(int i, int a1, int a2) {
        spawnChild(currentNode, pack(a1 + i, a2), currentNode.heading, trackBase, (byte) 10, true);
        leftSide = false;
    }

    static final void steerTowards(Actor car, int time, int move, int lastMove) {
        // A scripted sequence runs first: for 75 ms frames follow the first curveData row, until
        // 300 ms the second, then control returns to steering.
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

        // Frame 2 is straight and 0 and 4 are full leans; reversing direction snaps back to
        // straight.
        if ((move > 0 && lastMove < 0) || (move < 0 && lastMove > 0)) {
            car.frame = 2;
        } else {
            boolean change = false;
            if (move == 0) {
                if (car.frame != 2) {
                    change = true;
                }
            } else {
                if (car.frame != 0 && car.frame != 4) {
                    change = true;
                }
            }

            // Otherwise the frame moves one step toward the lean, or back toward 2, at most every
            // 100 ms: from 2, steering right gives 3, then 4.
            if (change && time - car.animTime > 100) {
                int step = (move == 0) ? ((car.frame > 2) ? -1 : 1) : clamp(move, -1, 1);

                car.frame = (byte) clamp(car.frame + step, 0, 4);
                car.animTime = time;
            }
        }
    }

    final void spawnAiCar() {
        int levelNumber = self.currentLevelNumber();
        lastAiShotTime = 0;
        aiCanFire = false;
        retargetInterval = 4000;
        targetOffset = 0;

        dragging = true;
        tilt = tiltMin;
        aiCar = new Actor(self);
        aiCar.configure((byte) 16, (byte) 17);
        int hx = high(currentNode.position);
        // In level 5 the AI car starts 500 units to the left or right of the player.
        if (levelNumber == 5) {
            hx += (randomMod(2) == 0) ? -500 : (500);
        }
        // Starts tiltMin (358 units) ahead of the player, with 40 health that the objective bar
        // follows.
        int hy = low(currentNode.position) + tiltMin;
        aiCar.setup((byte) (aiCar.flags | 2), (short) scrollSpeed, (short) 90, false, pack(hx, hy));
        aiCar.hitPoints = 40;
        aiCar.animStep = -1;
        aiCar.activate();
        self.hasObjectiveBar = true;
        self.objective = aiCar.hitPoints;
        self.objectiveMax = aiCar.hitPoints;
    }

    final void moveCar(Actor car) {
        // With scrolling stopped the car halts, except in state 41 where it drives on at speed 20.
        if (scrollSpeed == 0) {
            if (GameUtil.getState() == 41) {
                car.speed = 20;
            } else {
                car.speed = 0;
            }
        }
        int levelNumber = self.currentLevelNumber();

        car.move();

        int time = clock.now();
        // targetOffset is re-picked once per retargetInterval ms. Level 6 always uses 0.
        if ((time - lastRetargetTime) > retargetInterval) {
            if (levelNumber == 6) {
                targetOffset = 0;
            } else {
                // Picks a new x target in -180..179.
                targetOffset = (short) ((randomMod(baseSpeed) - baseSpeed / 2));
            }
            lastRetargetTime = time;
        }
        int hx = high(car.position);
        int move = 0;
        // Moves at most 15 units sideways per frame toward the target.
        if (hx > targetOffset) {
            move = max(-15, targetOffset - hx);
        } else if (hx < targetOffset) {
            move = min(15, targetOffset - hx);
        }
        short prevTilt = tilt;
        // In level 6 near the end of the fade rows the distance eases toward tiltRest, 10% per
        // frame.
        if (levelNumber == 6 && self.fadeRows < 3) {
            tilt = (short) ((180 * tilt + 20 * tiltRest) / 200);
        } else if (dragging) {
            tilt = (short) (tilt + (levelNumber == 6 ? 1 : 4));
            // Otherwise the distance swings between tiltMin and tiltMax, 4 units per frame (level
            // 6: 1 up, 2 down), stepping back once at each turn.
            if (tilt > tiltMax) {
                tilt = (short) (prevTilt - (levelNumber == 6 ? 2 : 4));
                dragging = false;
            }
        } else {
            tilt = (short) (tilt - (levelNumber == 6 ? 2 : 4));
            if (tilt < tiltMin) {
                tilt = (short) (prevTilt + (levelNumber == 6 ? 1 : 4));
                dragging = true;
            }
        }

        car.moveTo(car, pack(high(car.position) + move, low(car.position) + (tilt - prevTilt)));
        steerTowards(car, clock.now(), move, lastAiMove);
        lastAiMove = (short) move;
        fireAiShots(car, move, time);
    }

    final void fireAiShots(Actor car, int i, int time) {
        int gap = time - lastAiShotTime;
        // Once allowed, fires 1500 ms apart at most, with a 7-in-10 chance each check.
        if (aiCanFire && (gap) > 1500 && randomMod(10) > 2) {
            int hA = scaleUp(car.halfWidth());
            int off = ((-hA) + i);
            int hB = scaleUp(41);
            spawnChild(car, pack(off, hB), car.heading, trackBase, (byte) 10, true);
            spawnChild(car, pack(hA + i, hB), car.heading, trackBase, (byte) 10, true);
            self.shotsFired += 2;
            lastAiShotTime = time;
        }
    }

    final void adjustRetargetInterval(int i) {
        // retargetInterval stays in 300..4000. Each spawn lowers it by 1000, and a release lowers it by 2000,
        // so targets change faster.
        retargetInterval = (short) clamp(retargetInterval + i, 300, 4000);
    }

    final Actor spawnCar(long l) {
        // Spawns nothing while four cars exist; the pool limits them to three in any case.
        if (countActorsOfType(18) >= 4) {
            return null;
        }
        lastSpawnTime = clock.now();
        Actor car = acquireCar();
        int kind;
        if (car == null) {
            return null;
        }
        // The edge picks the heading: from the top 220..269, the right 130..179, the bottom 40..89
        // and the left -25..24, each pointing into the view.
        kind = randomMod(4);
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
        // Long.MIN_VALUE asks for a spawn point at the chosen edge.
        car.setup((byte) (car.flags | 2), carType, (short) 0, true, (l == Long.MIN_VALUE ? stepPosition(kind, 0, cameraY) : l));
        car.hitPoints = 1;
        car.activate();
        // Each spawn shortens the next delay by 100 ms, down to 1000.
        if (spawnDelay > 1000) {
            spawnDelay -= 100;
        }
        adjustRetargetInterval(-1000);
        if (self.currentLevelNumber() != 6) {
            aiCanFire = true;
        }
        return car;
    }

    final void chaseTarget(Actor car) {
        if (aiCar == null) {
            if (car.holder != null) {
                car.hitPoints = 0;
            }

            return;
        }
        // A held car is released after being held 3 s and 2 s after its last release, which lowers
        // the retarget interval by 2000.
        if (car.holder != null) {
            int time = clock.now();
            if (time - car.attachTime > 3000 && time - car.animTime > 2000) {
                car.holder.release(car, 3, false);
                car.animTime = time;
                adjustRetargetInterval(-2000);
            }
            return;
        }
        // A marked car slows toward scroll speed and turns halfway toward heading 90.
        if (car.marked) {
            car.speed = (short) ((car.speed + scrollSpeed) / 2);
            car.heading = (short) ((car.heading + 90) / 2);
        }

        // Even serials chase the player, odd ones the AI car.
        boolean useGc = ((car.serial % 2) == 0);

        long offsetPacked = subtractPacked(useGc ? currentNode.position : aiCar.position, car.position);
        int ox = high(offsetPacked);
        int oy = low(offsetPacked);
        int dist = isqrt(ox * ox + oy * oy);
        // After 3 s alive, a car within the chased car's grab radius stops and attaches at its
        // current offset.
        if (car.age() > 3000 && dist < (useGc ? currentNode.grabRadius : aiCar.grabRadius)) {
            car.speed = 0;
            car.grabOffset = offsetPacked;
            car.holder = useGc ? currentNode : aiCar;
            car.attachTime = clock.now();
        } else {
            int c1 = angleOf(offsetPacked);
            int k = angleDelta(car.heading, c1);
            // Otherwise it turns a sixth of the way toward the chased car each call.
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
        int cy = toScreenY(low(currentNode.position), cameraY);
        for (Actor car = getFirstNode(); car != null; car = car.next()) {
            if (car.kind != 18 || !((car.inUse))) {
                continue;
            }
            int ox = quarterDiff(high(car.position), 0);
            int oy = toScreenY(low(car.position), cameraY);
            int dx = (cx - ox);
            int dy = (cy - oy);
            // Cars within 120 screen pixels of the player are marked, and clearNearCars destroys
            // them one second later.
            if (isqrt(dx * dx + dy * dy) < 120) {
                car.marked = true;
                found = true;
            }
        }
        return found;
    }

    final void clearNearCars() {
        for (Actor car = getFirstNode(); car != null; car = car.next()) {
            if (car.kind != 18 || !((car.inUse))) {
                continue;
            }
            if (car.marked) {
                car.hitPoints = 0;
            }
        }
        proximityTime = -1;
    }

    final Actor findFirstCar() {
        for (Actor car = getFirstNode(); car != null; car = car.next()) {
            if (car.kind == 18) {
                return car;
            }
        }
        return null;
    }

    final void drawWarning(int now, int x, int y) {
        // Draws a flickering line from the car to the player for one second after a shock.
        if (now - proximityTime < 1000) {
            drawSegment(x, y, quarterDiff(high(currentNode.position), 0), toScreenY(low(currentNode.position), cameraY) + 5, 10, 0x00FFFFFF, 0x000099FF);
            return;
        }
    }

    final void resetObstacleTimer(int now) {
        lastUpdateTime = now;
        // Half of all cycles will spawn an obstacle.
        obstacleDue = (randomMod(2) == 0);
        warningPlayed = false;
    }

    final Actor spawnObstacle(int edge) {
        // animPhase caps the number of obstacles; reusing a slot that is still active does not
        // raise the count.
        if (obstacleCount >= animPhase) {
            return null;
        }
        Actor car = acquireObstacle();
        if (car == null) {
            return null;
        }

        if (!car.inUse) {
            obstacleCount++;
        }
        car.setup((byte) (car.flags | 4 | 16), obstacleType, (short) randomMod(360), true, stepPosition(edge, 0, cameraY));
        car.configure((byte) 15, (byte) 11);
        car.lifetime = 10500;
        car.hitPoints = 1;
        car.activate();
        return car;
    }

    final void updateObstacles() {
        int now = clock.now();
        int remaining = spawnCooldown - ((now - lastUpdateTime));
        // The warning sound plays once, 1500 ms before a due spawn.
        if (!warningPlayed && obstacleDue && remaining < 1500) {
            self.playSound(15);
            warningPlayed = true;
        }
        if ((now - lastUpdateTime) < spawnCooldown) {
            return;
        }
        // Spawning needs obstacleDue, room under maxObstacles and screen state 13. The timer
        // restarts either way.
        if (obstacleDue && obstacleCount < animPhase && GameUtil.getState() == 13) {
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
        // reversed makes the player the target, otherwise the AI car.
        Actor target = reversed ? currentNode : aiCar;
        if (target != null) {
            int c1 = angleOf(subtractPacked(target.position, car.position));
            if (c1 != car.heading) {
                int k = angleDelta(car.heading, c1);
                // Turns a fifth of the remaining angle each call.
                car.heading = (short) ((360 + car.heading + k / 5) % 360);
            }
        }
    }

    final void drawTargetMarker(int i) {
        if (animPhase <= 0) {
            return;
        }
        // With no obstacles yet, brackets show only in the 1500 ms warning before a due spawn in
        // state 13.
        if (obstacleCount == 0) {
            int left = spawnCooldown - ((i - lastUpdateTime));
            if (!obstacleDue || left <= 0 || left > 1500 || GameUtil.getState() != 13) {
                return;
            }
        }

        Actor target = reversed ? currentNode : aiCar;
        int half = target.size + 5;
        int cx = quarterDiff(high(target.position), 0);
        int cy = toScreenY(low(target.position), cameraY);
        int x0 = cx - half;
        int x1 = cx + half;
        int y0 = cy - half;
        int y1 = cy + half;
        // Always 11; the black pass outlines the yellow corner brackets drawn after it.
        int sz = max(4, 11);
        graphics.setColor(0);
        graphics.fillRect(x0 - sz + 2 - 1, y0 - 1, sz + 2, 4);
        graphics.fillRect(x0 - 1, y0 + 2 - sz - 1, 4, sz - 2 + 2);
        graphics.fillRect(x1 - 2, y1 - 2 - 1, 4, sz + 2);
        graphics.fillRect(x1 - sz + sz, y1 - 2 - 1, sz - 2 + 2, 4);

        graphics.setColor(fadeColor(0x00FFFF00, clock.now(), 3));
        graphics.fillRect(x0 - sz + 2, y0, sz, 2);
        graphics.fillRect(x0, y0 + 2 - sz, 2, sz - 2);
        graphics.fillRect(x1 - 2 + 1, y1 - 2, 2, sz);
        graphics.fillRect(x1 - sz + 1 + sz, y1 - 2, sz - 2, 2);
    }

    final void drawParticles(int i, short[][] ss, int color, int i2, int i3, boolean z) {
        graphics.setColor(color);
        short[] xs = ss[0];
        short[] ys = ss[1];
        // Particles drift down by time / i3 and wrap every 294 rows.
        int shift = i / i3;
        // Each active effect skips more particles: with two effects only every third is drawn.
        int step = Actor.pickupCount + 1;
        for (int idx = xs.length - 1; idx >= 0; idx -= step) {
            short px = xs[idx];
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
        // The four quarters fill the right and left halves of two stacked bands, the second 147
        // rows higher.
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

    // The icon is a plain square in the kind's colour; no kind needs more setup.
    final void prepareIcon(byte kind) {
    }

    final void drawCarIcon(int x, int y, Actor car, int now) {
        graphics.setColor(fadeColor(colorForType(car.kind), now, 3));
        prepareIcon(car.kind);
        graphics.fillRect(x - 7 + 4, y - 7 + 4, 7, 7);
    }

    final boolean handleCollision(Actor collector, Actor pickup) {
        // Pickups act only in states 13 and 33.
        int state = GameUtil.getState();
        if (state != 13 && state != 33) {
            return false;
        }
        switch (pickup.kind) {
        // The AI car (kind 16) refuses gun, shield and shield-charge pickups.
        case 0:
            if (collector.kind == 16) {
                return false;
            }
            // Starts the 500 ms burst and raises the gun level, up to 2.
            resetCheckTime();
            if (gunLevel < 2) {
                gunLevel++;
            }
            break;
        case 1:
            if (collector.kind == 16) {
                return false;
            }
            if (shield < 3) {
                shield = 3;
            }
            break;
        case 2:
            self.startRing(false, collector);
            break;

        case 3:
            if (collector.kind == 16) {
                return false;
            }
            if (self.shields < 16) {
                self.shields = (byte) min(self.shields + 12, 16);
            }
            break;
        // Health adds 12, capped at 32 for the player and 40 for the ally.
        case 4:
            if (collector.kind == 17) {
                if (collector.hitPoints < 32) {
                    collector.hitPoints = (byte) min(collector.hitPoints + 12, 32);
                }
            } else if (collector.hitPoints < 40) {
                collector.hitPoints = (byte) min(collector.hitPoints + 12, 40);
                // The ally's bar and the level's fail test follow its health.
                objective = collector.hitPoints;
            }
            break;
        case 5:
            spawnDebris(pickup.position, (short) (90), (byte) 24);
            break;
        }
        self.playSound(14);
        // Kind 5 scores 250 (2500 points after scaling), every other kind 5.
        if (pickup.kind == 5) {
            addScore(250);
        } else {
            addScore(5);
        }

        pickup.remove();
        return true;
    }

    protected final void spawnAt(long position, byte kind) {
        // -1 means no drop.
        if (kind == -1) {
            return;
        }
        Actor car = acquireTrail(kind);
        // Drops drift slowly downward and live 10 s.
        car.setup((byte) 9, (short) 2, (short) 270, false, position);
        car.hitPoints = 1;
        car.lifetime = 10000;
        car.activate();
    }

    final void spawnRandom(long position, byte dropKind) {
        // Only 7 of the 14 outcomes spawn. Case 5 needs level 5 or 6, and case 6 spawns nothing
        // when dropKind is -1.
        switch (randomMod(14)) {
        case 0:
            spawnAt(position, (byte) 1);
            break;
        case 1:
            spawnAt(position, (byte) 2);
            break;
        case 2:
            spawnAt(position, (byte) 5);
            break;
        case 3:
            spawnAt(position, (byte) 4);
            break;
        case 4:
            spawnAt(position, (byte) 0);
            break;
        case 5:
            int levelNumber = self.currentLevelNumber();
            if ((levelNumber == 5 || levelNumber == 6)) {
                spawnAt(position, (byte) 3);
            }
            break;
        case 6:
            spawnAt(position, dropKind);
            break;
        }
    }

    static final byte mapDropKind(int i) {
        // Maps a drop code from level data to a pickup kind; 0 means none.
        switch (i) {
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
        // Nothing advances while targets are still alive.
        if (self.aliveTargets > 0) {
            return false;
        }
        if (currentObject == null) {
            return false;
        }
        // Activates the waiting object and every object left in its block, so craft arrive a block
        // at a time.
        currentObject.activate();
        currentObject.place();
        currentObject.register();
        while (blocksLeft > 0) {
            Vehicle le = readSegment();
            // A dropped last record (flag above 4) leaves nothing to place.
            if (le == null)
                break;
            le.activate();
            le.place();
            le.register();
        }
        // Reads ahead the next block's first object, which runFrame waits for.
        currentObject = readSegment();
        return true;
    }

    /**
     * Returns the next craft record, crossing into the next block when this one is empty, or null
     * when both run out.
     */
    final Vehicle readSegment() {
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
        // Example: an x byte of 88 becomes 88 * 2400 / 176 = 1200 units, a y short of 160 becomes
        // 220, and a delay byte of 5 becomes 500 ms.
        byte b1 = self.levelBytes[self.readOffset++];
        byte b2 = self.levelBytes[self.readOffset++];
        int i = self.levelBytes[self.readOffset++] * 10 * 240 / 176;
        int i1 = self.readShort() * 22 / 16;
        byte b3 = self.levelBytes[self.readOffset++];
        int i2 = self.levelBytes[self.readOffset++] * 100 * 60 / 60;
        short s = (short) (self.levelBytes[self.readOffset++] * 100 * 60 / 60);
        Vehicle le = spawnCraft(mapSegmentType(b1), mapDropKind((int) b2), pack(i, i1), i2, s);
        byte b4 = self.levelBytes[self.readOffset++];
        // Path rows hold times, x and y values, scaled like the record's fields; y bytes use 290 /
        // 190, so 19 becomes 29.
        int[][] is = new int[3][b4];
        for (int i3 = 0; i3 < b4; i3++) {
            is[0][i3] = self.levelBytes[self.readOffset++] * 100 * 60 / 60;
            is[1][i3] = self.levelBytes[self.readOffset++] * 10 * 240 / 176;
            is[2][i3] = self.levelBytes[self.readOffset++] * 290 / 190;
        }
        le.setPath(is);
        // A flag above 4 discards this record and reads the next; the pool slot stays unused.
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

    public final int readOptions(byte[] bs, int i) {
        return loadOptions(bs, i);
    }

    public final int writeOptions(byte[] bs, int i) {
        return saveOptions(bs, i);
    }

    public final void restartGame() {
        exit();
        startGame();
    }

    final void playSound(int id, int vol, int master) {
        // The volume arguments only decide whether the sound plays.
        if (vol > 0)
            playSound(id);
    }

    final void playSound(int i) {
        try {
            playTrack(i);
        } catch (Exception e1) {}
    }

    final void stopAudio() {
        try {
            stopTrack();
        } catch (Exception e) {
        }
    }

    public final boolean isFinished() {
        return finished;
    }

    public final void updateCrawlSpeed() {
        int dir = directionFromKeys();
        Display2 ld = findItem();
        int t = GameUtil.timeInState();
        // Up speeds the panel's crawl to 120, down slows it to 15, and no key leaves 60.
        switch (dir) {
        case 0:
            ld.changeSpeed(60, t);
            break;
        case 1:
            ld.changeSpeed(120, t);
            break;
        case 4:
            ld.changeSpeed(15, t);
            break;
        }
    }

    public final void runFrame() {
        // Order: tick the clock, check end conditions, move the camera, release craft, update
        // actors, then effects and per-level logic.
        paused = true;
        clock.tick();
        int now = clock.now();
        int lvl = self.currentLevelNumber();
        if (GameUtil.getState() != 13) {
        } else {
            if (isFinished()) {
                GameUtil.onCommand(29);
                return;
            }
            if (self.eventPending) {
                GameUtil.onCommand(36);
                self.eventPending = false;
            }
            // The level's end conditions are checked at most every 2300 ms.
            if (now - lastLevelCheckTime > 2300) {
                checkLevelEnd(now, lvl);
                lastLevelCheckTime = now;
            }
        }
        // The camera moves by scrollSpeed each frame, the same forward step steerCar gives the player.
        cameraY += scrollSpeed;
        while (currentNode.isAlive()) {
            Actor fu = self.currentObject;
            if (fu == null) {
                break;
            }
            // A craft is released only when it is less than one view height (1176 units) ahead of
            // the camera.
            if (((int) (fu.position & 0xffffffffL)) - cameraY >= giveUpDistance) {
                break;
            }
            if (!advanceSegment()) {
                break;
            }
        }
        updateAll();
        if (flashStart != -1) {
            // Flash border from 333 ms after a ring starts until 1000 ms, when the ring ends.
            int i = now - flashStart;
            if (i > 1000) {
                flashStart = -1;
            } else if (i > 333) {
                flashActive = true;
            }
        }
        // Marked cars die one second after the shock that marked them.
        if (proximityTime != -1 && now - self.proximityTime > 1000) {
            clearNearCars();
        }
        updateLights();
        switch (lvl) {
        case 2:
            updateObstacles();
            break;

        case 3:
            updateLevel3(now);
            break;

        case 4:
            updateLevel4(now);
            break;

        case 5:
            spawnCarIfDue(now);
            break;
        case 6:
            if (scrollSpeed != 0) {
                updateObstacles();
            }
            break;
        }
        if (self.hasTrack) {
            self.scrollTrack();
        }
    }

  public void tickProximity() {
    if (clock.now() - lastProximityTime > 1500) {
      if (self.checkProximity()) {
        self.playSound(16);
        self.shields = (byte) max(self.shields - 3, 0);
        lastProximityTime = clock.now();
        self.adjustRetargetInterval(4000);
      }
    }
  }

  private void spawnCarIfDue(int i) {
    if (i - lastSpawnTime > spawnDelay && aiCar != null && self.currentObject != null) {
      spawnCar(Long.MIN_VALUE);
    }
  }

  private void updateLevel4(int time) {
    // levelEndTime == 0 marks the first pass of this end phase; setting it to time makes the
    // cleanup run once.
    if (this.levelEndTime == 0 && aliveTargets == 0) {
      clearTransientObjects();
      removeActorsOfType(6);
      removeActorsOfType(23);
      this.levelEndTime = time;
    }
    updateObstacles();

    if (self.currentObject == null && animPhase == 0 && findActiveEntity() == null) {
      animPhase = 2;
      spawnCooldown = 100;
      // After the targets are gone, obstacles start 7 s later with a 100 ms cooldown, up to two at
      // once.
      lastUpdateTime = clock.now() + 7000;
    }
  }

  private void updateLevel3(int time) {

    if (this.levelEndTime == 0 && self.objective <= 0) {
      // In level 3 a used-up objective kills the player.
      currentNode.hitPoints = 0;
      clearTransientObjects();
      removeActorsOfType(23);
      this.levelEndTime = time;
    }
  }

  private void checkLevelEnd(int i, int i1) {

    // Input is only acted on in state 13; a dead player goes to state 33 or 31 depending on
    // lives.
    if (GameUtil.getState() != 13) return;
    if (currentNode.hitPoints == 0) {
      if (self.lives == 0) {
        GameUtil.setState(33);
      } else {
        GameUtil.setState(31);
      }
    } else {
      // Levels 1, 2 and 5 complete once no craft remain (level 2 also needs no obstacles, level 5
      // no cars). Levels 3 and 4 finish 2 s after their end phase starts. Levels 5 and 6 fail when
      // the objective is used up.
      switch (i1) {
        case 1:
          if (isIdle())
            completeLevel();
          break;
        case 2:
          checkLevel2End();
          break;
        case 3:
          checkLevel3End(i);
          break;
        case 4:
          checkLevel4End(i);
          break;
        case 5:
          checkLevel5End();
          break;
        case 6:
          checkLevel6End();
          break;

        default:
          System.err.println("Invalid level selection: " + i1);
      }
    }
  }

  private void checkLevel6End() {
    if (this.objective > 0 && scrollSpeed == 0 && aliveTargets <= 0)
      completeLevel();
    else if (this.objective <= 0)
      GameUtil.setState(31);
  }

  private void checkLevel5End() {
    if (isIdle() && findFirstCar() == null)
      completeLevel();
    else if (self.objective <= 0)
      GameUtil.setState(31);
  }

  private void checkLevel4End(int i) {
    if (isIdleTooLong(i))
      completeLevel();
  }

  private void checkLevel2End() {
    if (isIdle() && this.obstacleCount == 0)
      completeLevel();
  }

  private void checkLevel3End(int i) {
    if (isIdle() && this.objective > 0 && this.levelEndTime == 0)
      completeLevel();
    else if (isIdleTooLong(i))
      GameUtil.setState(31);
  }

  private boolean isIdle() {
    return self.currentObject == null && findActiveEntity() == null;
  }

  private boolean isIdleTooLong(
      int i) {
    // True once the end phase began more than 2000 ms ago.
    return this.levelEndTime > 0 && i - this.levelEndTime > 2000;
  }

  public final void onPause2() {
  }

  final void completeLevel() {
    // Adds 2500 points and moves to state 32.
    addScore(250);
    GameUtil.setState(32);
  }

  public final void initGameState() {

    // Pools must exist before resetGame, and the saved progress is read before the level images it
    // selects are loaded.
    clearHeld();
    clearPressed();
    initPools();
    resetGame();

    self.loadGame();
    createThumbnails();

    for (int i = 0; i < getMenuItemCount(); i++) {
      ensureLevelLoaded(i);
    }
    ensureThumbnails();
    ensureCompletedLoaded();
    ensureTitleImage();
    self.ensureYodaLoaded();
    ensureSurfaceImage();
  }

  public final void restartLevel() {
    playSound(1);
  }

  public final void unlockNextLevel() {
    // Unlocks the level after the current one, drops the shield unless invincible, clears the
    // checkpoint and saves.
    int next = nextSelectableIndex(nthSelectedIndex(levelIndex));
    if (next != -1) {
      levelUnlocked[next] = true;
    }
    if (!invincible) {
      this.shield = 0;
    }
    self.restoreCheckpoint();
    self.saveGame();
  }

  public final void moveToNextLevel() {
    // Only levels below the sixth move the selection on.
    if (nthSelectedIndex(levelIndex) < 5) {
      int next = nextSelectableIndex(nthSelectedIndex(levelIndex));
      if (next != -1) {
        levelIndex = selectionRank(next);
      }
    }
    if (!invincible) {
      this.shield = 0;
    }
    gunLevel = 0;
  }

  public final int firstUnlockedIndex() {
    for (int i = 0; i < levelUnlocked.length; i++) {
      if (levelUnlocked[i]) {
        return i;
      }
    }
    return -1;
  }

  public final int lastSelectedIndex() {
    int i = -1;
    for (int i1 = 0; i1 < 6; i1++) {
      if (isSelectable(i1)) {
        i = i1;
      }
    }
    return i;
  }

  public final int nthSelectedIndex(int i) {
    int i1;
    // Walks the selectable levels, skipping to the i-th; since all six are selectable, index i
    // maps to level i.
    for (i1 = 0; !isSelectable(i1) || i > 0; i1 = nextSelectableIndex(i1), i--) {
    }
    return i1;
  }

  /**
   * Counts selectable levels up to i, so here rank i is i.
   */
  public final int selectionRank(int i) {
    int i1 = -1;
    for (int i2 = 0; i2 < 6; i2++) {
      if (isSelectable(i2)) {
        i1++;
      }
      if (i == i2) {
        break;
      }
    }
    return i1;
  }

  public final int currentLevelNumber() {
    return nthSelectedIndex(levelIndex) + 1;
  }

  private final int nextSelectableIndex(int i) {
    do {
      // Past the last level the search ends and -1 is returned.
      i++;
    }
    while (!isSelectable(i) && i < 6);
    if (isSelectable(i)) {
      return i;
    }
    return -1;
  }

  // every one of the six levels can be selected
  private final boolean isSelectable(int i) {
    int i1 = i + 1;
    if (i1 == 1) {
      return true;
    } else if (i1 == 2) {
      return true;
    } else if (i1 == 3) {
      return true;
    } else if (i1 == 4) {
      return true;
    } else if (i1 == 5) {
      return true;
    } else if (i1 == 6) {
      return true;
    }
    return false;
  }

  public final void loseLife() {
    shields = 0;
    // The shield is kept while invincible is on.
    if (!invincible) {
      shield = 0;
    }
    // Sets the flag that startLevel uses to lower lives.
    if (lives > 0) {
      lifeLost = true;
    }
  }

  public final void finishLevel() {
    updateHighScore();
    loseLife();
    refreshScores();
    self.restoreCheckpoint();
  }

  public final void abortLevel() {
    updateHighScore();
    playSound(6);
    ensureCompletedLoaded();
  }

  public final void resetGame() {
    // Fresh or reused player, cleared shield, lives and score, then the checkpoint reset.
    doNothing();
    if (currentNode == null) {
      createPlayer();
    } else {
      resetPlayer();
    }
    if (!invincible) {
      shield = 0;
    }
    shields = 0;
    lives = 2;
    lifeLost = false;
    gunLevel = 0;
    nextCheckTime = -1;
    setScore(0);
    self.restoreCheckpoint();
  }

  private void startMode1(){
  // Levels 1, 2 and 5 load no track; their background is the surface image.
  loadLevel(levelIndex, -1);
  drawBackgroundLayer();
  animPhase = 0;
  self.hasObjectiveBar = false;
  initGrid();
  spawnBurst();
}

private void startMode2() {
  loadLevel(levelIndex, -1);
  drawBackgroundLayer();
  animPhase = 1;
  self.hasObjectiveBar = false;
  initGrid();
  spawnBurst();
}

private final int baseCount() {
  return getMenuItemCount();
}

private final int countPlus1() {
  int count = getMenuItemCount();
  ++count;
  return count;
}

private final int countPlus2() {
  int count = getMenuItemCount();
  ++count;
  ++count;
  return count;
}

private void startMode3() {
  // Levels 3, 4 and 6 load track sections 6, 7 and 8, after the six level sections.
  loadLevel(levelIndex, baseCount());
  animPhase = 0;
  self.startLevel(savedLevel);
  self.hasObjectiveBar = true;
  self.objectiveMax = 20;
  self.objective = savedObjective;
}

private void startMode4() {
  loadLevel(levelIndex, countPlus1());
  animPhase = 0;
  self.startLevel(savedLevel);
  byte slots = setupTargets(trackData, savedTargetHealth);
  self.hasObjectiveBar = true;
  self.objectiveMax = slots;
  self.objective = aliveTargets;
}

private void startMode5() {
  loadLevel(levelIndex, -1);
  drawBackgroundLayer();
  animPhase = 0;
  lastSpawnTime = 0;
  spawnDelay = 3000;
  spawnAiCar();
  initGrid();
  spawnBurst();
}

private void startMode6() {
  loadLevel(this.levelIndex, countPlus2());
  this.markers = (int[][]) null;
  markerIndex = 0;
  lastSpawnTime = 0;
  spawnDelay = 3000;
  spawnAiCar();
  animPhase = 1;
  int i = (self.trackData.length / 11 + 2);
  // The first noise rows fill the view: 1176 / 88 = 13 rows minus track rows plus 2, so 110 bytes
  // (10 rows) leave 1.
  self.fadeRows = (short) (viewHeight / cellSize - i);
  initGrid();
  self.startLevel(savedLevel);
  setupTargets(trackData, null);
  spawnInterval = 416;
}

  public final void idleHook1() {
  }

  public final void idleHook2() {
  }

  public final void reset() {
    onReset();
  }

  public final void idleHook3() {
  }

  public final void onReset() {
  }

  public final void markDirty() {
    this.started = true;
  }

  public final void pauseTimer() {
    clock.pause();
  }

  public final void resumeTimer() {
    clock.resume();
    closePauseScreen();
    // started is set by markDirty; setMenuSelection(0) runs once on the next resume.
    if (this.started) {
      setMenuSelection(0);
      this.started = false;
    }
  }

  public final void resetAndPause() {

    onReset();
    clock.pause();
    resetLevelState();
  }

  public final void stopTimer() {

    // Stops the clock and clears the whole world, actors and level data included.
    clock.stop();
    resetWorld();
  }

  public final void ensureUnlocked() {

    if (!isOptionEnabled(3))
      toggleOption(3);
  }

  public final void idleHook4() {
  }

  public final boolean isUnlocked() {
    return isOptionEnabled(3);
  }

  public final boolean hasMultipleUnlocked() {
    return countUnlocked() > 1;
  }

  public final boolean hasNoNextLevel() {
    return nextSelectableIndex(nthSelectedIndex(levelIndex)) == -1;
  }

  // debug cheat codes
  public final void handleCheatCode(int code) {

    // Codes are the hex-nibble values handleDigit collects; most act only while playing in state
    // 13.
    int state = GameUtil.getState();
    if (state == 13 && code == 30754) {
      completeLevel();
    } else if (state == 13 && code == 12869) {
      finishLevel();
      GameUtil.setState(33);
    } else if (code == 34387) {
      unlockAll();
    } else if (state == 13 && code == 16934)
    {
      unlockAll();
      self.saveGame();
      stopTimer();
      this.levelIndex = selectionRank(lastSelectedIndex());
      unlockNextLevel();
      GameUtil.setState(35);
    } else if (state == 13 && code == 25719) {
      spawnObstacle(3);
    }
    else if (state == 13 && code == 21589) {
      lives = 0;
      currentNode.hitPoints = 0;
    }
    else if (code == 29763) {
      if (this.invincible) {
        this.invincible = false;
        shield = 0;
      } else {
        this.invincible = true;
        shield = 3;
      }
    } else if (code == 25161) {
      if (aiCar != null) {
        this.aiCar.hitPoints = 127;
      }
      this.objectiveMax = 127;
      this.objective = 127;
    } else if (code == 29234) {
      this.shields = 127;
      this.maxShields = 127;
      this.objectiveMax = 127;
      this.objective = 127;
    } else if (code == 33335) {
      this.invincible = true;
      shield = 3;
      if (aiCar != null) {
        this.aiCar.hitPoints = 127;
      }
      this.shields = 127;
      this.maxShields = 127;
      this.objectiveMax = 127;
      this.objective = 127;
    } else if (code == 29287) {
      addScore(5000);
    }
  }

  public final int getMenuItemCount() {
    // Six levels.
    int i = 0;
    i++;
    i++;
    i++;
    i++;
    i++;
    i++;
    return i;
  }

  public final int countUnlocked() {
    int i = 0;
    for (int i1 = 0; i1 < levelUnlocked.length; i1++) {
      if (levelUnlocked[i1]) {
        i++;
      }
    }
    return i;
  }

  public final void unlockAll() {
    for (int i = 0; i < 6; i++) {
      if (isSelectable(i))
        levelUnlocked[i] = true;
    }
  }

  final void resetLevelState() {
    stopAudio();
    playSound(3);
  }

  final void clearTransientObjects() {
    // Ends every transient actor, car and obstacle by zeroing its health.
    for (Actor node = getFirstNode(); node != null; node = node.next()) {
      byte kind = node.kind;
      if (Actor.isTransient(kind) || kind == 18 || kind == 15) {
        node.hitPoints = 0;
      }
    }
  }

  final void startRing(boolean focused, Actor node) {
    // The flash times from now; ringOnPlayer picks whether the ring surrounds the player or the AI
    // car.
    flashStart = clock.now();
    this.ringWarning = focused;
    ringOnPlayer = node == currentNode;
  }

  final void onCraftEscaped() {
    // In level 3 an escaped craft costs 3 objective and marks 3 more cells.
    if (self.currentLevelNumber() == 3) {
      reduceObjective(3);
      self.addMarks(3);
    }
  }


  private final void resetWorld() {
    // Actors are unlinked first so nothing refers to the level data cleared below.
    disposeAll();
    trackOffset = 0;
    trackSpeed = 0;
    trackCurve = 0;
    aiCar = null;
    cameraY = 0;
    resetPlayer();
    resetObstacleTimer(spawnCooldown);
    lastSpawnTime = 0;
    markers = (int[][]) null;
    targetHealth = null;
    aliveTargets = 0;
    trackData = null;
    markedCells = null;
    gridData = (short[][]) null;
    particleTable = (short[][]) null;
  }


  final Vehicle findActiveEntity() {
    for (Actor node = getFirstNode(); node != null; node = node.next()) {
      if (node instanceof Vehicle && node.isAlive())
        return (Vehicle) node;
    }
    return null;
  }

  final boolean isNearPlayer(
      Actor node) {
    if (node == null)
      return false;
    return isInRange(
        quarterDiff(high(node.position), 0),
        toScreenY(low(node.position), cameraY),
        node.size
    );
  }

  static final boolean isInRange(int i, int i1, int i2) {
    // The visible play area is 240 pixels wide and y -238..56 around the drawScene origin, widened
    // by the margin.
    if (i1 >= -238 - i2 && i1 <= 56 + i2 && i <= 120 + i2 && i >= -120 - i2) {
      return true;
    }
    return false;
  }

  public final void resetHighlight() {
    clearHeld();
    newEntryRow = -1;
    ensureThumbnails();
  }

  public final void refreshScreen2() {
    clearHeld();
  }

  // the name is cut at its first '9'
  final void insertScore(String name, int score) {
    int indexOf = name.indexOf(57);
    if (indexOf > 0)
      name = name.substring(0, indexOf);
    if (hasScore(name, score))
      return;


    // tableScores is kept highest first; the new entry goes after every entry greater than or equal
    // to it, so on a tie the older entry stays above. If the score is below all entries, i1 equals
    // the length and nothing is inserted.
    int i1;
    // Scores are kept highest first.
    for (i1 = 0; i1 < tableScores.length && tableScores[i1] >= score; i1++) ;
    newEntryRow = i1;
    int i2 = score;
    formatNumber(scoreTextBuffer, score);
    String s1 = new String(scoreTextBuffer);
    String s2 = name;
    for (int i3 = i1; i3 < tableScores.length; i3++) {
      int i4 = tableScores[i3];
      tableScores[i3] = i2;
      i2 = i4;
      String s3 = tableScoreTexts[i3];
      tableScoreTexts[i3] = s1;
      s1 = s3;
      String s4 = tableNames[i3];
      tableNames[i3] = s2;
      s2 = s4;
    }
  }

  public final boolean hasScore(String name, int score) {
    // The same name with the same score is never entered twice.
    for (int i1 = 0; i1 < tableScores.length; i1++) {
      if (tableScores[i1] == score && tableNames[i1].equals(name))
        return true;
    }
    return false;
  }

  public final void onBackToTitle() {
    continueGame();
    self.drawRightBar();
  }

  public final void showHelpPage() {
    showHelpScreen();
    self.drawRightBar();
  }

  public final void continueGame() {

    clearScreen();
    if (GameUtil.isReady()) {
      drawHeader(getString(13), false);
    }
    self.drawNameCursor(1);
    self.drawSoftKeyBar(true, false, true);
  }

  public final void handleNavKey() {
    int key = getLastKey();
    if (key != 0 && key != -7)
      self.handleKeyInput();
  }

  public final void openMenu() {
    showHelpScreen();
  }

  public final void openOptions() {
    showHelpScreen();
  }

  public final void showHelpScreen() {
    clearScreen();
    drawHeader(getString(14), true);
    self.drawSoftKeyBar(true, false, true);
  }


  final void drawHeader(String s, boolean withScores) {

    drawLayer(15728937L, 0);
    drawLabel(1407456503005200L, 1, s, Graphics.LEFT | labelAnchor());

    applyClip(1407546697318492L);
    if (self.thumbnails != null && graphics != null) {

      Image image = self.thumbnails[thumbnails.length - 2];
      if (image != null) {
        graphics.drawImage(image, unpackWidth(1407546697318492L) / 2, unpackHeight(1407546697318492L) / 2,
                Graphics.VCENTER | Graphics.HCENTER);
      }

    }

    self.drawGrid();
    popClip();
    if (withScores) {

      drawScoreTable();
    }
  }


  public final boolean hasBeatenScore() {
    int n = this.getScore();
    // True when any table entry is lower than the current score.
    for (int i = 0; i < tableScores.length; i++) {
      if (tableScores[i] < n) {
        return true;
      }
    }
    return false;
  }

  public final boolean canEditName() {
    return !self.isNameEmpty();
  }

  public final boolean canSubmitName() {
    return !self.isNameEmpty() && self.labelText.length() >= 1;

  }

  public final void submitScore() {

    this.insertScore(self.labelText, getScore());
  }

  final void drawScoreTable() {

    // Rows are one pixel taller than the font.
    int i = fontHeight(2) + 1;
    drawLayer(563525494374556L, 0);
    int i1 = textWidth(2, tableScoreTexts[0]) + 11;

    applyClip(1689425400627356L);
    int i2 = 1;
    for (int i3 = 0; i3 < tableScores.length; i3++) {
      drawText(2, tableScoreTexts[i3], 0, i2, Graphics.LEFT | labelAnchor());
      drawText(2, tableNames[i3], i1, i2, Graphics.LEFT | labelAnchor());
      i2 += i;
    }
    popClip();
    if (newEntryRow != -1) {

      applyClip(563525494374556L);
      graphics.setColor(fadeColor(10066431, GameUtil.currentTime(), 3));
      // Outlines the row at newEntryRow, the entry just inserted.
      graphics.drawRect(0, newEntryRow * i + 1, screenWidth - 1,
              i);
      popClip();
    }
  }

  public final void onLevelEnd() {
    continueGame();
  }

  public final void onNameEntry() {
    showHelpScreen();
  }

  public final boolean alwaysTrue() {
    return true;
  }

  final void drawNameCursor(int fontId) {

    drawLayer(1408083560038422L, 4465237);
    applyClip(2252517079777296L);
    int i1 = labelText.equals("") ? 0 : drawText(fontId, labelText, Graphics.LEFT | labelAnchor());
    // The cursor starts blinking 800 ms after the last key and alternates every 300 ms.
    if (!fadeIn && GameUtil.currentTime() - lastKeyTime >= 800) {
      fadeIn = true;
      startCursorBlink();
    }
    if (fadeIn && isCursorVisible()) {
      applyClip(1408083560038422L);
      graphics.setColor(16777215);
      int i2 = screenHeight / 6;
      graphics.fillRect(i1 + 4, i2, 2, screenHeight - 2 * i2 - 1);
      popClip();
    }
    popClip();
  }

  public final void onBackspace() {

    backspaceName();
    GameUtil.setInputActive(false);
  }

  final boolean isNameEmpty() {
    return labelText.equals("");
  }

  final void backspaceName() {

    if (labelText.length() > 0) {
      lastDigit = -1;
      // Dating the last key 800 ms back stops the next press counting as a repeat and shows the
      // cursor at once.
      lastKeyTime = (int) (getPressTime() - 800L);
      labelText = labelText.substring(0, labelText.length() - 1);
      GameUtil.refresh();
    }
  }

  final void handleKeyInput() {

    int i = (int) getPressTime();
    if (i == lastPressTime)
      return;//there is no input;
    keyCode = getLastKey();
    lastPressTime =
            i;//input is processed, process it once
    // i1 is the digit of the keys '0' to '9'.
    int i1 = keyCode - Canvas.KEY_NUM0;
    if (i1 >= 0 && i1 <= 9) {
      // Pressing the same digit within 800 ms cycles the last letter: key 2 three times gives "C",
      // a fourth "2", a fifth "A".
      if (labelText.length() > 0 && i1 == lastDigit && i - lastKeyTime < 800)//Repeated key same as previous input, add its next correlated text
      {
        charIndex++;
        if (charIndex >= hintTexts[lastDigit].length()) {
          charIndex = 0;
        }
        labelText = new StringBuffer().append(labelText.substring(0, labelText.length() - 1)).append(
                hintTexts[lastDigit].charAt(charIndex)).toString();

      } else//Key not repeated, add first correlated text
      {
        lastDigit = i1;
        charIndex = 0;
        // New letters stop at nine characters.
        if (labelText.length() < 9) {
          labelText = new StringBuffer().append(labelText).append(hintTexts[lastDigit].charAt(charIndex)).toString();
        }
      }
      lastKeyTime = i;
      clearHeld();
      clearPressed();
      fadeIn = false;
      GameUtil.refresh();
    } else {

      if (keyCode == -8 ||
              self.canvas.getGameAction(keyCode) == Canvas.LEFT)//backspace pressed: Erase last character
      {
        backspaceName();
        clearHeld();
        clearPressed();
      }
      lastDigit = -1;
      lastKeyTime = (int) (getPressTime() - 800L);
    }
  }

  private final void startCursorBlink() {
    blinkStart = GameUtil.currentTime();
  }

  private final boolean isCursorVisible() {
    return (GameUtil.currentTime() - blinkStart) / 300 % 2 == 0;
  }

  public final void loadGame() {
    RecordStore store = null;
    try {
      // Record 1 of "savegame"; a missing or empty store resets progress.
      store = RecordStore.openRecordStore("savegame", false);
      if (store == null) {
        resetProgress();
        return;
      }
      if (store.getNumRecords() == 0) {
        store.closeRecordStore();
        resetProgress();
        return;
      }
      store.getRecord(1, buffer, 0);
      readState(buffer, 0);
      store.closeRecordStore();
    } catch (Exception e) {
      closeAfterFailure(store);
      resetProgress();
    }
  }

  public final void saveGame() {
    RecordStore store = null;
    try {
      int length = writeState(buffer, 0);
      store = RecordStore.openRecordStore("savegame", true);
      if (store.getNumRecords() == 0)
        store.addRecord(buffer, 0, length);
      else
        store.setRecord(1, buffer, 0, length);

      store.closeRecordStore();
    } catch (Exception e) {
      closeAfterFailure(store);
    }
  }

  // the four bytes after the level flags are skipped
  public final int readState(byte[] data, int i) {
    // Layout: six unlock bytes, four skipped, the high score, 11 length-prefixed names, then 11
    // scores.
    for (int i1 = 0; i1 < self.levelUnlocked.length; i1++) {
      levelUnlocked[i1] = data[i++] == 1;
    }
    int i1 = i + 4;
    setHighScore(readInt(data, i1));
    int i2 = i1 + 4;
    for (int i3 = 0; i3 < tableNames.length; i3++) {
      byte length = data[i2];
      tableNames[i3] = readString(data, i2);
      i2 = i2 + length + 1;
    }
    for (int i3 = 0; i3 < tableScores.length; i3++) {
      tableScores[i3] = readInt(data, i2);
      formatNumber(scoreTextBuffer, tableScores[i3]);
      tableScoreTexts[i3] = new String(scoreTextBuffer);
      i2 += 4;
    }
    return i2;
  }

  public final int writeState(byte[] data, int i) {
    for (int i1 = 0; i1 < self.levelUnlocked.length; i1++) {
      data[i++] = self.levelUnlocked[i1] ? (byte) 1 : (byte) 0;
    }
    int i1 = i + 4;
    writeInt(getHighScore(), data, i1);
    int i2 = i1 + 4;
    for (int i3 = 0; i3 < tableNames.length; i3++) {
      i2 += writeString(data, i2, tableNames[i3]);
    }
    for (int i3 = 0; i3 < tableScores.length; i3++) {
      writeInt(tableScores[i3], data, i2);
      i2 += 4;
    }
    return i2;
  }

  public final void resetProgress() {
    setHighScore(0);
    levelUnlocked[0] = true;
  }

  final void saveCheckpoint() {
    // Counts the blocks started so far.
    savedBlocksRead = (byte) (sectionCount - extraBlocks);
    savedCameraY = cameraY;
    savedLevel = level;
    if (targetHealth == null) {
      savedTargetHealth = null;
    } else {
      savedTargetHealth = new byte[targetHealth.length];
      System.arraycopy(targetHealth, 0, savedTargetHealth, 0, targetHealth.length);
    }
    savedObjective = objective;
    savedPosition = currentNode.position;
    hasCheckpoint = true;
  }

  final void restoreCheckpoint() {
    // Resets the checkpoint to the level start rather than loading one.
    self.savedBlocksRead = 0;
    self.savedCameraY = 0;
    self.savedLevel = 1;
    self.savedTargetHealth = null;
    self.savedObjective = 20;
    self.savedPosition = pack(0, playerStartY);
    self.hasCheckpoint = false;
  }

  public final void startLevel() {

    // Level state is reset before the mode start so startModeN sees fresh values.
    System.gc();
    onReset();
    resetLevelState();
    lastRetargetTime = 0;
    lastLevelCheckTime = 0;
    self.roundTime = 0;
    self.levelEndTime = 0;
    Actor.spawnCount = 0;
    flashStart = -1;
    proximityTime = -1;
    // The camera and the player resume from the checkpoint values.
    cameraY = savedCameraY;
    lastPlayerShotTime = 0;
    lastProximityTime = 0;
    this.effectsOn = false;
    nextCheckTime = -1;
    aimStartTime = -1;
    lastShotTime = -1;
    spawnInterval = 2500;
    this.aimedTarget = null;
    spawnCooldown = 4500;
    this.reversed = true;
    resetObstacleTimer(spawnCooldown);
    lastHazardTime = 0;
    level = savedLevel;
    eventPending = hasCheckpoint;
    scrollSpeed = 4;
    obstacleCount = 0;
    self.startTick = clock.now();
    self.hudInitialized = false;
    self.finished = false;
    initLights();
    currentNode.position = savedPosition;
    if (!currentNode.inUse)
      currentNode.place(currentNode.position);
    // A life lost in the last round lowers lives once here. Both this and loseLife check for
    // a value above zero, so it never drops below zero.
    if (lifeLost) {
      if (this.lives > 0)
        this.lives--;
      this.lifeLost = false;
    }

    self.fadeRows = 13;
    if (particleTable == null)
      particleTable = new short[2][10];
    this.initParticles(this.particleTable);
    // Each level starts its own mode; levels 1, 2 and 5 need the surface image first.
    switch (self.currentLevelNumber()) {
      case 1:
        ensureSurfaceImage();
        startMode1();
        break;
      case 2:
        ensureSurfaceImage();
        startMode2();
        break;
      case 3:
        startMode3();
        break;
      case 4:
        startMode4();
        break;
      case 5:
        ensureSurfaceImage();
        startMode5();
        break;
      case 6:
        startMode6();
        break;

      default:
        System.err.println("Invalid level selection: " + self.currentLevelNumber());
    }
  }

    private void initGrid() {
        if (this.gridData == null) {
            this.gridData = new short[2][16];
        }
        this.initParticles(this.gridData);
    }

    private final void drawBackgroundLayer() {
        this.self.getCanvasGraphics().drawImage(this.self.surfaceImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private final void loadLevel(int levelNumber, int trackSection) {
        // The track is copied out of buffer before the object section is read, because both loads
        // use the same buffer.
        if (trackSection != -1) {
            this.loadSection("/levels", trackSection);
            this.levelBytes = this.buffer;
            this.readOffset = 0;
            short trackLength = this.readShort();
            byte[] trackData = new byte[trackLength];
            for (int i = 0; i < trackLength; ++i) {
                trackData[i] = this.levelBytes[this.readOffset++];
            }
            this.setTrack(trackData);
            this.hasTrack = true;
        } else {
            this.hasTrack = false;
        }
        this.loadSection("/levels", levelNumber);
        this.levelBytes = this.buffer;
        this.readOffset = 0;
        // The first short is skipped; the second is the block count.
        this.readShort();
        this.sectionCount = (byte)this.readShort();
        this.extraBlocks = this.sectionCount;
        this.readNextObject();
        // A checkpoint skips blocks already played.
        if (this.savedBlocksRead > 0) {
            this.skipObjects(this.savedBlocksRead);
        }
    }

    private final void skipObjects(int i) {
        if (i == 0) {
            return;
        }
        // Reads and discards objects until i more blocks have begun, leaving currentObject at the
        // first object of the last block entered.
        int typeFilter = this.extraBlocks;
        while (i > 0) {
            this.currentObject = this.readSegment();
            if (this.currentObject == null) return;
            if (typeFilter <= this.extraBlocks) continue;
            --i;
            --typeFilter;
        }
    }

    private final void readNextObject() {
        // Starts the first block and reads its first object when it has any.
        if (this.extraBlocks > 0) {
            --this.extraBlocks;
            this.blocksLeft = (byte)this.readShort();
            if (this.blocksLeft > 0) {
                this.currentObject = this.readSegment();
            }
        }
    }

    final short readShort() {
        // Reads two bytes at readOffset and moves past them.
        short value = readShort(this.levelBytes, this.readOffset);
        this.readOffset += 2;
        return value;
    }

    protected final void drawShotLine(int markerColor, int glowColor, int x, int y) {
        // A 13-pixel tracer: two side lines in one colour and a centre line in the other.
        int topY = y - 13;
        this.graphics.setColor(markerColor);
        this.graphics.drawLine(x - 1, y - 1, x - 1, topY + 1);
        this.graphics.drawLine(x + 1, y - 1, x + 1, topY + 1);
        this.graphics.setColor(glowColor);
        this.graphics.drawLine(x, y, x, topY);
    }

    public final void enterTitle() {
        this.ensureTitleImage();
        this.playSound(1);
    }

    public final void clampLevelIndex() {
        // A selection beyond the unlocked levels falls back to the first unlocked one.
        if (this.self.currentLevelNumber() > this.countUnlocked()) {
            this.levelIndex = this.firstUnlockedIndex();
        }
    }

    public final void idle() {
    }

    public String getTitle() {
        return this.getString(46);
    }

    private final void drawTitleSplash() {
        this.drawLayer(15728960L, 0);
        this.ensureTitleImage();
        this.applyClip(15728852L);
        this.graphics.drawImage(this.logoImage, this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        this.popClip();
        this.drawSoftKeyBar(true, false, true);
    }

    public final void updateMenu() {
        if (GameUtil.needsFullRedraw()) {
            this.drawTitleSplash();
        }
        this.drawMenu(true);
    }

    public final void onPause() {
        this.drawLayer(15728960L, 0);
    }

    public final void showPauseMenu() {
        Display2 ld = this.findItem();
        // A finished panel moves to state 30.
        if (!ld.hasMessage()) {
            this.self.showMessage(120, Graphics.LEFT);
        }
        if (ld.isFinished()) {
            GameUtil.setState(30);
        } else {
            this.showPanel(ld, 15728960L);
            this.drawSoftKeyBar(false, false, true);
        }
    }

    public final void showLevelSelect() {
        this.drawSoftKeyBar(true, false, true);
        int selectedSection = this.thumbnails != null ? this.thumbnails.length - 1 : -1;
        this.drawDialog(null, this.getString(10), true, selectedSection);
    }

    public final void showLastScreen() {
        this.drawSoftKeyBar(true, false, true);
        this.ensureUnlocked();
        this.saveGameData();
        int selectedSection = this.thumbnails != null ? this.thumbnails.length - 2 : -1;
        this.drawDialog(null, this.getString(10), true, selectedSection);
    }

    public final void updateLevelFrame() {
        if (GameUtil.needsFullRedraw()) {
            this.drawTitleSplash();
        }
        this.drawMenu(true);
    }

    public final void showIntro() {
        this.resetScreen();
        this.drawSoftKeyBar(true, false, false);
        this.drawLayer(55850303769L, 0);
    }

    public final void continueIntro() {
        this.showIntro();
    }

    public final void showCredits() {
        this.prepareStory();
    }

    public final void backToMenu() {
        this.showCredits();
    }

    public final void showStory() {
        this.resetScreen();
        this.drawSoftKeyBar(true, false, true);
        Display2 ld = this.findItem();
        if (ld.isFinished()) {
            this.toggleVersion();
            GameUtil.needsFullRedraw();
        }
        this.showPanel(ld, 55850303769L);
    }

    final void showPanel(Display2 panel, long region) {
        this.applyClip(region);
        panel.update(GameUtil.font(), this.graphics, true, 0, this.self);
        this.popClip();
        if (GameUtil.needsFullRedraw()) {
            this.drawLayer(region, 0);
            this.drawPanel(region, false);
        } else {
            this.drawPanel(region, true);
        }
    }

    private void prepareStory() {
        this.resetScreen();
        this.drawSoftKeyBar(true, false, true);
        this.drawPanel(55850303769L, false);
    }

    private void resetScreen() {
        this.applyClip(15728653L);
        this.fillBackground(0);
        this.drawGrid();
        this.popClip();
    }

    public final void showOptions() {
        this.drawLayer(15728960L, 0);
    }

    public final void drawHud() {
        this.drawScene();
    }

    public final void drawTitle() {
        this.drawScene();
        this.drawBorder();
        this.drawCaption(5629898979278912L, 12666872178016273L, this.getString(5));
        this.drawMenu(true);
        this.drawSoftKeyBar(true, false, true);
    }

    private final void drawBorder() {
        this.applyClip(897663893589L);
        this.fillBackground(1114146);
        this.graphics.setColor(4465237);
        this.graphics.drawLine(0, 0, this.screenWidth - 1, 0);
        this.popClip();
    }

    public final void onStartLevel() {
        this.drawTitle();
    }

    public final void showScores() {
        this.drawScene();
        this.drawClipped(5629898979278912L, 2500, true);
    }

    public final void drawBackground() {
        this.drawScene();
    }

    public final void showHelp() {
        this.drawScene();
        this.drawClipped(5629898979278912L, 0, true);
    }

    public final void showTutorial() {
        this.drawScene();
        this.drawClipped(5629898979278912L, 0, false);
    }

    public final void tickIntro() {
        this.runFrame();
    }

    public final void tickMenu() {
        this.runFrame();
    }

    public final void tickPlay() {
        this.runFrame();
    }

    public final void showSettings() {
        this.drawScene();
        this.drawCaption(5629898979278912L, 12666872178016273L, this.getString(7));
        this.drawSoftKeyBar(true, false, true);
    }

    public final void tickEnd() {
        this.drawScene();
        this.runFrame();
    }

    public final void showCreditsScreen() {
        this.drawScene();
        this.drawClipped(1689159112851540L, 2500, true);
    }

    public final void showBonus() {
        this.drawScene();
        this.drawCaption(1689159112851540L, 4503956123287569L, this.getString(6));
        this.drawScores(4504067792437264L, 4504136511914000L, true);
        this.drawSoftKeyBar(true, false, true);
    }

    public final void showEndLevel() {
        int closeIndex = this.thumbnails != null ? this.thumbnails.length - 1 : -1;
        this.drawDialog(null, this.getString(10), false, closeIndex);
        this.drawRightBar();
    }

    public final void showPauseScreen() {
        GameUtil.setPaused(true);
        this.drawScene();
        this.drawRightBar();
    }

    public final void tickWave() {
        this.runFrame();
    }

    public final void tickSpawn() {
        this.runFrame();
    }

    public final void tickTower() {
        this.runFrame();
    }

    public final void tickEnemy() {
        this.runFrame();
    }

    public final void tickTimer() {
        this.runFrame();
    }

    public final void updateMenuAndBar() {
        this.updateMenu();
        this.drawRightBar();
    }

    public final void showError() {
        this.drawDialog(this.levelTitle, this.getString(59 + this.self.nthSelectedIndex(this.levelIndex)), false, this.levelIndex);
        this.drawRightBar();
    }

    public final String introImagePath(int index) {
        int level = this.self.nthSelectedIndex(index);
        if (level == 0) return "/intro-1";
        if (level == 1) return "/intro-2";
        if (level == 2) return "/intro-3";
        if (level == 3) return "/intro-4";
        if (level == 4) return "/intro-5";
        if (level != 5) return "/intro-1";
        return "/intro-6";
    }

    public final boolean hasNextPage() {
        Display2 ld = this.findItem();
        if (ld.pageCount() > ld.currentPage() + 1) {
            return true;
        }
        return false;
    }

    public final boolean isLastWaveCleared() {
        return this.isOnLastPage() && this.isLastLevel();
    }

    public final boolean isWaveActive() {
        return this.isOnLastPage() && !this.isLastLevel();
    }

    private final boolean isLastLevel() {
        return this.self.nthSelectedIndex(this.levelIndex) == this.firstUnlockedIndex() && this.countUnlocked() == 1;
    }

    public final boolean isOnLastPage() {
        Display2 ld = this.findItem();
        if (ld.pageCount() == ld.currentPage() + 1) {
            return true;
        }
        return false;
    }

    public final void toggleVersion() {
        String displayText;
        this.showingVersion = !this.showingVersion;
        Display2 ld = this.findItem();
        if (this.showingVersion) {
            displayText = this.getVersionLabel();
        } else {
            displayText = this.getString(45);
        }
        ld.setText(displayText);
        ld.layout(GameUtil.font(), 60);
        ld.setDuration(100);
    }

    public final void closePauseScreen() {
        this.findItem().hide();
        GameUtil.reset();
        GameUtil.setPaused(false);
    }

    public final void resetMenuSelection() {
        GameUtil.setMenuSelection(0);
    }

    public final void refreshLabels() {
        this.drawSoftKeyBar(true, false, true);
        this.drawDialog(this.levelTitle, this.getString(59 + this.self.nthSelectedIndex(this.levelIndex)), false, this.levelIndex);
    }

    public final void refreshLabelsFocused() {
        this.drawSoftKeyBar(true, false, true);
        this.drawDialog(this.levelTitle, this.getString(59 + this.self.nthSelectedIndex(this.levelIndex)), true, this.levelIndex);
    }

    final Image getCanvasImage() {
        // Created on first use, 240x330 and black.
        if (this.canvasImage == null) {
            this.createCanvas();
        }
        return this.canvasImage;
    }

    final Graphics getCanvasGraphics() {
        if (this.canvasGraphics == null) {
            this.createCanvas();
        }
        return this.canvasGraphics;
    }

    private final void createCanvas() {
        this.canvasImage = Image.createImage(240, 330);
        this.canvasGraphics = this.canvasImage.getGraphics();
        this.canvasGraphics.setColor(0);
        this.canvasGraphics.fillRect(0, 0, 240, 330);
    }

    final void setGoalText(int levelIndex) {
        StringBuffer sb = new StringBuffer(this.getString(15));
        // Inserts the value at the "$0" placeholder.
        replacePlaceholder(sb, 0, levelIndex + "");
        this.self.goalText = sb.toString();
    }

    final void setLevelTitle(int newCredits) {
        StringBuffer sb = new StringBuffer(this.getString(16));
        replacePlaceholder(sb, 0, newCredits + "");
        this.levelTitle = sb.toString();
    }

    public final void checkBuildState() {
        if (this.self.nthSelectedIndex(this.levelIndex) != this.lastSelectedIndex()) {
            this.playSound(11);
        }
    }

    public final void advanceLevel() {
        this.setLevelTitle(this.levelIndex + 1);
        this.setGoalText(this.levelIndex);
        this.playSound(9);
    }

    public final void failLevel() {
        this.showMessage(20, Graphics.LEFT);
        this.playSound(7);
        this.showingVersion = true;
    }

    final void showMessage(int lead, int alignment) {
        Display2 d = this.findItem();
        d.setAlign(alignment);
        d.configure(false, 0, 0, 0, lead, GameUtil.font(), 60);
    }

    private final void drawScene() {
        int levelNumber = this.self.currentLevelNumber();
        int now = this.clock.now();
        // Clips to the play area; with an objective bar the top is inset by the bar's height.
        this.applyClip(15728934L);
        int clipX = this.graphics.getClipX();
        int clipY = this.graphics.getClipY();
        int clipW = this.graphics.getClipWidth();
        int clipH = this.graphics.getClipHeight();
        if (this.hasObjectiveBar) {
            int topInset = this.unpackHeight(15728644L);
            this.graphics.setClip(clipX, clipY + topInset, clipW, clipH - topInset);
        }
        this.drawAura(now);
        // After translating by (120, 238), world positions map with x centred and y upward.
        this.graphics.translate(120, 238);
        if (levelNumber == 2) {
            this.drawOrbitingFrame();
        }
        if (levelNumber == 1) {
            this.drawParticles(now, this.gridData, 16777011, 1, 15, true);
        } else if (levelNumber == 2) {
            this.drawParticles(now, this.gridData, 16777011, 1, 15, true);
        } else if (levelNumber == 5) {
            this.drawParticles(now, this.gridData, 16777011, 1, 15, true);
        } else if (levelNumber == 6) {
            this.drawParticles(now, this.gridData, 16777215, 1, 15, true);
        }
        if (Actor.pickupCount < 1) {
            this.drawLights();
        }
        this.drawObjects(levelNumber, now);
        if (levelNumber == 6) {
            if (this.aliveTargets > 0) {
                this.drawMarker(1);
            }
            // The second marker stays only while more than half the targets remain.
            if (this.aliveTargets > this.targetHealth.length / 2) {
                this.drawMarker(0);
            }
        }
        if (this.scrollSpeed > 0) {
            this.drawParticles(now, this.particleTable, 14540253, 3, 4, false);
        }
        this.graphics.translate(-120, -238);
        this.graphics.setClip(clipX, clipY, clipW, clipH);
        if (this.flashActive) {
            this.drawFlashBorder();
        }
        this.popClip();
        this.updateFrameTimers();
    }

    private final void updateFrameTimers() {
        // For the first 2 s of a level the whole HUD is redrawn every frame.
        if (this.clock.now() - this.startTick < 2000) {
            this.refreshScore();
            this.drawSoftKeyBar(true, !this.hasTrack, true);
        } else if (!GameUtil.needsFullRedraw() && this.hudInitialized) {
            this.updateScore();
        } else {
            this.refreshScore();
            this.hudInitialized = true;
        }
    }

    private final void updateScore() {
        this.drawBars(false);
        int newScore = this.getScore();
        // Only changes are redrawn.
        if (this.displayedScore != newScore) {
            if (this.displayedScore > newScore) {
                this.displayedScore = newScore;
            } else {
                this.displayedScore = newScore;
            }
            formatNumber(this.scoreChars, this.displayedScore);
            this.drawScore();
        }
        if (this.drawnLives != this.lives) {
            this.drawnLives = this.lives;
            this.drawLives(this.lives);
        }
    }

    private final void refreshScore() {
        this.drawLivesPanel(this.lives);
        this.drawBars(true);
        this.drawScore();
        this.drawLives(this.lives);
    }

    private final void drawFlashBorder() {
        this.graphics.setColor(14483456);
        this.graphics.fillRect(0, 0, this.screenWidth, 5);
        this.graphics.fillRect(0, 0, 5, this.screenHeight);
        this.graphics.fillRect(this.screenWidth - 5, 0, this.screenWidth, this.screenHeight);
        this.graphics.fillRect(0, this.screenHeight - 5, this.screenWidth, 5);
        // Clearing the flag limits the border to one frame per trigger; runFrame sets it again
        // each frame while the flash lasts.
        this.flashActive = false;
    }

    private void drawObjects(int levelNumber, int gameTime) {
        Actor obj = this.getFirstNode();
        while (obj != null) {
            // the position packs x in the high and y in the low 32 bits
            int objX = (int)(obj.position >> 32) - 0 >> 2;
            int objY = -((int)(obj.position & 0xFFFFFFFFL) - this.cameraY >> 2);
            if (this.isInRange(objX, objY, obj.size)) {
                if (this.flashStart != -1 && (obj == this.currentNode && this.ringOnPlayer || obj == this.aiCar && !this.ringOnPlayer)) {
                    int ringAge = gameTime - this.flashStart;
                    if (ringAge < 1000) {
                        // The ring surrounds the player or the AI car.
                        this.drawRing(ringAge, objX, objY, this.ringWarning);
                    }
                }
                int frame = obj.currentFrame();
                int sprite = -1;
                if (frame != -1) {
                    sprite = this.frameForKind(obj.kind);
                }
                // Actors with a sprite are drawn from it; other kinds use drawn shapes.
                if (frame != -1 && sprite != -1) {
                    this.drawObject(levelNumber, gameTime, obj, objX, objY, frame, sprite);
                } else if (obj.kind == 10) {
                    this.drawShotLine(43520, 16777130, objX, objY);
                } else if (obj.kind == 12 || obj.kind == 11) {
                    this.drawShotLine(16711731, 16746649, objX, objY);
                } else if (obj.kind == 14 || obj.kind == 13) {
                    this.drawCircle(objX, objY, 16724889, 8, true);
                } else if (obj.kind == 26) {
                    this.drawHitFlash(objX, objY, obj.lifetime, obj.spawnTime, obj.parent);
                } else if (obj.kind == 25) {
                    if (Actor.pickupCount < 3) {
                        this.drawShadow(objX, objY, obj.lifetime, obj.spawnTime);
                    }
                } else if (obj.kind == 23) {
                    this.drawExplosion(obj, objX, objY, gameTime - obj.spawnTime, obj.effectLevel);
                }
            }
            obj = obj.next();
        }
    }

    private void drawObject(int levelNumber, int gameTime, Actor obj, int objX, int objY, int frame, int sprite) {
        if (obj.kind == 10 || obj.kind == 11 || obj.kind == 12) {
            this.drawFrameAligned(this.graphics, sprite, objX, objY, obj.kind == 10 ? 0 : 1);
        } else if (obj.kind == 17) {
            this.drawSpriteAt(gameTime, obj, objX, objY, frame, sprite);
        } else if (obj instanceof Vehicle) {
            this.drawTowerObject(obj, objX, objY, frame, sprite, gameTime);
        } else if (obj.kind == 6) {
            this.drawTarget(obj, objX, objY, frame, sprite);
        } else if (obj.kind == 19) {
            if (Actor.pickupCount < 3) {
                this.drawAfterimage(obj, objX, objY, this.clock.now() - obj.spawnTime, 2);
            }
            this.drawFrameAligned(this.graphics, sprite, objX, objY, frame);
        } else if (sprite == 4) {
            this.drawCarIcon(objX, objY, obj, this.clock.now());
            this.drawFrameAligned(this.graphics, sprite, objX, objY, frame);
        } else if (obj.kind == 24) {
            this.drawPulse(objX, objY, 33, 13);
            this.drawFrameAligned(this.graphics, sprite, objX, objY, this.isOptionEnabled(3) ? 1 : 0);
        } else if (obj.kind == 18) {
            this.drawSpriteState(gameTime, obj, objX, objY, sprite);
        } else if (obj.kind == 16) {
            this.drawSpecialObject(levelNumber, gameTime, obj, objX, objY, frame, sprite);
        } else if (obj.kind == 22 || obj.kind == 21) {
            if (Actor.pickupCount < 3) {
                this.drawFrameAligned(this.graphics, sprite, objX, objY, frame);
            }
        } else {
            this.drawFrameAligned(this.graphics, sprite, objX, objY, frame);
        }
    }

    private void drawSpecialObject(int levelNumber, int gameTime, Actor obj, int objX, int objY, int frame, int sprite) {
        if (levelNumber == 6) {
            this.drawExplosion(obj, objX, objY + this.frameHeight(27) / 2, gameTime - obj.spawnTime + 300, 2);
        }
        this.drawFrameAligned(this.graphics, sprite, objX, objY, frame);
        if (!this.reversed) {
            this.drawTargetMarker(gameTime);
        }
    }

    private void drawSpriteState(int gameTime, Actor obj, int objX, int objY, int sprite) {
        int tempInt = gameTime - obj.attachTime;
        int extraFrame;
        // The sprite changes with time held: frame 0 under 1 s, 1 under 2 s, then 2.
        if (obj.attachTime == -1 || tempInt < 1000) {
            extraFrame = 0;
        } else {
            extraFrame = tempInt < 2000 ? 1 : 2;
        }
        if (this.proximityTime != -1 && obj.marked) {
            this.drawWarning(gameTime, objX, objY);
        }
        this.drawFrameAligned(this.graphics, sprite, objX, objY, extraFrame);
    }

    private void drawTowerObject(Actor obj, int objX, int objY, int frame, int sprite, int gameTime) {
        this.drawFrameAligned(this.graphics, sprite, objX, objY, frame);
        Vehicle tower = (Vehicle)obj;
        if (tower.isFiring(gameTime) && Actor.pickupCount < 3) {
            this.drawTowerBeam(this.graphics, tower, objX, objY);
        }
        if (tower.lastHitTime > 0) {
            this.drawTowerRange(objX, objY, tower);
        }
    }

    private void drawSpriteAt(int gameTime, Actor obj, int objX, int objY, int frame, int sprite) {
        if (this.shield > 0) {
            // Shield arcs sit 1.5 times the player's size out.
            this.drawArcs(gameTime, objX, objY, obj.size * 3 / 2, this.shield);
        }
        this.drawFrameAligned(this.graphics, sprite, objX, objY, frame);
        if (this.reversed) {
            this.drawTargetMarker(gameTime);
        }
        if (this.proximityTime != -1) {
            this.drawWarning(gameTime, objX + this.randomMod(10) - 5, objY + this.randomMod(10) - 5);
        }
    }

    private final void drawTowerRange(int objX, int objY, Vehicle tower) {
        int rangeAge = this.clock.now() - tower.lastHitTime;
        // Level 2 under 300 ms, 1 under 375, 2 under 500, then 3.
        int rangeLevel = 3;
        if (rangeAge < 300) {
            rangeLevel = 2;
        } else if (rangeAge < 375) {
            rangeLevel = 1;
        } else if (rangeAge < 500) {
            rangeLevel = 2;
        }
        this.drawExplosion(tower, objX, objY, rangeAge, rangeLevel);
    }

    private final void drawAura(int now) {
        // For a second after the level ends the background flashes, changing colour at most every
        // 100 ms.
        if (this.levelEndTime > 0 && now - this.levelEndTime < 1000 && now - this.lastAuraTime > 100) {
            this.lastAuraTime = now;
            this.fillBackground(this.fadeColor(16755200, GameUtil.currentTime(), 3));
        } else if (this.hasTrack) {
            // Track levels scroll the offscreen background, which goes black 666 ms after the
            // level ends.
            if (this.levelEndTime > 0 && now - this.levelEndTime > 666) {
                this.fillBackground(0);
            } else {
                this.applyClip(17195598114L);
                this.graphics.translate(120, 238);
                this.drawScroll();
                this.graphics.translate(-120, -238);
                this.popClip();
            }
        } else {
            this.graphics.drawImage(this.self.getCanvasImage(), 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void drawEffects() {
        this.drawScene();
        this.drawCaption(5629898979278912L, 12666872178016273L, this.goalText);
    }

    final void drawMarkerAt(long position, int extraOffsetX) {
        this.graphics.setColor(16746649);
        int px = quarterDiff(high(position), 0);
        int py = toScreenY(low(position), this.cameraY);
        this.graphics.fillRect(px - 1 + extraOffsetX, py - 1, 2, 2);
    }

    private final void drawTowerBeam(Graphics g, Vehicle tower, int objX, int objY) {
        g.setColor(16746649);
        if (tower.kind == 7) {
            // Kind 7 picks one random muzzle the first time and keeps it.
            if (tower.beamMode == -1) {
                tower.beamMode = (byte)this.randomMod(3);
            }
            if (tower.beamMode == 0) {
                this.drawMarkerAt(this.addPacked(tower.position, tower.muzzleOffset(true, false, 270)), 0);
            } else if (tower.beamMode == 1) {
                this.drawMarkerAt(this.addPacked(tower.position, tower.muzzleOffset(false, false, 270)), 0);
            } else if (tower.beamMode == 2) {
                this.drawMarkerAt(this.addPacked(tower.position, tower.muzzleOffset(false, true, 270)), 0);
            }
        } else {
            this.drawMarkerAt(this.addPacked(tower.position, tower.muzzleOffset(true, false, 270)), 1);
            this.drawMarkerAt(this.addPacked(tower.position, tower.muzzleOffset(false, true, 270)), 0);
        }
    }

    private final void drawRing(int age, int objX, int objY, boolean warning) {
        // The ring grows at 294 pixels per second and turns half a degree per millisecond.
        this.drawRadialArcs(4, false, objX, objY, age * 294 / 1000, 45, age / 2 % 360, warning ? 16711884 : 16711680, age);
    }

    private final void drawArcs(int gameTime, int objX, int objY, int radius, int level) {
        // Shield 1 picks colour 0, 2 colour 1 and 3 or more colour 2.
        int colorIndex = (level - 1) * Main.arcColors.length / 3;
        if (colorIndex > Main.arcColors.length - 1) {
            colorIndex = Main.arcColors.length - 1;
        }
        this.drawRadialArcs(3, true, objX, objY, radius, 45, gameTime / 2 % 360, Main.arcColors[colorIndex], gameTime);
    }

    private void drawRadialArcs(int arcCount, boolean animate, int objX, int objY, int radius, int arcSize, int startAngle, int arcColor, int age) {
        // Arcs are spread evenly; when animate is set, a counter-rotating inner arc is added.
        int angleStep = 360 / arcCount;
        this.graphics.setColor(arcColor);
        for (int arcIdx = 0; arcIdx < arcCount; ++arcIdx) {
            for (int ring = 0; ring < 1; ++ring) {
                int r = radius - ring;
                int diameter = r * 2;
                int left = objX - r - 1;
                int top = objY - r + 1;
                this.graphics.drawArc(left + 1, top, diameter, diameter, startAngle, arcSize);
                if (animate) {
                    // random flicker: the inner arc is sometimes drawn black
                    this.graphics.setColor(this.randomMod(4) == 0 ? 0 : arcColor);
                    this.graphics.drawArc(left + 2, top + 2, diameter - 4, diameter - 4, -startAngle, arcSize);
                }
            }
            startAngle = (startAngle + angleStep) % 360;
        }
    }

    public String getDescription() {
        return this.getString(48);
    }

    public String getIdentifier() {
        return this.getString(65 + this.self.nthSelectedIndex(this.levelIndex));
    }

    public String getVersionLabel() {
        // Falls back to string 71 when the MIDlet-Version attribute is missing.
        String appVersion = this.getAppProperty("MIDlet-Version");
        if (appVersion == null) {
            appVersion = this.getString(71);
        }
        StringBuffer sb = new StringBuffer(this.getString(44));
        replacePlaceholder(sb, 0, appVersion);
        return sb.toString();
    }

    public String getSoundLabel() {
        return this.getString(43);
    }

    public String getSoundCaption() {
        return this.getSoundLabel();
    }

    public String getHelpText() {
        return this.getString(47);
    }

    public final void updateTitleFrame() {
        if (GameUtil.needsFullRedraw()) {
            this.drawTitleSplash();
        }
        this.drawMenu(true);
    }

    public int tickCount(int taskIndex) {
        // Value 2 means no state icon in drawMenuFrame.
        return 2;
    }
}
