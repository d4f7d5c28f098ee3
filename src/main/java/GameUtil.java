/*
 * Drives the screens as numbered states whose row in table 0 sets their behaviour: column 0 is a
 * timer in ms, 1 the state it leads to, 2-3 soft-key string ids, 4 the menu type, 5 a fresh text
 * box on entry, 6 a full redraw every frame, 7 the panel, 8 a pause on resume. setState runs exit
 * and entry hooks, updateLogic ticks the state and fires its timer, and render paints it.
 * onCommand and handleGameAction route keys through leftSoftKey, rightSoftKey and otherKey. All
 * fields are static and shared, and init must run first because every method reads main.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The application's state machine (all static). Each state has a row in table 0 of /db
 * (src/main/resources/make_db.py documents the columns: timer and follow-up state, soft-key
 * labels, menu, text box, redraw policy); what a state paints, ticks and does on entry or on
 * a key are the Main hooks named in the switches below. Render and keys arrive under Main's
 * lock (renderFrame, onKeyPress), the loader's setState(28) too.
 */
final class GameUtil {
    /**
     * Captured when the class loads; currentTime counts from it, so times fit in an int for
     * roughly 24 days.
     */
    private static final long BASE = System.currentTimeMillis();
    private static Main main;
    private static GameCanvas canvas;
    private static int state = 14;
    /**
     * frameTime is the time latched by updateInput, and timeInState measures from stateStart to
     * it; pausedAt is -1 while no interruption is pending.
     */
    private static int stateStart, frameTime, pausedAt = -1;
    /**
     * redraw asks for a full redraw on the next render, drawFull holds that choice for the render
     * in progress, paused stops resume from pausing again, and down blocks all logic and keys
     * after shutdown.
     */
    private static boolean redraw, drawFull, paused, inputActive, down;
    private static int cursor;
    /**
     * Where state 12 goes on, and where the right soft key in 12 or 47 leads: 2 from the main
     * menu, 30 after the last wave.
     */
    private static int returnState = 2;

    static long startTime() {
        return BASE;
    }

    static void init(Main m, GameCanvas c) {
        main = m;
        canvas = c;
        // Enters state 14 again now that main is set, so its row and hooks can be read before the
        // loader starts.
        setState(14);
        main.startLoader();
    }

    static int currentTime() {
        return (int) (System.currentTimeMillis() - BASE);
    }

    private static int row(int col) {
        return Main.getEntry(0, state, col);
    }

    static int getState() {
        return state;
    }

    static void setState(int s) {
        // Exit hooks for 36 and 39 run even when s is the state being left.
        if (state == 36)
            main.closePauseScreen();
        else if (state == 39)
            main.resumeTimer();
        state = s;
        // Both times are set together, so timeInState reads 0 until the next updateInput.
        stateStart = frameTime = currentTime();
        redraw = true;
        // Rows with column 5 set hide the current text box before createItem makes a new one.
        if (row(5) == 1) {
            main.findItem().hide();
            main.createItem();
        }
        switch (s) {
        case 0: main.exit(); break;
        case 1: paused = false; main.enterTitle(); main.resetMenuSelection(); break;
        case 3: main.resetGame(); main.clampLevelIndex(); break;
        case 5: main.stopTimer(); main.startLevel(); break;
        case 9: case 21: main.resetHighlight(); break;
        case 10: main.pauseTimer(); main.markDirty(); break;
        case 17: main.abortLevel(); main.checkBuildState(); break;
        case 18: main.finishLevel(); main.refreshScores(); break;
        case 19: case 35: main.ensureYodaLoaded(); break;
        case 20: main.refreshScores(); break;
        case 23: inputActive = true; break;
        case 24: main.failLevel(); break;
        case 26: main.clampLevelIndex(); break;
        case 30: main.advanceLevel(); break;
        }
    }

    /** ms spent in the current state. */
    static int timeInState() {
        // Clamped at 0 because resume can push stateStart past frameTime until updateInput runs
        // again.
        return Main.max(0, frameTime - stateStart);
    }

