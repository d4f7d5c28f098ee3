import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable
{

    protected GameCanvas canvas;

    protected Display display;
    static Main instance;
    protected Graphics graphics;
    protected int screenWidth;
    protected int screenHeight;
    // Each clip entry holds x, y, offsetX, offsetY, width, height
    private int[] clipStack = new int[72];
    private int clipStackTop;
    private int originX;
    private int originY;

    private long[] frameTimes = new long[10];

    private String text = "";
    private boolean soundEnabled = true;
    private boolean musicEnabled = true;

    // Per-track flags: bit 0 marks a sound effect, bit 1 a looping track
    private final byte[] byteBuffer = new byte[18];
    private final Object[] objects = new Object[18];
    private final int[] intSlots = new int[18];
    private int currentTrack = -1;
    private Object cache;
    private int currentIndex = -1;
    private boolean dataLoaded;
    private boolean idle;
    private int lastIndex = -1;
    private Object pendingPlayer = null;
    protected int mode = 1;
    private int stage = 1;
    private final String[] labels = new String[72];
    private final int[] colors = new int[72];
    private String label;
    private static boolean initialized = false;

    protected static final int[] sinTable = {};
    protected final byte[] buffer = new byte[23700];

    private static final int idatTag = packName("IDAT");
    private static final int iendTag = packName("IEND");
    private static final int emptyIdHash = packName("");
    private static final int plteTag = packName("PLTE");
    private static final int emptyTag = packName("");
    private byte[] packedData;
    private byte[][] frameData = new byte[41][];
    private Object[] frameImages = new Object[41];
    private int defaultFlags;

    private static byte[][] chunks = new byte[4][];
    private static Font[] fonts = new Font[4];
    private int digitBuffer = -1;
    private long lastTickTime;
    private long deadlineTime;
    private long pressedPos;
    private long lastTick;
    private long elapsed;
    private long pendingReleaseNeg;
    private int counter2;
    private long pressTime;
    private long releaseTime;
    int[] pressCounts = new int[6];
    int[] offsets = new int[6];
    int eventCount = 0;
    private static int[][] dbTables;
    private static int[] dbWidths;
    private Actor currentSprite;
    private boolean interrupted;
    protected Clock clock = new Clock(GameUtil.getSeed());
    private static final int[] emptyInts = {};
    private static final String lock = new String();
    private int auxIndex;

    private String selectedLocale;

    private int loadCounter;

    private boolean waiting;

    private final Display2[] entries = new Display2[7];

    private static final byte[] headerBytes = toBytes("");
    private static final byte[] footerBytes = toBytes("");
    private static final byte[] emptyBytes = toBytes("");
    private static final byte[] endChunkBytes = toBytes("IEND");
    private static final byte[] emptyBytes2 = toBytes("");

    private static final byte[] pngBuffer = new byte[782];

    private static int paletteIndex;
    int loopCounter;
    int index;
    private Thread[] threads = new Thread[3];
    private Image[] images;
    private int imageCount;
    private int loadedImages;
    private volatile boolean running;
    private int[] cursor = new int[2];
    private volatile int appState = 0;
    boolean paused = false;
    boolean firstRun = true;
    private int retryCount = 0;
    private boolean[] flags;
    private byte[] blockData;
    final Main selfRef = this;

    static final byte[] palette;

    static final byte[] noBytes;
    static final byte[] noBytes2;
    static final byte[] noBytes3;
    static final byte[] noBytes4;
    static final byte[] sequence;
    static final byte unit;
    static final short hundredUnits;
    static final short viewHeight;
    static final short viewWidth;
    static final short playHeight;
    static final short hudHeight;
    static final short halfHeight;
    static final short lowerHalfHeight;
    public byte levelCount = 4;
    int score;
    Actor[] rivals;
    byte rivalCount;
    Actor[] pickups;
    byte pickupCount;
    Actor[] vehicles;
    byte vehicleCount;
    Entity[] slotEntities;
    byte slotCount;
    Actor[] bulletActors;
    byte bulletCount;
    Actor[] nodeArray;
    Actor[] extraActors;
    byte extraCount;
    short[][] segmentTable;
    int gaugeValue;
    int highValue;
    static int[] hiValues;
    short cameraX;
    short cameraY;
    short cameraZ;
    boolean finished;
    byte direction;
    byte frameDelay = 16;
    byte phase;
    byte subPhase;
    int[][] gridData;
    byte itemIndex;
    boolean done;
    static final short widthStep;
    byte effectType;
    int distance;
    int checkpoint;
    Actor focusActor;
    byte[] cmds;
    short grade;
    static int[] outfitIds;
    static byte[] glyphCodes;
    static int[] xTable;
    static int[] menuIcons;
    static int[] grayColors;
    private static byte[] defaultCounts;
    static final short negHalfHeight;
    static final short baseLine;
    byte[] stepData;
    int[] gaugeValues;
    int hitCount;
    int comboCount;
    int crashCount;
    byte animFrame;
    short boostTime;
    byte fuelState;
    Image[] frames;
    private int offsetA;
    private int counter;
    int selectedSlot = -1;
    char[] charBuffer = new char[7];
    char[] hudChars = new char[7];
    private static final short marginX;
    private static final short marginY;
    protected static final short padding;
    static final byte[][] curveData;
    static final short fifthHeight;
    byte unitType;
    int elapsedTime;

    private boolean leftSide;
    int itemHeight;

    Actor currentNode;

    byte defaultMode = 2;
    byte lastMode = 0;
    byte menuChoice;
    boolean flash = false;
    byte waveIndex;
    int angle;
    static final short panelWidth;
    static final short halfPlayHeight;
    static final short threeEighthsPlayHeight;
    static final short quarterPlayHeight;
    Actor rival;
    int nodeCount;
    short boxX;
    short boxY;
    short boxWidth;
    short boxHeight;
    int heading;
    boolean collided;
    boolean errorShown = false;
    static final short heightStep;
    int fadeLevel;
    int timeLimit = 3000;
    int inputDelay;
    static final short smallMargin;
    int energy;
    boolean hasExtra;
    byte powerLevel;
    byte armorLevel;
    short health;
    private boolean cheatsOn;
    boolean dialogOpen;
    short[][] pathPoints;
    short[][] checkPoints;
    Entity activeEntity;
    byte cellX;
    byte cellY;
    byte cellType;
    static final short fullHeight;
    boolean zoomed = false;
    boolean[] unlocked = new boolean[6];
    int goalIndex;
    int itemSlot;
    boolean foreground;
    boolean dataChanged;
    int actionQueue;
    boolean autoPlay;
    boolean activated;
    boolean gameOver;
    short barValue;
    short barMax;
    short barTarget;
    static int[] bonusIds;
    static String[] charTitles;
    static String[] charNames;
    char[] numberChars = new char[7];
    int textTimer = -1;
    private static final String[] digitStrings;
    private int menuPos;
    private int menuStart;
    private int menuEnd;
    String inputText = "";
    private int scrollY;
    private boolean frozen;
    private int keyCode;
    private int dragY;
    byte[] fileData;
    int eventKey;
    byte iconIndex;
    int zoneIndex;

    byte defaultLevel = 1;
    byte[] history;
    byte maxItems = 20;
    long frameStart;
    boolean endPending;
    private static final int[] ditherMasks;
    boolean paintBackground;
    String title;
    String message;

    public Image canvasImage;
    public Graphics canvasGraphics;
    Image logoImage;

    Image fadeImage;
    int lastAuraTime;
    boolean fading;
    int startTick;
    boolean exiting;

    private boolean aboutVisible;

    public Main()
    {
        initDisplay();
        onFocus();
        loadDatabase();
        reset();
        onLoad();
        loadSplash();
    }

    final void exit()
    {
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
        int h = (int) clip & 0xffff;
        int w = (int) (clip >> 16) & 0xffff;
        int ty = ((int) (clip >> 32) & 0xffff) - originY;
        int tx = ((int) (clip >> 48) & 0xffff) - originX;

        pushClip(tx + offsetX, ty + offsetY, w, h, tx, ty);
    }

    final void popClip()
    {
        clipStackTop -= 2;

        int prevY = clipStack[--clipStackTop];
        int prevX = clipStack[--clipStackTop];
        int ty = clipStack[--clipStackTop];
        int tx = clipStack[--clipStackTop];

        int height = screenHeight = clipStack[clipStackTop - 1];
        int width = screenWidth = clipStack[clipStackTop - 2];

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

    final int drawText(int kind, String str, int align)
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

            if((align & 8) != 0)
            {
                x += screenWidth;
            }
            else if((align & 1) != 0)
            {
                x += screenWidth / 2;
            }

            if((align & 32) != 0)
            {
                y += screenHeight;
            }
            else if((align & 2) != 0)
            {
                y += screenHeight / 2;
            }
            else if((align & 64) != 0)
            {
                y += main.glyphHeight(kind);
            }

            return main.drawText(kind, str, x, y, align);
        }
    }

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
        Object o = null;

        try
        {
            InputStream resourceAsStream = getClass().getResourceAsStream("/audio");

            if(resourceAsStream == null)
            {
                return;
            }

            DataInputStream stream = new DataInputStream(resourceAsStream);
            stream.skipBytes(3);
            int readUnsignedByte = stream.readUnsignedByte();


            for(int i = 0; i < readUnsignedByte; i++)
            {
                if(stream.readBoolean())
                {
                    boolean readBoolean = stream.readBoolean();
                    int readUnsignedByte1 = stream.readUnsignedByte();
                    byteBuffer[i] = (byte) (readUnsignedByte1 | (readBoolean ? 2 : 0));
                    byte readByte = stream.readByte();

                    // -1 means inline MIDI data follows, otherwise the index of a shared track
                    if(readByte == -1)
                    {
                        int readUnsignedShort = stream.readUnsignedShort();

                        if(objects[i] == null)
                        {
                            objects[i] = loadTrack(i, stream, readUnsignedShort);
                        }
                        else
                        {
                            stream.skipBytes(readUnsignedShort);
                        }
                    }
                    else
                    {
                        objects[i] = objects[readByte];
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
        if(!dataLoaded && currentTrack == -1)
        {
            idle = true;
            return;
        }

        int track = currentTrack;
        Object cached = cache;
        stopTrack();
        onTrackLoaded(track, cached);

        if(track != -1 && isTrackLooping(track))
        {
            currentIndex = track;
        }

        idle = true;
    }

    public final void updateTrack()
    {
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

        if(currentIndex != -1)
        {
            playTrack(currentIndex);
        }

        currentIndex = -1;
    }

    public final void resumeTrack()
    {
        if(currentTrack == -1)
        {
            return;
        }

        if(canPlayTrack(currentTrack))
        {
            if(isTrackLooping(currentTrack))
            {
                int track = currentTrack;
                stopTrack();
                playTrack(track);
            }
        }
        else if(cache != null)
        {
            stopPlayer(cache);
            removePlayerListener2(cache);
            cache = null;
        }
    }

    public final void stopTrack()
    {
        if(cache != null)
        {
            stopPlayer(cache);
            removePlayerListener2(cache);
            cache = null;
        }

        currentIndex = -1;
        currentTrack = -1;
    }

    public final void playTrack(int track)
    {
        if(getTrackObject(track) == null)
        {
            return;
        }

        if(isTrackActive(track))
        {
            if(isTrackCurrent(track))
            {
                return;
            }

            if(currentTrack != -1 && objects[track] == objects[currentTrack] && isTrackCurrent(currentTrack) && isTrackActive(currentTrack))
            {
                currentTrack = track;
                return;
            }
        }

        stopTrack();

        if(idle)
        {
            if(isTrackLooping(track))
            {
                currentIndex = track;
            }

            return;
        }

        currentTrack = track;

        if(!canPlayTrack(track))
        {
            return;
        }

        cache = startTrack(track);
    }

    private final boolean isTrackCurrent(int track)
    {
        if(currentTrack == track && cache != null)
        {
            if(isTrackLooping(track))
            {
                return true;
            }

            if(isPlayerStarted(cache))
            {
                return true;
            }
        }

        return false;
    }

    final Object getTrackObject(int track)
    {
        return objects[track];
    }

    final boolean isTrackActive(int track)
    {
        return (byteBuffer[track] & 1) == 1;
    }

    final boolean isTrackLooping(int track)
    {
        return (byteBuffer[track] & 2) != 0;
    }

    boolean canPlayTrack(int track)
    {
        if(!isAudioAvailable())
        {
            return false;
        }
        else if(isTrackActive(track))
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
            byte[] data = new byte[size];
            readBytes(stream, data, 0, size);
            Player player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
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
            player.stop();
            player.deallocate();
        }
        catch(Throwable err)
        {
            ;
        }
    }

    public final void removePlayerListener2(Object o)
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
        return labels[17 + i];
    }

    final void loadStringTable(int[] table)
    {
        label = new StringBuffer().append('/').append(getLocale()).toString();
        readStringTable(table);
    }

    private final void readStringTable(int[] table)
    {

        try
        {
            int pos = 0;
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(label));
            stream.readUnsignedByte();
            stream.readUnsignedByte();
            stream.readUnsignedByte();
            pos += 3;
            int readUnsignedShort = stream.readUnsignedShort();
            pos += 2;

            for(int index = 0; index < readUnsignedShort; index++)
            {
                int readUnsignedShort1 = stream.readUnsignedShort();
                pos += 2;
                int readUnsignedShort2 = stream.readUnsignedShort();
                pos += 2;
                labels[readUnsignedShort1] = stream.readUTF();
                pos += readUnsignedShort2;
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
        int count = 0;
        int next;

        for(int start = 0; start < length; start = next + 1)
        {
            starts[count++] = (short) start;
            next = findLineBreak(chars, length, start, maxWidth, fontKind);

            // At the top of a page, skip over leading line-break markers
            if(skipPipes && count % linesPerPage == 1)
            {
                for(; next == start && chars[start] == '|'; start++, next = findLineBreak(chars, length, start, maxWidth, fontKind))
                {
                }
            }
        }

        return count;
    }

    final int findLineBreak(char[] chars, int length, int start, int maxWidth, int fontKind)
    {
        int breakAt = -1;
        int width = 0;
        int dashWidth = charWidth(fontKind, '-');

        for(int p = start; p < length; p++)
        {
            char ch = chars[p];

            if(p > start || ch != '\247')
            {
                if(ch == '|')
                {
                    return p;
                }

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
                            breakAt = p;
                        }
                    }

                    width += charWidth(fontKind, ch);
                }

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

        return chars.length;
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
        return sinScaled(angle + 90, scale);
    }

    // sinTable holds 16.16 fixed-point values; other quadrants are mirrored
    static final int sinScaled(int angle, int scale)
    {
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

        return (int) (v * (long) scale >> 16);
    }

    static final int randomMod(int value)
    {
        return absValue(Clock.nextInt()) % value;
    }

    static final int degreesToFixed(int degrees)
    {
        return (degrees * 65536) / 22;
    }

    static final int formatNumber(char[] chars, int value)
    {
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
        byte[] bytes = new byte[str.length()];

        for(int i = 0; i < str.length(); i++)
        {
            bytes[i] = (byte) (255 & str.charAt(i));
        }

        return bytes;
    }

    static
    {
        // Chunk type "PLTE"
        pngBuffer[0] = 80;
        pngBuffer[1] = 76;
        pngBuffer[2] = 84;
        pngBuffer[3] = 69;
        paletteIndex = 1;
        palette = new byte[]{-1, 0, 0};
        noBytes = new byte[]{};
        noBytes2 = new byte[]{};
        noBytes3 = new byte[]{};
        noBytes4 = new byte[]{};
        sequence = new byte[]{};
        unit = (byte) scale(22);
        hundredUnits = (short) (100 * unit);
        viewHeight = (short) scale(294);
        viewWidth = (short) scale(240);
        playHeight = (short) (viewHeight * 13 / 16);
        hudHeight = (short) (viewHeight - playHeight);
        halfHeight = (short) (viewHeight / 2);
        lowerHalfHeight = (short) (viewHeight - halfHeight);
        widthStep = (short) (viewWidth / 40);
        glyphCodes = new byte[]{95, 96, 97, 98, 99};
        xTable = new int[]{};
        menuIcons = new int[]{92, 93, 94};
        grayColors = new int[]{6710886, 7829367, 8947848};
        outfitIds = new int[]{153, 157};
        defaultCounts = new byte[]{17, 17, 17};
        negHalfHeight = (short) -halfHeight;
        baseLine = (short) scale(249);
        marginX = (short) (viewWidth / 20);
        marginY = (short) (viewWidth / 20);
        padding = (short) (viewWidth / 10);
        curveData = new byte[][]{};
        fifthHeight = (short) (viewHeight / 5);
        panelWidth = (short) (viewWidth * 3 / 8);
        halfPlayHeight = (short) (playHeight * 8 / 16);
        threeEighthsPlayHeight = (short) (playHeight * 6 / 16);
        quarterPlayHeight = (short) (playHeight * 4 / 16);
        heightStep = (short) (viewHeight / 40);
        smallMargin = (short) (viewWidth / 30);
        fullHeight = (short) (viewHeight * 1 / 1);
        bonusIds = new int[]{};
        charTitles = new String[]{"", "", "", "", "", "", "", "",
                "", "", ""};
        charNames = new String[]{"", "", "", "Mace Windu", "Count Dooku", "", "Shaak Ti",
                "Depa B.", "Adi Gallia", "", "Mace Windu"};
        digitStrings = new String[]{"0", "1", "", "", "", "", "", "", "", ""};
        ditherMasks = new int[]{30583, 43690, 65535};
    }
}
