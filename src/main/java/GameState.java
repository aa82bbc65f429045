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
    int loadStep;
    Image loadingImage;
    Image trackBoardImage;
    Image boardTopImage;
    Image boardLeftImage;
    Image boardRightImage;
    Image boardCentreImage;
    Image scoreboardImage;
    Image dieTrayImage;
    Image nameBadgeImage;
    SpriteSheet horseSprite;
    SpriteSheet hopSprite;
    SpriteSheet cupSprite;
    SpriteSheet rollingDieSprite;
    SpriteSheet dieFaceSprite;
    SpriteSheet pathMarkSprite;
    SpriteSheet moveMarkSprite;
    SpriteSheet homeMarkSprite;
    SpriteSheet countBadgeSprite;
    SpriteSheet countDigitSprite;
    SpriteSheet meterSprite;
    SpriteSheet turnMarkSprite;
    SpriteSheet pickArrowSprite;
    int playerCount;
    int computerCount;
    int phase;
    long startTime;
    long elapsedTime;
    int dealCount;
    boolean leftArrowShown;
    boolean rightArrowShown;
    int rankingBoxWidth;
    int rankingBoxHeight;
    boolean hintPending;
    int currentPlayer;
    int throwsInTurn;
    int turnState;
    int cursorCol;
    /**
     * -1 while the game runs; set to the winning colour once a player's four horses finish.
     */
    int winnerColour;
    int horseCount;
    int cupState;
    int cupX;
    int cupY;
    int cupStep;
    private int stockHeight;
    int cupFrame;
    int dieState;
    int rollingDieX;
    int rollingDieY;
    int rollingDieStep;
    int lastThrower;
    int rollingDieFrame;
    int rollingDieSpin;
    int dieValue;
    int lastDieValue;
    int dieFaceShown;
    int dieFaceFrame;
    int previewMode;
    private int previewFirstCopy;
    int previewFrame;
    int previewStep;
    int previewFirst;
    int previewLength;
    private int previewLast;
    int previewColour;
    int homeMarkX;
    int homeMarkY;
    int moveMarkShown;
    int moveMarkX;
    int moveMarkY;
    int pickedHorse;
    int moveMarkFrame;
    int moveMarkStep;
    int arrowBounceStep;
    int probedHorseX;
    int probedHorseY;
    int probedHorse;
    private int capturerColour;
    int victimColour;
    int victimSquare;
    private int bestRating;
    private int bestHorse;
    int computerDelay;
    int pathStartSquare;
    boolean horseMovable;
    boolean horsePickable;
    boolean moveAvailable;
    boolean hoppingOver;
    boolean capturePending;
    boolean mapsStale;
    boolean moveFinished;
    int[] playerScores;
    /**
     * 0 marks a human player driven by keys; computer players (1) act on the computerDelay countdown.
     */
    int[] playerKinds;
    int[] finishedCount;
    boolean[] finishBadgeDrawn;
    int[] playerProgress;
    /**
     * One sort key and horseData offset per horse, at most 4 players times 4 horses.
     */
    int[] sortedKeys;
    int[] sortedIndex;
    /**
     * Ring occupancy: the colour on each of the 52 ring squares, or -1 when empty. 53 entries are
     * saved and loaded.
     */
    int[] ringOccupant;
    /**
     * Lane occupancy per colour, indexed by square 0 to 57, -1 when empty.
     */
    int[][] laneOccupant;
    int[][] capturedCount;
    boolean[][] captureBadgeDrawn;
    int[] hopPoints;
    /**
     * Horses, 9 ints each, 4 horses per player, so a horse sits at player * 36 + horse * 9
     * (player 2, horse 3 is 99). Field 0 is the kind, 1 the colour, 2 the square, 3 the capturing
     * colour for kind 2, and 4 to 8 (hop square, steps left, sub-step, delay, path step) are
     * written by applyMove. Kind 0 is at home and leaves only on a 6, kind 1 is on the track, kind
     * 2 is captured (what resolveCapture produces), and kind 3 is finished and counts to a win.
     */
    int[] horseData;
    /**
     * Occupant and lane flag for each step of the last tracePath, up to 7 steps.
     */
    int[] pathOccupant;
    int[] pathInLane;
    /**
     * Row playerCount - 1 maps each player to a colour. With two players, player 1 plays colour 2.
     * The -1 entries are not read while the player index stays below playerCount.
     */
    final int[][] playerColours = new int[][] {
        { 0, -1, -1, -1 }, { 0, 2, -1, -1 }, { 0, 1, 2, -1 }, { 0, 1, 2, 3 }
    };
    private int[] colourOffsets;

    GameState()
    {
        // Adding a colour's offset turns its square into a ring square. Each colour's square 0
        // sits 13 ring squares after the previous colour's.
        colourOffsets = new int[] { 0, 13, 26, 39 };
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
                currentPlayer = dataInStream.readShort();
                throwsInTurn = dataInStream.readShort();
                turnState = dataInStream.readShort();
                cursorCol = dataInStream.readShort();
                winnerColour = dataInStream.readShort();
                horseCount = dataInStream.readShort();
                cupState = dataInStream.readShort();
                cupX = dataInStream.readShort();
                cupY = dataInStream.readShort();
                cupStep = dataInStream.readShort();
                stockHeight = dataInStream.readShort();
                cupFrame = dataInStream.readShort();
                dieState = dataInStream.readShort();
                rollingDieX = dataInStream.readShort();
                rollingDieY = dataInStream.readShort();
                rollingDieStep = dataInStream.readShort();
                lastThrower = dataInStream.readShort();
                rollingDieFrame = dataInStream.readShort();
                rollingDieSpin = dataInStream.readShort();
                dieValue = dataInStream.readShort();
                lastDieValue = dataInStream.readShort();
                dieFaceShown = dataInStream.readShort();
                dieFaceFrame = dataInStream.readShort();
                previewMode = dataInStream.readShort();
                previewFirstCopy = dataInStream.readShort();
                previewFrame = dataInStream.readShort();
                previewStep = dataInStream.readShort();
                previewFirst = dataInStream.readShort();
                previewLength = dataInStream.readShort();
                previewLast = dataInStream.readShort();
                previewColour = dataInStream.readShort();
                homeMarkX = dataInStream.readShort();
                homeMarkY = dataInStream.readShort();
                moveMarkShown = dataInStream.readShort();
                moveMarkX = dataInStream.readShort();
                moveMarkY = dataInStream.readShort();
                pickedHorse = dataInStream.readShort();
                moveMarkFrame = dataInStream.readShort();
                moveMarkStep = dataInStream.readShort();
                arrowBounceStep = dataInStream.readShort();
                probedHorseX = dataInStream.readShort();
                probedHorseY = dataInStream.readShort();
                probedHorse = dataInStream.readShort();
                capturerColour = dataInStream.readShort();
                victimColour = dataInStream.readShort();
                victimSquare = dataInStream.readShort();
                bestRating = dataInStream.readShort();
                bestHorse = dataInStream.readShort();
                computerDelay = dataInStream.readShort();
                pathStartSquare = dataInStream.readShort();
                horseMovable = dataInStream.readBoolean();
                horsePickable = dataInStream.readBoolean();
                moveAvailable = dataInStream.readBoolean();
                hoppingOver = dataInStream.readBoolean();
                capturePending = dataInStream.readBoolean();
                mapsStale = dataInStream.readBoolean();
                moveFinished = dataInStream.readBoolean();
                int i;
                for (i = 0; i < 4; ++i)
                {
                    playerScores[i] = dataInStream.readInt();
                    playerKinds[i] = dataInStream.readShort();
                    finishedCount[i] = dataInStream.readShort();
                }
                for (i = 0; i < 4; ++i)
                {
                    finishBadgeDrawn[i] = dataInStream.readBoolean();
                    playerProgress[i] = dataInStream.readShort();
                }
                for (i = 0; i < 16; ++i)
                {
                    sortedKeys[i] = dataInStream.readShort();
                    sortedIndex[i] = dataInStream.readShort();
                }
                for (i = 0; i < 53; ++i)
                {
                    ringOccupant[i] = dataInStream.readShort();
                }
                for (i = 0; i < 4; ++i)
                {
                    for (int j = 0; j < 58; ++j)
                    {
                        laneOccupant[i][j] = dataInStream.readShort();
                    }
                }
                for (i = 0; i < 4; ++i)
                {
                    for (int j = 0; j < 4; ++j)
                    {
                        capturedCount[i][j] = dataInStream.readShort();
                        captureBadgeDrawn[i][j] = dataInStream.readBoolean();
                    }
                }
                for (i = 0; i < 8; ++i)
                {
                    hopPoints[i] = dataInStream.readShort();
                }
                for (i = 0; i < 7; ++i)
                {
                    pathOccupant[i] = dataInStream.readShort();
                    pathInLane[i] = dataInStream.readShort();
                }
                int horseBase = 0;
                // The horse count read depends on playerCount, so playerCount must be set and every
                // array allocated before load runs. A slot saved with another playerCount is
                // misread.
                for (i = 0; i < playerCount; ++i)
                {
                    for (int k = 0; k < 4; ++k)
                    {
                        horseData[horseBase] = dataInStream.readShort();
                        horseData[horseBase + 1] = dataInStream.readShort();
                        horseData[horseBase + 2] = dataInStream.readShort();
                        horseData[horseBase + 3] = dataInStream.readShort();
                        horseData[horseBase + 4] = dataInStream.readShort();
                        horseData[horseBase + 5] = dataInStream.readShort();
                        horseData[horseBase + 6] = dataInStream.readShort();
                        horseData[horseBase + 7] = dataInStream.readShort();
                        horseData[horseBase + 8] = dataInStream.readShort();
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
            dataOutStream.writeShort(currentPlayer);
            dataOutStream.writeShort(throwsInTurn);
            dataOutStream.writeShort(turnState);
            dataOutStream.writeShort(cursorCol);
            dataOutStream.writeShort(winnerColour);
            dataOutStream.writeShort(horseCount);
            dataOutStream.writeShort(cupState);
            dataOutStream.writeShort(cupX);
            dataOutStream.writeShort(cupY);
            dataOutStream.writeShort(cupStep);
            dataOutStream.writeShort(stockHeight);
            dataOutStream.writeShort(cupFrame);
            dataOutStream.writeShort(dieState);
            dataOutStream.writeShort(rollingDieX);
            dataOutStream.writeShort(rollingDieY);
            dataOutStream.writeShort(rollingDieStep);
            dataOutStream.writeShort(lastThrower);
            dataOutStream.writeShort(rollingDieFrame);
            dataOutStream.writeShort(rollingDieSpin);
            dataOutStream.writeShort(dieValue);
            dataOutStream.writeShort(lastDieValue);
            dataOutStream.writeShort(dieFaceShown);
            dataOutStream.writeShort(dieFaceFrame);
            dataOutStream.writeShort(previewMode);
            dataOutStream.writeShort(previewFirstCopy);
            dataOutStream.writeShort(previewFrame);
            dataOutStream.writeShort(previewStep);
            dataOutStream.writeShort(previewFirst);
            dataOutStream.writeShort(previewLength);
            dataOutStream.writeShort(previewLast);
            dataOutStream.writeShort(previewColour);
            dataOutStream.writeShort(homeMarkX);
            dataOutStream.writeShort(homeMarkY);
            dataOutStream.writeShort(moveMarkShown);
            dataOutStream.writeShort(moveMarkX);
            dataOutStream.writeShort(moveMarkY);
            dataOutStream.writeShort(pickedHorse);
            dataOutStream.writeShort(moveMarkFrame);
            dataOutStream.writeShort(moveMarkStep);
            dataOutStream.writeShort(arrowBounceStep);
            dataOutStream.writeShort(probedHorseX);
            dataOutStream.writeShort(probedHorseY);
            dataOutStream.writeShort(probedHorse);
            dataOutStream.writeShort(capturerColour);
            dataOutStream.writeShort(victimColour);
            dataOutStream.writeShort(victimSquare);
            dataOutStream.writeShort(bestRating);
            dataOutStream.writeShort(bestHorse);
            dataOutStream.writeShort(computerDelay);
            dataOutStream.writeShort(pathStartSquare);
            dataOutStream.writeBoolean(horseMovable);
            dataOutStream.writeBoolean(horsePickable);
            dataOutStream.writeBoolean(moveAvailable);
            dataOutStream.writeBoolean(hoppingOver);
            dataOutStream.writeBoolean(capturePending);
            dataOutStream.writeBoolean(mapsStale);
            dataOutStream.writeBoolean(moveFinished);
            int i;
            for (i = 0; i < 4; ++i)
            {
                dataOutStream.writeInt(playerScores[i]);
                dataOutStream.writeShort(playerKinds[i]);
                dataOutStream.writeShort(finishedCount[i]);
            }
            for (i = 0; i < 4; ++i)
            {
                dataOutStream.writeBoolean(finishBadgeDrawn[i]);
                dataOutStream.writeShort(playerProgress[i]);
            }
            for (i = 0; i < 16; ++i)
            {
                dataOutStream.writeShort(sortedKeys[i]);
                dataOutStream.writeShort(sortedIndex[i]);
            }
            for (i = 0; i < 53; ++i)
            {
                dataOutStream.writeShort(ringOccupant[i]);
            }
            for (i = 0; i < 4; ++i)
            {
                for (int j = 0; j < 58; ++j)
                {
                    dataOutStream.writeShort(laneOccupant[i][j]);
                }
            }
            for (i = 0; i < 4; ++i)
            {
                for (int j = 0; j < 4; ++j)
                {
                    dataOutStream.writeShort(capturedCount[i][j]);
                    dataOutStream.writeBoolean(captureBadgeDrawn[i][j]);
                }
            }
            for (i = 0; i < 8; ++i)
            {
                dataOutStream.writeShort(hopPoints[i]);
            }
            for (i = 0; i < 7; ++i)
            {
                dataOutStream.writeShort(pathOccupant[i]);
                dataOutStream.writeShort(pathInLane[i]);
            }
            int horseBase = 0;
            for (i = 0; i < playerCount; ++i)
            {
                for (int k = 0; k < 4; ++k)
                {
                    dataOutStream.writeShort(horseData[horseBase]);
                    dataOutStream.writeShort(horseData[horseBase + 1]);
                    dataOutStream.writeShort(horseData[horseBase + 2]);
                    dataOutStream.writeShort(horseData[horseBase + 3]);
                    dataOutStream.writeShort(horseData[horseBase + 4]);
                    dataOutStream.writeShort(horseData[horseBase + 5]);
                    dataOutStream.writeShort(horseData[horseBase + 6]);
                    dataOutStream.writeShort(horseData[horseBase + 7]);
                    dataOutStream.writeShort(horseData[horseBase + 8]);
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
        // before any further update, paint or load. cupSprite, loadingImage and playerScores are
        // kept.
        moveMarkSprite = null;
        homeMarkSprite = null;
        countBadgeSprite = null;
        countDigitSprite = null;
        trackBoardImage = null;
        boardTopImage = null;
        boardLeftImage = null;
        boardRightImage = null;
        boardCentreImage = null;
        horseSprite = null;
        hopSprite = null;
        rollingDieSprite = null;
        dieFaceSprite = null;
        pathMarkSprite = null;
        horseData = null;
        ringOccupant = null;
        laneOccupant = null;
        captureBadgeDrawn = null;
        finishBadgeDrawn = null;
        playerProgress = null;
        sortedKeys = null;
        sortedIndex = null;
        playerKinds = null;
        finishedCount = null;
        capturedCount = null;
        hopPoints = null;
        scoreboardImage = null;
        dieTrayImage = null;
        meterSprite = null;
        nameBadgeImage = null;
        turnMarkSprite = null;
        pickArrowSprite = null;
        pathOccupant = null;
        pathInLane = null;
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
            if (winnerColour != -1 && GameScreen.pressedKey == -5)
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
            leftArrowShown = false;
            rightArrowShown = false;
            player = currentPlayer;
            if (winnerColour != -1)
            {
                GameScreen.resetOverlay();
            }
            else
            {
                showHint(player);
                if (playerKinds[player] == 0)
                {
                    int pickedBefore = pickedHorse;
                    int cupScreenX;
                    int cupScreenY;
                    switch (turnState)
                    {
                        case 0:
                            if (cupState == 1)
                            {
                                moveMarkShown = 0;
                            }
                            else
                            {
                                moveMarkX = cupX;
                                moveMarkY = getCupTop();
                                moveMarkShown = 1;
                                if (dieState == 1)
                                {
                                    break;
                                }
                                cupScreenX = GameScreen.offsetX + cupX;
                                cupScreenY = GameScreen.offsetY + getCupTop();
                                // A tap at pointerX, pointerY within 48 of the cup counts as
                                // key -5.
                                if (GameUtils.approximateHypot(cupScreenX - GameScreen.pointerX, cupScreenY - GameScreen.pointerY) <= 48)
                                {
                                    GameScreen.pressedKey = -5;
                                }
                                if (GameScreen.pressedKey == -5)
                                {
                                    dieState = 0;
                                    resetCup();
                                    cupState = 1;
                                    hintPending = true;
                                }
                            }
                            break;

                        case 1:
                        {
                            int die = dieValue;
                            int startHorse = pickedHorse;
                            int horse = startHorse + 1;
                            // Starting from pickedHorse 3, the scan begins at horse 0.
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
                                    if ((horseKind = horseData[player * 36 + horse * 9]) == 0 && allowHome != 0)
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
                                horsePickable = pickable;
                                int horseBase = player * 36 + horse * 9;
                                int kind = horseData[horseBase];
                                int colour = horseData[horseBase + 1];
                                int square = horseData[horseBase + 2];
                                boolean movable;
                                switch (kind)
                                {
                                    case 0:
                                        movable = die == 6 && tracePath(1, 0, colour) != -1;
                                        break;

                                    case 1:
                                        movable = tracePath(die, square, colour) != -1;
                                        break;

                                    case 2:
                                        movable = die == 6;
                                        break;

                                    default:
                                        movable = false;
                                        break;
                                }
                                horseMovable = movable;
                                if (horsePickable && horseMovable && startHorse != horse)
                                {
                                    found = true;
                                    break;
                                }
                                ++horse;
                                horse = horse < 0 ? 3 : horse % 4;
                            }

                            if (found)
                            {
                                leftArrowShown = true;
                                rightArrowShown = true;
                            }
                            // Re-probing the picked horse makes the move mark and the preview
                            // reflect it rather than the last horse scanned.
                            findMoveFrom(die, player, startHorse, 0);
                            if (GameScreen.pressedKey == -3)
                            {
                                // Keys -3 and -4 pick the previous or next horse that can move,
                                // and moveAvailable records whether one was found.
                                moveAvailable = findMoveFrom(dieValue, currentPlayer, pickedHorse, -1);
                                if (pickedBefore != pickedHorse)
                                {
                                    hintPending = true;
                                }
                            }
                            else if (GameScreen.pressedKey == -4)
                            {
                                moveAvailable = findMoveFrom(dieValue, currentPlayer, pickedHorse, 1);
                                if (pickedBefore != pickedHorse)
                                {
                                    hintPending = true;
                                }
                            }
                            if (GameScreen.pressedKey != -5)
                            {
                                break;
                            }
                            // Without a movable horse, moveFinished is set and no move is applied.
                            if (moveAvailable)
                            {
                                applyMove(dieValue, currentPlayer, pickedHorse);
                                hintPending = true;
                            }
                            else
                            {
                                moveFinished = true;
                            }
                            hideMoveMark();
                            dieState = 0;
                            clearPreview();
                            turnState = 3;
                            dieFaceShown = 0;
                            break;
                        }

                        case 2:
                            if (!moveFinished)
                            {
                                break;
                            }
                            if (GameScreen.pressedKey == -5)
                            {
                                turnState = 0;
                            }
                            break;

                        case 3:
                            if (!moveFinished)
                            {
                                break;
                            }
                            turnState = 0;
                            computerDelay = 14;
                            dieFaceShown = 0;
                            hintPending = true;
                            endThrow();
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
                            if (cupState == 1)
                            {
                                moveMarkShown = 0;
                            }
                            else
                            {
                                moveMarkX = cupX;
                                moveMarkY = getCupTop();
                                moveMarkShown = 1;
                                // Computer players count computerDelay down once per frame before
                                // acting.
                                if (computerDelay > 0)
                                {
                                    computerDelay--;
                                    break;
                                }
                                else
                                {
                                    dieState = 0;
                                    resetCup();
                                    cupState = 1;
                                    computerDelay = 14;
                                }
                            }
                            break;

                        case 1:
                            if (computerDelay > 0)
                            {
                                computerDelay--;
                                break;
                            }
                            if (moveAvailable)
                            {
                                applyMove(dieValue, currentPlayer, bestHorse);
                            }
                            else
                            {
                                moveFinished = true;
                            }
                            hideMoveMark();
                            dieState = 0;
                            clearPreview();
                            turnState = 3;
                            computerDelay = 14;
                            break;

                        case 2:
                            if (!moveFinished)
                            {
                                break;
                            }
                            if (computerDelay > 0)
                            {
                                computerDelay--;
                                break;
                            }
                            else
                            {
                                turnState = 0;
                                hintPending = true;
                            }
                            break;

                        case 3:
                            if (!moveFinished)
                            {
                                break;
                            }
                            turnState = 0;
                            computerDelay = 14;
                            dieFaceShown = 0;
                            endThrow();
                            break;

                        default:
                            break;
                    }
                }
            }
            if (winnerColour == -1)
            {
                // a player whose four horses are all finished wins the game
                int horseBase = 0;
                for (int p = 0; p < playerCount; ++p)
                {
                    int colour = -1;
                    int finished = 0;
                    for (int m = 0; m < 4; ++m)
                    {
                        // colour ends as the player's last horse's colour and becomes winnerColour.
                        colour = horseData[horseBase + 1];
                        if (horseData[horseBase] == 3)
                        {
                            ++finished;
                        }
                        horseBase += 9;
                    }
                    if (finished == 4)
                    {
                        winnerColour = colour;
                        GameUtils.getAmsterdamMinutes();
                        addScore(p, 200, 0);
                        // There is one score entry per human plus computers. totalScore reads
                        // playerScores[e], so the count must stay within four.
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
     * Acts only when hintPending is set, and clears it so each request shows one overlay. For
     * computer players the id is 59 plus the player's index past humanCount, so humanCount 2 and
     * currentPlayer 3 show 60.
     */
    final void showHint(int player)
    {
        if (!hintPending)
        {
            return;
        }
        hintPending = false;
        if (playerKinds[player] == 0)
        {
            if (turnState == 0)
            {
                GameScreen.showOverlay(78, 0, 5);
                return;
            }
            if (turnState == 1)
            {
                if (!moveAvailable)
                {
                    GameScreen.showOverlay(83, 0, 5);
                    return;
                }
                int horseBase = player * 36 + pickedHorse * 9;
                int kind;
                if ((kind = horseData[horseBase]) == 0)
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
                if (capturePending)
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
        GameScreen.showOverlay(currentPlayer - GameScreen.humanCount[GameScreen.gameSelect] + 59, 0, 5);
    }

    /**
     * Does nothing once the game is won. Every second call moves to the next player, wrapping after
     * playerCount - 1, and sets turnState 2. With three players, currentPlayer 2 goes to 0.
     */
    private void endThrow()
    {
        if (winnerColour != -1)
        {
            return;
        }
        if (++throwsInTurn >= 2)
        {
            throwsInTurn = 0;
            if (++currentPlayer > playerCount - 1)
            {
                currentPlayer = 0;
            }
            turnState = 2;
            hintPending = true;
        }
    }

    final void hideMoveMark()
    {
        moveMarkShown = 0;
        moveMarkFrame = 0;
        moveMarkStep = 0;
    }

    final void clearPreview()
    {
        previewMode = 0;
        previewFirstCopy = 0;
        previewFrame = 0;
        previewStep = 0;
        previewFirst = 0;
        previewLength = 0;
        previewLast = 0;
    }

    private void setPathPreview(int firstSquare)
    {
        previewMode = 1;
        previewFirstCopy = firstSquare;
    }

    public final void resetCup()
    {
        cupState = 0;
        cupFrame = 0;
        cupStep = 18;
        stockHeight = 0;
        cupX = 216;
        cupY = 120;
        dieFaceShown = 0;
    }

    /**
     * Centres cupSprite on cupY. cupY 120 with frameHeight 30 gives 105.
     */
    private int getCupTop()
    {
        return cupY - (cupSprite.frameHeight >> 1);
    }

    /**
     * Picks the horse a computer moves and leaves its position in the move mark. A candidate
     * rated 2, 3 or 4 locks the choice, and a later one never replaces it. A plain rating 1 is
     * replaced by any later movable horse. A pending capture always rates 4. The coin only swaps
     * which of "a step lands in the lane" and "leaves with a 6" is checked first and rates 3.
     */
    final boolean findMove(int die, int player, int unused1, int unused2)
    {
        bestRating = -1;
        bestHorse = -1;
        moveMarkShown = 0;
        boolean found = false;
        pickedHorse = 0;
        int coin = GameUtils.randomTwoWay(1);
        horses:
        for (int horse = 0; horse < 4; ++horse)
        {
            // isPickable and probeMove write the move mark, probedHorse and the preview fields even
            // when they fail, so each probe overwrites the previous one.
            horsePickable = isPickable(die, player, horse);
            horseMovable = probeMove(die, player, horse);
            if (horsePickable && horseMovable)
            {
                found = true;
                pickedHorse = probedHorse;
                moveMarkShown = 1;
                if (coin == 1)
                {
                    if (bestRating == 4 || bestRating == 3 || bestRating == 2)
                    {
                        continue;
                    }
                    if (!capturePending)
                    {
                        for (int c = 0; c < die; ++c)
                        {
                            if (pathInLane[c] != 0)
                            {
                                bestRating = 3;
                                bestHorse = horse;
                                continue horses;
                            }
                        }
                        int kind;
                        if (die == 6 && ((kind = horseData[player * 36 + horse * 9]) == 0 || kind == 2))
                        {
                            bestRating = 2;
                            bestHorse = horse;
                            continue;
                        }
                        bestRating = 1;
                        bestHorse = horse;
                        continue;
                    }
                    bestRating = 4;
                    bestHorse = horse;
                }
                else
                {
                    if (bestRating == 4 || bestRating == 3 || bestRating == 2)
                    {
                        continue;
                    }
                    if (capturePending)
                    {
                        bestRating = 4;
                        bestHorse = horse;
                        continue;
                    }
                    int kind;
                    if (die == 6 && ((kind = horseData[player * 36 + horse * 9]) == 0 || kind == 2))
                    {
                        bestRating = 3;
                        bestHorse = horse;
                        continue;
                    }
                    for (int c = 0; c < die; ++c)
                    {
                        if (pathInLane[c] != 0)
                        {
                            bestRating = 2;
                            bestHorse = horse;
                            continue horses;
                        }
                    }
                    bestRating = 1;
                    bestHorse = horse;
                }
            }
        }
        if (bestHorse != -1)
        {
            pickedHorse = bestHorse;
            int horseBase = player * 36 + bestHorse * 9;
            int kind = horseData[horseBase];
            int colour = horseData[horseBase + 1];
            int coordIndex = horseData[horseBase + 2] * 3;
            if (kind == 0)
            {
                int playerColour = playerColours[playerCount - 1][player];
                probedHorseX = 1 + LayoutData.homeCoords[playerColour][coordIndex++];
                probedHorseY = 75 + LayoutData.homeCoords[playerColour][coordIndex];
                probedHorse = bestHorse;
            }
            if (kind == 1)
            {
                probedHorseX = 1 + LayoutData.trackCoords[colour][coordIndex++];
                probedHorseY = 75 + LayoutData.trackCoords[colour][coordIndex];
                probedHorse = bestHorse;
            }
            if (kind == 2)
            {
                int capturer = horseData[horseBase + 3];
                int captureCoordIndex = colour * 3;
                probedHorseX = 1 + LayoutData.capturedCoords[capturer][captureCoordIndex++];
                probedHorseY = 75 + LayoutData.capturedCoords[capturer][captureCoordIndex];
                probedHorse = bestHorse;
            }
            moveMarkX = probedHorseX;
            moveMarkY = probedHorseY;
            // The loop left the preview fields, pathInLane and the capture target from the last
            // horse probed. Probing the chosen horse again makes them match bestHorse before
            // applyMove uses them.
            probeMove(die, player, pickedHorse);
        }
        return found;
    }

    /**
     * Checks horses 0 to 3 and stops at the first that can move, setting pickedHorse to it. Each
     * probe has the side effects of isPickable and probeMove.
     */
    final boolean hasMove(int die, int player, int unused1, int unused2)
    {
        moveMarkShown = 0;
        pickedHorse = 0;
        for (int horse = 0; horse < 4; ++horse)
        {
            horsePickable = isPickable(die, player, horse);
            horseMovable = probeMove(die, player, horse);
            if (horsePickable && horseMovable)
            {
                pickedHorse = probedHorse;
                moveMarkShown = 1;
                return true;
            }
        }
        return false;
    }

    /**
     * Steps through the four horses starting at startHorse + delta and stops at the first that can
     * move, setting pickedHorse to it. The wrap handles only one step below zero, so delta must be
     * -1, 0 or 1. With delta 0 the same horse is tested each time. startHorse 3 with delta 1 tests
     * 0, 1, 2, 3. startHorse 0 with delta -1 tests 3, 2, 1, 0.
     */
    private boolean findMoveFrom(int die, int player, int startHorse, int delta)
    {
        moveMarkShown = 0;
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
            horsePickable = isPickable(die, player, horse);
            horseMovable = probeMove(die, player, horse);
            if (horsePickable && horseMovable)
            {
                pickedHorse = probedHorse;
                moveMarkShown = 1;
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
     * screen position goes into probedHorseX, probedHorseY and the move mark.
     */
    private boolean isPickable(int die, int player, int horse)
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
            int kind = horseData[horseBase];
            int colour = horseData[horseBase + 1];
            // Coordinate tables hold three values per entry, so entry n starts at n * 3 and only
            // its first two are read. Square 5 reads 15 and 16. The +1 and +75 offsets match
            // findMove and rebuildDrawOrder and must change together.
            int coordIndex = horseData[horseBase + 2] * 3;
            if (kind == 0 && allowHome != 0)
            {
                int playerColour = playerColours[playerCount - 1][player];
                probedHorseX = 1 + LayoutData.homeCoords[playerColour][coordIndex++];
                probedHorseY = 75 + LayoutData.homeCoords[playerColour][coordIndex];
                probedHorse = horse;
                found = true;
                break;
            }
            if (kind == 1)
            {
                probedHorseX = 1 + LayoutData.trackCoords[colour][coordIndex++];
                probedHorseY = 75 + LayoutData.trackCoords[colour][coordIndex];
                probedHorse = horse;
                found = true;
                break;
            }
            if (kind == 2 && allowCaptured != 0)
            {
                int capturer = horseData[horseBase + 3];
                coordIndex = colour * 3;
                probedHorseX = 1 + LayoutData.capturedCoords[capturer][coordIndex++];
                probedHorseY = 75 + LayoutData.capturedCoords[capturer][coordIndex];
                probedHorse = horse;
                found = true;
                break;
            }
            ++pass;
        }
        if (found)
        {
            moveMarkX = probedHorseX;
            moveMarkY = probedHorseY;
        }
        return found;
    }

    /**
     * Checks one horse's move by the die and records its preview. Kind 0 and kind 2 horses
     * move only when the die is 6, and kind 3 never moves. For kind 1 on square 10 and a die of
     * 4 this gives previewFirst 11, previewLength 4, previewLast 14 and previewFirstCopy 11.
     */
    private boolean probeMove(int die, int player, int horse)
    {
        boolean success = false;

        int horseBase = player * 36 + horse * 9;
        int kind = horseData[horseBase];
        int colour = horseData[horseBase + 1];
        int square = horseData[horseBase + 2];
        switch (kind)
        {
            case 0:
                if (die != 6)
                {
                    success = false;
                    break;
                }
                if (tracePath(1, 0, colour) != -1)
                {
                    setPathPreview(1);
                    previewFirst = 1;
                    previewLength = 1;
                    previewLast = 1;
                    previewColour = colour;
                    success = true;
                    break;
                }
                // A failed probe clears the preview left by an earlier one.
                clearPreview();
                success = false;
                break;

            case 1:
                int steps = tracePath(die, square, colour);
                if (steps != -1)
                {
                    previewFirst = square + 1;
                    previewLength = steps;
                    previewLast = steps + square;
                    previewColour = colour;
                    setPathPreview(previewFirst);
                    success = true;
                    break;
                }
                clearPreview();
                success = false;
                break;

            case 2:
                if (die != 6)
                {
                    success = false;
                    break;
                }
                // Kind 2 replaces the preview with previewMode 2, aimed at the horse's homeCoords
                // spot, and clears capturePending. A sound plays on every such probe, including those
                // made by hasMove and findMoveFrom.
                clearPreview();
                previewColour = colour;
                int coordIndex = horse * 3;
                int homeX = LayoutData.homeCoords[colour][coordIndex++];
                int homeY = LayoutData.homeCoords[colour][coordIndex];
                previewMode = 2;
                previewFrame = 0;
                homeMarkX = homeX;
                homeMarkY = homeY;
                capturePending = false;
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
     * shifted by the colour's offset. Squares 52 to 57 lie in the colour's own lane in laneOccupant.
     * Every call rewrites pathOccupant, pathInLane, pathStartSquare and capturePending, and a capture target goes
     * into capturerColour, victimColour and victimSquare.
     */
    private int tracePath(int steps, int square, int colour)
    {
        capturePending = false;
        // Square 57 is the last lane square. From square 55, 2 steps reaches 57 and passes, while
        // 3 steps gives 58 and fails.
        if (square + steps > 57)
        {
            return -1;
        }
        for (int j = 0; j < 7; ++j)
        {
            pathOccupant[j] = -1;
            pathInLane[j] = 0;
        }
        pathStartSquare = square;
        int stepSquare = square + 1;
        int colourOffset = colourOffsets[colour];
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
                pathOccupant[k] = ringOccupant[ringSquare];
                pathInLane[k] = 0;
            }
            else
            {
                pathOccupant[k] = laneOccupant[colour][position - colourOffset];
                pathInLane[k] = 1;
            }
            ++stepSquare;
        }
        // Two occupied squares in a row anywhere on the path block the move.
        if (steps >= 2)
        {
            for (int k = 0; k < steps - 1; ++k)
            {
                if (pathOccupant[k] != -1 && pathOccupant[k + 1] != -1)
                {
                    return -1;
                }
            }
        }
        if (steps > 0)
        {
            if (pathOccupant[steps - 1] == -1)
            {
                return steps;
            }
            // A move may not land on a horse of the same colour.
            if (pathOccupant[steps - 1] == colour)
            {
                return -1;
            }
            capturePending = true;
            capturerColour = colour;
            victimColour = pathOccupant[steps - 1];
            // Turns the landing ring square back into the hit colour's own square so
            // resolveCapture can find that horse by square. Java's % keeps the sign, hence the
            // correction. Colour 0 landing on ring square 6 with a colour 2 horse gives 6 - 26 =
            // -20, -20 % 52 = -20, and adding 52 gives 32. Check: 32 + 26 = 58, and 58 % 52 = 6.
            victimSquare = square + steps + colourOffsets[capturerColour] - colourOffsets[victimColour];
            victimSquare %= 52;
            if (victimSquare < 0)
            {
                victimSquare += 52;
            }
            return steps;
        }
        return steps;
    }

    final void clearLanes()
    {
        for (int i = 0; i < 4; i++)
        {
            for (int j = 0; j < 58; j++)
            {
                // -1 marks an empty lane square; tracePath treats anything else as occupied.
                laneOccupant[i][j] = -1;
            }
        }
    }

    final void clearRing()
    {
        for (int square = 0; square < 52; square++)
        {
            ringOccupant[square] = -1;
        }
    }

    final void rebuildMaps()
    {
        clearRing();
        clearLanes();
        int horseBase = 0;
        for (int i = 0; i < playerCount; i++)
        {
            for (int j = 0; j < 4; j++)
            {
                int kind = horseData[horseBase];
                int colour = horseData[horseBase + 1];
                int square = horseData[horseBase + 2];
                if (kind == 1)
                {
                    int colourOffset = colourOffsets[colour];
                    int position = square + colourOffset;
                    // This is the same ring-or-lane mapping as in tracePath, and the two must stay
                    // identical or move checks read wrong occupancy. Only kind 1 horses occupy
                    // squares.
                    int pastRing = position / (colourOffset + 52);
                    int ringSquare = position % 52;
                    if (pastRing == 0)
                    {
                        ringOccupant[ringSquare] = colour;
                    }
                    else
                    {
                        // laneSquare equals the square itself, so lanes fill only at 52 to 57.
                        int laneSquare = position - colourOffset;
                        laneOccupant[colour][laneSquare] = colour;
                    }
                }
                horseBase += 9;
            }
        }
        // Sums the squares of kind 1 and kind 3 horses per player; paint scales each player's
        // meter from it.
        horseBase = 0;
        for (int i = 0; i < playerCount; i++)
        {
            playerProgress[i] = 0;
            for (int j = 0; j < 4; j++)
            {
                int kind = horseData[horseBase];
                int square = horseData[horseBase + 2];
                if (kind == 1 || kind == 3)
                {
                    playerProgress[i] += square;
                }
                horseBase += 9;
            }
        }
    }

    /**
     * Turns the first horse of any player whose colour and square equal victimColour and victimSquare into
     * kind 2. The capturing colour goes in field 3 and the square is zeroed. Runs only while
     * capturePending is set.
     */
    final void resolveCapture()
    {
        if (capturePending)
        {
            int horseBase = 0;
            for (int i = 0; i < playerCount; i++)
            {
                for (int j = 0; j < 4; j++)
                {
                    int colour = horseData[horseBase + 1];
                    int square = horseData[horseBase + 2];
                    if (colour == victimColour && square == victimSquare)
                    {
                        horseData[horseBase] = 2;
                        horseData[horseBase + 3] = capturerColour;
                        horseData[horseBase + 2] = 0;
                        capturePending = false;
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
     * rebuilt from horseData.
     */
    private void applyMove(int die, int player, int horse)
    {
        if (capturePending)
        {
            addScore(currentPlayer, 3, 0);
        }
        int horseBase = player * 36 + horse * 9;
        int kind = horseData[horseBase];
        int square = horseData[horseBase + 2];
        switch (kind)
        {
            case 0:
                horseData[horseBase] = 1;
                horseData[horseBase + 2] = 1;
                resolveCapture();
                addScore(currentPlayer, 1, 1);
                moveFinished = true;
                break;

            case 1:
                horseData[horseBase + 4] = square;
                horseData[horseBase + 5] = die;
                horseData[horseBase + 6] = 0;
                horseData[horseBase + 7] = 0;
                horseData[horseBase + 8] = 0;
                moveFinished = false;
                hoppingOver = false;
                addScore(currentPlayer, 1, dieValue);
                break;

            case 2:
                horseData[horseBase] = 0;
                horseData[horseBase + 2] = horse;
                moveFinished = true;
                SoundManager.playSound(5, 1);
                break;
        }
        rebuildMaps();
        rebuildDrawOrder();
    }

    /**
     * Panel regions and positions come from row playerCount - 1 of hudLayouts, 14 values. The
     * bottom edge region is drawn only for fewer than four players.
     */
    final void paint(Graphics g)
    {
        int row = playerCount - 1;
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
        boolean drawEdge = playerCount < 4;
        GameUtils.drawImageRegion(g, scoreboardImage, 0, 0, panelSrcX, panelSrcY, panelW, panelH);
        if (drawEdge)
        {
            GameUtils.drawImageRegion(g, scoreboardImage, edgeDestX, edgeDestY, edgeSrcX, edgeSrcY, edgeW, edgeH);
        }
        GameUtils.drawImage(g, dieTrayImage, trayDestX, trayDestY);
        int coordIdx = 0;
        for (int p = 0; p < playerCount; ++p)
        {
            int meterX = LayoutData.meterCoords[coordIdx++];
            int meterY = LayoutData.meterCoords[coordIdx++];
            int colour = playerColours[playerCount - 1][p];
            int progress = playerProgress[p];
            // Multiplying before dividing keeps integer precision. frameWidth 40 and a sum of 57
            // give 2280 / 228 = 10 pixels.
            int fillWidth = meterSprite.frameWidth * progress / 228;
            meterSprite.drawFrameWidth(g, colour, meterX, meterY, fillWidth);
        }
        if (dieFaceShown != 0)
        {
            dieFaceSprite.drawFrame(g, dieFaceFrame, dieDestX, dieDestY, 0);
        }
    }

    /**
     * Each horse's key is its screen y, so horses draw top to bottom. Kind 2 keys are 3 lower, so
     * they draw before horses at the same y. Kinds 1 and 3 both read trackCoords. horseCount ends at
     * playerCount * 4 and must fit the 16 entries.
     */
    final void rebuildDrawOrder()
    {
        horseCount = 0;
        int horseBase = 0;
        int sortCnt = 0;
        for (int p = 0; p < playerCount; ++p)
        {
            for (int horse = 0; horse < 4; ++horse)
            {
                int colour = horseData[horseBase + 1];
                int kind = horseData[horseBase];
                int square = horseData[horseBase + 2];
                int capturer = horseData[horseBase + 3];
                int coordIndex = square * 3;
                if (kind == 0)
                {
                    int y = LayoutData.homeCoords[colour][++coordIndex];
                    int key = 75 + y;
                    sortedKeys[sortCnt] = key;
                    sortedIndex[sortCnt++] = horseBase;
                    horseCount++;
                }
                else if (kind == 2)
                {
                    int captureCoordIndex = horseData[horseBase + 1] * 3;
                    int y = LayoutData.capturedCoords[capturer][++captureCoordIndex];
                    int key = 75 + y - 3;
                    sortedKeys[sortCnt] = key;
                    sortedIndex[sortCnt++] = horseBase;
                    horseCount++;
                }
                else
                {
                    coordIndex++;
                    int y = LayoutData.trackCoords[colour][coordIndex];
                    int key = 75 + y;
                    sortedKeys[sortCnt] = key;
                    sortedIndex[sortCnt++] = horseBase;
                    horseCount++;
                }
                horseBase += 9;
            }
        }
        sortRange(0, horseCount - 1);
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
    private static int interpolate(int a, int b, int t)
    {
        int weightA = 256 - t;
        int partA = (a << 8) * weightA;
        int partB = (b << 8) * t;
        return (partA + partB) >> 16;
    }

    /**
     * Fills hopPoints with four x, y pairs at t = 0, 64, 128 and 192 toward the second point,
     * which is itself not stored. From x 0 to 100 the values are 0, 25, 50, 75.
     */
    final void setHopPoints(int x1, int y1, int x2, int y2)
    {
        for (int i = 0, q = 0; i < 4; i++)
        {
            hopPoints[q++] = interpolate(x1, x2, i << 6); // *64
            hopPoints[q++] = interpolate(y1, y2, i << 6);
        }
    }

    /**
     * Adds points for an event type and caps the player at 999; unknown types add nothing. Type 1
     * scores the last tracePath, so it must follow the probe of the moved horse. It adds 10 when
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
                    if (pathInLane[k] == 1)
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
                if (pathStartSquare == 51 && laneSteps != 6)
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

        int total = playerScores[player] + points;
        if (total > 999)
        {
            total = 999;
        }
        playerScores[player] = total;
    }

    /**
     * Adds 52 per finished horse and the square of each kind 1 horse below square 52, capped at
     * 999. Stored 120 with squares 10 and 30 and one finished horse gives 212.
     */
    final int totalScore(int player)
    {
        int score = playerScores[player];
        int bonus = 0;
        int horseBase = player * 36;
        for (int i = 0; i < 4; ++i)
        {
            int kind = horseData[horseBase];
            if (kind == 1)
            {
                int square = horseData[horseBase + 2];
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
