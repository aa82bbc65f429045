/*
 * Runs one dice game drawn through MIDP Graphics. start sets the loading state; paint then spends
 * 32 frames in loadStep building or restoring the game, and from then on calls drawGame, while
 * update handles one frame of input or computer play. turnPhase moves through 0 (await throw), 1
 * (keep dice), 2 (end of turn), 3 (hand-off after a re-roll), 4 (pick category) and 5 (ranking).
 * The throw itself happens inside drawGame's roll animation, and update waits on state that
 * drawGame advances. Humans move dice between rollingDice and setAsideDice, computers use cpuDice
 * and cpuRollingDice; both feed diceValues for scoreFor and recordScore.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game state lives in instance fields, except aiTarget and aiPlanning, which are static and so
 * shared by every instance. The dice rows, score sheets and sprites exist only from the end of a
 * loading run until saveAndRelease drops them.
 */
final class YamsGame
{
    // State machine
    static final int ST_IDLE          = 0;
    /**
     * paint draws nothing in ST_IDLE. ST_LOADING runs loadStep on each frame until loadStep
     * switches to ST_RUNNING itself.
     */
    static final int ST_LOADING       = 1;
    static final int ST_RUNNING       = 2;

    // Cursor modes
    static final int CURSOR_NONE         = 0;

    // Game data
    private int totalScore;
    /**
     * Seat kinds for up to four players. loadStep fills the human seats first and the computer
     * seats after them, and the name drawing in drawGame relies on that order.
     */
    private int[] playerKinds; // 0=human, 1=CPU
    /**
     * Starts as the human count and becomes humans plus computers once loadStep adds the
     * computers; every wrap of currentPlayer and the scoreboard layout use that sum.
     */
    private int playerCount;
    private int computerCount;
    /**
     * The hand as scoreFor and recordScore read it. collectDice packs it for humans, and the
     * computer branch of update copies cpuDice into it; 7 marks an empty entry and -1 a die not
     * yet thrown.
     */
    private int[] diceValues; // current dice (5)
    private boolean[] diceKept; // which dice are kept

    // Images
    private Image loadingMarkerImage;
    private Image sheetImage;
    private Image trayImage;
    private Image bonusIndicatorImage;
    private Image bonusBadgeImage;
    private Image scoreboardImage;
    private Image nameBadgeImage;

    // Sprites
    private SpriteSheet diceSprites;
    private SpriteSheet selectorSprite;
    private SpriteSheet markerSprite;
    private SpriteSheet digitFont;
    private SpriteSheet scoreFont;
    private SpriteSheet rollButtonSprite;
    private SpriteSheet scoreBarSprite;
    private SpriteSheet pointerSprite;

    // Score data
    private int[] rollingDice;
    /**
     * rollingDice is the rolling row: 1..6 a face, 7 empty, -1 not yet thrown this turn.
     * setAsideDice holds the dice set aside through re-rolls, 1..6 or 7 for empty.
     */
    private int[] setAsideDice;
    /**
     * Dice to draw on a score-sheet row once it is scored. recordScore fills it with 7 in unused
     * entries and sorts it so that the counted dice come first.
     */
    private int[] scratchDice;
    /**
     * Five x,y pairs for the rolling-row slots, set in loadStep: x starts at 70 and grows by one
     * die frame width plus 2, and y is 140 for every slot.
     */
    private int[] slotPositions;
    /**
     * cpuDice and cpuRollingDice hold a computer player's dice, one entry per die; see the roll code
     * in drawGame.
     */
    private int[] cpuDice;
    private int[] cpuRollingDice;
    /**
     * Counts how many of cpuDice show each face, indexed by face - 1; refreshed by countFaces.
     */
    private int[] faceCounts;
    /**
     * bonusFlags marks the players who reached the upper-section bonus; bonusTimers counts down
     * the 32 blinking frames that follow the moment it is earned.
     */
    private boolean[] bonusFlags;
    private int[] bonusTimers;
    /**
     * scoreSheets[player][category] holds the score written for categories 0..12, in categoryNames
     * order, or -1 while the category is still open. playerTotal and every AI choice test for that
     * -1.
     */
    private int[][] scoreSheets;
    /**
     * Ten ints per category per player: [0] dice shown, [1..3] x, y and sprite row copied from
     * LayoutData.rowPositions, [4] blink timer, [5..9] the dice faces drawn on the row.
     */
    private int[][] rowLayouts;
    /**
     * Seat whose turn it is, 0..playerCount-1. advanceTurn wraps it back to 0, and each wrap
     * counts a round.
     */
    private int currentPlayer;
    /**
     * Re-rolls used this turn. The first throw leaves it at 0; the human roll button and each
     * computer planning step add one, and at 2 a human is sent to the score sheet.
     */
    private int rollCount;
    private int turnPhase;
    /**
     * Frame countdown that paces turns: 14 between computer steps, 56 after a human scores when a
     * computer plays next, 28 after a computer scores.
     */
    private int delayTicks;
    /**
     * Counts full passes through all seats. The game ends when it reaches 13, and once it exceeds
     * 7 the computer starts keeping single faces for open upper categories.
     */
    private int roundNumber;
    /**
     * cursorMode: 2 score mode, 3 hold mode (rolling row), 4 discard mode (set-aside row), 5 roll
     * button. It becomes CURSOR_NONE when a cursor search finds nothing.
     */
    private int cursorMode;
    private int pendingRolls;
    private int pendingBonus;
    /**
     * Its meaning depends on cursorMode: a category 0..12 in score mode, a slot 0..4 in hold and
     * discard mode. recordScore writes to the category it holds.
     */
    private int cursorIndex;
    /**
     * animFrame is the selector sprite frame, taken from LayoutData.pulseFrames at pulseCounter;
     * every enter*Mode method resets it to 0.
     */
    private int animFrame;
    private int pulseCounter;
    /**
     * Chooses what the step keys do in hold mode: with -1 they move over occupied rolling slots,
     * with any other value over empty ones.
     */
    private int selectedDie;
    /**
     * Score of the category under the cursor. drawGame refreshes it from scoreFor on every frame
     * in score mode, and recordScore writes it to the sheet.
     */
    private int previewScore;
    /**
     * Drives the blink of the previewed score. Every cursor search resets it to 0, so a newly
     * chosen entry starts with its digits visible.
     */
    private int selectionTimer;
    /**
     * Face index (face - 1) left by findPairScore, findTripleScore or findQuadScore. update adds 1
     * to get the face to keep, or uses it directly as an upper category.
     */
    private int scanIndex;
    private int chosenCategory;
    /**
     * Copy of rollCount taken on the computer path; the computer throw in drawGame checks it
     * against 0 to spot the first throw of a turn.
     */
    private int lastRollCount;
    /**
     * True only on frames where drawGame found no score-sheet row still blinking. A human must
     * wait for it before passing the turn in phase 2.
     */
    private boolean animationDone;
    /**
     * Index into LayoutData.wobble that pushes the direction markers away from the cursor.
     */
    private int bounceFrame;
    /**
     * Size of the ranking text frame, set by loadStep to 80 percent of the screen width and 60
     * percent of its height.
     */
    private int rankingWidth;
    private int rankingHeight;
    /**
     * 0 while no throw is in progress, 1 while drawGame runs the roll animation. At the end of the
     * animation it is set to 2, and then resetAnimation puts it back to 0.
     */
    private int phaseStep;
    /**
     * Roll button position relative to GameScreen.offsetX and offsetY. resetAnimation puts it at
     * 216,120, and the roll animation slides it on every frame.
     */
    private int rollButtonX;
    private int rollButtonY;
    /**
     * Roll animation clock. resetAnimation sets it to 18 and drawGame adds one per frame; the
     * throw happens at 26, and the frame after it reaches 29 ends the animation.
     */
    private int dropTicks;
    /**
     * Frame index used to draw the roll button: 1 from the throw until the animation ends, and 0
     * otherwise.
     */
    private int flashFlag;
    // Game config
    private int state;
    /**
     * Progress of the loading run, from 0 up to 32; loadStep uses it both to pick the resource to
     * load and to size the progress bar.
     */
    private int loadingStep;
    private Random random = new Random();
    /**
     * Dice per computer hand. The human rows and the save record use a literal 5, so both must
     * stay equal to it.
     */
    private static int diceCount = 5;
    /**
     * How many entries of minMaxCategories findOpenMinMaxCategory searches.
     */
    private static int minMaxCategoryCount = 2;

    /**
     * Number of entries of categoryOrder walked by the computer's last fallback choice.
     */
    private static int categoryCount = 13;

    /**
     * Minimum is listed before maximum, so findOpenMinMaxCategory returns 7 while it is open and 6
     * only after that.
     */
    private int[] minMaxCategories = { 7, 6 };

    // Category ordering used by the AI
    private int[] categoryOrder = {
        12, 8, 9, 11, 10, 6, 7, 0, 1, 2, 3, 4, 5
    };

    // Category names (bracketed)
    private String[] categoryNames = {
        "[ONES]", "[TWOS]", "[THREES]", "[FOURS]", "[FIVES]", "[SIXS]",
        "[MAXIMUM]", "[MINIMUM]", "[CARRE]", "[FULL]", "[PETITE SUITE]",
        "[GRANDE SUITE]", "[YAMS]"
    };

    /**
     * Category the computer has settled on for this turn, or -1 while it is still deciding. It is
     * static, so every instance shares it.
     */
    private static int aiTarget = -1;
    /**
     * True while the computer may still re-roll this turn. advanceTurn and loadStep set it; the
     * planning step clears it when a finished hand is found or after the second re-roll.
     */
    private static boolean aiPlanning;

    // ---- Lifecycle ----

    public final void reset()
    {
        // In the idle state paint draws nothing until start is called.
        this.state = ST_IDLE;
    }

    public final void start()
    {
        // Restarting at step 0 makes loadStep load every sprite again and rebuild the game, which
        // is what brings the object back after saveAndRelease.
        this.loadingStep = 0;
        this.state = ST_LOADING;
        GameScreen.resetOverlay();
    }

    /**
     * Writes the game to the record for GameScreen.gameSelect, then drops the arrays and images.
     * drawGame and update need them, and only the loading sequence begun by start rebuilds them.
     */
    public final void saveAndRelease()
    {
        // Serialize game state
        try {
            // The record is built in memory and handed to PreferenceStore in one piece. An
            // exception anywhere in this block skips the save, but the release that follows still
            // runs.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);
            // The record is a fixed run of shorts and booleans that loadStep reads back in exactly
            // this order, so any change here must be made there too. Each int is cut to 16 bits.
            // playerCount and playerKinds are not written; loading rebuilds them from
            // GameScreen.humanCount and GameScreen.computerCount.
            out.writeShort(this.currentPlayer);
            out.writeShort(this.rollCount);
            out.writeShort(this.turnPhase);
            out.writeShort(this.delayTicks);
            out.writeShort(this.roundNumber);
            out.writeShort(this.cursorMode);
            out.writeShort(this.pendingRolls);
            out.writeShort(this.pendingBonus);
            out.writeShort(this.cursorIndex);
            out.writeShort(this.animFrame);
            out.writeShort(this.pulseCounter);
            out.writeShort(this.selectedDie);
            out.writeShort(this.previewScore);
            out.writeShort(this.selectionTimer);
            out.writeShort(this.scanIndex);
            out.writeShort(this.chosenCategory);
            out.writeShort(this.lastRollCount);
            out.writeBoolean(this.animationDone);
            // For each die the seven values are written together rather than array by array, and
            // loadStep reads them back in the same interleaved order.
            for (int i = 0; i < 5; i++) {
                out.writeShort(this.diceValues[i]);
                out.writeBoolean(this.diceKept[i]);
                out.writeShort(this.rollingDice[i]);
                out.writeShort(this.setAsideDice[i]);
                out.writeShort(this.scratchDice[i]);
                out.writeShort(this.cpuDice[i]);
                out.writeShort(this.cpuRollingDice[i]);
            }
            for (int i = 0; i < 6; i++) {
                out.writeShort(this.faceCounts[i]);
            }
            // slotPositions holds five x,y pairs, hence 10 values.
            for (int i = 0; i < 10; i++) {
                out.writeShort(this.slotPositions[i]);
            }
            for (int i = 0; i < 4; i++) {
                out.writeBoolean(this.bonusFlags[i]);
                out.writeShort(this.bonusTimers[i]);
            }
            for (int i = 0; i < 4; i++) {
                // rowOffset walks the 13 blocks of ten ints that make up rowLayouts[i].
                int rowOffset = 0;
                for (int category = 0; category < 13; category++) {
                    out.writeShort(this.scoreSheets[i][category]);
                    // Only offsets 0 and 4..9 of each 10-int row are stored. Offsets 1..3 come
                    // from LayoutData.rowPositions and are rebuilt by loadStep before the record is
                    // read.
                    out.writeShort(this.rowLayouts[i][rowOffset]);
                    out.writeShort(this.rowLayouts[i][rowOffset + 4]);
                    out.writeShort(this.rowLayouts[i][rowOffset + 5]);
                    out.writeShort(this.rowLayouts[i][rowOffset + 6]);
                    out.writeShort(this.rowLayouts[i][rowOffset + 7]);
                    out.writeShort(this.rowLayouts[i][rowOffset + 8]);
                    out.writeShort(this.rowLayouts[i][rowOffset + 9]);
                    rowOffset += 10;
                }
            }
            // Flushing before saveSlot makes sure every byte written through the DataOutputStream
            // has reached the byte array.
            out.flush();
            // The record goes to the slot of the current game selection, the same slot loadStep
            // reads from.
            PreferenceStore.saveSlot(stream, GameScreen.gameSelect);
            stream.close();
            out.close();
        } catch (Exception e) {}

        // Release sprites and data
        PreferenceStore.savePreferences();
        // drawGame and update dereference these fields, so after this point the object has to go
        // through start and a full loading run before either is called again.
        diceValues = null;
        diceKept = null;
        sheetImage = null;
        trayImage = null;
        diceSprites = null;
        selectorSprite = null;
        markerSprite = null;
        digitFont = null;
        scoreFont = null;
        bonusIndicatorImage = null;
        bonusBadgeImage = null;
        rollButtonSprite = null;
        scoreboardImage = null;
        scoreBarSprite = null;
        nameBadgeImage = null;
        pointerSprite = null;
        rowLayouts = null;
        scoreSheets = null;
        scratchDice = null;
        slotPositions = null;
        rollingDice = null;
        setAsideDice = null;
        playerKinds = null;
        cpuDice = null;
        cpuRollingDice = null;
        faceCounts = null;
        GameScreen.resetOverlay();
    }

