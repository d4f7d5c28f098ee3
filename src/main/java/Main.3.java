import java.io.IOException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet
    implements PlayerListener, Runnable {
    protected GameCanvas canvas;
    protected Display display;
    static Main instance;
    protected Graphics graphics;
    private long[] frameTimes = new long[10];
    private boolean musicEnabled = true;
    private final byte[] byteBuffer = new byte[18];
    private final Object[] objects = new Object[18];
    private final int[] intSlots = new int[18];
    private int lastIndex = -1;
    protected int mode = 1;
    private final int[] colors = new int[72];
    private String caption;
    private static boolean initialized = false;
    protected final byte[] buffer = new byte[23700];
    private static final int emptyIdHash = packName("");
    private byte[] packedData;
    private static byte[][] chunks = new byte[4][];
    private long lastTickTime;
    private long lastTick;
    private long elapsed;
    private int tickCount;
    int[] offsets = new int[6];
    private static int[] dbWidths;
    private Actor headNode;
    private boolean interrupted;
    protected TextManager textManager = new TextManager(GameUtil.getLineWidth());
    // Monitor used while waiting for the player to pick a language
    private static final String lock = new String();
    private int count1;
    private String label;
    private int countA;
    private boolean waiting;
    private final Display2[] items = new Display2[7];
    private static final byte[] decodedData = decodeBytes("");
    int optionsCursor;
    int listCursor;
    private Thread[] threads = new Thread[3];
    private Image[] splashImages;
    private int splashIndex;
    private int splashStart;
    private volatile boolean ready;
    private int[] cursor2 = new int[2];
    private volatile int appState = 0;
    boolean flagged = false;
    private boolean[] flags;
    private byte[] decodeBuffer;
    static final byte[] fontData;
    static final short baseStep;
    static final short downStep;
    static final short upStep;
    static final short rightStep;
    static final short leftStep;
    Actor[] nodePool;
    byte sceneId;
    byte subSceneId;
    Actor[] actors;
    int level;
    int stage;
    short energy;
    byte gameMode;
    byte difficulty;
    boolean finished;
    short timer;
    static int[] x;
    static int[] auxTable;
    private static byte[] levelData;
    static final short limitValue;
    byte[] stateBytes;
    int cooldown;
    byte phase;
    short bonus;
    Image[] images;
    private int frameCount;
    private int tickCounter;
    char[] nameChars = new char[7];
    static final short paddingSize;
    byte unitType;
    Actor playerNode;
    byte lifeCount = 2;
    byte direction;
    static final short cellSize;
    static final short offsetSize;
    static final short eventCode;
    short itemEnergy;
    boolean configured;
    int delayMillis = 3000;
    int inputState;
    static final short quantum;
    byte actionByte;
    byte animFrame;
    private boolean gameOver;
    short[][] tileMap;
    byte gridX;
    byte gridY;
    int itemScore;
    short itemQuota;
    static int[] bonusTable;
    static String[] strings;
    private int hitPoints;
    private int keyState;
    byte iconIndex;
    byte gear = 1;
    byte[] highScores;
    boolean editing;
    String text;
    public Graphics offscreenGraphics;
    Image backgroundImage;
    boolean exiting;

    final void insertNode(Actor actor) {
        onNodeAdded(actor);
        insertSorted(actor, null, headNode);
        actor.activate();
    }

    final void releaseNode(Actor actor) {
        onNodeRemoved(actor);
        unlinkNode(actor);
        actor.deactivate();
    }

    // Links the node into the list kept sorted by depth, searching from prev/next
    final void insertSorted(Actor node, Actor prev, Actor next) {
        int depth = node.getDepth();
        for (; next != null && next.getDepth() < depth; next = next.getNext()) {
            prev = next;
        }
        for (; prev != null && prev.getDepth() > depth; prev = prev.getPrevious()) {
            next = prev;
        }
        Actor.link(prev, node);
        Actor.link(node, next);
        if (prev == null) {
            headNode = node;
        }
    }

    final void unlinkNode(Actor actor) {
        if (actor == headNode) {
            headNode = actor.getNext();
        }
        Actor.link(actor.getPrevious(), actor.getNext());
    }

    final int getTextHeight() {
        return textManager.getHeight();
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

    // Binary search in the lookup table for an entry close to i
    static final int findTableIndex(int i) {
        int j = i << 4;
        int k = 0;
        int l = lookupTable.length - 1;
        int i1 = (k + l) / 2;
        do {
            int j1 = lookupTable[i1];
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
        long l1 = i - k;
        long l2 = j - l;
        long l3 = i1;
        return l1 * l1 + l2 * l2 <= l3 * l3;
    }

    static final void drawImageRegion(Graphics graphics1, Object obj, int i, int j, int k, int l) {
        Image image = (Image)obj;
        if(l == 0)
            graphics1.drawImage(image, i, j, k);
        else
            graphics1.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), l, i, j, 20);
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
        int k1 = image.getWidth() / k;
        graphics1.drawRegion(image, i1 % k1 * k, i1 / k1 * l, k, l, j1, i, j, 20);
    }

    public final void gameLoop() {
        try {
            while(!isThreadStale(0)) {
                long l = System.currentTimeMillis();
                self().updateAndRedraw();
                int i = (int)(System.currentTimeMillis() - l);
                try {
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
        if(!self().isPaused()) {
            GameUtil.updateInput();
            GameUtil.updateLogic();
            self().onFrameUpdated();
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
        if(main.isPaused()) {
            if(i == -6)
                main.resumeGame();
            return true;
        }
        if(main.isWaiting()) {
            if(i == -6) {
                main.confirmLocale();
                return true;
            }
            return false;
        }
        if(!main.canStart())
            return false;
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
        return label;
    }

    public final int getSelectedLanguage() {
        return countA;
    }

    public final void initLocale() {
        countLanguages();
        label = readLocale();
        if(label == null) {
            waiting = true;
            onChanged();
            canvas.requestRepaint();
            synchronized(lock) {
                do
                    try {
                        lock.wait();
                    }
                    catch(InterruptedException _ex) {
                    }
                while(label == null);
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
        int k = min(font.getHeight() + 2, 320 / (count1 != 0 ? count1 : 1));
        graphics1.setFont(font);
        int l = 0;
        int i1 = j / 2 - (count1 * k) / 2;
        for(int j1 = 0; j1 < count1; j1++) {
            if(countA == j1) {
                graphics1.setColor(0x444444);
                graphics1.fillRect(0, i1, i, k);
                graphics1.setColor(0xffffff);
            } else {
                graphics1.setColor(0x444444);
            }
            int k1 = "English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano".indexOf(',', l);
            if(k1 == -1)
                k1 = "English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano".length();
            graphics1.drawSubstring("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano", l, k1 - l, i / 2, i1 + 1, 17);
            i1 += k;
            l = k1 + 1;
        }

        graphics1.setColor(0x444444);
        graphics1.drawString(splitField("Select,W\u00e4hlen,Selecc.,S\u00e9lect.,Selez.", countA, ','), 2, 320 - 2, 36);
    }

    public final boolean handleMenuKey(int i) {
        int j = gameActionOf(i);
        if(j == 6)
            selectNext();
        else
        if(j == 1)
            selectPrevious();
        else
        if(j == 8 || j == 5)
            confirmLocale();
        else
            return false;
        return true;
    }

    private final void selectNext() {
        countA++;
        if(countA >= count1)
            countA = 0;
        canvas.requestRepaint();
        onChanged();
    }

    private final void selectPrevious() {
        countA--;
        if(countA < 0)
            countA = count1 - 1;
        canvas.requestRepaint();
        onChanged();
    }

    public boolean isWaiting() {
        return waiting;
    }

    public final void confirmLocale() {
        label = splitField("", countA, ',');
        synchronized(lock) {
            lock.notifyAll();
        }
    }

    private String readLocale() {
        String s = System.getProperty("microedition.locale");
        if(s != null && !s.equals("")) {
            int i = s.indexOf('-');
            if(i == -1)
                i = s.indexOf('_');
            if(i != -1)
                s = s.substring(0, i);
            if(!s.equals("") && "".indexOf(s) != -1) {
                if(s.equals(""))
                    s = "";
                return s;
            }
        }
        return null;
    }

    private void countLanguages() {
        count1 = 1;
        for(int i = "".indexOf(',', 0); i != -1; i = "".indexOf(',', i + 1))
            count1++;

    }

    final void drawLine(Graphics graphics1, int i, int j, int k, int l) {
        graphics1.drawLine(i, j, k, l);
    }

    public final synchronized Display2 createItem() {
        Display2 a1 = findItem();
        a1.setText(getItemLabel());
        return a1;
    }

    final Display2 findItem() {
        if(getEntry(0, GameUtil.getState(), 5) != 1)
            return null;
        else
            return items[getEntry(0, GameUtil.getState(), 9)];
    }

    private final String getItemLabel() {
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
            return getSoundLabel2();

        case 47:
            return getHelpText();

        default:
            return null;
        }
    }

    public final int getModeValue() {
        switch(GameUtil.getState()) {
        case 25:
            return optionsCursor;

        case 26:
            return listCursor;

        case 37:
            return optionsCursor;

        default:
            return GameUtil.getCursor();
        }
    }

    public final void setModeValue(int value) {
        getModeValue();
        switch(GameUtil.getState()) {
        case 25:
            optionsCursor = value;
            break;

        case 26:
            listCursor = value;
            break;

        case 37:
            optionsCursor = value;
            break;

        default:
            GameUtil.setCursor(value);
            break;
        }
    }

    public final int getModeIndex() {
        switch(GameUtil.getState()) {
        case 25:
            return getOptionCount();

        case 26:
            return getListCount();

        case 37:
            return getOptionCount();

        default:
            return GameUtil.getItemCount();
        }
    }

    final int getModeItem(int i) {
        switch(GameUtil.getState()) {
        case 25:
            return getOptionValue(i);

        case 26:
            return getListValue(i);

        case 37:
            return getOptionValue(i);

        default:
            return getItemValue(i);
        }
    }

    final String getModeText(int i) {
        switch(GameUtil.getState()) {
        case 25:
            return getOptionLabel(i);

        case 26:
            return getListText(i);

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
        if(!ready) {
            self().paintMenu(graphics, 240, 320);
            return;
        }
        drawSplash();
        notifyAll();
    }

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
            initResources();
            loadOutfits(cursor2);
            initItems();
            main.onResume3();
            initAudio();
            loadGame2();
            loadStringTable((int[])null);
            main.finishLoading();
            // Keep the splash screens up for at least eight seconds
            long l = 8000 - GameUtil.currentTime() + startTime;
            if(l >= 100L)
                try {
                    Thread.sleep(l);
                }
                catch(InterruptedException _ex) {
                }
            synchronized(this) {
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
        if(splashIndex < splashImages.length) {
            int i = GameUtil.currentTime();
            if(splashImages[splashIndex] != null) {
                clearScreen();
                graphics.drawImage(splashImages[splashIndex], 120, 160, 3);
                splashImages[splashIndex] = null;
                splashStart = i;
            } else {
                if(GameUtil.needsRedraw())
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
        if(GameUtil.getState() == 14)
            return;
        saveGame();
        stopTrack();
    }

    protected void startApp() {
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
        clearHeldKeys();
        clearPressedKeys();
        if(appState == 2) {
            appState = 1;
            GameUtil.resume();
            startWorker();
            resumeAudio();
            onResume();
            GameUtil.invalidate(true);
            canvas.requestRepaint();
        }
    }

    private final void suspendGame() {
        if(appState == 1) {
            appState = 2;
            clearHeldKeys();
            clearPressedKeys();
            stopSounds();
            saveState();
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
        int overlayHeight = max(44, 106);
        g.setColor(0);
        g.fillRect(0, 320 - overlayHeight, 240, overlayHeight);
        g.setColor(0xcccccc);
        drawLine(g, 1, 320 - overlayHeight + 2, 240 - 2, 320 - overlayHeight + 2);
        g.setFont(defaultFont());
        g.drawString(splitField("Paused,Pausiert,En pausa,Pause,In pausa", getSelectedLanguage(), ','), 240 / 2, 320 - overlayHeight + 6, 17);
        g.drawString(splitField("Resume,Weiter,Seguir,Reprendre,Riprendi", getSelectedLanguage(), ','), 2, 320 - 2, 36);
    }

    public final boolean isOptionEnabled(int i) {
        int j = findOptionIndex(i);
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
        if(decodeBuffer == null) {
            decodeBuffer = new byte[getOptionCount()];
            int i = 0;
            decodeBuffer[i++] = 1;
            decodeBuffer[i++] = 2;
            decodeBuffer[i] = 3;
        }
    }

    public final boolean supportsSound() {
        return true;
    }

    public final void toggleSoundMode() {
        int i = getOptionId(getModeValue());
        toggleOption(i);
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

    final void resetOptions2() {
        flags[findOptionIndex(1)] = true;
        setSoundEnabled(true);
        flags[findOptionIndex(2)] = true;
    }

    private final int findOptionIndex(int i) {
        initOptionIds();
        for(int j = 0; j < decodeBuffer.length; j++) {
            if(decodeBuffer[j] == i)
                return j;
        }
        return -1;
    }

    private final int getOptionId(int i) {
        initOptionIds();
        return decodeBuffer[i];
    }

    // Moves a packed (x, y) position by distance i1 in direction i (degrees)
    public static final long movePoint(long l, int i, int i1) {
        return packCoords((int)(l >> 32) + scaledSin(i + 90, i1), (int)(l & 0xffffffffL) + scaledSin(i, i1));
    }

    // Shortest signed turn from angle i to angle i1, in degrees
    static final int angleDelta(int i, int i1) {
        int i2 = 0;
        int i3 = 0;
        int i4;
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
        int factor = scaledSin(i1 / i2 % 180, 1000);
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
        for(Actor actor = getFirstNode(); actor != null; actor = actor.getNext()) {
            if(actor.type == i)
                actor.remove();
        }
    }

    final int countActorsOfType(int i) {
        int count = 0;
        for(Actor actor = getFirstNode(); actor != null; actor = actor.getNext()) {
            if(actor.type == i)
                count++;
        }
        return count;
    }

    // Position one step away in direction i (0..3)
    final long stepPosition(int i, int i1, int i2) {
        int i3 = i1;
        int i4 = i2;
        switch(i) {
        case 0:
            i4 += downStep;
            break;

        case 1:
            i3 += rightStep;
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
        return packCoords(i3, i4);
    }

    static final int quarterDiff(int i, int i1) {
        return i - i1 >> 2;
    }
}