    /** ms left of the state's timed transition (left + right stays >= 2). */
    static int timeLeftInState() {
        // Example: a 3000 ms timer with 1200 ms gone gives 1800; with no timer the result is 2 on
        // entry, 1 after 1 ms and 0 after 2.
        int left = timeInState();
        return Main.max(Main.max(0, row(0) - left), 2 - left);
    }

    static boolean needsFullRedraw() {
        return drawFull;
    }

    static boolean isReady() {
        return drawFull;
    }

    static void invalidate(boolean full) {
        // Only a full request sets redraw; a repaint is queued either way.
        if (full)
            redraw = true;
        canvas.repaint();
    }

    static void refresh() {
        invalidate(false);
    }

    static void updateInput() {
        frameTime = currentTime();
    }

    static void updateLogic() {
        // s is kept so that a tick which changes the state itself also skips the timer check
        // below.
        int s = state;
        if (down)
            return;
        switch (s) {
        case 6: main.tickIntro(); break;
        case 7: main.tickTimer(); break;
        case 8: main.tickMenu(); break;
        case 13: main.tickPlay(); break;
        case 16: main.updateCrawlSpeed(); break;
        case 23: inputActive = true; break;
        case 31: case 33: main.tickWave(); break;
        case 32: main.tickSpawn(); break;
        case 36: main.tickEnemy(); break;
        case 41: main.tickTower(); break;
        }
        // Fires only if the tick left the state unchanged and the row has a timer; e.g. row(0) =
        // 2000 moves on once 2000 ms have passed, except that state 32 goes to 41 when the level
        // number is 6.
        if (state == s && row(0) > 0 && timeInState() >= row(0))
            setState(s == 32 && main.currentLevelNumber() == 6 ? 41 : row(1));
    }

    static void render(Graphics g) {
        int s = state;
        main.setGraphics(g);
        // Without column 6, a full redraw happens only after setState or invalidate(true); redraw
        // is cleared before the hooks, so a hook that sets it again gets a full redraw next time.
        drawFull = redraw || row(6) == 1;
        redraw = false;
        switch (s) {
        case 0: main.clearPanel(); break;
        case 1: main.updateMenuAndBar(); break;
        case 2: main.updateMenu(); break;
        case 3: main.showIntro(); break;
        case 4: main.refreshLabelsFocused(); break;
        case 5: main.continueIntro(); break;
        case 6: main.showHelp(); break;
        case 7: main.drawEffects(); break;
        case 8: main.showTutorial(); break;
        case 9: main.showHelpPage(); break;
        case 10: main.showPauseScreen(); break;
        case 11: main.drawTitle(); break;
        case 12: main.backToMenu(); break;
        case 13: case 41: main.drawHud(); break;
        case 14: main.onRender(); break;
        case 15: main.showSettings(); break;
        case 16: main.showPauseMenu(); break;
        case 17: main.showEndLevel(); break;
        case 18: main.showBonus(); break;
        case 19: main.onBackToTitle(); break;
        case 20: main.drawGameOver(); break;
        case 21: main.openOptions(); break;
        case 22: main.onPause(); main.drawSoftKeyBar(true, false, true); break;
        case 23: main.continueGame(); break;
        case 24: main.showStory(); break;
        case 25: main.updateLevelFrame(); break;
        case 26: main.updateTitleFrame(); break;
        case 28: main.showOptions(); break;
        case 29: main.showLevelSelect(); break;
        case 30: main.showError(); break;
        case 31: main.showScores(); break;
        case 32: case 36: case 39: main.drawBackground(); break;
        case 33: main.showCreditsScreen(); break;
        case 34: main.showHelpScreen(); break;
        case 35: main.showLastScreen(); break;
        case 37: main.onStartLevel(); break;
        case 38: main.openMenu(); break;
        case 47: main.showCredits(); break;
        }
        // Skipped when a hook changed the state; !drawFull is passed as the partial flag.
        if (state == s && row(7) == 1)
            main.drawPanel(main.findItem().rect, !drawFull);
        main.clearGraphics();
    }

