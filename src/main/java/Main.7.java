import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Main extends MIDlet implements PlayerListener, Runnable {

  public void tickProximity() {
    // Checked at most once every 1500 ms after a hit; the timestamp moves only when a hit is
    // found.
    if (clock.now() - lastProximityTime > 1500) {
      if (self.checkProximity()) {
        self.playSound(16);
        // Clamped at zero: speed 2 becomes 0, not -1.
        self.speed = (byte) max(self.speed - 3, 0);
        lastProximityTime = clock.now();
        self.adjustSpawnRate(4000);
      }
    }
  }

  private void checkTimeout(int i) {
    if (i - lastSpawnTime > spawnDelay && aiCar != null && self.currentObject != null) {
      spawnCar(Long.MIN_VALUE);
    }
  }

  private void updatePlayState(int time) {
    // lastHitTime == 0 marks the first pass of this end phase; setting it to time makes the
    // cleanup run once.
    if (this.lastHitTime == 0 && cooldown == 0) {
      clearTransientObjects();
      releaseNodesByKey(6);
      releaseNodesByKey(23);
      this.lastHitTime = time;
    }
    updateObstacles();

    // Once no vehicle is left, this switches to phase 2, and lastUpdateTime is set 7 seconds
    // ahead.
    if (self.currentObject == null && animPhase == 0 && findActiveEntity() == null) {
      animPhase = 2;
      spawnCooldown = 100;
      lastUpdateTime = clock.now() + 7000;
    }
  }

  private void updateWaiting(int time) {

    if (this.lastHitTime == 0 && self.scaleB <= 0) {
      currentNode.health = 0;
      clearTransientObjects();
      releaseNodesByKey(23);
      this.lastHitTime = time;
    }
  }

  private void handleSelection(int i, int i1) {

    // Input is only acted on in state 13; a dead player goes to state 33 or 31 depending on
    // defaultMode.
    if (GameUtil.getState() != 13) return;
    if (currentNode.health == 0) {
      if (self.defaultMode == 0) {
        GameUtil.setState(33);
      } else {
        GameUtil.setState(31);
      }
    } else {
      switch (i1) {
        case 1:
          if (isIdle())
            showGameOver();
          break;
        case 2:
          handleBackPress();
          break;
        case 3:
          handleContinue(i);
          break;
        case 4:
          checkTrackHold(i);
          break;
        case 5:
          handleLevelSelect();
          break;
        case 6:
          checkStartLevel();
          break;

        default:
          System.err.println("Invalid level selection: " + i1);
      }
    }
  }

  private void checkStartLevel() {
    if (this.scaleB > 0 && lives == 0 && cooldown <= 0)
      showGameOver();
    else if (this.scaleB <= 0)
      GameUtil.setState(31);
  }

  private void handleLevelSelect() {
    if (isIdle() && findTarget() == null)
      showGameOver();
    else if (self.scaleB <= 0)
      GameUtil.setState(31);
  }

  private void checkTrackHold(int i) {
    if (isIdleTooLong(i))
      showGameOver();
  }

  private void handleBackPress() {
    if (isIdle() && this.collisions == 0)
      showGameOver();
  }

  private void handleContinue(int i) {
    if (isIdle() && this.scaleB > 0 && this.lastHitTime == 0)
      showGameOver();
    else if (isIdleTooLong(i))
      GameUtil.setState(31);
  }

  private boolean isIdle() {
    return self.currentObject == null && findActiveEntity() == null;
  }

  private boolean isIdleTooLong(
      int i) {
    // Needs a recorded end time, then more than 2000 ms since it.
    return this.lastHitTime > 0 && i - this.lastHitTime > 2000;
  }

  public final void onPause2() {
  }

  final void showGameOver() {
    // Every path here adds 250 points before switching to state 32.
    addPoints(250);
    GameUtil.setState(32);
  }

  public final void initGameState() {

    clearHeld();
    clearPressed();
    initPools();
    resetGame();

    self.loadGame();
    initImages();

    for (int i = 0; i < getMenuItemCount(); i++) {
      ensureLevelLoaded(i);
    }
    ensureImages();
    ensureCompletedLoaded();
    ensureTitleImage();
    self.loadSettings();
    ensureSurfaceImage();
  }

  public final void restartLevel() {
    playSound(1);
  }

  /**
   * Unlocks the level after the current one and saves, so the unlock survives a restart.
   */
  public final void selectNextLevel() {
    int next = nextSelectableIndex(nthSelectedIndex(levelIndex));
    if (next != -1) {
      keyStates[next] = true;
    }
    if (!moving) {
      this.shield = 0;
    }
    self.restoreCheckpoint();
    self.saveGame();
  }

  /**
   * Moves levelIndex to the rank of the following level, and only while the current one is below
   * index 5, so it never goes past the last level.
   */
  public final void selectPrevLevel() {
    if (nthSelectedIndex(levelIndex) < 5) {
      int next = nextSelectableIndex(nthSelectedIndex(levelIndex));
      if (next != -1) {
        levelIndex = selectionRank(next);
      }
    }
    if (!moving) {
      this.shield = 0;
    }
    menuStep = 0;
  }

  public final int firstSelectedIndex() {
    for (int i = 0; i < keyStates.length; i++) {
      if (keyStates[i]) {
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

  /**
   * Returns the index of the n-th selectable level, counting from zero; selectionRank is its
   * inverse. With all six selectable, both map 0 to 5 onto themselves.
   */
  public final int nthSelectedIndex(int i) {
    int i1;
    for (i1 = 0; !isSelectable(i1) || i > 0; i1 = nextSelectableIndex(i1), i--) {
    }
    return i1;
  }

  /**
   * Counts the selectable indices up to and including i, minus one. An index above 5 gives the
   * rank of the last one.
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

  /**
   * One-based, matching the cases in startLevel.
   */
  public final int currentLevelNumber() {
    return nthSelectedIndex(levelIndex) + 1;
  }

  private final int nextSelectableIndex(int i) {
    do {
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
    speed = 0;
    // The shield is kept while moving is on.
    if (!moving) {
      shield = 0;
    }
    // Sets the flag that startLevel uses to lower defaultMode.
    if (defaultMode > 0) {
      lifeLost = true;
    }
  }

  public final void finishLevel() {
    endRound();
    loseLife();
    updateProgress();
    self.restoreCheckpoint();
  }

  public final void abortLevel() {
    endRound();
    playSound(6);
    ensureCompletedLoaded();
  }

  public final void resetGame() {
    clearLevel();
    if (currentNode == null) {
      createPlayer();
    } else {
      resetPlayer();
    }
    if (!moving) {
      shield = 0;
    }
    speed = 0;
    defaultMode = 2;
    menuStep = 0;
    cursor = -1;
    setTrackState(0);
    self.restoreCheckpoint();
  }

  private void startMode1(){
  loadLevel(levelIndex, -1);
  drawBackdrop();
  animPhase = 0;
  self.bonusStage = false;
  resetTrack();
  spawnBurst();
}

private void startMode2() {
  loadLevel(levelIndex, -1);
  drawBackdrop();
  animPhase = 1;
  self.bonusStage = false;
  resetTrack();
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
  loadLevel(levelIndex, baseCount());
  animPhase = 0;
  self.resetBoard(defaultLevel);
  self.bonusStage = true;
  self.bonusLevel = 20;
  self.scaleB = savedSpeed;
}

private void startMode4() {
  loadLevel(levelIndex, countPlus1());
  animPhase = 0;
  self.resetBoard(defaultLevel);
  byte slots = frameSlotCount(stepData, textBytes);
  self.bonusStage = true;
  self.bonusLevel = slots;
  self.scaleB = cooldown;
}

private void startMode5() {
  loadLevel(levelIndex, -1);
  drawBackdrop();
  animPhase = 0;
  lastSpawnTime = 0;
  spawnDelay = 3000;
  spawnAiCar();
  resetTrack();
  spawnBurst();
}

private void startMode6() {
  loadLevel(this.levelIndex, countPlus2());
  this.routeTable = (int[][]) null;
  markerIndex = 0;
  lastSpawnTime = 0;
  spawnDelay = 3000;
  spawnAiCar();
  animPhase = 1;
  // stepData has to be set by loadLevel before this line, or reading its length throws. With 33
  // bytes of stepData, 5 rows are taken off boardWidth / cellSize.
  int i = (self.stepData.length / 11 + 2);
  self.rowCount = (short) (boardWidth / cellSize - i);
  resetTrack();
  self.resetBoard(defaultLevel);
  frameSlotCount(stepData, null);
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
    stopAudio();
    // started is set by markDirty; setModeValue(0) runs once on the next resume.
    if (this.started) {
      setModeValue(0);
      this.started = false;
    }
  }

  public final void resetAndPause() {

    onReset();
    clock.pause();
    resetLevelState();
  }

  public final void stopTimer() {

    clock.stop();
    resetWorld();
  }

  public final void ensureUnlocked() {

    // Toggles only when the option is off, so it always ends on.
    if (!isOptionEnabled(3))
      toggleOption(3);
  }

  public final void idleHook4() {
  }

  public final boolean isUnlocked() {
    return isOptionEnabled(3);
  }

  public final boolean hasMultipleSelected() {
    return countSelected() > 1;
  }

  /**
   * True when no level follows the current one, which with six levels means the sixth.
   */
  public final boolean noneSelected() {
    return nextSelectableIndex(nthSelectedIndex(levelIndex)) == -1;
  }

  // debug cheat codes
  public final void handleCheatCode(int i) {

    int state = GameUtil.getState();
    // Some codes work only in state 13, others in any state.
    if (state == 13 && i == 30754) {
      showGameOver();
    } else if (state == 13 && i == 12869) {
      finishLevel();
      GameUtil.setState(33);
    } else if (i == 34387) {
      selectAll();
    } else if (state == 13 && i == 16934)
    {
      selectAll();
      self.saveGame();
      stopTimer();
      this.levelIndex = selectionRank(lastSelectedIndex());
      selectNextLevel();
      GameUtil.setState(35);
    } else if (state == 13 && i == 25719) {
      spawnObstacle(3);
    }
    else if (state == 13 && i == 21589) {
      defaultMode = 0;
      currentNode.health = 0;
    }
    else if (i == 29763) {
      if (this.moving) {
        this.moving = false;
        shield = 0;
      } else {
        this.moving = true;
        shield = 3;
      }
    } else if (i == 25161) {
      if (aiCar != null) {
        // 127 is the largest value these byte fields hold.
        this.aiCar.health = 127;
      }
      this.bonusLevel = 127;
      this.scaleB = 127;
    } else if (i == 29234) {
      this.speed = 127;
      this.maxSpeed = 127;
      this.bonusLevel = 127;
      this.scaleB = 127;
    } else if (i == 33335) {
      this.moving = true;
      shield = 3;
      if (aiCar != null) {
        this.aiCar.health = 127;
      }
      this.speed = 127;
      this.maxSpeed = 127;
      this.bonusLevel = 127;
      this.scaleB = 127;
    } else if (i == 29287) {
      addPoints(5000);
    }
  }

  /**
   * Always 6; baseCount, countPlus1 and countPlus2 give 6, 7 and 8.
   */
  public final int getMenuItemCount() {
    int i = 0;
    i++;
    i++;
    i++;
    i++;
    i++;
    i++;
    return i;
  }

  public final int countSelected() {
    int i = 0;
    for (int i1 = 0; i1 < keyStates.length; i1++) {
      if (keyStates[i1]) {
        i++;
      }
    }
    return i;
  }

  public final void selectAll() {
    for (int i = 0; i < 6; i++) {
      if (isSelectable(i))
        keyStates[i] = true;
    }
  }

  final void resetLevelState() {
    stopAudio();
    playSound(3);
  }

  final void clearTransientObjects() {
    for (Actor node = getFirstNode(); node != null; node = node.next()) {
      byte kind = node.kind;
      // Only health is zeroed; the list is not changed while it is being walked.
      if (Actor.isTransient(kind) || kind == 18 || kind == 15) {
        node.health = 0;
      }
    }
  }

  final void setFocus(boolean focused, Actor node) {
    focusTime = clock.now();
    this.focusFlag = focused;
    focusOnPlayer = node == currentNode;
  }

  final void checkHorn() {
    if (self.currentLevelNumber() == 3) {
      decreaseTimer(3);
      self.setCurve(3);
    }
  }


  private final void resetWorld() {
    disposeAll();
    trackOffset = 0;
    trackSpeed = 0;
    trackCurve = 0;
    aiCar = null;
    cameraY = 0;
    resetPlayer();
    setObstacleTimer(spawnCooldown);
    lastSpawnTime = 0;
    routeTable = (int[][]) null;
    commands = null;
    stepData = null;
    gridCells = null;
    gridData = (short[][]) null;
    particleTable = (short[][]) null;
  }


  final Vehicle findActiveEntity() {
    for (Actor node = getFirstNode(); node != null; node = node.next()) {
      if (node instanceof Vehicle && node.isActive())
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
        scaledDelta(low(node.position), cameraY),
        node.radius
    );
  }

  static final boolean isInRange(int i, int i1, int i2) {
    // A box around the player, widened by the node's radius: for radius 10, vertical offsets from
    // -248 to 66 and horizontal ones from -130 to 130.
    if (i1 >= -238 - i2 && i1 <= 56 + i2 && i <= 120 + i2 && i >= -120 - i2) {
      return true;
    }
    return false;
  }

  public final void resetHighlight() {
    clearHeld();
    hitIndex = -1;
    ensureImages();
  }

  public final void refreshScreen2() {
    clearHeld();
  }

  // the name is cut at its first '9'
  final void insertScore(String s, int i) {
    int indexOf = s.indexOf(57);
    if (indexOf > 0)
      s = s.substring(0, indexOf);
    // The same name with the same score is entered only once.
    if (hasScore(s, i))
      return;


    // bestTimes is kept highest first; the new entry goes after every entry greater than or equal
    // to it, so on a tie the older entry stays above. If the score is below all entries, i1 equals
    // the length and nothing is inserted.
    int i1;
    for (i1 = 0; i1 < bestTimes.length && bestTimes[i1] >= i; i1++) ;
    hitIndex = i1;
    int i2 = i;
    formatNumber(buffer2, i);
    String s1 = new String(buffer2);
    String s2 = s;
    // Shifts the three parallel arrays down one row together, and the last row drops off. With
    // {500, 300, 100} and a new 300, the table becomes {500, 300, 300}.
    for (int i3 = i1; i3 < bestTimes.length; i3++) {
      int i4 = bestTimes[i3];
      bestTimes[i3] = i2;
      i2 = i4;
      String s3 = menuLabels[i3];
      menuLabels[i3] = s1;
      s1 = s3;
      String s4 = labels2[i3];
      labels2[i3] = s2;
      s2 = s4;
    }
  }

  public final boolean hasScore(String s, int i) {
    for (int i1 = 0; i1 < bestTimes.length; i1++) {
      if (bestTimes[i1] == i && labels2[i1].equals(s))
        return true;
    }
    return false;
  }

  public final void onBackToTitle() {
    continueGame();
    self.drawRightBar();
  }

  public final void showHelp() {
    showHelpScreen();
    self.drawRightBar();
  }

  public final void continueGame() {

    clearScreen();
    if (GameUtil.isReady()) {
      drawHeader(getString(13), false);
    }
    self.drawNameCursor(1);
    self.drawFrame(true, false, true);
  }

  public final void handleNavKey() {
    int key = getLastKey();
    // Key codes 0 and -7 are not passed on to name entry.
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
    self.drawFrame(true, false, true);
  }


  final void drawHeader(String s, boolean withScores) {

    drawLayer(15728937L, 0);
    drawLabel(1407456503005200L, 1, s, Graphics.LEFT | labelOffset());

    applyClip(1407546697318492L);
    if (self.frames != null && graphics != null) {

      // Uses the second-to-last frame image.
      Image image = self.frames[frames.length - 2];
      if (image != null) {
        graphics.drawImage(image, rectWidth(1407546697318492L) / 2, rectHeight(1407546697318492L) / 2,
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
    for (int i = 0; i < bestTimes.length; i++) {
      if (bestTimes[i] < n) {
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

    // Each row is one font line plus a pixel; the name column starts 11 pixels right of the first
    // score label.
    int i = fontHeight(2) + 1;
    drawLayer(563525494374556L, 0);
    int i1 = textWidth(2, menuLabels[0]) + 11;

    applyClip(1689425400627356L);
    int i2 = 1;
    for (int i3 = 0; i3 < bestTimes.length; i3++) {
      drawText(2, menuLabels[i3], 0, i2, Graphics.LEFT | labelOffset());
      drawText(2, labels2[i3], i1, i2, Graphics.LEFT | labelOffset());
      i2 += i;
    }
    popClip();
    if (hitIndex != -1) {

      applyClip(563525494374556L);
      graphics.setColor(scaleColor(10066431, GameUtil.pulse(), 3));
      // Outlines the row at hitIndex, the entry just inserted.
      graphics.drawRect(0, hitIndex * i + 1, screenWidth - 1,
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

  final void drawNameCursor(int i) {

    drawLayer(1408083560038422L, 4465237);
    applyClip(2252517079777296L);
    int i1 = labelText.equals("") ? 0 : drawInputText(i, labelText, Graphics.LEFT | labelOffset());
    // The cursor stays hidden while typing and appears once 800 ms pass without a key; blinking is
    // timed from that moment.
    if (!fadeIn && GameUtil.time() - lastKeyTime >= 800) {
      fadeIn = true;
      startCursorBlink();
    }
    if (fadeIn && isCursorVisible()) {
      applyClip(1408083560038422L);
      graphics.setColor(16777215);
      // The bar leaves a sixth of the screen height above and below; at height 180 it starts at 30
      // and is 119 pixels tall.
      int i2 = screenHeight / 6;
      // Drawn 4 pixels right of the text width that drawInputText returned, or at 4 when the name
      // is empty.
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
      // Backdated for the same reason as after a non-digit key: the next digit adds a character.
      lastKeyTime = (int) (getPressTime() - 800L);
      labelText = labelText.substring(0, labelText.length() - 1);
      GameUtil.refresh();
    }
  }

  final void handleKeyInput() {

    int i = (int) getPressTime();
    // The same press time means this press was already handled.
    if (i == lastPressTime)
      return;//there is no input;
    keyCode = getLastKey();
    lastPressTime =
            i;//input is processed, process it once
    // Key codes 48 to 57 are the keys '0' to '9'; i1 is the digit.
    int i1 = keyCode - 48;
    if (i1 >= 0 && i1 <= 9) {
      // Multi-tap: pressing the same digit again within 800 ms replaces the last character with
      // the next one from that digit's hint text, wrapping to its first character.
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
        // New characters stop at nine, but cycling still changes the last one.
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
              ((Canvas) self.canvas).getGameAction(keyCode) == Canvas.LEFT)//backspace pressed: Erase last character
      {
        backspaceName();
        clearHeld();
        clearPressed();
      }
      lastDigit = -1;
      // Backdating the last key time by 800 ms closes the repeat window, so the next digit starts
      // a new character instead of cycling.
      lastKeyTime = (int) (getPressTime() - 800L);
    }
  }

  private final void startCursorBlink() {
    blinkStart = GameUtil.time();
  }

  private final boolean isCursorVisible() {
    // Visible for 300 ms, hidden for 300 ms, counted from blinkStart.
    return (GameUtil.time() - blinkStart) / 300 % 2 == 0;
  }

  public final void loadGame() {
    try {
      // Opening with create=false throws when no save exists; the catch then falls back to
      // resetProgress just like an empty store.
      RecordStore store = RecordStore.openRecordStore("savegame", false);
      if (store == null) {
        resetProgress();
        return;
      }
      if (store.getNumRecords() == 0) {
        resetProgress();
        return;
      }
      store.getRecord(1, buffer, 0);
      readState(buffer, 0);
      store.closeRecordStore();
    } catch (Exception e) {
      resetProgress();
    }
  }

  public final void saveGame() {
    try {
      int length = writeState(buffer, 0);
      // In a newly created store the first added record gets ID 1, the same ID loadGame reads. Any
      // failure while saving is swallowed and leaves the stored data as it was.
      RecordStore store = RecordStore.openRecordStore("savegame", true);
      if (store.getNumRecords() == 0)
        store.addRecord(buffer, 0, length);
      else
        store.setRecord(1, buffer, 0, length);

      store.closeRecordStore();
    } catch (Exception e) {
    }
  }

  // the four bytes after the level flags are skipped
  public final int readState(byte[] data, int i) {
    for (int i1 = 0; i1 < self.keyStates.length; i1++) {
      keyStates[i1] = data[i++] == 1;
    }
    int i1 = i + 4;
    setBest(readInt(data, i1));
    int i2 = i1 + 4;
    for (int i3 = 0; i3 < labels2.length; i3++) {
      byte length = data[i2];
      labels2[i3] = readString(data, i2);
      // Steps past the length byte plus that many text bytes, so the string layout must match what
      // writeString writes and returns.
      i2 = i2 + length + 1;
    }
    for (int i3 = 0; i3 < bestTimes.length; i3++) {
      bestTimes[i3] = readInt(data, i2);
      formatNumber(buffer2, bestTimes[i3]);
      menuLabels[i3] = new String(buffer2);
      i2 += 4;
    }
    return i2;
  }

  /**
   * Returns the offset after the last byte written, which saveGame uses as the record length; the
   * whole layout has to fit in buffer.
   */
  public final int writeState(byte[] data, int i) {
    for (int i1 = 0; i1 < self.keyStates.length; i1++) {
      data[i++] = self.keyStates[i1] ? (byte) 1 : (byte) 0;
    }
    int i1 = i + 4;
    writeInt(getBest(), data, i1);
    int i2 = i1 + 4;
    for (int i3 = 0; i3 < labels2.length; i3++) {
      i2 += writeString(data, i2, labels2[i3]);
    }
    for (int i3 = 0; i3 < bestTimes.length; i3++) {
      writeInt(bestTimes[i3], data, i2);
      i2 += 4;
    }
    return i2;
  }

  /**
   * Only the best value and the first level flag are touched, so level 0 always ends up playable
   * while other unlocked flags stay as they are.
   */
  public final void resetProgress() {
    setBest(0);
    keyStates[0] = true;
  }

  final void saveCheckpoint() {
    startObjects = (byte) (cameraX - screenBufferX);
    savedTick = cameraY;
    defaultLevel = currentLevel;
    if (commands == null) {
      textBytes = null;
    } else {
      // A copy, so later changes to commands do not alter the checkpoint.
      textBytes = new byte[commands.length];
      System.arraycopy(commands, 0, textBytes, 0, commands.length);
    }
    savedSpeed = scaleB;
    savedDistance = currentNode.position;
    hasText = true;
  }

  /**
   * These defaults must match the initial field values, so a fresh start and a reset start alike.
   */
  final void restoreCheckpoint() {
    self.startObjects = 0;
    self.savedTick = 0;
    self.defaultLevel = 1;
    self.textBytes = null;
    self.savedSpeed = 20;
    self.savedDistance = packPosition(0, startRow);
    self.hasText = false;
  }

  public final void startLevel() {

    System.gc();
    onReset();
    resetLevelState();
    counter2 = 0;
    lastMode = 0;
    self.roundTime = 0;
    self.lastHitTime = 0;
    Actor.spawnCount = 0;
    focusTime = -1;
    io = -1;
    cameraY = savedTick;
    tickCount = 0;
    lastProximityTime = 0;
    this.alert = false;
    cursor = -1;
    targetIndex = -1;
    lockIndex = -1;
    spawnInterval = 2500;
    this.focusActor = null;
    spawnCooldown = 4500;
    this.reversed = true;
    setObstacleTimer(spawnCooldown);
    coins = 0;
    currentLevel = defaultLevel;
    enabled = hasText;
    lives = 4;
    collisions = 0;
    self.startTick = clock.now();
    self.finished = false;
    initLights();
    // The position comes from the checkpoint, which restoreCheckpoint resets to column 0 and
    // startRow.
    currentNode.position = savedDistance;
    if (!currentNode.placed)
      currentNode.place(currentNode.position);
    // A life lost in the last round lowers defaultMode once here. Both this and loseLife check for
    // a value above zero, so it never drops below zero.
    if (lifeLost) {
      if (this.defaultMode > 0)
        this.defaultMode--;
      this.lifeLost = false;
    }

    // Default row count; startMode6 overwrites it for level 6.
    self.rowCount = 13;
    // Allocated once and reused on later starts.
    if (particleTable == null)
      particleTable = new short[2][10];
    this.initParticles(this.particleTable);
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

  protected Display display;
  static Main instance;
  protected Graphics graphics;
  protected int screenWidth;
  protected int screenHeight;
  private int auxValue;
  private int auxIndex;
  private Object cache;
  private boolean ready;
  private int pendingIndex = -1;
  private Object bgTarget = null;
  protected int mode = 1;
  private int scale = 1;
  private String label;
  /**
   * Shared by loadGame and saveGame; the whole saved state must fit.
   */
  protected final byte[] buffer = new byte[23700];
  private static final int idatChunk = packName("IDAT");
  private static final int iendTag = packName("IEND");
  private static final int plteChunk = packName("PLTE");
  private static final int trnsChunk = packName("tRNS");
  private Object[] frameImages = new Object[41];
  private int loadedIndex = -1;
  private int tick;
  int[] offsets = new int[6];
  int eventCount = 0;
  protected Clock clock = new Clock(GameUtil.timeSource());
  private static final String lock = new String();
  private int auxCount;
  private String caption;
  private boolean idle;
  private final Display2[] entries = new Display2[7];
  private static final byte[] trnsChunkBytes = toBytes("tRNS\0");
  private static int stateValue;
  int levelIndex;
  private Image[] splashImages;
  private int splashIndex;
  private int[] lastPoint = new int[2];
  private volatile int appState = 0;
  final Main self = this;
  static final byte[] tableA;
  static final byte[] tableB;
  static final byte[] tableC;
  static final byte cellSize;
  static final short boardWidth;
  static final short limitC;
  static final short maxTime;
  static final short baseSpeed;
  static final short minSpeed;
  static final short maxCount;
  public byte lives = 4;
  int cameraY;
  byte stage;
  Actor[] actors;
  byte actorCount;
  Actor[] nodes;
  byte nodeCount;
  Vehicle[] vehicles;
  byte vehicleCount;
  Actor[] pickups;
  Actor[] obstacles;
  Actor[] lights;
  byte lightCount;
  short[][] levelGrid;
  int coins;
  static int[] timeTable;
  short laneOffset;
  byte speed;
  byte maxSpeed = 16;
  byte scaleB;
  byte bonusLevel;
  int[][] routeTable;
  byte markerIndex;
  boolean alert;
  static final short hudLeft;
  byte cooldown;
  int targetIndex;
  int lockIndex;
  Actor focusActor;
  byte[] commands;
  short spawnInterval;
  static int[] outfitIds;
  static int[] columnX;
  static int[] columnWidth;
  byte[] stepData;
  int[] gridCells;
  int nextCheckTime;
  int stepCount;
  byte currentLevel;
  short rowCount;
  Image[] frames;
  private int frameIndex;
  private int frameCount;
  int selectedSlot = -1;
  protected static final short trackBase;
  static final byte[][] curveData;
  static final short startRow;
  int tickCount;
  private boolean paintBackground;
  int lastProximityTime;
  Actor currentNode;
  byte defaultMode = 2;
  byte hornState = 0;
  byte shield;
  boolean moving = false;
  byte menuStep;
  int cursor;
  static final short hudTop;
  static final short maxValue;
  Actor aiCar;
  int counter2;
  short markerOffset;
  int lightTimer;
  boolean braking;
  int lastSpawnTime;
  int spawnDelay = 3000;
  int io;
  static final short spawnWidth;
  int lastUpdateTime;
  boolean honking;
  byte animPhase;
  byte collisions;
  short spawnCooldown;
  boolean reversed;
  short[][] gridData;
  short[][] particleTable;
  Vehicle currentObject;
  byte cameraX;
  byte screenBufferX;
  static final short maxDistance;
  boolean lifeLost = false;
  /**
   * One unlock flag per level, six in all, matching the loops over 6.
   */
  boolean[] keyStates = new boolean[6];
  int lastMode;
  int focusTime;
  boolean focusFlag;
  boolean focusOnPlayer;
  int lastHitTime;
  boolean enabled;
  boolean started;
  short trackOffset;
  short trackSpeed;
  short trackCurve;
  /**
   * Kept in step with menuLabels, which holds the formatted scores, and labels2, which holds the
   * names, row by row.
   */
  static int[] bestTimes;
  static String[] menuLabels;
  static String[] labels2;
  /**
   * Receives the formatted score text.
   */
  char[] buffer2 = new char[7];
  int hitIndex = -1;
  private static final String[] hintTexts;
  private int lastDigit;
  private int charIndex;
  private int lastKeyTime;
  String labelText = "";
  private int keyCode;
  private boolean fadeIn;
  private int blinkStart;
  private int lastPressTime;
  int pendingScore;
  byte startObjects;
  int savedTick;
  byte defaultLevel = 1;
  byte[] textBytes;
  byte savedSpeed = 20;
  long savedDistance;
  boolean hasText;
  private static final int[] levelTable;
  boolean waiting;
  public Image logoImage;
  Image overlayImage;
  Image backgroundImage;
  private boolean aboutVisible;
}
