import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * The menu jobs driven by keys from the main menu (choose a game, set up players, pause and
 * leave, sound, language, help, high scores, About, no link, quit, rotate warning, settings kept),
 * and the rules they rest on. Every test starts and ends on main menu page 0; the quit test runs
 * last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
   interface Job {
      void run() throws Exception;
   }

   static void home() throws Exception {
      if(Phone.loader == null) {
         Phone.toMainMenu();
      }
      // After a failed test: back (and out of a paused game) to the main menu.
      for(int k = 0; k < 5 && (Phone.state() != 4 || Phone.page() != 0); ++k) {
         if(Phone.state() == 4 && Phone.page() >= 10 && !(Boolean)Phone.get("GameScreen", "suspended")) {
            // A pause page with no game behind it (the history fault of j08): its items would
            // touch the dropped game, so the main menu is entered directly.
            quiet(() -> Phone.call("WheelScreen", "enterMenu", 0));
         } else if(Phone.state() == 4 && Phone.page() == 10) {
            pick(4);
            Phone.frames(10);
            pick(0);
         } else {
            Phone.key(-6);
         }
         Phone.frames(10);
      }
      Phone.onPage(0);
   }

   /** Main menu Play, then the wheel turned to game g and picked: its set-up shows. */
   static void setUp(int g) throws Exception {
      pick(0);
      spinTo(g);
   }

   /** On the wheel: turns game g to the front (-4 brings the next game, -3 the one before), picks it. */
   static void spinTo(int g) throws Exception {
      wheelStill();
      while(wheel("selectedIndex") != g) {
         Phone.key((g - wheel("selectedIndex") + 3) % 3 == 1 ? -4 : -3);
         wheelStill();
      }
      Phone.key(-5);
      Phone.until("the set-up of game " + g, () -> Phone.state() == 10 && options("selectedGame") == g);
   }

   /** Moves the highlight down to item i of the page shown and picks it. */
   static void pick(int i) throws Exception {
      for(int k = 0; k < i; ++k) {
         Phone.key(-2);
      }
      Phone.key(-5);
   }

   /** Runs a direct set-up or call with the frame timer stopped, so the game thread stays still. */
   static void quiet(Job job) throws Exception {
      Phone.call("GameScreen", "stopDisplay");
      Phone.frames(3);
      try {
         job.run();
      } finally {
         Phone.call("GameScreen", "startDisplay");
      }
   }

   static Object font() {
      return Phone.get("GameScreen", "textFont");
   }

   static String text(int id) throws Exception {
      return (String)Phone.call(font(), "decodeById", id);
   }

   /** The text of the panel (wrapped lines), spaces and line breaks left out. */
   static String panel() {
      String alphabet = (String)Phone.get(font(), "alphabet");
      StringBuilder b = new StringBuilder();
      for(char[] line : (char[][])Phone.get("BitmapFont", "wrapLines")) {
         for(char c : line) {
            b.append(alphabet.charAt(c));
         }
      }
      return b.toString().replaceAll("\\s", "");
   }

   static int wheel(String field) {
      return (Integer)Phone.get("WheelScreen", field);
   }

   static void wheelStill() throws Exception {
      Phone.until("the wheel at rest", () -> Phone.page() == 1 && wheel("extraRadius") == 0 && wheel("spinDirection") == 0 && wheel("spinFrames") == 0);
      Phone.frames(1);
   }

   static int options(String field) {
      return (Integer)Phone.get("OptionsMenu", field);
   }

   static Object array(String cls, String field, int i) {
      return Array.get(Phone.get(cls, field), i);
   }

   static void reloadPreferences() throws Exception {
      quiet(() -> assertTrue((Boolean)Phone.call("PreferenceStore", "loadPreferences")));
   }

   /** In a game: pause, "Main menu", "Yes": the game is saved and the main menu shows. */
   static void leaveGameToMainMenu() throws Exception {
      Phone.key(-6);
      Phone.onPage(10);
      Phone.pausedToMainMenu();
   }

   @Test
   public void j02_wheelTurnsOneGamePerPressShowsItsNameAndPicksIt() throws Exception {
      home();
      pick(0);
      wheelStill();
      assertEquals(18, wheel("wheelAngle"));
      assertEquals(34, (int)(Integer)Phone.get("GameScreen", "overlayStringId"));

      // -4 turns one icon (12 units) over the frames of Easing.steps: Ludo comes to the front.
      int steps = Array.getLength(Phone.get("Easing", "steps"));
      Phone.display().keyPressed(-4);
      long start = System.currentTimeMillis();
      int seen = 0;
      int last = 18;
      while(System.currentTimeMillis() - start < 70L * (steps + 6)) {
         int a = wheel("wheelAngle");
         if(a != last) {
            ++seen;
            last = a;
         }
         Thread.sleep(20);
      }
      Phone.display().keyReleased(-4);
      wheelStill();
      assertTrue("the turn is animated over several frames, saw " + seen, seen >= steps / 2);
      assertEquals(6, wheel("wheelAngle"));
      assertEquals(1, wheel("selectedIndex"));
      assertEquals(35, (int)(Integer)Phone.get("GameScreen", "overlayStringId"));

      // A tap on the left arrow turns back, -3 once more brings backgammon to the front.
      Phone.tap(wheel("leftHitX"), wheel("leftHitY"));
      wheelStill();
      assertEquals(18, wheel("wheelAngle"));
      Phone.key(-3);
      wheelStill();
      assertEquals(30, wheel("wheelAngle"));
      assertEquals(36, (int)(Integer)Phone.get("GameScreen", "overlayStringId"));

      // A tap on the front icon picks it: the backgammon set-up opens.
      Phone.tap(wheel("selectorX"), wheel("selectorY"));
      Phone.until("the set-up", () -> Phone.state() == 10);
      assertEquals(2, (int)(Integer)Phone.get("GameScreen", "gameSelect"));
      assertEquals(2, options("selectedGame"));
      assertEquals(0, options("menuMode"));

      Phone.key(-6);
      wheelStill();
      Phone.key(-6);
      Phone.onPage(0);
   }

   @Test
   public void j03_setUpCountsStayInRangeNamesEditAndBothAreSaved() throws Exception {
      home();
      setUp(0);

      // Row 0 counts the humans: with one computer at most 3, at least 0 (then a computer stays).
      for(int k = 0; k < 3; ++k) {
         Phone.key(-4);
      }
      assertEquals(3, options("humanCount"));
      assertEquals(1, options("computerCount"));
      for(int k = 0; k < 4; ++k) {
         Phone.key(-3);
      }
      assertEquals(0, options("humanCount"));
      assertEquals(1, options("computerCount"));
      Phone.key(-4);
      // The computer row (row 2 with one human) adds up to 4 players in all.
      Phone.key(-2);
      Phone.key(-2);
      for(int k = 0; k < 3; ++k) {
         Phone.key(-4);
      }
      assertEquals(1, options("humanCount"));
      assertEquals(3, options("computerCount"));

      // Row 1 is the first human's name: fire edits it, right moves the cursor (8 letters), up
      // and down change the letter under it, fire ends.
      Object name = Array.get(array("GameScreen", "playerNames", 0), 0);
      int[] before = ((int[])name).clone();
      Phone.key(-1);
      Phone.key(-5);
      assertEquals(1, options("menuMode"));
      Phone.key(-1);
      for(int k = 0; k < 9; ++k) {
         Phone.key(-4);
      }
      assertEquals(7, Phone.at(Phone.get("OptionsMenu", "nameCursor"), 0));
      Phone.key(-2);
      Phone.key(-5);
      assertEquals(0, options("menuMode"));
      assertEquals((before[0] + 40) % 41, Phone.at(name, 0));
      assertEquals((before[7] + 1) % 41, Phone.at(name, 7));
      int[] edited = ((int[])name).clone();

      // Back to the wheel, then backgammon: 1 human + 1 computer or 2 humans, nothing else.
      Phone.key(-6);
      spinTo(2);
      assertEquals(1, options("humanCount"));
      assertEquals(1, options("computerCount"));
      Phone.key(-4);
      Phone.key(-4);
      assertEquals(2, options("humanCount"));
      assertEquals(0, options("computerCount"));
      Phone.key(-3);
      Phone.key(-3);
      assertEquals(1, options("humanCount"));
      assertEquals(1, options("computerCount"));
      Phone.key(-4);

      // -7 starts the game with 2 humans; counts and the edited name are in the record.
      Phone.key(-7);
      Phone.until("the backgammon game", () -> Phone.state() == 2);
      assertEquals(2, Phone.at(Phone.get("GameScreen", "humanCount"), 2));
      assertEquals(0, Phone.at(Phone.get("GameScreen", "computerCount"), 2));
      quiet(() -> {
         Array.setInt(Phone.get("GameScreen", "humanCount"), 2, 1);
         Array.setInt(Phone.get("GameScreen", "computerCount"), 2, 1);
         Array.setInt(name, 0, 0);
      });
      reloadPreferences();
      assertEquals(2, Phone.at(Phone.get("GameScreen", "humanCount"), 2));
      assertEquals(0, Phone.at(Phone.get("GameScreen", "computerCount"), 2));
      assertArrayEquals(edited, (int[])Array.get(array("GameScreen", "playerNames", 0), 0));

      Phone.frames(5);
      leaveGameToMainMenu();
   }

   @Test
   public void j08_pauseResumesTheSameGameAndLeavingConfirmsAndSaves() throws Exception {
      home();
      setUp(1);
      assertEquals(0, options("menuMode"));
      Phone.key(-7);
      Phone.until("the Ludo game loaded", () -> Phone.state() == 2 && !(Boolean)array("GameScreen", "freshStart", 1));
      Object screen = Phone.get(MIDletBridge.getCurrentMIDlet(), "game");
      Object game = Phone.get(screen, "dadaGame");
      assertNotNull(game);

      // -6 opens the pause page; Resume goes back to the same game.
      Phone.key(-6);
      Phone.onPage(10);
      assertEquals(4, Phone.state());
      pick(0);
      Phone.until("the game again", () -> Phone.state() == 2);
      assertSame(game, Phone.get(screen, "dadaGame"));

      // The rules of this game (text 91) from the pause page; -6 comes back to it.
      Phone.frames(3);
      Phone.key(-6);
      Phone.onPage(10);
      pick(3);
      Phone.until("the rules", () -> wheel("state") == 203);
      assertEquals(text(91).replaceAll("\\s", ""), panel());
      Phone.key(-6);
      Phone.onPage(10);

      // "Change game" asks first: No returns to the pause page, Yes saves and shows the wheel.
      pick(1);
      Phone.onPage(11);
      pick(1);
      Phone.onPage(10);
      assertEquals(4, Phone.state());
      assertNull(Phone.call("PreferenceStore", "readSlot", 1));
      pick(1);
      Phone.onPage(11);
      pick(0);
      wheelStill();
      assertNull(Phone.get(screen, "dadaGame"));
      assertNotNull(Phone.call("PreferenceStore", "readSlot", 1));
      assertFalse((Boolean)array("GameScreen", "freshStart", 1));
      // Back on the wheel goes to the main menu, not to a page of the pause menu left behind.
      Phone.key(-6);
      Phone.until("the main menu after Back on the wheel", () -> Phone.page() != 1);
      Phone.onPage(0);
   }

   @Test
   public void j09_soundItemTogglesTheFlagItsLabelAndTheSounds() throws Exception {
      home();
      assertTrue((Boolean)Phone.get("GameScreen", "soundOn"));
      Object players = Phone.get("SoundManager", "players");
      for(boolean on : new boolean[]{false, true}) {
         pick(1);
         Phone.onPage(3);
         Phone.key(-5);
         Phone.frames(2);
         assertEquals(on, Phone.get("GameScreen", "soundOn"));
         // Item 0 is drawn with label 19 (on) or 20 (off); its box is the label width + 7.
         char[] label = ((String)Phone.call("GameScreen", "getString", on ? 19 : 20)).toCharArray();
         int width = (Integer)Phone.call(font(), "measureWidth", (Object)label) + 7;
         assertEquals(width, Phone.at(Phone.get("WheelScreen", "hitBoxes"), 3));
         if(on) {
            assertNotNull(Array.get(players, 0));
         } else {
            quiet(() -> Array.set(players, 0, null));
         }
         // Back on the main menu its music starts only while the sound is on.
         Phone.key(-6);
         Phone.onPage(0);
         assertEquals(on, Array.get(players, 0) != null);
      }
   }

   @Test
   public void j10_languagePageLoadsThePickedFileAndSavesTheChoice() throws Exception {
      home();
      pick(1);
      Phone.onPage(3);
      pick(1);
      Phone.onPage(5);
      // Item 2 is the third line of lang.ini: German; the main menu's Play (id 7) follows it.
      assertEquals("EN", Phone.get("GameScreen", "languageCode"));
      assertEquals("Play", text(7));
      pick(2);
      Phone.frames(2);
      assertEquals("DE", Phone.get("GameScreen", "languageCode"));
      assertEquals("Spielen", text(7));
      quiet(() -> Phone.set("GameScreen", "languageCode", "XX"));
      reloadPreferences();
      assertEquals("DE", Phone.get("GameScreen", "languageCode"));
      // The page stays until -6: back to Options, then the main menu.
      assertEquals(5, Phone.page());
      Phone.key(-6);
      Phone.onPage(3);
      Phone.key(-6);
      Phone.onPage(0);
   }

   @Test
   public void j11_helpShowsTheGameRulesInThePanelAndAHeldKeyScrollsIt() throws Exception {
      home();
      pick(2);
      Phone.onPage(8);
      pick(1);
      Phone.until("the help text", () -> wheel("state") == 203);
      assertTrue((Boolean)Phone.get(Phone.get("GameScreen", "textFrame"), "visible"));
      assertEquals(text(92).replaceAll("\\s", ""), panel());

      // A text taller than the panel scrolls while up/down is held (heldKey), and stops at
      // the top.
      quiet(() -> {
         char[][] lines = (char[][])Phone.get("BitmapFont", "wrapLines");
         char[][] tall = new char[lines.length * 20][];
         for(int i = 0; i < tall.length; ++i) {
            tall[i] = lines[i % lines.length];
         }
         Phone.set("BitmapFont", "wrapLines", tall);
      });
      Phone.frames(2);
      assertEquals(0, (int)(Integer)Phone.get("BitmapFont", "scrollOffset"));
      Phone.display().keyPressed(-2);
      Phone.frames(4);
      assertEquals(-2, (int)(Integer)Phone.get("GameScreen", "heldKey"));
      int early = (Integer)Phone.get("BitmapFont", "scrollOffset");
      Phone.frames(6);
      int later = (Integer)Phone.get("BitmapFont", "scrollOffset");
      Phone.display().keyReleased(-2);
      assertTrue("scrolled down " + early + " then " + later, early > 0 && later > early);
      Phone.display().keyPressed(-1);
      Phone.until("the top again", () -> (Integer)Phone.get("BitmapFont", "scrollOffset") == 0);
      Phone.display().keyReleased(-1);

      Phone.key(-6);
      Phone.onPage(8);
      Phone.key(-6);
      Phone.onPage(0);
   }

   static Image flat(int argb) {
      int[] pixels = new int[16];
      java.util.Arrays.fill(pixels, argb);
      return Image.createRGBImage(pixels, 4, 4, true);
   }

   static int pixel(Image image, int x, int y) {
      int[] rgb = new int[1];
      image.getRGB(rgb, 0, 1, x, y, 1, 1);
      return rgb[0] & 0xFFFFFF;
   }

   @Test
   public void j11_panelSidesAndClippedRegionsLandWhereTheyBelong() throws Exception {
      home();
      Image screen = Image.createImage(40, 40);
      Phone.between(() -> {
         // A panel frame whose left piece (6) is red and right piece (2) green.
         Object frame = Phone.type("FrameWidget").newInstance();
         Image[] pieces = new Image[11];
         for(int i = 0; i < pieces.length; ++i) {
            pieces[i] = flat(i == 6 ? 0xFFFF0000 : i == 2 ? 0xFF00FF00 : 0xFF000080);
         }
         Phone.set(frame, "images", pieces);
         Phone.set(frame, "visible", true);
         Phone.call(frame, "setCenteredPosition", 4, 0);
         Phone.call(frame, "setContentSize", 24, 40);
         Phone.call(frame, "paint", screen.getGraphics(), false, false);
         // A region whose source starts 2 px left of a 4 px image: only its 2 real columns are
         // drawn, 2 px to the right.
         Phone.call("GraphicsUtil", "drawImageRegion", screen.getGraphics(), flat(0xFFFFFF00), -2, 0, 4, 4, 34, 30, 20);
      });
      assertEquals(0xFF0000, pixel(screen, 1, 20));
      assertEquals(0x00FF00, pixel(screen, 30, 20));
      assertEquals(0xFFFFFF, pixel(screen, 35, 31));
      assertEquals(0xFFFF00, pixel(screen, 36, 31));
      assertEquals(0xFFFFFF, pixel(screen, 38, 31));
   }

   @Test
   public void j12_highScoresKeepFiveSortedPairsSavedAndShown() throws Exception {
      home();
      quiet(() -> {
         int[] values = (int[])array("GameScreen", "scoreValues", 0);
         String[] names = (String[])array("GameScreen", "scoreNames", 0);
         for(int i = 0; i < 5; ++i) {
            values[i] = 50 - 10 * i;
            names[i] = "ABCDE".substring(i, i + 1) + "X";
         }
         // 35 goes in the middle, 60 on top, 5 is too low; an equal 40 goes below the old one.
         Phone.call("GameScreen", "insertScores", 0, new int[]{35, 60, 5, 40}, new String[]{"NEW", "TOP", "LOW", "EQ"});
      });
      assertArrayEquals(new int[]{60, 50, 40, 40, 35}, (int[])array("GameScreen", "scoreValues", 0));
      assertArrayEquals(new String[]{"TOP", "AX", "BX", "EQ", "NEW"}, (String[])array("GameScreen", "scoreNames", 0));
      quiet(() -> Array.setInt(array("GameScreen", "scoreValues", 0), 0, 0));
      reloadPreferences();
      assertEquals(60, Phone.at(Phone.get("GameScreen", "scoreValues"), 0, 0));

      pick(3);
      Phone.onPage(9);
      pick(0);
      Phone.until("the Yams scores", () -> wheel("state") == 204);
      assertEquals(text(21) + "TOP60AX50BX40EQ40NEW35", panel());
      Phone.key(-6);
      Phone.onPage(9);
      Phone.key(-6);
      Phone.onPage(0);
   }

   @Test
   public void j13_aboutShowsNameVersionAndCredits() throws Exception {
      home();
      pick(4);
      Phone.until("the About text", () -> wheel("state") == 200);
      assertEquals("GamesV1.0" + text(22).replaceAll("\\s", ""), panel());
      Phone.key(-6);
      Phone.onPage(0);
   }

   @Test
   public void j14_withoutWapLinkTheMainMenuHasNoMoreGamesItem() throws Exception {
      home();
      int[] page = (int[])array("WheelScreen", "menuData", 0);
      assertEquals(6, page[0]);
      for(int i = 0; i < page[0]; ++i) {
         assertTrue(page[2 + i] != 6 && page[2 + page[0] + i] != 202);
      }
   }

   @Test
   public void j16_wideScreenShowsOnlyTheWarningAndKeysWait() throws Exception {
      home();
      J2SEDeviceDisplay display = (J2SEDeviceDisplay)DeviceFactory.getDevice().getDeviceDisplay();
      Rectangle tall = new Rectangle(display.getDisplayRectangle());
      try {
         display.setDisplayRectangle(new Rectangle(0, 0, 400, 240));
         Phone.display().sizeChanged();
         Phone.until("landscape", () -> (Boolean)Phone.get("GameScreen", "landscapeMode"));
         Phone.frames(2);
         int ticks = (Integer)Phone.get("GameScreen", "tickCounter");
         Phone.key(-2);
         Phone.key(-5);
         Phone.frames(3);
         assertEquals(ticks, (int)(Integer)Phone.get("GameScreen", "tickCounter"));
         assertEquals(4, Phone.state());
         assertEquals(0, wheel("selectedIndex"));
      } finally {
         display.setDisplayRectangle(tall);
         Phone.display().sizeChanged();
      }
      Phone.until("portrait", () -> !(Boolean)Phone.get("GameScreen", "landscapeMode"));
      Phone.onPage(0);
      Phone.key(-2);
      assertEquals(1, wheel("selectedIndex"));
      Phone.key(-1);
      assertEquals(0, wheel("selectedIndex"));
   }

   @Test
   public void j17_settingsRecordBringsEverythingBackAndAShortOneFails() throws Exception {
      home();
      quiet(() -> {
         Phone.set("GameScreen", "languageCode", "DE");
         Array.setBoolean(Phone.get("GameScreen", "freshStart"), 1, true);
         Array.setBoolean(Phone.get("GameScreen", "freshStart"), 2, false);
         Array.setInt(Phone.get("GameScreen", "humanCount"), 1, 3);
         Array.setInt(Phone.get("GameScreen", "computerCount"), 1, 1);
         Array.setInt(Array.get(array("GameScreen", "playerNames", 1), 2), 3, 7);
         Array.setInt(array("GameScreen", "scoreValues", 2), 4, 12);
         Array.set(array("GameScreen", "scoreNames", 2), 4, "ZED");
         Phone.call("PreferenceStore", "savePreferences");

         Phone.set("GameScreen", "languageCode", "EN");
         Array.setBoolean(Phone.get("GameScreen", "freshStart"), 1, false);
         Array.setBoolean(Phone.get("GameScreen", "freshStart"), 2, true);
         Array.setInt(Phone.get("GameScreen", "humanCount"), 1, 1);
         Array.setInt(Phone.get("GameScreen", "computerCount"), 1, 0);
         Array.setInt(Array.get(array("GameScreen", "playerNames", 1), 2), 3, 0);
         Array.setInt(array("GameScreen", "scoreValues", 2), 4, 0);
         Array.set(array("GameScreen", "scoreNames", 2), 4, "");
         assertTrue((Boolean)Phone.call("PreferenceStore", "loadPreferences"));

         assertEquals("DE", Phone.get("GameScreen", "languageCode"));
         assertTrue(Array.getBoolean(Phone.get("GameScreen", "freshStart"), 1));
         assertFalse(Array.getBoolean(Phone.get("GameScreen", "freshStart"), 2));
         assertEquals(3, Phone.at(Phone.get("GameScreen", "humanCount"), 1));
         assertEquals(1, Phone.at(Phone.get("GameScreen", "computerCount"), 1));
         assertEquals(7, Phone.at(Phone.get("GameScreen", "playerNames"), 1, 2, 3));
         assertEquals(12, Phone.at(Phone.get("GameScreen", "scoreValues"), 2, 4));
         assertEquals("ZED", Array.get(array("GameScreen", "scoreNames", 2), 4));

         // A cut record (the language code only) reads as "nothing loaded".
         Phone.call("SpriteSheet", "saveRecord", "RMS", new byte[]{0, 2, 'E', 'N'});
         assertFalse((Boolean)Phone.call("PreferenceStore", "loadPreferences"));
         Phone.set("GameScreen", "languageCode", "EN");
         Phone.call("PreferenceStore", "savePreferences");
      });
   }

   @Test
   public void z15_exitAsksNoReturnsYesDestroysTheMidlet() throws Exception {
      home();
      Object midlet = MIDletBridge.getCurrentMIDlet();
      pick(5);
      Phone.onPage(4);
      pick(1);
      Phone.onPage(0);
      assertSame(midlet, MIDletBridge.getCurrentMIDlet());
      pick(5);
      Phone.onPage(4);
      pick(0);
      Phone.until("the MIDlet destroyed", () -> Phone.get(midlet, "game") == null && MIDletBridge.getCurrentMIDlet() != midlet);
   }
}
