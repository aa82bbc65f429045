import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Job 6 (play backgammon against the computer) driven by keys, and the backgammon rules on the
 * GameBoard the running program built (GameScreen.backgammonGame). White (positive counts) is the
 * human and moves down: bar 25, tray 26, home 1..6; black (negative) is the computer and moves up:
 * bar 0, tray 27, home 19..24. The tests share one phone and run in name order; each starts and
 * ends with white to roll (phase 3).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BackgammonTest {
   static Object gb() {
      return Phone.get(Phone.get(MIDletBridge.getCurrentMIDlet(), "game"), "backgammonGame");
   }

   static int v(String field) {
      return (Integer)Phone.get(gb(), field);
   }

   static int[] a(String field) {
      return (int[])Phone.get(gb(), field);
   }

   static boolean white() {
      return (Boolean)Phone.get(gb(), "whiteTurn");
   }

   static boolean whiteWaits() {
      return Phone.state() == 2 && gb() != null && v("screen") == 2 && v("phase") == 3 && white();
   }

   /** A copy of the board taken between two frames. */
   static int[] board() throws Exception {
      int[][] copy = new int[1][];
      Phone.between(() -> copy[0] = a("board").clone());
      return copy[0];
   }

   /** Pips white still has to travel (bar 25), and black (bar 0). */
   static int pips(int[] b, boolean white) {
      int n = 0;
      for(int p = 0; p < 26; ++p) {
         n += white ? Math.max(b[p], 0) * p : Math.max(-b[p], 0) * (25 - p);
      }
      return n;
   }

   /** A board from (point, count) pairs, white positive, black negative. */
   static int[] pos(int... pairs) {
      int[] b = new int[28];
      for(int i = 0; i < pairs.length; i += 2) {
         b[pairs[i]] = pairs[i + 1];
      }
      return b;
   }

   /** Puts a position and dice on the board (between frames, while white waits to roll). */
   static void setUp(int[] b, int d0, int d1) throws Exception {
      Phone.between(() -> {
         System.arraycopy(b, 0, a("board"), 0, 28);
         int[] dice = a("dice");
         dice[0] = d0;
         dice[1] = d1;
         dice[2] = d0;
         dice[3] = d0;
         Phone.set(gb(), "diceCount", d0 == d1 ? 4 : 2);
         // the bar counts the bonus follows: a position is not a hit
         a("barCounts")[0] = Math.abs(b[25]);
         a("barCounts")[1] = Math.abs(b[0]);
         Phone.set(gb(), "lastSelected", 0);
      });
   }

   /** Runs rule calls on a position between two frames and puts the game back as it was. */
   static void rules(Phone.Job job) throws Exception {
      Phone.between(() -> {
         int[] b = a("board").clone();
         int[] dice = a("dice").clone();
         int count = v("diceCount");
         try {
            job.run();
         } finally {
            System.arraycopy(b, 0, a("board"), 0, 28);
            System.arraycopy(dice, 0, a("dice"), 0, 4);
            Phone.set(gb(), "diceCount", count);
         }
      });
   }

   static boolean can(int from, int to) throws Exception {
      return (Boolean)Phone.call(gb(), "canMove", from, to);
   }

   static boolean start(int[] b, boolean white, int... dice) throws Exception {
      System.arraycopy(b, 0, a("board"), 0, 28);
      System.arraycopy(dice, 0, a("dice"), 0, dice.length);
      Phone.set(gb(), "diceCount", dice.length);
      return (Boolean)Phone.call(gb(), "startTurn", white);
   }

   static int winType(boolean white) throws Exception {
      return (Integer)Phone.call(gb(), "computeWinType", white);
   }

   static boolean reachable(int point) {
      return ((boolean[])Phone.get(gb(), "reachable"))[point];
   }

   /** Plays white's turn by fire (first source, first target) until done holds; the computer plays alone. */
   static void fireUntil(String what, Phone.Check done) throws Exception {
      long end = System.currentTimeMillis() + 60000;
      while(!done.ok()) {
         if(System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what + " (phase " + v("phase") + ")");
         }
         int phase = v("phase");
         if(white() && (phase == 11 || phase == 12 || phase == 13)) {
            Phone.key(-5);
         } else {
            Phone.frames(1);
         }
      }
   }

   static void whiteToRoll() throws Exception {
      fireUntil("white to roll", BackgammonTest::whiteWaits);
   }

   static void awaitPhase(int phase) throws Exception {
      Phone.until("phase " + phase, () -> v("phase") == phase);
   }

   /** Main menu Play, the wheel turned to backgammon and picked. */
   static void toSetUp() throws Exception {
      Phone.key(-5);                                    // Play
      Phone.onPage(1);
      for(int i = 0; i < 3 && (Integer)Phone.get("WheelScreen", "selectedIndex") != 2; ++i) {
         Phone.key(-4);
         Phone.until("the wheel to stop", () -> (Integer)Phone.get("WheelScreen", "spinFrames") == 0);
      }
      assertEquals("backgammon in front of the wheel", 2, Phone.get("WheelScreen", "selectedIndex"));
      Phone.key(-5);
      Phone.until("the set-up", () -> Phone.state() == 10);
      assertEquals(2, Phone.get("GameScreen", "gameSelect"));
   }

   @Test
   public void a_playsAgainstTheComputerByKeys() throws Exception {
      Phone.toMainMenu();
      toSetUp();
      assertEquals("1 human", 1, Phone.get("OptionsMenu", "humanCount"));
      assertEquals("+ the computer", 1, Phone.get("OptionsMenu", "computerCount"));
      Phone.key(-7);
      Phone.until("the board", () -> Phone.state() == 2 && gb() != null && v("screen") == 2);
      assertEquals(true, Phone.get(gb(), "vsComputer"));
      // the opening roll decides who starts; if the computer does, it plays on its own first
      whiteToRoll();

      Phone.key(-5);                                    // roll
      awaitPhase(11);
      int[] before = board();
      int total = v("totalPips");
      assertTrue("a legal play in the opening", total > 0);
      int source = v("selected");
      assertTrue(before[source] > 0);
      Phone.key(-5);                                    // pick
      awaitPhase(12);
      assertEquals(1, v("moveCount"));
      Phone.key(-7);                                    // undo the pick
      awaitPhase(11);
      assertEquals(0, v("moveCount"));
      assertEquals(source, v("selected"));
      assertArrayEquals(before, board());
      fireUntil("white's move", () -> !white());        // pick and place until the dice are used
      int[] moved = board();
      assertEquals("white moved the pips of its dice", pips(before, true) - total, pips(moved, true));

      // the computer rolls and plays by itself
      whiteToRoll();                                    // no key is pressed in the computer's turn
      int[] after = board();
      int played = v("totalPips");
      assertTrue("the computer moved", played > 0);
      assertEquals(pips(moved, false) - played, pips(after, false));
      int checkers = 0;
      for(int p = 0; p < 28; ++p) {
         checkers += Math.abs(after[p]);
      }
      assertEquals(30, checkers);
   }

   @Test
   public void b_aTapOnTheDiceButtonRolls() throws Exception {
      assertTrue(whiteWaits());
      Phone.frames(2);
      int x = (Integer)Phone.get("GameScreen", "offsetX") + v("diceX");
      int y = (Integer)Phone.get("GameScreen", "offsetY") + v("diceY");
      assertTrue("the button is on the board, not on the touch pad", y < (Integer)Phone.get("GameScreen", "SCREEN_HEIGHT"));
      Phone.tap(x, y);
      Phone.until("the roll", () -> v("phase") != 3);
      assertEquals(10, v("phase"));
      whiteToRoll();
   }

   @Test
   public void c_legalMovesBlocksAndTheBar() throws Exception {
      assertTrue(whiteWaits());
      rules(() -> {
         System.arraycopy(pos(13, 2, 16, 1, 9, 12, 20, -2, 11, -1, 7, -12), 0, a("board"), 0, 28);
         assertTrue("to an empty point", can(13, 8));
         assertTrue("onto its own", can(13, 9));
         assertTrue("onto a single opposing checker (a hit)", can(13, 11));
         assertFalse("two opposing checkers block", can(16, 7));
         assertFalse("black: two white checkers block", can(11, 13));
         assertTrue("black hits a white blot", can(11, 16));
         assertFalse("an empty point has nothing to move", can(12, 14));

         // a checker on the bar must enter before any other moves
         System.arraycopy(pos(25, 1, 13, 14, 0, -1, 12, -14), 0, a("board"), 0, 28);
         assertFalse(can(13, 10));
         assertTrue(can(25, 22));
         assertFalse(can(12, 15));
         assertTrue(can(0, 3));
         assertTrue("entering is the only play", start(a("board"), true, 3, 5));
         for(int p = 0; p < 25; ++p) {
            assertFalse("source " + p, reachable(p));
         }
         assertTrue(reachable(25));

         // the opening with 6-5: 6 is blocked on 1 and may not bear off, the others may move
         int[] opening = pos(24, 2, 13, 5, 8, 3, 6, 5, 1, -2, 12, -5, 17, -3, 19, -5);
         assertTrue(start(opening, true, 6, 5));
         assertEquals(11, v("totalPips"));
         assertTrue(reachable(24) && reachable(13) && reachable(8));
         assertFalse(reachable(6));
         // 6-5 from 24 against black points on 18 and 19: no move, the turn passes
         assertFalse(start(pos(24, 15, 18, -2, 19, -13), true, 6, 5));
         assertEquals(0, v("totalPips"));

         // black with two on its bar and 3-4 is shown the entries 3 and 4, not 7: the other enters first
         int[] counts = a("barCounts").clone();
         assertTrue(start(pos(0, -2, 19, -13, 6, 15), false, 3, 4));
         Phone.set(gb(), "whiteTurn", false);
         Phone.set(gb(), "phase", 11);
         Phone.set(gb(), "selected", 0);
         a("barCounts")[1] = 2;
         Phone.call(gb(), "tick");
         int shown = v("targetCount");
         Phone.set(gb(), "whiteTurn", true);
         Phone.set(gb(), "phase", 3);
         Phone.set(gb(), "moveCount", 0);
         Phone.set(gb(), "historyCount", 0);
         System.arraycopy(counts, 0, a("barCounts"), 0, 2);
         assertEquals(2, shown);
      });
   }

   @Test
   public void d_bearingOffOnlyWhenAllAreHome() throws Exception {
      assertTrue(whiteWaits());
      rules(() -> {
         System.arraycopy(pos(7, 1, 6, 14, 18, -1, 19, -14), 0, a("board"), 0, 28);
         assertFalse("white has one on 7", can(6, 26));
         assertFalse("black has one on 18", can(19, 27));
         System.arraycopy(pos(5, 1, 6, 14, 20, -1, 19, -14), 0, a("board"), 0, 28);
         assertTrue(can(6, 26));
         assertTrue(can(19, 27));

         // a die larger than needed bears off only from the highest point: 3 waits for the 5
         assertTrue(start(pos(5, 1, 3, 14, 20, -15), true, 6, 4));
         assertTrue(reachable(5));
         assertFalse(reachable(3));
         // 5 off (5 pips) then 3 off (3 pips): pips count the distance really travelled
         assertEquals(8, v("totalPips"));
      });
   }

   @Test
   public void e_doublesGiveFourMoves() throws Exception {
      assertTrue(whiteWaits());
      rules(() -> {
         Object random = Phone.get(gb(), "random");
         Phone.set(gb(), "random", new java.util.Random(6));
         boolean doubles = false;
         boolean other = false;
         for(int i = 0; i < 100; ++i) {
            Phone.call(gb(), "rollDice");
            int[] d = a("dice");
            if(d[0] == d[1]) {
               doubles = true;
               assertEquals(4, v("diceCount"));
               assertTrue(d[2] == d[0] && d[3] == d[0]);
            } else {
               other = true;
               assertEquals(2, v("diceCount"));
            }
         }
         assertTrue(doubles && other);
         Phone.set(gb(), "random", random);

         int[] opening = pos(24, 2, 13, 5, 8, 3, 6, 5, 1, -2, 12, -5, 17, -3, 19, -5);
         assertTrue(start(opening, true, 2, 2, 2, 2));
         assertEquals("four moves of 2", 8, v("totalPips"));
         assertEquals(15, v("diceMask"));
         // 5-5: 6 is blocked on 1, the back checker goes 24-19-14 and stops before 9: two of four
         assertTrue(start(pos(24, 1, 6, 14, 1, -2, 9, -2, 20, -11), true, 5, 5, 5, 5));
         assertEquals(10, v("totalPips"));
      });
   }

   @Test
   public void f_aHitGoesToTheBarAndEntersFirst() throws Exception {
      assertTrue(whiteWaits());
      int[] bonus = a("bonusPoints").clone();
      // white's 8 hits the black blot on 5 with the 3; black's others wait on 19
      setUp(pos(8, 1, 7, 14, 5, -1, 19, -14), 3, 5);
      Phone.key(-5);
      awaitPhase(11);
      assertEquals("the furthest checker first", 8, v("selected"));
      Phone.key(-5);
      awaitPhase(12);
      assertEquals("the nearest target first", 5, v("selected"));
      Phone.key(-5);
      Phone.until("the hit", () -> v("phase") == 11);
      int[] b = board();
      assertEquals(1, b[5]);
      assertEquals(0, b[8]);
      assertEquals("black's checker on its bar", -1, b[0]);
      whiteToRoll();
      assertEquals("a hit scores 3", bonus[0] + 3, a("bonusPoints")[0]);
      // the computer had to enter its bar checker first
      assertEquals(0, Phone.at(Phone.get(gb(), "moves"), 0, 0));
      assertEquals(0, board()[0]);
   }

   @Test
   public void g_winTypes() throws Exception {
      assertTrue(whiteWaits());
      rules(() -> {
         System.arraycopy(pos(26, 15, 27, -3, 20, -12), 0, a("board"), 0, 28);
         assertEquals(true, Phone.call(gb(), "hasWon", true));
         assertEquals(false, Phone.call(gb(), "hasWon", false));
         assertEquals("single: the loser bore off", 0, winType(true));
         System.arraycopy(pos(26, 15, 20, -15), 0, a("board"), 0, 28);
         assertEquals("gammon: the loser bore nothing off", 1, winType(true));
         System.arraycopy(pos(26, 15, 20, -14, 4, -1), 0, a("board"), 0, 28);
         assertEquals("backgammon: the loser still in the winner's home", 2, winType(true));
         System.arraycopy(pos(27, -15, 5, 15), 0, a("board"), 0, 28);
         assertEquals(true, Phone.call(gb(), "hasWon", false));
         assertEquals(1, winType(false));
         System.arraycopy(pos(27, -15, 5, 14, 22, 1), 0, a("board"), 0, 28);
         assertEquals(2, winType(false));
      });
   }

   @Test
   public void h_leavingForTheMainMenuSavesAndContinueRestoresTheBoardAndThePlayer() throws Exception {
      assertTrue(whiteWaits());
      // white plays its turn; the game is left on the computer's (black's) turn
      Phone.key(-5);
      fireUntil("white's move", () -> !white());
      Phone.key(-6);
      Phone.onPage(10);
      int[] before = board();
      Phone.pausedToMainMenu();

      toSetUp();
      assertEquals("continue?", 2, Phone.get("OptionsMenu", "menuMode"));
      Phone.key(-5);
      Phone.until("the saved game", () -> Phone.state() == 2 && gb() != null && v("screen") == 2);
      assertArrayEquals(before, board());
      assertFalse("black to play", white());
      whiteToRoll();
   }

   @Test
   public void z_bearingOffTheLastCheckerWinsAndScores() throws Exception {
      assertTrue(whiteWaits());
      // white's last checker on 1; black bore nothing off and has one in white's home
      setUp(pos(26, 14, 1, 1, 3, -1, 20, -14), 1, 2);
      Phone.between(() -> {
         a("bonusPoints")[0] = 0;
         a("bonusPoints")[1] = 0;
      });
      Phone.key(-5);
      awaitPhase(11);
      Phone.key(-5);
      awaitPhase(12);
      assertEquals(26, v("selected"));
      Phone.key(-5);
      awaitPhase(15);
      // The frame that set phase 15 goes on to the score and the high scores: let it end.
      Phone.between(() -> {
      });
      assertEquals(0, v("winner"));
      assertEquals(2, v("winType"));
      assertEquals("150 + 300 for a backgammon", 450, v("finalScore"));
      assertEquals(450, Phone.at(Phone.get("GameScreen", "scoreValues"), 2, 0));
      Phone.key(-5);
      Phone.until("the game wheel", () -> Phone.state() == 4 && Phone.page() == 1);
      assertTrue("a finished game is not continued", ((boolean[])Phone.get("GameScreen", "freshStart"))[2]);
   }
}