    /** 0 left soft key, 1 right soft key, 3 fire (key code 0), 27 other key, 29/36 from runFrame. */
    static void onCommand(int e) {
        if (down)
            return;
        // 29 in play leads to state 17 and 36 in play to state 36; fire counts as the left soft
        // key except in play and in name entry.
        if (e == 29 && state == 13)
            setState(17);
        else if (e == 36 && state == 13)
            setState(36);
        else if (e == 0)
            leftSoftKey();
        else if (e == 1)
            rightSoftKey();
        else if (e == 3 && state != 13 && state != 23)
            leftSoftKey();
        else if (e == 27)
            otherKey();
    }

    /**
     * Returns whether the action was consumed. In play it never is, so gameplay handles it; state
     * 16 consumes every action.
     */
    static boolean handleGameAction(int a) {
        int s = state;
        if (down || s == 13)
            return false;
        if (s == 23 || s == 7 || s == 21 || s == 34 || s == 36)
            otherKey();
        else if (a == Canvas.FIRE)
            leftSoftKey();
        else if (s != 16)
            return false;
        return true;
    }

    private static void otherKey() {
        int s = state;
        // Keys reach handleNavKey only after inputActive is set, which entering or ticking state
        // 23 does.
        if (s == 23) {
            if (inputActive)
                main.handleNavKey();
        } else if (s == 7 || s == 21 || s == 34 || s == 36) {
            leftSoftKey();
        }
    }

    private static void leftSoftKey() {
        int s = state;
        switch (s) {
        case 2: case 11: case 25: case 26: case 37: activateMenuSelection(); break;
        case 4: setState(5); break;
        case 7: setState(8); break;
        case 13: setState(10); break;
        // Costs a life and restarts the level through state 5.
        case 15: main.loseLife(); setState(5); break;
        case 16:
            // After the last wave, 47 is shown and then 30; while a wave is active, 30 follows at
            // once; otherwise the key does nothing.
            if (main.isLastWaveCleared()) {
                returnState = 30;
                setState(47);
            } else if (main.isWaveActive()) {
                setState(30);
            }
            break;
        case 18: case 20: setState(main.hasBeatenScore() ? 19 : 21); break;
        case 21: case 34: setState(1); break;
        case 22: sound(true); break;
        case 23:
            if (main.canSubmitName()) {
                main.submitScore();
                main.saveGame();
                setState(34);
            }
            break;
        case 36: case 39: setState(13); break;
        // While pages remain the key turns one; on the last page 47 goes to 12, 12 to returnState,
        // 35 to 20, and 29 unlocks the next level, leading to 35 when none is left and to 30
        // otherwise.
        case 12: case 29: case 35: case 47:
            if (main.hasNextPage()) {
                main.findItem().nextPage();
                redraw = true;
            } else if (s == 47) {
                setState(12);
            } else if (s == 12) {
                setState(returnState);
            } else if (s == 35) {
                setState(20);
            } else {
                main.unlockNextLevel();
                if (main.hasNoNextLevel()) {
                    setState(35);
                } else {
                    main.moveToNextLevel();
                    setState(30);
                }
            }
            break;
        }
    }

    private static void rightSoftKey() {
        switch (state) {
        case 4: case 15: quit(); break;
        case 11: setState(39); break;
        case 12: case 47: setState(returnState); break;
        case 13: setState(10); break;
        case 22: sound(false); break;
        // Backspace only while canEditName allows it.
        case 23: if (main.canEditName()) main.onBackspace(); break;
        case 24: case 25: case 26: case 38: setState(2); break;
        case 37: setState(11); break;
        }
    }

    private static void sound(boolean on) {
        // Toggles only when the setting differs, so choosing the current value keeps it; the
        // setting is saved and the title state 1 follows.
        if (main.isOptionEnabled(1) != on)
            main.toggleOption(1);
        main.saveGameData();
        setState(1);
    }

