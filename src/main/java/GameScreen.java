/*
 * Runs a phone game application on a single canvas. The constructor loads preferences, the
 * language list and strings, the fonts and the softkey art. After that, every paint call both
 * draws the current screen and moves a state machine through the logo, language page, sound page,
 * splash, main menu, options and one of three games. Key and pointer callbacks only record input
 * in static fields. Paint reads those fields, picks nextState and frees the resources of the state
 * being left, and advanceState enters the new state at the start of the next paint. The second
 * game's loading, horse animation, die roll and ranking list run inline in paint.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most fields are static and are also read or written by WheelScreen, OptionsMenu and the game
 * classes, so every instance would share one set of screen, input and menu state; AppCore's static
 * view supplies the canvas size, full-screen mode and ticker.
 */
public final class GameScreen extends AppCore {

  /* Screen states */
  public static final int STATE_LOGO_HOLD        = 0;
  /**
   * The state values are not contiguous, and paint also handles the raw values 3 and 8. Whatever a
   * game's update or tick call returns is stored directly in nextState, so those calls must return
   * one of these values or -1.
   */
  public static final int STATE_LOGO        = 1;
  public static final int STATE_GAME        = 2;
  public static final int STATE_MAINMENU    = 4;
  public static final int STATE_SPLASH      = 5;
  public static final int STATE_LANGUAGE_PAGE        = 6;
  public static final int STATE_SOUND_PAGE       = 7;
  public static final int STATE_OPTIONS     = 10;

  /**
   * state is the screen being drawn now and nextState is the one requested for the next
   * advanceState, with -1 meaning stay. previousState records the state the pause menu was opened
   * from, so that main-menu selection 133 can put the game back.
   */
  public static int state;
  public static int nextState;
  private static int previousState;

  // Game kinds selectable from the main menu
  public static final int MODE_YAMS = 100;
  /**
   * These are the values WheelScreen.update returns from the main menu. Paint maps them to
   * gameSelect 0, 1 and 2, which is the row used in freshStart, humanCount, computerCount,
   * scoreValues, scoreNames and playerNames.
   */
  public static final int MODE_DADA   = 101;
  public static final int MODE_BACKGAMMON  = 110;


  // Screen Resolution
  public static int SCREEN_WIDTH;
  /**
   * SCREEN_HEIGHT is the drawable height above the softkey bar, and fullHeight is the whole canvas
   * height. Paint recomputes both on every frame, so values set by other callbacks last only until
   * the next paint.
   */
  public static int SCREEN_HEIGHT;
  private static int fullHeight;

  private static int softkeyBarHeight;   // Height of bottom bar for softkeys

  // Screen refresh stuff
  private static boolean forceRedraw = true; // Force full screen redraw
  /**
   * Holds the position of a button's first value inside CodeTable.touchButtons (1, 6, 11 and so
   * on), not a button number. Paint draws a highlight rectangle from it until onPointerUp sets it
   * back to -1.
   */
  private static int touchedIndex = -1;      // Index of the touched button

  // Key Codes
  public static int heldKey;
  /**
   * heldKey follows whichever key is down, and pressedKey is a one-frame event that paint clears
   * at the end of each frame. Direction keys arrive as the negative codes -1 to -5, the left and
   * right softkeys as -6 and -7, and touch buttons as their table codes.
   */
  public static int pressedKey;
  /**
   * When true, the next key press may also set pressedKey. onKeyUp and the end of advanceState set
   * it, so holding a key produces only one pressedKey event.
   */
  private static boolean captureNextKey;

  /**
   * Reset to 0 when entering the logo, logo-hold and splash states. The logo-hold screen uses it
   * to count its 56 frames.
   */
  private static int frameCount = 0;

  /**
   * Never reset, so (tickCounter & 1) and (tickCounter & 3) give steady blink phases across state
   * changes.
   */
  public static int tickCounter;  // Frame counter for blinking effects

  private static Image splashImage = null;  // Splash screen image
  private static Image logoImage = null;    // Studio logo image

  // "Rotate phone" warning
  private Image warningImage = null;
  /**
   * Set whenever the canvas is wider than it is tall. While it is set, paint draws only the rotate
   * warning and returns early, and onKeyDown throws away every key.
   */
  private static boolean landscapeMode = false;

  // Fonts
  public static BitmapFont textFont;
  public static TextRenderer fontBank;

  // Buttons for softkeys
  static Image softkeyImage = null;
  /**
   * softkey.png holds five frames side by side, so one frame is a fifth of the image width. A
   * frame index times this width gives the source x of that frame in the strip.
   */
  private static int softkeyWidth;
  private static int softkeyItemHeight;

  /**
   * A value of -1 means the right softkey is not drawn and cannot be hit. Other values pick a
   * frame of softkeyImage. setSoftkeys writes this pair, and the pause menu saves and restores it.
   */
  private static int rightSoftkeyFrame; // Right softkey frame
  private static int leftSoftkeyFrame; // Left softkey frame
  private static int savedRightSoftkeyFrame;  // Saved right softkey frame while paused
  private static int savedLeftSoftkeyFrame;  // Saved left softkey frame while paused

  public static int wapLinkKind;     // System URL/application link tag
  public static String wapLinkUrl;   // Variable holds system URL

  /**
   * The result of PreferenceStore.loadPreferences. After the logo, true skips the language page
   * and goes straight to the sound page.
   */
  private static boolean prefsLoaded;
  /**
   * Set by pauseDisplay and onHideNotify. Paint acts on it only while state is STATE_GAME, where
   * it opens the pause menu. A main-menu selection or entering a game clears it.
   */
  private static boolean pauseMenuPending;
  /**
   * While true, advanceState returns at once and paint skips freeing the resources of the state
   * being left. The pause menu sets it, so the game stays in memory behind the menu.
   */
  public static boolean suspended; // Suspend handling flag

  static MainMidlet mainMidlet;

  static boolean menuShown;
  /**
   * Paint clears this before the views run. A view that sets it during the frame keeps pressedKey
   * alive into the next frame.
   */
  static boolean keepPressedKey;      // Keep the pressed key for the next frame

  // Touch areas of the softkeys
  private static int rightSoftkeyX;
  /**
   * These are the centres and hit radius of the softkey circles. Paint sets them to -1 every frame
   * and fills them in only for softkeys it actually draws, so a hidden key keeps no stale hit
   * area.
   */
  private static int rightSoftkeyY;
  private static int rightSoftkeyRadius;
  private static int leftSoftkeyX;
  private static int leftSoftkeyY;
  private static int leftSoftkeyRadius;

  static boolean tapArmed;

  /**
   * The source x of the right softkey frame drawn this frame, or -1. isRightSoftkeyHit treats -1
   * as "no right softkey".
   */
  public static int rightSoftkeyFrameX = -1;

  private static int leftSoftkeyFrameX = -1;

  // Framed text box
  public static FrameWidget textFrame;

  private YamsGame yamsGame;
  private GameState dadaGame;
  private GameBoard backgammonGame;

  /**
   * One of the MODE_ values. It picks which game object paint, the state transition and
   * advanceState work with while in STATE_GAME.
   */
  private static int screenKind;

  // Offset to center of screens larger than
  // 240x320 resolution
  public static int offsetX;
  /**
   * The offsets centre a 240x320 layout on the canvas. A 360x640 canvas gives offsetX 60 and
   * offsetY 160, and smaller canvases give negative offsets. Both are computed from the full
   * height, before the softkey bar is subtracted.
   */
  public static int offsetY;
  /**
   * onShowNotify and onHideNotify set this while the main menu is showing. The next paint clears
   * it and plays the default sound once.
   */
  private static boolean pauseAudioPending;

  /**
   * Indexed as [gameSelect][player]. Each entry is a run of eight glyph indices that
   * fontBank.decodeIndices, measureIndices and drawGlyphs turn into the human player's name.
   */
  public static int[][][] playerNames = {{{15, 11, 0, 24, 4, 17, 27, 32}, {15, 11, 0, 24, 4, 17, 27, 33},
      {15, 11, 0, 24, 4, 17, 27, 34}, {15, 11, 0, 24, 4, 17, 27, 35}},
      {{15, 11, 0, 24, 4, 17, 27, 32}, {15, 11, 0, 24, 4, 17, 27, 33}, {15, 11, 0, 24, 4, 17, 27, 34},
      {15, 11, 0, 24, 4, 17, 27, 35}},
      {{15, 11, 0, 24, 4, 17, 27, 32}, {15, 11, 0, 24, 4, 17, 27, 33}, {15, 11, 0, 24, 4, 17, 27, 34},
      {15, 11, 0, 24, 4, 17, 27, 35}}};

  /**
   * Used to build the language resource name "/LG_" followed by the code. loadLanguage updates it
   * only after a file has been fully read.
   */
  public static String languageCode;

  // Menu Stuff
  public static int gameSelect;
  public static boolean soundOn;
  public static boolean warningShown;
  /**
   * Indexed by gameSelect. true means the next start of that game begins fresh. false means a
   * saved game exists, so the options screen asks whether to continue it, and the second game
   * calls load during setup.
   */
  public static boolean[] freshStart = new boolean[3];
  public static int[] humanCount = new int[3];
  public static int[] computerCount = new int[3];
  /**
   * These hold five entries per game, best score first. insertScores keeps them ordered. Names
   * start as "........" and values as 0.
   */
  public static int[][] scoreValues = new int[3][5];
  public static String[][] scoreNames = new String[3][5];

  private static Image bottomBarImage = null;

  /**
   * A value of 2048 marks "no pointer", far outside any button or softkey circle. dragDeltaY is
   * the previous y minus the new y, so dragging upward gives a positive value.
   */
  public static int pointerX; // Last pointer location
  public static int pointerY;
  public static int dragDeltaY;

  // Stuff for Touch gestures
  private static boolean awaitingFirstTap = false;  // Prevents false double taps
  /**
   * Set by the second tap of a pair. consumeDoubleTap reads and clears it, and every state change
   * clears it too.
   */
  private static boolean doubleTap = false;   // Double tap flag

  private static long firstTapTime = 0L;   // Last tap timestamp
  private static long secondTapTime = 0L;     // Pen press timestamp
  private static long nowTime = 0L;      // Current time
  private static long tapWindowStart = 0L;  // Last time


  // Various
  private static String anchorString = "";  // Anchor used for resource lookup
  /**
   * Filled by loadLanguage and read through getString, which turns a missing array or an
   * out-of-range id into ".?.".
   */
  public static String[] strings = null; // Loaded strings

  /** Language Stuff */
  private static Vector langLines; // List with language names
  private static int langCount;   // Number of language names
  /**
   * Read from lang.ini by loadLangFile, one name per non-empty line, in file order. langCount is
   * their number.
   */
  public static String[] langNames; // List with language names

  /**
   * These hold the state of the bottom text overlay. overlayMode is 0 when no overlay is set, 1
   * while one is shown, and 2 once its key has dismissed it; the splash screen waits for mode 2.
   * overlayScroll and overlayScrollRange drive the boxed ticker.
   */
  private static boolean overlayActive;
  private static boolean overlayCentered;
  private static boolean overlayBlink;
  private static boolean overlayBoxed;
  private static int overlayStringId;
  private static int lastOverlayId;
  private static int overlayKey;
  private static int overlayMode;
  private static int overlayScroll;
  private static int overlayScrollRange;

