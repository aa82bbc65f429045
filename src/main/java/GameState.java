import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One dada game's state: images, sprites, per-player scores and the horses of up to four players.
 * Covers slot save and load, the frame update, move search and painting.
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
     * -1 while the game runs; set to the winning colour once a player's four horses finish.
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
     * 0 marks a human player driven by keys; computer players (1) act on the waitCount countdown.
     */
    int[] pileStatus;
    int[] pileRank;
    boolean[] pileOpen;
    int[] pileCounts;
    /**
     * One sort key and cellData offset per horse, at most 4 players times 4 horses.
     */
    int[] sortedKeys;
    int[] sortedIndex;
    /**
     * Ring occupancy: the colour on each of the 52 ring squares, or -1 when empty. 53 entries are
     * saved and loaded.
     */
    int[] suitCardMap;
    /**
     * Lane occupancy per colour, indexed by square 0 to 57, -1 when empty.
     */
    int[][] slotGrid;
    int[][] slotValues;
    boolean[][] slotFlags;
    int[] pointGrid;
    /**
     * Horses, 9 ints each, 4 horses per player, so a horse sits at player * 36 + horse * 9
     * (player 2, horse 3 is 99). Field 0 is the kind, 1 the colour, 2 the square, 3 the capturing
     * colour for kind 2, and 4 to 8 (hop square, steps left, sub-step, delay, path step) are
     * written by applyMove. Kind 0 is at home and leaves only on a 6, kind 1 is on the track, kind
     * 2 is captured (what resolveCapture produces), and kind 3 is finished and counts to a win.
     */
    int[] cellData;
    /**
     * Occupant and lane flag for each step of the last layoutRun, up to 7 steps.
     */
    int[] runPrefix;
    int[] runFlags;
    /**
     * Row pileCount - 1 maps each player to a colour. With two players, player 1 plays colour 2.
     * The -1 entries are not read while the player index stays below pileCount.
     */
    final int[][] pileRowMap = new int[][] {
        { 0, -1, -1, -1 }, { 0, 2, -1, -1 }, { 0, 1, 2, -1 }, { 0, 1, 2, 3 }
    };
    private int[] suitOffsets;

    GameState()
    {
        // Adding a colour's offset turns its square into a ring square. Each colour's square 0
        // sits 13 ring squares after the previous colour's.
        suitOffsets = new int[] { 0, 13, 26, 39 };
    }

    /**
     * Restores a saved board from the selected slot. Nothing changes when the slot is empty.
     */
    public final void load()
    {
        byte[] saveData = PreferenceStore.readSlot(GameScreen.gameSelect);
        if (saveData != null)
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
                int horseBase = 0;
                // The horse count read depends on pileCount, so pileCount must be set and every
                // array allocated before load runs. A slot saved with another pileCount is
                // misread.
                for (i = 0; i < pileCount; ++i)
                {
                    for (int k = 0; k < 4; ++k)
                    {
                        cellData[horseBase] = dataInStream.readShort();
                        cellData[horseBase + 1] = dataInStream.readShort();
                        cellData[horseBase + 2] = dataInStream.readShort();
                        cellData[horseBase + 3] = dataInStream.readShort();
                        cellData[horseBase + 4] = dataInStream.readShort();
                        cellData[horseBase + 5] = dataInStream.readShort();
                        cellData[horseBase + 6] = dataInStream.readShort();
                        cellData[horseBase + 7] = dataInStream.readShort();
                        cellData[horseBase + 8] = dataInStream.readShort();
                        horseBase += 9;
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
        // The span since startTime is added to elapsedTime before it is written.
        elapsedTime += GameUtils.getAmsterdamMinutes() - startTime;
        try
        {
            ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
            DataOutputStream dataOutStream = new DataOutputStream(byteOutStream);
            dataOutStream.writeLong(elapsedTime);
            dataOutStream.writeShort(cursorPile);
            dataOutStream.writeShort(cursorRow);
            dataOutStream.writeShort(turnState);
            dataOutStream.writeShort(cursorCol);
            dataOutStream.writeShort(gameIndex);
            dataOutStream.writeShort(cardTotal);
            dataOutStream.writeShort(moveCount);
            dataOutStream.writeShort(baseX);
            dataOutStream.writeShort(baseY);
            dataOutStream.writeShort(cardY);
            dataOutStream.writeShort(stockHeight);
            dataOutStream.writeShort(cardOffset);
            dataOutStream.writeShort(waitTicks);
            dataOutStream.writeShort(hintCount);
            dataOutStream.writeShort(hintX);
            dataOutStream.writeShort(hintY);
            dataOutStream.writeShort(stockIndex);
            dataOutStream.writeShort(wasteIndex);
            dataOutStream.writeShort(pileOffsetX);
            dataOutStream.writeShort(sourcePile);
            dataOutStream.writeShort(sourceRow);
            dataOutStream.writeShort(animStep);
            dataOutStream.writeShort(animTarget);
            dataOutStream.writeShort(selectMode);
            dataOutStream.writeShort(selectValue);
            dataOutStream.writeShort(targetPile);
            dataOutStream.writeShort(targetRow);
            dataOutStream.writeShort(lastPile);
            dataOutStream.writeShort(lastRow);
            dataOutStream.writeShort(lastValue);
            dataOutStream.writeShort(moveCard);
            dataOutStream.writeShort(moveX);
            dataOutStream.writeShort(moveY);
            dataOutStream.writeShort(movePending);
            dataOutStream.writeShort(highlightX);
            dataOutStream.writeShort(highlightY);
            dataOutStream.writeShort(focusPile);
            dataOutStream.writeShort(focusRow);
            dataOutStream.writeShort(focusCol);
            dataOutStream.writeShort(focusIndex);
            dataOutStream.writeShort(cardColumnX);
            dataOutStream.writeShort(cardRowY);
            dataOutStream.writeShort(cardPile);
            dataOutStream.writeShort(chosenSuit);
            dataOutStream.writeShort(hitSuit);
            dataOutStream.writeShort(hitRank);
            dataOutStream.writeShort(bestKind);
            dataOutStream.writeShort(bestPile);
            dataOutStream.writeShort(waitCount);
            dataOutStream.writeShort(lastRank);
            dataOutStream.writeBoolean(canMove);
            dataOutStream.writeBoolean(canPlaceHere);
            dataOutStream.writeBoolean(canStack);
            dataOutStream.writeBoolean(hasGap);
            dataOutStream.writeBoolean(pendingBlock);
            dataOutStream.writeBoolean(lockedFlag);
            dataOutStream.writeBoolean(needsDrop);
            int i;
            for (i = 0; i < 4; ++i)
            {
                dataOutStream.writeInt(pileScores[i]);
                dataOutStream.writeShort(pileStatus[i]);
                dataOutStream.writeShort(pileRank[i]);
            }
            for (i = 0; i < 4; ++i)
            {
                dataOutStream.writeBoolean(pileOpen[i]);
                dataOutStream.writeShort(pileCounts[i]);
            }
            for (i = 0; i < 16; ++i)
            {
                dataOutStream.writeShort(sortedKeys[i]);
                dataOutStream.writeShort(sortedIndex[i]);
            }
            for (i = 0; i < 53; ++i)
            {
                dataOutStream.writeShort(suitCardMap[i]);
            }
            for (i = 0; i < 4; ++i)
            {
                for (int j = 0; j < 58; ++j)
                {
                    dataOutStream.writeShort(slotGrid[i][j]);
                }
            }
            for (i = 0; i < 4; ++i)
            {
                for (int j = 0; j < 4; ++j)
                {
                    dataOutStream.writeShort(slotValues[i][j]);
                    dataOutStream.writeBoolean(slotFlags[i][j]);
                }
            }
            for (i = 0; i < 8; ++i)
            {
                dataOutStream.writeShort(pointGrid[i]);
            }
            for (i = 0; i < 7; ++i)
            {
                dataOutStream.writeShort(runPrefix[i]);
                dataOutStream.writeShort(runFlags[i]);
            }
            int horseBase = 0;
            for (i = 0; i < pileCount; ++i)
            {
                for (int k = 0; k < 4; ++k)
                {
                    dataOutStream.writeShort(cellData[horseBase]);
                    dataOutStream.writeShort(cellData[horseBase + 1]);
                    dataOutStream.writeShort(cellData[horseBase + 2]);
                    dataOutStream.writeShort(cellData[horseBase + 3]);
                    dataOutStream.writeShort(cellData[horseBase + 4]);
                    dataOutStream.writeShort(cellData[horseBase + 5]);
                    dataOutStream.writeShort(cellData[horseBase + 6]);
                    dataOutStream.writeShort(cellData[horseBase + 7]);
                    dataOutStream.writeShort(cellData[horseBase + 8]);
                    horseBase += 9;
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
        dragSprite = null;
        tableSprite = null;
        handSprite = null;
        cardSprite = null;
        backImage = null;
        faceImage = null;
        handImage = null;
        selectImage = null;
        cursorImage = null;
        pileSpriteA = null;
        pileSpriteB = null;
        pileSpriteD = null;
        messageSprite = null;
        selectSprite = null;
        cellData = null;
        suitCardMap = null;
        slotGrid = null;
        slotFlags = null;
        pileOpen = null;
        pileCounts = null;
        sortedKeys = null;
        sortedIndex = null;
        pileStatus = null;
        pileRank = null;
        slotValues = null;
        pointGrid = null;
        boardImage = null;
        foundationImage = null;
        scoreSprite = null;
        tileImage = null;
        timerSprite = null;
        buttonSprite = null;
        runPrefix = null;
        runFlags = null;
        GameScreen.resetOverlay();
    }

    /**
     * Runs one frame. Returns STATE_MAINMENU when leaving to the menu after a won game, otherwise
     * -1. Nothing happens while phase is 1.
     */
    public final int update()
    {
        int player;
        if (phase != 1)
        {
            // Once the game is won, key -5 returns to the menu.
            if (gameIndex != -1 && GameScreen.pressedKey == -5)
            {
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
            moveValid = false;
            autoMove = false;
            player = cursorPile;
            if (gameIndex != -1)
            {
                GameScreen.resetOverlay();
            }
            else
            {
                showHint(player);
                if (pileStatus[player] == 0)
                {
                    int pickedBefore = focusPile;
                    int cupScreenX;
                    int cupScreenY;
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
                                cupScreenX = GameScreen.offsetX + baseX;
                                cupScreenY = GameScreen.offsetY + getPileBaseY();
                                // A tap at pointerX, pointerY within 48 of the cup counts as
                                // key -5.
                                if (GameUtils.approximateHypot(cupScreenX - GameScreen.pointerX, cupScreenY - GameScreen.pointerY) <= 48)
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
                            int die = sourcePile;
                            int startHorse = focusPile;
                            int horse = startHorse + 1;
                            // Starting from focusPile 3, the scan begins at horse 0.
                            horse = horse < 0 ? 3 : horse % 4;
                            boolean found = false;
                            // look for another horse, besides the picked one, that could be moved
                            for (int tries = 0; tries < 4; ++tries)
                            {
                                boolean pickable = false;
                                int allowHome = 1;
                                int allowCaptured = 1;
                                if (die != 6)
                                {
                                    allowHome = 0;
                                    allowCaptured = 0;
                                }
                                for (int k = 0; k < 4; ++k)
                                {
                                    int horseKind;
                                    // Each pass tests the same horse of the player.
                                    if ((horseKind = cellData[player * 36 + horse * 9]) == 0 && allowHome != 0)
                                    {
                                        pickable = true;
                                        break;
                                    }
                                    if (horseKind == 1)
                                    {
                                        pickable = true;
                                        break;
                                    }
                                    if (horseKind == 2 && allowCaptured != 0)
                                    {
                                        pickable = true;
                                        break;
                                    }
                                }
                                canPlaceHere = pickable;
                                int horseBase = player * 36 + horse * 9;
                                int kind = cellData[horseBase];
                                int colour = cellData[horseBase + 1];
                                int square = cellData[horseBase + 2];
                                boolean movable;
                                switch (kind)
                                {
                                    case 0:
                                        movable = die == 6 && layoutRun(1, 0, colour) != -1;
                                        break;

                                    case 1:
                                        movable = layoutRun(die, square, colour) != -1;
                                        break;

                                    case 2:
                                        movable = die == 6;
                                        break;

                                    default:
                                        movable = false;
                                        break;
                                }
                                canMove = movable;
                                if (canPlaceHere && canMove && startHorse != horse)
                                {
                                    found = true;
                                    break;
                                }
                                ++horse;
                                horse = horse < 0 ? 3 : horse % 4;
                            }

                            if (found)
                            {
                                moveValid = true;
                                autoMove = true;
                            }
                            // Re-probing the picked horse makes the move mark and the preview
                            // reflect it rather than the last horse scanned.
                            findMoveFrom(die, player, startHorse, 0);
                            if (GameScreen.pressedKey == -3)
                            {
                                // Keys -3 and -4 pick the previous or next horse that can move,
                                // and canStack records whether one was found.
                                canStack = findMoveFrom(sourcePile, cursorPile, focusPile, -1);
                                if (pickedBefore != focusPile)
                                {
                                    needsRedraw = true;
                                }
                            }
                            else if (GameScreen.pressedKey == -4)
                            {
                                canStack = findMoveFrom(sourcePile, cursorPile, focusPile, 1);
                                if (pickedBefore != focusPile)
                                {
                                    needsRedraw = true;
                                }
                            }
                            if (GameScreen.pressedKey != -5)
                            {
                                break;
                            }
                            // Without a movable horse, needsDrop is set and no move is applied.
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
                                // Computer players count waitCount down once per frame before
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
                // a player whose four horses are all finished wins the game
                int horseBase = 0;
                for (int p = 0; p < pileCount; ++p)
                {
                    int colour = -1;
                    int finished = 0;
                    for (int m = 0; m < 4; ++m)
                    {
                        // colour ends as the player's last horse's colour and becomes gameIndex.
                        colour = cellData[horseBase + 1];
                        if (cellData[horseBase] == 3)
                        {
                            ++finished;
                        }
                        horseBase += 9;
                    }
                    if (finished == 4)
                    {
                        gameIndex = colour;
                        GameUtils.getAmsterdamMinutes();
                        addScore(p, 200, 0);
                        // There is one score entry per human plus computers. totalScore reads
                        // pileScores[e], so the count must stay within four.
                        int entryCount = GameScreen.humanCount[GameScreen.gameSelect] + GameScreen.computerCount[GameScreen.gameSelect];
                        int[] scores = new int[entryCount];
                        String[] names = new String[entryCount];
                        for (int e = 0; e < entryCount; ++e)
                        {
                            scores[e] = totalScore(e);
                            if (e < GameScreen.humanCount[GameScreen.gameSelect])
                            {
                                names[e] = GameScreen.fontBank.decodeIndices(GameScreen.playerNames[GameScreen.gameSelect][e]);
                            }
                            else
                            {
                                int computer = e - GameScreen.humanCount[GameScreen.gameSelect];
                                names[e] = GameScreen.textFont.decodeById(computer + 63);
                            }
                        }
                        GameScreen.insertScores(GameScreen.gameSelect, scores, names);
                        SoundManager.playSound(2, 1);
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Acts only when needsRedraw is set, and clears it so each request shows one overlay. For
     * computer players the id is 59 plus the player's index past humanCount, so humanCount 2 and
     * cursorPile 3 show 60.
     */
    final void showHint(int player)
    {
        if (!needsRedraw)
        {
            return;
        }
        needsRedraw = false;
        if (pileStatus[player] == 0)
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
                int horseBase = player * 36 + focusPile * 9;
                int kind;
                if ((kind = cellData[horseBase]) == 0)
                {
                    GameScreen.showOverlay(79, 0, 5);
                }
                else if (kind == 1)
                {
                    GameScreen.showOverlay(80, 0, 5);
                }
                else if (kind == 2)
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
        GameScreen.showOverlay(cursorPile - GameScreen.humanCount[GameScreen.gameSelect] + 59, 0, 5);
    }

    /**
     * Does nothing once the game is won. Every second call moves to the next player, wrapping after
     * pileCount - 1, and sets turnState 2. With three players, cursorPile 2 goes to 0.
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

    private void setPendingAction(int firstSquare)
    {
        selectMode = 1;
        selectValue = firstSquare;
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
     * Picks the horse a computer moves and leaves its position in the move mark. A candidate
     * rated 2, 3 or 4 locks the choice, and a later one never replaces it. A plain rating 1 is
     * replaced by any later movable horse. A pending capture always rates 4. The coin only swaps
     * which of "a step lands in the lane" and "leaves with a 6" is checked first and rates 3.
     */
    final boolean findMove(int die, int player, int unused1, int unused2)
    {
        bestKind = -1;
        bestPile = -1;
        movePending = 0;
        boolean found = false;
        focusPile = 0;
        int coin = GameUtils.randomTwoWay(1);
        horses:
        for (int horse = 0; horse < 4; ++horse)
        {
            // canPlace and tryMoveTo write the move mark, cardPile and the preview fields even
            // when they fail, so each probe overwrites the previous one.
            canPlaceHere = canPlace(die, player, horse);
            canMove = tryMoveTo(die, player, horse);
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
                        for (int c = 0; c < die; ++c)
                        {
                            if (runFlags[c] != 0)
                            {
                                bestKind = 3;
                                bestPile = horse;
                                continue horses;
                            }
                        }
                        int kind;
                        if (die == 6 && ((kind = cellData[player * 36 + horse * 9]) == 0 || kind == 2))
                        {
                            bestKind = 2;
                            bestPile = horse;
                            continue;
                        }
                        bestKind = 1;
                        bestPile = horse;
                        continue;
                    }
                    bestKind = 4;
                    bestPile = horse;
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
                        bestPile = horse;
                        continue;
                    }
                    int kind;
                    if (die == 6 && ((kind = cellData[player * 36 + horse * 9]) == 0 || kind == 2))
                    {
                        bestKind = 3;
                        bestPile = horse;
                        continue;
                    }
                    for (int c = 0; c < die; ++c)
                    {
                        if (runFlags[c] != 0)
                        {
                            bestKind = 2;
                            bestPile = horse;
                            continue horses;
                        }
                    }
                    bestKind = 1;
                    bestPile = horse;
                }
            }
        }
        if (bestPile != -1)
        {
            focusPile = bestPile;
            int horseBase = player * 36 + bestPile * 9;
            int kind = cellData[horseBase];
            int colour = cellData[horseBase + 1];
            int coordIndex = cellData[horseBase + 2] * 3;
            if (kind == 0)
            {
                int playerColour = pileRowMap[pileCount - 1][player];
                cardColumnX = 1 + LayoutData.homeCoords[playerColour][coordIndex++];
                cardRowY = 75 + LayoutData.homeCoords[playerColour][coordIndex];
                cardPile = bestPile;
            }
            if (kind == 1)
            {
                cardColumnX = 1 + LayoutData.trackCoords[colour][coordIndex++];
                cardRowY = 75 + LayoutData.trackCoords[colour][coordIndex];
                cardPile = bestPile;
            }
            if (kind == 2)
            {
                int capturer = cellData[horseBase + 3];
                int captureCoordIndex = colour * 3;
                cardColumnX = 1 + LayoutData.capturedCoords[capturer][captureCoordIndex++];
                cardRowY = 75 + LayoutData.capturedCoords[capturer][captureCoordIndex];
                cardPile = bestPile;
            }
            highlightX = cardColumnX;
            highlightY = cardRowY;
            // The loop left the preview fields, runFlags and the capture target from the last
            // horse probed. Probing the chosen horse again makes them match bestPile before
            // applyMove uses them.
            tryMoveTo(die, player, focusPile);
        }
        return found;
    }

    /**
     * Checks horses 0 to 3 and stops at the first that can move, setting focusPile to it. Each
     * probe has the side effects of canPlace and tryMoveTo.
     */
    final boolean hasMove(int die, int player, int unused1, int unused2)
    {
        movePending = 0;
        focusPile = 0;
        for (int horse = 0; horse < 4; ++horse)
        {
            canPlaceHere = canPlace(die, player, horse);
            canMove = tryMoveTo(die, player, horse);
            if (canPlaceHere && canMove)
            {
                focusPile = cardPile;
                movePending = 1;
                return true;
            }
        }
        return false;
    }

    /**
     * Steps through the four horses starting at startHorse + delta and stops at the first that can
     * move, setting focusPile to it. The wrap handles only one step below zero, so delta must be
     * -1, 0 or 1. With delta 0 the same horse is tested each time. startHorse 3 with delta 1 tests
     * 0, 1, 2, 3. startHorse 0 with delta -1 tests 3, 2, 1, 0.
     */
    private boolean findMoveFrom(int die, int player, int startHorse, int delta)
    {
        movePending = 0;
        int horse = startHorse + delta;
        if (horse < 0)
        {
            horse = 3;
        }
        else
        {
            horse %= 4;
        }
        for (int i = 0; i < 4; i++)
        {
            canPlaceHere = canPlace(die, player, horse);
            canMove = tryMoveTo(die, player, horse);
            if (canPlaceHere && canMove)
            {
                focusPile = cardPile;
                movePending = 1;
                return true;
            }
            if ((horse += delta) < 0)
            {
                horse = 3;
            }
            else
            {
                horse %= 4;
            }
        }
        return false;
    }

    /**
     * True when the horse at player * 36 + horse * 9 may be picked for the die. Kind 1 always
     * qualifies, kinds 0 and 2 only when the die is 6, and kind 3 never. On success the horse's
     * screen position goes into cardColumnX, cardRowY and the move mark.
     */
    private boolean canPlace(int die, int player, int horse)
    {
        boolean found = false;
        int pass = 0;
        int allowHome = 1;
        int allowCaptured = 1;
        if (die != 6)
        {
            allowHome = 0;
            allowCaptured = 0;
        }
        pass = 0;
        while (pass < 4)
        {
            int horseBase = player * 36 + horse * 9;
            int kind = cellData[horseBase];
            int colour = cellData[horseBase + 1];
            // Coordinate tables hold three values per entry, so entry n starts at n * 3 and only
            // its first two are read. Square 5 reads 15 and 16. The +1 and +75 offsets match
            // findMove and rebuildDrawOrder and must change together.
            int coordIndex = cellData[horseBase + 2] * 3;
            if (kind == 0 && allowHome != 0)
            {
                int playerColour = pileRowMap[pileCount - 1][player];
                cardColumnX = 1 + LayoutData.homeCoords[playerColour][coordIndex++];
                cardRowY = 75 + LayoutData.homeCoords[playerColour][coordIndex];
                cardPile = horse;
                found = true;
                break;
            }
            if (kind == 1)
            {
                cardColumnX = 1 + LayoutData.trackCoords[colour][coordIndex++];
                cardRowY = 75 + LayoutData.trackCoords[colour][coordIndex];
                cardPile = horse;
                found = true;
                break;
            }
            if (kind == 2 && allowCaptured != 0)
            {
                int capturer = cellData[horseBase + 3];
                coordIndex = colour * 3;
                cardColumnX = 1 + LayoutData.capturedCoords[capturer][coordIndex++];
                cardRowY = 75 + LayoutData.capturedCoords[capturer][coordIndex];
                cardPile = horse;
                found = true;
                break;
            }
            ++pass;
        }
        if (found)
        {
            highlightX = cardColumnX;
            highlightY = cardRowY;
        }
        return found;
    }

    /**
     * Checks one horse's move by the die and records its preview. Kind 0 and kind 2 horses
     * move only when the die is 6, and kind 3 never moves. For kind 1 on square 10 and a die of
     * 4 this gives lastPile 11, lastRow 4, lastValue 14 and selectValue 11.
     */
    private boolean tryMoveTo(int die, int player, int horse)
    {
        boolean success = false;

        int horseBase = player * 36 + horse * 9;
        int kind = cellData[horseBase];
        int colour = cellData[horseBase + 1];
        int square = cellData[horseBase + 2];
        switch (kind)
        {
            case 0:
                if (die != 6)
                {
                    success = false;
                    break;
                }
                if (layoutRun(1, 0, colour) != -1)
                {
                    setPendingAction(1);
                    lastPile = 1;
                    lastRow = 1;
                    lastValue = 1;
                    moveCard = colour;
                    success = true;
                    break;
                }
                // A failed probe clears the preview left by an earlier one.
                resetAnim();
                success = false;
                break;

            case 1:
                int steps = layoutRun(die, square, colour);
                if (steps != -1)
                {
                    lastPile = square + 1;
                    lastRow = steps;
                    lastValue = steps + square;
                    moveCard = colour;
                    setPendingAction(lastPile);
                    success = true;
                    break;
                }
                resetAnim();
                success = false;
                break;

            case 2:
                if (die != 6)
                {
                    success = false;
                    break;
                }
                // Kind 2 replaces the preview with selectMode 2, aimed at the horse's homeCoords
                // spot, and clears pendingBlock. A sound plays on every such probe, including those
                // made by hasMove and findMoveFrom.
                resetAnim();
                moveCard = colour;
                int coordIndex = horse * 3;
                int homeX = LayoutData.homeCoords[colour][coordIndex++];
                int homeY = LayoutData.homeCoords[colour][coordIndex];
                selectMode = 2;
                targetPile = 0;
                moveX = homeX;
                moveY = homeY;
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
     * Checks whether a horse of this colour on this square can advance the given steps. Returns
     * steps on success or -1 when blocked. Squares 0 to 51 lie on a shared ring of 52 squares,
     * shifted by the colour's offset. Squares 52 to 57 lie in the colour's own lane in slotGrid.
     * Every call rewrites runPrefix, runFlags, lastRank and pendingBlock, and a capture target goes
     * into chosenSuit, hitSuit and hitRank.
     */
    private int layoutRun(int steps, int square, int colour)
    {
        pendingBlock = false;
        // Square 57 is the last lane square. From square 55, 2 steps reaches 57 and passes, while
        // 3 steps gives 58 and fails.
        if (square + steps > 57)
        {
            return -1;
        }
        for (int j = 0; j < 7; ++j)
        {
            runPrefix[j] = -1;
            runFlags[j] = 0;
        }
        lastRank = square;
        int stepSquare = square + 1;
        int colourOffset = suitOffsets[colour];
        for (int k = 0; k < steps; ++k)
        {
            int position = stepSquare + colourOffset;
            // pastRing stays 0 while stepSquare is below 52, so the step is still on the ring. For
            // colour 2 (offset 26), square 30 gives position 56, 56 / 78 = 0, ring square 4. Square
            // 53 gives 79 / 78 = 1, lane square 53.
            int pastRing = position / (colourOffset + 52);
            int ringSquare = position % 52;
            if (pastRing == 0)
            {
                runPrefix[k] = suitCardMap[ringSquare];
                runFlags[k] = 0;
            }
            else
            {
                runPrefix[k] = slotGrid[colour][position - colourOffset];
                runFlags[k] = 1;
            }
            ++stepSquare;
        }
        // Two occupied squares in a row anywhere on the path block the move.
        if (steps >= 2)
        {
            for (int k = 0; k < steps - 1; ++k)
            {
                if (runPrefix[k] != -1 && runPrefix[k + 1] != -1)
                {
                    return -1;
                }
            }
        }
        if (steps > 0)
        {
            if (runPrefix[steps - 1] == -1)
            {
                return steps;
            }
            // A move may not land on a horse of the same colour.
            if (runPrefix[steps - 1] == colour)
            {
                return -1;
            }
            pendingBlock = true;
            chosenSuit = colour;
            hitSuit = runPrefix[steps - 1];
            // Turns the landing ring square back into the hit colour's own square so
            // resolveCapture can find that horse by square. Java's % keeps the sign, hence the
            // correction. Colour 0 landing on ring square 6 with a colour 2 horse gives 6 - 26 =
            // -20, -20 % 52 = -20, and adding 52 gives 32. Check: 32 + 26 = 58, and 58 % 52 = 6.
            hitRank = square + steps + suitOffsets[chosenSuit] - suitOffsets[hitSuit];
            hitRank %= 52;
            if (hitRank < 0)
            {
                hitRank += 52;
            }
            return steps;
        }
        return steps;
    }

    final void clearSlots()
    {
        for (int i = 0; i < 4; i++)
        {
            for (int j = 0; j < 58; j++)
            {
                // -1 marks an empty lane square; layoutRun treats anything else as occupied.
                slotGrid[i][j] = -1;
            }
        }
    }

    final void clearSuitMap()
    {
        for (int square = 0; square < 52; square++)
        {
            suitCardMap[square] = -1;
        }
    }

    final void rebuildMaps()
    {
        clearSuitMap();
        clearSlots();
        int horseBase = 0;
        for (int i = 0; i < pileCount; i++)
        {
            for (int j = 0; j < 4; j++)
            {
                int kind = cellData[horseBase];
                int colour = cellData[horseBase + 1];
                int square = cellData[horseBase + 2];
                if (kind == 1)
                {
                    int colourOffset = suitOffsets[colour];
                    int position = square + colourOffset;
                    // This is the same ring-or-lane mapping as in layoutRun, and the two must stay
                    // identical or move checks read wrong occupancy. Only kind 1 horses occupy
                    // squares.
                    int pastRing = position / (colourOffset + 52);
                    int ringSquare = position % 52;
                    if (pastRing == 0)
                    {
                        suitCardMap[ringSquare] = colour;
                    }
                    else
                    {
                        // laneSquare equals the square itself, so lanes fill only at 52 to 57.
                        int laneSquare = position - colourOffset;
                        slotGrid[colour][laneSquare] = colour;
                    }
                }
                horseBase += 9;
            }
        }
        // Sums the squares of kind 1 and kind 3 horses per player; paint scales each player's
        // meter from it.
        horseBase = 0;
        for (int i = 0; i < pileCount; i++)
        {
            pileCounts[i] = 0;
            for (int j = 0; j < 4; j++)
            {
                int kind = cellData[horseBase];
                int square = cellData[horseBase + 2];
                if (kind == 1 || kind == 3)
                {
                    pileCounts[i] += square;
                }
                horseBase += 9;
            }
        }
    }

    /**
     * Turns the first horse of any player whose colour and square equal hitSuit and hitRank into
     * kind 2. The capturing colour goes in field 3 and the square is zeroed. Runs only while
     * pendingBlock is set.
     */
    final void resolveCapture()
    {
        if (pendingBlock)
        {
            int horseBase = 0;
            for (int i = 0; i < pileCount; i++)
            {
                for (int j = 0; j < 4; j++)
                {
                    int colour = cellData[horseBase + 1];
                    int square = cellData[horseBase + 2];
                    if (colour == hitSuit && square == hitRank)
                    {
                        cellData[horseBase] = 2;
                        cellData[horseBase + 3] = chosenSuit;
                        cellData[horseBase + 2] = 0;
                        pendingBlock = false;
                        SoundManager.playSound(4, 1);
                        return;
                    }
                    horseBase += 9;
                }
            }
        }
    }

    /**
     * A pending capture first earns the mover 3 points. Kind 0 enters at square 1. Kind 1 copies
     * its square and the die into fields 4 and 5, clears 6 to 8, and leaves field 2 alone. Kind 2
     * returns to kind 0 with its horse index as home spot. Occupancy and draw order are then
     * rebuilt from cellData.
     */
    private void applyMove(int die, int player, int horse)
    {
        if (pendingBlock)
        {
            addScore(cursorPile, 3, 0);
        }
        int horseBase = player * 36 + horse * 9;
        int kind = cellData[horseBase];
        int square = cellData[horseBase + 2];
        switch (kind)
        {
            case 0:
                cellData[horseBase] = 1;
                cellData[horseBase + 2] = 1;
                resolveCapture();
                addScore(cursorPile, 1, 1);
                needsDrop = true;
                break;

            case 1:
                cellData[horseBase + 4] = square;
                cellData[horseBase + 5] = die;
                cellData[horseBase + 6] = 0;
                cellData[horseBase + 7] = 0;
                cellData[horseBase + 8] = 0;
                needsDrop = false;
                hasGap = false;
                addScore(cursorPile, 1, sourcePile);
                break;

            case 2:
                cellData[horseBase] = 0;
                cellData[horseBase + 2] = horse;
                needsDrop = true;
                SoundManager.playSound(5, 1);
                break;
        }
        rebuildMaps();
        rebuildDrawOrder();
    }

    /**
     * Panel regions and positions come from row pileCount - 1 of hudLayouts, 14 values. The
     * bottom edge region is drawn only for fewer than four players.
     */
    final void paint(Graphics g)
    {
        int row = pileCount - 1;
        int panelSrcX = LayoutData.hudLayouts[row][0];
        int panelSrcY = LayoutData.hudLayouts[row][1];
        int panelW = LayoutData.hudLayouts[row][2];
        int panelH = LayoutData.hudLayouts[row][3];
        int edgeSrcX = LayoutData.hudLayouts[row][4];
        int edgeSrcY = LayoutData.hudLayouts[row][5];
        int edgeW = LayoutData.hudLayouts[row][6];
        int edgeH = LayoutData.hudLayouts[row][7];
        int edgeDestX = LayoutData.hudLayouts[row][8];
        int edgeDestY = LayoutData.hudLayouts[row][9];
        int trayDestX = LayoutData.hudLayouts[row][10];
        int trayDestY = LayoutData.hudLayouts[row][11];
        int dieDestX = LayoutData.hudLayouts[row][12];
        int dieDestY = LayoutData.hudLayouts[row][13];
        boolean drawEdge = pileCount < 4;
        GameUtils.drawImageRegion(g, boardImage, 0, 0, panelSrcX, panelSrcY, panelW, panelH);
        if (drawEdge)
        {
            GameUtils.drawImageRegion(g, boardImage, edgeDestX, edgeDestY, edgeSrcX, edgeSrcY, edgeW, edgeH);
        }
        GameUtils.drawImage(g, foundationImage, trayDestX, trayDestY);
        int coordIdx = 0;
        for (int p = 0; p < pileCount; ++p)
        {
            int meterX = LayoutData.meterCoords[coordIdx++];
            int meterY = LayoutData.meterCoords[coordIdx++];
            int colour = pileRowMap[pileCount - 1][p];
            int progress = pileCounts[p];
            // Multiplying before dividing keeps integer precision. frameWidth 40 and a sum of 57
            // give 2280 / 228 = 10 pixels.
            int fillWidth = scoreSprite.frameWidth * progress / 228;
            scoreSprite.drawFrameWidth(g, colour, meterX, meterY, fillWidth);
        }
        if (animStep != 0)
        {
            messageSprite.drawFrame(g, animTarget, dieDestX, dieDestY, 0);
        }
    }

    /**
     * Each horse's key is its screen y, so horses draw top to bottom. Kind 2 keys are 3 lower, so
     * they draw before horses at the same y. Kinds 1 and 3 both read trackCoords. cardTotal ends at
     * pileCount * 4 and must fit the 16 entries.
     */
    final void rebuildDrawOrder()
    {
        cardTotal = 0;
        int horseBase = 0;
        int sortCnt = 0;
        for (int p = 0; p < pileCount; ++p)
        {
            for (int horse = 0; horse < 4; ++horse)
            {
                int colour = cellData[horseBase + 1];
                int kind = cellData[horseBase];
                int square = cellData[horseBase + 2];
                int capturer = cellData[horseBase + 3];
                int coordIndex = square * 3;
                if (kind == 0)
                {
                    int y = LayoutData.homeCoords[colour][++coordIndex];
                    int key = 75 + y;
                    sortedKeys[sortCnt] = key;
                    sortedIndex[sortCnt++] = horseBase;
                    cardTotal++;
                }
                else if (kind == 2)
                {
                    int captureCoordIndex = cellData[horseBase + 1] * 3;
                    int y = LayoutData.capturedCoords[capturer][++captureCoordIndex];
                    int key = 75 + y - 3;
                    sortedKeys[sortCnt] = key;
                    sortedIndex[sortCnt++] = horseBase;
                    cardTotal++;
                }
                else
                {
                    coordIndex++;
                    int y = LayoutData.trackCoords[colour][coordIndex];
                    int key = 75 + y;
                    sortedKeys[sortCnt] = key;
                    sortedIndex[sortCnt++] = horseBase;
                    cardTotal++;
                }
                horseBase += 9;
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
        int weightA = 256 - t;
        int partA = (a << 8) * weightA;
        int partB = (b << 8) * t;
        return (partA + partB) >> 16;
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
     * Adds points for an event type and caps the player at 999; unknown types add nothing. Type 1
     * scores the last layoutRun, so it must follow the probe of the moved horse. It adds 10 when
     * the steps pass from ring into lane, 10 when six steps are in the lane, and 10 when the move
     * started at square 51 with fewer than six. Flags 0, 0, 1, 1 over 4 steps give 10.
     */
    final void addScore(int player, int type, int steps)
    {
        int points = 0;
        switch (type)
        {
            case 1:
                int laneSteps = 0;
                for (int k = 0; k < steps; ++k)
                {
                    if (runFlags[k] == 1)
                    {
                        laneSteps++;
                    }
                }
                points = 0;
                if (laneSteps != steps && laneSteps != 0)
                {
                    points += 10;
                }
                if (laneSteps == 6)
                {
                    points += 10;
                }
                if (lastRank == 51 && laneSteps != 6)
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

        int total = pileScores[player] + points;
        if (total > 999)
        {
            total = 999;
        }
        pileScores[player] = total;
    }

    /**
     * Adds 52 per finished horse and the square of each kind 1 horse below square 52, capped at
     * 999. Stored 120 with squares 10 and 30 and one finished horse gives 212.
     */
    final int totalScore(int player)
    {
        int score = pileScores[player];
        int bonus = 0;
        int horseBase = player * 36;
        for (int i = 0; i < 4; ++i)
        {
            int kind = cellData[horseBase];
            if (kind == 1)
            {
                int square = cellData[horseBase + 2];
                if (square < 52)
                {
                    bonus += square;
                }
            }
            if (kind == 3)
            {
                bonus += 52;
            }
            horseBase += 9;
        }

        if ((score += bonus) > 999)
        {
            score = 999;
        }
        return score;
    }
}
