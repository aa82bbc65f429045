import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Job 5, dada (GameState, GameScreen mode 101): one human (pile 0, colour 0) and three computers
 * (piles 1-3, colours 1-3). The job test starts the game by keys and plays one round; the rule
 * tests wait for the human's throw, set a position while the pause menu is up (the game is then
 * neither updated nor painted), resume, and the human throws by keys a die loaded through its
 * tables (GameUtils.dieFaceTable and dieFaceTableAfterSix) and plays it by keys. The win test ends the game, so it runs
 * last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DadaTest {
   static final int HOME = -1;

   static Object game() {
      return Phone.get(Phone.get(MIDletBridge.getCurrentMIDlet(), "game"), "dadaGame");
   }

   static int num(String field) {
      return (Integer)Phone.get(game(), field);
   }

   static int[] cells() {
      return (int[])Phone.get(game(), "horseData");
   }

   static int cell(int pile, int horse, int k) {
      return cells()[pile * 36 + horse * 9 + k];
   }

   /** The ranks of a pile's horses: HOME at home, 1..56 on the way, 57 at the end, 58 + c captured by colour c. */
   static int[] ranks(int pile) {
      int[] r = new int[4];
      for(int k = 0; k < 4; ++k) {
         int type = cell(pile, k, 0);
         r[k] = type == 0 ? HOME : type == 2 ? 58 + cell(pile, k, 3) : cell(pile, k, 2);
      }
      return r;
   }

   static boolean hasMove(int die, int pile) throws Exception {
      return (Boolean)Phone.call(game(), "hasMove", die, pile, -1, 1);
   }

   static int[] ring() {
      return (int[])Phone.get(game(), "ringOccupant");
   }

   static void wheelStill() throws Exception {
      Phone.until("the game wheel", () -> Phone.page() == 1 && (Integer)Phone.get("WheelScreen", "extraRadius") == 0
            && (Integer)Phone.get("WheelScreen", "spinDirection") == 0 && (Integer)Phone.get("WheelScreen", "spinFrames") == 0);
   }

   /** Waits until the human is to throw (or to take the turn, then throw). */
   static void toThrow() throws Exception {
      Phone.until("the human's turn", () -> num("currentPlayer") == 0 && (num("turnState") == 2 || num("turnState") == 0 && num("cupState") == 0 && num("dieState") != 1));
   }

   /** The human throws: fire to take the turn if asked, fire to throw, then the die lands. */
   static int throwDie() throws Exception {
      toThrow();
      if(num("turnState") == 2) {
         Phone.key(-5);
      }
      Phone.key(-5);
      Phone.until("the die", () -> num("turnState") == 1);
      return num("dieValue");
   }

   static void pause() throws Exception {
      Phone.key(-6);
      Phone.onPage(10);
   }

   static void resume() throws Exception {
      Phone.key(-5);
      Phone.until("the game again", () -> Phone.state() == 2);
   }

   /** Sets every horse as ranks() reads them: HOME, 1..56 on the way, 57 at the end, 58 + c captured by c. */
   static void place(int[][] ranks) throws Exception {
      int[] c = cells();
      for(int p = 0; p < 4; ++p) {
         for(int k = 0; k < 4; ++k) {
            int i = p * 36 + k * 9, r = ranks[p][k];
            c[i] = r == HOME ? 0 : r == 57 ? 3 : r > 57 ? 2 : 1;
            c[i + 1] = p;
            c[i + 2] = r == HOME ? k : r > 57 ? 0 : r;
            c[i + 3] = r > 57 ? r - 58 : 0;
            c[i + 5] = -1;
            c[i + 4] = c[i + 6] = c[i + 7] = c[i + 8] = 0;
         }
      }
      Phone.call(game(), "rebuildMaps");
      Phone.call(game(), "rebuildDrawOrder");
   }

   /**
    * The human throws by keys and the die lands on d: every value of both tables is d until it
    * has landed (table B serves the throw after a 6 of the same player).
    */
   static void throwDie(int d) throws Exception {
      int[][] tables = {(int[])Phone.get("GameUtils", "dieFaceTable"), (int[])Phone.get("GameUtils", "dieFaceTableAfterSix")};
      int[][] fair = {tables[0].clone(), tables[1].clone()};
      try {
         for(int[] t : tables) {
            for(int i = 1; i < t.length; i += 2) {
               t[i] = d;
            }
         }
         assertEquals(d, throwDie());
      } finally {
         for(int k = 0; k < 2; ++k) {
            System.arraycopy(fair[k], 0, tables[k], 0, fair[k].length);
         }
      }
   }

   /**
    * Pauses at the human's throw and sets the position. The throw is made the first of the
    * human's two, so after its move the turn stays with the human and the computers do not play.
    */
   static void atThrow(int[][] ranks) throws Exception {
      toThrow();
      pause();
      place(ranks);
      Phone.set(game(), "throwsInTurn", 0);
   }

   static void humanToMove(int die, int[][] ranks) throws Exception {
      atThrow(ranks);
      resume();
      throwDie(die);
   }

   static void moved(String what, int pile, int horse, int rank) throws Exception {
      Phone.until(what, () -> cell(pile, horse, 2) == rank && cell(pile, horse, 5) == -1 && num("turnState") != 3);
   }

   /** Main menu Play, the game wheel turned to dada and picked. */
   static void toSetUp() throws Exception {
      if(Phone.page() == 0) {
         Phone.key(-5);
      }
      wheelStill();
      if((Integer)Phone.get("WheelScreen", "selectedIndex") != 1) {
         Phone.key(-4);
         wheelStill();
      }
      assertEquals("dada in front", 1, Phone.get("WheelScreen", "selectedIndex"));
      Phone.key(-5);
      Phone.until("the set-up", () -> Phone.state() == 10);
      assertEquals(1, Phone.get("GameScreen", "gameSelect"));
   }

   /** A new game, set up for one human and three computers. */
   static void newGame(Runnable beforeStart) throws Exception {
      if(Phone.loader == null) {
         Phone.toMainMenu();
      }
      toSetUp();
      Phone.key(-2);
      Phone.key(-2);
      Phone.key(-4);
      Phone.key(-4);
      assertEquals(1, Phone.get("OptionsMenu", "humanCount"));
      assertEquals(3, Phone.get("OptionsMenu", "computerCount"));
      beforeStart.run();
      Phone.key(-7);
      Phone.until("the dada board", () -> Phone.state() == 2 && game() != null && num("phase") == 2);
      // The frame that set phase 2 goes on to set up the players: let it end.
      Phone.between(() -> {
      });
   }

   /** For a rule test run on its own, or after one failed with the pause menu up. */
   static void running() throws Exception {
      if(Phone.loader != null && Phone.state() == 4 && Phone.page() == 10) {
         Phone.onPage(10);
         resume();
      }
      if(Phone.loader == null || Phone.state() != 2 || game() == null) {
         newGame(() -> {});
      }
   }

   @Test
   public void a_playsARoundByKeysWhileTheComputersPlayTheirTurns() throws Exception {
      if(Phone.loader == null) {
         Phone.toMainMenu();
      }
      int[] table = (int[])Phone.get("GameUtils", "dieFaceTable");
      int[] fair = table.clone();
      try {
         // A loaded die: a turn's first throw is a 6 (table A), the throw after a 6 is 1..5.
         newGame(() -> {
            for(int i = 1; i < table.length; i += 2) {
               table[i] = 6;
            }
         });
         assertEquals(4, num("playerCount"));
         assertArrayEquals(new int[]{0, 1, 1, 1}, (int[])Phone.get(game(), "playerKinds"));
         assertEquals("the human begins", 0, num("currentPlayer"));

         // A 6, and fire alone (no left/right first) brings the first horse out.
         assertEquals(6, throwDie());
         Phone.key(-5);
         Phone.until("a horse out", () -> ranks(0)[0] == 1);
         assertArrayEquals(new int[]{1, HOME, HOME, HOME}, ranks(0));
         int die = throwDie();
         assertTrue(die >= 1 && die <= 5);
         Phone.key(-4);
         Phone.key(-5);
         Phone.until("the turn passing", () -> num("currentPlayer") == 1);
         assertArrayEquals(new int[]{1 + die, HOME, HOME, HOME}, ranks(0));

         // Each computer throws twice on its own: a 6 brings a horse out, the next throw moves it.
         for(int p = 1; p <= 3; ++p) {
            int next = (p + 1) % 4;
            Phone.until("computer " + p + "'s turn to end", () -> num("currentPlayer") == next && num("turnState") == 2);
            int[] r = ranks(p);
            java.util.Arrays.sort(r);
            assertEquals(HOME, r[2]);
            assertTrue("computer " + p + " moved its horse out and on: " + r[3], r[3] >= 2 && r[3] <= 6);
         }
         Phone.key(-5);
         Phone.until("the human's next throw", () -> num("turnState") == 0);
         assertEquals(0, num("currentPlayer"));
      } finally {
         System.arraycopy(fair, 0, table, 0, fair.length);
      }
   }

   @Test
   public void b_leavesHomeOnlyOnASixOntoARingWhereEachColourStarts13AfterThePrevious() throws Exception {
      running();
      int[] home = {HOME, HOME, HOME, HOME};
      atThrow(new int[][]{home, home, home, home});
      assertFalse("leaves home on a 5", hasMove(5, 0));
      assertFalse("leaves home on a 5", hasMove(5, 2));
      assertTrue(hasMove(6, 0));
      assertTrue(hasMove(6, 2));

      // rank r of colour s is ring square (r + 13 s) mod 52 up to rank 51; 52-56 its own lane,
      // 57 the end (on no square)
      place(new int[][]{{1, 57, HOME, HOME}, {1, 51, HOME, HOME}, {1, 53, HOME, HOME}, {1, 20, HOME, HOME}});
      int[] ring = ring();
      assertEquals(0, ring[1]);
      assertEquals(1, ring[14]);
      assertEquals(2, ring[27]);
      assertEquals(3, ring[40]);
      assertEquals(3, ring[7]);
      assertEquals(1, ring[12]);
      int taken = 0;
      for(int i = 0; i < 52; ++i) {
         taken += ring[i] == -1 ? 0 : 1;
      }
      assertEquals("horses on the ring", 6, taken);
      int[][] lanes = (int[][])Phone.get(game(), "laneOccupant");
      assertEquals(2, lanes[2][53]);
      assertEquals(-1, lanes[1][53]);

      // the lane ends at 57: from 55 a 2 fits, a 3 does not
      place(new int[][]{{55, HOME, HOME, HOME}, home, home, home});
      assertTrue(hasMove(2, 0));
      assertFalse(hasMove(3, 0));
      resume();
      throwDie(2);
      Phone.key(-5);
      moved("the last steps", 0, 0, 57);
      assertEquals("a horse at 57 is home", 3, cell(0, 0, 0));
   }

   @Test
   public void c_twoHorsesInARowBlockAndAHorseMayNotLandOnItsOwnColour() throws Exception {
      running();
      int[] home = {HOME, HOME, HOME, HOME};
      // colour 1 ranks 47 and 48 sit on squares 8 and 9
      atThrow(new int[][]{{5, HOME, HOME, HOME}, {47, 48, HOME, HOME}, home, home});
      assertFalse("over 8 and 9", hasMove(4, 0));
      assertFalse("over 8 and 9", hasMove(5, 0));
      assertTrue(hasMove(2, 0));
      assertFalse((Boolean)Phone.get(game(), "capturePending"));
      assertTrue("onto one horse on 8", hasMove(3, 0));
      assertTrue((Boolean)Phone.get(game(), "capturePending"));
      assertEquals(1, num("victimColour"));
      assertEquals(47, num("victimSquare"));

      // horse 0 on 3 may not land on horse 1 on 5, so a 2 picks horse 1; a 4 passes over it
      place(new int[][]{{3, 5, HOME, HOME}, home, home, home});
      assertTrue(hasMove(2, 0));
      assertEquals(1, num("pickedHorse"));
      assertTrue("the automatic move finds it too", (Boolean)Phone.call(game(), "findMove", 2, 0, -1, 1));
      assertEquals(1, num("pickedHorse"));
      assertTrue(hasMove(4, 0));
      assertEquals(0, num("pickedHorse"));
      resume();
   }

   @Test
   public void d_landingOnAnotherColourCapturesAndTheCapturedHorseReturnsOnlyOnASix() throws Exception {
      running();
      int[] home = {HOME, HOME, HOME, HOME};
      humanToMove(3, new int[][]{{5, HOME, HOME, HOME}, {47, 30, HOME, HOME}, home, home});
      int score = ((int[])Phone.get(game(), "playerScores"))[0];
      Phone.key(-5);
      moved("the capture", 0, 0, 8);
      Phone.until("the captured horse", () -> cell(1, 0, 0) == 2);
      assertEquals("captured by colour 0", 0, cell(1, 0, 3));
      assertArrayEquals(new int[]{58, 30, HOME, HOME}, ranks(1));
      assertEquals(0, ring()[8]);
      assertEquals("3 points for a capture", score + 3, ((int[])Phone.get(game(), "playerScores"))[0]);

      pause();
      place(new int[][]{{8, HOME, HOME, HOME}, {58, HOME, HOME, HOME}, home, home});
      assertFalse(hasMove(5, 1));
      assertTrue(hasMove(6, 1));
      Phone.call(game(), "applyMove", 6, 1, 0);
      assertArrayEquals(new int[]{HOME, HOME, HOME, HOME}, ranks(1));
      resume();
   }

   @Test
   public void e_leftAndRightPickTheHorseFireMovesAndTheRingLeadsIntoTheOwnLane() throws Exception {
      running();
      int[] home = {HOME, HOME, HOME, HOME};
      humanToMove(4, new int[][]{{10, 50, HOME, HOME}, home, home, home});
      assertEquals(0, num("pickedHorse"));
      Phone.key(-4);
      assertEquals(1, num("pickedHorse"));
      Phone.key(-3);
      assertEquals(0, num("pickedHorse"));
      Phone.key(-4);
      assertEquals(1, num("pickedHorse"));
      int score = ((int[])Phone.get(game(), "playerScores"))[0];
      Phone.key(-5);
      moved("the move into the lane", 0, 1, 54);
      assertArrayEquals(new int[]{10, 54, HOME, HOME}, ranks(0));
      assertEquals(0, ((int[][])Phone.get(game(), "laneOccupant"))[0][54]);
      assertEquals(-1, ring()[50]);
      assertEquals(0, ring()[10]);
      assertEquals("10 points for entering the lane", score + 10, ((int[])Phone.get(game(), "playerScores"))[0]);
   }

   @Test
   public void f_leavingForTheMainMenuSavesAndContinueRestoresThePositionAndThePlayer() throws Exception {
      running();
      // the human's throw and move pass the turn: the game is left with computer 1 to play
      throwDie();
      Phone.key(-5);
      Phone.until("computer 1's turn", () -> num("currentPlayer") == 1);
      pause();
      int[] cells = cells().clone();
      int[] scores = ((int[])Phone.get(game(), "playerScores")).clone();
      Phone.pausedToMainMenu();

      toSetUp();
      assertEquals("continue?", 2, Phone.get("OptionsMenu", "menuMode"));
      Phone.key(-5);
      Phone.until("the saved game", () -> Phone.state() == 2 && game() != null && num("phase") == 2);
      Phone.between(() -> {
         assertArrayEquals(cells, cells());
         assertArrayEquals(scores, (int[])Phone.get(game(), "playerScores"));
         assertEquals("computer 1 to play", 1, num("currentPlayer"));
      });
      // the computers play on; the human is to throw next
      for(int p = 1; p <= 3; ++p) {
         int next = (p + 1) % 4;
         Phone.until("computer " + p + "'s turn to end", () -> num("currentPlayer") == next);
      }
   }

   @Test
   public void z_theFourthHorseHomeWinsAndTheRankingFollowsTheScores() throws Exception {
      running();
      int[] home = {HOME, HOME, HOME, HOME};
      humanToMove(2, new int[][]{{57, 57, 57, 55}, {40, 20, HOME, HOME}, home, {30, HOME, HOME, HOME}});
      int score = ((int[])Phone.get(game(), "playerScores"))[0];
      Phone.key(-5);
      Phone.until("the win", () -> num("winnerColour") != -1);
      assertEquals("colour 0 wins", 0, num("winnerColour"));
      assertEquals("20 for the last horse home, 200 for the win", score + 220, ((int[])Phone.get(game(), "playerScores"))[0]);
      int[] totals = new int[4];
      for(int p = 0; p < 4; ++p) {
         totals[p] = (Integer)Phone.call(game(), "totalScore", p);
      }
      assertEquals(Math.min(999, score + 220 + 4 * 52), totals[0]);
      assertEquals(((int[])Phone.get(game(), "playerScores"))[1] + 40 + 20, totals[1]);

      Phone.until("the ranking box", () -> (Boolean)Phone.get(Phone.get("GameScreen", "textFrame"), "visible"));
      // paint sorts the ranking every frame: take a copy between two sorts
      int[][] ranking = new int[2][];
      Phone.until("the ranking, high to low", () -> {
         ranking[0] = ((int[])Phone.get("GameUtils", "sortKeys")).clone();
         ranking[1] = ((int[])Phone.get("GameUtils", "sortValues")).clone();
         for(int i = 0; i < 4; ++i) {
            if(ranking[0][i] != totals[ranking[1][i]] || i > 0 && ranking[0][i - 1] < ranking[0][i]) {
               return false;
            }
         }
         return true;
      });
      int[] who = ranking[1].clone();
      java.util.Arrays.sort(who);
      assertArrayEquals("everyone ranked", new int[]{0, 1, 2, 3}, who);
      assertEquals("the winner first", 0, ranking[1][0]);
      int[] best = ((int[][])Phone.get("GameScreen", "scoreValues"))[1];
      assertEquals("the high score", totals[0], best[0]);
      assertEquals(Math.max(totals[1], Math.max(totals[2], totals[3])), best[1]);

      Phone.key(-5);
      Phone.until("the game wheel", () -> Phone.state() == 4 && Phone.page() == 1);
      assertTrue("a won game is not offered to continue", ((boolean[])Phone.get("GameScreen", "freshStart"))[1]);
   }
}
