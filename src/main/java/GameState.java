import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One board's state: images, sprites, per-pile scores and the cells of up to four piles. Covers
 * slot save and load, the frame update, move search and painting.
 */
final class GameState
{
    int gameMode;
    Image iconImage;
    Image backImage;
    Image faceImage;
    Image handImage;
    Image selectImage;
    Image cursorImage;
    Image boardImage;
    Image foundationImage;
    Image tileImage;
    SpriteSheet pileSpriteA;
    SpriteSheet pileSpriteB;
    SpriteSheet pileSpriteC;
    SpriteSheet pileSpriteD;
    SpriteSheet messageSprite;
    SpriteSheet selectSprite;
    SpriteSheet dragSprite;
    SpriteSheet tableSprite;
    SpriteSheet handSprite;
    SpriteSheet cardSprite;
    SpriteSheet scoreSprite;
    SpriteSheet timerSprite;
    SpriteSheet buttonSprite;
    int pileCount;
    int deckSize;
    int phase;
    long startTime;
    long elapsedTime;
    int dealCount;
    boolean moveValid;
    boolean autoMove;
    int dragX;
    int dragY;
    boolean needsRedraw;
    int cursorPile;
    int cursorRow;
    int turnState;
    int cursorCol;
    /**
     * -1 while the game runs; set to the winning suit once a pile finishes.
     */
    int gameIndex;
    int cardTotal;
    int moveCount;
    int baseX;
    int baseY;
    int cardY;
    private int stockHeight;
    int cardOffset;
    int waitTicks;
    int hintCount;
    int hintX;
    int hintY;
    int stockIndex;
    int wasteIndex;
    int pileOffsetX;
    int sourcePile;
    int sourceRow;
    int animStep;
    int animTarget;
    int selectMode;
    private int selectValue;
    int targetPile;
    int targetRow;
    int lastPile;
    int lastRow;
    private int lastValue;
    int moveCard;
    int moveX;
    int moveY;
    int movePending;
    int highlightX;
    int highlightY;
    int focusPile;
    int focusRow;
    int focusCol;
    int focusIndex;
    int cardColumnX;
    int cardRowY;
    int cardPile;
    private int chosenSuit;
    int hitSuit;
    int hitRank;
    private int bestKind;
    private int bestPile;
    int waitCount;
    int lastRank;
    boolean canMove;
    boolean canPlaceHere;
    boolean canStack;
    boolean hasGap;
    boolean pendingBlock;
    boolean lockedFlag;
    boolean needsDrop;
    int[] pileScores;
    /**
     * 0 marks a pile driven by keys; other piles advance on the waitCount countdown.
     */
    int[] pileStatus;
    int[] pileRank;
    boolean[] pileOpen;
    int[] pileCounts;
    /**
     * One sort key and cell index per cell, at most 4 piles times 4 cells.
     */
    int[] sortedKeys;
    int[] sortedIndex;
    /**
     * Ring occupancy: the suit on each of the 52 squares, or -1 when empty. 53 entries are saved
     * and loaded.
     */
    int[] suitCardMap;
    /**
     * Lane occupancy per suit, indexed by rank 0 to 57, -1 when empty.
     */
    int[][] slotGrid;
    int[][] slotValues;
    boolean[][] slotFlags;
    int[] pointGrid;
    /**
     * Board cells, 9 ints each, 4 cells per pile, so a cell sits at pile * 36 + cell * 9 (pile 2,
     * cell 3 is 99). Field 0 is the type, 1 the suit, 2 the rank, 3 the capturing suit for type 2,
     * and 4 to 8 are written by applyMove. Type 0 moves only on a 6, type 1 is on the board, type
     * 2 is what resolveCapture produces, and type 3 counts toward a win.
     */
    int[] cellData;
    /**
     * Occupant and lane flag for each step of the last layoutRun, up to 7 steps.
     */
    int[] runPrefix;
    int[] runFlags;
    /**
     * Row pileCount - 1 maps each pile to a layout slot. With two piles, pile 1 uses layout 2. The
     * -1 entries are not read while the pile index stays below pileCount.
     */
    final int[][] pileRowMap = new int[][] {
        { 0, -1, -1, -1 }, { 0, 2, -1, -1 }, { 0, 1, 2, -1 }, { 0, 1, 2, 3 }
    };
    private int[] suitOffsets;

    GameState()
    {
        // Adding a suit's offset turns its rank into a ring square. Each suit's rank 0 sits 13
        // squares after the previous suit's.
        suitOffsets = new int[] { 0, 13, 26, 39 };
    }

