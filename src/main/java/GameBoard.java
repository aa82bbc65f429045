/*
 * Runs one backgammon game drawn on a 13 by 13 isometric cell grid. tick() advances a numbered
 * phase once per frame: opening roll, dice roll, origin pick, target pick, move animation, end of
 * turn and end screen. paint() first loads one sprite per call, then draws the board and the layer
 * for the current phase. The 28-entry board array is the shared state: points 1..24 hold signed
 * counts (positive white, negative black), 25 and 0 are the white and black bars, and 26 and 27
 * the white and black trays. maxPlayablePips, updateReachable and markReachable make the player
 * use the largest playable pip total, searchBestMove picks the computer's sequence, and both fill
 * the moves array that the two animate methods replay. save() and the restore block in paint()
 * stream the same fields in the same order through PreferenceStore.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds all game state in fields that tick() and paint() read and write in turn; the helpers below
 * need board, boardCopy and reachFrom, which are created only when loading reaches step 20 in
 * paint().
 */
final class GameBoard {
	/**
	 * Vertical bob in pixels for the bear-off hint piece, indexed by frameCounter modulo 13, so
	 * the piece hops for nine frames and rests for four.
	 */
	private int[] bounceOffsets = {0, 3, 5, 6, 7, 7, 6, 5, 3, 0, 0, 0, 0};
	/**
	 * Pixel nudges as x,y pairs for the four grid quadrants; cellPosition picks pair 0, 2, 4 or 6
	 * by adding 2 for a column past 6 and 4 for a row past 6.
	 */
	private int[] quadrantOffsets = {2, 0, 2, 1, 0, 0, 2, 0};
	/**
	 * Per piece type, an x,y pair subtracted from the cell position to anchor the sprite; type t
	 * uses entries 2t and 2t+1.
	 */
	private int[] spriteOffsets = {5, 4, 5, 4, 5, 4, 5, 4, 5, 5, 5, 5, 5, 5};
	/**
	 * Ascending rating gaps; after a game against the computer, the index of the first entry not
	 * below the gap becomes the level that adjusts the rating change, capped at 15.
	 */
	private int[] thresholds = {11, 33, 55, 78, 101, 125, 150, 177, 206, 238, 274, 315, 365, 429, 524, 720};
	boolean vsComputer = false;
	boolean over;
	boolean started;
	private boolean updating = false;
	private boolean optionFlag = false;
	private boolean modeFlag = false;
	private boolean statusFlag = false;
	private boolean freshGame = true;
	private boolean whiteTurn = true;
	private boolean whiteStarts = true;
	private boolean waitingKey;
	private boolean boardReady;
	private boolean auxFlag;
	private boolean computerWhite;
	private boolean movingWhite;
	/**
	 * Dual use: in phase 11 it marks the points that may be picked as origin, in phase 12 the
	 * landing points of the picked origin; selection, arrows and the bear-off hint read whichever
	 * is current.
	 */
	private boolean[] reachable = new boolean[28];
	private boolean onBar;
	private boolean bearOffShown;
	private int bearOffFrame = 0;
	private int diceX;
	private int diceY;
	/**
	 * 1 while loading sprites, 2 once the board is shown.
	 */
	int screen;
	int loadStep;
	int width;
	int height;
	private int lastSelected;
	/**
	 * Phase to resume once the bear-off animation of phase 18 has played.
	 */
	private int returnPhase;
	private int gridX;
	private int gridY;
	private int targetCount;
	private int boardX;
	private int boardY;
	/**
	 * Runs 0..256 along movePath, 16 per tick, so one step takes 16 ticks.
	 */
	private int moveProgress;
	/**
	 * rollState arms the roll in phase 10; rollFrame drives the dice button and is advanced by
	 * paint while rolling.
	 */
	private int rollState;
	private int rollFrame;
	int frameCounter = 0;
	/**
	 * Dice of the target under the selection, bit per die index, hidden on alternate frames in
	 * phase 12.
	 */
	private int usedDiceMask;
	private int displayedRating = 0;
	private int pendingIntros;
	/**
	 * Selects the branch of tick's switch; negative values are a countdown and 18 is the bear-off
	 * animation drawn by paint.
	 */
	private int phase = 0;
	private int gameCounter = 1;
	private int extraCounter = 0;
	private int tickCount = 0;
	private int clearCounter;
	private int idleCounter;
	private int selected;
	private int spareValue = 0;
	private int diceCount = 0;
	/**
	 * Bit n is set while dice[n] may still be used this turn.
	 */
	private int diceMask;
	private int spareMask;
	private int moveCount;
	private int rating;
	private int previousRating;
	private int opponentRating;
	/**
	 * 255 or 0, masking the random leaf score at difficulty 0.
	 */
	private int randomMask;
	/**
	 * Point in the low byte and stack slot from bit 8 up, e.g. 13 + (2 << 8) for the third slot of
	 * point 13.
	 */
	private int animFrom = 0;
	private int animTo = 0;
	private int animIndex = 0;
	private int difficulty = 2;
	/**
	 * totalPips is the most pips the dice can play this turn and usedPips what has been played; a
	 * turn is over when they match.
	 */
	private int totalPips;
	private int usedPips;
	private int historyCount;
	private int winType = 0;
	private int winner;
	private int finalScore;
	private Image arrowImage;
	private Image loadingImage;
	private Image boardImage;
	private Image selectorImage;
	private Image dicePanelImage;
	private Image gaugePanelImage;
	private Image diceButtonImage;
	private Image diceRollImage;
	private Image diceImage;
	private Image digitsImage;
	private Image gaugeImage;
	private Image headerImage;
	private Image turnIconImage;
	private Image whiteTrayImage;
	private Image blackTrayImage;
	private Image[] pieceImages;
	private Image[] barImages;
	/**
	 * 13 by 13 grid rebuilt each tick: -1 is empty, otherwise the low byte is a piece or marker
	 * type and the bits above count the extra pieces stacked on it.
	 */
	private int[] cells = new int[169];
	/**
	 * Fixed Bezier paths read as interleaved x,y pairs, one for the dice button slide and one for
	 * the tumbling dice.
	 */
	private int[] diceButtonPath = GameUtils.bezierPoints(257, 61, 257, 111, 137, 111, 147, 121, 32);
	private int[] diceRollPath = GameUtils.bezierPoints(177, 121, 154, 155, 107, 117, 95, 112, 32);
	/**
	 * Path of the piece being moved; buildMovePath replaces it for every step.
	 */
	private int[] movePath = GameUtils.bezierPoints(160, 140, 137, 174, 90, 136, 78, 131, 32);
	/**
	 * Hint targets for the current origin: targets holds points (26 or 27 for bearing off), and
	 * targetDice in the same slot packs the die value of each step, one byte per step.
	 */
	private int[] targets = new int[16];
	private int[] targetDice = new int[16];
	/**
	 * Progress bars on a scale of 256; 360 pips (15 pieces times 24) fills a bar.
	 */
	private int[] pipGauge = new int[2];
	/**
	 * Points each side earned by hitting, added to the winner's final score.
	 */
	private int[] bonusPoints = new int[2];
	/**
	 * Bar counts seen on the previous tick, so tick can tell how many pieces were newly hit.
	 */
	private int[] barCounts = new int[2];
	/**
	 * Per-step snapshots taken when the player confirms an origin; searchBestMove reuses
	 * savedBoards and savedUsedPips as per-depth scratch, indexed by depth - 1.
	 */
	private int[] savedUsedPips = new int[4];
	private int[] savedDiceMask = new int[4];
	/**
	 * historyMoves[k] is the index in moves of the first step of the k-th confirmed origin, where
	 * its animation starts.
	 */
	private int[] historyMoves = new int[4];
	private int[] dice = new int[4];
	/**
	 * Move sequence as from,to point pairs; moveCount says how many entries are valid.
	 */
	private int[][] moves = new int[4][2];
	private int[][] savedBoards = new int[4][28];
	/**
	 * Signed piece counts per point as described at the top; created when loading ends, so save()
	 * and tick() need loading to have finished.
	 */
	private int[] board;
	private int[] boardCopy;
	/**
	 * Per landing point, how markReachable reached it: low byte the previous point, bits 8 and up
	 * the die index, -1 when not reached.
	 */
	private int[] reachFrom;
	/**
	 * Computer weighting: threats[from][to] grows with the number of dice rolls that could carry a
	 * piece from one point to the other.
	 */
	private byte[][] threats = new byte[28][28];
	/**
	 * Grid cell of the selector from the last paint in phase 11, used by tick to place the
	 * highlight; null when nothing is selected.
	 */
	private IntPair selectorCell;
	private Random random = new Random();
	/**
	 * Set while a computer bear-off waits for its tray animation, so the second pass through phase
	 * 2 adds the piece for good.
	 */
	private boolean bearOffPending = false;

