import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main
extends MIDlet
implements PlayerListener, Runnable {
    protected Display display;
    protected Graphics graphics;
    protected int screenWidth;
    protected int screenHeight;
    private int[] clipStack = new int[72];
    private int originY;
    private String text = "";
    private boolean musicEnabled = true;
    private final Object[] objects = new Object[18];
    private int currentTrack = -1;
    private Object heldObject;
    private int currentIndex = -1;
    private boolean dataLoaded;
    private int stage = 1;
    private String label;
    protected final byte[] buffer = new byte[23700];
    private static final int emptyIdHash = Main.packName("");
    private byte[][] frameData = new byte[41][];
    private int defaultFlags;
    private static Font[] fonts = new Font[4];
    private long lastTickTime;
    private long deadlineTime;
    int eventCount = 0;
    private static int[][] dbTables;
    private Actor currentSprite;
    protected Clock clock = new Clock(GameUtil.timeBase());
    private int loadCounter;
    private static final byte[] headerBytes = Main.toBytes("");
    private static final byte[] footerBytes = Main.toBytes("");
    private static final byte[] endChunkBytes = Main.toBytes("IEND");
    private static final byte[] pngBuffer = new byte[782];
    int offset;
    private Thread[] threads = new Thread[3];
    private int splashStart;
    private volatile boolean ready;
    private volatile int appState = 0;
    boolean firstRun = true;
    private int retryCount = 0;
    private byte[] decodeBuffer;
    final Main self = this;
    static final byte[] byteTable;
    static final byte hudWidth;
    static final short hudRight;
    static final short hudLeft;
    static final short hudTop;
    public byte lives = 4;
    int cameraY;
    byte animSpeed;
    Vehicle[] vehicles;
    byte vehicleCount;
    Actor[] actors;
    byte actorCount;
    Actor[] actorPool;
    int coins;
    short waveNumber;
    boolean gameOver;
    byte bonusLevel;
    boolean optionFlag;
    byte enemiesLeft;
    int cursor;
    Actor selectedActor;
    byte[] cmds;
    static int[] outfitIds;
    static byte[] wayY;
    static int[] xTable;
    private static byte[] mapData;
    static final short hudHeight;
    byte[] stepData;
    int buildCost;
    short stepCount;
    Image[] frames;
    private int scrollOffset;
    private int counter;
    int selectedSlot = -1;
    char[] charBuffer = new char[7];
    static final short paletteColor;
    Actor currentNode;
    byte defaultMode = 2;
    byte lastMode = 0;
    byte auraLevel;
    boolean moving = false;
    int nextCheckTime;
    static final short baseSpeed;
    static final short accentColor;
    static final short shadeColor;
    Actor aiCar;
    int lastSpawnTime;
    short accel;
    int cooldown;
    boolean dragging = false;
    int previousTickTime;
    int hasAura;
    static final short highlightColor;
    byte animPhase;
    boolean reversed;
    short[][] gridData;
    short[][] overlayData;
    Vehicle currentObject;
    byte sectionCount;
    byte extraBlocks;
    byte sectionObjects;
    boolean[] keyStates = new boolean[6];
    int ringStart;
    boolean alert;
    boolean dirty;
    int lastHitTime;
    short bossHp;
    static String[] menuLabels;
    static String[] extraLabels;
    private static final String[] hintTexts;
    String labelText = "";
    private int hudTicks;
    private boolean fadeIn;
    private int cameraX;
    private int screenBufferX;
    byte[] levelBytes;
    int readOffset;
    byte startObjects;
    byte defaultLevel = 1;
    private static final int[] arcColors;
    boolean paintBackground;
    String versionText;
    String goalText;
    public Image canvasImage;
    public Graphics canvasGraphics;
    Image logoImage;
    int lastAuraTime;
    boolean flashActive;
    int startTick;
    boolean hudInitialized;
    private boolean showingVersion;

    private void initGrid() {
        if (this.gridData == null) {
            this.gridData = new short[2][16];
        }
        this.initParticles(this.gridData);
    }

    private final void drawBackgroundLayer() {
        this.self.getCanvasGraphics().drawImage(this.self.backgroundImage, 0, 0, 20);
    }

    private final void loadLevel(int levelNumber, int clearAnimId) {
        if (clearAnimId != -1) {
            this.loadSectionAt("/levels", clearAnimId);
            this.levelBytes = this.buffer;
            this.readOffset = 0;
            short trackLength = this.readShort();
            byte[] trackData = new byte[trackLength];
            for (int i = 0; i < trackLength; ++i) {
                trackData[i] = this.levelBytes[this.readOffset++];
            }
            this.setTrackData(trackData);
            this.paintBackground = true;
        } else {
            this.paintBackground = false;
        }
        this.loadSectionAt("/levels", levelNumber);
        this.levelBytes = this.buffer;
        this.readOffset = 0;
        this.readShort();
        this.sectionCount = (byte)this.readShort();
        this.extraBlocks = this.sectionCount;
        this.readNextObject();
        if (this.startObjects > 0) {
            this.skipObjects(this.startObjects);
        }
    }

    private final void skipObjects(int i) {
        if (i == 0) {
            return;
        }
        int typeFilter = this.extraBlocks;
        while (i > 0) {
            this.currentObject = this.readVehicle();
            if (this.currentObject == null) return;
            if (typeFilter <= this.extraBlocks) continue;
            --i;
            --typeFilter;
        }
    }

    private final void readNextObject() {
        if (this.extraBlocks > 0) {
            --this.extraBlocks;
            this.sectionObjects = (byte)this.readShort();
            if (this.sectionObjects > 0) {
                this.currentObject = this.readVehicle();
            }
        }
    }

    final short readShort() {
        short value = readShortAt(this.levelBytes, this.readOffset);
        this.readOffset += 2;
        return value;
    }

    protected final void drawSelectionMarker(int markerColor, int glowColor, int x, int y) {
        int topY = y - 13;
        this.graphics.setColor(markerColor);
        this.graphics.drawLine(x - 1, y - 1, x - 1, topY + 1);
        this.graphics.drawLine(x + 1, y - 1, x + 1, topY + 1);
        this.graphics.setColor(glowColor);
        this.graphics.drawLine(x, y, x, topY);
    }

    public final void restartGame() {
        this.ensureTitleImage();
        this.playSound(1);
    }

    public final void checkTimeout() {
        if (this.self.currentLevelNumber() > this.countSelected()) {
            this.offset = this.firstSelectedIndex();
        }
    }

    public final void idle() {
    }

    public String getTitle() {
        return this.getString(46);
    }

    private final void drawSplash() {
        this.fillRegion(15728960L, 0);
        this.ensureTitleImage();
        this.applyClip(15728852L);
        this.graphics.drawImage(this.logoImage, this.screenWidth / 2, this.screenHeight / 2, 3);
        this.popClip();
        this.refreshScreen(true, false, true);
    }

    public final void updateMenu() {
        if (GameUtil.needsFullRedraw()) {
            this.drawSplash();
        }
        this.setHudVisible(true);
    }

    public final void onPause() {
        this.fillRegion(15728960L, 0);
    }

    public final void showPauseMenu() {
        Display2 ld = this.currentDisplay();
        if (!ld.hasMessage()) {
            this.self.showMessage(120, 4);
        }
        if (ld.isFinished()) {
            GameUtil.enterState(30);
        } else {
            this.showPanel(ld, 15728960L);
            this.refreshScreen(false, false, true);
        }
    }

    public final void showLevelSelect() {
        this.refreshScreen(true, false, true);
        int selectedSection = this.frames != null ? this.frames.length - 1 : -1;
        this.startSection(null, this.getString(10), true, selectedSection);
    }

    public final void showLastScreen() {
        this.refreshScreen(true, false, true);
        this.resetEnemies();
        this.resetActors();
        int selectedSection = this.frames != null ? this.frames.length - 2 : -1;
        this.startSection(null, this.getString(10), true, selectedSection);
    }

    public final void updateLevelFrame() {
        if (GameUtil.needsFullRedraw()) {
            this.drawSplash();
        }
        this.setHudVisible(true);
    }

    public final void showIntro() {
        this.resetScreen();
        this.refreshScreen(true, false, false);
        this.fillRegion(55850303769L, 0);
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
        this.refreshScreen(true, false, true);
        Display2 ld = this.currentDisplay();
        if (ld.isFinished()) {
            this.toggleVersion();
            GameUtil.needsFullRedraw();
        }
        this.showPanel(ld, 55850303769L);
    }

    final void showPanel(Display2 panel, long storyId) {
        this.applyClip(storyId);
        panel.paint(GameUtil.font(), this.graphics, true, 0, this.self);
        this.popClip();
        if (GameUtil.needsFullRedraw()) {
            this.fillRegion(storyId, 0);
            this.drawPanel(storyId, false);
        } else {
            this.drawPanel(storyId, true);
        }
    }

    private void prepareStory() {
        this.resetScreen();
        this.refreshScreen(true, false, true);
        this.drawPanel(55850303769L, false);
    }

    private void resetScreen() {
        this.applyClip(15728653L);
        this.fillBackground(0);
        this.drawGrid();
        this.popClip();
    }

    public final void showOptions() {
        this.fillRegion(15728960L, 0);
    }

    public final void drawHud() {
        this.drawScene();
    }

    public final void drawTitle() {
        this.drawScene();
        this.drawBorder();
        this.drawCaption(5629898979278912L, 12666872178016273L, this.getString(5));
        this.setHudVisible(true);
        this.refreshScreen(true, false, true);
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
        this.updateGame();
    }

    public final void tickMenu() {
        this.updateGame();
    }

    public final void tickPlay() {
        this.updateGame();
    }

    public final void showSettings() {
        this.drawScene();
        this.drawCaption(5629898979278912L, 12666872178016273L, this.getString(7));
    }

    public final void tickEnd() {
        this.drawScene();
        this.updateGame();
    }

    public final void showCreditsScreen() {
        this.drawScene();
        this.drawClipped(1689159112851540L, 2500, true);
    }

    public final void showBonus() {
        this.drawScene();
        this.drawCaption(1689159112851540L, 4503956123287569L, this.getString(6));
        this.drawBanner(4504067792437264L, 4504136511914000L, true);
    }

    public final void showEndLevel() {
        int closeIndex = this.frames != null ? this.frames.length - 1 : -1;
        this.startSection(null, this.getString(10), false, closeIndex);
        this.drawRightBar();
    }

    public final void showPauseScreen() {
        GameUtil.setPaused(true);
        this.drawScene();
        this.drawRightBar();
    }

    public final void tickWave() {
        this.updateGame();
    }

    public final void tickSpawn() {
        this.updateGame();
    }

    public final void tickTower() {
        this.updateGame();
    }

    public final void tickEnemy() {
        this.updateGame();
    }

    public final void tickTimer() {
        this.updateGame();
    }

    public final void updateMenuAndBar() {
        this.updateMenu();
        this.drawRightBar();
    }

    public final void showError() {
        this.startSection(this.versionText, this.getString(59 + this.self.nthSelectedIndex(this.offset)), false, this.offset);
        this.drawRightBar();
    }

    public final String introTextFor(int levelNumber) {
        int level = this.self.nthSelectedIndex(levelNumber);
        if (level == 0) return "/intro-1";
        if (level == 1) return "/intro-2";
        if (level == 2) return "/intro-3";
        if (level == 3) return "/intro-4";
        if (level == 4) return "/intro-5";
        if (level != 5) return "/intro-1";
        return "/intro-6";
    }

    public final boolean canContinue() {
        Display2 ld = this.currentDisplay();
        if (ld.pageCount() > ld.currentPage() + 1) {
            return true;
        }
        return false;
    }

    public final boolean isLastWaveCleared() {
        return this.isWaveOver() && this.isLastLevel();
    }

    public final boolean isWaveActive() {
        return this.isWaveOver() && !this.isLastLevel();
    }

    private final boolean isLastLevel() {
        return this.self.nthSelectedIndex(this.offset) == this.firstSelectedIndex() && this.countSelected() == 1;
    }

    public final boolean isWaveOver() {
        Display2 ld = this.currentDisplay();
        if (ld.pageCount() == ld.currentPage() + 1) {
            return true;
        }
        return false;
    }

    public final void toggleVersion() {
        String displayText;
        this.showingVersion = !this.showingVersion;
        Display2 ld = this.currentDisplay();
        if (this.showingVersion) {
            String display = this.getString(44);
            String appVersion = ((MIDlet)this).getAppProperty("MIDlet-Version");
            if (appVersion == null) {
                appVersion = this.getString(71);
            }
            StringBuffer sb = new StringBuffer(display);
            substitutePlaceholder(sb, 0, appVersion);
            displayText = sb.toString();
        } else {
            displayText = this.getString(45);
        }
        ld.setText(displayText);
        ld.layout(GameUtil.font(), 60);
        ld.setDuration(100);
    }

    public final void stopAudio() {
        this.currentDisplay().hide();
        GameUtil.reset();
        GameUtil.setPaused(false);
    }

    public final void resetOptions() {
        GameUtil.setMenuIndex(0);
    }

    public final void refreshLabels() {
        this.refreshScreen(true, false, true);
        this.startSection(this.versionText, this.getString(59 + this.self.nthSelectedIndex(this.offset)), false, this.offset);
    }

    public final void refreshLabelsFocused() {
        this.refreshScreen(true, false, true);
        this.startSection(this.versionText, this.getString(59 + this.self.nthSelectedIndex(this.offset)), true, this.offset);
    }

    final Image getCanvasImage() {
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
        substitutePlaceholder(sb, 0, levelIndex + "");
        this.self.goalText = sb.toString();
    }

    final void setVersionText(int newCredits) {
        StringBuffer sb = new StringBuffer(this.getString(16));
        substitutePlaceholder(sb, 0, newCredits + "");
        this.versionText = sb.toString();
    }

    public final void checkBuildState() {
        if (this.self.nthSelectedIndex(this.offset) != this.lastSelectedIndex()) {
            this.playSound(11);
        }
    }

    public final void advanceLevel() {
        this.setVersionText(this.offset + 1);
        this.setGoalText(this.offset);
        this.playSound(9);
    }

    public final void failLevel() {
        this.showMessage(20, 4);
        this.playSound(7);
        this.showingVersion = true;
    }

    final void showMessage(int message, int alignment) {
        Display2 d = this.currentDisplay();
        d.setAlign(alignment);
        d.configure(false, 0, 0, 0, message, GameUtil.font(), 60);
    }

    private final void drawScene() {
        int levelNumber = this.self.currentLevelNumber();
        int now = this.clock.millis();
        this.applyClip(15728934L);
        int clipX = this.graphics.getClipX();
        int clipY = this.graphics.getClipY();
        int clipW = this.graphics.getClipWidth();
        int clipH = this.graphics.getClipHeight();
        if (this.gameOver) {
            int topInset = this.unpackHeight(15728644L);
            this.graphics.setClip(clipX, clipY + topInset, clipW, clipH - topInset);
        }
        this.drawAura(now);
        this.graphics.translate(120, 238);
        if (levelNumber == 2) {
            this.drawLevelOverlay();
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
        if (Actor.detailLevel < 1) {
            this.drawLights();
        }
        this.drawObjects(levelNumber, now);
        if (levelNumber == 6) {
            if (this.enemiesLeft > 0) {
                this.drawTrail(1);
            }
            if (this.enemiesLeft > this.cmds.length / 2) {
                this.drawTrail(0);
            }
        }
        if (this.lives > 0) {
            this.drawParticles(now, this.overlayData, 14540253, 3, 4, false);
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
        if (this.clock.millis() - this.startTick < 2000) {
            this.refreshScore();
            this.refreshScreen(true, !this.paintBackground, true);
        } else if (!GameUtil.needsFullRedraw() && this.hudInitialized) {
            this.updateScore();
        } else {
            this.refreshScore();
            this.hudInitialized = true;
        }
    }

    private final void updateScore() {
        this.setHudDirty(false);
        int newScore = this.getScore();
        if (this.selectedSlot != newScore) {
            if (this.selectedSlot > newScore) {
                this.selectedSlot = newScore;
            } else {
                this.selectedSlot = newScore;
            }
            formatNumber(this.charBuffer, this.selectedSlot);
            this.drawScore();
        }
        if (this.lastMode != this.defaultMode) {
            this.lastMode = this.defaultMode;
            this.drawRows(this.defaultMode);
        }
    }

    private final void refreshScore() {
        this.updateLabels(this.defaultMode);
        this.setHudDirty(true);
        this.drawScore();
        this.drawRows(this.defaultMode);
    }

    private final void drawFlashBorder() {
        this.graphics.setColor(14483456);
        this.graphics.fillRect(0, 0, this.screenWidth, 5);
        this.graphics.fillRect(0, 0, 5, this.screenHeight);
        this.graphics.fillRect(this.screenWidth - 5, 0, this.screenWidth, this.screenHeight);
        this.graphics.fillRect(0, this.screenHeight - 5, this.screenWidth, 5);
        this.flashActive = false;
    }

    private void drawObjects(int levelNumber, int gameTime) {
        Actor obj = this.getFirstNode();
        while (obj != null) {
            // the position packs x in the high and y in the low 32 bits
            int objX = (int)(obj.position >> 32) - 0 >> 2;
            int objY = -((int)(obj.position & 0xFFFFFFFFL) - this.cameraY >> 2);
            if (this.isInRange(objX, objY, obj.size)) {
                if (this.ringStart != -1 && (obj == this.currentNode && this.dirty || obj == this.aiCar && !this.dirty)) {
                    int ringAge = gameTime - this.ringStart;
                    if (ringAge < 1000) {
                        this.drawRing(ringAge, objX, objY, this.alert);
                    }
                }
                int frame = obj.frame();
                int sprite = -1;
                if (frame != -1) {
                    sprite = this.spriteFor(obj.kind);
                }
                if (frame != -1 && sprite != -1) {
                    this.drawObject(levelNumber, gameTime, obj, objX, objY, frame, sprite);
                } else if (obj.kind == 10) {
                    this.drawSelectionMarker(43520, 16777130, objX, objY);
                } else if (obj.kind == 12 || obj.kind == 11) {
                    this.drawSelectionMarker(16711731, 16746649, objX, objY);
                } else if (obj.kind == 14 || obj.kind == 13) {
                    this.drawCircle(objX, objY, 16724889, 8, true);
                } else if (obj.kind == 26) {
                    this.drawArcs(objX, objY, obj.extent, obj.startTime, obj.level);
                } else if (obj.kind == 25) {
                    if (Actor.detailLevel < 3) {
                        this.drawAfterimage(objX, objY, obj.extent, obj.startTime);
                    }
                } else if (obj.kind == 23) {
                    this.drawExplosion(obj, objX, objY, gameTime - obj.startTime, obj.effectLevel);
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
            this.drawTowerBody(obj, objX, objY, frame, sprite);
        } else if (obj.kind == 19) {
            if (Actor.detailLevel < 3) {
                this.drawShadow(obj, objX, objY, this.clock.millis() - obj.startTime, 2);
            }
            this.drawFrameAligned(this.graphics, sprite, objX, objY, frame);
        } else if (sprite == 4) {
            this.drawCarIcon(objX, objY, obj, this.clock.millis());
            this.drawFrameAligned(this.graphics, sprite, objX, objY, frame);
        } else if (obj.kind == 24) {
            this.drawTargetBox(objX, objY, 33, 13);
            this.drawFrameAligned(this.graphics, sprite, objX, objY, this.isOptionEnabled(3) ? 1 : 0);
        } else if (obj.kind == 18) {
            this.drawSpriteState(gameTime, obj, objX, objY, sprite);
        } else if (obj.kind == 16) {
            this.drawSpecialObject(levelNumber, gameTime, obj, objX, objY, frame, sprite);
        } else if (obj.kind == 22 || obj.kind == 21) {
            if (Actor.detailLevel < 3) {
                this.drawFrameAligned(this.graphics, sprite, objX, objY, frame);
            }
        } else {
            this.drawFrameAligned(this.graphics, sprite, objX, objY, frame);
        }
    }

    private void drawSpecialObject(int levelNumber, int gameTime, Actor obj, int objX, int objY, int frame, int sprite) {
        if (levelNumber == 6) {
            this.drawExplosion(obj, objX, objY + this.frameHeight(27) / 2, gameTime - obj.startTime + 300, 2);
        }
        this.drawFrameAligned(this.graphics, sprite, objX, objY, frame);
        if (!this.reversed) {
            this.drawTargetMarker(gameTime);
        }
    }

    private void drawSpriteState(int gameTime, Actor obj, int objX, int objY, int sprite) {
        int tempInt = gameTime - obj.stateTime;
        int extraFrame;
        if (obj.stateTime == -1 || tempInt < 1000) {
            extraFrame = 0;
        } else {
            extraFrame = tempInt < 2000 ? 1 : 2;
        }
        if (this.hasAura != -1 && obj.warned) {
            this.drawWarning(gameTime, objX, objY);
        }
        this.drawFrameAligned(this.graphics, sprite, objX, objY, extraFrame);
    }

    private void drawTowerObject(Actor obj, int objX, int objY, int frame, int sprite, int gameTime) {
        this.drawFrameAligned(this.graphics, sprite, objX, objY, frame);
        Vehicle tower = (Vehicle)obj;
        if (tower.isFiring(gameTime) && Actor.detailLevel < 3) {
            this.drawTowerBeam(this.graphics, tower, objX, objY);
        }
        if (tower.rangeTime > 0) {
            this.drawTowerRange(objX, objY, tower);
        }
    }

    private void drawSpriteAt(int gameTime, Actor obj, int objX, int objY, int frame, int sprite) {
        if (this.auraLevel > 0) {
            this.drawArcs(gameTime, objX, objY, obj.size * 3 / 2, this.auraLevel);
        }
        this.drawFrameAligned(this.graphics, sprite, objX, objY, frame);
        if (this.reversed) {
            this.drawTargetMarker(gameTime);
        }
        if (this.hasAura != -1) {
            this.drawWarning(gameTime, objX + this.randomMod(10) - 5, objY + this.randomMod(10) - 5);
        }
    }

    private final void drawTowerRange(int objX, int objY, Vehicle tower) {
        int rangeAge = this.clock.millis() - tower.rangeTime;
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
        if (this.lastHitTime > 0 && now - this.lastHitTime < 1000 && now - this.lastAuraTime > 100) {
            this.lastAuraTime = now;
            this.fillBackground(this.scaleColor(16755200, GameUtil.frameCount(), 3));
        } else if (this.paintBackground) {
            if (this.lastHitTime > 0 && now - this.lastHitTime > 666) {
                this.fillBackground(0);
            } else {
                this.applyClip(17195598114L);
                this.graphics.translate(120, 238);
                this.drawScroll();
                this.graphics.translate(-120, -238);
                this.popClip();
            }
        } else {
            this.graphics.drawImage(this.self.getCanvasImage(), 0, 0, 20);
        }
    }

    public final void drawEffects() {
        this.drawScene();
        this.drawCaption(5629898979278912L, 12666872178016273L, this.goalText);
    }

    final void drawMarkerAt(long position, int extraOffsetX) {
        this.graphics.setColor(16746649);
        int px = toScreenX(unpackX(position), 0);
        int py = toScreenY(unpackY(position), this.cameraY);
        this.graphics.fillRect(px - 1 + extraOffsetX, py - 1, 2, 2);
    }

    private final void drawTowerBeam(Graphics g, Vehicle tower, int objX, int objY) {
        g.setColor(16746649);
        if (tower.kind == 7) {
            if (tower.beamMode == -1) {
                tower.beamMode = (byte)this.randomMod(3);
            }
            if (tower.beamMode == 0) {
                this.drawMarkerAt(this.addOffset(tower.position, tower.muzzleOffset(true, false, 270)), 0);
            } else if (tower.beamMode == 1) {
                this.drawMarkerAt(this.addOffset(tower.position, tower.muzzleOffset(false, false, 270)), 0);
            } else if (tower.beamMode == 2) {
                this.drawMarkerAt(this.addOffset(tower.position, tower.muzzleOffset(false, true, 270)), 0);
            }
        } else {
            this.drawMarkerAt(this.addOffset(tower.position, tower.muzzleOffset(true, false, 270)), 1);
            this.drawMarkerAt(this.addOffset(tower.position, tower.muzzleOffset(false, true, 270)), 0);
        }
    }

    private final void drawRing(int age, int objX, int objY, boolean warning) {
        this.drawRadialArcs(4, false, objX, objY, age * 294 / 1000, 45, age / 2 % 360, warning ? 16711884 : 16711680, age);
    }

    private final void drawArcs(int gameTime, int objX, int objY, int radius, int level) {
        int tempStartAngle = gameTime / 2 % 360;
        int colorIndex = (level - 1) * Main.arcColors.length / 3;
        if (colorIndex > Main.arcColors.length - 1) {
            colorIndex = Main.arcColors.length - 1;
        }
        this.drawRadialArcs(3, true, objX, objY, radius, 45, tempStartAngle, Main.arcColors[colorIndex], gameTime);
    }

    private void drawRadialArcs(int arcCount, boolean animate, int objX, int objY, int radius, int arcSize, int startAngle, int arcColor, int age) {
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
        return this.getString(65 + this.self.nthSelectedIndex(this.offset));
    }

    public String getVersionLabel() {
        String display = this.getString(44);
        String appVersion = ((MIDlet)this).getAppProperty("MIDlet-Version");
        if (appVersion == null) {
            appVersion = this.getString(71);
        }
        StringBuffer sb = new StringBuffer(display);
        substitutePlaceholder(sb, 0, appVersion);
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

    public final void exit() {
        if (GameUtil.needsFullRedraw()) {
            this.drawSplash();
        }
        this.setHudVisible(true);
    }

    public int tickCount(int taskIndex) {
        return 2;
    }
}