    /**
     * Restores a saved board from the selected slot. Nothing changes when the slot is empty.
     */
    public final void load()
    {
        byte[] saveData;
        if ((saveData = PreferenceStore.readSlot(GameScreen.gameSelect)) != null)
        {
            try
            {
                ByteArrayInputStream byteInStream = new ByteArrayInputStream(saveData);
                DataInputStream dataInStream = new DataInputStream(byteInStream);
                // This read order is the slot format and must match save field for field. Changing
                // one side alone shifts every later value.
                elapsedTime = dataInStream.readLong();
                cursorPile = dataInStream.readShort();
                cursorRow = dataInStream.readShort();
                turnState = dataInStream.readShort();
                cursorCol = dataInStream.readShort();
                gameIndex = dataInStream.readShort();
                cardTotal = dataInStream.readShort();
                moveCount = dataInStream.readShort();
                baseX = dataInStream.readShort();
                baseY = dataInStream.readShort();
                cardY = dataInStream.readShort();
                stockHeight = dataInStream.readShort();
                cardOffset = dataInStream.readShort();
                waitTicks = dataInStream.readShort();
                hintCount = dataInStream.readShort();
                hintX = dataInStream.readShort();
                hintY = dataInStream.readShort();
                stockIndex = dataInStream.readShort();
                wasteIndex = dataInStream.readShort();
                pileOffsetX = dataInStream.readShort();
                sourcePile = dataInStream.readShort();
                sourceRow = dataInStream.readShort();
                animStep = dataInStream.readShort();
                animTarget = dataInStream.readShort();
                selectMode = dataInStream.readShort();
                selectValue = dataInStream.readShort();
                targetPile = dataInStream.readShort();
                targetRow = dataInStream.readShort();
                lastPile = dataInStream.readShort();
                lastRow = dataInStream.readShort();
                lastValue = dataInStream.readShort();
                moveCard = dataInStream.readShort();
                moveX = dataInStream.readShort();
                moveY = dataInStream.readShort();
                movePending = dataInStream.readShort();
                highlightX = dataInStream.readShort();
                highlightY = dataInStream.readShort();
                focusPile = dataInStream.readShort();
                focusRow = dataInStream.readShort();
                focusCol = dataInStream.readShort();
                focusIndex = dataInStream.readShort();
                cardColumnX = dataInStream.readShort();
                cardRowY = dataInStream.readShort();
                cardPile = dataInStream.readShort();
                chosenSuit = dataInStream.readShort();
                hitSuit = dataInStream.readShort();
                hitRank = dataInStream.readShort();
                bestKind = dataInStream.readShort();
                bestPile = dataInStream.readShort();
                waitCount = dataInStream.readShort();
                lastRank = dataInStream.readShort();
                canMove = dataInStream.readBoolean();
                canPlaceHere = dataInStream.readBoolean();
                canStack = dataInStream.readBoolean();
                hasGap = dataInStream.readBoolean();
                pendingBlock = dataInStream.readBoolean();
                lockedFlag = dataInStream.readBoolean();
                needsDrop = dataInStream.readBoolean();
                int i;
                for (i = 0; i < 4; ++i)
                {
                    pileScores[i] = dataInStream.readInt();
                    pileStatus[i] = dataInStream.readShort();
                    pileRank[i] = dataInStream.readShort();
                }
                for (i = 0; i < 4; ++i)
                {
                    pileOpen[i] = dataInStream.readBoolean();
                    pileCounts[i] = dataInStream.readShort();
                }
                for (i = 0; i < 16; ++i)
                {
                    sortedKeys[i] = dataInStream.readShort();
                    sortedIndex[i] = dataInStream.readShort();
                }
                for (i = 0; i < 53; ++i)
                {
                    suitCardMap[i] = dataInStream.readShort();
                }
                for (i = 0; i < 4; ++i)
                {
                    for (int j = 0; j < 58; ++j)
                    {
                        slotGrid[i][j] = dataInStream.readShort();
                    }
                }
                for (i = 0; i < 4; ++i)
                {
                    for (int j = 0; j < 4; ++j)
                    {
                        slotValues[i][j] = dataInStream.readShort();
                        slotFlags[i][j] = dataInStream.readBoolean();
                    }
                }
                for (i = 0; i < 8; ++i)
                {
                    pointGrid[i] = dataInStream.readShort();
                }
                for (i = 0; i < 7; ++i)
                {
                    runPrefix[i] = dataInStream.readShort();
                    runFlags[i] = dataInStream.readShort();
                }
                int idx = 0;
                // The cell count read depends on pileCount, so pileCount must be set and every
                // array allocated before load runs. A slot saved with another pileCount is
                // misread.
                for (i = 0; i < pileCount; ++i)
                {
                    for (int k = 0; k < 4; ++k)
                    {
                        cellData[idx] = dataInStream.readShort();
                        cellData[idx + 1] = dataInStream.readShort();
                        cellData[idx + 2] = dataInStream.readShort();
                        cellData[idx + 3] = dataInStream.readShort();
                        cellData[idx + 4] = dataInStream.readShort();
                        cellData[idx + 5] = dataInStream.readShort();
                        cellData[idx + 6] = dataInStream.readShort();
                        cellData[idx + 7] = dataInStream.readShort();
                        cellData[idx + 8] = dataInStream.readShort();
                        idx += 9;
                    }
                }
                byteInStream.close();
                dataInStream.close();
            }
            catch (Exception e)
            {
                // A short or failing read ends quietly, and fields read before the failure keep
                // the loaded values.
                return;
            }
        }
    }