	/**
	 * Serializes the fields in a fixed order and hands the bytes to the slot of the current game;
	 * the restore block in paint reads them back in exactly this order, so any added, removed or
	 * reordered write must be mirrored there. An exception skips the slot write silently, but the
	 * preferences are still saved.
	 */
	public final void save() {
		System.out.println("SAVE...");
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeBoolean(over);
			dos.writeBoolean(started);
			dos.writeBoolean(updating);
			dos.writeBoolean(optionFlag);
			dos.writeBoolean(modeFlag);
			dos.writeBoolean(statusFlag);
			dos.writeBoolean(freshGame);
			dos.writeBoolean(whiteTurn);
			dos.writeBoolean(whiteStarts);
			dos.writeBoolean(waitingKey);
			dos.writeBoolean(boardReady);
			dos.writeBoolean(auxFlag);
			dos.writeBoolean(computerWhite);
			dos.writeBoolean(movingWhite);
			dos.writeBoolean(onBar);
			dos.writeInt(screen);
			dos.writeInt(loadStep);
			dos.writeInt(width);
			dos.writeInt(height);
			dos.writeInt(lastSelected);
			dos.writeInt(returnPhase);
			dos.writeInt(gridX);
			dos.writeInt(gridY);
			dos.writeInt(targetCount);
			dos.writeInt(boardX);
			dos.writeInt(boardY);
			dos.writeInt(moveProgress);
			dos.writeInt(rollState);
			dos.writeInt(rollFrame);
			dos.writeInt(frameCounter);
			dos.writeInt(usedDiceMask);
			dos.writeInt(displayedRating);
			dos.writeInt(pendingIntros);
			dos.writeInt(phase);
			dos.writeInt(gameCounter);
			dos.writeInt(extraCounter);
			dos.writeInt(tickCount);
			dos.writeInt(clearCounter);
			dos.writeInt(idleCounter);
			dos.writeInt(selected);
			dos.writeInt(spareValue);
			dos.writeInt(diceCount);
			dos.writeInt(diceMask);
			dos.writeInt(spareMask);
			dos.writeInt(moveCount);
			dos.writeInt(rating);
			dos.writeInt(previousRating);
			dos.writeInt(opponentRating);
			dos.writeInt(randomMask);
			dos.writeInt(animFrom);
			dos.writeInt(animTo);
			dos.writeInt(animIndex);
			dos.writeInt(difficulty);
			dos.writeInt(totalPips);
			dos.writeInt(usedPips);
			dos.writeInt(historyCount);
			dos.writeInt(winType);
			dos.writeInt(bearOffFrame);
			dos.writeInt(finalScore);
			// A null selector is stored as -1,-1, which the restore turns back into null.
			if (selectorCell == null) {
				dos.writeInt(-1);
				dos.writeInt(-1);
			} else {
				dos.writeInt(selectorCell.originX);
				dos.writeInt(selectorCell.originY);
			}
			for (int i = 0; i < movePath.length; i++) {
				dos.writeInt(movePath[i]);
			}
			for (int i = 0; i < 16; i++) {
				dos.writeInt(targets[i]);
				dos.writeInt(targetDice[i]);
			}
			for (int i = 0; i < 2; i++) {
				dos.writeInt(pipGauge[i]);
			}
			for (int i = 0; i < 4; i++) {
				dos.writeInt(dice[i]);
				dos.writeInt(savedUsedPips[i]);
				dos.writeInt(savedDiceMask[i]);
				dos.writeInt(historyMoves[i]);
			}
			// Needs board, boardCopy and reachFrom, which exist only after loading; before that
			// the null access throws and the catch skips the slot write.
			for (int i = 0; i < 28; i++) {
				dos.writeInt(board[i]);
				dos.writeInt(boardCopy[i]);
				dos.writeInt(reachFrom[i]);
			}
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 2; j++) {
					dos.writeInt(moves[i][j]);
				}
			}
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 28; j++) {
					dos.writeInt(savedBoards[i][j]);
				}
			}
			for (int i = 0; i < 28; i++) {
				dos.writeBoolean(reachable[i]);
				for (int j = 0; j < 28; j++) {
					dos.writeByte(threats[i][j]);
				}
			}
			// pipGauge is written a second time here and the restore reads it twice as well, so
			// both copies have to stay in step.
			for (int i = 0; i < 2; i++) {
				dos.writeInt(pipGauge[i]);
			}
			for (int i = 0; i < 2; i++) {
				dos.writeInt(barCounts[i]);
			}
			for (int i = 0; i < 2; i++) {
				dos.writeInt(bonusPoints[i]);
			}
			dos.flush();
			PreferenceStore.saveSlot(baos, GameScreen.gameSelect);
			baos.close();
			dos.close();
		} catch (Exception ignored) {
		}
		PreferenceStore.savePreferences();
	}

	/**
	 * Advances the game by one frame while the board screen is up and returns -1 until the end
	 * screen is confirmed, then switches to the main menu and returns that state. Each call first
	 * recounts hits and rebuilds the cell grid from the board, so markers placed later in the same
	 * call sit on fresh piece positions and last one frame.
	 */
	public final int tick() {
		if (screen == 2) {
			// pieces newly sent to the bar give the other side bonus points
			for (int side = 0; side < 2; side++) {
				int onBarNow = side == 0 ? Math.abs(board[25]) : Math.abs(board[0]);
				int added = onBarNow - barCounts[side];
				// Example: white's bar count rising from 0 to 2 between ticks gives black 6
				// points; a falling count, a piece re-entering, only lowers the stored value.
				if (added > 0) {
					barCounts[side] = onBarNow;
					bonusPoints[side ^ 1] += added * 3;
				} else {
					barCounts[side] = onBarNow;
				}
			}
			clearCells();
			// Points 1..12 fill rows 0..12 from column 0, skipping row 6. Points 13..25 fill the
			// same rows from column 12. Point 0 and point 25 map to row -1, which setCell ignores;
			// drawBarPieces draws the bar.
			for (int point = 0; point < 13; point++) {
				// Row skips 6, so point 7 lands on row 7 and point 1 on row 0; up to six pieces
				// fill columns 0..5 and a seventh stacks again on column 0.
				int row = point - 1;
				if (point > 6) {
					row++;
				}
				int count = board[point];
				int type;
				if (count < 0) {
					type = 1;
					count = -count;
				} else {
					type = 0;
				}
				for (int n = 0; n < count; n++) {
					setCell(n % 6, row, type);
				}
			}
			for (int point = 13; point < 26; point++) {
				// Mirrored side: point 13 gets row 12, point 18 row 7, point 19 row 5 and point 24
				// row 0, with columns running from 12 down to 7.
				int row = 25 - point;
				if (point > 18) {
					row--;
				}
				int count = board[point];
				int type;
				if (count < 0) {
					type = 1;
					count = -count;
				} else {
					type = 0;
				}
				for (int n = 0; n < count; n++) {
					setCell(12 - n % 6, row, type);
				}
			}
			// pips travelled by each side, shown in the gauges
			pipGauge[0] = 128;
			int negativePips = 0;
			int positivePips = 0;
			// White counts 25 - point per piece and black counts point, and each borne-off piece
			// adds 24, so 15 off give 360. Example: the opening white position gives 5*19 + 3*17 +
			// 5*12 + 2*1 = 208, scaled to 208*256/360 = 147.
			for (int point = 1; point <= 24; point++) {
				if (board[point] < 0) {
					negativePips -= board[point] * point;
				} else {
					positivePips += board[point] * (25 - point);
				}
			}
			int blackTotal = negativePips - board[27] * 24 - board[25];
			int whiteTotal = positivePips + board[26] * 24 + board[0];
			pipGauge[1] = (blackTotal << 8) / 360;
			pipGauge[0] = (whiteTotal << 8) / 360;
			// A negative phase is a countdown set when loading ends with pendingIntros left: -256
			// or -512 rises by one per tick until it reaches -5, then the opening roll of phase 6
			// starts.
			if (phase < 0) {
				if (phase >= -5) {
					phase = 6;
				} else {
					phase++;
				}
			} else {
				updating = true;
				switch (phase) {
					case 0:
						// Phase 0 waits for fire (key 8), then phase 9 clears the history and
						// rolls.
						if (isKeyPressed(8)) {
							phase = 9;
						}
						break;
					// Computer step animation: once moveProgress reaches 256 the target is checked
					// and the board updated.
					case 2: {
						moveProgress += 16;
						if (moveProgress >= 256) {
							// The target holds a piece of the other colour, which canMove allows
							// only when it is single. The mover takes the point, and the hit piece
							// becomes the next pseudo-step toward its bar; moveProgress stays at
							// 256 or more, so the following tick adds it to the bar at once.
							if (board[animTo & 0xff] != 0 && board[animTo & 0xff] > 0 != movingWhite) {
								// a single opposing piece on the target goes to the bar first
								movingWhite = !whiteTurn;
								animFrom = moves[animIndex][1] + 512;
								animTo = movingWhite ? 25 : 0;
								// Slot of the hit piece on the bar, capped at 5.
								animTo += Math.min(Math.abs(board[animTo]) + 1, 5) << 8;
								board[moves[animIndex][1]] = whiteTurn ? 1 : -1;
								break;
							}
							// The piece lands first; a tray target then takes a detour: the count
							// is undone, phase 18 plays the tray animation in paint and returns
							// here, and bearOffPending lets the second pass keep the count.
							board[animTo & 0xff] += movingWhite ? 1 : -1;
							if ((animTo & 0xff) > 25 && !bearOffPending) {
								board[animTo & 0xff] -= movingWhite ? 1 : -1;
								returnPhase = phase;
								phase = 18;
								bearOffPending = true;
								break;
							}
							// Starts the next step of the computer's sequence, or ends the turn
							// when none is left.
							animateComputerMove(++animIndex);
							bearOffPending = false;
						}
						break;
					}
					case 3:
						// Phase 3 waits for the dice button (key 128, also a touch near it); on
						// black's turn against the computer it goes straight on.
						if (!whiteTurn && vsComputer || isKeyPressed(128)) {
							phase = 10;
						}
						break;
					// Phase 4 removes one piece of the computer's colour every 8 ticks, taking the
					// lowest occupied point first; once that colour has no pieces left the end
					// screen of phase 17 follows.
					case 4: {
						if ((clearCounter & 7) == 7) {
							int point;
							for (point = 0; point < 28 && (board[point] == 0 || board[point] < 0 == computerWhite); point++) {}
							if (point < 28) {
								board[point] += computerWhite ? -1 : 1;
							}
							int next;
							for (next = 0; next < 28 && (board[next] == 0 || board[next] < 0 == computerWhite); next++) {}
							if (next >= 28) {
								phase = 17;
							}
						}
						clearCounter++;
						break;
					}
					// Phase 5 starts a turn on fire: with a legal move the player picks an origin
					// (phase 11), otherwise phase 13 with overlay 90; when the computer is to move
					// it rolls at once and waits in phase 3.
					case 5:
						if (isKeyPressed(8)) {
							if (startTurn(whiteTurn)) {
								phase = 11;
							} else {
								phase = 13;
								if (!whiteTurn && vsComputer) {
									GameScreen.resetOverlay();
								} else {
									GameScreen.showOverlay(90, 0, 4);
								}
							}
							if (vsComputer && whiteTurn == computerWhite && phase == 11) {
								rollDice();
								phase = 3;
							}
						}
						break;
					// Opening roll: a higher first die gives white the first turn, and a tie, a
					// double with four dice, gives it to black. diceMask 3 shows both dice until
					// startTurn resets it.
					case 6:
						rollDice();
						SoundManager.playSound(1, 1);
						phase = 3;
						diceMask = 3;
						whiteStarts = dice[0] > dice[1];
						whiteTurn = whiteStarts;
						waitingKey = false;
						break;
					// Same as phase 2 for the player's steps; bearing off is animated by
					// animatePlayerMove after the last step instead.
					case 8: {
						moveProgress += 16;
						if (moveProgress >= 256) {
							if (board[animTo & 0xff] != 0 && board[animTo & 0xff] > 0 != movingWhite) {
								movingWhite = !whiteTurn;
								animFrom = moves[animIndex][1] + 512;
								animTo = movingWhite ? 25 : 0;
								animTo += Math.min(Math.abs(board[animTo]) + 1, 5) << 8;
								board[moves[animIndex][1]] = whiteTurn ? 1 : -1;
								break;
							}
							board[animTo & 0xff] += movingWhite ? 1 : -1;
							animatePlayerMove(++animIndex);
						}
						break;
					}
					// New turn: clears the move history, rolls, and waits in phase 3 for the dice
					// button.
					case 9:
						historyCount = 0;
						moveCount = 0;
						phase = 3;
						rollDice();
						break;
					// Dice roll animation: the first tick arms rollState, then it waits until
					// paint has advanced rollFrame from 10 past 49, about 40 frames, before the
					// turn starts. On the computer's turn with a legal move, phase 16 searches its
					// move.
					case 10: {
						boolean rolled;
						switch (rollState) {
							case 0:
								rollState = 1;
								rolled = false;
								break;
							case 1:
								rolled = rollFrame > 49;
								break;
							default:
								rolled = false;
								break;
						}
						if (rolled) {
							if (startTurn(whiteTurn)) {
								phase = 11;
							} else {
								phase = 13;
								if (!whiteTurn && vsComputer) {
									GameScreen.resetOverlay();
								} else {
									GameScreen.showOverlay(90, 0, 4);
								}
							}
							if (vsComputer && whiteTurn == computerWhite && phase == 11) {
								phase = 16;
							}
						}
						break;
					}
					// Origin pick: left or right steps the selection, the hint targets for that
					// origin are rebuilt, and fire confirms; a piece on the bar is confirmed
					// without a key.
					case 11: {
						moveSelection();
						if (selectorCell != null && !onBar) {
							setCell(selectorCell.originX, selectorCell.originY, whiteTurn ? 4 : 5);
						}
						if (selected != 25 && selected != 0) {
							onBar = false;
						} else {
							onBar = true;
						}
						int from = selected;
						targetCount = 0;
						int direction = whiteTurn ? -1 : 1;
						// one byte per used die index
						int diceIds = -1;
						// Tries each ordering of the enabled dice, going one die further only
						// while the previous landing was open. Example: white from 13 with 3 and 5
						// adds 10, then 5, then 8, and meets 5 again as a duplicate.
						for (int first = 0; first < diceCount; first++) {
							if ((diceMask & 1 << first) != 0) {
								diceIds = diceIds & ~0xff | first;
								// For a side on the bar, combined moves are listed only when at
								// most one piece is there, so the others must enter first.
								if (!addTarget(from, dice[first] * direction, diceIds, whiteTurn, 0)
										&& (!onBar || (!whiteTurn || board[25] <= 1) && (whiteTurn || board[0] >= -1))) {
									for (int second = 0; second < diceCount; second++) {
										if (second != first && (diceMask & 1 << second) != 0) {
											diceIds = diceIds & ~0xff00 | second << 8;
											if (!addTarget(from, (dice[first] + dice[second]) * direction, diceIds, whiteTurn,
													dice[first] * direction)) {
												for (int third = 0; third < diceCount; third++) {
													if (third != second && third != first && (diceMask & 1 << third) != 0) {
														diceIds = diceIds & ~0xff0000 | third << 16;
														if (!addTarget(from,
																(dice[first] + dice[second] + dice[third]) * direction, diceIds,
																whiteTurn, dice[second] * direction)) {
															for (int fourth = 0; fourth < diceCount; fourth++) {
																if (fourth != first && fourth != second && fourth != third
																		&& (diceMask & 1 << fourth) != 0) {
																	diceIds = diceIds & 0xffffff | third << 24;
																	addTarget(from,
																			(dice[first] + dice[second] + dice[third]
																			+ dice[fourth]) * direction, diceIds, whiteTurn,
																			dice[third] * direction);
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
						if (allPiecesHome(whiteTurn)) {
							// when bearing off with a single die is possible, only offer that target
							int offTarget = whiteTurn ? 26 : 27;
							for (int n = 0; n < targetCount; n++) {
								if (targets[n] == offTarget) {
									// Counts the steps that used a die, one non-zero byte each.
									int usedDice = 0;
									int packed = targetDice[n];
									for (int slot = 0; slot < 4; slot++) {
										if ((packed & 0xff) != 0) {
											usedDice++;
										}
										packed >>= 8;
									}
									if (usedDice <= 1) {
										targets[0] = targets[n];
										targetDice[0] = targetDice[n];
										targetCount = 1;
										break;
									}
								}
							}
						}
						// Markers blink, shown on frames 6..9 of every 10.
						if (frameCounter % 10 > 5) {
							markTargets(selected);
						}
						// Without fire the origin stays unconfirmed, unless it is a bar point (0
						// or 25), which is taken at once.
						if (!isKeyPressed(8) && selected != 25 && selected != 0) {
							break;
						}
						lastSelected = selected;
						// Snapshot kept per step; the board itself does not change until a target
						// is confirmed.
						System.arraycopy(board, 0, savedBoards[moveCount], 0, 28);
						savedUsedPips[moveCount] = usedPips;
						savedDiceMask[moveCount] = diceMask;
						historyMoves[historyCount] = moveCount;
						historyCount++;
						moves[moveCount++][0] = selected;
						for (int n = 0; n < 28; n++) {
							reachable[n] = false;
							reachFrom[n] = -1;
						}
						// reachable now switches from origins to the landing points of this
						// origin, and the first of them is selected for phase 12.
						markReachable(whiteTurn, from, diceMask);
						selectFirstReachable(whiteTurn);
						phase = 12;
						break;
					}
					// Target pick: the right softkey (key 4) cancels the origin unless it is on
					// the bar, and fire builds the steps for the chosen target and animates them.
					case 12: {
						moveSelection();
						boolean undone;
						if (onBar) {
							undone = false;
						} else if (!isKeyPressed(4)) {
							undone = false;
						} else {
							// Undo only rolls back the counters; the board was not touched since
							// phase 11, so recomputing the origins is enough.
							historyCount--;
							moveCount--;
							updateReachable(whiteTurn);
							selectFirstReachable(whiteTurn);
							phase = 11;
							undone = true;
						}
						if (!undone) {
							if (selectorCell != null && !onBar) {
								setCell(selectorCell.originX, selectorCell.originY, whiteTurn ? 4 : 5);
							}
							if (frameCounter % 10 > 5) {
								markTargets(selected);
							}
							if (isKeyPressed(8)) {
								SoundManager.playSound(5, 1);
								lastSelected = selected;
								// buildPath fills moves from the confirmed origin onward, and the
								// animation starts at the index stored for this pick in
								// historyMoves.
								if (buildPath(moves[moveCount - 1][0], selected)) {
									animatePlayerMove(historyMoves[historyCount - 1]);
								}
							}
						}
						break;
					}
					// Turn with no legal move: waits for fire, or goes on at once on black's turn
					// against the computer.
					case 13:
						if (!whiteTurn && vsComputer || isKeyPressed(8)) {
							phase = 14;
						}
						break;
					// End of turn: if the side that moved has borne off all 15 the game ends in
					// phase 15, otherwise the other side rolls in phase 9.
					case 14:
						if (hasWon(whiteTurn)) {
							phase = 15;
							winner = whiteTurn ? 0 : 1;
							winType = computeWinType(hasWon(true));
							String[] names = new String[2];
							names[0] = GameScreen.fontBank.decodeIndices(GameScreen.playerNames[GameScreen.gameSelect][0]);
							if (vsComputer) {
								names[1] = GameScreen.textFont.decodeById(63);
							} else {
								names[1] = GameScreen.fontBank.decodeIndices(GameScreen.playerNames[GameScreen.gameSelect][1]);
							}
							// The score is the winner's hit bonus plus 150 plus 50, 100 or 300 by
							// win type; e.g. 6 bonus points and win type 1 give 6 + 150 + 100 =
							// 256.
							int score = bonusPoints[winner];
							score += 150;
							if (winType == 0) {
								score += 50;
							}
							if (winType == 1) {
								score += 100;
							}
							if (winType == 2) {
								score += 300;
							}
							finalScore = score;
							if (vsComputer && winner != 0) {
								SoundManager.playSound(3, 1);
							} else {
								SoundManager.playSound(2, 1);
							}
							int[] scores = new int[1];
							scores[0] = score;
							String[] scoreNames = new String[1];
							scoreNames[0] = names[winner];
							GameScreen.insertScores(GameScreen.gameSelect, scores, scoreNames);
							// The rating change is 16 plus or minus level, times winType + 1,
							// signed by the result; level adds to a win over a higher-rated
							// opponent and to a loss against a lower-rated one. Example: rating
							// 1500 against 2000 is a gap of 500, whose first threshold not below
							// it is 524 at index 14; a single win adds 30, a gammon loss subtracts
							// (16 - 14) * 2 = 4.
							if (vsComputer) {
								previousRating = rating;
								boolean humanWon = hasWon(!computerWhite);
								int gap = Math.abs(opponentRating - rating);
								int level;
								for (level = 0; thresholds[level] < gap && level < 15; level++) {}
								rating += (16 + (opponentRating > rating == humanWon ? level : -level))
										* (humanWon ? winType + 1 : -(winType + 1));
								displayedRating = rating;
							}
							break;
						}
						whiteTurn = !whiteTurn;
						phase = 9;
						moveCount = 0;
						break;
					case 16: {
						// computer turn: weigh how often each point can be reached, then search a move
						moveCount = 0;
						for (int from = 0; from < 28; from++) {
							for (int to = 0; to < 28; to++) {
								threats[from][to] = 0;
							}
						}
						// For each start point and die, the step upward counts 11 when not held by
						// two or more white pieces, each sum with a different second die counts 2,
						// and repeats of the same die count 1 each for up to three more steps; the
						// step downward mirrors this against black. Ends clamp to 25 and 0.
						for (int from = 0; from < 26; from++) {
							for (int die = 1; die < 7; die++) {
								int up = Math.min(from + die, 25);
								if (board[up] < 2) {
									threats[from][up] += 11;
									for (int other = 1; other < 7; other++) {
										if (other != die && board[Math.min(up + other, 25)] < 2) {
											threats[from][Math.min(up + other, 25)] += 2;
										}
									}
									for (int n = 0; n < 3 && board[up] < 2 && up < 25; n++) {
										up = Math.min(up + die, 25);
										if (board[up] < 2) {
											threats[from][up]++;
										}
									}
								}
								int down = Math.max(from - die, 0);
								if (board[down] > -2) {
									threats[from][down] += 11;
									for (int other = 1; other < 7; other++) {
										if (other != die && board[Math.max(down - other, 0)] > -2) {
											threats[from][Math.max(down - other, 0)] += 2;
										}
									}
									for (int n = 0; n < 3 && board[down] > -2 && down > 0; n++) {
										down = Math.max(down - die, 0);
										if (board[down] > -2) {
											threats[from][down]++;
										}
									}
								}
							}
						}
						// At difficulty 0 about half the turns get a zero mask, so every sequence
						// scores 0 and the first complete one is kept; otherwise scores are random
						// in 0..255.
						if (difficulty == 0) {
							randomMask = (nextRandom() & 7) < 4 ? 255 : 0;
						}
						// The search starts at the mover's bar point and walks in its direction
						// with a starting best of -32024.
						searchBestMove(whiteTurn, diceMask, whiteTurn ? 25 : 0, diceCount, -32024);
						animateComputerMove(0);
						break;
					}
					default:
						break;
				}
				// Fire also clears waitingKey, whatever the phase.
				if (isKeyPressed(8)) {
					waitingKey = false;
				}
				tickCount++;
				// The undo softkey is offered only while picking a target for a piece that did not
				// come from the bar.
				if (phase == 12 && !onBar) {
					GameScreen.setSoftkeys(4, 2);
				} else {
					GameScreen.setSoftkeys(-1, 2);
				}
				updating = false;
			}
		}
		// Only confirming the end screen leaves the game. It returns STATE_MAINMENU then and -1 otherwise.
		if (phase != 15 && phase != 17 || GameScreen.pressedKey != -5) {
			return -1;
		}
		// freshStart makes the next load skip this slot once, so a finished game is not restored.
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

	/**
	 * Draws the current screen. While screen is 1 it loads one sprite per call behind a progress
	 * bar, and on the last step sets up a new game and restores the saved slot if allowed. While
	 * screen is 2 it draws the board, header, gauges and dice, then the layer for the phase. It
	 * also advances frameCounter, and in phases 10 and 18 the roll and bear-off animations, so
	 * their speed follows the paint rate.
	 */
	public final void paint(Graphics graphic) {
		switch (screen) {
			case 1: {
				WheelScreen.paintBackground(graphic);
				// one resource is loaded per frame
				switch (loadStep) {
					case 0:
						loadingImage = GameUtils.loadSprite(49, 12);
						break;
					case 1:
						boardImage = GameUtils.loadSprite(50, 12);
						break;
					case 2:
						// Slots 2 and 3 reuse the piece sprites for the target markers, and slots
						// 4 and 5 share one highlight sprite.
						pieceImages = new Image[6];
						pieceImages[0] = GameUtils.loadSprite(51, 12);
						break;
					case 3:
						pieceImages[1] = GameUtils.loadSprite(52, 12);
						break;
					case 4:
						pieceImages[2] = GameUtils.loadSprite(51, 12);
						break;
					case 5:
						pieceImages[3] = GameUtils.loadSprite(52, 12);
						break;
					case 6:
						pieceImages[4] = GameUtils.loadSprite(55, 12);
						pieceImages[5] = pieceImages[4];
						break;
					case 7:
						dicePanelImage = GameUtils.loadSprite(53, 12);
						break;
					case 8:
						diceButtonImage = GameUtils.loadSprite(54, 12);
						break;
					case 9:
						barImages = new Image[2];
						barImages[0] = GameUtils.loadSprite(56, 12);
						barImages[1] = GameUtils.loadSprite(57, 12);
						break;
					case 10:
						digitsImage = GameUtils.loadSprite(58, 12);
						break;
					case 11:
						whiteTrayImage = GameUtils.loadSprite(59, 12);
						break;
					case 12:
						blackTrayImage = GameUtils.loadSprite(60, 12);
						break;
					case 13:
						diceImage = GameUtils.loadSprite(68, 13);
						break;
					case 14:
						arrowImage = GameUtils.loadSprite(66, 13);
						break;
					case 15:
						headerImage = GameUtils.loadSprite(64, 13);
						turnIconImage = GameUtils.loadSprite(65, 13);
						break;
					case 16:
						gaugePanelImage = GameUtils.loadSprite(61, 13);
						break;
					case 17:
						gaugeImage = GameUtils.loadSprite(63, 13);
						break;
					case 18:
						diceRollImage = GameUtils.loadSprite(69, 13);
						break;
					case 19:
						selectorImage = GameUtils.loadSprite(67, 13);
						break;
					default:
						break;
				}
				loadStep++;
				// progress bar
				int panelWidth = GameUtils.imageWidth(WheelScreen.panelImage);
				int panelHeight = GameUtils.imageHeight(WheelScreen.panelImage);
				int fullWidth = panelWidth << 1;
				// The bar is the panel image cut in two halves that grow from its left and right
				// edges; e.g. a 60 px panel at step 10 gives progress 60, drawn as its leftmost
				// and rightmost 30 px side by side, with the loading sprite at the right end.
				int progress = fullWidth * loadStep / 20;
				int x = (GameScreen.SCREEN_WIDTH - fullWidth) / 2;
				int y = (GameScreen.SCREEN_HEIGHT >> 1) - panelHeight - 2;
				GameUtils.drawImageRegion(graphic, WheelScreen.panelImage, x, y, 0, 0, progress >> 1, panelHeight);
				GameUtils.drawImageRegion(graphic, WheelScreen.panelImage, x + (progress >> 1), y, panelWidth - (progress >> 1), 0,
						progress >> 1, panelHeight);
				if (loadingImage != null) {
					GameUtils.drawImage(graphic, loadingImage, x + progress, y + (panelHeight - loadingImage.getHeight() >> 1));
				}
				// Loading done: builds the opening position, then replaces it with the saved slot
				// unless freshStart asks for one fresh start.
				if (loadStep >= 20) {
					loadingImage = null;
					started = true;
					screen = 2;
					board = new int[28];
					boardCopy = new int[28];
					reachFrom = new int[28];
					clearCounter = 0;
					for (int n = 0; n < 28; n++) {
						board[n] = 0;
					}
					// starting position
					board[6] = 5;
					board[8] = 3;
					board[13] = 5;
					board[24] = 2;
					// Mirrors white onto black: k white pieces on point n give -k on point 25 - n,
					// e.g. 6 gives 19 a count of -5 and 24 gives 1 a count of -2.
					for (int n = 0; n < 28; n++) {
						if (board[n] > 0) {
							board[25 - n] = -board[n];
						}
					}
					freshGame = true;
					displayedRating = 0;
					tickCount = 0;
					phase = 6;
					boardReady = true;
					idleCounter = 0;
					whiteTurn = true;
					if (vsComputer) {
						computerWhite = false;
					}
					// Computer rating for difficulty 0, 1 and 2.
					opponentRating = difficulty == 0 ? 1600 : difficulty == 1 ? 2000 : 2400;
					// With pendingIntros left the game begins with the countdown handled in tick
					// instead of the opening roll, and one of them is used up.
					if (pendingIntros > 0) {
						phase = vsComputer ? -512 : -256;
						waitingKey = true;
						pendingIntros--;
					} else {
						phase = 6;
					}
					winType = 0;
					selected = 0;
					historyCount = 0;
					GameScreen.resetOverlay();
					// Reads fields in the order save() wrote them. A short or bad slot throws
					// inside the try: fields read so far keep their saved values and the rest keep
					// the new-game values set above.
					if (!GameScreen.freshStart[GameScreen.gameSelect]) {
						byte[] data = PreferenceStore.readSlot(GameScreen.gameSelect);
						if (data != null) {
							ByteArrayInputStream bais = new ByteArrayInputStream(data);
							DataInputStream dis = new DataInputStream(bais);
							try {
								over = dis.readBoolean();
								started = dis.readBoolean();
								updating = dis.readBoolean();
								optionFlag = dis.readBoolean();
								modeFlag = dis.readBoolean();
								statusFlag = dis.readBoolean();
								freshGame = dis.readBoolean();
								whiteTurn = dis.readBoolean();
								whiteStarts = dis.readBoolean();
								waitingKey = dis.readBoolean();
								boardReady = dis.readBoolean();
								auxFlag = dis.readBoolean();
								computerWhite = dis.readBoolean();
								movingWhite = dis.readBoolean();
								onBar = dis.readBoolean();
								screen = dis.readInt();
								loadStep = dis.readInt();
								width = dis.readInt();
								height = dis.readInt();
								lastSelected = dis.readInt();
								returnPhase = dis.readInt();
								gridX = dis.readInt();
								gridY = dis.readInt();
								targetCount = dis.readInt();
								boardX = dis.readInt();
								boardY = dis.readInt();
								moveProgress = dis.readInt();
								rollState = dis.readInt();
								rollFrame = dis.readInt();
								frameCounter = dis.readInt();
								usedDiceMask = dis.readInt();
								displayedRating = dis.readInt();
								pendingIntros = dis.readInt();
								phase = dis.readInt();
								gameCounter = dis.readInt();
								extraCounter = dis.readInt();
								tickCount = dis.readInt();
								clearCounter = dis.readInt();
								idleCounter = dis.readInt();
								selected = dis.readInt();
								spareValue = dis.readInt();
								diceCount = dis.readInt();
								diceMask = dis.readInt();
								spareMask = dis.readInt();
								moveCount = dis.readInt();
								rating = dis.readInt();
								previousRating = dis.readInt();
								opponentRating = dis.readInt();
								randomMask = dis.readInt();
								animFrom = dis.readInt();
								animTo = dis.readInt();
								animIndex = dis.readInt();
								difficulty = dis.readInt();
								totalPips = dis.readInt();
								usedPips = dis.readInt();
								historyCount = dis.readInt();
								winType = dis.readInt();
								bearOffFrame = dis.readInt();
								finalScore = dis.readInt();
								int cellX = dis.readInt();
								int cellY = dis.readInt();
								// -1,-1 is the null selector written by save().
								if (cellX == -1 && cellY == -1) {
									selectorCell = null;
								} else {
									selectorCell = new IntPair();
									selectorCell.originX = cellX;
									selectorCell.originY = cellY;
								}
								for (int i = 0; i < movePath.length; i++) {
									movePath[i] = dis.readInt();
								}
								for (int i = 0; i < 16; i++) {
									targets[i] = dis.readInt();
									targetDice[i] = dis.readInt();
								}
								for (int i = 0; i < 2; i++) {
									pipGauge[i] = dis.readInt();
								}
								for (int i = 0; i < 4; i++) {
									dice[i] = dis.readInt();
									savedUsedPips[i] = dis.readInt();
									savedDiceMask[i] = dis.readInt();
									historyMoves[i] = dis.readInt();
								}
								for (int i = 0; i < 28; i++) {
									board[i] = dis.readInt();
									boardCopy[i] = dis.readInt();
									reachFrom[i] = dis.readInt();
								}
								for (int i = 0; i < 4; i++) {
									for (int j = 0; j < 2; j++) {
										moves[i][j] = dis.readInt();
									}
								}
								for (int i = 0; i < 4; i++) {
									for (int j = 0; j < 28; j++) {
										savedBoards[i][j] = dis.readInt();
									}
								}
								for (int i = 0; i < 28; i++) {
									reachable[i] = dis.readBoolean();
									for (int j = 0; j < 28; j++) {
										threats[i][j] = dis.readByte();
									}
								}
								for (int i = 0; i < 2; i++) {
									pipGauge[i] = dis.readInt();
								}
								for (int i = 0; i < 2; i++) {
									barCounts[i] = dis.readInt();
								}
								for (int i = 0; i < 2; i++) {
									bonusPoints[i] = dis.readInt();
								}
								bais.close();
								dis.close();
							} catch (Exception ignored) {
							}
						}
					} else {
						GameScreen.freshStart[GameScreen.gameSelect] = false;
					}
					BitmapFont.clearWrapLines();
				}
				return;
			}
			// Board screen. The board origin is recomputed each frame: boardY centres an area 282
			// px tall, and the grid origin lies 133 px right of and 90 px below the board.
			case 2: {
				graphic.setColor(0xFF00);
				graphic.fillRect(0, 0, width, height);
				boardX = -17;
				boardY = 19;
				boardY = GameScreen.SCREEN_HEIGHT - 282 >> 1;
				gridX = boardX + 133;
				gridY = boardY + 90;
				WheelScreen.paintBackground(graphic);
				GameUtils.drawImageShifted(graphic, boardImage, boardX, boardY);
				// Black's bar (point 0) is drawn before the cells and white's bar (point 25) after
				// them, so white's bar pieces are painted over the cells and black's under them.
				drawBarPieces(graphic, 1);
				drawDigits(graphic, Math.abs(board[0]), boardX + 103, boardY + 74);
				// cells are drawn diagonally, back to front
				int start = 0;
				int count = 1;
				// Draws anti-diagonals in order of column + row, 0 to 24, stepping -12 to move up
				// and right; e.g. the third pass draws cells 26, 14 and 2, that is column 0 row 2,
				// column 1 row 1 and column 2 row 0.
				for (int row = 0; row < 12; row++) {
					int cell = start;
					for (int n = 0; n < count; n++) {
						drawCell(graphic, cell);
						cell -= 12;
					}
					start += 13;
					count++;
				}
				// Second half: diagonals 12..24, each starting one cell further along the last row
				// and one cell shorter.
				for (int row = 0; row < 13; row++) {
					int cell = start;
					for (int n = 0; n < count; n++) {
						drawCell(graphic, cell);
						cell -= 12;
					}
					count--;
					start++;
				}
				drawBarPieces(graphic, 0);
				drawDigits(graphic, Math.abs(board[25]), boardX + 168, boardY + 196);
				int turnFrame = whiteTurn ? 3 : 1;
				// Evaluates as (2 * SCREEN_WIDTH - textWidth) >> 1, because >> binds after the
				// additions.
				int centerX = GameScreen.SCREEN_WIDTH - GameScreen.fontBank.measureText("aaaaaaaaa") + GameScreen.SCREEN_WIDTH >> 1;
				int headerX = centerX - (headerImage.getWidth() >> 1);
				GameUtils.drawImage(graphic, headerImage, headerX, 0);
				// The turn icon strip has four frames; frame 3 is shown for white and 1 for black.
				int iconWidth = turnIconImage.getWidth() >> 2;
				int iconHeight = turnIconImage.getHeight();
				GameUtils.drawImageRegion(graphic, turnIconImage, centerX - (iconWidth >> 1), 3, turnFrame * iconWidth, 0, iconWidth,
						iconHeight);
				if (vsComputer && !whiteTurn) {
					String name = GameScreen.textFont.decodeById(63);
					int[] glyphs = GameScreen.fontBank.encodeText(name);
					int nameX = centerX - (GameScreen.fontBank.measureText(name) >> 1);
					GameScreen.fontBank.drawGlyphs(graphic, glyphs, nameX, 18);
				} else {
					int nameX = centerX - (GameScreen.fontBank.measureIndices(GameScreen.playerNames[GameScreen.gameSelect][whiteTurn ? 0 : 1]) >> 1);
					GameScreen.fontBank.drawGlyphs(graphic, GameScreen.playerNames[GameScreen.gameSelect][whiteTurn ? 0 : 1], nameX, 18);
				}
				GameUtils.drawImage(graphic, gaugePanelImage, 0, 0);
				int gaugeCellH = gaugeImage.getHeight() >> 2;
				int gaugeCellW = gaugeImage.getWidth();
				// Bar widths scale with pipGauge / 256, and the visible part is cut from the right
				// end of gauge rows 3 and 1.
				int topGaugeW = gaugeCellW * pipGauge[0] >> 8;
				int bottomGaugeW = gaugeCellW * pipGauge[1] >> 8;
				GameUtils.drawImageRegion(graphic, gaugeImage, 2, 20, gaugeCellW - topGaugeW, gaugeCellH * 3, topGaugeW, gaugeCellH);
				GameUtils.drawImageRegion(graphic, gaugeImage, 2, 27, gaugeCellW - bottomGaugeW, gaugeCellH, bottomGaugeW, gaugeCellH);
				int panelY = gaugePanelImage.getHeight() - 4;
				GameUtils.drawImage(graphic, dicePanelImage, 0, panelY);
				// No dice are shown while rolling, in phases 3, 9 and 10.
				if (phase != 9 && phase != 10 && phase != 3) {
					int dieY = panelY + 9;
					int stepW = diceImage.getWidth() / 6;
					int diceH = diceImage.getHeight();
					int firstRowY = dieY;
					int shown = 0;
					// used dice blink
					int coverMask = usedDiceMask;
					// Used dice vanish only on frames 5..9 of every 10 and not while picking an
					// origin; on black's turn against the computer nothing blinks.
					if (phase == 11 || frameCounter % 10 < 5) {
						coverMask = 0;
					}
					// With four dice the mask bits are reversed, bit 0 swapped with 3 and 1 with
					// 2.
					if (diceCount > 2) {
						coverMask = (coverMask & 1) << 3 | (coverMask & 2) << 1 | (coverMask & 4) >> 1 | (coverMask & 8) >> 3;
					}
					if (!whiteTurn && vsComputer) {
						coverMask = 0;
					}
					// Two dice per row, 13 px apart, with the third and fourth 5 px higher;
					// coverMask is consumed one bit per shown die.
					for (int n = 0; n < diceCount; n++) {
						if ((diceMask & 1 << n) != 0) {
							int dieX = 4 + shown % 2 * 13;
							if (shown++ > 1) {
								dieY = firstRowY - 5;
							}
							if ((coverMask & 1) == 0) {
								GameUtils.drawImageRegion(graphic, diceImage, dieX, dieY, (dice[n] - 1) * stepW, 0, stepW, diceH);
							}
							coverMask >>= 1;
						}
					}
				}
				frameCounter++;
				switch (phase) {
					case 2:
					case 8: {
						GameScreen.resetOverlay();
						// Maps progress 0..256 to an index along movePath; step & 0xfe and step |
						// 1 pick the x,y pair holding that index.
						int step = Math.min(moveProgress * (movePath.length - 1) >> 8, movePath.length - 1);
						int pieceX = movePath[step & 0xfe];
						int pieceY = movePath[step | 1];
						int index = whiteTurn ? 0 : 1;
						GameUtils.drawImageShifted(graphic, pieceImages[index], pieceX - 5, pieceY - 4);
						return;
					}
					case 3:
						if (!whiteTurn && vsComputer) {
							GameScreen.resetOverlay();
						} else {
							GameScreen.showOverlay(84, 0, 4);
						}
						if (!whiteTurn && vsComputer) {
							return;
						}
						drawDiceButton(graphic, false);
						return;
					case 5:
					case 9:
						GameScreen.resetOverlay();
						return;
					case 10:
						GameScreen.resetOverlay();
						drawDiceButton(graphic, true);
						return;
					// Origin pick: draws the selector and keeps its grid cell for tick to
					// highlight; arrows appear only when there is more than one choice.
					case 11:
						drawBearOffHint(graphic, whiteTurn);
						selectorCell = drawSelection(graphic, selected, false, reachableCount() > 1);
						if (selected == -1) {
							selectorCell = null;
						}
						GameScreen.showOverlay(85, 0, 4);
						return;
					case 12:
						drawBearOffHint(graphic, whiteTurn);
						drawSelection(graphic, selected, true, reachableCount() > 1);
						// Overlay by target: 88 when moving from the bar, 87 onto a point held by
						// the other side, 89 onto a tray while the hint piece shows, 86 for any
						// other move.
						if (onBar) {
							GameScreen.showOverlay(88, 0, 4);
							return;
						}
						if (board[selected] < 0 && whiteTurn || board[selected] > 0 && !whiteTurn) {
							GameScreen.showOverlay(87, 0, 4);
							return;
						}
						if (selected != 27 && selected != 26 || !bearOffShown) {
							GameScreen.showOverlay(86, 0, 4);
							return;
						}
						GameScreen.showOverlay(89, 0, 4);
						return;
					case 13:
						return;
					// End dialog, rebuilt every frame from the board: winner and loser names and a
					// text for the win type are wrapped into the text frame.
					case 15:
					case 17: {
						String whiteName = GameScreen.fontBank.decodeIndices(GameScreen.playerNames[2][0]);
						String blackName;
						if (vsComputer) {
							blackName = GameScreen.textFont.decodeById(63);
						} else {
							blackName = GameScreen.fontBank.decodeIndices(GameScreen.playerNames[2][1]);
						}
						char[] winnerName;
						char[] loserName;
						if (hasWon(true)) {
							winnerName = GameScreen.textFont.encode(whiteName);
							loserName = GameScreen.textFont.encode(blackName);
							winType = computeWinType(true);
						} else {
							loserName = GameScreen.textFont.encode(whiteName);
							winnerName = GameScreen.textFont.encode(blackName);
							winType = computeWinType(false);
						}
						// The box is 80% of the screen wide and 70% high, centred.
						int boxWidth = GameScreen.SCREEN_WIDTH * 80 / 100;
						int boxHeight = GameScreen.SCREEN_HEIGHT * 70 / 100;
						GameScreen.textFrame.setContentSize(boxWidth, boxHeight);
						GameScreen.textFrame.setCenteredPosition(GameScreen.SCREEN_WIDTH - boxWidth >> 1, GameScreen.SCREEN_HEIGHT - boxHeight >> 1);
						GameScreen.textFrame.visible = true;
						char[] title = GameScreen.getString(69).toCharArray();
						char[] message = BitmapFont.concatChars(BitmapFont.concatChars(BitmapFont.concatChars(title, GameScreen.textFont.encode(" ")), winnerName),
								GameScreen.textFont.encode("\n" + finalScore + " "));
						switch (winType) {
							case 0:
								message = BitmapFont.concatChars(BitmapFont.concatChars(BitmapFont.concatChars(BitmapFont.concatChars(BitmapFont.concatChars(BitmapFont.concatChars(BitmapFont.concatChars(BitmapFont.concatChars(message, GameScreen.getString(70).toCharArray()),
										GameScreen.textFont.encode("\n")), loserName), GameScreen.textFont.encode(" ")), GameScreen.getString(71).toCharArray()), winnerName),
										GameScreen.textFont.encode(" ")), GameScreen.getString(72).toCharArray());
								break;
							case 1:
								message = BitmapFont.concatChars(BitmapFont.concatChars(BitmapFont.concatChars(BitmapFont.concatChars(BitmapFont.concatChars(BitmapFont.concatChars(BitmapFont.concatChars(BitmapFont.concatChars(BitmapFont.concatChars(message, GameScreen.getString(73).toCharArray()),
										GameScreen.textFont.encode("\n")), loserName), GameScreen.textFont.encode(" ")), GameScreen.getString(74).toCharArray()),
										GameScreen.textFont.encode(" ")), winnerName), GameScreen.textFont.encode(" ")), GameScreen.getString(75).toCharArray());
								break;
							case 2:
								message = BitmapFont.concatChars(BitmapFont.concatChars(BitmapFont.concatChars(BitmapFont.concatChars(BitmapFont.concatChars(BitmapFont.concatChars(message, GameScreen.getString(76).toCharArray()), GameScreen.textFont.encode("\n")),
										loserName), GameScreen.textFont.encode(" ")), GameScreen.getString(77).toCharArray()), winnerName);
								break;
							default:
								break;
						}
						BitmapFont.clearWrapLines();
						GameScreen.textFont.wrapTextKeepScroll(message, boxWidth);
						GameScreen.textFrame.paint(graphic, false, true);
						return;
					}
					case 18: {
						// bearing off animation
						GameScreen.resetOverlay();
						int startX;
						int startY;
						if (whiteTurn) {
							startX = 152;
							startY = 83;
						} else {
							startX = 219;
							startY = 118;
						}
						int pieceX = startX + boardX;
						int pieceY = startY + boardY;
						// Fixed point 8.8: each frame slides the piece 2 px right and 1 px up, and
						// after frame 10 the phase kept in returnPhase resumes.
						int slideX = bearOffFrame << 9;
						int slideY = bearOffFrame * -256;
						GameUtils.drawImageShifted(graphic, pieceImages[whiteTurn ? 0 : 1], pieceX + (slideX >> 8), pieceY + (slideY >> 8));
						// Both trays are drawn over the sliding piece.
						GameUtils.drawImageShifted(graphic, whiteTrayImage, boardX + 151, boardY + 45);
						GameUtils.drawImageShifted(graphic, blackTrayImage, boardX + 219, boardY + 82);
						if (bearOffFrame++ >= 10) {
							phase = returnPhase;
							bearOffFrame = 0;
						}
						return;
					}
					default:
						return;
				}
			}
			default:
				break;
		}
	}

	private int nextRandom() {
		return Math.abs(random.nextInt());
	}

	/**
	 * Checks stacking rules only, not distance: a side with a piece on its bar may move only that
	 * piece, a point with two or more opposing pieces is closed, and a tray target needs every own
	 * piece in the home stretch (white none on 7..24, black none on 1..18). Tray origins and empty
	 * points return false; overshooting bear-offs are checked by the callers.
	 */
	private boolean canMove(int origin, int target) {
		if (origin != 26 && origin != 27) {
			if (board[origin] > 0) {
				if (board[25] != 0 && origin != 25) {
					return false;
				}
				if (board[target] < -1) {
					return false;
				}
				if (target == 26) {
					for (int point = 7; point < 25; point++) {
						if (board[point] > 0) {
							return false;
						}
					}
				}
				return true;
			}
			if (board[origin] < 0) {
				if (board[0] != 0 && origin != 0) {
					return false;
				}
				if (board[target] > 1) {
					return false;
				}
				if (target == 27) {
					for (int point = 1; point <= 18; point++) {
						if (board[point] < 0) {
							return false;
						}
					}
				}
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * A side wins with all 15 pieces in its tray; black's count there is negative.
	 */
	private boolean hasWon(boolean white) {
		if (white) {
			if (board[26] == 15) {
				return true;
			}
			return false;
		}
		if (board[27] == -15) {
			return true;
		}
		return false;
	}

	// 0: the loser bore off, 1: the loser bore nothing off, 2: the loser still has a piece in the winner's home
	private int computeWinType(boolean whiteWon) {
		int off = whiteWon ? 27 : 26;
		if (board[off] != 0) {
			return 0;
		}
		// Winner's home is points 1..6 for white and 19..24 for black; a loser's piece there gives
		// type 2.
		int home = whiteWon ? 1 : 19;
		for (int n = 0; n < 6; n++) {
			if (whiteWon) {
				if (board[home + n] < 0) {
					return 2;
				}
			} else if (board[home + n] > 0) {
				return 2;
			}
		}
		return 1;
	}

	// highest number of pips that can be played with the dice in mask
	private int maxPlayablePips(boolean white, int depth, int mask, int onlyFrom, int expectedValue) {
		// Depth-first over die orders with undo: each legal step is applied, the remaining dice
		// are searched, and the board is put back. onlyFrom limits the first step to one point,
		// and expectedValue, the total still sought, stops the search once a line reaches it. A
		// bear-off with a larger die counts only the pips to the tray, e.g. white from 2 with a 5
		// counts 2.
		int highest = 0;
		int end = onlyFrom >= 0 ? onlyFrom + 1 : 26;
		for (int from = onlyFrom >= 0 ? onlyFrom : 0; from < end; from++) {
			if (board[from] != 0 && board[from] > 0 == white) {
				// With doubles all four dice are equal, so each depth only tries dice from index
				// depth - 1 up, which skips duplicate orderings.
				for (int die = diceCount == 2 ? 0 : depth - 1; die < diceCount; die++) {
					if ((mask & 1 << die) != 0) {
						int pips = dice[die];
						int target = from + (white ? -pips : pips);
						int allowed = 1;
						// Past point 24 is black bearing off to 27, and at or below 0 white
						// bearing off to 26; overshooting the exact point is allowed only with no
						// own piece farther back.
						if (target > 24) {
							if (target > 25) {
								for (int point = from - 1; point >= 0; point--) {
									allowed &= board[point] >= 0 ? 1 : 0;
								}
							}
							target = 27;
							pips = 25 - from;
						} else if (target <= 0) {
							if (target < 0) {
								for (int point = from + 1; point <= 24; point++) {
									allowed &= board[point] <= 0 ? 1 : 0;
								}
							}
							target = 26;
							pips = from;
						}
						if (canMove(from, target) && allowed != 0) {
							if (mask != 0) {
								int saved = board[target];
								board[from] -= white ? 1 : -1;
								board[target] += white ? 1 : -1;
								// A hit here only leaves the mover on the point; the hit piece is
								// not put on the bar for this count.
								if (board[target] == 0) {
									board[target] += white ? 1 : -1;
								}
								pips += maxPlayablePips(white, depth - 1, mask & ~(1 << die), -1, expectedValue - pips);
								board[from] += white ? 1 : -1;
								board[target] = saved;
							}
							if (pips > highest) {
								highest = pips;
							}
							if (highest == expectedValue) {
								return highest;
							}
						}
					}
				}
			}
		}
		return highest;
	}

	/**
	 * Marks as pickable each point 0..25 from which the remaining dice can still use all of
	 * totalPips, which makes the player take the largest playable total; returns false and leaves
	 * reachable unchanged once all pips are used.
	 */
	private boolean updateReachable(boolean white) {
		if (usedPips == totalPips) {
			return false;
		}
		for (int point = 0; point < 28; point++) {
			reachable[point] = false;
		}
		if (totalPips != 0) {
			for (int point = 0; point < 26; point++) {
				reachable[point] = totalPips == usedPips + maxPlayablePips(white, diceCount, diceMask, point, totalPips - usedPips);
			}
		}
		return true;
	}

	/**
	 * Enables every die, finds the largest playable pip total (e.g. dice 6 and 4 with only the 4
	 * playable give 4) and resets the per-turn counters; true means a legal move exists and the
	 * origins are ready in reachable.
	 */
	private boolean startTurn(boolean white) {
		diceMask = 0;
		int sum = 0;
		for (int n = 0; n < diceCount; n++) {
			diceMask |= 1 << n;
			sum += dice[n];
		}
		totalPips = maxPlayablePips(white, diceCount, diceMask, -1, sum);
		usedPips = 0;
		moveCount = 0;
		if (totalPips != 0) {
			updateReachable(white);
			selectFirstReachable(white);
		}
		if (totalPips != 0) {
			return true;
		}
		return false;
	}

	/**
	 * From origin, applies each enabled die and keeps the landing point only if it completes
	 * totalPips or the rest can still be completed from there, recursing to mark further landings
	 * in that case. reachFrom records how each point was reached for buildPath, and a point
	 * already marked is not revisited. Example: white 13 with 3 and 5 marks 10 (from 13, die 0), 5
	 * (from 10, die 1) and 8 (from 13, die 1).
	 */
	private void markReachable(boolean white, int origin, int mask) {
		if (usedPips == totalPips || reachable[origin]) {
			return;
		}
		for (int die = 0; die < diceCount; die++) {
			if ((mask & 1 << die) != 0) {
				int pips = dice[die];
				int target = origin + (white ? -pips : pips);
				int allowed = 1;
				if (target > 24) {
					if (target > 25) {
						for (int point = origin - 1; point >= 0; point--) {
							allowed &= board[point] >= 0 ? 1 : 0;
						}
					}
					target = 27;
					pips = 25 - origin;
				} else if (target <= 0) {
					if (target < 0) {
						for (int point = origin + 1; point <= 24; point++) {
							allowed &= board[point] <= 0 ? 1 : 0;
						}
					}
					target = 26;
					pips = origin;
				}
				if (canMove(origin, target) && allowed != 0 && !reachable[target]) {
					int saved = board[target];
					board[origin] -= white ? 1 : -1;
					board[target] += white ? 1 : -1;
					if (board[target] == 0) {
						board[target] += white ? 1 : -1;
					}
					usedPips += pips;
					if (totalPips == usedPips) {
						reachable[target] = true;
					} else if (totalPips == usedPips + maxPlayablePips(white, diceCount, mask & ~(1 << die), -1, totalPips - usedPips)) {
						markReachable(white, target, mask & ~(1 << die));
						reachable[target] = true;
					}
					if (reachable[target]) {
						// low byte: origin point, next byte: die index
						reachFrom[target] = origin + (die << 8);
					}
					board[origin] += white ? 1 : -1;
					board[target] = saved;
					usedPips -= pips;
				}
			}
		}
	}

	// records the moves leading from origin to target
	private boolean buildPath(int origin, int target) {
		// Walks reachFrom back to origin recursively, so earlier steps are written first, each
		// into moves[moveCount - 1] before moveCount grows, and clears each used die from
		// diceMask. In the example above, target 5 writes (13,10) then (10,5). Returns false for a
		// point that was not reached.
		if (reachFrom[target] == -1) {
			return false;
		}
		// An entry of 0 (origin 0 with die 0) is taken as a direct step, like any entry whose
		// origin matches.
		if (reachFrom[target] > 0 && (reachFrom[target] & 0xff) != origin) {
			buildPath(origin, reachFrom[target] & 0xff);
			moveCount++;
			origin = reachFrom[target] & 0xff;
		}
		moves[moveCount - 1][0] = origin;
		moves[moveCount - 1][1] = target;
		diceMask &= ~(1 << (reachFrom[target] >> 8));
		if (usedPips != totalPips) {
			return true;
		}
		return false;
	}

	/**
	 * Keeps the previous pick if it is still valid; otherwise white takes the highest reachable
	 * point and black the lowest.
	 */
	private void selectFirstReachable(boolean white) {
		if (reachable[lastSelected]) {
			selected = lastSelected;
			return;
		}
		if (white) {
			selected = 27;
			while (selected >= 0) {
				if (reachable[selected]) {
					return;
				}
				selected--;
			}
		}
		selected = 0;
		while (selected < 28) {
			if (reachable[selected]) {
				return;
			}
			selected++;
		}
	}

	/**
	 * Score for a piece of side white on point: distance still to go (point for white, 25 - point
	 * for black) plus 368 / (sum + 1), where sum adds threats[point][x] over up to 12 points below
	 * for white or 11 above for black; a sum of 0 adds 368 and 45 adds 8.
	 */
	private int exposure(boolean white, int point) {
		int sum = 0;
		if (white) {
			for (int from = Math.max(0, point - 12); from < point; from++) {
				sum += threats[point][from];
			}
		} else {
			for (int from = point + 1; from < 26 && from < point + 12; from++) {
				sum += threats[point][from];
			}
		}
		return (white ? point : 25 - point) + 368 / (sum + 1);
	}

	// computer move search; the best sequence ends up in moves
	private int searchBestMove(boolean white, int mask, int from, int depth, int best) {
		// Each level saves board and usedPips in its own slot, applies one step (a hit moves the
		// victim to its bar), recurses and restores. Later steps start at the same or a later
		// point in the mover's direction, so each set of moves is tried in one order. A better
		// score writes this level's step into moves[diceCount - depth] and raises moveCount;
		// sequences that leave pips unused return the incoming best and are not chosen.
		if (depth != 0 && mask != 0 && totalPips > usedPips) {
			System.arraycopy(board, 0, savedBoards[depth - 1], 0, 28);
			savedUsedPips[depth - 1] = usedPips;
			int step = white ? -1 : 1;
			for (; from >= 0 && from <= 25; from += step) {
				if (board[from] != 0 && board[from] > 0 == white) {
					for (int die = diceCount == 2 ? 0 : depth - 1; die < diceCount; die++) {
						if ((mask & 1 << die) != 0) {
							int target = from + (white ? -dice[die] : dice[die]);
							int allowed = 1;
							if (target > 24) {
								if (target > 25) {
									for (int point = from - 1; point >= 0; point--) {
										allowed &= board[point] >= 0 ? 1 : 0;
									}
								}
								target = 27;
							} else if (target <= 0) {
								if (target < 0) {
									for (int point = from + 1; point <= 24; point++) {
										allowed &= board[point] <= 0 ? 1 : 0;
									}
								}
								target = 26;
							}
							if (canMove(from, target) && allowed != 0) {
								// Unlike maxPlayablePips, a hit here puts the hit piece on its bar, so
								// the leaf score sees it.
								if (board[from] > 0) {
									board[from]--;
									if (board[target] < 0) {
										board[target] = 0;
										board[0]--;
									}
									board[target]++;
								} else {
									board[from]++;
									if (board[target] > 0) {
										board[target] = 0;
										board[25]++;
									}
									board[target]--;
								}
								// A bear-off counts only the pips to the tray.
								usedPips += target == 26 ? from : target == 27 ? 25 - from : Math.abs(target - from);
								int score = searchBestMove(white, mask & ~(1 << die), from, depth - 1, best);
								if (score > best) {
									best = score;
									if (moveCount < diceCount + 1 - depth) {
										moveCount = diceCount + 1 - depth;
									}
									moves[diceCount - depth][0] = from;
									moves[diceCount - depth][1] = target;
								}
								usedPips = savedUsedPips[depth - 1];
								System.arraycopy(savedBoards[depth - 1], 0, board, 0, 28);
							}
						}
					}
				}
			}
			return best;
		}
		// Leaf scoring: difficulty 0 is random, 1 is always 0 so the first complete sequence
		// stays, 2 weighs blots and progress.
		if (totalPips == usedPips) {
			int score;
			if (difficulty == 0) {
				score = Math.abs(nextRandom() & randomMask);
			} else if (difficulty == 1) {
				score = 0;
			} else {
				// Gain from opponent pieces on the bar and opponent blots, each weighted by
				// exposure; loss from own blots, weighted by the threats that reach them and by
				// how much worse off they would be on the bar, divided by 92.
				boolean opponent = !white;
				int opponentBar = opponent ? 25 : 0;
				int barRisk = board[opponentBar] != 0 ? Math.abs(board[opponentBar]) * exposure(opponent, opponentBar) : 0;
				int blotRisk = 0;
				for (int point = 1; point < 25; point++) {
					if (Math.abs(board[point]) == 1 && board[point] > 0 == opponent) {
						blotRisk += exposure(opponent, point);
					}
				}
				int opponentScore = barRisk + blotRisk;
				int ownRisk = 0;
				int barExposure = exposure(white, white ? 25 : 0);
				for (int point = 1; point < 25; point++) {
					if (Math.abs(board[point]) == 1 && board[point] > 0 == white) {
						int end = white ? point : 26;
						int threat = 0;
						for (int source = white ? 0 : point + 1; source < end; source++) {
							threat += threats[source][point];
						}
						ownRisk += (barExposure - exposure(white, point)) * threat / 92;
					}
				}
				int balance = opponentScore - ownRisk;
				// Penalty for own pieces still on the board, with a zone term that grows every six
				// points: white on 13 has zone 14 / 6 = 2 and adds 40 per piece on top of its
				// exposure.
				int progress = 0;
				for (int point = 1; point < 25; point++) {
					if (board[point] != 0 && board[point] > 0 == white) {
						int zone = white ? point != 26 ? (point + 1) / 6 : 0 : point < 27 ? (25 - point) / 6 : 0;
						progress += Math.abs(board[point]) * (exposure(white, point) + zone * zone * 10);
					}
				}
				score = balance - progress;
			}
			best = score;
		}
		return best;
	}

	/**
	 * Starts animating step index of moves: the piece leaves its origin and usedPips grows now,
	 * and the target count changes when phase 8 ends; from and to are packed with their stack slot
	 * (count mod 6). With no steps left it returns to origin picking while pips remain, else ends
	 * the turn, first playing the bear-off animation if the last step went to a tray.
	 */
	private void animatePlayerMove(int index) {
		if (index < moveCount) {
			phase = 8;
			animIndex = index;
			movingWhite = whiteTurn;
			animFrom = moves[index][0] + (Math.abs(board[moves[index][0]]) % 6 << 8);
			animTo = moves[index][1] + ((Math.abs(board[moves[index][1]]) + 1) % 6 << 8);
			buildMovePath(moves[index][0], moves[index][1]);
			board[moves[index][0]] -= whiteTurn ? 1 : -1;
			usedPips += moves[index][1] == 26 ? moves[index][0] : moves[index][1] == 27 ? 25 - moves[index][0] : Math.abs(moves[index][1] - moves[index][0]);
			return;
		}
		if (usedPips < totalPips) {
			phase = 11;
			updateReachable(whiteTurn);
			selectFirstReachable(whiteTurn);
		} else {
			phase = 14;
		}
		if ((animTo & 0xff) > 25) {
			moveProgress = 0;
			returnPhase = phase;
			phase = 18;
		}
	}

	/**
	 * Same as animatePlayerMove for the computer in phase 2, which animates bear-offs itself;
	 * leftover pips fall back to origin picking in phase 11.
	 */
	private void animateComputerMove(int index) {
		if (index < moveCount) {
			phase = 2;
			animIndex = index;
			movingWhite = whiteTurn;
			animFrom = moves[index][0] + (Math.abs(board[moves[index][0]]) % 6 << 8);
			animTo = moves[index][1] + ((Math.abs(board[moves[index][1]]) + 1) % 6 << 8);
			buildMovePath(moves[index][0], moves[index][1]);
			board[moves[index][0]] -= whiteTurn ? 1 : -1;
			usedPips += moves[index][1] == 26 ? moves[index][0] : moves[index][1] == 27 ? 25 - moves[index][0] : Math.abs(moves[index][1] - moves[index][0]);
			return;
		}
		if (usedPips < totalPips) {
			phase = 11;
			updateReachable(whiteTurn);
			selectFirstReachable(whiteTurn);
			return;
		}
		phase = 14;
	}

	// screen position of a board cell
	private IntPair cellPosition(int column, int row) {
		// Isometric mapping: each column moves 8 px right and 4 px down, each row 8 px left and 4
		// px down, plus the quadrant nudge. Example: column 3, row 2 lies 2 + 24 - 16 = 10 px
		// right and 12 + 8 = 20 px below the grid origin.
		IntPair position = new IntPair();
		int offset = 0;
		if (column > 6) {
			offset = 2;
		}
		if (row > 6) {
			offset |= 4;
		}
		position.originX = gridX + quadrantOffsets[offset];
		position.originY = gridY + quadrantOffsets[offset + 1];
		position.originX += (column << 11 >> 8) - (row << 11 >> 8);
		position.originY += (column << 10 >> 8) + (row << 10 >> 8);
		return position;
	}

	/**
	 * True when no own piece stands outside the home stretch: white checks points 7..24 and black
	 * 1..18.
	 */
	private boolean allPiecesHome(boolean white) {
		int index = white ? 7 : 1;
		for (int n = 0; n < 18; n++) {
			if (white) {
				if (board[index++] > 0) {
					return false;
				}
			} else if (board[index++] < 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds a Bezier path from the top of the origin stack to the free slot on the target, each
	 * raised 4 px per stacked piece, with both control points lifted by 10 px per point of
	 * distance plus 20, e.g. 50 px from 13 to 10. Tray targets and black's bar use a 20 px lift,
	 * and bar starts use fixed screen points. Resets moveProgress so the step animates from its
	 * start.
	 */
	private void buildMovePath(int from, int to) {
		int arcHeight = Math.abs(from - to) * 10 + 20;
		IntPair originPawn = cellPosition(columnFor(from, whiteTurn, 1), rowFor(from));
		originPawn.originY -= Math.max(stackHeight(from) - 1, 0) << 2;
		IntPair targetPawn = cellPosition(columnFor(to, whiteTurn, 0), rowFor(to));
		targetPawn.originY -= Math.max(stackHeight(to) - 1, 0) << 2;
		if (to > 24) {
			arcHeight = 20;
		}
		if (from == 0) {
			originPawn.originX = boardX + 92;
			originPawn.originY = boardY + 88;
			arcHeight = 20;
		}
		if (from == 25) {
			originPawn.originX = boardX + 236;
			originPawn.originY = boardY + 150;
		}
		movePath = GameUtils.bezierPoints(originPawn.originX, originPawn.originY, originPawn.originX, originPawn.originY
				- arcHeight, targetPawn.originX, targetPawn.originY, targetPawn.originX, targetPawn.originY - arcHeight,
				32);
		moveProgress = 0;
	}

	/**
	 * Maps the bit-style key ids of this class to GameScreen.pressedKey codes: 1 and 2 step the
	 * selection, 4 is the right softkey, 8 is fire.
	 */
	private boolean isKeyPressed(int key) {
		switch (key) {
			case 1:
				return GameScreen.pressedKey == -3;
			case 2:
				return GameScreen.pressedKey == -4;
			case 4:
				return GameScreen.isRightSoftkeyHit();
			case 8:
				return GameScreen.pressedKey == -5;
			case 16:
				return GameScreen.pressedKey == -1;
			case 32:
				return GameScreen.pressedKey == -2;
			case 64:
				return GameScreen.pressedKey == -8;
			case 128: {
				// a touch near the dice button counts as fire
				int buttonX = GameScreen.offsetX + diceX;
				int buttonY = GameScreen.offsetY + diceY;
				// Writes the fire code into pressedKey, so later fire checks in the same tick see
				// it too; diceX and diceY come from the last drawn dice button.
				if (GameUtils.approximateHypot(buttonX - GameScreen.pointerX, buttonY - GameScreen.pointerY) <= 48) {
					GameScreen.pressedKey = -5;
				}
				return GameScreen.pressedKey == -5;
			}
			default:
				return false;
		}
	}

	void clearCells() {
		for (int n = 0; n < 169; n++) {
			cells[n] = -1;
		}
	}

	// low byte: piece type, upper bits: extra pieces stacked on the cell
	private void setCell(int x, int y, int type) {
		// Row -1, the bars and trays, is not on the grid.
		if (y < 0) {
			return;
		}
		int index = x + y * 13;
		if ((index & 0xffff) >= 169) {
			return;
		}
		// On an occupied cell another piece raises the stack; a marker on an opposing piece (type
		// 2 on 1, 3 on 0) replaces the cell to show the hit; any other type is OR-ed into the low
		// byte on a raised stack, e.g. selector 4 on a white stack of three gives 3 << 8 | 4.
		if (cells[index] >= 0) {
			int current = cells[index] & 0xff;
			if (type < 2) {
				cells[index] += 256;
				return;
			}
			if (type == 2 && current == 1 || type == 3 && current == 0) {
				cells[index] = type;
				return;
			}
			cells[index] = cells[index] + 256 | type;
			return;
		}
		cells[index] = type;
	}

	/**
	 * Draws stacked + 1 pieces 4 px apart; for types 4 and 5 the lower pieces use the plain sprite
	 * and only the top one the highlight, so 3 << 8 | 4 draws two white pieces and a highlighted
	 * third.
	 */
	private void drawCell(Graphics g, int position) {
		if (position < 0 && position > cells.length - 1) {
			return;
		}
		int value = cells[position];
		int column = position % 13;
		int row = position / 13;
		int type = value & 0xff;
		int stacked = value >> 8;
		int lift = 0;
		if (type >= 4) {
			int baseType = type == 4 ? 0 : 1;
			while (--stacked > 0) {
				drawPiece(g, column, row, baseType, lift);
				lift -= 4;
			}
			if (stacked == 0) {
				drawPiece(g, column, row, type, lift);
			}
			return;
		}
		do {
			drawPiece(g, column, row, type, lift);
			lift -= 4;
		} while (--stacked >= 0);
	}

	/**
	 * Types 6 and up, including the 255 of an empty cell, print a message and draw nothing.
	 */
	private void drawPiece(Graphics g, int column, int row, int type, int lift) {
		IntPair pawnPosition = cellPosition(column, row);
		if (type >= 6) {
			System.out.println("bad type pion:" + type + " nx:" + column + " ny:" + row);
			return;
		}
		GameUtils.drawImageShifted(g, pieceImages[type], pawnPosition.originX - spriteOffsets[type << 1],
				pawnPosition.originY - spriteOffsets[(type << 1) + 1] + lift);
	}

	/**
	 * Draws the pulsing selector above a point or over a tray (points past 24), lifted 4 px per
	 * stacked piece plus one slot when hover marks a target's free slot. showArrows adds a
	 * wobbling arrow on each side. Returns the grid cell used, a fresh IntPair for trays.
	 */
	private IntPair drawSelection(Graphics g, int point, boolean hover, boolean showArrows) {
		IntPair cell = new IntPair();
		IntPair selectorPos;
		if (point > 24) {
			selectorPos = new IntPair();
			if (whiteTurn) {
				selectorPos.originX = boardX + 156;
				selectorPos.originY = boardY + 77;
			} else {
				selectorPos.originX = boardX + 224;
				selectorPos.originY = boardY + 112;
			}
		} else {
			cell.originX = columnFor(point, whiteTurn, phase == 12 ? 0 : 1);
			cell.originY = rowFor(point);
			selectorPos = cellPosition(cell.originX, cell.originY);
		}
		selectorPos.originX -= 8;
		selectorPos.originY -= 22;
		int stack = hover ? 1 : 0;
		if (point < 25) {
			stack = stackHeight(point);
			if (hover) {
				stack++;
			}
		}
		selectorPos.originY -= stack << 2;
		if (showArrows) {
			int delta = LayoutData.wobble[frameCounter % LayoutData.wobble.length];
			int arrowWidth = arrowImage.getWidth() >> 2;
			int arrowHeight = arrowImage.getHeight();
			int arrowInset = arrowImage.getWidth() / 8;
			int selectorWidth = selectorImage.getWidth() / 6;
			int spread = selectorWidth + delta + (arrowInset << 1);
			int centerX = selectorPos.originX + (selectorWidth - arrowInset);
			int arrowY = selectorPos.originY + arrowHeight;
			GameUtils.drawImageRegionShifted(g, arrowImage, centerX - spread, arrowY, arrowWidth << 1, 0, arrowWidth, arrowHeight);
			GameUtils.drawImageRegionShifted(g, arrowImage, centerX + spread, arrowY, arrowWidth * 3, 0, arrowWidth, arrowHeight);
		}
		int selectorImageW = selectorImage.getWidth() / 3;
		int selectorImageH = selectorImage.getHeight();
		GameUtils.drawImageRegionShifted(g, selectorImage, selectorPos.originX, selectorPos.originY,
				LayoutData.pulseFrames[frameCounter % LayoutData.pulseFrames.length] * selectorImageW, 0, selectorImageW, selectorImageH);
		return cell;
	}

	// steps the selection to the next reachable point
	private void moveSelection() {
		if (!isKeyPressed(2) && !isKeyPressed(1)) {
			return;
		}
		// Both keys step the same way, in the mover's direction, wrapping 0 to 27 and past 27 to
		// 1, so the cycle includes the trays and skips point 0; after 28 misses the selection
		// stays.
		int step = whiteTurn ? -1 : 1;
		int tries = 0;
		int point = selected;
		do {
			if ((point += step) == 0) {
				point = 27;
			}
			if (point > 27) {
				point = 1;
			}
			if (tries++ > 27) {
				return;
			}
		} while (!reachable[point]);
		selected = point;
	}

	private int reachableCount() {
		int count = 0;
		for (int point = 0; point < 28; point++) {
			if (reachable[point]) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Two dice 1..6; a double is played as four equal dice. rollFrame restarts at 10 for the
	 * button animation.
	 */
	private void rollDice() {
		diceCount = 2;
		dice[0] = nextRandom() % 6 + 1;
		dice[1] = nextRandom() % 6 + 1;
		if (dice[0] == dice[1]) {
			diceCount = 4;
			dice[2] = dice[0];
			dice[3] = dice[0];
		}
		rollState = 0;
		rollFrame = 10;
	}

	/**
	 * Moves the button along diceButtonPath by rollFrame, capped at frame 31, switches to the
	 * second half of its sprite after frame 15 and then shows tumbling dice along diceRollPath.
	 * While rolling, rollFrame grows once per paint and a sound plays at frame 25; otherwise the
	 * selector marks the button. diceX and diceY give the touch target for isKeyPressed(128).
	 */
	private void drawDiceButton(Graphics g, boolean rolling) {
		int frame = rollFrame;
		if (frame >= 32) {
			frame = 31;
		}
		int index = frame << 1;
		diceX = diceButtonPath[index] + boardX;
		diceY = diceButtonPath[index + 1] + boardY;
		int buttonX = diceX - 17;
		int buttonY = diceY - 17;
		int sourceX = 0;
		if (rollFrame == 25) {
			SoundManager.playSound(6, 1);
		}
		int buttonWidth = diceButtonImage.getWidth() / 2;
		if (rollFrame > 15) {
			sourceX = buttonWidth;
		}
		GameUtils.drawImageRegionShifted(g, diceButtonImage, buttonX, buttonY, sourceX, 0, buttonWidth, diceButtonImage.getHeight());
		if (rollFrame > 15) {
			int rollStep = rollFrame - 15;
			if (rollStep >= 32) {
				rollStep = 31;
			}
			int pathIndex = rollStep << 1;
			int rollWidth = diceRollImage.getWidth() / 6;
			int rollHeight = diceRollImage.getHeight();
			int rollX = diceRollPath[pathIndex] + boardX - (rollWidth >> 1);
			int rollY = diceRollPath[pathIndex + 1] + boardY - (rollHeight >> 1);
			GameUtils.drawImageRegionShifted(g, diceRollImage, rollX, rollY, frameCounter % 6 * rollWidth, 0, rollWidth, rollHeight);
		}
		if (rolling) {
			rollFrame++;
			return;
		}
		int selectorX = buttonX - 8 + 24;
		int selectorY = buttonY - 22 - 1;
		int selectorImageW = selectorImage.getWidth() / 3;
		int selectorImageH = selectorImage.getHeight();
		GameUtils.drawImageRegionShifted(g, selectorImage, selectorX, selectorY, LayoutData.pulseFrames[frameCounter % 7] * selectorImageW, 0,
				selectorImageW, selectorImageH);
	}

	// grid column of the top piece on a point
	private int columnFor(int point, boolean white, int below) {
		if (point == 27) {
			return 10;
		}
		if (point == 26) {
			return 2;
		}
		// below 1 gives the column of the top piece and 0 the next free slot, so three own pieces
		// give column 2 or 3; points not held by side white use column 0, and points above 12
		// count leftward from column 12.
		int count = Math.abs(board[point]);
		if (count > 0) {
			count -= below;
		}
		int column = count % 6;
		boolean owned = point >= 0 && point < board.length && board[point] != 0 && (board[point] < 0 ^ white);
		if (!owned) {
			column = 0;
		}
		if (point > 12) {
			return 12 - column;
		}
		return column;
	}

	// grid row of a point
	private static int rowFor(int position) {
		// Example: point 13 becomes 12, then 23 - 12 = 11, then row 12; point 7 becomes 6, then
		// row 7; point 0 gives -1.
		if (position > 24) {
			return -1;
		}
		if (--position > 11) {
			position = 23 - position;
		}
		if (position > 5) {
			return position + 1;
		}
		return position;
	}

	// returns true when the target is blocked
	private boolean addTarget(int from, int offset, int diceIds, boolean white, int previous) {
		// On points 1..24 only two or more opposing pieces block. Past the board an exact
		// bear-off, landing on 0 or 25, is accepted, and an overshoot only as a first step with no
		// own piece farther back; accepted targets become tray 26 or 27. A duplicate target is not
		// added again but counts as open, and bytes of steps without a die stay 0.
		int target = from + offset;
		if (target <= 24 && target > 0) {
			int value = board[target];
			if (value != 0 && (value > 1 && !white || value < -1 && white)) {
				return true;
			}
		} else {
			int step = white ? 1 : -1;
			boolean clearBehind = false;
			int point = from + step;
			if (point > 0 && point <= 24) {
				clearBehind = true;
				for (int n = 0; n < 24 && point > 0 && point <= 24; n++, point += step) {
					if (white ? board[point] > 0 : board[point] < 0) {
						clearBehind = false;
						break;
					}
				}
			}
			if (!(clearBehind && previous == 0) && !(target == 0 || target == 25)) {
				return true;
			}
			target = white ? 26 : 27;
		}
		for (int n = 0; n < targetCount; n++) {
			if (targets[n] == target) {
				return false;
			}
		}
		targets[targetCount] = target;
		targetDice[targetCount] = 0;
		for (int n = 0; n < diceCount; n++) {
			int die = diceIds >> (n << 3) & 0xff;
			if (die != 255) {
				targetDice[targetCount] |= dice[die] << (n << 3);
			}
		}
		targetCount++;
		return false;
	}

	/**
	 * Places a marker on each hint target; for the one under the selection it also sets
	 * usedDiceMask by matching each packed die value to a distinct enabled die, e.g. dice 3 and 5
	 * with a target packed as 3 then 5 give 0b11.
	 */
	private void markTargets(int position) {
		int type = whiteTurn ? 2 : 3;
		for (int n = 0; n < targetCount; n++) {
			int target = targets[n];
			if (target == position) {
				// work out which dice this target uses so they can blink
				int packed = targetDice[n];
				int usedMask = 0;
				int available = 0;
				int[] values = new int[4];
				int[] bits = new int[4];
				for (int die = 0; die < 4; die++) {
					if ((diceMask & 1 << die) != 0) {
						values[available] = dice[die];
						bits[available] = 1 << die;
						available++;
					}
				}
				for (int slot = 0; slot < 4; slot++) {
					int value = packed & 0xff;
					packed >>= 8;
					if (value > 0) {
						for (int k = 0; k < available; k++) {
							if (values[k] == value && bits[k] != 0) {
								values[k] = -1;
								usedMask |= bits[k];
								bits[k] = 0;
								break;
							}
						}
					}
				}
				usedDiceMask = usedMask;
			}
			setCell(columnFor(target, whiteTurn, 0), rowFor(target), type);
		}
	}

	/**
	 * Pieces in the grid cell of the point's top piece, 0 for an empty cell, else the stack count
	 * + 1; relies on cells built this tick.
	 */
	private int stackHeight(int pos) {
		int index = columnFor(pos, whiteTurn, 1) + rowFor(pos) * 13;
		if (index >= 0 && index < 169) {
			if (cells[index] < 0) {
				return 0;
			}
			return (cells[index] >> 8 & 0xff) + 1;
		}
		return 0;
	}

	// pieces on the bar
	private void drawBarPieces(Graphics g, int player) {
		int baseX;
		int baseY;
		if (player == 0) {
			baseX = 236;
			baseY = 150;
		} else {
			baseX = 92;
			baseY = 88;
		}
		// Fixed point 8.8: each further piece sits about 1.9 px lower and 3.7 px left (477 and 955
		// over 256); while picking a target the top piece on the mover's bar blinks.
		int x = boardX + baseX << 8;
		int y = boardY + baseY << 8;
		int count;
		if (player == 0) {
			count = Math.abs(board[25]);
		} else {
			count = Math.abs(board[0]);
		}
		boolean hideLast = phase == 12 && frameCounter % 10 > 5 && player == (whiteTurn ? 0 : 1);
		for (int n = 0; n < count; n++) {
			if (n != count - 1 || !hideLast) {
				GameUtils.drawImageShifted(g, barImages[player], x >> 8, y >> 8);
				y += 477;
				x -= 955;
			}
		}
	}

	/**
	 * Two digits cut from a ten-frame strip, the units 8 px right of and 4 px above the tens;
	 * covers 0..99.
	 */
	private void drawDigits(Graphics g, int value, int x, int y) {
		int digitWidth = digitsImage.getWidth() / 10;
		int digitHeight = digitsImage.getHeight();
		int tensX = value / 10 * digitWidth;
		int unitsX = value % 10 * digitWidth;
		GameUtils.drawImageRegionShifted(g, digitsImage, x, y, tensX, 0, digitWidth, digitHeight);
		x += 8;
		y -= 4;
		GameUtils.drawImageRegionShifted(g, digitsImage, x, y, unitsX, 0, digitWidth, digitHeight);
	}

	// bouncing piece above the tray when a bear-off target is available
	private void drawBearOffHint(Graphics g, boolean white) {
		// bearOffShown is recomputed every paint and chooses overlay 89 in phase 12; it stays
		// false unless all pieces are home and a target lies past 24.
		bearOffShown = false;
		if (!allPiecesHome(white)) {
			return;
		}
		int bounce = frameCounter % bounceOffsets.length;
		int x;
		int y;
		int type;
		if (white) {
			x = boardX + 157;
			y = boardY + 87;
			type = 0;
		} else {
			x = boardX + 224;
			y = boardY + 122;
			type = 1;
		}
		for (int n = 0; n < targetCount; n++) {
			if (targets[n] > 24 && (phase != 5 || !reachable[targets[n]])) {
				bearOffShown = true;
				GameUtils.drawImageShifted(g, pieceImages[type], x - spriteOffsets[type << 1],
						y - spriteOffsets[(type << 1) + 1] - bounceOffsets[bounce]);
				return;
			}
		}
	}
}