    private static void quit() {
        main.finishLevel();
        // The level is finished before hasBeatenScore is read.
        setState(main.hasBeatenScore() ? 19 : 1);
    }

    /** Items of the menu of this state; Main's lists (25, 26, 37) or GameUtil's (getItemCount). */
    static int menuItemCount() {
        return row(4) == 0 ? 0 : main.getMenuSize();
    }

    static int menuSelection() {
        return main.getMenuSelection();
    }

    static void setMenuSelection(int i) {
        main.setMenuSelection(i);
        refresh();
    }

    static void activateMenuSelection() {
        int s = state;
        int i = menuSelection();
        // 25 and 37 toggle the sound mode and save, staying in the same state.
        if (s == 25 || s == 37) {
            main.toggleSoundMode();
            main.saveGameData();
        } else if (s == 26) {
            setState(3);
        } else if (s == 11) {
            if (i == 0)
                setState(39);
            else if (i == 1)
                setState(37);
            else
                quit();
        } else if (s == 2) {
            // Item 0 goes to level select (26) only when several levels are unlocked, else
            // straight to 3; item 2 shows 47 and returns to 2; items past 4 lead to 0, which
            // exits.
            if (i == 0) {
                setState(main.hasMultipleUnlocked() ? 26 : 3);
            } else if (i == 1) {
                setState(25);
            } else if (i == 2) {
                returnState = 2;
                setState(47);
            } else {
                setState(i == 3 ? 24 : i == 4 ? 9 : 0);
            }
        }
    }

    static int getCursor() {
        return cursor;
    }

    static void setCursor(int i) {
        cursor = i;
    }

    /** GameUtil's own menus: main menu (Play .. Exit, strings 19-24), pause menu (25, 20, 26). */
    static int getItemCount() {
        // Column 4 = 1 gives six items, 2 gives three, anything else none.
        return row(4) == 1 ? 6 : row(4) == 2 ? 3 : 0;
    }

    static String getItemText(int i) {
        // Main menu item i uses secondary string 2 + i; the pause menu maps items 0, 1, 2 to
        // strings 8, 3, 9.
        return main.getSecondaryString(row(4) == 1 ? 2 + i : i == 0 ? 8 : i == 1 ? 3 : 9);
    }

    /** Soft-key labels: 0 left, 1 right; null = none. */
    static String softKeyLabel(int i) {
        int s = state;
        int id = row(2 + i);
        // On paged screens the left label becomes string 19 while pages remain; in name entry each
        // label is shown only when its action is allowed.
        if (i == 0 && (s == 12 || s == 29 || s == 35 || s == 47) && main.hasNextPage())
            id = 19;
        else if (s == 23)
            id = i == 0 ? (main.canSubmitName() ? 15 : -1) : (main.canEditName() ? 16 : -1);
        return id < 0 ? null : main.getSecondaryString(id);
    }

    static void pause() {
        pausedAt = currentTime();
    }

    /** Back from an interruption: timers go on where they stopped; a game in play is paused. */
    static void resume() {
        // Example: paused at 5000 and back at 8000 moves stateStart 3000 later, so a 4000 ms timer
        // with 1000 ms gone still has 3000 left.
        if (pausedAt >= 0)
            stateStart += currentTime() - pausedAt;
        pausedAt = -1;
        // Rows with column 8 open the pause state 10 unless the player had already paused.
        if (row(8) == 1 && !paused)
            setState(10);
    }

    static void setPaused(boolean b) {
        paused = b;
    }

    static void reset() {
        cursor = 0;
        inputActive = false;
    }

    static void shutdown() {
        // From now on updateLogic, onCommand and handleGameAction do nothing.
        down = true;
    }

    static void setInputActive(boolean b) {
        inputActive = b;
    }

    /** Font of the full-page text boxes (1-6). */
    static int font() {
        return 2;
    }
}