  /** Constructor/Initialization */
  public GameScreen(MainMidlet midlet) {
    // The order of steps matters. The resource cache is set up before any ResourceLoader image is
    // read. Defaults are set before preferences are loaded. The canvas size is read after
    // full-screen mode is on. The language list is read before the strings. The font needs
    // softkeyImage for its icon sizes.
    super(midlet);

    mainMidlet = midlet;

    ResourceLoader.initCache(0);

    prefsLoaded = false;

    languageCode = "EN";
    soundOn = false;
    warningShown = false;

    humanCount[0] = 1;
    humanCount[1] = 1;
    humanCount[2] = 1;

    computerCount[0] = 1;
    computerCount[1] = 1;
    computerCount[2] = 1;

    freshStart[0] = true;
    freshStart[1] = true;
    freshStart[2] = true;

    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < 5; j++) {
        scoreValues[i][j] = 0;
        scoreNames[i][j] = "........";
      }
    }

    // The boolean result is kept for the logo-hold screen, where it decides whether the language
    // page is shown.
    prefsLoaded = PreferenceStore.loadPreferences();
    menuShown = false;

    GameUtils.seedRandom();

    pauseMenuPending = false;
    suspended = false;

    view.setFullScreenMode(true);

    SCREEN_WIDTH = view.getWidth();
    SCREEN_HEIGHT = view.getHeight();

    // These use the full canvas height, so a 240x400 canvas gives offsetX 0 and offsetY 40, even
    // though the bar is subtracted next.
    offsetX = (SCREEN_WIDTH - 240) / 2;
    offsetY = (SCREEN_HEIGHT - 320) / 2;

    bottomBarImage = ResourceLoader.loadImage(70, 20);

    softkeyBarHeight = GameUtils.imageHeight(bottomBarImage);

    // Store full screen height, then update screen height
    // Remove space at bottom of screen for button bar
    fullHeight = SCREEN_HEIGHT;
    // For example, a 320-pixel canvas with a 20-pixel bar image leaves SCREEN_HEIGHT at 300 and
    // fullHeight at 320.
    SCREEN_HEIGHT -= softkeyBarHeight;

    setSoftkeys(-1, -1);

    tapArmed = true;
    // The pointer starts at the 2048 "no pointer" position, so no softkey or button counts as
    // touched before the first real touch.
    pointerX = 2048;
    pointerY = 2048;
    dragDeltaY = 0;

    heldKey      = 0;
    pressedKey       = 0;
    captureNextKey = false;

    soundOn = false;
    SoundManager.initSounds();

    String wapLink = null;

    try {
      System.gc();
      wapLink = readWapLink();  // Retrieve WAP link jad property
    } catch (Exception exception) {
      wapLink = null;
    }

    // wapLinkKind is 0 without a WAP-LINK property, 1 when it is "no" in any case, and 2 when its
    // value is used as the link.
    if (wapLink != null) {
      if (wapLink.toLowerCase().equals("no")) {
        wapLinkKind = 1;
        wapLinkUrl = "http://";
      } else {
        wapLinkKind = 2;
        wapLinkUrl = new String(wapLink);
      }
    } else {
      wapLinkKind = 0;           // No link present
      wapLinkUrl = "http://";
    }

    // Receives true whenever the WAP-LINK property exists, whether it is "no" or a real link.
    WheelScreen.initData(wapLinkKind > 0);

    // The language list is read before the strings. loadLanguage also writes preferences once the
    // strings for languageCode are read.
    loadLangFile();  // Load supported languages in lang.ini
    loadLanguage(languageCode); // Load UI translations

    // Softkey buttons
    softkeyImage = loadImage("/softkey.png");
    // Five frames wide, matching the frame indices passed to setSoftkeys.
    softkeyWidth = GameUtils.imageWidth(softkeyImage) / 5;
    softkeyItemHeight = GameUtils.imageHeight(softkeyImage);

    warningImage = loadImage("/warning_landscape.png");

    // Initialize font
    BitmapFont font = textFont = new BitmapFont();

    // Any failure while reading font.bin, or while setting the fields below, is ignored. textFont
    // is then used with whatever fields were already set.
    try {
      InputStream inputstream = font.getClass().getResourceAsStream("/font.bin");
      DataInputStream datainputstream = new DataInputStream(inputstream);
      font.load(datainputstream);  // Load font from file
      datainputstream.close();

      // A font file without a background image falls back to a ResourceLoader image.
      if (font.background == null) {
        font.background = ResourceLoader.loadImage(24, 4);
      }

      // This loads softkey.png again only if the earlier load returned null, because the icon
      // sizes below depend on it.
      if (softkeyImage == null) {
        softkeyImage = loadImage("/softkey.png");
      }

      font.softkeyIconWidth = GameUtils.imageWidth(softkeyImage) / 5;
      font.softkeyIconHeight = GameUtils.imageHeight(softkeyImage);
      // These are positions of marker characters in the font alphabet. indexOf gives -1 when a
      // character is missing.
      font.escapeChar = font.alphabet.indexOf("[");
      font.iconZero = font.alphabet.indexOf("1");
      font.iconOne = font.alphabet.indexOf("2");
      font.iconTwo = font.alphabet.indexOf("3");
      font.iconThree = font.alphabet.indexOf("4");
      font.iconFour = font.alphabet.indexOf("5");

    } catch (Exception exception) {
    }

    fontBank = new TextRenderer();
    fontBank.load();

    textFrame = new FrameWidget();

    // Store images for menu
    textFrame.images = new Image[11];
    textFrame.images[0] = ResourceLoader.loadImage(8, 4);
    textFrame.images[1] = ResourceLoader.loadImage(9, 4);
    textFrame.images[2] = ResourceLoader.loadImage(10, 4);
    textFrame.images[3] = ResourceLoader.loadImage(11, 4);
    textFrame.images[4] = ResourceLoader.loadImage(12, 4);
    textFrame.images[5] = ResourceLoader.loadImage(13, 4);
    textFrame.images[6] = ResourceLoader.loadImage(14, 4);
    textFrame.images[7] = ResourceLoader.loadImage(15, 4);
    textFrame.images[8] = FrameWidget.translucentCopy(ResourceLoader.loadImage(16, 4), 64);
    textFrame.images[10] = ResourceLoader.loadImage(17, 4);

    textFrame.visible = false;
    // Running advanceState here enters STATE_LOGO at once, loading logo.png and resetting
    // frameCount, so the first paint already shows the logo.
    nextState = STATE_LOGO;
    frameCount = 0;

    advanceState();
  }

  public static void startDisplay() {
    view.startTicker();
  }

  /** Stops the ticker and requests the pause menu */
  public static void pauseDisplay() {
    view.stopTicker();
    // Setting the flag makes the next paint in STATE_GAME open the pause menu.
    pauseMenuPending = true;
  }

  /** Stops the ticker */
  public static void stopDisplay() {
    view.stopTicker();
  }

  /** Re-reads the screen size and detects landscape orientation */
  public final void onSizeChange() {
    // This runs when the canvas is resized. A landscape size frees the sound clips and forces a
    // redraw. As in paint, the offsets come from the full height before the softkey bar is
    // subtracted.
    SCREEN_WIDTH  = view.getWidth();   // Store current screen width
    fullHeight = SCREEN_HEIGHT = view.getHeight();

    if (SCREEN_WIDTH > SCREEN_HEIGHT) {
      landscapeMode = true;
      forceRedraw = true;
      SoundManager.releaseSound();  // Release audio clips
    } else {
      landscapeMode = false;
    }

    offsetX = (SCREEN_WIDTH - 240) / 2;
    offsetY = (SCREEN_HEIGHT - 320) / 2;
    SCREEN_HEIGHT -= softkeyBarHeight;
  }

  /** Read the "WAP-LINK" application property */
  private static String readWapLink() {
    try {
      // Returns null when the property is absent. The caller treats null as link kind 0.
      return mainMidlet.getAppProperty("WAP-LINK");
    } catch (Exception exception) {
      return null;
    }
  }

  public static String getAppTitle() {
    try {
      // Builds "<name>\nV<version>". StringBuffer.append writes "null" for a missing property, and
      // the fixed text is returned only if an exception occurs.
      String title = mainMidlet.getAppProperty("MIDlet-Name");
      String version = mainMidlet.getAppProperty("MIDlet-Version");
      return new StringBuffer().append(title).append("\n")
        .append("V").append(version).toString();
    } catch (Exception exception) {
      return "00.00.00";
    }
  }

  public static boolean openLink(String url) {
    // This returns true as soon as the launcher is started, without waiting for the outcome of
    // opening the URL.
    UrlLauncher loader = new UrlLauncher(url);
    loader.start();
    return true;
  }

  /** onKeyDown triggered when a button is pressed */
  public final void onKeyDown(int key) {
    // Keys 50, 52, 53, 54 and 56 are the keypad digits 2, 4, 5, 6 and 8. They are turned into the
    // same negative codes that direction keys produce (-1 up, -2 down, -3 left, -4 right, -5
    // fire), so pressing 4 acts like the Left key. Any other key code is stored as it is.
    heldKey = key;  // Store hit key

    // pressedKey takes only the first key since the last tick, while heldKey follows every
    // key.
    if (captureNextKey) {
      pressedKey = key;
      captureNextKey = false;

      switch (key) {
        case 50:  // Up key
          pressedKey = -1;
          break;

        case 52:  // Left key
          pressedKey = -3;
          break;

        case 53:  // Center/Select/Fire key
          pressedKey = -5;
          break;

        case 54: // Right key
          pressedKey = -4;
          break;

        case 56: // Down key
          pressedKey = -2;
          break;
      }
    }

    switch (key) {
      case 50: // Up
        heldKey = -1;
        break;

      case 52: // Left
        heldKey = -3;
        break;

      case 53: // Center
        heldKey = -5;
        break;

      case 54: // Right
        heldKey = -4;
        break;

      case 56:  // Down
        heldKey = -2;
        break;
    }

    // In landscape both fields end up 0, even if a key was captured above, so no key input reaches
    // the views while the rotate warning shows.
    if (landscapeMode == true) {
      pressedKey = 0;
      heldKey = 0;  // Ignore button presses in landscape
    }
  }

  /** Clears the touched code and re-arms key capture */
  public final void onKeyUp() {
    // Re-arming captureNextKey lets the next key press produce one pressedKey event.
    heldKey = 0;
    captureNextKey = true;
  }


  /**
   * Called when pen presses screen
   * Initial touch is registered here
   */
  public final void onPointerDown(int touchX, int touchY) {
    pointerX = touchX; // Initial pressed touch coord
    pointerY = touchY;

    // Entry 0 of touchButtons is skipped. Each button then takes five ints: x, y relative to the top
    // of the softkey bar, width, height and key code. A length of 11 gives two buttons, and the
    // first button hit wins.
    int touchEntries = (CodeTable.touchButtons.length - 1) / 5;
    // Button y values are relative to the top of the softkey bar, which is the full canvas height
    // minus the bar height. Paint draws the highlight relative to SCREEN_HEIGHT, which is the same
    // height.
    int barTop = AppCore.view.getHeight() - softkeyBarHeight;
    int index = 1;

    for (int i = 0; i < touchEntries; i++) {
      int x = CodeTable.touchButtons[index];               // Button x-coordinate
      int y = barTop + CodeTable.touchButtons[index + 1]; // Button y-coordinate

      // The arguments are the x range and then the y range of the button rectangle.
      if (GameUtils.isPointerIn(x, x + CodeTable.touchButtons[index + 2], y, y + CodeTable.touchButtons[index + 3])) {
        pressedKey = CodeTable.touchButtons[index + 4];    // Touch hits, update values
        heldKey = CodeTable.touchButtons[index + 4];
        touchedIndex = index;                 // Index of touched button
        break;
      }
      index += 5;
    }

    // A tap more than 500 ms after tapWindowStart starts a new pair. The first tap of a pair only
    // stores its time, and the second sets doubleTap if it comes within 400 ms. Taps at 1000 and
    // 1300 ms give a 300 ms gap and count as a double tap.
    nowTime = System.currentTimeMillis();

    // Time out?
    if (GameUtils.abs((int)(tapWindowStart - nowTime)) > 500) {
      // tapWindowStart moves only when the window has expired, so a run of quick taps is measured
      // against the tap that opened the window.
      awaitingFirstTap = true;
      tapWindowStart = nowTime;
    }

    if (awaitingFirstTap) {
      firstTapTime = nowTime;
      awaitingFirstTap = false;
      return;
    } else {
      secondTapTime = nowTime;
      awaitingFirstTap = true;

      // nowTime is reused here to hold the gap between the two taps of the pair.
      nowTime = GameUtils.abs((int)(secondTapTime - firstTapTime));

      if (nowTime < 400L) {
        doubleTap = true;
      }

    }
  }

  /** Moves the pointer off every button and clears the drag */
  public static void resetPointer() {
    // Moves the pointer to 2048, off every button and softkey circle, and clears the drag, so an
    // old touch cannot trigger anything in the next frame.
    tapArmed = true;
    pointerX = 2048;
    pointerY = 2048;
    dragDeltaY = 0;
  }

  /**
   * Called while the pen is dragged
   * The latest touch position is registered here
   */
  public final void onPointerDrag(int endX, int endY) {
    // Dragging from y 200 to y 180 gives dragDeltaY 20, and the new point becomes the reference
    // for the next drag event.
    dragDeltaY = pointerY - endY;
    pointerX = endX;
    pointerY = endY;
  }

  /** Clears touch and key state */
  public final void onPointerUp() {
    // Clearing both keys here means a touch button acts like a key only for as long as the finger
    // is down.
    resetPointer();
    touchedIndex = -1;
    heldKey = 0;
    pressedKey = 0;
  }

  /** Refreshes the screen size */
  public final void onShowNotify() {
    // Only the size is refreshed here; paint recomputes fullHeight and the offsets on its next
    // call.
    SCREEN_WIDTH  = view.getWidth();
    SCREEN_HEIGHT = view.getHeight() - softkeyBarHeight;

    if (state == STATE_MAINMENU && menuShown) {
      pauseAudioPending = true;
    }
  }

  /** Pauses the game */
  public final void onHideNotify() {
    // Hiding frees the audio and requests the pause menu, which paint opens only if a game is
    // running.
    SoundManager.releaseSound();

    if (state == STATE_MAINMENU && menuShown) {
      pauseAudioPending = true;
    }

    pauseMenuPending = true;
  }

  /** Renders the current frame */
  public final void paint(Graphics graphics) {
    if (SCREEN_WIDTH != view.getWidth() || SCREEN_HEIGHT != view.getHeight()) {
      view.setFullScreenMode(true);
    }

    // **** Get current screen sizes
    SCREEN_WIDTH  = view.getWidth();
    fullHeight = SCREEN_HEIGHT = view.getHeight();

    offsetX = (SCREEN_WIDTH - 240) / 2;
    offsetY = (SCREEN_HEIGHT - 320) / 2;
    // Make adjustment for softkey bar height at bottom of screen
    SCREEN_HEIGHT -= softkeyBarHeight;

    // Landscape is judged against the full canvas height, not the height above the bar.
    if (SCREEN_WIDTH > fullHeight) {
      landscapeMode = true;
    } else {
      landscapeMode = false;
    }

    // Rotate Phone Warning
    if (landscapeMode == true) {
      // The warning fills the whole canvas and returns before advanceState. The state machine does
      // not advance while the phone is sideways, and the redraw flag is set again.
      GameUtils.setClipRect(graphics, 0, 0, view.getWidth(), view.getHeight());
      GameUtils.fillRectColor(graphics, view.getWidth(), view.getHeight(), 0);
      GameUtils.drawImageCentered(graphics, warningImage, SCREEN_WIDTH, SCREEN_HEIGHT);
      forceRedraw = true;
      return;
    }

    keepPressedKey = false;
    // Entering any state requested during the previous frame happens before drawing, so the new
    // state is drawn in the same frame it is entered.
    advanceState();
    GameState game;

    switch (state) {
      case STATE_LOGO_HOLD:
        // Both logo states fill the canvas with one fixed colour and centre the logo in the area
        // above the bar.
        GameUtils.setColorRgb(graphics, 5833049);
        GameUtils.fillRectangle(graphics, 0, 0, view.getWidth(), view.getHeight());
        GameUtils.drawImageCentered(graphics, logoImage, SCREEN_WIDTH, SCREEN_HEIGHT);
        break;

      case STATE_LOGO:
        GameUtils.setColorRgb(graphics, 5833049);
        GameUtils.fillRectangle(graphics, 0, 0, view.getWidth(), view.getHeight());

        /** Paint Studio Logo image */
        GameUtils.drawImageCentered(graphics, logoImage, SCREEN_WIDTH, SCREEN_HEIGHT);
        break;

      case STATE_GAME:
        // Multiple game modes
        switch (screenKind) {
          case MODE_YAMS:
            yamsGame.paint(graphics);
            break;

          case MODE_DADA:
            game = dadaGame;

            // advanceState creates the game in phase 1, where it loads its art over several frames
            // and then sets up a match. Phase 2 draws and animates the match.
            switch (game.phase) {
              case 1: {
                WheelScreen.paintBackground(graphics);

                // Load one resource every other frame
                switch (game.loadStep) {
                  case 2:
                    game.loadingImage = GameUtils.loadSprite(36, 11);
                    break;

                  case 4:
                    game.trackBoardImage = GameUtils.loadSprite(37, 11);
                    break;

                  case 6:
                    game.boardTopImage = GameUtils.loadSprite(38, 11);
                    break;

                  case 8:
                    game.boardLeftImage = GameUtils.loadSprite(39, 11);
                    break;

                  case 10:
                    game.boardRightImage = GameUtils.loadSprite(40, 11);
                    break;

                  case 12:
                    game.boardCentreImage = GameUtils.loadSprite(41, 11);
                    break;

                  case 14:
                    game.horseSprite = new SpriteSheet(42, 11, 4, 4);
                    break;

                  case 16:
                    game.cupSprite = new SpriteSheet(43, 11, 2, 1);
                    break;

                  case 18:
                    game.pathMarkSprite = new SpriteSheet(44, 11, 5, 1);
                    break;

                  case 20:
                    game.homeMarkSprite = new SpriteSheet(45, 11, 1, 1);
                    break;

                  case 22:
                    game.countBadgeSprite = new SpriteSheet(46, 11, 4, 1);
                    break;

                  case 24:
                    game.countDigitSprite = new SpriteSheet(47, 11, 4, 1);
                    break;

                  case 26:
                    game.hopSprite = new SpriteSheet(48, 11, 12, 4);
                    break;

                  case 28:
                    game.rollingDieSprite = new SpriteSheet(69, 13, 6, 1);
                    break;

                  case 30:
                    game.dieFaceSprite = new SpriteSheet(68, 13, 6, 1);
                    break;

                  case 32:
                    game.moveMarkSprite = new SpriteSheet(67, 13, 3, 1);
                    break;

                  case 34:
                    game.scoreboardImage = GameUtils.loadSprite(61, 13);
                    break;

                  case 36:
                    game.dieTrayImage = GameUtils.loadSprite(62, 13);
                    break;

                  case 38:
                    game.meterSprite = new SpriteSheet(63, 13, 1, 4);
                    break;

                  case 40:
                    game.nameBadgeImage = GameUtils.loadSprite(64, 13);
                    break;

                  case 42:
                    game.turnMarkSprite = new SpriteSheet(65, 13, 4, 1);
                    break;

                  case 44:
                    game.pickArrowSprite = new SpriteSheet(66, 13, 4, 1);
                    break;
                }

                // loadStep counts loading frames. Resources are loaded on even values 2 to 44, one
                // per frame, and setup runs once the count reaches 50.
                game.loadStep++;

                // Loading progress bar
                int w = GameUtils.imageWidth(WheelScreen.panelImage);
                int h = GameUtils.imageHeight(WheelScreen.panelImage);
                int barWidth = w << 1;
                // The bar spans twice the panel width. With a 60-pixel panel it is 120 wide, and
                // at loadStep 25 it is filled to 60.
                int width = barWidth * game.loadStep / 50;
                int x = (SCREEN_WIDTH - barWidth) / 2;
                int y = (SCREEN_HEIGHT >> 1) - h - 2;

                // The bar is built from two pieces of the panel image. The left piece comes from
                // the panel's left end and the right piece ends at its right edge. With w 60 and
                // width 60, it draws 30 pixels from x 0 of the image, then 30 pixels starting at x
                // 30.
                GameUtils.drawImageRegion(graphics, WheelScreen.panelImage, x, y, 0, 0, width >> 1, h);
                GameUtils.drawImageRegion(graphics, WheelScreen.panelImage, x + (width >> 1), y, w - (width >> 1), 0, width >> 1, h);

                if (game.loadingImage != null) {
                  // The loading image is drawn at the growing end of the bar. It is loaded at step
                  // 2 and dropped when loading finishes.
                  GameUtils.drawImage(graphics, game.loadingImage, x + width, y);
                }

                // Loading finished, set up a new game
                if (game.loadStep >= 50) {
                  game.loadingImage = null;
                  game.phase = 2;
                  game.currentPlayer = 0;
                  game.lastThrower = 0;

                  // playerCount starts as the number of humans, and the number of computers is
                  // added after playerKinds is filled.
                  game.playerCount = humanCount[gameSelect];
                  game.computerCount = computerCount[gameSelect];
                  game.winnerColour = -1;
                  game.throwsInTurn = 0;
                  game.cursorCol = -1;
                  game.dealCount = 0;
                  game.cupState = 0;

                  // These arrays are sized for four players, or four colours, whatever the actual
                  // count.
                  game.playerKinds = new int[4];
                  game.playerScores = new int[4];
                  game.hopPoints = new int[8];
                  game.captureBadgeDrawn = new boolean[4][4];
                  game.finishBadgeDrawn = new boolean[4];
                  game.finishedCount = new int[4];
                  game.capturedCount = new int[4][4];

                  // The arrays are sized 53, and 4 by 58. clearRing and clearLanes fill them right
                  // after they are allocated.
                  game.ringOccupant = new int[53];
                  game.clearRing();
                  game.laneOccupant = new int[4][58];
                  game.clearLanes();
                  game.playerProgress = new int[4];

                  // Sixteen slots, one per horse for four players with four horses each.
                  // sortedKeys is set to -1 before rebuildDrawOrder runs.
                  game.sortedKeys  = new int[16];
                  game.sortedIndex = new int[16];

                  game.horseCount = 0;
                  // 16 horses of 9 values each
                  game.horseData = new int[144];

                  int player = 0;

                  // The first humanCount entries get kind 0 and the next computerCount entries kind
                  // 1. The options screen keeps the sum between 1 and 4, which the 4-entry arrays
                  // rely on.
                  for (int k = 0; k < game.playerCount; k++) {
                    game.playerKinds[player++] = 0;
                  }

                  for (int l = 0; l < game.computerCount; l++) {
                    game.playerKinds[player++] = 1;
                  }

                  game.playerCount += game.computerCount;
                  game.computerDelay = 14;
                  game.pathStartSquare = 0;
                  int horseBase = 0;

                  // Each horse uses nine ints. Offset 0 is kind, 1 is colour, 2 is square,
                  // 3 is capturer colour, 4 is hop square, 5 is steps left (-1 idle), 6 is sub-step,
                  // 7 is start delay and 8 is path step. Four horses per player and at most four
                  // players fill the 144 ints.
                  for (int l = 0; l < game.playerCount; l++) {
                    // The colour table row is chosen by the number of players, so two players use
                    // row 1 and player l takes that row's l-th colour.
                    int colour = game.playerColours[game.playerCount - 1][l];

                    for (int k = 0; k < 4; k++) {
                      // Every horse starts as kind 0 on home square k (0 to 3), with -1 steps
                      // meaning idle. Offsets not written here keep the 0 they were created with.
                      game.horseData[horseBase + 1] = colour;
                      game.horseData[horseBase    ] = 0;
                      game.horseData[horseBase + 2] = k;
                      game.horseData[horseBase + 5] = -1;
                      horseBase += 9;
                    }
                  }

                  game.pathOccupant = new int[7];
                  game.pathInLane = new int[7];
                  game.resetCup();
                  game.dieState = 0;
                  game.dieFaceShown = 0;
                  game.clearPreview();
                  game.hideMoveMark();

                  for (int i = 0; i < 16; i++) {
                    game.sortedKeys[i] = -1;
                  }

                  game.rebuildDrawOrder();
                  game.rebuildMaps();
                  game.moveAvailable = false;
                  game.horsePickable = false;
                  game.horseMovable = false;
                  game.mapsStale = false;
                  game.moveFinished = false;
                  game.hoppingOver = false;
                  game.dieValue = 0;
                  game.lastDieValue = 0;

                  game.playerScores[0] = 0;
                  game.playerScores[1] = 0;
                  game.playerScores[2] = 0;
                  game.playerScores[3] = 0;

                  game.arrowBounceStep = 0;
                  game.turnState = 0;
                  game.elapsedTime = 0L;
                  // The start time and elapsedTime give the match a clock that load may overwrite
                  // when a saved game is continued.
                  game.startTime = GameUtils.getAmsterdamMinutes();

                  // freshStart false means a saved game is to be continued, so it is loaded. A
                  // fresh start clears the flag so the next visit offers to continue.
                  if (freshStart[gameSelect] == false) {
                    game.load();
                  } else {
                    freshStart[gameSelect] = false;
                  }

                  // The ranking box is 80% of the width and 60% of the height, so a 240x300
                  // drawable area gives 192 by 180. It is centred horizontally below the
                  // WheelScreen header.
                  game.rankingBoxWidth = SCREEN_WIDTH * 80 / 100;
                  game.rankingBoxHeight = SCREEN_HEIGHT * 60 / 100;
                  textFrame.setContentSize(game.rankingBoxWidth, game.rankingBoxHeight);
                  textFrame.setCenteredPosition((SCREEN_WIDTH - game.rankingBoxWidth) / 2, WheelScreen.headerHeight);

                  BitmapFont.scrollSpeed = 0;
                  BitmapFont.scrollOffset = 0;
                  textFrame.visible = false;
                  BitmapFont.clearWrapLines();
                  BitmapFont.resetTextScroll();

                  // Setup ends by showing the hint for player 0 and playing sound 1. Since phase
                  // is now 2, the next frame draws the board.
                  game.hintPending = true;
                  game.showHint(game.currentPlayer);
                  SoundManager.playSound(1, 1);
                }
                break;
              }

              case 2: {
                WheelScreen.paintBackground(graphics);

                // The board parts are drawn first and the centre piece after all horses, so horses
                // appear above the outer board but below the centre image.
                GameUtils.drawImageShifted(graphics, game.trackBoardImage, 0, 92);
                GameUtils.drawImageShifted(graphics, game.boardLeftImage, 0, 131);
                GameUtils.drawImageShifted(graphics, game.boardTopImage, 83, 71);
                GameUtils.drawImageShifted(graphics, game.boardRightImage, 182, 101);

                if (game.previewMode == 1) {
                  // In previewMode 1 the highlight frames cycle through pathMarkFrames, one step per frame.
                  int pathMarkFrame = game.previewFrame;
                  int pathMarkStep = game.previewStep;
                  int firstSquare = game.previewFirst;
                  int colour = game.previewColour;

                  for (int i = 0; i < game.previewLength; i++) {
                    // trackCoords stores three ints per square for each colour: x, y and a sprite
                    // column. The preview uses only x and y, with a 3-pixel downward nudge.
                    int coordIndex = (firstSquare + i) * 3;
                    int px = LayoutData.trackCoords[colour][coordIndex++];
                    int py = 92 + LayoutData.trackCoords[colour][coordIndex] + 3;

                    game.pathMarkSprite.drawFrameShifted(true, graphics, pathMarkFrame, px, py, 33);
                    ++pathMarkStep;
                    pathMarkStep %= LayoutData.pathMarkFrames.length;
                    pathMarkFrame = LayoutData.pathMarkFrames[pathMarkStep];
                  }
                  // The stored step moves forward once per frame, while each square of the path
                  // uses a later step than the one before it. The highlight pattern therefore
                  // appears to travel along the path.
                  ++game.previewStep;
                  game.previewStep %= LayoutData.pathMarkFrames.length;
                  game.previewFrame = LayoutData.pathMarkFrames[game.previewStep];
                } else if (game.previewMode == 2) {
                  int px = game.homeMarkX;
                  int py = 92 + game.homeMarkY;
                  game.homeMarkSprite.drawFrameShifted(true, graphics, game.previewFrame, px, py, 33);
                }

                // This is cleared before the horse pass. Any horse that lands during the pass sets
                // it again, and then the maps and draw order are rebuilt after drawing.
                game.mapsStale = false;

                // The finished and captured counts are recounted from scratch in this pass and
                // used by the badge pass below.
                for (int colour = 0; colour < 4; colour++) {
                  game.finishedCount[colour] = 0;

                  for (int victim = 0; victim < 4; victim++) {
                    game.capturedCount[colour][victim] = 0;
                  }
                }

                // sortedIndex holds base offsets into horseData (multiples of 9) in draw order, so
                // horses listed later appear on top.
                for (int i = 0; i < game.horseCount; i++) {
                  int frameOffset = 0;
                  int horseBase = game.sortedIndex[i];
                  int kind = game.horseData[horseBase];
                  int colour = game.horseData[horseBase + 1];
                  int square = game.horseData[horseBase + 2];
                  int capturer = game.horseData[horseBase + 3];
                  int coordIndex = square * 3;

                  // Each colour owns four frames of horseSprite, so the frame is colour times 4
                  // plus the column taken from the coordinate table.
                  if (kind == 0) {
                    int homeX = 1 + LayoutData.homeCoords[colour][coordIndex++];
                    int homeY = 95 + LayoutData.homeCoords[colour][coordIndex++];
                    int homeColumn = LayoutData.homeCoords[colour][coordIndex];
                    game.horseSprite.drawFrameShifted(true, graphics, (colour << 2) + homeColumn, homeX, homeY, 33);

                  } else if (kind == 2) {
                    // A captured horse sits in its capturer's yard, in the slot of its own colour.
                    // The small adjustments of -1 and -3 fit the sprite to the yard.
                    int captureCoordIndex = game.horseData[horseBase + 1] * 3;
                    int yardX = 1 + LayoutData.capturedCoords[capturer][captureCoordIndex++] - 1;
                    int yardY = 95 + LayoutData.capturedCoords[capturer][captureCoordIndex++] - 3;
                    int yardColumn = LayoutData.capturedCoords[capturer][captureCoordIndex];
                    game.horseSprite.drawFrameShifted(true, graphics, (colour << 2) + yardColumn, yardX, yardY, 33);
                    game.capturedCount[capturer][colour]++;
                  } else {
                    int drawX = 1 + LayoutData.trackCoords[colour][coordIndex++];
                    int drawY = 95 + LayoutData.trackCoords[colour][coordIndex++];
                    int column = LayoutData.trackCoords[colour][coordIndex];
                    int hopSquare = game.horseData[horseBase + 4];
                    int pathStep = game.horseData[horseBase + 8];
                    int hopPos;

                    // Advance a moving horse by one step; -1 while it is not moving
                    if (game.horseData[horseBase + 5] == -1) {
                      hopPos = -1;
                    } else if (game.horseData[horseBase + 7] < 2) {
                      game.horseData[horseBase + 7]++;
                      hopPos = -1;
                    } else {
                      if (game.horseData[horseBase + 6] == 0) {
                        // At the first sub-step the hop's start and end corners are taken from
                        // trackCoords. With a horse on the path at pathStep and more than one step left,
                        // the end is two squares ahead and an extra step is consumed. For example,
                        // hopSquare 2 reads from indices 6,7 and ends at 12,13 instead of 9,10.
                        if (game.pathOccupant[pathStep] != -1 && game.horseData[horseBase + 5] > 1) {
                          int corner = hopSquare * 3;
                          int fromX = LayoutData.trackCoords[colour][corner++];
                          int fromY = LayoutData.trackCoords[colour][corner++];
                          corner++;
                          corner += 3;
                          game.setHopPoints(fromX, fromY, LayoutData.trackCoords[colour][corner++],
                              LayoutData.trackCoords[colour][corner]);
                          game.horseData[horseBase + 4]++;
                          game.horseData[horseBase + 2]++;
                          game.horseData[horseBase + 5]--;
                          game.horseData[horseBase + 8]++;
                          game.horseData[horseBase + 8]++;
                          game.hoppingOver = true;
                        } else {
                          int corner = hopSquare * 3;
                          int fromX = LayoutData.trackCoords[colour][corner++];
                          int fromY = LayoutData.trackCoords[colour][corner++];
                          corner++;
                          game.setHopPoints(fromX, fromY, LayoutData.trackCoords[colour][corner++],
                              LayoutData.trackCoords[colour][corner]);
                          game.hoppingOver = false;
                          game.horseData[horseBase + 8]++;
                        }
                      }

                      // hopPoints holds four x,y pairs, one for each sub-step, written by
                      // setHopPoints when a hop starts.
                      int hopPointIndex = game.horseData[horseBase + 6] << 1;
                      int hopX = game.hopPoints[hopPointIndex++];
                      // The lift for this sub-step comes from raiseSteps and is tripled while
                      // jumping over another horse.
                      int lift = LayoutData.raiseSteps[game.horseData[horseBase + 6]];

                      if (game.hoppingOver) {
                        lift *= 3;
                      }

                      // x in the high 16 bits, y in the low 16 bits
                      int packed = hopX << 16 | game.hopPoints[hopPointIndex] + lift;
                      game.horseData[horseBase + 6]++;

                      // After the fourth sub-step the horse lands one square further on. When no
                      // steps remain, offset 5 becomes -1 (idle). Reaching square 57 scores 20
                      // and turns the horse into kind 3.
                      if (game.horseData[horseBase + 6] >= 4) {
                        game.horseData[horseBase + 6] = 0;
                        game.horseData[horseBase + 4]++;
                        game.horseData[horseBase + 2]++;
                        game.horseData[horseBase + 5]--;

                        // The step count reaches 0 and is then lowered again to the idle value -1.
                        // A one-step move therefore ends 1, 0, -1 and finishes the move.
                        if (game.horseData[horseBase + 5] == 0) {
                          game.horseData[horseBase + 5]--;

                          if (game.horseData[horseBase + 2] == 57) {
                            // The 20 points go to whoever's turn it is, and kind 3 marks the horse
                            // as finished for the badge pass.
                            game.addScore(game.currentPlayer, 20, 0);
                            game.horseData[horseBase] = 3;
                          }

                          // Captures are checked only once the moving horse has come to rest, and
                          // then moveFinished is set.
                          game.resolveCapture();
                          game.moveFinished = true;
                        }

                        game.mapsStale = true;
                        game.horseData[horseBase + 7] = 0;
                        game.hoppingOver = false;
                      }
                      hopPos = packed;
                    }

                    if (hopPos != -1) {
                      drawX = 1 + (hopPos >> 16);
                      drawY = 95 + (hopPos & 0xffff);
                      int subStep = game.horseData[horseBase + 6];
                      int hopStage = 0;

                      // The stage is read after the sub-step has moved on. Sub-step 1 gives stage
                      // 0, 2 gives stage 1, 3 gives stage 2, and the landing reset to 0 gives
                      // stage 0.
                      if (subStep > 2) {
                        hopStage = 2;
                      } else if (subStep > 1) {
                        hopStage = 1;
                      }

                      // hopSprite has 12 frames per colour row, three per column. Column 2 at
                      // stage 1 uses frame 7 of that row.
                      frameOffset = column * 3 + hopStage;
                    }

                    // While a capture is pending, the horse matching victimColour and victimSquare
                    // is drawn only on even ticks, and all other horses draw normally.
                    if (game.capturePending) {
                      if (game.victimColour != colour || game.victimSquare != game.horseData[horseBase + 2]) {
                        if (hopPos != -1) {
                          game.hopSprite.drawFrameShifted(true, graphics, colour * 12 + frameOffset, drawX, drawY, 33);
                        } else {
                          game.horseSprite.drawFrameShifted(true, graphics, (colour << 2) + column, drawX, drawY, 33);
                        }
                      } else if ((tickCounter & 1) == 0) {
                        // The victim blinks
                        game.horseSprite.drawFrameShifted(true, graphics, (colour << 2) + column, drawX, drawY, 33);
                      }
                    } else if (hopPos != -1) {
                      game.hopSprite.drawFrameShifted(true, graphics, colour * 12 + frameOffset, drawX, drawY, 33);
                    } else {
                      game.horseSprite.drawFrameShifted(true, graphics, (colour << 2) + column, drawX, drawY, 33);
                    }

                    if (kind == 3) {
                      // finishedCount counts kind-3 horses per colour, and capturedCount counts
                      // kind-2 horses per capturer and colour.
                      game.finishedCount[colour]++;
                    }

                  }
                }

                // These flags are cleared every frame before the badge pass.
                for (int colour = 0; colour < 4; colour++) {
                  game.finishBadgeDrawn[colour] = false;

                  for (int victim = 0; victim < 4; victim++) {
                    game.captureBadgeDrawn[colour][victim] = false;
                  }

                }

                // Draw count badges over captured and finished horses
                for (int i = 0; i < game.horseCount; i++) {
                  int horseBase = game.sortedIndex[i];
                  int kind = game.horseData[horseBase];
                  int colour = game.horseData[horseBase + 1];
                  int square = game.horseData[horseBase + 2];
                  int capturer = game.horseData[horseBase + 3];
                  int coordIndex = square * 3;

                  // Badges are drawn in a second pass because the counts they show are only
                  // complete after the first pass has visited every horse.
                  if (kind == 2) {
                    int captureCoordIndex = game.horseData[horseBase + 1] * 3;
                    int markX = 1 + LayoutData.capturedCoords[capturer][captureCoordIndex++] - 1;
                    int markY = 95 + LayoutData.capturedCoords[capturer][captureCoordIndex] - 3 - 21;
                    game.countBadgeSprite.drawFrameShifted(true, graphics, colour, markX, markY, 33);
                    // The count is drawn as frame count - 1, so one horse uses frame 0.
                    game.countDigitSprite.drawFrameShifted(true, graphics, game.capturedCount[capturer][colour] - 1, markX, markY - 3, 33);
                  } else if (kind == 3) {
                    int markX = 1 + LayoutData.trackCoords[colour][coordIndex++];
                    int markY = 95 + LayoutData.trackCoords[colour][coordIndex] - 21;

                    // For kind 3 only one badge is drawn per colour.
                    if (game.finishBadgeDrawn[colour] == false) {
                      game.countBadgeSprite.drawFrameShifted(true, graphics, colour, markX, markY, 33);
                      game.finishBadgeDrawn[colour] = true;
                      // finishedCount was filled earlier in this frame, so the digit shows the
                      // full number of finished horses of that colour.
                      game.countDigitSprite.drawFrameShifted(true, graphics, game.finishedCount[colour] - 1, markX, markY - 3, 33);
                    }

                  }
                }

                // The rebuild waits until after both passes, so the horse order used for drawing
                // did not change partway through the frame.
                if (game.mapsStale) {
                  game.rebuildMaps();
                  game.rebuildDrawOrder();
                  game.mapsStale = false;
                }

                GameUtils.drawImageShifted(graphics, game.boardCentreImage, 89, 184);

                // The status badge sits 50 pixels from the right edge, and the player name is
                // centred 28 pixels from it.
                int badgeX = SCREEN_WIDTH - 50;
                int nameCentreX = SCREEN_WIDTH - 28;
                int player = game.currentPlayer;
                int colour = game.playerColours[game.playerCount - 1][game.currentPlayer];

                // A winnerColour other than -1 replaces the turn display with a framed ranking
                // list built from scratch each frame.
                if (game.winnerColour != -1) {
                  // Score list
                  BitmapFont.clearWrapLines();
                  textFrame.visible = true;
                  // The list opens with string 21 and a blank line.
                  char[] heading = getString(21).toCharArray();
                  char[] rankingText = BitmapFont.concatChars(heading, textFont.encode("\n\n"));
                  int playerCount = humanCount[gameSelect] + computerCount[gameSelect];

                  // GameUtils.sortKeys and sortValues are shared buffers and hold one entry per
                  // human and computer player.
                  for (int p = 0; p < playerCount; p++) {
                    GameUtils.sortKeys[p] = game.totalScore(p);
                    GameUtils.sortValues[p] = p;
                  }

                  String names[] = new String[playerCount];

                  if (playerCount > 1) {
                    // quickSortRange reorders GameUtils.sortKeys and sortValues together, so
                    // sortValues[rank] still names the player whose score sits at sortKeys[rank].
                    // A single player needs no sort.
                    GameUtils.quickSortRange(0, playerCount - 1);
                  }

                  for (int rank = 0; rank < playerCount; rank++) {
                    int rankedPlayer = GameUtils.sortValues[rank];

                    // Players below humanCount are named from playerNames, and the rest use strings
                    // 63 onward.
                    if (rankedPlayer < humanCount[gameSelect]) {
                      names[rank] = fontBank.decodeIndices(playerNames[gameSelect][rankedPlayer]);
                    } else {
                      int computerIndex = rankedPlayer - humanCount[gameSelect];
                      names[rank] = textFont.decodeById(computerIndex + 63);
                    }

                    // Each player adds a "name :score" line followed by a blank line, for example
                    // "name :35".
                    rankingText = BitmapFont.concatChars(rankingText, textFont.encode(new StringBuffer().append(names[rank]).append(" :").toString()));
                    rankingText = BitmapFont.concatChars(rankingText, textFont.encode(new StringBuffer().append(GameUtils.sortKeys[rank]).append("\n\n").toString()));
                  }

                  // The text is wrapped to the box width and drawn inside textFrame.
                  textFont.wrapTextKeepScroll(rankingText, game.rankingBoxWidth);
                  textFrame.paint(graphics, false, true);
                } else {
                  GameUtils.drawImage(graphics, game.nameBadgeImage, badgeX, 1);

                  // Blink the turn mark
                  boolean showTurnMark = true;

                  // The turn mark uses the current player's colour as its frame.
                  if (game.turnState == 2) {
                    // During turnState 2 the turn mark shows in two of every four frames.
                    showTurnMark = (tickCounter & 3) > 1;
                  }

                  if (showTurnMark) {
                    game.turnMarkSprite.drawFrame(graphics, colour, badgeX + 13, 4, 0);
                  }

                  if (player < humanCount[gameSelect]) {
                    // Half the name width is subtracted so the name is centred on nameCentreX.
                    // Computer names are looked up by id and encoded first.
                    int halfWidth = fontBank.measureIndices(playerNames[gameSelect][player]) >> 1;
                    fontBank.drawGlyphs(graphics, playerNames[gameSelect][player], nameCentreX - halfWidth, 19);
                  } else {
                    int computerIndex = player - humanCount[gameSelect];
                    String name = textFont.decodeById(computerIndex + 63);
                    int glyphs[] = fontBank.encodeText(name);
                    int halfWidth = fontBank.measureText(name) >> 1;
                    fontBank.drawGlyphs(graphics, glyphs, nameCentreX - halfWidth, 19);
                  }

                }

                // The cup is drawn every frame at its current position, which the shake below
                // moves.
                game.cupSprite.drawFrameShifted(true, graphics, game.cupFrame, game.cupX, game.cupY, 3);

                if (game.cupState == 1) {
                  // The cup shakes until cupStep reaches 29. At step 26 the die is launched by
                  // setting dieState to 1.
                  if (game.cupStep < 29) {
                    game.cupStep++;

                    if (game.cupStep == 26) {
                      game.cupFrame = 1;
                      // The cos result is scaled by 12 >> 8, so a value of 256 gives a 12-pixel
                      // offset. The die starts from the cup's shaken position.
                      int shake = GameUtils.cos(game.cupStep) * 12 >> 8;
                      int dieX = game.cupX + shake;
                      int dieY = game.cupY - shake / 2;
                      game.dieState = 1;
                      game.rollingDieX = dieX;
                      game.rollingDieY = dieY;
                      game.rollingDieStep = 9;
                      game.rollingDieFrame = 0;
                      game.rollingDieSpin = 0;
                      game.dieValue = -1;
                      SoundManager.playSound(6, 1);
                    }
                  } else {
                    // After the last shake step the cup returns to its rest frame and resetCup
                    // runs.
                    game.cupFrame = 0;
                    game.cupState = 2;
                    game.resetCup();
                  }

                  // The shake adds to cupX and cupY every frame, so the cup drifts along the
                  // cosine curve.
                  int shake = GameUtils.cos(game.cupStep) * 12 >> 8;
                  game.cupX += shake;
                  game.cupY -= shake / 2;
                }

                // dieState 1 means the die is tumbling, and 2 means it has landed.
                if (game.dieState != 0 && game.dieState != 2) {
                  game.rollingDieSprite.drawFrameShifted(true, graphics, game.rollingDieFrame, game.rollingDieX, game.rollingDieY, 3);
                }

                if (game.dieState == 1) {
                  // The spin adds up the sin values, and its low 8 bits advance the frame, kept
                  // within the six die frames by % 6.
                  game.rollingDieSpin += GameUtils.sin(game.rollingDieStep);
                  game.rollingDieFrame += game.rollingDieSpin & 0xff;
                  game.rollingDieFrame %= 6;

                  // The die tumbles for ten frames, rollingDieStep 9 to 18, and its frame cycles
                  // through the six of rollingDieSprite.
                  if (game.rollingDieStep < 18) {
                    game.rollingDieStep++;
                  } else {
                    game.dieState = 2;

                    // A second result of 6 in a row for the same player draws from dieFaceTableAfterSix,
                    // otherwise from dieFaceTable.
                    if (game.lastThrower == game.currentPlayer && game.lastDieValue == 6) {
                      game.dieValue = GameUtils.weightedPick(GameUtils.dieFaceTableAfterSix);
                    } else {
                      game.dieValue = GameUtils.weightedPick(GameUtils.dieFaceTable);
                    }

                    game.lastThrower = game.currentPlayer;
                    game.lastDieValue = game.dieValue;
                    game.dieFaceShown = 1;
                    // A die value of 1 to 6 becomes frame 0 to 5 of dieFaceSprite.
                    game.dieFaceFrame = game.dieValue - 1;
                    int thrower = game.currentPlayer;

                    // Only turnState 0 reacts to a landed die. A computer player, kind 1, looks
                    // for its move right away, a human gets a hint, and the turn moves on to state
                    // 1.
                    switch (game.turnState) {
                      case 0:
                        game.moveAvailable = game.hasMove(game.dieValue, thrower, -1, 1);

                        if (game.playerKinds[thrower] == 1) {
                          game.findMove(game.dieValue, thrower, -1, 1);
                        } else {
                          game.hintPending = true;
                        }

                        game.turnState = 1;
                        break;
                    }
                  }

                  // The tumble moves the die left and down by the scaled sin value each frame.
                  int tumble = GameUtils.sin(game.rollingDieStep) * 12 >> 8;
                  game.rollingDieX -= tumble;
                  game.rollingDieY += tumble / 2;
                }

                // The move mark cycles through pulseFrames. The left and right arrows move outward
                // by the wobble offset, which changes every other frame.
                if (game.moveMarkShown != 0) {
                  int markX = game.moveMarkX;
                  int markY = game.moveMarkY;
                  game.moveMarkSprite.drawFrameShifted(true, graphics, game.moveMarkFrame, markX, markY, 33);
                  ++game.moveMarkStep;
                  game.moveMarkStep %= LayoutData.pulseFrames.length;
                  game.moveMarkFrame = LayoutData.pulseFrames[game.moveMarkStep];
                  int shift = LayoutData.wobble[game.arrowBounceStep];

                  if (game.leftArrowShown) {
                    game.pickArrowSprite.drawFrameShifted(true, graphics, 2, markX - 13 - shift, markY - 16, 33);
                  }

                  if (game.rightArrowShown) {
                    game.pickArrowSprite.drawFrameShifted(true, graphics, 3, markX + 13 + shift, markY - 16, 33);
                  }

                  if ((tickCounter & 1) == 0) {
                    game.arrowBounceStep++;
                  }

                  // arrowBounceStep runs 0..5 and advances every other frame, so wobble needs six
                  // entries.
                  if (game.arrowBounceStep > 5) {
                    game.arrowBounceStep = 0;
                  }

                }

                // The game's own paint runs last, so what it draws appears above the board,
                // horses, cup and die.
                game.paint(graphics);
                break;
              }
            }

            break;

          case MODE_BACKGAMMON:
            backgammonGame.paint(graphics);
            break;
        }
        break;

      case STATE_LANGUAGE_PAGE:
        // The language page, sound page and main menu are all drawn by WheelScreen, which
        // advanceState has pointed at the right page.
        WheelScreen.paint(graphics);
        break;

      case STATE_SOUND_PAGE:
        WheelScreen.paint(graphics);
        break;

      case STATE_MAINMENU:
        WheelScreen.paint(graphics);
        break;

      case STATE_OPTIONS:
        OptionsMenu.drawMenu(graphics);
        break;

      case STATE_SPLASH:
        // The splash image is centred in the area above the softkey bar, under the WheelScreen
        // header.
        WheelScreen.paintHeader(graphics);

        /** Paint Splash Screen image */
        GameUtils.drawImage(graphics, splashImage,
            (SCREEN_WIDTH - GameUtils.imageWidth(splashImage)) / 2,
                (SCREEN_HEIGHT - GameUtils.imageHeight(splashImage)) / 2);
        break;
    }


    // Get next state from key events:
    switch (state) {
      // State 8 never leaves on its own.
      case 8:
        nextState = -1;
        break;

      case STATE_LOGO_HOLD:
        // frameCount is reset on entering STATE_LOGO_HOLD, so this screen stays for 56 frames.
        if (frameCount >= 56) {
          nextState = prefsLoaded ? STATE_SOUND_PAGE : STATE_LANGUAGE_PAGE;
        } else {
          nextState = -1;
        }
        break;

      case STATE_LOGO:
        // The plain logo lasts one frame and then moves to the hold state, where advanceState
        // resets frameCount for the 56-frame wait.
        nextState = STATE_LOGO_HOLD;
        break;

      case 3:
        nextState = STATE_LOGO;
        break;

      case STATE_MAINMENU: {
        // update returns -1 until the user picks an entry. A game choice goes to the options
        // screen with the matching gameSelect.
        int selection = WheelScreen.update();
        nextState = -1;

        if (selection != -1) {
          pauseMenuPending = false;

          switch (selection) {
            case MODE_YAMS:
              screenKind = MODE_YAMS;
              gameSelect = 0;
              nextState = STATE_OPTIONS;
              break;

            case MODE_DADA:
              screenKind = MODE_DADA;
              gameSelect = 1;
              nextState = STATE_OPTIONS;
              break;

            case MODE_BACKGAMMON:
              screenKind = MODE_BACKGAMMON;
              gameSelect = 2;
              nextState = STATE_OPTIONS;
              break;

            // Selection 131 exits the MIDlet.
            case 131:
              mainMidlet.exit();
              break;

            case 133:
              // Resume keeps suspended true, so advanceState does not rebuild the game and the
              // state change below frees nothing. The game and the softkeys saved when the pause
              // menu opened come back as they were.
              suspended = true;

              if (previousState == STATE_GAME) {
                nextState = STATE_GAME;
                state = STATE_GAME;

                rightSoftkeyFrame = savedRightSoftkeyFrame;
                leftSoftkeyFrame = savedLeftSoftkeyFrame;
              }

              break;

            // Quit to menu: suspended is cleared and state is forced to STATE_GAME, so the release
            // step below saves and drops the running game. pageEntered stops advanceState from
            // replacing the menu page 1 set up here.
            case 134:
              suspended = false;

              nextState = STATE_MAINMENU;
              state = STATE_GAME;

              WheelScreen.pageEntered = true;
              WheelScreen.loadResources(1);
              WheelScreen.enterMenu(1);
              WheelScreen.popHistory();
              break;

            // This path also forces STATE_GAME so the running game is saved and dropped. It leaves
            // pageEntered as it is, so advanceState loads menu page 0 unless the flag is already
            // set.
            case 136:
              suspended = false;
              nextState = STATE_MAINMENU;
              state = STATE_GAME;
              break;
          }
        }
        break;
      }

      case STATE_OPTIONS:
        nextState = -1;

        // The left softkey goes back to the main menu on page 1. pageEntered makes advanceState
        // keep that page.
        if (isLeftSoftkeyHit()) {
          WheelScreen.pageEntered = true;
          WheelScreen.loadResources(1);
          WheelScreen.enterMenu(1);
          nextState = STATE_MAINMENU;
        } else if (OptionsMenu.menuMode == 2) {
          // Continue / New choice
          if (isRightSoftkeyHit()) {
            // In the continue/new prompt the right softkey acts like Fire, and Up and Down wrap
            // between the two rows.
            pressedKey = -5;
          }

          switch (pressedKey) {
            case -1: // Up key
              OptionsMenu.selectedIndex--;
              if (OptionsMenu.selectedIndex < 0) {
                OptionsMenu.selectedIndex = 1;
              }
              break;

            case -2: // Down key
              OptionsMenu.selectedIndex++;
              if (OptionsMenu.selectedIndex > 1) {
                OptionsMenu.selectedIndex = 0;
              }
              break;

            case -5: // Fire/Select key
              // Row 0 continues: freshStart becomes false and the game starts from its save. Row 1
              // marks a fresh start and drops to the normal options list.
              if (OptionsMenu.selectedIndex == 0) {
                freshStart[gameSelect] = false;
                nextState = STATE_GAME;
              } else {
                freshStart[gameSelect] = true;
                OptionsMenu.selectedIndex = 0;
                OptionsMenu.menuMode = 0;
              }
              break;
          }
        } else if (isRightSoftkeyHit()) {
          /** Options > Start game */
          humanCount[gameSelect] = OptionsMenu.humanCount;
          computerCount[gameSelect] = OptionsMenu.computerCount;
          nextState = STATE_GAME;
        } else {
          if (OptionsMenu.menuMode == 0) {
            switch (pressedKey) {
              case -5: // Center/Fire key
                // Fire enters edit mode only for rows 1 up to computerCountRow - 1.
                if (OptionsMenu.selectedIndex != 0 && OptionsMenu.selectedIndex < OptionsMenu.computerCountRow) {
                  OptionsMenu.menuMode = 1;
                }
                break;

              // Outside backgammon, humanCount plus computerCount stays at most 4. With 3 humans and
              // 1 computer, Right on the human row does nothing.
              case -4: // Right key
                // Backgammon allows only two layouts, 1 human plus 1 computer or 2 humans with none,
                // and Left/Right switch between them.
                if (OptionsMenu.selectedGame == 2) {
                  if (OptionsMenu.selectedIndex == 0) {
                    if (OptionsMenu.humanCount == 1) {
                      OptionsMenu.humanCount = 2;
                      OptionsMenu.computerCount = 0;
                    }
                  } else if (OptionsMenu.selectedIndex == OptionsMenu.computerCountRow &&
                      OptionsMenu.computerCount == 0) {
                    OptionsMenu.computerCount = 1;
                    OptionsMenu.humanCount = 1;
                    // After switching layouts, the selection moves to row 2 for one human and one
                    // computer, or to row 3 for two humans.
                    OptionsMenu.selectedIndex = 2;
                  }
                } else if (OptionsMenu.selectedIndex == 0) {
                  if (OptionsMenu.humanCount < 4 - OptionsMenu.computerCount) {
                    OptionsMenu.humanCount++;
                  }
                  // Reaching four humans clears the computer count, so the sum never goes above 4.
                  if (OptionsMenu.humanCount == 4) {
                    OptionsMenu.computerCount = 0;
                  }
                } else if (OptionsMenu.selectedIndex == OptionsMenu.computerCountRow &&
                      OptionsMenu.computerCount < 4 - OptionsMenu.humanCount) {
                  OptionsMenu.computerCount++;
                }

                break;

              case -3: // Left key
                if (OptionsMenu.selectedGame == 2) {
                  if (OptionsMenu.selectedIndex == 0) {
                    if (OptionsMenu.humanCount == 2) {
                      OptionsMenu.humanCount = 1;
                      OptionsMenu.computerCount = 1;
                    }
                  } else if (OptionsMenu.selectedIndex == OptionsMenu.computerCountRow &&
                      OptionsMenu.computerCount == 1) {
                    OptionsMenu.computerCount = 0;
                    OptionsMenu.humanCount = 2;
                    OptionsMenu.selectedIndex = 3;
                  }
                } else if (OptionsMenu.selectedIndex == 0) {
                  // The Left key never lets both counts reach 0. Emptying both gives computerCount 1.
                  if (OptionsMenu.humanCount > 0) {
                    OptionsMenu.humanCount--;
                  }
                  if (OptionsMenu.humanCount == 0 && OptionsMenu.computerCount == 0) {
                    OptionsMenu.computerCount = 1;
                  }
                } else if (OptionsMenu.selectedIndex == OptionsMenu.computerCountRow) {
                  if (OptionsMenu.computerCount > 0) {
                    OptionsMenu.computerCount--;
                  }
                  if (OptionsMenu.humanCount == 0 && OptionsMenu.computerCount == 0) {
                    OptionsMenu.computerCount = 1;
                  }
                }

                break;

              case -2: // Down key
                // Row selection stops at firstComputerRow - 1, which advanceState sets to 5.
                if (OptionsMenu.selectedIndex < OptionsMenu.firstComputerRow - 1) {
                  OptionsMenu.selectedIndex++;
                }
                break;

              case -1: // Up key
                if (OptionsMenu.selectedIndex > 0) {
                  OptionsMenu.selectedIndex--;
                }
                break;
            }
          } else {
              switch (pressedKey) {
                case -5: // Fire/Center key
                  // Fire leaves edit mode. Left and Right move nameCursor for this row within 0 to
                  // 7, but only on rows 1 to humanCount.
                  OptionsMenu.menuMode = 0;
                  break;

                case -4: // Right key
                  // In edit mode, rows 1..humanCount map to nameCursor[row - 1], and each value
                  // stays within 0..7.
                  if (OptionsMenu.selectedIndex < OptionsMenu.humanCount + 1 &&
                      OptionsMenu.nameCursor[OptionsMenu.selectedIndex - 1] < 7) {
                    OptionsMenu.nameCursor[OptionsMenu.selectedIndex - 1]++;
                  }
                  break;

                case -3: // Left key
                  if (OptionsMenu.selectedIndex < OptionsMenu.humanCount + 1 &&
                      OptionsMenu.nameCursor[OptionsMenu.selectedIndex - 1] > 0) {
                    OptionsMenu.nameCursor[OptionsMenu.selectedIndex - 1]--;
                  }
                  break;

                case -2: // Down key
                  // Up and Down change the name letter under nameCursor for this row, by -1 or +1.
                  OptionsMenu.shiftNameLetter(OptionsMenu.selectedIndex - 1,
                    OptionsMenu.nameCursor[OptionsMenu.selectedIndex - 1], 1);
                  break;

                case -1: // Up key
                  OptionsMenu.shiftNameLetter(OptionsMenu.selectedIndex - 1,
                    OptionsMenu.nameCursor[OptionsMenu.selectedIndex - 1], -1);
                  break;
              }
          }

          // Show all arrows, then check specific flags
          OptionsMenu.showLeftArrow = true;
          OptionsMenu.showRightArrow = true;
          OptionsMenu.showComputerLeftArrow = true;
          OptionsMenu.showComputerRightArrow = true;

          // Arrows
          if (OptionsMenu.selectedGame == 2) {
            if (OptionsMenu.humanCount == 1) {
              OptionsMenu.showLeftArrow = false;
            }

            if (OptionsMenu.humanCount == 2) {
              OptionsMenu.showRightArrow = false;
            }

            if (OptionsMenu.computerCount == 0) {
              OptionsMenu.showComputerLeftArrow = false;
            }

            if (OptionsMenu.computerCount == 1) {
              OptionsMenu.showComputerRightArrow = false;
            }
          } else {

            if (OptionsMenu.humanCount == 0) {
              OptionsMenu.showLeftArrow = false;
            }

            // With 3 humans and 1 computer, both right arrows hide, because either count would
            // push the sum past 4.
            if (OptionsMenu.humanCount >= 4 - OptionsMenu.computerCount) {
              OptionsMenu.showRightArrow = false;
            }

            if (OptionsMenu.computerCount == 0) {
              OptionsMenu.showComputerLeftArrow = false;
            }

            if (OptionsMenu.computerCount >= 4 - OptionsMenu.humanCount) {
              OptionsMenu.showComputerRightArrow = false;
            }

            // With no humans and one computer, Left on the computer row would be undone by the
            // rule that both counts cannot be 0, so that arrow hides.
            if (OptionsMenu.humanCount == 0 && OptionsMenu.computerCount == 1) {
              OptionsMenu.showComputerLeftArrow = false;
            }
          }
        }
        break;

      case STATE_SPLASH:
        // The splash screen leaves once its overlay has been dismissed with key -5 or by a tap on
        // the text, which sets overlayMode to 2.
        if (overlayMode == 2) {
          nextState = STATE_MAINMENU;
        } else {
          nextState = -1;
        }
        break;

      case STATE_GAME:
        switch (screenKind) {
          case MODE_YAMS:
            // Each game's update or tick returns the state to go to, or -1 to keep playing.
            nextState = yamsGame.update();
            break;

          case MODE_DADA:
            nextState = dadaGame.update();
            break;

          case MODE_BACKGAMMON:
            nextState = backgammonGame.tick();
            break;

          default:
            nextState = -1;
        }
        break;

      case STATE_LANGUAGE_PAGE:
        // Any selection on the language page moves to the sound page, and any selection there
        // moves to the splash screen.
        if (WheelScreen.update() != -1) {
          nextState = STATE_SOUND_PAGE;
        } else {
          nextState = -1;
        }
        break;

      case STATE_SOUND_PAGE:
        if (WheelScreen.update() != -1) {
          nextState = STATE_SPLASH;
        } else {
          nextState = -1;
        }
        break;

      default:
        nextState = -1;
        break;
    }


    // A pending change clears tap tracking and the pointer, so a touch from the old screen cannot
    // trigger anything on the new one.
    if (nextState != -1) {
      doubleTap = false;
      awaitingFirstTap = true;
      resetPointer();

      // Resources are freed only when no pause is in effect. While the pause menu is open, the
      // game object survives the change to STATE_MAINMENU.
      if (suspended == false) {
        // Release the resources of the state being left
        switch (state) {
          case STATE_LOGO_HOLD:
            logoImage = null;
            break;

          case STATE_GAME:
            switch (screenKind) {
              case MODE_YAMS:
                // The game is saved before it is dropped. The next entry into STATE_GAME creates a
                // new object, and for the second game the save is reloaded when freshStart is
                // false.
                yamsGame.saveAndRelease();
                yamsGame = null;
                break;

              case MODE_DADA:
                dadaGame.save();
                dadaGame = null;
                break;

              case MODE_BACKGAMMON:
                backgammonGame.save();
                backgammonGame = null;
                break;
             }
            break;

          case STATE_OPTIONS:
            // Leaving the options or language page saves preferences, so the chosen counts and
            // language persist.
            PreferenceStore.savePreferences();
            break;

          case STATE_SPLASH:
            splashImage = null;
            break;

          case STATE_LANGUAGE_PAGE:
            PreferenceStore.savePreferences();
            break;

          case STATE_SOUND_PAGE:
            // Leaving the sound page hides both softkeys.
            setSoftkeys(-1, -1);
            break;
        }
      }
    }

    rightSoftkeyX = -1;
    rightSoftkeyY = -1;
    rightSoftkeyRadius = -1;
    leftSoftkeyX = -1;
    leftSoftkeyY = -1;
    leftSoftkeyRadius = -1;

    rightSoftkeyFrameX = -1;
    leftSoftkeyFrameX = -1;

    // Draw Softkeys
    if (rightSoftkeyFrame != -1 || leftSoftkeyFrame != -1) {
      if (rightSoftkeyFrame != -1) {
        // A frame index times the frame width gives its x in the strip, so frame 2 with 40-pixel
        // frames starts at 80.
        rightSoftkeyFrameX = rightSoftkeyFrame * softkeyWidth;
      }

      if (leftSoftkeyFrame != -1) {
        leftSoftkeyFrameX = leftSoftkeyFrame * softkeyWidth;
      }

      // Both softkeys sit 2 pixels in from the sides and 2 pixels above the bottom of the area
      // above the bar. Their hit areas are circles of radius 24 around each button's centre.
      int softkeyY = SCREEN_HEIGHT - softkeyItemHeight - 2;  // Move buttons up
      int rightKeyX = SCREEN_WIDTH - softkeyWidth - 2; // Position right button

      if (rightSoftkeyFrameX != -1) {
        GameUtils.drawImageRegion(graphics, softkeyImage,
                                  rightKeyX, softkeyY, rightSoftkeyFrameX, 0, softkeyWidth,
                                  softkeyItemHeight);
        rightSoftkeyX = rightKeyX + softkeyWidth / 2;
        rightSoftkeyY = softkeyY + softkeyItemHeight / 2;
        rightSoftkeyRadius = 24;
      }

      if (leftSoftkeyFrameX != -1) {
        GameUtils.drawImageRegion(graphics, softkeyImage,
                                  2, softkeyY, leftSoftkeyFrameX, 0, softkeyWidth,
                                  softkeyItemHeight);
        leftSoftkeyX = 2 + softkeyWidth / 2;
        leftSoftkeyY = softkeyY + softkeyItemHeight / 2;
        leftSoftkeyRadius = 24;
      }
    }

    /** Draw text overlay */
    if (state == STATE_GAME || state == STATE_SPLASH || state == STATE_OPTIONS) {
      paintOverlay(graphics);
    }

    // Draw Soft key button background bar at bottom
    if (state != STATE_LOGO && state != STATE_LOGO_HOLD && forceRedraw == true) {
      // The clip is reset to the full canvas so the bar below SCREEN_HEIGHT can be drawn, after
      // everything else, whenever forceRedraw is set.
      GameUtils.setClipRect(graphics, 0, 0, SCREEN_WIDTH, fullHeight);
      GameUtils.drawImage(graphics, bottomBarImage, 0, fullHeight - softkeyBarHeight);
    }

    // Open the pause menu
    if (state == STATE_GAME && (isLeftSoftkeyHit() || pauseMenuPending == true)) {
      savedRightSoftkeyFrame = rightSoftkeyFrame;
      savedLeftSoftkeyFrame = leftSoftkeyFrame;
      previousState = state;

      nextState = -1;
      state = STATE_MAINMENU;

      WheelScreen.enterMenu(10);
      WheelScreen.loadResources(10);

      suspended = true;
      SoundManager.releaseSound();

      // Reset variables
      pauseMenuPending = false;
      doubleTap = false;
      awaitingFirstTap = true;
      resetPointer();
    }

    // Both counters go up once per painted frame. Frames spent on the rotate warning return
    // earlier and do not count.
    frameCount++;
    tickCounter++;

    // pressedKey lasts one frame unless a view sets keepPressedKey during this paint.
    if (keepPressedKey == false) {
      // pressedKey is cleared here, at the end of the frame, so each key press reaches the views
      // during exactly one paint.
      pressedKey = 0;
    }

    if (pauseAudioPending == true) {
      pauseAudioPending = false;
      SoundManager.playDefaultSound(0);
    }

    // *** Draw button just pressed on screen
    if (touchedIndex != -1) {
      // The touched button is highlighted with a fixed colour, using the same table values and bar
      // top as onPointerDown.
      GameUtils.setColorRgb(graphics, 16507780);

      GameUtils.fillRectangle(graphics,
        CodeTable.touchButtons[touchedIndex], SCREEN_HEIGHT + CodeTable.touchButtons[touchedIndex + 1],
        CodeTable.touchButtons[touchedIndex + 2], CodeTable.touchButtons[touchedIndex + 3]);
    }
  }

  /**
   * Advance game to the next state
   */
  private synchronized void advanceState() {
    // While paused, or when no state change is pending, nothing is entered. The method is
    // synchronized because both the constructor and paint call it.
    if (suspended == true) {
      return;
    }

    // *** Check if the state has changed
    if (nextState == -1) {
      return;
    }

    doubleTap = false;
    awaitingFirstTap = true;
    resetPointer();

    switch (nextState) {
      case STATE_LOGO_HOLD:
        // Resetting frameCount here gives the logo-hold state its 56-frame count.
        frameCount = 0;
        break;

      case STATE_LOGO:
        // Along with the logo, WheelScreen loads page 6, the language page that may follow the
        // logo.
        logoImage = loadImage("/logo.png");
        frameCount = 0;
        WheelScreen.loadResources(6);
        break;

      case STATE_GAME:
        switch (screenKind) {
          case MODE_DADA:
            SoundManager.releaseSound();
            // The second game starts in loading phase 1 at loadStep 0. Paint then loads its images
            // one frame at a time.
            dadaGame = new GameState();

            dadaGame.phase = 0;
            dadaGame.loadStep = 0;
            dadaGame.phase = 1;

            break;

          case MODE_YAMS:
            SoundManager.releaseSound();
            yamsGame = new YamsGame();
            yamsGame.reset();
            yamsGame.start();

            break;

          case MODE_BACKGAMMON:
            SoundManager.releaseSound();
            // The board takes the drawable size. One human means a match against the computer, and
            // any other count means two humans.
            backgammonGame = new GameBoard();

            // Set the width and height of new view
            backgammonGame.width  = SCREEN_WIDTH;
            backgammonGame.height = SCREEN_HEIGHT;

            backgammonGame.started = false;
            backgammonGame.screen = 0;

            backgammonGame.started = false;
            backgammonGame.frameCounter = 0;
            backgammonGame.vsComputer   = false;
            backgammonGame.screen       = 1;

            if (humanCount[gameSelect] == 1) {
              backgammonGame.vsComputer   = true;
            } else {
              backgammonGame.vsComputer   = false;
            }

            backgammonGame.clearCells();
            BitmapFont.clearWrapLines();
            BitmapFont.resetTextScroll();

            break;
        }

        pauseMenuPending = false;
        menuShown = false;
        // In a game only the left softkey, frame 2, is shown. Paint opens the pause menu when it
        // is hit.
        setSoftkeys(-1, 2);
        break;

      case STATE_MAINMENU:
        menuShown = true;

        // pageEntered means a caller has already loaded and entered a menu page. Otherwise page 0
        // is used, and the flag is cleared either way.
        if (WheelScreen.pageEntered == false) {
          WheelScreen.loadResources(0);
          WheelScreen.enterMenu(0);
        }
        WheelScreen.pageEntered = false;
        break;

      case STATE_LANGUAGE_PAGE:
        WheelScreen.loadResources(6);
        WheelScreen.enterMenu(6);
        // The language and sound pages show only the right softkey, frame 0.
        setSoftkeys(0, -1);
        break;

      case STATE_SOUND_PAGE:
        WheelScreen.loadResources(7);
        WheelScreen.enterMenu(7);
        setSoftkeys(0, -1);
        break;

      case STATE_OPTIONS:
        resetOverlay();

        switch (screenKind) {
          case MODE_YAMS:
            gameSelect = 0;
            break;

          case MODE_DADA:
            gameSelect = 1;
            break;

          case MODE_BACKGAMMON:
            gameSelect = 2;
            break;
        }

        OptionsMenu.selectedGame = gameSelect;
        OptionsMenu.selectedIndex = 0;
        // Down stops at firstComputerRow - 1, so rows 0 to 5 can be reached. Left and Right on row
        // computerCountRow change the computer count, and rows 1 to 4 are player name rows.
        OptionsMenu.firstComputerRow = 6;
        OptionsMenu.computerCountRow = 3;
        OptionsMenu.nameCursor = new int[4];
        OptionsMenu.itemOrder = new int[10];
        OptionsMenu.labels = new String[10];
        OptionsMenu.labels[0] = new String(textFont.decodeById(67));
        OptionsMenu.labels[1] = ".";
        OptionsMenu.labels[2] = ".";
        OptionsMenu.labels[3] = ".";
        OptionsMenu.labels[4] = ".";
        OptionsMenu.labels[5] = new String(textFont.decodeById(68));
        OptionsMenu.labels[6] = new String(textFont.decodeById(63));
        OptionsMenu.labels[7] = new String(textFont.decodeById(64));
        OptionsMenu.labels[8] = new String(textFont.decodeById(65));
        OptionsMenu.labels[9] = new String(textFont.decodeById(66));

        if (OptionsMenu.nameCursor != null) {
          OptionsMenu.nameCursor[0] = 0;
          OptionsMenu.nameCursor[1] = 0;
          OptionsMenu.nameCursor[2] = 0;
          OptionsMenu.nameCursor[3] = 0;
        }

        OptionsMenu.menuMode = 0;

        // A game with a save opens the continue/new prompt (menuMode 2) instead of the count list.
        if (freshStart[gameSelect] == false) {
          OptionsMenu.menuMode = 2; // Ask whether to continue the saved game
        }

        OptionsMenu.humanCount = humanCount[gameSelect];
        OptionsMenu.computerCount = computerCount[gameSelect];
        OptionsMenu.showLeftArrow = false;
        OptionsMenu.showRightArrow = false;
        OptionsMenu.showComputerLeftArrow = false;
        OptionsMenu.showComputerRightArrow = false;

        resetOverlay();
        break;

      case STATE_SPLASH:
        splashImage = loadImage("/splash.png");
        frameCount = 0;
        // The splash overlay shows string 33 and is dismissed by key -5. Flags 3 set both bit 1
        // (centred) and bit 2 (blinking).
        showOverlay(33, -5, 3);
        setSoftkeys(-1, -1);
        break;
    }

    // The new state is committed, key state is cleared, and captureNextKey is re-armed, so a key
    // held through the change does not act on the new screen.
    state = nextState;
    nextState = -1;
    heldKey = 0;
    pressedKey = 0;
    captureNextKey = true;
  }

  /** Check if the right softkey is hit */
  public static boolean isRightSoftkeyHit() {
    // A hit is either the -7 softkey code this frame or a pointer inside the circle. For example,
    // a centre at (220, 290) with radius 24 and a touch at (230, 300) gives a distance of about
    // 14, which counts as a hit. The 2048 "no pointer" position never hits.
    if (rightSoftkeyFrameX != -1) {
      if (pressedKey == -7) {
        return true;
      }
    }

    if (rightSoftkeyFrameX != -1) {
      if (GameUtils.approximateHypot(rightSoftkeyX - pointerX,
          rightSoftkeyY - pointerY) <= rightSoftkeyRadius) {
        return true;
      }
    }

    return false;
  }

  /** Check if the left softkey is hit */
  public static boolean isLeftSoftkeyHit() {
    // Same as the right softkey, but using key code -6 and the left circle.
    if (leftSoftkeyFrameX != -1) {
      if (pressedKey == -6) {
        return true;
      }
    }

    if (leftSoftkeyFrameX != -1) {
      if (GameUtils.approximateHypot(leftSoftkeyX - pointerX, leftSoftkeyY - pointerY) <=
          leftSoftkeyRadius) {
        return true;
      }
    }

    return false;
  }

  /** Consume tap flag */
  public static boolean consumeDoubleTap() {
    // Reading the flag clears it and every tap time, so the next tap starts a new pair rather than
    // pairing with an old one.
    if (doubleTap) {
      doubleTap = false;

      awaitingFirstTap = true;
      firstTapTime = 0L;
      secondTapTime = 0L;
      nowTime = 0L;
      tapWindowStart = 0L;
      return true;
    } else {
      return false;
    }
  }

  public static Image loadImage(String path) {
    try {
      // Returns null when Image.createImage throws, for example when the resource is missing, and
      // callers store that null as it is.
      return Image.createImage(path);
    } catch (Exception exception) {
      return null;
    }
  }

  static void setSoftkeys(int rightFrame, int leftFrame) {
    // A frame of -1 hides that softkey. Paint turns these frames into drawn buttons and hit
    // circles on every frame.
    rightSoftkeyFrame = rightFrame;
    leftSoftkeyFrame = leftFrame;
  }

  /** Loads the active language file */
  public static void loadLanguage(String code) {
    // Clean up old language strings
    if (strings != null) {
      // The old strings are dropped before reading. If the new file fails, strings stays null and
      // getString returns ".?." for every id.
      int oldLangLength = strings.length;

      for (int i = 0; i < oldLangLength; i++) {
        strings[i] = null;
      }
      strings = null;
    }

    try {
      String languageFile = "/LG_" + code;

      InputStream inputstream =
        anchorString.getClass().getResourceAsStream(languageFile);
      DataInputStream datainputstream = new DataInputStream(inputstream);
      // The file begins with a big-endian 16-bit count, so the bytes 0x01 0x2C mean 300 strings.
      int stringCount = (datainputstream.read() & 0xff) << 8
        | datainputstream.read() & 0xff;
      strings = new String[stringCount];

      // Read all string for the current language
      for (int i = 0; i < stringCount; i++) {
        strings[i] = readLangString(datainputstream);
      }

      datainputstream.close();

      // The language code is stored and preferences saved only after every string was read without
      // an exception.
      languageCode = code;
      PreferenceStore.savePreferences(); // Write configuration file
    } catch (Exception exception) { }
  }

  /**
   * Low level string read helper for loadLanguage
   */
  private static String readLangString(DataInputStream datainputstream) {
    try {
      StringBuffer stringbuffer = new StringBuffer(256);
      // Each string has its own big-endian 16-bit length, and each following byte becomes one char
      // in the range 0 to 255.
      int length = (datainputstream.read() & 0xff) << 8 | datainputstream.read() & 0xff;

      for (int i = 0; i < length; i++) {
        stringbuffer.append((char) datainputstream.read());
      }

      return new String(stringbuffer);
    } catch (Exception ex) {
      return "";
    }
  }


  public static String getString(int i) {
    try {
      // A null array or an id outside the array throws, and the catch turns that into ".?.".
      return strings[i];
    } catch (Exception exception) {
      return ".?.";
    }
  }

  /**
   * Load file: lang.ini
   * Reads the list of supported languages
   */
  private void loadLangFile() {
    try {
      langLines = new Vector();

      InputStream inputstream = getClass().getResourceAsStream("/lang.ini");
      StringBuffer stringbuffer = new StringBuffer();
      int read;

      // Reading stops at end of stream or at the first zero byte. CR and LF both end a line, so
      // CRLF files work and blank lines are skipped.
      while ((read = inputstream.read()) > 0) {
        if (read == 13 || read == 10) {
          if (stringbuffer.length() != 0) {
            langLines.addElement(stringbuffer.toString());
            stringbuffer.delete(0, stringbuffer.length());
          }
        } else {
          stringbuffer.append((char) read);
        }
      }

      inputstream.close();

      langNames = new String[langCount = langLines.size()];

      for (int i = 0; i < langCount; i++) {
        langNames[i] = new String((String) langLines.elementAt(i));
      }
    } catch (Exception exception) {
      // If the file cannot be read, the count falls back to 1.
      langCount = 1;
    }
  }

  /**
   * Hide the text overlay
   */
  public static void resetOverlay() {
    overlayActive = false;
    overlayMode = 0;
    overlayStringId = 0;
    // lastOverlayId becomes -1 so that the next showOverlay resets the scroll, even when it shows
    // the same id again.
    lastOverlayId = -1;
    overlayScroll = 0;
  }

  public static void showOverlay(int newId, int touchType, int flags) {
    // Showing the same id again keeps the current scroll position, so a repeated call does not
    // restart the ticker.
    if (newId != lastOverlayId) {
      overlayScroll = 0;
      overlayStringId = newId;
      lastOverlayId = newId;
    }

    // The scroll range is the pixel width of the whole string, used to know when the ticker text
    // has fully left the box.
    overlayScrollRange = textFont.measureWidth(getString(overlayStringId).toCharArray());
    overlayKey = touchType;
    overlayCentered = false;
    overlayBlink = false;
    overlayBoxed = false;

    // Flag bits: 1 centres the text, 2 makes it blink, and 4 puts it in a scrolling box. Flags 5
    // therefore give centred boxed text.
    if ((flags & 1) == 1) {
      overlayCentered = true;
    }

    if ((flags & 2) == 2) {
      overlayBlink = true;
    }

    if ((flags & 4) == 4) {
      overlayBoxed = true;
    }

    overlayActive = true;
    overlayMode = 1;
  }

  public static void paintOverlay(Graphics graphics) {
    if (overlayActive) {
      if (overlayBlink) {
        textFont.blinking = true;
      }

      if (overlayBoxed) {
        // Scrolling text inside a panel
        int halfWidth = SCREEN_WIDTH / 2 - (softkeyWidth + 4 + 4);

        int panelWidth = GameUtils.imageWidth(WheelScreen.panelImage);
        int panelHeight = GameUtils.imageHeight(WheelScreen.panelImage);

        if (halfWidth > panelWidth - 8) {
          halfWidth = panelWidth - 8;
        }

        int boxX = SCREEN_WIDTH / 2 - halfWidth;
        int boxY = SCREEN_HEIGHT - textFont.lineHeight - 2;


        GameUtils.drawImageRegion(graphics, WheelScreen.panelImage, boxX, boxY, 0, 0, halfWidth, panelHeight);
        GameUtils.drawImageRegion(graphics, WheelScreen.panelImage, boxX + halfWidth, boxY, panelWidth - halfWidth, 0, halfWidth, panelHeight);

        GameUtils.saveClip(graphics);
        GameUtils.setClipRect(graphics, boxX, boxY, halfWidth << 1, panelHeight);
        // The text starts at the box's right edge and moves left 2 pixels per frame. Once the
        // scroll passes the box width plus the text width, it starts again at the right.
        textFont.drawStringIdAt(graphics, overlayStringId,
              boxX + (halfWidth << 1) - overlayScroll, boxY, false);
        GameUtils.restoreClip(graphics);

        overlayScroll += 2;

        if (overlayScroll > (halfWidth << 1) + overlayScrollRange) {
          overlayScroll = 0;
        }

      } else {
        textFont.drawStringById(graphics, overlayStringId, 0,
                          SCREEN_HEIGHT - textFont.lineHeight,
                        SCREEN_WIDTH, SCREEN_HEIGHT, overlayCentered);
      }

      textFont.blinking = false;

      if (overlayKey != 0) {
        // Entries 1 to 4 of WheelScreen.hitBoxes get the bounds of the text just drawn. A tap on
        // it then counts as the overlay's key, and so does the key itself.
        WheelScreen.hitBoxes[1] = textFont.textX;
        WheelScreen.hitBoxes[2] = textFont.textY;
        WheelScreen.hitBoxes[3] = textFont.boundWidth;
        WheelScreen.hitBoxes[4] = textFont.boundHeight;

        if (WheelScreen.hitTest(0) != -1 &&
            GameUtils.isPointerIn(textFont.textX, textFont.textX + textFont.boundWidth,
                     textFont.textY, textFont.textY + textFont.boundHeight)) {
          pressedKey = overlayKey;
        }

        // The overlay's key, pressed or tapped, dismisses it and sets mode 2, which the splash
        // screen waits for.
        if (pressedKey == overlayKey) {
          overlayMode = 2;
          overlayActive = false;
        }
      }
    }
  }

  /**
   * Keeps five scores per game in descending order. A score equal to a stored one goes below it.
   * Inserting 35 into 50,40,30,20,10 gives 50,40,35,30,20. names needs at least as many entries as
   * scores.
   */
  public static void insertScores(int gameId, int scores[], String names[]) {
    int numScores = scores.length;

    for (int i = 0; i < numScores; i++) {
      int newScore = scores[i];
      String name = names[i];

      // Scan top 5 scores
      int rank = 0;

      // Only a strictly greater score takes a slot, so equal scores stay ahead of the new one, and
      // a score below all five is dropped.
      for (rank = 0; rank < 5; rank++) {
        // Check if new score is greater than recorded scores
        if (scoreValues[gameId][rank] < newScore) {
          // Insert and shift the lower scores down
          int shiftedScore = scoreValues[gameId][rank];
          scoreValues[gameId][rank] = newScore;

          String shiftedName = scoreNames[gameId][rank];
          scoreNames[gameId][rank] = name;

          // The displaced entry moves down one slot at a time, swapping with each smaller entry,
          // and whatever was in the last slot falls off the list.
          for (int j = rank; j < 5; j++) {
            if (scoreValues[gameId][j] < shiftedScore) {
              int scoreBuffer = scoreValues[gameId][j];
              scoreValues[gameId][j] = shiftedScore;
              shiftedScore = scoreBuffer;

              String nameBuffer = scoreNames[gameId][j];
              scoreNames[gameId][j] = shiftedName;
              shiftedName = nameBuffer;
            }
          }

          break;
        }
      }
    }

    // Preferences are written once, after all the scores have been inserted.
    PreferenceStore.savePreferences();
  }

}