    public final void save()
    {
        GameState self = this;
        // The span since startTime is added to elapsedTime before it is written.
        self.elapsedTime += GameUtils.getAmsterdamMinutes() - self.startTime;
        try
        {
            ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
            DataOutputStream dataOutStream;
            (dataOutStream = new DataOutputStream(byteOutStream)).writeLong(self.elapsedTime);
            dataOutStream.writeShort(self.cursorPile);
            dataOutStream.writeShort(self.cursorRow);
            dataOutStream.writeShort(self.turnState);
            dataOutStream.writeShort(self.cursorCol);
            dataOutStream.writeShort(self.gameIndex);
            dataOutStream.writeShort(self.cardTotal);
            dataOutStream.writeShort(self.moveCount);
            dataOutStream.writeShort(self.baseX);
            dataOutStream.writeShort(self.baseY);
            dataOutStream.writeShort(self.cardY);
            dataOutStream.writeShort(self.stockHeight);
            dataOutStream.writeShort(self.cardOffset);
            dataOutStream.writeShort(self.waitTicks);
            dataOutStream.writeShort(self.hintCount);
            dataOutStream.writeShort(self.hintX);
            dataOutStream.writeShort(self.hintY);
            dataOutStream.writeShort(self.stockIndex);
            dataOutStream.writeShort(self.wasteIndex);
            dataOutStream.writeShort(self.pileOffsetX);
            dataOutStream.writeShort(self.sourcePile);
            dataOutStream.writeShort(self.sourceRow);
            dataOutStream.writeShort(self.animStep);
            dataOutStream.writeShort(self.animTarget);
            dataOutStream.writeShort(self.selectMode);
            dataOutStream.writeShort(self.selectValue);
            dataOutStream.writeShort(self.targetPile);
            dataOutStream.writeShort(self.targetRow);
            dataOutStream.writeShort(self.lastPile);
            dataOutStream.writeShort(self.lastRow);
            dataOutStream.writeShort(self.lastValue);
            dataOutStream.writeShort(self.moveCard);
            dataOutStream.writeShort(self.moveX);
            dataOutStream.writeShort(self.moveY);
            dataOutStream.writeShort(self.movePending);
            dataOutStream.writeShort(self.highlightX);
            dataOutStream.writeShort(self.highlightY);
            dataOutStream.writeShort(self.focusPile);
            dataOutStream.writeShort(self.focusRow);
            dataOutStream.writeShort(self.focusCol);
            dataOutStream.writeShort(self.focusIndex);
            dataOutStream.writeShort(self.cardColumnX);
            dataOutStream.writeShort(self.cardRowY);
            dataOutStream.writeShort(self.cardPile);
            dataOutStream.writeShort(self.chosenSuit);
            dataOutStream.writeShort(self.hitSuit);
            dataOutStream.writeShort(self.hitRank);
            dataOutStream.writeShort(self.bestKind);
            dataOutStream.writeShort(self.bestPile);
            dataOutStream.writeShort(self.waitCount);
            dataOutStream.writeShort(self.lastRank);
            dataOutStream.writeBoolean(self.canMove);
            dataOutStream.writeBoolean(self.canPlaceHere);
            dataOutStream.writeBoolean(self.canStack);
            dataOutStream.writeBoolean(self.hasGap);
            dataOutStream.writeBoolean(self.pendingBlock);
            dataOutStream.writeBoolean(self.lockedFlag);
            dataOutStream.writeBoolean(self.needsDrop);
            int i;
            for (i = 0; i < 4; ++i)
            {
                dataOutStream.writeInt(self.pileScores[i]);
                dataOutStream.writeShort(self.pileStatus[i]);
                dataOutStream.writeShort(self.pileRank[i]);
            }
            for (i = 0; i < 4; ++i)
            {
                dataOutStream.writeBoolean(self.pileOpen[i]);
                dataOutStream.writeShort(self.pileCounts[i]);
            }
            for (i = 0; i < 16; ++i)
            {
                dataOutStream.writeShort(self.sortedKeys[i]);
                dataOutStream.writeShort(self.sortedIndex[i]);
            }
            for (i = 0; i < 53; ++i)
            {
                dataOutStream.writeShort(self.suitCardMap[i]);
            }
            for (i = 0; i < 4; ++i)
            {
                for (int j = 0; j < 58; ++j)
                {
                    dataOutStream.writeShort(self.slotGrid[i][j]);
                }
            }
            for (i = 0; i < 4; ++i)
            {
                for (int j = 0; j < 4; ++j)
                {
                    dataOutStream.writeShort(self.slotValues[i][j]);
                    dataOutStream.writeBoolean(self.slotFlags[i][j]);
                }
            }
            for (i = 0; i < 8; ++i)
            {
                dataOutStream.writeShort(self.pointGrid[i]);
            }
            for (i = 0; i < 7; ++i)
            {
                dataOutStream.writeShort(self.runPrefix[i]);
                dataOutStream.writeShort(self.runFlags[i]);
            }
            int idx = 0;
            for (i = 0; i < self.pileCount; ++i)
            {
                for (int k = 0; k < 4; ++k)
                {
                    dataOutStream.writeShort(self.cellData[idx]);
                    dataOutStream.writeShort(self.cellData[idx + 1]);
                    dataOutStream.writeShort(self.cellData[idx + 2]);
                    dataOutStream.writeShort(self.cellData[idx + 3]);
                    dataOutStream.writeShort(self.cellData[idx + 4]);
                    dataOutStream.writeShort(self.cellData[idx + 5]);
                    dataOutStream.writeShort(self.cellData[idx + 6]);
                    dataOutStream.writeShort(self.cellData[idx + 7]);
                    dataOutStream.writeShort(self.cellData[idx + 8]);
                    idx += 9;
                }
            }
            dataOutStream.flush();
            PreferenceStore.saveSlot(byteOutStream, GameScreen.gameSelect);
            byteOutStream.close();
            dataOutStream.close();
        }
        catch (Exception e) {}
        // Preferences are saved even when writing the slot failed.
        PreferenceStore.savePreferences();
        // After saving, most sprites, images and arrays are dropped, so they must be rebuilt
        // before any further update, paint or load. pileSpriteC, iconImage and pileScores are
        // kept.
        GameState self1 = this;
        self1.dragSprite = null;
        self1.tableSprite = null;
        self1.handSprite = null;
        self1.cardSprite = null;
        self1.backImage = null;
        self1.faceImage = null;
        self1.handImage = null;
        self1.selectImage = null;
        self1.cursorImage = null;
        self1.pileSpriteA = null;
        self1.pileSpriteB = null;
        self1.pileSpriteD = null;
        self1.messageSprite = null;
        self1.selectSprite = null;
        self1.cellData = null;
        self1.suitCardMap = null;
        self1.slotGrid = null;
        self1.slotFlags = null;
        self1.pileOpen = null;
        self1.pileCounts = null;
        self1.sortedKeys = null;
        self1.sortedIndex = null;
        self1.pileStatus = null;
        self1.pileRank = null;
        self1.slotValues = null;
        self1.pointGrid = null;
        self1.boardImage = null;
        self1.foundationImage = null;
        self1.scoreSprite = null;
        self1.tileImage = null;
        self1.timerSprite = null;
        self1.buttonSprite = null;
        self1.runPrefix = null;
        self1.runFlags = null;
        GameScreen.resetOverlay();
    }