    // ---- Input handling ----

    public final int update()
    {
        // While loading, input is ignored and the turn state is left alone, since the arrays it
        // uses may not exist yet.
        if (this.state == ST_LOADING) {
            return -1;
        }
        // On the final screen, fire returns to the menu. Setting freshStart makes the next
        // loading skip the saved record.
        if (this.turnPhase == 5 && GameScreen.pressedKey == -5) {
            // Leaving for the menu frees the sound, marks this game slot so the next loading
            // ignores the saved record, and sets up the wheel menu through WheelScreen; the
            // returned state tells the caller to switch screens.
            SoundManager.releaseSound();
            GameScreen.freshStart[GameScreen.gameSelect] = true;
            GameScreen.suspended = false;
            GameScreen.nextState = GameScreen.STATE_MAINMENU;
            GameScreen.state = GameScreen.STATE_GAME;
            WheelScreen.pageEntered = true;
            WheelScreen.loadResources(1);
            WheelScreen.enterMenu(1);
            WheelScreen.popHistory();
            return GameScreen.STATE_MAINMENU;
        }

        // Cache current player for this frame
        int currentPlayer = this.currentPlayer;

        // Game is over
        if (this.turnPhase == 5) {
            // With the game over and no fire press, the frame only clears the prompt, while
            // drawGame keeps showing the ranking.
            GameScreen.resetOverlay();
            return -1;
        }

        // Dispatch to human or AI handler
        if (this.playerKinds[currentPlayer] == 0) {
            // Human turn. Keys -3 and -4 step the cursor back and forward within a row, -1 and -2
            // move it between the score sheet, the roll button, the rolling row and the set-aside
            // row, and -5 confirms.
            switch (this.turnPhase) {
                case 0:
                    // Before the first throw only the roll button reacts. Fire starts the roll
                    // animation, and drawGame performs the throw and later moves the turn to phase
                    // 1 or 4.
                    if (this.phaseStep == 0) {
                        int buttonX = GameScreen.offsetX + this.rollButtonX;
                        int buttonY = GameScreen.offsetY + this.cursorY();
                        // A pointer within 48 of the point (rollButtonX, cursorY) is turned into a
                        // fire press, so a touch and a key go through the same branch.
                        if (GameUtils.approximateHypot(buttonX - GameScreen.pointerX, buttonY - GameScreen.pointerY)
                                <= 48) {
                            GameScreen.pressedKey = -5;
                        }
                        if (GameScreen.pressedKey == -5) {
                            this.resetAnimation();
                            this.phaseStep = 1;
                        }
                    }
                    break;
                case 1:
                    // Phase 1 covers re-rolling, moving dice between rows and scoring early;
                    // cursorMode selects the row the keys act on.
                    if (this.cursorMode == 2) {
                        if (GameScreen.pressedKey == -3) {
                            this.cycleFreeCategory(-1);
                            // The prompt is refreshed on every step because score mode shows a
                            // separate prompt for each category.
                            this.showPrompt(currentPlayer);
                        }
                        if (GameScreen.pressedKey == -4) {
                            this.cycleFreeCategory(1);
                            this.showPrompt(currentPlayer);
                        }
                        if (GameScreen.pressedKey == -2) {
                            // Moving down lands on the rolling row if it still holds a die, and
                            // otherwise on the set-aside row.
                            if (this.hasRollingDice()) {
                                this.cursorIndex = 0;
                                this.enterHoldMode();
                                this.firstRollingDie();
                                this.showPrompt(currentPlayer);
                            } else {
                                this.cursorIndex = 0;
                                this.enterDiscardMode();
                                this.firstSetAsideDie();
                                this.showPrompt(currentPlayer);
                            }
                        }
                    } else if (this.cursorMode == 5) {
                        // Same pointer test as in phase 0.
                        int buttonX = GameScreen.offsetX + this.rollButtonX;
                        int buttonY = GameScreen.offsetY + this.cursorY();
                        if (GameUtils.approximateHypot(buttonX - GameScreen.pointerX, buttonY - GameScreen.pointerY)
                                <= 48) {
                            GameScreen.pressedKey = -5;
                        }
                        if (GameScreen.pressedKey == -5) {
                            // The re-roll is counted now, and only the dice left in the rolling
                            // row are thrown again. Phase 3 hands back to phase 0, where this
                            // animation runs; if rollCount reaches 2 here, the end of the
                            // animation forces scoring.
                            this.rollCount++;
                            this.resetAnimation();
                            this.phaseStep = 1;
                            this.enterRollMode();
                            this.turnPhase = 3;
                        }
                        // From the roll button, -1 goes to the score sheet at its first open
                        // category.
                        if (GameScreen.pressedKey == -1) {
                            this.cursorIndex = 0;
                            this.enterScoreMode();
                            this.firstFreeCategory();
                            this.showPrompt(currentPlayer);
                        }
                        if (GameScreen.pressedKey == -2) {
                            if (this.hasRollingDice()) {
                                this.cursorIndex = 0;
                                this.enterHoldMode();
                                this.firstRollingDie();
                                this.showPrompt(currentPlayer);
                            } else {
                                this.cursorIndex = 0;
                                this.enterDiscardMode();
                                this.firstSetAsideDie();
                                this.showPrompt(currentPlayer);
                            }
                        }
                    } else if (this.cursorMode == 3) {
                        if (this.selectedDie == -1) {
                            if (GameScreen.pressedKey == -3) {
                                this.cycleRollingDie(-1);
                            }
                            if (GameScreen.pressedKey == -4) {
                                this.cycleRollingDie(1);
                            }
                        } else {
                            if (GameScreen.pressedKey == -3) {
                                this.cycleEmptyRollingSlot(-1);
                            }
                            if (GameScreen.pressedKey == -4) {
                                this.cycleEmptyRollingSlot(1);
                            }
                        }
                        // From the rolling row, -1 returns to the roll button.
                        if (GameScreen.pressedKey == -1) {
                            this.cursorIndex = 0;
                            this.enterRollMode();
                            this.showPrompt(currentPlayer);
                        }
                        // -2 only goes down to the set-aside row when that row holds at least one
                        // die.
                        if (GameScreen.pressedKey == -2 && this.hasSetAsideDice()) {
                            this.cursorIndex = 0;
                            this.enterDiscardMode();
                            this.firstSetAsideDie();
                            this.showPrompt(currentPlayer);
                        }
                    } else if (this.cursorMode == 4) {
                        if (GameScreen.pressedKey == -3) {
                            this.cycleSetAsideDie(-1);
                        }
                        if (GameScreen.pressedKey == -4) {
                            this.cycleSetAsideDie(1);
                        }
                        if (GameScreen.pressedKey == -1) {
                            // From the set-aside row, -1 goes to the rolling row, or straight to
                            // the score sheet when every die is set aside.
                            if (this.hasRollingDice()) {
                                this.cursorIndex = 0;
                                this.enterHoldMode();
                                this.firstRollingDie();
                                this.showPrompt(currentPlayer);
                            } else {
                                this.cursorIndex = 0;
                                this.enterScoreMode();
                                this.firstFreeCategory();
                                this.showPrompt(currentPlayer);
                            }
                        }
                    }
                    // Fire acts on the row under the cursor: it scores the category, sets a die
                    // aside, or returns a set-aside die to the rolling row.
                    if (GameScreen.pressedKey == -5) {
                        if (this.cursorMode == 2) {
                            // recordScore relies on cursorIndex and on previewScore, which
                            // drawGame refreshed on this frame. A human can score here after any
                            // throw, without using every re-roll.
                            this.recordScore(this.cursorIndex);
                            this.enterRollMode();
                            this.delayTicks = 56;
                            this.turnPhase = 2;
                            if (this.isNextPlayerComputer()) {
                                GameScreen.resetOverlay();
                            } else {
                                this.showPrompt(currentPlayer);
                            }
                        } else if (this.cursorMode == 3) {
                            // Move the selected rolling die to the first free set-aside slot
                            int fromSlot = this.cursorIndex;
                            // Finds the first empty set-aside slot. The cursor points there only
                            // briefly, because the rolling-row search below moves it again.
                            int slot = 0;
                            int freeSlot;
                            while (true) {
                                if (slot >= 5) {
                                    this.cursorMode = CURSOR_NONE;
                                    freeSlot = -1;
                                    break;
                                }
                                if (this.setAsideDice[slot] == 7) {
                                    this.selectionTimer = 0;
                                    this.cursorIndex = slot;
                                    freeSlot = slot;
                                    break;
                                }
                                slot++;
                            }
                            // The die leaves a 7 in the rolling row, so rolling-row positions stay
                            // fixed, while the set-aside row is re-sorted to stay packed from the
                            // left, e.g. [2,5,3,7,7] becomes [2,3,5,7,7].
                            this.setAsideDice[freeSlot] = this.rollingDice[fromSlot];
                            this.rollingDice[fromSlot] = 7;
                            this.sortSetAsideDice(0, 4);
                            // collectDice repacks diceValues so that later previews match the new
                            // rows.
                            this.collectDice();
                            // The cursor moves to the first die left in the rolling row; when none
                            // is left, the turn continues on the set-aside row.
                            slot = this.firstRollingDie();
                            if (slot == -1) {
                                this.cursorIndex = 0;
                                this.enterDiscardMode();
                                this.firstSetAsideDie();
                                this.showPrompt(this.playerKinds[this.currentPlayer]);
                            }
                        } else if (this.cursorMode == 4) {
                            // Move the selected set-aside die to the first free rolling-row slot
                            int fromSlot = this.cursorIndex;
                            // Finds the first empty rolling-row slot, which may not be the slot
                            // the die came from.
                            int slot = 0;
                            int freeSlot;
                            while (true) {
                                if (slot >= 5) {
                                    this.cursorMode = CURSOR_NONE;
                                    freeSlot = -1;
                                    break;
                                }
                                if (this.rollingDice[slot] == 7) {
                                    this.selectionTimer = 0;
                                    this.cursorIndex = slot;
                                    freeSlot = slot;
                                    break;
                                }
                                slot++;
                            }
                            // The vacated set-aside slot becomes 7, and sorting closes the gap.
                            this.rollingDice[freeSlot] = this.setAsideDice[fromSlot];
                            this.setAsideDice[fromSlot] = 7;
                            this.sortSetAsideDice(0, 4);
                            this.collectDice();
                            // The cursor stays on the set-aside row while it still has dice, and
                            // otherwise moves to the rolling row.
                            slot = this.firstSetAsideDie();
                            if (slot == -1) {
                                this.cursorIndex = 0;
                                this.enterHoldMode();
                                this.firstRollingDie();
                                this.showPrompt(this.playerKinds[this.currentPlayer]);
                            }
                        }
                    }
                    break;
                case 2:
                    // Before a computer turn, the delay set on scoring runs out on its own. Before
                    // a human turn, the current player must press fire once every score row has
                    // stopped blinking.
                    if (this.isNextPlayerComputer()) {
                        if (this.delayTicks > 0) {
                            this.delayTicks--;
                        } else {
                            this.turnPhase = 0;
                            this.advanceTurn();
                        }
                    } else if (this.animationDone
                            && GameScreen.pressedKey == -5) {
                        this.turnPhase = 0;
                        this.advanceTurn();
                    }
                    break;
                case 3:
                    // Phase 3 lasts a single frame. It re-enters phase 0, where phaseStep is
                    // already 1, so the animation started in phase 1 carries on.
                    this.delayTicks = 14;
                    this.turnPhase = 0;
                    break;
                case 4:
                    // Phase 4 follows the last allowed throw: only moving over categories and
                    // scoring remain, and -1 and -2 do nothing.
                    if (GameScreen.pressedKey == -3) {
                        this.cycleFreeCategory(-1);
                        this.showPrompt(currentPlayer);
                    }
                    if (GameScreen.pressedKey == -4) {
                        this.cycleFreeCategory(1);
                        this.showPrompt(currentPlayer);
                    }
                    if (GameScreen.pressedKey == -5) {
                        this.recordScore(this.cursorIndex);
                        this.enterRollMode();
                        this.delayTicks = 56;
                        this.turnPhase = 2;
                        if (this.isNextPlayerComputer()) {
                            GameScreen.resetOverlay();
                        } else {
                            this.showPrompt(currentPlayer);
                        }
                    }
                    break;
            }
        } else {
            // Computer turn. Each step waits for delayTicks to run out, so the computer plays at
            // one step per 14 frames.
            switch (this.turnPhase) {
                case 0:
                    // Phase 0 waits out the delay and then starts the roll animation once.
                    // phaseStep stays 1 until drawGame finishes the throw and sets phase 1.
                    if (this.phaseStep != 1) {
                        if (this.delayTicks > 0) {
                            this.delayTicks--;
                        } else {
                            this.delayTicks = 14;
                            this.resetAnimation();
                            this.phaseStep = 1;
                        }
                    }
                    break;
                case 1:
                    // Phase 1 is the planning step and runs once the 14-frame delay set at the
                    // throw has ended. It leaves phase 0 set, so another throw follows, unless the
                    // choice below moves the turn to phase 4.
                    if (this.delayTicks > 0) {
                        this.delayTicks--;
                    } else {
                        this.enterRollMode();
                        this.turnPhase = 0;
                        this.lastRollCount = this.rollCount;
                        // Four finished hands are tested first, each taken only if its category is
                        // still open. Otherwise dice of the lowest face seen at least three times,
                        // or else twice, are set aside.
                        if (aiPlanning) {
                            aiTarget = -1;
                            // countFaces is called again before each test, and findQuadScore calls
                            // it as well, so every branch works from fresh counts of cpuDice.
                            this.countFaces();
                            if (this.countMissingFaces() == 1 && this.faceCounts[5] == 0) {
                                // Straight from one to five
                                if (this.scoreSheets[this.currentPlayer][10] == -1) {
                                    // Exactly one face missing, and that face is six, means the
                                    // dice are 1..5 in some order, e.g. 4,2,5,1,3. If category 10
                                    // is already filled, nothing is kept and the rolling dice are
                                    // thrown again.
                                    aiTarget = 10;
                                    aiPlanning = false;
                                }
                            } else {
                                // Reached only when the first test failed; the same count now
                                // looks for 2..6, e.g. 6,3,2,5,4.
                                this.countFaces();
                                if (this.countMissingFaces() == 1 && this.faceCounts[0] == 0) {
                                    // Straight from two to six
                                    if (this.scoreSheets[this.currentPlayer][11] == -1) {
                                        aiTarget = 11;
                                        aiPlanning = false;
                                    }
                                } else {
                                    this.countFaces();
                                    // Four or more missing faces leave at most two distinct faces.
                                    // Without four of a kind that can only be three plus two, e.g.
                                    // 3,3,5,3,5.
                                    if (this.countMissingFaces() >= 4 && this.findQuadScore() == 0) {
                                        // Two distinct faces without four of a kind: full house
                                        if (this.scoreSheets[this.currentPlayer][9] == -1) {
                                            aiTarget = 9;
                                            aiPlanning = false;
                                        }
                                    } else {
                                        this.countFaces();
                                        // Five missing faces means all five dice match. Such a
                                        // hand gives findQuadScore a nonzero result, so it fails
                                        // the full-house test and is handled here.
                                        if (this.countMissingFaces() == 5) {
                                            // All dice show the same face
                                            if (this.scoreSheets[this.currentPlayer][12] == -1) {
                                                aiTarget = 12;
                                                aiPlanning = false;
                                            }
                                        } else if (this.findOpenMinMaxCategory() == -1) {
                                            // With maximum and minimum both filled, the computer
                                            // keeps the lowest face seen three or more times, or
                                            // else the lowest seen twice; when no face repeats,
                                            // nothing is kept.
                                            if (this.findTripleScore() != 0) {
                                                this.moveDiceWithValue(this.scanIndex + 1);
                                            } else if (this.findPairScore() != 0) {
                                                this.moveDiceWithValue(this.scanIndex + 1);
                                            }
                                        } else if (this.findTripleScore() != 0) {
                                            // While maximum or minimum is still open, the same
                                            // keep rule applies, and when no face repeats the
                                            // round check below can still keep a single face.
                                            this.moveDiceWithValue(this.scanIndex + 1);
                                        } else if (this.findPairScore() != 0) {
                                            this.moveDiceWithValue(this.scanIndex + 1);
                                        } else if (this.roundNumber > 7) {
                                            // Once roundNumber exceeds 7, the lowest face present
                                            // whose upper category is still open is kept, e.g.
                                            // 1,3,4,5,6 with ones filled keeps the 3.
                                            this.countFaces();
                                            int category = 0;
                                            while (true) {
                                                if (category >= 6) {
                                                    category = -1;
                                                    break;
                                                }
                                                // chosenCategory ends at -1 when no face present has
                                                // an open upper category, and then nothing is kept.
                                                if (this.faceCounts[category] != 0 && this.scoreSheets[this.currentPlayer][category] == -1) {
                                                    break;
                                                }
                                                category++;
                                            }
                                            this.chosenCategory = category;
                                            if (this.chosenCategory != -1) {
                                                this.moveDiceWithValue(this.chosenCategory + 1);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The two rows are rebuilt from the AI state: dice in the rolling group go
                        // to rollingDice and set-aside dice go to setAsideDice.
                        for (int i = 0; i < 5; i++) {
                            this.setAsideDice[i] = 7;
                            this.rollingDice[i] = 7;
                            if (this.cpuRollingDice[i] != 0) {
                                this.rollingDice[i] = this.cpuDice[i];
                            } else {
                                this.setAsideDice[i] = this.cpuDice[i];
                            }
                        }
                        // Sorting packs the set-aside dice to the left for drawing.
                        this.sortSetAsideDice(0, 4);
                        // After the second re-roll the current dice are final, whatever the
                        // planning above found.
                        if (this.rollCount >= 2) {
                            aiPlanning = false;
                        }

                        if (!aiPlanning) {
                            // Pick the category to score
                            int category;
                            // Labelled block: each rule that finds an open category breaks out
                            // with it, so the first rule that matches, in this order, wins.
                            choose: {
                                if (aiTarget != -1) {
                                    category = aiTarget;
                                    break choose;
                                }
                                // Four of a kind goes to category 8 first and then to the upper
                                // category of that face, since findQuadScore left scanIndex on the
                                // face.
                                int quadCategory = -1;
                                if (this.findQuadScore() != 0) {
                                    if (this.scoreSheets[this.currentPlayer][8] == -1) {
                                        quadCategory = 8;
                                    } else if (this.scoreSheets[this.currentPlayer][this.scanIndex] == -1) {
                                        quadCategory = this.scanIndex;
                                    }
                                }
                                if (quadCategory != -1) {
                                    category = quadCategory;
                                    break choose;
                                }
                                // Three of a kind goes to its upper category if open. This loop
                                // repeats findTripleScore's search but sets scanIndex itself,
                                // leaving it at 6 when no face appears three times.
                                this.countFaces();
                                this.scanIndex = 0;
                                int tripleScore;
                                while (true) {
                                    if (this.scanIndex >= 6) {
                                        tripleScore = 0;
                                        break;
                                    }
                                    if (this.faceCounts[this.scanIndex] >= 3) {
                                        tripleScore = this.sumCpuDice();
                                        break;
                                    }
                                    this.scanIndex++;
                                }
                                if (tripleScore != 0 && this.scoreSheets[this.currentPlayer][this.scanIndex] == -1) {
                                    category = this.scanIndex;
                                    break choose;
                                }
                                // Next comes a face shown exactly twice, lowest first, then a
                                // second such face, e.g. 2,2,5,5,6 tries category 1 and then
                                // category 4.
                                int k;
                                for (k = 0; k < 6 && this.faceCounts[k] != 2; k++) {}
                                if (k < 6 && this.scoreSheets[this.currentPlayer][k] == -1) {
                                    category = k;
                                    break choose;
                                }
                                for (k++; k < 6 && this.faceCounts[k] != 2; k++) {}
                                if (k < 6 && this.scoreSheets[this.currentPlayer][k] == -1) {
                                    category = k;
                                    break choose;
                                }
                                // Next, the lowest upper category whose face appears at least
                                // once.
                                for (k = 0; k < 6; k++) {
                                    if (this.scoreSheets[this.currentPlayer][k] == -1 && this.faceCounts[k] != 0) {
                                        category = k;
                                        break choose;
                                    }
                                }
                                // Next the minimum, then the maximum, whichever is open first.
                                category = this.findOpenMinMaxCategory();
                                if (category != -1) {
                                    break choose;
                                }
                                // As a last resort, the first open category in categoryOrder; if
                                // the dice do not fit it, a score of 0 is recorded there.
                                for (k = 0; k < categoryCount; k++) {
                                    if (this.scoreSheets[this.currentPlayer][this.categoryOrder[k]] == -1) {
                                        category = this.categoryOrder[k];
                                        break choose;
                                    }
                                }
                                category = -1;
                            }
                            // Whichever rule won, the computer stops planning and keeps the
                            // category in aiTarget.
                            aiPlanning = false;
                            aiTarget = category;
                            String categoryName = this.categoryNames[category];
                            // diceValues receives the computer's five faces, because collectDice
                            // skips computer players and scoreFor and recordScore read only
                            // diceValues.
                            this.diceValues[0] = this.cpuDice[0];
                            this.diceValues[1] = this.cpuDice[1];
                            this.diceValues[2] = this.cpuDice[2];
                            this.diceValues[3] = this.cpuDice[3];
                            this.diceValues[4] = this.cpuDice[4];
                            this.previewScore = this.scoreFor(this.cursorIndex);
                            this.enterScoreMode();
                            // From the next drawGame on, score mode recomputes previewScore for
                            // this category, and phase 4 records it after 14 frames.
                            this.cursorIndex = aiTarget;
                            this.turnPhase = 4;
                            // The rows are rebuilt from cpuDice once more so that the drawn dice
                            // match the hand being scored.
                            int i = 0;
                            while (i < 5) {
                                this.setAsideDice[i] = 7;
                                if (this.cpuRollingDice[i] != 0) {
                                    this.rollingDice[i] = this.cpuDice[i];
                                } else {
                                    this.setAsideDice[i] = this.cpuDice[i];
                                }
                                i++;
                            }
                            this.sortSetAsideDice(0, 4);
                        } else {
                            // Still planning: back to phase 0, which waits 14 frames and then
                            // throws the dice left in the rolling group.
                            this.cursorIndex = 0;
                            this.enterRollMode();
                            this.delayTicks = 14;
                            this.turnPhase = 0;
                        }
                        // Counted once per planning step. The third step sees 2 and ends the
                        // throwing, so a computer throws at most three times per turn.
                        this.rollCount++;
                        this.delayTicks = 14;
                    }
                    break;
                case 2:
                    // Phase 2 waits out the delay, then passes the turn.
                    if (this.delayTicks > 0) {
                        this.delayTicks--;
                    } else {
                        this.delayTicks = 14;
                        this.advanceTurn();
                    }
                    break;
                case 3:
                    this.delayTicks = 14;
                    this.turnPhase = 0;
                    break;
                case 4:
                    // Phase 4 shows the chosen category for 14 frames, then records it and waits
                    // 28 frames in phase 2.
                    if (this.delayTicks > 0) {
                        this.delayTicks--;
                    } else {
                        this.delayTicks = 28;
                        this.recordScore(this.cursorIndex);
                        this.enterRollMode();
                        this.turnPhase = 2;
                    }
                    break;
            }
        }
        // -1 means this screen stays; only the fire press on the final ranking returns another
        // state.
        return -1;
    }

    // ---- Rendering ----

    public final void paint(Graphics graphics)
    {
        switch (this.state) {
            case ST_LOADING:
                loadStep(graphics);
                break;
            case ST_RUNNING:
                drawGame(graphics);
                break;
        }
    }

    /**
     * Loading animation - load image/sprite at each step
     */
    private void loadStep(Graphics g)
    {
        // The background is repainted on every loading frame before the progress bar.
        WheelScreen.paintBackground(g);

        // At most one resource is loaded per frame: the marker at step 1, then one at each even
        // step from 2 to 30, with step 0 and the other odd steps loading nothing.
        switch (this.loadingStep) {
            case 1: this.loadingMarkerImage = GameUtils.loadSprite(0x1b, 10); break;
            case 2: this.sheetImage = GameUtils.loadSprite(0x1c, 10); break;
            case 4: this.trayImage = GameUtils.loadSprite(0x1d, 10); break;
            case 6: this.diceSprites = new SpriteSheet(0x1e, 0xa, 7, 4); break;
            case 8: this.digitFont = new SpriteSheet(0x1f, 0xa, 0xc, 2); break;
            case 10: this.scoreFont = new SpriteSheet(0x20, 0xa, 10, 1); break;
            case 12: this.bonusIndicatorImage = GameUtils.loadSprite(0x21, 0xa); break;
            case 14: this.bonusBadgeImage = GameUtils.loadSprite(0x22, 0xa); break;
            case 16: this.rollButtonSprite = new SpriteSheet(0x23, 0xa, 2, 1); break;
            case 18: this.scoreboardImage = GameUtils.loadSprite(0x3d, 0xd); break;
            case 20: GameUtils.loadSprite(0x3e, 0xd); break;
            case 22: this.scoreBarSprite = new SpriteSheet(0x3f, 0xd, 1, 4); break;
            case 24: this.nameBadgeImage = GameUtils.loadSprite(0x40, 0xd); break;
            case 26: this.pointerSprite = new SpriteSheet(0x41, 0xd, 4, 1); break;
            case 28: this.selectorSprite = new SpriteSheet(0x43, 0xd, 3, 1); break;
            case 30: this.markerSprite = new SpriteSheet(0x42, 0xd, 4, 1); break;
            default: break;
        }

        // Animate progress bar (32 steps)
        this.loadingStep++;
        // The bar is twice the panel image's width, and fillW grows by 1/32 of that per step, e.g.
        // a 40-pixel image at step 16 gives fillW = 80 * 16 / 32 = 40.
        int barW = GameUtils.imageWidth(WheelScreen.panelImage);
        int barH = GameUtils.imageHeight(WheelScreen.panelImage);
        int fillW = (barW << 1) * this.loadingStep / 32;
        int originX = (GameScreen.SCREEN_WIDTH - (barW << 1)) / 2;
        int originY = (GameScreen.SCREEN_HEIGHT >> 1) - barH - 2;

        // Progress bar
        GameUtils.drawImageRegion(g, WheelScreen.panelImage, originX, originY, 0, 0, fillW >> 1, barH);
        // The fill is half taken from the image's left edge and half from its right edge, so the
        // bar keeps both ends of the image; at step 32 both calls draw the whole image side by
        // side.
        GameUtils.drawImageRegion(g, WheelScreen.panelImage, originX + (fillW >> 1), originY, barW - (fillW >> 1), 0, fillW >> 1 , barH);

        // Icon at the moving position
        if (this.loadingMarkerImage != null) {
            // loadingMarkerImage marks the moving end of the bar and is released once loading ends.
            GameUtils.drawImage(g, this.loadingMarkerImage, originX + fillW, originY);
        }

        // Loading finished
        if (this.loadingStep >= 32) {
            // The marker is only needed while loading.
            this.loadingMarkerImage = null;
            // From the next frame on paint calls drawGame; everything drawGame and update need is
            // created below, within this same call.
            this.state = ST_RUNNING;

            // Game variables init
            this.diceValues = new int[5];
            // Every hand entry starts as 7, the empty marker.
            this.diceKept = new boolean[5];

            int i;
            for (i = 0; i < this.diceValues.length; i++) {
                this.diceValues[i] = 7;
                this.diceKept[i] = false;
            }

            this.selectionTimer = 0;
            this.previewScore = 0;
            this.animationDone = false;
            this.bounceFrame = 0;
            this.totalScore = 0;
            // Both counts come from the settings for the selected game; playerCount is extended by
            // the computers further down.
            this.playerCount = GameScreen.humanCount[GameScreen.gameSelect];
            this.computerCount = GameScreen.computerCount[GameScreen.gameSelect];
            this.currentPlayer = 0;
            this.rollCount = 0;
            this.turnPhase = 0;
            this.bonusFlags = new boolean[4];
            this.bonusTimers = new int[4];
            // All four seats default to human, and only seats humanCount..playerCount-1 become
            // computers.
            this.playerKinds = new int[4];
            this.playerKinds[0] = 0;
            this.playerKinds[1] = 0;
            this.playerKinds[2] = 0;
            this.playerKinds[3] = 0;
            int seat = 0;

            for (i = 0; i < this.playerCount; i++) {
                this.playerKinds[seat++] = 0;
            }

            for (i = 0; i < this.computerCount; i++) {
                this.playerKinds[seat++] = 1;
            }

            // E.g. 1 human and 2 computers give seat 0 human, seats 1 and 2 computer, and
            // playerCount 3.
            this.playerCount += this.computerCount;
            // Every category starts open (-1) for all four seats, whatever the player count.
            this.scoreSheets = new int[4][13];

            for (i = 0; i < 4; i++) {
                for (int category = 0; category < 13; category++) {
                    this.scoreSheets[i][category] = -1;
                }
            }

            this.scratchDice = new int[5];
            this.slotPositions = new int[10];
            // E.g. with a 20-pixel die frame the slot x values are 70, 92, 114, 136 and 158.
            int slotX = 70;

            int frameWidth = this.diceSprites.frameWidth;

            for (int k = 0; k < 5; k++) {
                int slot = k << 1;
                this.slotPositions[slot] = slotX;
                this.slotPositions[slot + 1] = 140;
                slotX += frameWidth + 2;
            }

            this.rollingDice = new int[5];
            this.setAsideDice = new int[5];

            // The values written to rollingDice here are replaced by clearDice below, which marks
            // every die unthrown.
            for (i = 0; i < 5; i++) {
                this.rollingDice[i] = i;
                this.setAsideDice[i] = 7;
            }

            // 130 ints per player are 13 categories times 10 ints.
            this.rowLayouts = new int[4][130];

            for (i = 0; i < 4; i++) {
                this.bonusFlags[i] = false;
                this.bonusTimers[i] = 0;
                // positionIdx advances by three per category, so LayoutData.rowPositions must hold
                // at least 39 values; all four players share them.
                int positionIdx = 0;
                int rowOffset = 0;

                for (int category = 0; category < 13; category++) {
                    this.rowLayouts[i][rowOffset] = 0;
                    this.rowLayouts[i][rowOffset + 1] = LayoutData.rowPositions[positionIdx++];
                    this.rowLayouts[i][rowOffset + 2] = LayoutData.rowPositions[positionIdx++];
                    this.rowLayouts[i][rowOffset + 3] = LayoutData.rowPositions[positionIdx++];
                    this.rowLayouts[i][rowOffset + 4] = 0;
                    rowOffset += 10;
                }
            }

            // The first round is round 0, so rounds 0..12 make up the game.
            this.roundNumber = 0;
            this.cpuDice = new int[diceCount];
            this.cpuRollingDice = new int[diceCount];
            this.faceCounts = new int[6];

            int n;
            for (n = 0; n < diceCount; n++) {
                this.cpuDice[n] = 0;
                this.cpuRollingDice[n] = 0;
            }

            // The first turn starts like any other: planning on, and all five computer dice in the
            // rolling group (any nonzero flag).
            aiPlanning = true;
            this.cpuRollingDice[0] = 1;
            this.cpuRollingDice[1] = 1;
            this.cpuRollingDice[2] = 1;
            this.cpuRollingDice[3] = 1;
            this.cpuRollingDice[4] = 1;
            this.delayTicks = 14;
            this.cursorMode = CURSOR_NONE;
            this.animFrame = 0;
            this.pulseCounter = 0;
            this.selectedDie = -1;
            // enterRollMode puts the cursor on the roll button, resetAnimation puts the button at
            // its start position, and clearDice marks all five dice unthrown.
            this.enterRollMode();
            this.resetAnimation();
            this.clearDice();
            // A fresh start skips the record once and clears the flag, so later loads read the
            // record again.
            if (GameScreen.freshStart[GameScreen.gameSelect]) {
                GameScreen.freshStart[GameScreen.gameSelect] = false;
            } else {
                // Try load saved game state
                byte[] savedState = PreferenceStore.readSlot(GameScreen.gameSelect);
                // Values are read back in saveAndRelease's order. An exception stops the restore
                // at that point, keeping the fields already read and the defaults set above for
                // the rest.
                if (savedState != null) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(savedState);
                    DataInputStream dis = new DataInputStream(bais);
                    try {
                        this.currentPlayer = dis.readShort();
                        this.rollCount = dis.readShort();
                        this.turnPhase = dis.readShort();
                        this.delayTicks = dis.readShort();
                        this.roundNumber = dis.readShort();
                        this.cursorMode = dis.readShort();
                        this.pendingRolls = dis.readShort();
                        this.pendingBonus = dis.readShort();
                        this.cursorIndex = dis.readShort();
                        this.animFrame = dis.readShort();
                        this.pulseCounter = dis.readShort();
                        this.selectedDie = dis.readShort();
                        this.previewScore = dis.readShort();
                        this.selectionTimer = dis.readShort();
                        this.scanIndex = dis.readShort();
                        this.chosenCategory = dis.readShort();
                        this.lastRollCount = dis.readShort();
                        this.animationDone = dis.readBoolean();

                        for (n = 0; n < 5; n++) {
                            this.diceValues[n] = dis.readShort();
                            this.diceKept[n] = dis.readBoolean();
                            this.rollingDice[n] = dis.readShort();
                            this.setAsideDice[n] = dis.readShort();
                            this.scratchDice[n] = dis.readShort();
                            this.cpuDice[n] = dis.readShort();
                            this.cpuRollingDice[n] = dis.readShort();
                        }

                        for (n = 0; n < 6; n++) {
                            this.faceCounts[n] = dis.readShort();
                        }

                        for (n = 0; n < 10; n++) {
                            this.slotPositions[n] = dis.readShort();
                        }

                        for (n = 0; n < 4; n++) {
                            this.bonusFlags[n] = dis.readBoolean();
                            this.bonusTimers[n] = dis.readShort();
                        }

                        for (int player = 0; player < 4; player++) {
                            int rowOffset = 0;

                            for (int category = 0; category < 13; category++) {
                                this.scoreSheets[player][category] = dis.readShort();
                                this.rowLayouts[player][rowOffset] = dis.readShort();
                                this.rowLayouts[player][rowOffset + 4] = dis.readShort();
                                this.rowLayouts[player][rowOffset + 5] = dis.readShort();
                                this.rowLayouts[player][rowOffset + 6] = dis.readShort();
                                this.rowLayouts[player][rowOffset + 7] = dis.readShort();
                                this.rowLayouts[player][rowOffset + 8] = dis.readShort();
                                this.rowLayouts[player][rowOffset + 9] = dis.readShort();
                                rowOffset += 10;
                            }
                        }

                        bais.close();
                        dis.close();
                    } catch (Exception ex) {}
                }
            }

            // The prompt is for whoever's turn was restored, or seat 0 on a new game.
            this.showPrompt(this.currentPlayer);
            // E.g. a 240 by 320 screen gives a 192 by 192 ranking frame.
            this.rankingWidth = GameScreen.SCREEN_WIDTH * 80 / 100;
            this.rankingHeight = GameScreen.SCREEN_HEIGHT * 60 / 100;
            GameScreen.textFrame.setContentSize(this.rankingWidth, this.rankingHeight);
            GameScreen.textFrame.setCenteredPosition((GameScreen.SCREEN_WIDTH - this.rankingWidth) / 2, WheelScreen.headerHeight);
            BitmapFont.scrollSpeed = 0;
            BitmapFont.scrollOffset = 0;
            GameScreen.textFrame.visible = false;
            BitmapFont.clearWrapLines();
            BitmapFont.resetTextScroll();
            SoundManager.playSound(1, 1);
        }
    }

    /**
     * Normal game rendering: dice, scores, cursor and scoreboard
     */
    private void drawGame(Graphics g)
    {
        // Draw order: sheet, bonus, scored rows, category digits, total, tray, both dice rows,
        // roll animation, button, player indicator, ranking or cursor, scoreboard.
        WheelScreen.paintBackground(g);

        // Background
        GameUtils.drawImage(g, sheetImage, GameScreen.offsetX - 3, GameScreen.offsetY + 67);

        // Bonus notification animation
        if (this.bonusFlags[this.currentPlayer]) {
            // bonusIndicatorImage shows on two frames of every four while the timer runs and stays on once the
            // timer reaches 0.
            if ((this.bonusTimers[this.currentPlayer] & 3) <= 1) {
                GameUtils.drawImage(g, bonusIndicatorImage, GameScreen.offsetX - 3 + 94, GameScreen.offsetY + 67 + 67);
            }
            if (this.bonusTimers[this.currentPlayer] > 0) {
                this.bonusTimers[this.currentPlayer]--;
            }
            GameUtils.drawImage(g, bonusBadgeImage, GameScreen.offsetX - 3 + 93, GameScreen.offsetY + 67 + 74);
        }

        // Render dice rows of the score sheet and check completion
        this.animationDone = false;
        // Origin of the score sheet; every row and digit position taken from LayoutData is
        // relative to it.
        int basePosX = GameScreen.offsetX - 3;
        int basePosY = GameScreen.offsetY + 67;
        // Counts rows whose blink timer is still running; a count of zero sets animationDone.
        int blinkingRows = 0;

        // Upper rows, from the sixes back to the ones
        int rowIdx = 50;
        for (int i = 0; i < 6; i++) {
            // The number of dice recorded for the row; an open category holds 0 and so draws
            // nothing.
            int rowCount = this.rowLayouts[this.currentPlayer][rowIdx];

            if (rowCount != 0) {
                int stackOffset = 0;

                for (int j = 0; j < rowCount; j++) {
                    // Sprite rows hold 7 frames, so the row field times 7 picks the row and face -
                    // 1 picks the frame; the placeholder face 7 takes the row's seventh frame.
                    int frameBase = this.rowLayouts[this.currentPlayer][rowIdx + 3] * 7;
                    int posX = basePosX + this.rowLayouts[this.currentPlayer][rowIdx + 1];
                    int posY = basePosY + this.rowLayouts[this.currentPlayer][rowIdx + 2];
                    int frameIdx = this.rowLayouts[this.currentPlayer][rowIdx + 5 + j] - 1;
                    int blink = this.rowLayouts[this.currentPlayer][rowIdx + 4] & 3;

                    if (blink <= 1) {
                        this.diceSprites.drawFrame(g, frameBase + frameIdx, posX, posY - stackOffset, 0);
                    }
                    // Dice in one row stack 10 pixels apart: the first sits at the row's position
                    // and each further one higher.
                    stackOffset += 10;
                }
            }

            // Check if row animation finished
            if (this.rowLayouts[this.currentPlayer][rowIdx + 4] != 0) {
                // Timers only count down while this player's sheet is drawn, so a newly scored row
                // blinks for 15 frames, visible on two of every four.
                blinkingRows++;
                this.rowLayouts[this.currentPlayer][rowIdx + 4]--;
            }

            rowIdx -= 10;
        }

        // Lower rows
        rowIdx = 60;
        // The lower rows run forward from category 6 to category 12, ten ints apart.
        for (int i = 0; i < 7; i++) {
            int rowCount = this.rowLayouts[this.currentPlayer][rowIdx];

            if (rowCount != 0) {
                int stackOffset = 0;

                for (int j = 0; j < rowCount; j++) {
                    int frameBase = this.rowLayouts[this.currentPlayer][rowIdx + 3] * 7;
                    int posX = basePosX + this.rowLayouts[this.currentPlayer][rowIdx + 1];
                    int posY = basePosY + this.rowLayouts[this.currentPlayer][rowIdx + 2];
                    int frameIdx = this.rowLayouts[this.currentPlayer][rowIdx + 5 + j] - 1;

                    if ((this.rowLayouts[this.currentPlayer][rowIdx + 4] & 3) <= 1) {
                        this.diceSprites.drawFrame(g, frameBase + frameIdx, posX, posY - stackOffset, 0);
                    }

                    stackOffset += 10;
                }
            }

            if (this.rowLayouts[this.currentPlayer][rowIdx + 4] != 0) {
                blinkingRows++;
                this.rowLayouts[this.currentPlayer][rowIdx + 4]--;
            }

            rowIdx += 10;
        }

        // Render score grid cells
        for (int i = 0; i < 13; i++) {
            // Only filled categories get digits here; the open one under the cursor is drawn later
            // as a preview.
            int score = this.scoreSheets[this.currentPlayer][i];
            if (score != -1) {
                this.drawCategory(g, i, score, false);
            }
        }

        // Check if all animations completed
        if (blinkingRows == 0) {
            this.animationDone = true;
        }

        // Calculate and display total score
        this.totalScore = this.playerTotal(this.currentPlayer);

        // Draw total score digits
        int scoreBaseX = GameScreen.offsetX - 3;
        int scoreBaseY = GameScreen.offsetY + 67;
        int val = this.totalScore;
        // E.g. a total of 147 draws 1, 4 and 7; 47 skips the hundreds digit and 7 draws only the
        // ones digit.
        int hundreds = val / 100 % 10;
        int tens = val / 10 % 10;
        int ones = val % 10;

        if (this.totalScore > 99) {
            this.scoreFont.drawFrame(g, hundreds, scoreBaseX + LayoutData.totalDigitPositions[0], scoreBaseY + LayoutData.totalDigitPositions[1], 0);
        }
        if (this.totalScore > 9) {
            this.scoreFont.drawFrame(g, tens, scoreBaseX + LayoutData.totalDigitPositions[2], scoreBaseY + LayoutData.totalDigitPositions[3], 0);
        }
        this.scoreFont.drawFrame(g, ones, scoreBaseX + LayoutData.totalDigitPositions[4], scoreBaseY + LayoutData.totalDigitPositions[5], 0);

        // Draw the dice tray
        GameUtils.drawImage(g, trayImage, GameScreen.offsetX - 41, GameScreen.offsetY + 41);

        // Draw the rolling row
        for (int i = 0; i < 5; i++) {
            // Index of the slot's x,y pair in slotPositions.
            int slotIdx = i << 1;

            // Empty (7) and unthrown (-1) slots are skipped, so the rolling row shows nothing
            // before the first throw.
            if (this.rollingDice[i] != 7 && this.rollingDice[i] != -1) {
                int posX = -3 + this.slotPositions[slotIdx++];
                int posY = 67 + this.slotPositions[slotIdx];
                // Faces 1..6 map to frames 0..5 of the first sprite row.
                int frame = this.rollingDice[i] - 1;

                this.diceSprites.drawFrameShifted(true, g, frame, posX, posY, 33);
            }
        }

        // Draw the set-aside dice
        for (int i = 0; i < 5; i++) {
            int slotIdx = i << 1;

            if (this.setAsideDice[i] != 7) {
                int frame = this.setAsideDice[i] - 1;
                int diceX = -3 + LayoutData.dicePositions[slotIdx];
                int diceY = 67 + LayoutData.dicePositions[slotIdx + 1];
                // frame + 7 takes the same face from the next sprite row.
                this.diceSprites.drawFrameShifted(true, g, frame + 7, diceX, diceY, 33);
            }
        }

        // Dice roll animation
        if (this.phaseStep == 1) {
            // Runs while the roll animation is active: dropTicks climbs from 18, the throw happens
            // at 26, and the frame after it reaches 29 ends the animation.
            if (this.dropTicks < 29) {
                this.dropTicks++;
                if (this.dropTicks == 26) {
                    this.flashFlag = 1;
                    SoundManager.playSound(6, 1);

                    if (this.playerKinds[this.currentPlayer] == 0) {
                        for (int i = 0; i < 5; i++) {
                            if (this.rollingDice[i] != 7) {
                                // Every rollingDice entry that is not the empty marker 7 is
                                // rerolled, including the -1 left by clearDice. The first throw of
                                // a turn therefore throws all five dice, each to a face of 1..6.
                                this.rollingDice[i] = Math.abs(this.random.nextInt()) % 6 + 1;
                            }
                        }
                        // The hand is repacked right after the throw so previews use the new
                        // faces.
                        this.collectDice();
                    } else {
                        this.lastRollCount = this.rollCount;

                        // Dice flagged for rolling receive their new value in the flag slot
                        for (int i = 0; i < diceCount; i++) {
                            // For a computer player, a nonzero cpuRollingDice[i] means die i is still
                            // in the rolling group. During the throw that flag receives the new
                            // face (1..6) and cpuDice[i] is zeroed, so only dice set aside keep
                            // a value there.
                            if (this.cpuRollingDice[i] != 0) {
                                this.cpuRollingDice[i] = Math.abs(this.random.nextInt()) % 6 + 1;
                                this.cpuDice[i] = 0;
                            }
                        }

                        // On the first throw of a turn, any die still holding a value in cpuDice
                        // after the loop above, i.e. one set aside, rejoins the rolling group with
                        // that face.
                        if (this.lastRollCount == 0) {
                            for (int i = 0; i < diceCount; i++) {
                                if (this.cpuDice[i] != 0) {
                                    this.cpuRollingDice[i] = this.cpuDice[i];
                                    this.cpuDice[i] = 0;
                                }
                            }
                        }

                        // Every die in the rolling group is copied into cpuDice, so cpuDice
                        // now holds all five faces. countFaces depends on this, since a 0 there
                        // would index faceCounts[-1].
                        for (int i = 0; i < diceCount; i++) {
                            if (this.cpuRollingDice[i] != 0) {
                                this.cpuDice[i] = this.cpuRollingDice[i];
                            }
                        }

                        // On the first throw the whole hand is shown in the rolling row and the
                        // set-aside row is emptied; on later throws only the rolling dice are
                        // redrawn, and the set-aside row stays as planning left it.
                        if (this.rollCount == 0) {
                            for (int i = 0; i < 5; i++) {
                                this.setAsideDice[i] = 7;
                                this.rollingDice[i] = 7;
                                if (this.cpuDice[i] != 0) {
                                    this.rollingDice[i] = this.cpuDice[i];
                                }
                            }
                        } else {
                            for (int i = 0; i < 5; i++) {
                                this.rollingDice[i] = 7;
                                if (this.cpuRollingDice[i] != 0) {
                                    this.rollingDice[i] = this.cpuDice[i];
                                }
                            }
                        }
                        // Planning in phase 1 of update waits out these 14 frames.
                        this.delayTicks = 14;
                    }
                }
            } else {
                // Animation over: the button returns to frame 0, and resetAnimation leaves
                // phaseStep at 0 and puts the button back at its start position.
                this.flashFlag = 0;
                this.phaseStep = 2;
                this.resetAnimation();
                if (this.playerKinds[this.currentPlayer] == 0) {
                    // With rollCount at 0 or 1 a human may keep dice and re-roll; after the second
                    // re-roll the score sheet opens in phase 4.
                    if (this.rollCount < 2) {
                        this.enterHoldMode();
                        this.firstRollingDie();
                        this.turnPhase = 1;
                        this.showPrompt(this.playerKinds[this.currentPlayer]);
                    } else {
                        this.enterScoreMode();
                        this.firstFreeCategory();
                        this.turnPhase = 4;
                        this.showPrompt(this.playerKinds[this.currentPlayer]);
                    }
                } else {
                    // A computer always goes to phase 1, where update plans its next move.
                    this.enterHoldMode();
                    this.firstRollingDie();
                    this.turnPhase = 1;
                }
            }

            // Drop animation
            int step = GameUtils.cos(this.dropTicks) * 12 >> 8;
            // On each frame of the animation the button moves by a step taken from GameUtils.cos
            // of dropTicks, times 12 and shifted right by 8, with half that step subtracted from
            // y.
            this.rollButtonX = this.rollButtonX + step;
            this.rollButtonY = this.rollButtonY - step / 2;
        }

        // Draw roll button
        if (this.cursorMode != 2) {
            // The roll button is hidden while the cursor is on the score sheet.
            int iconX = GameScreen.offsetX + this.rollButtonX;
            int iconY = GameScreen.offsetY + this.rollButtonY;
            this.rollButtonSprite.drawFrame(g, this.flashFlag, iconX, iconY, 3);
        }

        // Draw current player indicator
        int badgeX = GameScreen.SCREEN_WIDTH - 50;
        int nameX = GameScreen.SCREEN_WIDTH - 28;
        int gameIdx = GameScreen.gameSelect;

        GameUtils.setColorRgb(g, 0xffffff);
        int playerIdx = this.currentPlayer;
        GameUtils.drawImage(g, this.nameBadgeImage, badgeX, 1);

        boolean showPointer = true;
        // Once the last score has stopped blinking in phase 2, the indicator shows the next seat
        // and blinks, visible on two of every four ticks.
        if (this.turnPhase == 2 && this.animationDone) {
            showPointer = (GameScreen.tickCounter & 3) > 1;
            playerIdx++;
            // Wraps like advanceTurn, so after the last seat comes seat 0.
            if (playerIdx > this.playerCount - 1) {
                playerIdx = 0;
            }
        }

        if (showPointer) {
            this.pointerSprite.drawFrame(g, playerIdx, badgeX + 13, 4, 0);
        }

        // Humans occupy the first humanCount indices and computers follow. A computer's name
        // entry is its position among the computers plus a fixed offset.
        if (playerIdx < GameScreen.humanCount[GameScreen.gameSelect]) {
            // The name is centred on nameX by subtracting half its measured width.
            int halfWidth = GameScreen.fontBank.measureIndices(GameScreen.playerNames[gameIdx][playerIdx]) >> 1;
            GameScreen.fontBank.drawGlyphs(g, GameScreen.playerNames[gameIdx][playerIdx], nameX - halfWidth, 0x13);
        } else {
            int cpuIdx = playerIdx - GameScreen.humanCount[GameScreen.gameSelect];
            String cpuName = GameScreen.textFont.decodeById(cpuIdx + 63);
            int[] encoded = GameScreen.fontBank.encodeText(cpuName);
            int halfWidth = GameScreen.fontBank.measureText(cpuName) >> 1;
            GameScreen.fontBank.drawGlyphs(g, encoded, nameX - halfWidth, 19);
        }

        // Final ranking
        if (this.turnPhase == 5) {
            // The ranking text is rebuilt and re-wrapped on every frame of phase 5.
            BitmapFont.clearWrapLines();
            GameScreen.textFrame.visible = true;
            char[] title = GameScreen.getString(21).toCharArray();
            char[] text = BitmapFont.concatChars(title, GameScreen.textFont.encode("\n--------\n"));
            int totalPlayers = GameScreen.humanCount[GameScreen.gameSelect] + GameScreen.computerCount[GameScreen.gameSelect];
            String[] names = new String[totalPlayers];

            // sortValues starts as player indices so each ranked entry can be traced back to its
            // player.
            for (int i = 0; i < totalPlayers; i++) {
                GameUtils.sortKeys[i] = this.playerTotal(i);
                GameUtils.sortValues[i] = i;
            }
            if (totalPlayers > 1) {
                // GameUtils.quickSortRange sorts the first totalPlayers entries of the shared key
                // and value arrays, and that order sets the order of the ranking lines.
                GameUtils.quickSortRange(0, totalPlayers - 1);
            }

            for (int i = 0; i < totalPlayers; i++) {
                int player = GameUtils.sortValues[i];
                if (player < GameScreen.humanCount[GameScreen.gameSelect]) {
                    names[i] = GameScreen.fontBank.decodeIndices(GameScreen.playerNames[GameScreen.gameSelect][player]);
                } else {
                    int cpuIdx = player - GameScreen.humanCount[GameScreen.gameSelect];
                    names[i] = GameScreen.textFont.decodeById(cpuIdx + 63);
                }
                // Each line is the name, " :" and the score, e.g. a player with 212 gives "name
                // :212".
                text = BitmapFont.concatChars(BitmapFont.concatChars(text, GameScreen.textFont.encode(new StringBuffer().append(names[i]).append(" :").toString())),
                        GameScreen.textFont.encode(new StringBuffer().append("").append(GameUtils.sortKeys[i]).append("\n").toString()));
            }
            GameScreen.textFont.wrapTextKeepScroll(text, this.rankingWidth);
            GameScreen.textFrame.paint(g, false, true);
        }

        // Cursor rendering depending on current phase
        if (this.turnPhase != 5) {
            // Keeps the cursor off negative values, which would index before the start of the
            // layout tables.
            if (this.cursorIndex <= 0) {
                this.cursorIndex = 0;
            }

            boolean showUp = false;
            boolean showDown = false;
            boolean showLeft = false;
            boolean showRight = false;
            int selX = 0;
            int selY = 0;

            // ---- SCORE mode: cursor on category rows ----
            if (this.cursorMode == 2) {
                // Three values per category in LayoutData.rowPositions; x and y are used here,
                // shifted so the selector sits over the row.
                int idx = this.cursorIndex * 3;
                selX = -3 + LayoutData.rowPositions[idx++] + 10;
                selY = 67 + LayoutData.rowPositions[idx] - 58;

                // Maximum and minimum sit apart from the other rows, so the cursor moves 8 pixels
                // left and 12 down for them.
                if (this.cursorIndex == 6 || this.cursorIndex == 7) {
                    selX -= 8;
                    selY += 12;
                }

                // The open category under the cursor shows, blinking, the score the current hand
                // would give it.
                this.previewScore = this.scoreFor(this.cursorIndex);
                this.drawCategory(g, this.cursorIndex, this.previewScore, true);
                showDown = true;
                showLeft = true;
                showRight = true;
            }

            // ---- HOLD mode: cursor 0-4 = rolling-row slots ----
            if (this.cursorMode == 3) {
                int idx = this.cursorIndex << 1;
                selX = -3 + this.slotPositions[idx++];
                selY = 67 + this.slotPositions[idx] - 16;

                showUp = true;

                // The markers show only the moves the keys allow: down only when the set-aside row
                // holds dice, and left and right only when there is more than one die to choose
                // from.
                if (this.hasSetAsideDice()) {
                    showDown = true;
                }
                if (this.countRolling() > 1) {
                    showLeft = true;
                    showRight = true;
                }
            }

            // ---- DISCARD mode: cursor 0-4 = set-aside slots ----
            if (this.cursorMode == 4) {
                // Set-aside slots use the fixed positions in LayoutData.dicePositions, unlike the
                // rolling row.
                int idx = this.cursorIndex << 1;
                selX = -3 + LayoutData.dicePositions[idx++];
                selY = 67 + LayoutData.dicePositions[idx] - 16;

                showUp = true;

                if (this.countSetAside() > 1) {
                    showLeft = true;
                    showRight = true;
                }
            }

            // ---- ROLL mode ----
            if (this.cursorMode == 5) {
                // Roll mode uses the same point as the pointer test in update.
                selX = this.rollButtonX;
                selY = this.cursorY();
                showUp = true;
                showDown = true;
            }

            // Draw selector cursor sprite
            this.selectorSprite.drawFrameShifted(true, g, this.animFrame, selX, selY, 33);

            // Advance pulse animation
            this.pulseCounter++;
            // pulseCounter wraps at the length of LayoutData.pulseFrames.
            this.pulseCounter %= LayoutData.pulseFrames.length;
            this.animFrame = LayoutData.pulseFrames[this.pulseCounter];
            // The bounce offset from LayoutData.wobble pushes each marker away from the cursor by
            // the same amount.
            int bounce = LayoutData.wobble[this.bounceFrame];

            // Direction marker sprites
            if (showUp) {
                this.markerSprite.drawFrameShifted(true, g, 0, selX + 1, selY - 24 - bounce, 33);
            }
            if (showDown) {
                this.markerSprite.drawFrameShifted(true, g, 1, selX + 1, selY - 8 + bounce, 33);
            }
            if (showLeft) {
                this.markerSprite.drawFrameShifted(true, g, 2, selX - 13 - bounce, selY - 16, 0x21);
            }
            if (showRight) {
                this.markerSprite.drawFrameShifted(true, g, 3, selX + 13 + bounce, selY - 16, 0x21);
            }

            // Bounce frame advance
            if ((GameScreen.tickCounter & 1) == 0) {
                // bounceFrame advances every other frame and wraps after 5, so LayoutData.wobble
                // needs at least 6 entries; one cycle lasts 12 frames.
                this.bounceFrame++;
            }
            if (this.bounceFrame > 5) {
                this.bounceFrame = 0;
            }
        }

        // Draw score board
        drawScoreBoard(g);
    }

    // Draws the score of a category on the score sheet
    // Digit positions from LayoutData.categoryDigitPositions[i*5..i*5+4]
    private void drawCategory(Graphics graphics, int categoryIndex, int score, boolean preview)
    {
        int baseX = GameScreen.offsetX - 3;
        int baseY = GameScreen.offsetY + 67;
        // Five values per category: tens x,y, ones x,y, and the digit sprite row.
        int idx = categoryIndex * 5;

        int tensX = baseX + LayoutData.categoryDigitPositions[idx++];
        int tensY = baseY + LayoutData.categoryDigitPositions[idx++];

        int onesX = baseX + LayoutData.categoryDigitPositions[idx++];
        int onesY = baseY + LayoutData.categoryDigitPositions[idx++];

        int digitOffset = LayoutData.categoryDigitPositions[idx];
        // digitFont has 12 frames per row, with digits 0..9 at the start, e.g. score 27 on row 1
        // draws frames 14 and 19.
        digitOffset *= 12;

        // Tens and ones digits
        int tens = score / 10;
        int ones = score % 10;

        // Blink the previewed score under the cursor
        boolean showDigits;
        // Preview digits show on 3 of every 8 calls, and each call advances the timer.
        if (preview) {
            showDigits = (selectionTimer & 7) < 3;
            selectionTimer++;
        } else {
            showDigits = true;
        }

        if (showDigits) {
            // Tens digit - skip when 0
            if (tens != 0) {
                // The tens digit is skipped when 0, so a score of 7 draws one digit.
                digitFont.drawFrame(graphics, digitOffset + tens, tensX, tensY, 0);
            }
            // Ones digit
            digitFont.drawFrame(graphics, digitOffset + ones, onesX, onesY, 0);
        }

        // Maximum (6) minus minimum (7) difference, once both are filled
        if ((categoryIndex == 6 || categoryIndex == 7) && scoreSheets[currentPlayer][6] != -1 && scoreSheets[currentPlayer][7] != -1) {
            // Drawn whenever category 6 or 7 is drawn with both filled, e.g. 22 - 25 = -3 puts the
            // minus at the one-digit position and draws frame 15 for the 3.
            int difference = scoreSheets[currentPlayer][6] - scoreSheets[currentPlayer][7];

            int symbolX = baseX + LayoutData.differencePositions[0];
            int symbolY = baseY + LayoutData.differencePositions[1];
            digitFont.drawFrame(graphics, 23, symbolX, symbolY, 0);

            int minusTwoDigitX = baseX + LayoutData.differencePositions[2];
            int minusTwoDigitY = baseY + LayoutData.differencePositions[3];
            int minusOneDigitX = baseX + LayoutData.differencePositions[4];
            int minusOneDigitY = baseY + LayoutData.differencePositions[5];

            // Extract tens and ones from the difference
            int diffTens = difference / 10;
            // Java's / and % keep the sign, so a negative difference is split again from its
            // absolute value below.
            int diffOnes = difference % 10;

            // Negative difference: minus sign placed by digit count
            if (difference < 0) {
                int absValue = -difference;
                diffTens = absValue / 10;
                diffOnes = absValue % 10;
                if (diffTens == 0) {
                    digitFont.drawFrame(graphics, 22, minusOneDigitX, minusOneDigitY, 0);
                } else {
                    digitFont.drawFrame(graphics, 22, minusTwoDigitX, minusTwoDigitY, 0);
                }
            }

            int diffTensX = baseX + LayoutData.differencePositions[6];
            int diffTensY = baseY + LayoutData.differencePositions[7];
            int diffOnesX = baseX + LayoutData.differencePositions[8];
            int diffOnesY = baseY + LayoutData.differencePositions[9];

            if (diffTens != 0) {
                // Difference digits always come from the second sprite row, at 12 plus the digit.
                digitFont.drawFrame(graphics, diffTens + 12, diffTensX, diffTensY, 0);
            }
            digitFont.drawFrame(graphics, diffOnes + 12, diffOnesX, diffOnesY, 0);
        }
    }

    // Find first empty category, set as pending choice
    private int firstFreeCategory()
    {
        // Lowest open category; with all 13 filled, cursorMode drops to CURSOR_NONE.
        for (int i = 0; i < 13; i++) {
            if (scoreSheets[currentPlayer][i] == -1) {
                selectionTimer = 0;
                cursorIndex = i;
                return i;
            }
        }
        cursorMode = CURSOR_NONE;
        return -1;
    }

    // Cycle through empty categories by offset (-1 for prev, +1 for next)
    private int cycleFreeCategory(int offset)
    {
        // Steps through the 13 categories from cursorIndex with wrap-around (below 0 goes to 12)
        // and stops on the first open one, so the current category is tried last. With none open
        // it sets CURSOR_NONE and returns -1.
        int n = this.cursorIndex;
        // E.g. cursorIndex 11 with offset +1, category 12 filled and 0 open: the loop tries 12,
        // then 0, and stops there.
        for (int i = 0; i < 13; i++) {
            if (n + offset < 0) {
                n = 12;
            } else {
                n = (n + offset) % 13;
            }
            if (scoreSheets[currentPlayer][n] == -1) {
                selectionTimer = 0;
                this.cursorIndex = n;
                return n;
            }
        }
        cursorMode = CURSOR_NONE;
        return -1;
    }

    // Find first rolling-row die (value != 7)
    private int firstRollingDie()
    {
        // An unthrown die (-1) counts as a die here, so the cursor can land on it.
        for (int i = 0; i < 5; i++) {
            if (rollingDice[i] != 7) {
                selectionTimer = 0;
                cursorIndex = i;
                return i;
            }
        }
        cursorMode = CURSOR_NONE;
        return -1;
    }

    // Cycle through rolling-row dice by given offset
    private int cycleRollingDie(int offset)
    {
        int n = this.cursorIndex;
        // Same wrap as cycleFreeCategory over five slots, e.g. rollingDice [7,3,7,5,7] with
        // cursorIndex 3 and offset +1 tries 4 and 0, both empty, then stops on 1.
        for (int i = 0; i < 5; i++) {
            if (n + offset < 0) {
                n = 4;
            } else {
                n = (n + offset) % 5;
            }
            if (rollingDice[n] != 7) {
                selectionTimer = 0;
                this.cursorIndex = n;
                return n;
            }
        }
        cursorMode = CURSOR_NONE;
        return -1;
    }

    // Cycle through empty rolling-row slots (value == 7) by given offset
    private int cycleEmptyRollingSlot(int offset)
    {
        // Used in hold mode when selectedDie is not -1; it lands on empty (7) slots instead of on
        // dice.
        int n = this.cursorIndex;
        for (int i = 0; i < 5; i++) {
            if (n + offset < 0) {
                n = 4;
            } else {
                n = (n + offset) % 5;
            }
            if (rollingDice[n] == 7) {
                selectionTimer = 0;
                this.cursorIndex = n;
                return n;
            }
        }
        cursorMode = CURSOR_NONE;
        return -1;
    }

    // Find first set-aside die (value != 7)
    private int firstSetAsideDie()
    {
        // Used when entering discard mode; the lowest set-aside slot holding a die, which after
        // sorting is slot 0 whenever the row has dice.
        for (int i = 0; i < 5; i++) {
            if (setAsideDice[i] != 7) {
                selectionTimer = 0;
                cursorIndex = i;
                return i;
            }
        }
        cursorMode = CURSOR_NONE;
        return -1;
    }

    // Cycle through set-aside dice by given offset
    private int cycleSetAsideDie(int offset)
    {
        // Steps over the set-aside row with the same wrap as cycleRollingDie.
        int n = this.cursorIndex;
        for (int i = 0; i < 5; i++) {
            if (n + offset < 0) {
                n = 4;
            } else {
                n = (n + offset) % 5;
            }
            if (setAsideDice[n] != 7) {
                selectionTimer = 0;
                this.cursorIndex = n;
                return n;
            }
        }
        cursorMode = CURSOR_NONE;
        return -1;
    }

    /**
     * Draws the scoreboard frame for the player count (one LayoutData row for each count 1..4) and one
     * bar per player.
     */
    private void drawScoreBoard(Graphics graphics)
    {
        // playerCount - 1 picks the layout row, so playerCount must be 1..4.
        int layoutRow = playerCount - 1;

        int srcX = LayoutData.hudLayouts[layoutRow][0];
        int srcY = LayoutData.hudLayouts[layoutRow][1];
        int width = LayoutData.hudLayouts[layoutRow][2];
        int height = LayoutData.hudLayouts[layoutRow][3];
        int srcX2 = LayoutData.hudLayouts[layoutRow][4];
        int srcY2 = LayoutData.hudLayouts[layoutRow][5];
        int width2 = LayoutData.hudLayouts[layoutRow][6];
        int height2 = LayoutData.hudLayouts[layoutRow][7];
        int destX2 = LayoutData.hudLayouts[layoutRow][8];
        int destY2 = LayoutData.hudLayouts[layoutRow][9];

        boolean showSecondRegion = false;
        // With four players only the first region is drawn; fewer players add the second region at
        // its own position.
        if (playerCount < 4) {
            showSecondRegion = true;
        }

        GameUtils.drawImageRegion(graphics, scoreboardImage, 0, 0, srcX, srcY, width, height);
        if (showSecondRegion) {
            GameUtils.drawImageRegion(graphics, scoreboardImage, destX2, destY2, srcX2, srcY2, width2, height2);
        }

        // Draw player score bars
        int coordIdx = 0;
        for (int i = 0; i < playerCount; i++) {
            int total = playerTotal(i);
            // The bar length scales the player's total against 337, e.g. a 60-pixel frame and a
            // total of 168 give 60 * 168 / 337 = 29 pixels.
            int scaledWidth = scoreBarSprite.frameWidth * total / 337;

            // LayoutData.meterCoords holds one x,y pair per player, read in order.
            scoreBarSprite.drawFrameWidth(graphics, i, LayoutData.meterCoords[coordIdx++], LayoutData.meterCoords[coordIdx++], scaledWidth);
        }
    }

    // Shows a text prompt describing the current player's action
    private void showPrompt(int player)
    {
        // Humans see the current mode, with one prompt per category in score mode (43 +
        // category). A computer's turn shows one prompt per computer seat.
        if (playerKinds[player] == 0) {
            // Each human mode has its own prompt; with no cursor mode the prompt is cleared.
            if (cursorMode == 2) {
                // Human scoring mode - show selected category name
                int catId = 43 + cursorIndex;
                GameScreen.showOverlay(catId, 0, 5);
            } else if (cursorMode == 5) {
                GameScreen.showOverlay(56, 0, 5);
            } else if (cursorMode == 3) {
                GameScreen.showOverlay(58, 0, 5);
            } else if (cursorMode == 4) {
                GameScreen.showOverlay(57, 0, 5);
            } else {
                GameScreen.resetOverlay();
            }
            // In phase 2 the end-of-turn prompt replaces it.
            if (turnPhase == 2) {
                GameScreen.showOverlay(33, 0, 5);
                return;
            }
        } else {
            // Computer prompts are numbered by seat among the computers, starting at 59 for the
            // first; this branch takes the seat from currentPlayer, not from the argument.
            int promptId = currentPlayer - GameScreen.humanCount[GameScreen.gameSelect] + 59;
            GameScreen.showOverlay(promptId, 0, 5);
        }
    }

    // Advances to the next player's turn
    private void advanceTurn()
    {
        // Wrapping past the last player starts a new round. After 13 rounds, one per category, the
        // game ends in phase 5 and the totals go to GameScreen.insertScores.
        this.rollCount = 0;
        // E.g. with 3 seats, seat 2 wraps to seat 0 and roundNumber goes up by one.
        this.currentPlayer++;
        if (this.currentPlayer > this.playerCount - 1) {
            this.currentPlayer = 0;
            this.roundNumber++;
        }
        this.delayTicks = 14;
        this.turnPhase = 0;
        // clearDice marks all five dice unthrown for the next player.
        this.clearDice();
        this.showPrompt(this.currentPlayer);
        // The computer plan restarts with all five dice in the rolling group.
        aiPlanning = true;
        this.cpuRollingDice[0] = 1;
        this.cpuRollingDice[1] = 1;
        this.cpuRollingDice[2] = 1;
        this.cpuRollingDice[3] = 1;
        this.cpuRollingDice[4] = 1;
        // The final phase is set after showPrompt has run, and drawGame shows the ranking from
        // then on; insertScores receives the totals in seat order.
        if (this.roundNumber >= 13) {
            this.delayTicks = 14;
            this.turnPhase = 5;

            // Calculate all player totals for end-game score entry
            int totalPlayers = GameScreen.humanCount[GameScreen.gameSelect] + GameScreen.computerCount[GameScreen.gameSelect];
            int[] scores = new int[totalPlayers];
            String[] names = new String[totalPlayers];

            for (int i = 0; i < totalPlayers; i++) {
                scores[i] = this.playerTotal(i);
                if (i < GameScreen.humanCount[GameScreen.gameSelect]) {
                    names[i] = GameScreen.fontBank.decodeIndices(GameScreen.playerNames[GameScreen.gameSelect][i]);
                } else {
                    int cpuIdx = i - GameScreen.humanCount[GameScreen.gameSelect];
                    names[i] = GameScreen.textFont.decodeById(cpuIdx + 63);
                }
            }
            GameScreen.insertScores(GameScreen.gameSelect, scores, names);
            SoundManager.playSound(2, 1);
        }
    }

    /**
     * Empties both rows and the hand at the start of every turn.
     */
    private void clearDice()
    {
        for (int i = 0; i < 5; i++) {
            // -1 marks a rolling-row die not yet thrown this turn. It counts as occupied (not 7)
            // for rolling and for hasRollingDice. Once collectDice copies it into diceValues,
            // hasOfAKind treats the hand as incomplete.
            rollingDice[i] = -1;
            setAsideDice[i] = 7;
            diceValues[i] = 7;
        }
    }

    /**
     * Entering score mode repacks diceValues for humans so the preview matches the rows.
     */
    private void enterScoreMode()
    {
        cursorMode = 2;
        animFrame = 0;
        collectDice();
    }

    /**
     * The hold, discard and roll modes only set cursorMode and restart the selector animation; the
     * caller positions cursorIndex.
     */
    private void enterHoldMode()
    {
        cursorMode = 3;
        animFrame = 0;
    }

    private void enterDiscardMode()
    {
        cursorMode = 4;
        animFrame = 0;
    }

    private void enterRollMode()
    {
        cursorMode = 5;
        animFrame = 0;
    }

    /**
     * Wraps like advanceTurn, e.g. with 3 seats the seat after 2 is 0.
     */
    private boolean isNextPlayerComputer()
    {
        int nextPlayer = this.currentPlayer + 1;
        if (nextPlayer > this.playerCount - 1) {
            nextPlayer = 0;
        }
        if (this.playerKinds[nextPlayer] == 1)
            return true;
        return false;
    }

    /**
     * Sums all five entries of diceValues; used by maximum, minimum, full house and five of a
     * kind.
     */
    private int sumDice()
    {
        int total = 0;
        for (int i = 0; i < this.diceValues.length; i++) {
            total += this.diceValues[i];
        }
        return total;
    }

    /**
     * An unthrown die (-1) counts, so before the first throw the rolling row counts as holding
     * dice.
     */
    private boolean hasRollingDice()
    {
        for (int i = 0; i < 5; i++) {
            if (this.rollingDice[i] != 7) {
                return true;
            }
        }
        return false;
    }

    private boolean hasSetAsideDice()
    {
        for (int i = 0; i < 5; i++) {
            if (this.setAsideDice[i] != 7) {
                return true;
            }
        }
        return false;
    }

    /**
     * drawGame shows the left and right markers only when this is above 1.
     */
    private int countRolling()
    {
        int count = 0;
        for (int i = 0; i < 5; i++) {
            if (this.rollingDice[i] != 7) {
                count++;
            }
        }
        return count;
    }

    private int countSetAside()
    {
        int count = 0;
        for (int i = 0; i < 5; i++) {
            if (this.setAsideDice[i] != 7) {
                count++;
            }
        }
        return count;
    }

    /**
     * Writes the sheet entry and the dice to draw on that row, e.g. hand 3,5,3,1,3 scored as
     * category 2 with previewScore 9 collects 3,3,3, which sorts to 3,3,3,7,7, and three dice are
     * drawn.
     */
    private void recordScore(int category)
    {
        int i;
        for (i = 0; i < 5; i++) {
            // 7 fills the unused scratch entries so that sorting leaves them last.
            this.scratchDice[i] = 7;
        }

        int scratchCount = 0;

        switch (category) {
            case 0:
                scratchCount = this.collectMatchingDice(1);
                break;
            case 1:
                scratchCount = this.collectMatchingDice(2);
                break;
            case 2:
                scratchCount = this.collectMatchingDice(3);
                break;
            case 3:
                scratchCount = this.collectMatchingDice(4);
                break;
            case 4:
                scratchCount = this.collectMatchingDice(5);
                break;
            case 5:
                scratchCount = this.collectMatchingDice(6);
                break;
            case 6:
                scratchCount = this.copyDiceToScratch();
                break;
            case 7:
                scratchCount = this.copyDiceToScratch();
                break;
            case 8:
                scratchCount = this.collectOfAKind(4);
                break;
            case 9:
                scratchCount = this.copyDiceToScratch();
                break;
            case 10:
                scratchCount = this.copyDiceToScratch();
                break;
            case 11:
                scratchCount = this.copyDiceToScratch();
                break;
            case 12:
                scratchCount = this.collectOfAKind(5);
                break;
        }

        // A zero score draws a single placeholder die instead of the dice that did not fit.
        if (this.previewScore == 0) {
            scratchCount = 0;
        }

        this.sortScratch(0, 4);

        // Update score sheet row
        int rowOffset = this.cursorIndex * 10;
        // Row and sheet entry are chosen by cursorIndex, not category, and previewScore must
        // already hold scoreFor(cursorIndex). Every caller passes cursorIndex, and drawGame
        // refreshes previewScore each frame while cursorMode is 2. The timer of 15 blinks the row
        // for 15 frames.
        this.rowLayouts[this.currentPlayer][rowOffset + 4] = 15; // animation timer
        // The row draws scratchCount dice, taken from scratchDice after sorting.
        this.rowLayouts[this.currentPlayer][rowOffset] = scratchCount;
        this.scoreSheets[this.currentPlayer][this.cursorIndex] = this.previewScore;

        if (scratchCount != 0) {
            // Copy scratch dice to row layout
            for (i = 0; i < scratchCount; i++) {
                this.rowLayouts[this.currentPlayer][rowOffset + 5 + i] = this.scratchDice[i];
            }
        } else {
            // Single placeholder die when nothing scored
            this.rowLayouts[this.currentPlayer][rowOffset] = 1;
            this.rowLayouts[this.currentPlayer][rowOffset + 5] = 7;
        }

        // Check bonus: sum of upper categories > 62
        // The upper bonus triggers once the filled categories 0..5 total 63 or more. Empty ones
        // (-1) are skipped, so it can trigger before all six are filled. The flag is never cleared
        // and adds 25 in playerTotal. Testing inside the loop gives the same result as testing
        // after it, since the sum only grows.
        if (!this.bonusFlags[this.currentPlayer]) {
            // E.g. filled upper scores of 3, 8, 12, 16 and 25 sum to 64, above 62, so the bonus
            // and its 32-frame blink start.
            int sum = 0;
            for (i = 0; i < 6; i++) {
                if (this.scoreSheets[this.currentPlayer][i] != -1) {
                    sum += this.scoreSheets[this.currentPlayer][i];
                }
                if (sum > 62) {
                    this.bonusFlags[this.currentPlayer] = true;
                    this.bonusTimers[this.currentPlayer] = 32;
                }
            }
        }
    }

    /**
     * Same quicksort as sortSetAsideDice, applied to scratchDice.
     */
    private void sortScratch(int lo, int hi)
    {
        int i = lo;
        int j = hi;
        // The middle element is the pivot; i and j close in until they cross, then each side still
        // holding more than one entry is sorted recursively.
        int pivot = this.scratchDice[(lo + hi) >> 1];

        do {
            while (this.scratchDice[i] < pivot) {
                i++;
            }
            while (this.scratchDice[j] > pivot) {
                j--;
            }
            if (i <= j) {
                int temp = this.scratchDice[i];
                this.scratchDice[i] = this.scratchDice[j];
                this.scratchDice[j] = temp;
                i++;
                j--;
            }
        } while (i <= j);

        if (lo < j) {
            this.sortScratch(lo, j);
        }
        if (i < hi) {
            this.sortScratch(i, hi);
        }
    }

    /**
     * In-place ascending quicksort of setAsideDice[lo..hi]. Empty slots (7) sort last, so the dice
     * set aside fill the leftmost positions.
     */
    private void sortSetAsideDice(int lo, int hi)
    {
        int i = lo;
        int j = hi;
        // E.g. [7,2,7,5,7] ends as [2,5,7,7,7].
        int pivot = this.setAsideDice[(lo + hi) >> 1];

        do {
            while (this.setAsideDice[i] < pivot) {
                i++;
            }
            while (this.setAsideDice[j] > pivot) {
                j--;
            }
            if (i <= j) {
                int temp = this.setAsideDice[i];
                this.setAsideDice[i] = this.setAsideDice[j];
                this.setAsideDice[j] = temp;
                i++;
                j--;
            }
        } while (i <= j);

        if (lo < j) {
            this.sortSetAsideDice(lo, j);
        }
        if (i < hi) {
            this.sortSetAsideDice(i, hi);
        }
    }

    /**
     * Collects only matching faces, e.g. face 4 with hand 4,1,4,6,4 writes 4,4,4 and returns 3.
     */
    private int collectMatchingDice(int faceValue)
    {
        int count = 0;
        for (int i = 0; i < 5; i++) {
            if (this.diceValues[i] == faceValue) {
                this.scratchDice[count] = faceValue;
                count++;
            }
        }
        return count;
    }

    /**
     * Categories that depend on the whole hand show all five dice on their row.
     */
    private int copyDiceToScratch()
    {
        for (int i = 0; i < 5; i++) {
            this.scratchDice[i] = this.diceValues[i];
        }
        return 5;
    }

    /**
     * Writes minCount copies of the lowest qualifying face, not the full count, e.g. 2,2,2,2,2
     * with minCount 4 shows four 2s. Every diceValues entry must be 1..6 for the face index.
     */
    private int collectOfAKind(int minCount)
    {
        int idx;
        int i;
        int[] faceCounts = new int[6];

        for (idx = 0; idx < 5; idx++) {
            faceCounts[this.diceValues[idx] - 1]++;
        }

        for (idx = 0; idx < faceCounts.length; idx++) {
            if (faceCounts[idx] >= minCount) {
                for (i = 0; i < minCount; i++) {
                    this.scratchDice[i] = idx + 1;
                }
                return minCount;
            }
        }
        return 0;
    }

    /**
     * Derives a category's score from diceValues alone, e.g. three 4s give 12 for category 3; a
     * hand that does not fit the category scores 0.
     */
    private int scoreFor(int category)
    {
        int score = 0;
        switch (category) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                for (int i = 0; i < 5; i++) {
                    if (this.diceValues[i] == category + 1) {
                        score += this.diceValues[i];
                    }
                }
                break;
            case 6:
            case 7:
                score = this.sumDice();
                break;
            case 8:
                // 20 plus four times the face, e.g. four 5s give 40.
                if (this.hasOfAKind(4)) {
                    int k;
                    int[] faceCounts = new int[6];

                    for (k = 0; k < 5; k++) {
                        faceCounts[this.diceValues[k] - 1]++;
                    }

                    int faceValue = 0;

                    for (k = 0; k < faceCounts.length; k++) {
                        if (faceCounts[k] >= 4) {
                            faceValue = k + 1;
                            break;
                        }
                    }

                    score = 20 + faceValue * 4;
                }
                break;
            case 9:
                int k;
                int[] faceCountsFull = new int[6];
                int distinctCount = 0;
                int hasTriple = 0;

                for (k = 0; k < 5; k++) {
                    faceCountsFull[this.diceValues[k] - 1]++;
                }

                for (k = 0; k < faceCountsFull.length; k++) {
                    distinctCount += faceCountsFull[k] > 0 ? 1 : 0;
                    hasTriple |= faceCountsFull[k] == 3 ? 1 : 0;
                }

                // Exactly two distinct faces with one of them three times, e.g. 2,2,2,6,6 gives 25
                // + 18 = 43.
                if (distinctCount == 2 && hasTriple != 0) {
                    score = 25 + this.sumDice();
                }
                break;
            case 10:
                // The straight from 1 gives 15 and the straight from 2 gives 20.
                if (this.hasStraight(1)) {
                    score = 15;
                }
                break;
            case 11:
                if (this.hasStraight(2)) {
                    score = 20;
                }
                break;
            case 12:
                if (this.hasOfAKind(5)) {
                    // 30 plus the sum, e.g. five 6s give 60.
                    score = 30 + this.sumDice();
                }
                break;
        }
        return score;
    }

    /**
     * True when some face appears at least minCount times.
     */
    private boolean hasOfAKind(int minCount)
    {
        boolean found = false;
        int[] faceCounts = new int[6];

        for (int i = 0; i < 5; i++) {
            // A -1 copied from an unthrown rollingDice slot means the hand is incomplete. Returning
            // here also keeps the face index below from reaching -2.
            if (this.diceValues[i] == -1) {
                return false;
            }
            faceCounts[this.diceValues[i] - 1]++;
        }

        for (int i = 0; i < faceCounts.length; i++) {
            if (faceCounts[i] >= minCount) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Each of five passes finds the next face in any position, so only startFace..startFace+4 all
     * present reach 5, e.g. 3,1,5,2,4 passes from 1, but from 2 finds only 2..5 and counts 4.
     */
    private boolean hasStraight(int startFace)
    {
        int count = 0;
        int face = startFace;

        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 5; j++) {
                if (this.diceValues[j] == face) {
                    count++;
                    face++;
                    break;
                }
            }
        }

        if (count == 5) {
            return true;
        }
        return false;
    }

    /**
     * Packs diceValues from rollingDice and then setAsideDice, skipping empty slots (7). Computer
     * players score from cpuDice, which the AI copies into diceValues itself, so this returns
     * early for them.
     */
    private void collectDice()
    {
        if (this.playerKinds[this.currentPlayer] == 1) {
            return;
        }

        // When the two rows together hold five dice, all five entries are overwritten, rolling row
        // first and then set-aside row.
        int count = 0;
        for (int i = 0; i < 5; i++) {
            if (this.rollingDice[i] != 7) {
                this.diceValues[count++] = this.rollingDice[i];
            }
        }

        for (int i = 0; i < 5; i++) {
            if (this.setAsideDice[i] != 7) {
                this.diceValues[count++] = this.setAsideDice[i];
            }
        }
    }

    /**
     * Adds the filled categories except 6 and 7, then the difference of those two, then 25 for the
     * bonus, e.g. 60 in the others, maximum 25 and minimum 8 give 77.
     */
    private int playerTotal(int playerIdx)
    {
        int total = 0;
        int maxScore = 0;
        int minScore = 0;
        for (int i = 0; i < 13; i++) {
            if (i == 6) {
                maxScore = this.scoreSheets[playerIdx][i];
            }
            if (i == 7) {
                minScore = this.scoreSheets[playerIdx][i];
            }
            if (i != 6 && i != 7) {
                if (this.scoreSheets[playerIdx][i] != -1) {
                    total += this.scoreSheets[playerIdx][i];
                }
            }
        }

        // Maximum counts as plus and minimum as minus, and neither counts until both are filled.
        if (maxScore != -1 && minScore != -1) {
            total += maxScore - minScore;
        }
        if (this.bonusFlags[playerIdx]) {
            total += 25;
        }
        // A total below 0 is shown as 0.
        if (total < 0) {
            total = 0;
        }
        return total;
    }

    /**
     * Start of every roll animation: dropTicks 18, button frame 0, button back at 216,120 and
     * phaseStep 0.
     */
    private void resetAnimation()
    {
        this.phaseStep = 0;
        this.flashFlag = 0;
        this.dropTicks = 18;
        this.rollButtonX = 216;
        this.rollButtonY = 120;
    }

    /**
     * The point used for the pointer test and the roll-mode cursor: the button's y less half its
     * frame height.
     */
    private int cursorY()
    {
        return this.rollButtonY - (this.rollButtonSprite.frameHeight >> 1);
    }

    /**
     * Used only as a nonzero result by the find methods; their callers test it only against 0.
     */
    private int sumCpuDice()
    {
        int total = 0;
        for (int i = 0; i < diceCount; i++) {
            total += this.cpuDice[i];
        }
        return total;
    }

    /**
     * Every cpuDice entry must be 1..6 or the index goes out of range, which holds after a
     * computer throw.
     */
    private void countFaces()
    {
        int i;
        for (i = 0; i < 6; i++) {
            faceCounts[i] = 0;
        }
        for (i = 0; i < diceCount; i++) {
            faceCounts[this.cpuDice[i] - 1]++;
        }
    }

    /**
     * Lowest face seen at least twice (a triple or more also counts); its index is left in
     * scanIndex.
     */
    private int findPairScore()
    {
        this.countFaces();
        for (int i = 0; i < 6; i++) {
            if (faceCounts[i] >= 2) {
                this.scanIndex = i;
                return this.sumCpuDice();
            }
        }
        return 0;
    }

    /**
     * Lowest face seen at least three times; scanIndex is left unchanged when there is none.
     */
    private int findTripleScore()
    {
        this.countFaces();
        for (int i = 0; i < 6; i++) {
            if (faceCounts[i] >= 3) {
                this.scanIndex = i;
                return this.sumCpuDice();
            }
        }
        return 0;
    }

    /**
     * Unlike the other two it scans with scanIndex itself, so scanIndex ends at 6 when no face
     * appears four times.
     */
    private int findQuadScore()
    {
        this.countFaces();
        for (this.scanIndex = 0; this.scanIndex < 6; this.scanIndex++) {
            if (faceCounts[this.scanIndex] >= 4) {
                return this.sumCpuDice();
            }
        }
        return 0;
    }

    /**
     * Counts faces absent from the last countFaces, e.g. 1,2,3,4,5 give 1 and 3,3,3,5,5 give 4.
     */
    private int countMissingFaces()
    {
        int count = 0;
        for (int i = 0; i < 6; i++) {
            if (faceCounts[i] == 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Dice already set aside have a flag of 0 and never match a face 1..6, so a second call for
     * the same face moves nothing more.
     */
    private int moveDiceWithValue(int value)
    {
        int result = -1;
        for (int i = 0; i < diceCount; i++) {
            // cpuRollingDice holds the face of each die still in the rolling group (0 once set aside),
            // so comparing with the face value finds the dice to keep. The result is -1 plus the
            // faces moved, e.g. two fives give 9, and -1 means nothing matched.
            if (this.cpuRollingDice[i] == value) {
                result += this.cpuRollingDice[i];
                if (this.cpuRollingDice[i] != 0) {
                    this.cpuDice[i] = this.cpuRollingDice[i];
                    this.cpuRollingDice[i] = 0;
                }
            }
        }
        if (result == -1) {
            return -1;
        }
        return result;
    }

    /**
     * Returns the first open category of minMaxCategories in listed order (7, then 6), or -1 when
     * both are filled.
     */
    private int findOpenMinMaxCategory()
    {
        int result = -1;
        for (int i = 0; i < minMaxCategoryCount; i++) {
            if (this.scoreSheets[this.currentPlayer][this.minMaxCategories[i]] == -1) {
                result = this.minMaxCategories[i];
                break;
            }
        }
        return result;
    }
}
