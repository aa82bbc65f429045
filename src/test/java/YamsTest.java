import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Job 4 (play Yams) and job 7 (leave, continue) driven by keys, and the Yams rules on the YamsGame
 * the running program built (GameScreen.yamsGame). The tests share one phone and run in name order:
 * each leaves the game where the next one picks it up.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class YamsTest {
   static Object game() {
      return Phone.get(Phone.get(MIDletBridge.getCurrentMIDlet(), "game"), "yamsGame");
   }

   static int v(String field) {
      return (Integer)Phone.get(game(), field);
   }

   static int[] a(String field) {
      return (int[])Phone.get(game(), field);
   }

   static int[][] sheets() {
      return (int[][])Phone.get(game(), "scoreSheets");
   }

   static int filled(int player) {
      int n = 0;
      for(int s : sheets()[player]) {
         n += s == -1 ? 0 : 1;
      }
      return n;
   }

   static int count(int[] dice, int face) {
      int n = 0;
      for(int d : dice) {
         n += d == face ? 1 : 0;
      }
      return n;
   }

   static boolean running() {
      return Phone.state() == 2 && game() != null && v("state") == 2;
   }

   /** Waits longer than Phone.until for the slow computer turns. */
   static void await(String what, Phone.Check check) throws Exception {
      for(int i = 0; ; ++i) {
         try {
            Phone.until(what, check);
            return;
         } catch (AssertionError e) {
            if(i == 2) {
               throw e;
            }
         }
      }
   }

   /** The human's turn waits for its first throw. */
   static void humanWaits(int player) throws Exception {
      await("player " + player + " to throw", () -> running() && v("currentPlayer") == player && v("turnPhase") == 0 && v("phaseStep") == 0);
   }

   /** Throws once and goes to score mode by keys (-5, then up twice: roll mode, score mode). */
   static void throwAndScoreMode() throws Exception {
      Phone.key(-5);
      Phone.until("the throw", () -> v("turnPhase") == 1 && v("cursorMode") == 3);
      Phone.key(-1);
      Phone.key(-1);
      assertEquals("score mode", 2, v("cursorMode"));
   }

   /** Pause menu -> "Change game" -> yes: saves the game and shows the wheel. */
   static void leaveToWheel() throws Exception {
      Phone.key(-6);
      Phone.onPage(10);
      Phone.key(-2);
      Phone.key(-5);
      Phone.onPage(11);
      Phone.key(-5);
      Phone.onPage(1);
   }

   @Test
   public void a_job4_humanThenComputerPlayARound() throws Exception {
      Phone.toMainMenu();
      Phone.key(-5);
      Phone.onPage(1);
      Phone.key(-5);
      Phone.until("the set-up screen", () -> Phone.state() == 10);
      assertEquals(0, (int)(Integer)Phone.get("GameScreen", "gameSelect"));
      assertEquals(0, (int)(Integer)Phone.get("OptionsMenu", "menuMode"));
      Phone.key(-7);
      humanWaits(0);
      assertArrayEquals("one human, then one computer", new int[]{0, 1, 0, 0}, a("playerKinds"));
      assertEquals(2, v("playerCount"));

      // First throw: all five dice roll, the cursor is on the rolling row (hold mode).
      Phone.key(-5);
      Phone.until("the first throw", () -> v("turnPhase") == 1);
      assertEquals(3, v("cursorMode"));
      assertEquals(0, v("rollCount"));
      int[] rolling = a("rollingDice");
      int[] aside = a("setAsideDice");
      for(int d : rolling) {
         assertTrue("face " + d, d >= 1 && d <= 6);
      }

      // Fire holds the die under the cursor; down and fire release it; fire holds it again.
      int c = v("cursorIndex");
      int face = rolling[c];
      Phone.key(-5);
      assertEquals(face, aside[0]);
      assertEquals(7, rolling[c]);
      Phone.key(-2);
      assertEquals("set-aside row", 4, v("cursorMode"));
      Phone.key(-5);
      assertEquals("released", 0, count(rolling, 7));
      assertEquals(3, v("cursorMode"));
      c = v("cursorIndex");
      face = rolling[c];
      Phone.key(-5);

      // Second and third throw: the held die keeps its face, the other four roll.
      for(int t = 1; t <= 2; ++t) {
         int throwNo = t;
         Phone.key(-1);
         assertEquals("roll button", 5, v("cursorMode"));
         Phone.key(-5);
         Phone.until("throw " + (t + 1), () -> v("rollCount") == throwNo && v("turnPhase") == (throwNo == 2 ? 4 : 1));
         assertEquals(face, aside[0]);
         assertEquals(4, 5 - count(rolling, 7));
      }

      // After the third throw only a category can be chosen; right moves to the twos.
      assertEquals(2, v("cursorMode"));
      assertEquals(0, v("cursorIndex"));
      Phone.key(-4);
      assertEquals(1, v("cursorIndex"));
      int twos = 2 * count(a("diceValues"), 2);
      assertTrue("the held die is in the hand", count(a("diceValues"), face) > 0);
      Phone.key(-5);
      assertEquals(twos, sheets()[0][1]);
      assertEquals(1, filled(0));

      // The computer then plays its turn by itself and play comes back to the human.
      await("the computer's turn", () -> v("currentPlayer") == 1);
      await("the computer's score", () -> filled(1) == 1);
      humanWaits(0);
      assertEquals(1, v("roundNumber"));
      assertEquals(1, filled(0));
      assertEquals(1, filled(1));
   }

   /** scoreFor on the given dice, between two frames; the game's dice are put back. */
   static int score(int category, int... dice) throws Exception {
      int[] result = new int[1];
      Phone.between(() -> {
         int[] values = a("diceValues");
         int[] saved = values.clone();
         System.arraycopy(dice, 0, values, 0, 5);
         try {
            result[0] = (Integer)Phone.call(game(), "scoreFor", category);
         } finally {
            System.arraycopy(saved, 0, values, 0, 5);
         }
      });
      return result[0];
   }

   @Test
   public void b_scoreOfEachCategory() throws Exception {
      // Ones..sixes: the sum of the dice showing that face.
      assertEquals(12, score(5, 6, 1, 6, 3, 2));
      // Maximum (and minimum): the sum of all dice.
      assertEquals(16, score(6, 1, 2, 3, 4, 6));
      // Four of a kind: 20 + 4 x face, five of a kind counts too.
      assertEquals(40, score(8, 5, 5, 2, 5, 5));
      assertEquals(44, score(8, 6, 6, 6, 6, 6));
      assertEquals(0, score(8, 5, 5, 2, 5, 2));
      // Full house: 25 + the sum, only for three plus two.
      assertEquals(44, score(9, 3, 5, 3, 5, 3));
      assertEquals(0, score(9, 3, 3, 5, 5, 6));
      assertEquals(0, score(9, 2, 2, 2, 2, 5));
      assertEquals(0, score(9, 4, 4, 4, 4, 4));
      // Small straight 1-5: 15; large straight 2-6: 20; in any order.
      assertEquals(15, score(10, 5, 3, 1, 4, 2));
      assertEquals(0, score(10, 2, 3, 4, 5, 6));
      assertEquals(0, score(10, 1, 2, 3, 4, 4));
      assertEquals(20, score(11, 6, 2, 5, 3, 4));
      assertEquals(0, score(11, 1, 2, 3, 4, 5));
      // Yams: 30 + the sum.
      assertEquals(50, score(12, 4, 4, 4, 4, 4));
      assertEquals(0, score(12, 4, 4, 4, 4, 3));
   }

   @Test
   public void c_upperBonusAndTotals() throws Exception {
      // Totals, on the unused fourth seat: upper 63 with bonus 25, carré 40, small 15, large 20,
      // maximum 27 - minimum 9.
      Object g = game();
      int[] seat = sheets()[3];
      boolean[] bonus = (boolean[])Phone.get(g, "bonusFlags");
      Phone.between(() -> {
         System.arraycopy(new int[]{3, 6, 9, 12, 15, 18, 27, 9, 40, 0, 15, 20, 0}, 0, seat, 0, 13);
         bonus[3] = true;
         assertEquals(63 + 25 + 40 + 15 + 20 + 18, Phone.call(g, "playerTotal", 3));
         bonus[3] = false;
         seat[7] = -1;
         assertEquals("maximum counts only with the minimum", 63 + 40 + 15 + 20, Phone.call(g, "playerTotal", 3));
         java.util.Arrays.fill(seat, -1);
         seat[6] = 5;
         seat[7] = 20;
         assertEquals("never below 0", 0, Phone.call(g, "playerTotal", 3));
         seat[6] = -1;
         seat[7] = -1;
      });

      // The upper bonus comes with a score that brings ones..sixes to 63, not 62. The human is
      // put in score mode by keys, then the sheet and dice are set up while it waits.
      humanWaits(0);
      throwAndScoreMode();
      int[] sheet = sheets()[0];
      Phone.between(() -> {
         System.arraycopy(new int[]{2, 6, 9, 12, 15, -1}, 0, sheet, 0, 6);
         System.arraycopy(new int[]{6, 1, 6, 2, 6}, 0, a("diceValues"), 0, 5);
         Phone.set(g, "cursorIndex", 5);
      });
      Phone.frames(3); // drawGame refreshes the preview of the category under the cursor
      Phone.between(() -> {
         Phone.call(g, "recordScore", 5);
         assertEquals(18, sheet[5]);
         assertFalse("62 gives no bonus", bonus[0]);
         sheet[5] = -1;
         sheet[0] = 3;
         Phone.call(g, "recordScore", 5);
         assertEquals(18, sheet[5]);
         assertTrue("63 gives the bonus", bonus[0]);
         int others = 0;
         for(int i = 8; i < 13; ++i) {
            others += sheet[i] == -1 ? 0 : sheet[i];
         }
         assertEquals(63 + 25 + others, Phone.call(g, "playerTotal", 0));
      });
   }

   @Test
   public void d_job7_leavingSavesAndContinueResumes() throws Exception {
      Phone.until("the game", YamsTest::running);
      int[][] before = new int[4][];
      for(int i = 0; i < 4; ++i) {
         before[i] = sheets()[i].clone();
      }
      int player = v("currentPlayer");
      int round = v("roundNumber");
      int phase = v("turnPhase");
      int type = v("cursorMode");
      boolean[] bonus = ((boolean[])Phone.get(game(), "bonusFlags")).clone();

      leaveToWheel();
      assertNull("the game view is released", game());
      assertNotNull("record store GAME_YATS", Phone.call("PreferenceStore", "readSlot", 0));

      // Entering Yams again asks "continue?"; yes resumes the saved game.
      Phone.key(-5);
      Phone.until("the continue question", () -> Phone.state() == 10);
      assertEquals(2, (int)(Integer)Phone.get("OptionsMenu", "menuMode"));
      Phone.key(-5);
      Phone.until("the resumed game", YamsTest::running);
      for(int i = 0; i < 4; ++i) {
         assertArrayEquals("sheet " + i, before[i], sheets()[i]);
      }
      assertEquals(player, v("currentPlayer"));
      assertEquals(round, v("roundNumber"));
      assertEquals(phase, v("turnPhase"));
      assertEquals(type, v("cursorMode"));
      assertTrue(java.util.Arrays.equals(bonus, (boolean[])Phone.get(game(), "bonusFlags")));
   }

   @Test
   public void e_humansPlayBeforeComputers() throws Exception {
      // Leave, answer "no" to continue, and set up two humans and one computer.
      Phone.until("the game", YamsTest::running);
      leaveToWheel();
      Phone.key(-5);
      Phone.until("the continue question", () -> Phone.state() == 10);
      Phone.key(-2);
      Phone.key(-5);
      assertEquals(0, (int)(Integer)Phone.get("OptionsMenu", "menuMode"));
      Phone.key(-4);
      assertEquals(2, (int)(Integer)Phone.get("OptionsMenu", "humanCount"));
      assertEquals(1, (int)(Integer)Phone.get("OptionsMenu", "computerCount"));
      Phone.key(-7);
      humanWaits(0);
      assertArrayEquals(new int[]{0, 0, 1, 0}, a("playerKinds"));
      assertEquals(3, v("playerCount"));
      for(int i = 0; i < 4; ++i) {
         assertEquals("a fresh sheet", 0, filled(i));
      }

      // Human 0 scores; the next human takes over with fire once the row stopped blinking.
      throwAndScoreMode();
      Phone.key(-5);
      assertEquals(1, filled(0));
      Phone.until("the end of the row blinking", () -> (Boolean)Phone.get(game(), "animationDone"));
      Phone.key(-5);
      humanWaits(1);

      // Human 1 scores; the computer follows by itself in the same round (its whole turn and
      // the wrap to round 1 are in the job test).
      throwAndScoreMode();
      Phone.key(-5);
      assertEquals(1, filled(1));
      await("the computer's turn", () -> v("currentPlayer") == 2);
      assertEquals(0, v("roundNumber"));
      Phone.until("the computer's throw", () -> v("rollCount") > 0 || filled(2) == 1);
   }

   /**
    * Plans a computer throw (update, phase 1) between two frames on the faces 1, 2, 3, 4, 6 in
    * round 8, with minimum and maximum open and the first upper categories filled; returns
    * cpuRollingDice, where 0 marks a die set aside.
    */
   static int[] plan(int filled) throws Exception {
      int[][] flags = new int[1][];
      Phone.between(() -> {
         int p = 0;
         while(a("playerKinds")[p] != 1) {
            ++p;
         }
         Phone.set(game(), "currentPlayer", p);
         java.util.Arrays.fill(sheets()[p], -1);
         java.util.Arrays.fill(sheets()[p], 0, filled, 0);
         System.arraycopy(new int[]{1, 2, 3, 4, 6}, 0, a("cpuDice"), 0, 5);
         System.arraycopy(new int[]{1, 2, 3, 4, 6}, 0, a("cpuRollingDice"), 0, 5);
         Phone.set(game(), "roundNumber", 8);
         Phone.set(game(), "rollCount", 0);
         Phone.set(game(), "turnPhase", 1);
         Phone.set(game(), "delayTicks", 0);
         Phone.set("YamsGame", "aiPlanning", true);
         Phone.call(game(), "update");
         flags[0] = a("cpuRollingDice").clone();
      });
      return flags[0];
   }

   @Test
   public void f_lateWithoutAPairTheComputerKeepsTheDieOfTheFirstOpenUpperCategory() throws Exception {
      Phone.until("the game", YamsTest::running);
      assertArrayEquals("ones and twos filled: the 3 is kept", new int[]{1, 2, 0, 4, 6}, plan(2));
      assertArrayEquals("ones to fives filled: the 6 is kept", new int[]{1, 2, 3, 4, 0}, plan(5));
   }
}