    /**
     * Runs one frame. Returns 4 when leaving to the menu after a won game, otherwise -1. Nothing
     * happens while phase is 1.
     */
    public final int update()
    {
        int i;
        if (phase != 1)
        {
            // Once the game is won, key -5 returns to the menu.
            if (gameIndex != -1 && GameScreen.pressedKey == -5)
            {
                SoundManager.releaseSound();
                GameScreen.levelOpen[GameScreen.gameSelect] = true;
                GameScreen.suspended = false;
                GameScreen.nextState = 4;
                GameScreen.state = 2;
                WheelScreen.active = true;
                WheelScreen.loadResources(1);
                WheelScreen.enterMenu(1);
                WheelScreen.popHistory();
                return 4;
            }
            moveValid = false;
            autoMove = false;
            i = cursorPile;
            if (gameIndex != -1)
            {
                GameScreen.resetOverlay();
            }
            else
            {
                showHint(i);
                if (pileStatus[i] == 0)
                {
                    int f = focusPile;
                    int temp1;
                    int temp2;
                    switch (turnState)
                    {
                        case 0:
                            if (moveCount == 1)
                            {
                                movePending = 0;
                            }
                            else
                            {
                                highlightX = baseX;
                                highlightY = getPileBaseY();
                                movePending = 1;
                                if (waitTicks == 1)
                                {
                                    break;
                                }
                                temp1 = GameScreen.offsetX + baseX;
                                temp2 = GameScreen.offsetY + getPileBaseY();
                                // A point scrollX, scrollY within 48 of the base point counts as
                                // key -5.
                                if (GameUtils.approximateHypot(temp1 - GameScreen.scrollX, temp2 - GameScreen.scrollY) <= 48)
                                {
                                    GameScreen.pressedKey = -5;
                                }
                                if (GameScreen.pressedKey == -5)
                                {
                                    waitTicks = 0;
                                    resetGame();
                                    moveCount = 1;
                                    needsRedraw = true;
                                }
                            }
                            break;

                        case 1:
                        {
                            int fromCol = sourcePile;
                            int startPile = focusPile;
                            int pile = startPile + 1;
                            // Starting from focusPile 3, the scan begins at cell 0.
                            pile = pile < 0 ? 3 : pile % 4;
                            boolean found = false;
                            // look for another pile, besides the focused one, that could be moved
                            for (int tries = 0; tries < 4; ++tries)
                            {
                                boolean placeable = false;
                                int allowEmpty = 1;
                                int allowLocked = 1;
                                if (fromCol != 6)
                                {
                                    allowEmpty = 0;
                                    allowLocked = 0;
                                }
                                for (int k = 0; k < 4; ++k)
                                {
                                    int cellType;
                                    // Here pile picks one of the four cells of pile i.
                                    if ((cellType = cellData[i * 36 + pile * 9]) == 0 && allowEmpty != 0)
                                    {
                                        placeable = true;
                                        break;
                                    }
                                    if (cellType == 1)
                                    {
                                        placeable = true;
                                        break;
                                    }
                                    if (cellType == 2 && allowLocked != 0)
                                    {
                                        placeable = true;
                                        break;
                                    }
                                }
                                canPlaceHere = placeable;
                                int cellIndex = i * 36 + pile * 9;
                                int type = cellData[cellIndex];
                                int value = cellData[cellIndex + 1];
                                int len = cellData[cellIndex + 2];
                                boolean movable;
                                switch (type)
                                {
                                    case 0:
                                        movable = fromCol == 6 && layoutRun(1, 0, value) != -1;
                                        break;

                                    case 1:
                                        movable = layoutRun(fromCol, len, value) != -1;
                                        break;

                                    case 2:
                                        movable = fromCol == 6;
                                        break;

                                    default:
                                        movable = false;
                                        break;
                                }
                                canMove = movable;
                                if (canPlaceHere && canMove && startPile != pile)
                                {
                                    found = true;
                                    break;
                                }
                                ++pile;
                                pile = pile < 0 ? 3 : pile % 4;
                            }

                            if (found)
                            {
                                moveValid = true;
                                autoMove = true;
                            }
                            // Re-probing the focused cell makes the highlight and pending action
                            // reflect it rather than the last cell scanned.
                            findMoveFrom(fromCol, i, startPile, 0);
                            if (GameScreen.pressedKey == -3)
                            {
                                // Keys -3 and -4 move the focus to the previous or next cell that
                                // can move, and canStack records whether one was found.
                                canStack = findMoveFrom(sourcePile, cursorPile, focusPile, -1);
                                if (f != focusPile)
                                {
                                    needsRedraw = true;
                                }
                            }
                            else if (GameScreen.pressedKey == -4)
                            {
                                canStack = findMoveFrom(sourcePile, cursorPile, focusPile, 1);
                                if (f != focusPile)
                                {
                                    needsRedraw = true;
                                }
                            }
                            if (GameScreen.pressedKey != -5)
                            {
                                break;
                            }
                            // Without a movable cell, needsDrop is set and no move is applied.
                            if (canStack)
                            {
                                applyMove(sourcePile, cursorPile, focusPile);
                                needsRedraw = true;
                            }
                            else
                            {
                                needsDrop = true;
                            }
                            resetMoveState();
                            waitTicks = 0;
                            resetAnim();
                            turnState = 3;
                            animStep = 0;
                            break;
                        }

                        case 2:
                            if (!needsDrop)
                            {
                                break;
                            }
                            if (GameScreen.pressedKey == -5)
                            {
                                turnState = 0;
                            }
                            break;

                        case 3:
                            if (!needsDrop)
                            {
                                break;
                            }
                            turnState = 0;
                            waitCount = 14;
                            animStep = 0;
                            needsRedraw = true;
                            advanceWait();
                            break;

                        default:
                            break;
                    }
                }
                else
                {
                    switch (turnState)
                    {
                        case 0:
                            if (moveCount == 1)
                            {
                                movePending = 0;
                            }
                            else
                            {
                                highlightX = baseX;
                                highlightY = getPileBaseY();
                                movePending = 1;
                                // Automatic piles count waitCount down once per frame before
                                // acting.
                                if (waitCount > 0)
                                {
                                    waitCount--;
                                    break;
                                }
                                else
                                {
                                    waitTicks = 0;
                                    resetGame();
                                    moveCount = 1;
                                    waitCount = 14;
                                }
                            }
                            break;

                        case 1:
                            if (waitCount > 0)
                            {
                                waitCount--;
                                break;
                            }
                            if (canStack)
                            {
                                applyMove(sourcePile, cursorPile, bestPile);
                            }
                            else
                            {
                                needsDrop = true;
                            }
                            resetMoveState();
                            waitTicks = 0;
                            resetAnim();
                            turnState = 3;
                            waitCount = 14;
                            break;

                        case 2:
                            if (!needsDrop)
                            {
                                break;
                            }
                            if (waitCount > 0)
                            {
                                waitCount--;
                                break;
                            }
                            else
                            {
                                turnState = 0;
                                needsRedraw = true;
                            }
                            break;

                        case 3:
                            if (!needsDrop)
                            {
                                break;
                            }
                            turnState = 0;
                            waitCount = 14;
                            animStep = 0;
                            advanceWait();
                            break;

                        default:
                            break;
                    }
                }
            }
            if (gameIndex == -1)
            {
                // a pile whose four pieces are all finished wins the game
                int idx = 0;
                for (int p = 0; p < pileCount; ++p)
                {
                    int suit = -1;
                    int finished = 0;
                    for (int m = 0; m < 4; ++m)
                    {
                        // suit ends as the value of the pile's last cell and becomes gameIndex.
                        suit = cellData[idx + 1];
                        if (cellData[idx] == 3)
                        {
                            ++finished;
                        }
                        idx += 9;
                    }
                    if (finished == 4)
                    {
                        gameIndex = suit;
                        GameUtils.getAmsterdamMinutes();
                        addScore(p, 200, 0);
                        // There is one score entry per piece plus spares. totalScore reads
                        // pileScores[e], so the count must stay within four.
                        int entryCount = GameScreen.pieceCount[GameScreen.gameSelect] + GameScreen.spareCount[GameScreen.gameSelect];
                        int[] scoreArr = new int[entryCount];
                        String[] titleArr = new String[entryCount];
                        for (int e = 0; e < entryCount; ++e)
                        {
                            scoreArr[e] = totalScore(e);
                            if (e < GameScreen.pieceCount[GameScreen.gameSelect])
                            {
                                titleArr[e] = GameScreen.fontBank.decodeIndices(GameScreen.itemTable[GameScreen.gameSelect][e]);
                            }
                            else
                            {
                                int n = e - GameScreen.pieceCount[GameScreen.gameSelect];
                                titleArr[e] = GameScreen.textBundle.decodeById(n + 63);
                            }
                        }
                        GameScreen.insertScores(GameScreen.gameSelect, scoreArr, titleArr);
                        SoundManager.playSound(2, 1);
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Acts only when needsRedraw is set, and clears it so each request shows one overlay. For
     * automatic piles the id is 59 plus the pile's index past pieceCount, so pieceCount 2 and
     * cursorPile 3 show 60.
     */
    final void showHint(int pile)
    {
        if (!needsRedraw)
        {
            return;
        }
        needsRedraw = false;
        if (pileStatus[pile] == 0)
        {
            if (turnState == 0)
            {
                GameScreen.showOverlay(78, 0, 5);
                return;
            }
            if (turnState == 1)
            {
                if (!canStack)
                {
                    GameScreen.showOverlay(83, 0, 5);
                    return;
                }
                int cellIndex = pile * 36 + focusPile * 9;
                int cellType;
                if ((cellType = cellData[cellIndex]) == 0)
                {
                    GameScreen.showOverlay(79, 0, 5);
                }
                else if (cellType == 1)
                {
                    GameScreen.showOverlay(80, 0, 5);
                }
                else if (cellType == 2)
                {
                    GameScreen.showOverlay(82, 0, 5);
                }
                if (pendingBlock)
                {
                    GameScreen.showOverlay(81, 0, 5);
                    return;
                }
                return;
            }
            if (turnState == 2)
            {
                GameScreen.showOverlay(33, 0, 5);
                return;
            }
            GameScreen.resetOverlay();
            return;
        }
        int slot;
        GameScreen.showOverlay((slot = cursorPile - GameScreen.pieceCount[GameScreen.gameSelect]) + 59, 0, 5);
    }

    /**
     * Does nothing once the game is won. Every second call moves to the next pile, wrapping after
     * pileCount - 1, and sets turnState 2. With three piles, cursorPile 2 goes to 0.
     */
    private void advanceWait()
    {
        if (gameIndex != -1)
        {
            return;
        }
        if (++cursorRow >= 2)
        {
            cursorRow = 0;
            if (++cursorPile > pileCount - 1)
            {
                cursorPile = 0;
            }
            turnState = 2;
            needsRedraw = true;
        }
    }

    final void resetMoveState()
    {
        movePending = 0;
        focusRow = 0;
        focusCol = 0;
    }

    final void resetAnim()
    {
        selectMode = 0;
        selectValue = 0;
        targetPile = 0;
        targetRow = 0;
        lastPile = 0;
        lastRow = 0;
        lastValue = 0;
    }

    private void setPendingAction(int kind)
    {
        selectMode = 1;
        selectValue = kind;
    }

    public final void resetGame()
    {
        moveCount = 0;
        cardOffset = 0;
        cardY = 18;
        stockHeight = 0;
        baseX = 216;
        baseY = 120;
        animStep = 0;
    }

    /**
     * Centres pileSpriteC on baseY. baseY 120 with frameHeight 30 gives 105.
     */
    private int getPileBaseY()
    {
        return baseY - (pileSpriteC.frameHeight >> 1);
    }

    /**
     * Picks the cell an automatic pile moves and leaves its position in the highlight. A candidate
     * rated 2, 3 or 4 locks the choice, and a later one never replaces it. A plain kind 1 is
     * replaced by any later valid cell. A pending capture always rates 4. The coin only swaps
     * which of "a step lands in the lane" and "leaves with a 6" is checked first and rates 3.
     */
    final boolean findMove(int fromCol, int fromRow1, int fromRow2, int fromRow3)
    {
        bestKind = -1;
        bestPile = -1;
        movePending = 0;
        boolean found = false;
        focusPile = 0;
        int coin = GameUtils.randomTwoWay(1);
        l1:
        for (int p = 0; p < 4; ++p)
        {
            // canPlace and tryMoveTo write the highlight, cardPile and the pending-action fields
            // even when they fail, so each probe overwrites the previous one.
            canPlaceHere = canPlace(fromCol, fromRow1, p);
            canMove = tryMoveTo(fromCol, fromRow1, p);
            if (canPlaceHere && canMove)
            {
                found = true;
                focusPile = cardPile;
                movePending = 1;
                if (coin == 1)
                {
                    if (bestKind == 4 || bestKind == 3 || bestKind == 2)
                    {
                        continue;
                    }
                    if (!pendingBlock)
                    {
                        for (int c = 0; c < fromCol; ++c)
                        {
                            if (runFlags[c] != 0)
                            {
                                bestKind = 3;
                                bestPile = p;
                                continue l1;
                            }
                        }
                        int cellType;
                        if (fromCol == 6 && ((cellType = cellData[fromRow1 * 36 + p * 9]) == 0 || cellType == 2))
                        {
                            bestKind = 2;
                            bestPile = p;
                            continue;
                        }
                        bestKind = 1;
                        bestPile = p;
                        continue;
                    }
                    bestKind = 4;
                    bestPile = p;
                }
                else
                {
                    if (bestKind == 4 || bestKind == 3 || bestKind == 2)
                    {
                        continue;
                    }
                    if (pendingBlock)
                    {
                        bestKind = 4;
                        bestPile = p;
                        continue;
                    }
                    int cellType;
                    if (fromCol == 6 && ((cellType = cellData[fromRow1 * 36 + p * 9]) == 0 || cellType == 2))
                    {
                        bestKind = 3;
                        bestPile = p;
                        continue;
                    }
                    for (int c = 0; c < fromCol; ++c)
                    {
                        if (runFlags[c] != 0)
                        {
                            bestKind = 2;
                            bestPile = p;
                            continue l1;
                        }
                    }
                    bestKind = 1;
                    bestPile = p;
                }
            }
        }
        if (bestPile != -1)
        {
            focusPile = bestPile;
            int p = bestPile;
            int topCalc = fromRow1 * 36 + p * 9;
            int kind = cellData[topCalc];
            int value = cellData[topCalc + 1];
            int rotation = cellData[topCalc + 2] * 3;
            if (kind == 0)
            {
                int layout = pileRowMap[pileCount - 1][fromRow1];
                cardColumnX = 1 + LayoutData.homeCoords[layout][rotation++];
                cardRowY = 75 + LayoutData.homeCoords[layout][rotation];
                cardPile = p;
            }
            if (kind == 1)
            {
                cardColumnX = 1 + LayoutData.trackCoords[value][rotation++];
                cardRowY = 75 + LayoutData.trackCoords[value][rotation];
                cardPile = p;
            }
            if (kind == 2)
            {
                int extra = cellData[topCalc + 3];
                int blockRotation = value * 3;
                cardColumnX = 1 + LayoutData.blockCoords[extra][blockRotation++];
                cardRowY = 75 + LayoutData.blockCoords[extra][blockRotation];
                cardPile = p;
            }
            highlightX = cardColumnX;
            highlightY = cardRowY;
            // The loop left pending-action fields, runFlags and the capture target from the last
            // cell probed. Probing the chosen cell again makes them match bestPile before
            // applyMove uses them.
            tryMoveTo(fromCol, fromRow1, focusPile);
        }
        return found;
    }

    /**
     * Checks cells 0 to 3 and stops at the first that can move, setting focusPile to it. Each
     * probe has the side effects of canPlace and tryMoveTo.
     */
    final boolean hasMove(int fromCol, int fromRow1, int fromRow2, int fromRow3)
    {
        movePending = 0;
        focusPile = 0;
        for (int p = 0; p < 4; ++p)
        {
            canPlaceHere = canPlace(fromCol, fromRow1, p);
            canMove = tryMoveTo(fromCol, fromRow1, p);
            if ((canPlaceHere && canMove ? 1 : 0) != 0)
            {
                focusPile = cardPile;
                movePending = 1;
                return true;
            }
        }
        return false;
    }

    /**
     * Steps through the four cells starting at startPile + delta and stops at the first that can
     * move, setting focusPile to it. The wrap handles only one step below zero, so delta must be
     * -1, 0 or 1. With delta 0 the same cell is tested each time. Startpile 3 with delta 1 tests
     * 0, 1, 2, 3. Startpile 0 with delta -1 tests 3, 2, 1, 0.
     */
    private boolean findMoveFrom(int fromCol, int fromRow, int startPile, int delta)
    {
        movePending = 0;
        int p;
        if ((p = startPile + delta) < 0)
        {
            p = 3;
        }
        else
        {
            p %= 4;
        }
        for (int i = 0; i < 4; i++)
        {
            canPlaceHere = canPlace(fromCol, fromRow, p);
            canMove = tryMoveTo(fromCol, fromRow, p);
            if ((canPlaceHere && canMove ? 1 : 0) != 0)
            {
                focusPile = cardPile;
                movePending = 1;
                return true;
            }
            if ((p += delta) < 0)
            {
                p = 3;
            }
            else
            {
                p %= 4;
            }
        }
        return false;
    }

    /**
     * True when the cell at row * 36 + pile * 9 may be chosen for fromCol. Type 1 always
     * qualifies, types 0 and 2 only when fromCol is 6, and type 3 never. On success the cell's
     * screen position goes into cardColumnX, cardRowY and the highlight.
     */
    private boolean canPlace(int fromCol, int row, int pile)
    {
        boolean found = false;
        int cellIndex = 0;
        int allowEmpty = 1;
        int allowFilled = 1;
        if (fromCol != 6)
        {
            allowEmpty = 0;
            allowFilled = 0;
        }
        cellIndex = 0;
        while (cellIndex < 4)
        {
            int idx = row * 36 + pile * 9;
            int type = cellData[idx];
            int value = cellData[idx + 1];
            // Coordinate tables hold three values per entry, so entry n starts at n * 3 and only
            // its first two are read. Rank 5 reads 15 and 16. The +1 and +75 offsets match
            // findMove and rebuildDrawOrder and must change together.
            int rotation = cellData[idx + 2] * 3;
            if (type == 0 && allowEmpty != 0)
            {
                int layout = pileRowMap[pileCount - 1][row];
                cardColumnX = 1 + LayoutData.homeCoords[layout][rotation++];
                cardRowY = 75 + LayoutData.homeCoords[layout][rotation];
                cardPile = pile;
                found = true;
                break;
            }
            if (type == 1)
            {
                cardColumnX = 1 + LayoutData.trackCoords[value][rotation++];
                cardRowY = 75 + LayoutData.trackCoords[value][rotation];
                cardPile = pile;
                found = true;
                break;
            }
            if (type == 2 && allowFilled != 0)
            {
                int extra = cellData[idx + 3];
                rotation = value * 3;
                cardColumnX = 1 + LayoutData.blockCoords[extra][rotation++];
                cardRowY = 75 + LayoutData.blockCoords[extra][rotation];
                cardPile = pile;
                found = true;
                break;
            }
            ++cellIndex;
        }
        if (found)
        {
            highlightX = cardColumnX;
            highlightY = cardRowY;
        }
        return found;
    }

    /**
     * Checks one cell against fromCol steps and records the pending action. Type 0 and type 2
     * cells move only when fromCol is 6, and type 3 never moves. For type 1 with rank 10 and
     * fromCol 4 this gives lastPile 11, lastRow 4, lastValue 14 and selectValue 11.
     */
    private boolean tryMoveTo(int fromCol, int fromRow1, int fromRow2)
    {
        boolean success = false;

        int idx = fromRow1 * 36 + fromRow2 * 9;
        int type = cellData[idx];
        int value = cellData[idx + 1];
        int len = cellData[idx + 2];
        switch (type)
        {
            case 0:
                if (fromCol != 6)
                {
                    success = false;
                    break;
                }
                if (layoutRun(1, 0, value) != -1)
                {
                    setPendingAction(1);
                    lastPile = 1;
                    lastRow = 1;
                    lastValue = 1;
                    moveCard = value;
                    success = true;
                    break;
                }
                // A failed probe clears the pending action left by an earlier one.
                resetAnim();
                success = false;
                break;

            case 1:
                int layout;
                if ((layout = layoutRun(fromCol, len, value)) != -1)
                {
                    lastPile = len + 1;
                    lastRow = layout;
                    lastValue = layout + len;
                    moveCard = value;
                    setPendingAction(lastPile);
                    success = true;
                    break;
                }
                resetAnim();
                success = false;
                break;

            case 2:
                if (fromCol != 6)
                {
                    success = false;
                    break;
                }
                // Type 2 replaces the action with selectMode 2, aimed at a homeCoords point, and
                // clears pendingBlock. A sound plays on every such probe, including those made by
                // hasMove and findMoveFrom.
                resetAnim();
                moveCard = value;
                int rot = fromRow2 * 3;
                int mx = LayoutData.homeCoords[value][rot++];
                int my = LayoutData.homeCoords[value][rot];
                int pausePtr = mx;
                selectMode = 2;
                targetPile = 0;
                moveX = pausePtr;
                moveY = my;
                pendingBlock = false;
                SoundManager.playSound(5, 1);
                success = true;
                break;

            default:
                success = false;
                break;
        }
        return success;
    }

    /**
     * Checks whether a piece of suit val at rank fromRow can advance fromCol steps. Returns
     * fromCol on success or -1 when blocked. Ranks 0 to 51 lie on a shared ring of 52 squares,
     * shifted by the suit's offset. Ranks 52 to 57 lie in the suit's own lane in slotGrid. Every
     * call rewrites runPrefix, runFlags, lastRank and pendingBlock, and a capture target goes into
     * chosenSuit, hitSuit and hitRank.
     */
    private int layoutRun(int fromCol, int fromRow, int val)
    {
        pendingBlock = false;
        // Rank 57 is the last lane slot. From rank 55, 2 steps reaches 57 and passes, while 3
        // steps gives 58 and fails.
        if (fromRow + fromCol > 57)
        {
            return -1;
        }
        for (int j = 0; j < 7; ++j)
        {
            runPrefix[j] = -1;
            runFlags[j] = 0;
        }
        lastRank = fromRow;
        int pos = fromRow + 1;
        int offset = suitOffsets[val];
        for (int k = 0; k < fromCol; ++k)
        {
            int position;
            // wrapped stays 0 while pos is below 52, so the step is still on the ring. For suit 2
            // (offset 26), pos 30 gives position 56, 56 / 78 = 0, ring square 4. Pos 53 gives 79 /
            // 78 = 1, lane slot 53.
            int wrapped = (position = pos + offset) / (offset + 52);
            int cardIdx = position % 52;
            if (wrapped == 0)
            {
                runPrefix[k] = suitCardMap[cardIdx];
                runFlags[k] = 0;
            }
            else
            {
                runPrefix[k] = slotGrid[val][position - offset];
                runFlags[k] = 1;
            }
            ++pos;
        }
        // Two occupied squares in a row anywhere on the path block the move.
        if (fromCol >= 2)
        {
            for (int k = 0; k < fromCol - 1; ++k)
            {
                if (runPrefix[k] != -1 && runPrefix[k + 1] != -1)
                {
                    return -1;
                }
            }
        }
        if (fromCol > 0)
        {
            if (runPrefix[fromCol - 1] == -1)
            {
                return fromCol;
            }
            // A move may not land on a piece of the same suit.
            if (runPrefix[fromCol - 1] == val)
            {
                return -1;
            }
            pendingBlock = true;
            chosenSuit = val;
            hitSuit = runPrefix[fromCol - 1];
            // Turns the landing square back into the hit suit's own rank so resolveCapture can
            // find that cell by rank. Java's % keeps the sign, hence the correction. Suit 0
            // landing on square 6 with a suit 2 piece gives 6 - 26 = -20, -20 % 52 = -20, and
            // adding 52 gives 32. Check: 32 + 26 = 58, and 58 % 52 = 6.
            hitRank = fromRow + fromCol + suitOffsets[chosenSuit] - suitOffsets[hitSuit];
            hitRank %= 52;
            if (hitRank < 0)
            {
                hitRank += 52;
            }
            return fromCol;
        }
        return fromCol;
    }

    final void clearSlots()
    {
        for (int i = 0; i < 4; i++)
        {
            for (int j = 0; j < 58; j++)
            {
                // -1 marks an empty slot; layoutRun treats anything else as occupied.
                slotGrid[i][j] = -1;
            }
        }
    }

    final void clearSuitMap()
    {
        for (int idx = 0; idx < 52; idx++)
        {
            suitCardMap[idx] = -1;
        }
    }

    final void rebuildMaps()
    {
        clearSuitMap();
        clearSlots();
        int idx = 0;
        for (int i = 0; i < pileCount; i++)
        {
            for (int j = 0; j < 4; j++)
            {
                int type = cellData[idx];
                int value = cellData[idx + 1];
                int rank = cellData[idx + 2];
                if (type == 1)
                {
                    int suit;
                    int suitOffset = suitOffsets[suit = value];
                    int position;
                    // This is the same ring-or-lane mapping as in layoutRun, and the two must stay
                    // identical or move checks read wrong occupancy. Only type 1 cells occupy
                    // squares.
                    int wrapped = (position = rank + suitOffset) / (suitOffset + 52);
                    int cardPos = position % 52;
                    if (wrapped == 0)
                    {
                        suitCardMap[cardPos] = suit;
                    }
                    else
                    {
                        // runIndex equals the rank itself, so lanes are filled only at 52 to 57.
                        int runIndex = position - suitOffset;
                        slotGrid[suit][runIndex] = suit;
                    }
                }
                idx += 9;
            }
        }
        GameState self;
        int cnt;
        // Sums the ranks of type 1 and type 3 cells per pile; paint scales each pile's meter from
        // it.
        idx = (self = this).pileCount;
        cnt = 0;
        for (int i = 0; i < idx; i++)
        {
            self.pileCounts[i] = 0;
            for (int j = 0; j < 4; j++)
            {
                int type = self.cellData[cnt];
                int len = self.cellData[cnt + 2];
                if (type == 1 || type == 3)
                {
                    self.pileCounts[i] += len;
                }
                cnt += 9;
            }
        }
    }

    /**
     * Turns the first cell in any pile whose suit and rank equal hitSuit and hitRank into type 2.
     * The capturing suit goes in field 3 and the rank is zeroed. Runs only while pendingBlock is
     * set.
     */
    final void resolveCapture()
    {
        if (pendingBlock)
        {
            int idx = 0;
            for (int i = 0; i < pileCount; i++)
            {
                for (int j = 0; j < 4; j++)
                {
                    int suit = cellData[idx + 1];
                    int rank = cellData[idx + 2];
                    if (suit == hitSuit && rank == hitRank)
                    {
                        cellData[idx] = 2;
                        cellData[idx + 3] = chosenSuit;
                        cellData[idx + 2] = 0;
                        pendingBlock = false;
                        SoundManager.playSound(4, 1);
                        return;
                    }
                    idx += 9;
                }
            }
        }
    }

    /**
     * A pending capture first earns the mover 3 points. Type 0 enters at rank 1. Type 1 copies its
     * rank and fromCol into fields 4 and 5, clears 6 to 8, and leaves field 2 alone. Type 2
     * returns to type 0 with its slot as rank. Occupancy and draw order are then rebuilt from
     * cellData.
     */
    private void applyMove(int fromCol, int fromRow, int slot)
    {
        if (pendingBlock)
        {
            addScore(cursorPile, 3, 0);
        }
        int idx = fromRow * 36 + slot * 9;
        int type = cellData[idx];
        int count = cellData[idx + 2];
        switch (type)
        {
            case 0:
                cellData[idx] = 1;
                cellData[idx + 2] = 1;
                resolveCapture();
                addScore(cursorPile, 1, 1);
                needsDrop = true;
                break;

            case 1:
                cellData[idx + 4] = count;
                cellData[idx + 5] = fromCol;
                cellData[idx + 6] = 0;
                cellData[idx + 7] = 0;
                cellData[idx + 8] = 0;
                needsDrop = false;
                hasGap = false;
                addScore(cursorPile, 1, sourcePile);
                break;

            case 2:
                cellData[idx] = 0;
                cellData[idx + 2] = slot;
                needsDrop = true;
                SoundManager.playSound(5, 1);
                break;
        }
        rebuildMaps();
        rebuildDrawOrder();
    }

    /**
     * Board regions and positions come from row pileCount - 1 of boardLayouts, 14 values. The
     * shadow region is drawn only for fewer than four piles.
     */
    final void paint(Graphics g)
    {
        int set = pileCount - 1;
        int boardSrcX = LayoutData.boardLayouts[set][0];
        int boardSrcY = LayoutData.boardLayouts[set][1];
        int boardW = LayoutData.boardLayouts[set][2];
        int boardH = LayoutData.boardLayouts[set][3];
        int shadowSrcX = LayoutData.boardLayouts[set][4];
        int shadowSrcY = LayoutData.boardLayouts[set][5];
        int shadowW = LayoutData.boardLayouts[set][6];
        int shadowH = LayoutData.boardLayouts[set][7];
        int shadowDestX = LayoutData.boardLayouts[set][8];
        int shadowDestY = LayoutData.boardLayouts[set][9];
        int foundDestX = LayoutData.boardLayouts[set][10];
        int foundDestY = LayoutData.boardLayouts[set][11];
        int timerDestX = LayoutData.boardLayouts[set][12];
        int timerDestY = LayoutData.boardLayouts[set][13];
        boolean drawShadow = pileCount < 4;
        GameUtils.drawImageRegion(g, boardImage, 0, 0, boardSrcX, boardSrcY, boardW, boardH);
        if (drawShadow)
        {
            GameUtils.drawImageRegion(g, boardImage, shadowDestX, shadowDestY, shadowSrcX, shadowSrcY, shadowW, shadowH);
        }
        GameUtils.drawImage(g, foundationImage, foundDestX, foundDestY);
        int coordIdx = 0;
        for (int p = 0; p < pileCount; ++p)
        {
            int px = 0 + LayoutData.meterCoords[coordIdx++];
            int py = 0 + LayoutData.meterCoords[coordIdx++];
            int idx = pileRowMap[pileCount - 1][p];
            int value = pileCounts[p];
            // Multiplying before dividing keeps integer precision. frameWidth 40 and a count of 57
            // give 2280 / 228 = 10 pixels.
            int fillWidth = scoreSprite.frameWidth * value / 228;
            scoreSprite.drawFrameWidth(g, idx, px + 0, py + 0, fillWidth);
        }
        if (animStep != 0)
        {
            messageSprite.drawFrame(g, animTarget, timerDestX, timerDestY, 0);
        }
    }

    /**
     * Each cell's key is its screen y, so cells draw top to bottom. Type 2 keys are 3 lower, so
     * they draw before cells at the same y. Types 1 and 3 both read trackCoords. cardTotal ends at
     * pileCount * 4 and must fit the 16 slots.
     */
    final void rebuildDrawOrder()
    {
        cardTotal = 0;
        int idx = 0;
        int sortCnt = 0;
        for (int p = 0; p < pileCount; ++p)
        {
            for (int slot = 0; slot < 4; ++slot)
            {
                int rs = cellData[idx + 1];
                int ty = cellData[idx];
                int stackRank = cellData[idx + 2];
                int countVal = cellData[idx + 3];
                int rsBase = stackRank * 3;
                if (ty == 0)
                {
                    int c = LayoutData.homeCoords[rs][++rsBase];
                    int key = 75 + c;
                    sortedKeys[sortCnt] = key;
                    sortedIndex[sortCnt++] = idx;
                    cardTotal++;
                }
                else if (ty == 2)
                {
                    int blockBase = cellData[idx + 1] * 3;
                    int c = LayoutData.blockCoords[countVal][++blockBase];
                    int key = 75 + c - 3;
                    sortedKeys[sortCnt] = key;
                    sortedIndex[sortCnt++] = idx;
                    cardTotal++;
                }
                else
                {
                    rsBase++;
                    int c = LayoutData.trackCoords[rs][rsBase];
                    int key = 75 + c;
                    sortedKeys[sortCnt] = key;
                    sortedIndex[sortCnt++] = idx;
                    cardTotal++;
                }
                idx += 9;
            }
        }
        sortRange(0, cardTotal - 1);
    }

    /**
     * Quicksort on sortedKeys that moves sortedIndex in step. It recurses on the left part and
     * loops on the right. It needs a <= b, since an empty range would read sortedKeys[-1]. Equal
     * keys may change order.
     */
    private void sortRange(int a, int b)
    {
        int i;
        int j;
        int pivot;

        do
        {
            i = a;
            j = b;
            pivot = sortedKeys[(a + b) >> 1];

            do
            {
                while (sortedKeys[i] < pivot)
                    i++;
                while (sortedKeys[j] > pivot)
                    j--;
                if (i <= j)
                {
                    int swap;
                    swap = sortedKeys[i];
                    sortedKeys[i] = sortedKeys[j];
                    sortedKeys[j] = swap;

                    swap = sortedIndex[i];
                    sortedIndex[i] = sortedIndex[j];
                    sortedIndex[j] = swap;

                    i++;
                    j--;
                }
            }
            while (i <= j);

            if (a < j)
            {
                sortRange(a, j);
            }
            a = i;
        }
        while (i < b);
    }

    /**
     * Returns a + (b - a) * t / 256 for t in 0 to 256, rounding toward negative infinity. a 0, b
     * 100, t 64 gives 25. Terms reach a * 65536, so inputs must stay within 32767 either way.
     */
    private static int blendColor(int a, int b, int t)
    {
        int binv = 256 - t;
        int x = (a << 8) * binv;
        int x2 = (b << 8) * t;
        return (x + x2) >> 16;
    }

    /**
     * Fills pointGrid with four x, y pairs at t = 0, 64, 128 and 192 toward the second point,
     * which is itself not stored. From x 0 to 100 the values are 0, 25, 50, 75.
     */
    final void setCorners(int x1, int y1, int x2, int y2)
    {
        for (int i = 0, q = 0; i < 4; i++)
        {
            pointGrid[q++] = blendColor(x1, x2, i << 6); // *64
            pointGrid[q++] = blendColor(y1, y2, i << 6);
        }
    }

    /**
     * Adds points for an event type and caps the pile at 999; unknown types add nothing. Type 1
     * scores the last layoutRun, so it must follow the probe of the moved cell. It adds 10 when
     * the steps pass from ring into lane, 10 when six steps are in the lane, and 10 when the move
     * started at rank 51 with fewer than six. Flags 0, 0, 1, 1 over 4 steps give 10.
     */
    final void addScore(int pile, int type, int count)
    {
        int points = 0;
        switch (type)
        {
            case 1:
                int runCount = 0;
                for (int k = 0; k < count; ++k)
                {
                    if (runFlags[k] == 1)
                    {
                        runCount++;
                    }
                }
                points = 0;
                if (runCount != count && runCount != 0)
                {
                    points += 10;
                }
                if (runCount == 6)
                {
                    points += 10;
                }
                if (lastRank == 51 && runCount != 6)
                {
                    points += 10;
                }
                break;

            case 3:
                points = 3;
                break;

            case 20:
                points = 20;
                break;

            case 200:
                points = 200;
                break;
        }

        int total = pileScores[pile] + points;
        if (total > 999)
        {
            total = 999;
        }
        pileScores[pile] = total;
    }

    /**
     * Adds 52 per finished cell and the rank of each type 1 cell below rank 52, capped at 999.
     * Stored 120 with ranks 10 and 30 and one finished cell gives 212.
     */
    final int totalScore(int pile)
    {
        int score = pileScores[pile];
        int bonus = 0;
        int baseOffset = pile * 36;
        for (int i = 0; i < 4; ++i)
        {
            int state;
            if ((state = cellData[baseOffset]) == 1)
            {
                int len = cellData[baseOffset + 2];
                if (len < 52)
                {
                    bonus += len;
                }
            }
            if (state == 3)
            {
                bonus += 52;
            }
            baseOffset += 9;
        }

        if ((score += bonus) > 999)
        {
            score = 999;
        }
        return score;
    }
}
