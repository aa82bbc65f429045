import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu screens: sliding item lists, a rotating three-icon wheel (state 1)
 * and the text / link sub-screens (states 200-204).
 *
 * @see BitmapFont
 */
public final class WheelScreen {

    /**
     * Working copy of the menu definitions. Each row encodes one menu page:
     * <pre>
     * [0] — number of items on this menu page
     * [1] — string resource index for the menu title (-1 = no title)
     * [2..2+count-1] — string resource IDs for each item label
     * [2+count..] — action value for each item (-1 = handled in place)
     * </pre>
     */
    private static int[][] menuData;

    /** Replacement for menu page 0, applied by {@link #initData(boolean)}. */
    private static int[] noLinkMainMenu = {6, -1, 7, 9, 37, 24, 15, 10, 1, 3, 8, 9, 200, 4};

    /** Static definition of all menu pages, indexed by menu ID. */
    private static int[][] menuTables = {{7, -1, 7, 6, 9, 37, 24, 15, 10, 1, 202, 3, 8, 9, 200, 4},
            {3, -1, 34, 35, 36, 100, 101, 110}, new int[0], {2, -1, 19, 16, -1, 5}, {2, 14, 18, 17, 131, 0},
            {5, -1, 0, 1, 2, 3, 4, -1, -1, -1, -1, -1}, {5, -1, 0, 1, 2, 3, 4, 121, 121, 121, 121, 121},
            {2, -1, 19, 20, 122, 122}, {4, -1, 39, 34, 35, 36, 203, 203, 203, 203}, {3, -1, 34, 35, 36, 204, 204, 204},
            {5, -1, 28, 29, 9, 37, 23, 133, 11, 3, 203, 12}, {2, 14, 18, 17, 134, 10}, {2, 14, 18, 17, 136, 10}};

    /** Header bar artwork. */
    private static Image headerImage = null;

    static Image panelImage = null;

    /** Scrolling strip at the bottom of the screen. */
    private static Image stripImage = null;

    /** Image shown on the state 202 screen. */
    private static Image linkImage = null;

    /** First icon of the wheel. */
    private static Image wheelIconA = null;

    /** Second icon of the wheel. */
    private static Image wheelIconB = null;

    /** Third icon of the wheel. */
    private static Image wheelIconC = null;

    /** Arrow / pointer image for the wheel. */
    private static Image cursorImage = null;

    /** Index of the currently highlighted menu item (0-based). */
    private static int selectedIndex;

    /** Item index that was selected when a sub-screen was opened. */
    private static int chosenIndex;

    /** Current menu-ID being displayed. */
    private static int menuId;

    /** {@code true} once an item was chosen and the items slide out. */
    private static boolean choiceMade;

    /** {@code true} once the items have slid off screen. */
    private static boolean slidOut;

    /** {@code true} once the items have slid into place. */
    private static boolean itemsInPlace;

    /** Number of items on the current menu page. */
    private static int itemCount;

    /** Action value of the chosen item. */
    private static int pendingAction;

    /** Current screen state (menu ID or sub-screen 200-204). */
    private static int state;

    /**
     * Vertical pixel offset below the header bar. Computed each frame by
     * {@link #paintHeader(Graphics)}.
     */
    static int headerHeight;

    /** Offset added to an item's string ID (alternate label). */
    private static int labelOffset;

    /**
     * Per-slot X offset for menu items. Negative means off-screen
     * to the left; zero means in place.
     */
    private static int[] slotOffsets = new int[10];

    /** LIFO stack of menu IDs for back-navigation. */
    private static int[] historyStack = new int[16];

    /** Number of entries currently on the history stack. */
    private static int historyDepth = 0;

    /** Hit-test rectangles, five entries per item: unused, x, y, width, height. */
    static int[] hitBoxes = new int[50];

    /** Horizontal step between the items' start positions. */
    private static int slotSpacing = GameScreen.SCREEN_WIDTH;

    /** Base horizontal offset of the items. */
    private static int slotOffset = GameScreen.SCREEN_WIDTH / 8;

    /** Phase offset for the scrolling strip. */
    private static int stripOffset = 0;

    /** Current 0-36 rotation angle of the wheel. */
    private static int wheelAngle = 18;

    /** Remaining frames of the current wheel rotation. */
    private static int spinFrames = 0;

    /** Spin direction: -1 or +1 while rotating, 0 = still. */
    private static int spinDirection = 0;

    /** Segment for which the overlay was last shown. */
    private static int lastSegment;

    /** Extra wheel radius that shrinks to 0 while the wheel opens. */
    private static int extraRadius = 64;

    public static boolean pageEntered = false;

    /** Selector hot-spot X (front position of the wheel). */
    private static int selectorX = -1;

    /** Selector hot-spot Y (front position of the wheel). */
    private static int selectorY = -1;

    /** Left arrow hit point X; a touch there rotates the wheel. */
    private static int leftHitX = -1;

    /** Y of the left hit-test point. */
    private static int leftHitY = -1;

    /** Right arrow hit point X; a touch there rotates the wheel. */
    private static int rightHitX = -1;

    /** Y of the right hit-test point. */
    private static int rightHitY = -1;

    /** Buffer used by {@link #showHighScores()} to build display text. */
    private static char[] textBuffer;

    /**
     * Transition to the menu page {@code id}. Resets the animation state,
     * places the items off-screen to the left and configures the soft keys.
     *
     * @param id index into the {@link #menuData} array
     */
    public static void enterMenu(int id) {
        selectorX = -1;
        selectorY = -1;
        leftHitX = -1;
        leftHitY = -1;
        rightHitX = -1;
        rightHitY = -1;
        // -1 matches no segment, so the wheel overlay is shown again for the first resting
        // segment.
        lastSegment = -1;

        selectedIndex = 0;
        chosenIndex = 0;
        choiceMade = false;
        slidOut = false;
        itemsInPlace = false;

        menuId = id;
        // A page may hold at most 10 items, the size of slotOffsets and of hitBoxes (five entries
        // per item).
        itemCount = menuData[id][0];

        for (int i = 0; i < itemCount; i++) {
            // Every item starts left of the screen, each one a further screen width out, so they
            // arrive one after another. For a 240 px screen: item 0 at -270, item 1 at -510.
            slotOffsets[i] = -(GameScreen.SCREEN_WIDTH + slotOffset + i * slotSpacing);
        }

        state = id;
        // Page 0 is the root: going there empties the back-navigation history.
        if (id == 0) {
            historyDepth = 0;
            GameScreen.suspended = false;
            GameScreen.setSoftkeys(0, -1);
            SoundManager.playSound(0, -1);
            GameScreen.menuShown = true;
        } else if (id == 10) {
            GameScreen.setSoftkeys(0, -1);
        } else {
            GameScreen.setSoftkeys(0, 1);
        }

        // The wheel opens again from its enlarged radius.
        extraRadius = 64;
        GameScreen.resetPointer();
    }

    /**
     * Initialize the menu data, copying {@link #menuTables} into the
     * working {@link #menuData} array.
     *
     * @param withLinkItem if {@code false}, page 0 is replaced by {@link #noLinkMainMenu}
     */
    public static void initData(boolean withLinkItem) {
        // Every row is copied into its own array, so menuData rows are separate arrays from
        // menuTables.
        int len = menuTables.length;
        menuData = new int[len][];
        for (int i = 0; i < len; i++) {
            int subLen = menuTables[i].length;
            menuData[i] = new int[subLen];
            System.arraycopy(menuTables[i], 0, menuData[i], 0, subLen);
        }
        // The replacement is menuTables[0] without its second item (label 6, action 202), leaving
        // 6 items.
        if (!withLinkItem) {
            int subLen = noLinkMainMenu.length;
            menuData[0] = null;
            menuData[0] = new int[subLen];
            System.arraycopy(noLinkMainMenu, 0, menuData[0], 0, subLen);
        }
    }

    /**
     * Set a new screen state, load the shared menu graphics on first use
     * and reset the wheel parameters.
     *
     * @param nextState the state value to adopt (stored into both
     *                  {@link #state} and {@link #pendingAction})
     */
    public static void loadResources(int nextState) {
        state = nextState;
        pendingAction = nextState;

        // Each image is loaded only while its field is null, so repeated calls reuse the loaded
        // art.
        if (headerImage == null) {
            headerImage = ResourceLoader.loadImage(23, 4);
        }
        if (panelImage == null) {
            panelImage = ResourceLoader.loadImage(24, 4);
        }
        if (stripImage == null) {
            stripImage = ResourceLoader.loadImage(18, 4);
        }
        if (wheelIconA == null) {
            wheelIconA = ResourceLoader.loadImage(19, 4);
        }
        if (wheelIconB == null) {
            wheelIconB = ResourceLoader.loadImage(20, 4);
        }
        if (wheelIconC == null) {
            wheelIconC = ResourceLoader.loadImage(21, 4);
        }
        if (cursorImage == null) {
            cursorImage = ResourceLoader.loadImage(22, 4);
        }

        extraRadius = 64;
        lastSegment = -1;
        selectorX = -1;
        selectorY = -1;
        leftHitX = -1;
        leftHitY = -1;
        rightHitX = -1;
        rightHitY = -1;
        GameScreen.resetPointer();
    }

    /**
     * Main-loop tick. Drives the item animations, handles input and
     * processes menu item selection.
     *
     * @return an action value from 100 to 199 when the chosen item leaves
     *         the menu, otherwise {@code -1}
     */
    public static int update() {
        // Sub-screens do nothing per tick except wait for the back key.
        switch (state) {
            case 200:
                leaveScreen();
                return -1;

            case 201:
                leaveScreen();
                return -1;

            case 202:
                leaveScreen();
                return -1;

            case 203:
                leaveScreen();
                return -1;

            case 204:
                leaveScreen();
                return -1;

            default:
                // Each tick a slide-in offset becomes 8/20 of itself, truncated toward zero, e.g.
                // -270, -108, -43, -17, -6, -2, 0. A slide-out offset is multiplied by 4, e.g. -1,
                // -4, -16, -64, -256, until its magnitude reaches the screen width.
                for (int i = 0; i < itemCount; i++) {
                    if (choiceMade) {
                        // slide out until off screen
                        if (GameUtils.abs(slotOffsets[i]) < GameScreen.SCREEN_WIDTH) {
                            slotOffsets[i] = (slotOffsets[i] << 5) / 8;
                        } else {
                            slidOut = true;
                        }
                    } else if (slotOffsets[i] < 0) {
                        // slide in towards 0
                        slotOffsets[i] = (slotOffsets[i] << 3) / 20;
                    } else {
                        slotOffsets[i] = 0;
                        // Set as soon as any slot reaches 0. Later items start further left, so
                        // input is accepted while they may still be sliding in.
                        itemsInPlace = true;
                    }
                }

                if (!slidOut) {
                    if (!choiceMade && itemsInPlace) {
                        // Button one is treated as the select key (-5) below.
                        if (GameScreen.isRightSoftkeyHit()) {
                            GameScreen.pressedKey = -5;
                        }
                        switch (GameScreen.pressedKey) {
                            // -1 moves the highlight back and -2 forward, both wrapping at the
                            // ends of the list.
                            case -1:
                                selectedIndex--;
                                if (selectedIndex < 0) {
                                    selectedIndex = itemCount - 1;
                                }
                                break;
                            case -2:
                                selectedIndex++;
                                if (selectedIndex > itemCount - 1) {
                                    selectedIndex = 0;
                                }
                                break;
                            case -5:
                                // Actions follow the labels in the row, so the action of item i
                                // sits at itemCount + 2 + i. For example, on page 3 item 1 reads
                                // index 5, giving action 5.
                                pendingAction = menuData[menuId][itemCount + 2 + selectedIndex];
                                if (pendingAction == -1) {
                                    // item handled in place
                                    if (menuId == 3) {
                                        switch (selectedIndex) {
                                            case 0:
                                                // Toggles the sound. paint() shows the
                                                // label one ID higher for item 0 of page 3 while the
                                                // sound is off, e.g. 20 instead of 19.
                                                if (GameScreen.soundOn) {
                                                    GameScreen.soundOn = false;
                                                    SoundManager.stopSound();
                                                } else {
                                                    GameScreen.soundOn = true;
                                                    SoundManager.playSound(4, 1);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    } else if (menuId == 5) {
                                        GameScreen.loadLanguage(GameScreen.langNames[selectedIndex]);
                                    }
                                } else {
                                    choiceMade = true;
                                    for (int j = 0; j < itemCount; j++) {
                                        // Offsets restart at -1 rather than 0 because the
                                        // slide-out only multiplies, and 0 would never grow past
                                        // the screen width, so slidOut would never be set.
                                        slotOffsets[j] = -1;
                                    }
                                    // Only page changes are pushed for back-navigation. Action 0
                                    // (the root page) and actions of 100 or more are not pushed,
                                    // and page 0 clears the history anyway. Going to the page on
                                    // top of the history (No on a confirm page) is a step back.
                                    if (historyDepth > 0 && historyStack[historyDepth - 1] == pendingAction) {
                                        historyDepth--;
                                    } else if (pendingAction < 100 && pendingAction != 0) {
                                        // remember the current page for going back
                                        // At most 15 of the 16 slots are used; further pushes are
                                        // dropped, so deep back-navigation ends early at page 0.
                                        if (historyDepth < 15) {
                                            historyStack[historyDepth] = menuId;
                                            historyDepth++;
                                        }
                                    }
                                    if (menuId == 5) {
                                        GameScreen.loadLanguage(GameScreen.langNames[selectedIndex]);
                                    }
                                }
                                break;
                        }
                    }
                } else if (pendingAction < 100) {
                    // Values below 100 open another page. This also covers the back key, whose
                    // popped ID lands here after the slide-out.
                    enterMenu(pendingAction);
                } else if (pendingAction < 200) {
                    // Values 100-199 are returned only after the items have slid off. Page 6 loads
                    // the chosen language and page 7 sets the sound flag from item 0 before
                    // returning.
                    if (menuId == 6) {
                        GameScreen.loadLanguage(GameScreen.langNames[selectedIndex]);
                    } else if (menuId == 7) {
                        if (selectedIndex == 0) {
                            GameScreen.soundOn = true;
                        } else {
                            GameScreen.soundOn = false;
                        }
                    }
                    return pendingAction;
                } else {
                    // open a sub-screen
                    state = pendingAction;
                    // Cleared so the next tick does not handle the same choice again; from here
                    // update() only waits for the back key.
                    slidOut = false;
                    chosenIndex = selectedIndex;
                    switch (state) {
                        case 200:
                            BitmapFont.clearWrapLines();
                            // The text frame is 80% of the screen width, e.g. 192 px on a 240 px
                            // screen, and fills the height between the header and the bottom 22
                            // px.
                            int frameWidth = GameScreen.SCREEN_WIDTH * 80 / 100;
                            // headerHeight comes from the last paint(), so a frame must have been
                            // painted before a sub-screen opens.
                            int frameHeight = GameScreen.SCREEN_HEIGHT - headerHeight - 22;
                            GameScreen.textFrame.setContentSize(frameWidth, frameHeight);
                            GameScreen.textFrame.setCenteredPosition((GameScreen.SCREEN_WIDTH - frameWidth) / 2, headerHeight);
                            // The app title and a blank line are put in front of string 22.
                            char[] titleChars = GameScreen.textFont.encode(GameScreen.getAppTitle() + "\n\n");
                            char[] content = GameUtils.concatChars(titleChars, GameScreen.getString(22).toCharArray());
                            GameScreen.textFont.wrapText(content, frameWidth);
                            GameScreen.textFrame.visible = true;
                            GameScreen.setSoftkeys(-1, 1);
                            break;
                        case 202:
                            GameScreen.menuShown = false;
                            SoundManager.releaseSound();
                            // wapLinkKind 1 loads the image without link; any other mode loads the
                            // link image. paint() starts the loader only in mode 2.
                            if (GameScreen.wapLinkKind == 1) {
                                linkImage = GameScreen.loadImage("/NoWapLink1.png");
                                GameScreen.setSoftkeys(-1, 1);
                            } else {
                                linkImage = GameScreen.loadImage("/WapLink1.png");
                                GameScreen.setSoftkeys(0, 1);
                            }
                            break;
                        case 203:
                            BitmapFont.scrollSpeed = 0;
                            BitmapFont.scrollOffset = 0;
                            frameWidth = GameScreen.SCREEN_WIDTH * 80 / 100;
                            frameHeight = GameScreen.SCREEN_HEIGHT - headerHeight - 22;
                            GameScreen.textFrame.setContentSize(frameWidth, frameHeight);
                            GameScreen.textFrame.setCenteredPosition((GameScreen.SCREEN_WIDTH - frameWidth) / 2, headerHeight);
                            GameScreen.textFrame.visible = true;
                            // The string follows the chosen item: 0 gives 94, 1 gives 92, 2 gives
                            // 91, 3 gives 93, and any other index gives 92.
                            int helpTextId = 92;
                            switch (chosenIndex) {
                                case 0:
                                    helpTextId = 94;
                                    break;
                                case 1:
                                    helpTextId = 92;
                                    break;
                                case 2:
                                    helpTextId = 91;
                                    break;
                                case 3:
                                    helpTextId = 93;
                                    break;
                            }
                            // On page 10 the string follows GameScreen.gameSelect instead: 1
                            // gives 91, 2 gives 93, anything else 92.
                            if (menuId == 10) {
                                helpTextId = 92;
                                if (GameScreen.gameSelect == 1) {
                                    helpTextId = 91;
                                }
                                if (GameScreen.gameSelect == 2) {
                                    helpTextId = 93;
                                }
                            }
                            BitmapFont.clearWrapLines();
                            GameScreen.textFont.wrapText(GameScreen.strings[helpTextId].toCharArray(), frameWidth);
                            GameScreen.setSoftkeys(-1, 1);
                            break;
                        case 204:
                            showHighScores();
                            break;
                        default:
                            break;
                    }
                }

                // back key: return to the previous page
                if (itemsInPlace && !choiceMade) {
                    if (menuId == 7 || menuId == 6) {
                        if (GameScreen.isLeftSoftkeyHit()) ;
                    } else if (pendingAction != 0 && GameScreen.isLeftSoftkeyHit()) {
                        // An empty history yields 0, so back always ends on the root page.
                        pendingAction = popHistory();
                        choiceMade = true;
                        for (int j = 0; j < itemCount; j++) {
                            slotOffsets[j] = -1;
                        }
                    }
                }
                return -1;
        }
    }

    /**
     * Main paint entry point. Draws the header and the current screen:
     * the item list, the wheel (state 1) or a sub-screen (200-204).
     *
     * @param g the graphics context for the current frame
     */
    public static void paint(Graphics g) {
        // The header is painted first because its height feeds the layout of everything below it.
        headerHeight = paintHeader(g);
        int contentHeight = GameScreen.SCREEN_HEIGHT - headerHeight - 22;
        // Rows are 120% of the font line height, e.g. 15 px lines give 18 px rows.
        int itemSpacing = GameScreen.textFont.lineHeight * 120 / 100;
        // Centres itemCount + 1 rows in the content area; item i uses row i + 1, so the first row
        // stays free.
        int listTop = headerHeight + (contentHeight - (itemCount + 1) * itemSpacing) / 2;
        boolean drawItems = true;

        switch (state) {
            case 200:
                GameScreen.textFrame.paint(g, false, false);
                drawItems = false;
                break;
            case 201:
                drawItems = false;
                break;
            case 202:
                if (GameScreen.rightSoftkeyFrameX != -1) {
                    GameUtils.drawImageCentered(g, linkImage, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
                }
                // On this screen button one is read during paint, not in update().
                if (GameScreen.wapLinkKind == 2 && GameScreen.isRightSoftkeyHit()) {
                    GameScreen.openLink(GameScreen.wapLinkUrl);
                }
                drawItems = false;
                break;
            case 203:
                GameScreen.textFrame.paint(g, false, false);
                drawItems = false;
                break;
            case 204:
                GameScreen.textFrame.paint(g, false, false);
                drawItems = false;
                break;
            default:
                break;
        }

        if (state == 1) {
            if (spinDirection == -1) {
                // spinFrames counts down, so the Easing.steps entries are applied from the last
                // index to index 0, one per frame.
                wheelAngle = wheelAngle + Easing.steps[spinFrames];
            } else if (spinDirection == 1) {
                wheelAngle = wheelAngle - Easing.steps[spinFrames];
            }
            // The angle runs from 0 to 36 for a full turn, and the three icons sit 12 units apart.
            if (wheelAngle > 36) {
                wheelAngle = wheelAngle - 36;
            }
            if (wheelAngle < 0) {
                wheelAngle = wheelAngle + 36;
            }

            int areaHeight = GameScreen.SCREEN_HEIGHT - (headerHeight + 22);
            int centerX = GameScreen.SCREEN_WIDTH >> 1;
            int centerY = headerHeight + (areaHeight >> 1);
            // Example: extraRadius 64 gives radiusX 128 and radiusY 102; at rest radiusX is 64 and
            // radiusY 51. The sin/cos products are shifted right by 8, so 256 counts as one.
            int radiusX = 64 + extraRadius;
            int radiusY = (radiusX << 3) / 10;

            // icon positions on the ellipse, 12 angle units apart
            int iconAX = GameUtils.cos(wheelAngle) * radiusX >> 8;
            int iconAY = GameUtils.sin(wheelAngle) * radiusY >> 8;
            int iconBX = GameUtils.cos(wheelAngle + 12) * radiusX >> 8;
            int iconBY = GameUtils.sin(wheelAngle + 12) * radiusY >> 8;
            int iconCX = GameUtils.cos(wheelAngle + 24) * radiusX >> 8;
            int iconCY = GameUtils.sin(wheelAngle + 24) * radiusY >> 8;

            int halfWidthA = GameUtils.imageWidth(wheelIconA) >> 1;
            int halfHeightA = GameUtils.imageHeight(wheelIconA) >> 1;
            int halfWidthB = GameUtils.imageWidth(wheelIconB) >> 1;
            int halfHeightB = GameUtils.imageHeight(wheelIconB) >> 1;
            int halfWidthC = GameUtils.imageWidth(wheelIconC) >> 1;
            int halfHeightC = GameUtils.imageHeight(wheelIconC) >> 1;

            // Each icon is centred on its point of the ellipse.
            GameUtils.drawImage(g, wheelIconA, centerX + iconAX - halfWidthA, centerY + iconAY - halfHeightA);
            GameUtils.drawImage(g, wheelIconB, centerX + iconBX - halfWidthB, centerY + iconBY - halfHeightB);
            GameUtils.drawImage(g, wheelIconC, centerX + iconCX - halfWidthC, centerY + iconCY - halfHeightC);

            int halfCursorWidth = GameUtils.imageWidth(cursorImage) >> 1;
            int cursorHeight = GameUtils.imageHeight(cursorImage);

            // arrows beside the front icon while the wheel is still
            if (spinFrames == 0) {
                // Angle 18 is the front of the wheel. The left and right halves of the cursor
                // image are drawn on either side of the front icon.
                int leftArrowX = centerX + (GameUtils.cos(18) * radiusX >> 8) - (halfWidthA + halfCursorWidth + halfCursorWidth);
                int leftArrowY = centerY + (GameUtils.sin(18) * radiusY >> 8) - (cursorHeight >> 1);
                GameUtils.drawImageRegion(g, cursorImage, leftArrowX, leftArrowY, 0, 0, halfCursorWidth, halfCursorWidth);

                int rightArrowX = centerX + (GameUtils.cos(18) * radiusX >> 8) + (halfWidthA + halfCursorWidth);
                int rightArrowY = centerY + (GameUtils.sin(18) * radiusY >> 8) - (cursorHeight >> 1);
                GameUtils.drawImageRegion(g, cursorImage, rightArrowX, rightArrowY, halfCursorWidth, 0, halfCursorWidth, halfCursorWidth);
            }

            GameScreen.paintOverlay(g);

            if (spinFrames > 0) {
                spinFrames--;
            } else {
                spinDirection = 0;
            }

            // Touch targets are updated only while the wheel is still and fully opened, so touches
            // are ignored during spins and while opening.
            if (spinDirection == 0 && extraRadius == 0) {
                selectorX = centerX + (GameUtils.cos(18) * radiusX >> 8);
                selectorY = centerY + (GameUtils.sin(18) * radiusY >> 8);
                leftHitX = selectorX - (radiusX / 2) - (halfCursorWidth << 1);
                leftHitY = selectorY;
                rightHitX = selectorX + (radiusX / 2) + (halfCursorWidth << 1);
                rightHitY = selectorY;

                // A touch within 20 px of an arrow point acts like key -3 or -4.
                if (GameUtils.approximateHypot(leftHitX - GameScreen.pointerX, leftHitY - GameScreen.pointerY) <= 20) {
                    GameScreen.pressedKey = -3;
                }
                if (GameUtils.approximateHypot(rightHitX - GameScreen.pointerX, rightHitY - GameScreen.pointerY) <= 20) {
                    GameScreen.pressedKey = -4;
                }

                if (GameScreen.pressedKey == -3) {
                    // A spin runs for the length of Easing.steps; -3 turns the angle up and -4
                    // turns it down.
                    spinFrames = Easing.steps.length - 1;
                    spinDirection = -1;
                    lastSegment = -1;
                } else if (GameScreen.pressedKey == -4) {
                    spinFrames = Easing.steps.length - 1;
                    spinDirection = 1;
                    lastSegment = -1;
                }
            }

            // Maps the angle to the icon at the front. Example: angle 18 gives 6, index 0; angle 6
            // gives 18, index 1; angle 30 gives -6, then 30, index 2.
            int frontAngle = 24 - wheelAngle;
            if (frontAngle > 36) {
                frontAngle -= 36;
            } else if (frontAngle < 0) {
                frontAngle += 36;
            }
            selectedIndex = frontAngle / 12;
            if (spinFrames == 0 && selectedIndex != lastSegment) {
                // Overlay strings 34-36 match the labels of page 1.
                GameScreen.showOverlay(34 + selectedIndex, 0, 5);
                lastSegment = selectedIndex;
            }

            // shrink the extra radius towards 0
            if (extraRadius > 0) {
                // Shrinks the extra radius to about two thirds each frame, e.g. 64, 42, 28, 18,
                // ... 1, 0. Integer division makes it reach 0.
                extraRadius = extraRadius << 8;
                extraRadius -= (extraRadius << 8) / 768;
                extraRadius /= 256;
            } else {
                extraRadius = 0;
            }

            if (spinDirection == 0 && extraRadius == 0) {
                // A touch within 48 px of the front icon acts like key -7.
                if (GameUtils.approximateHypot(selectorX - GameScreen.pointerX, selectorY - GameScreen.pointerY) <= 48) {
                    GameScreen.pressedKey = -7;
                }
            }
            return;
        }
        if (drawItems) {
            // Index 1 of the row is the page title; -1 leaves it out.
            if (menuData[menuId][1] != -1) {
                GameScreen.textFont.drawStringById(g, menuData[menuId][1], 0, headerHeight, GameScreen.SCREEN_WIDTH, 1, false);
            }

            for (int i = 0; i < itemCount; i++) {
                labelOffset = 0;
                if (menuId == 3) {
                    switch (i) {
                        case 0:
                            if (!GameScreen.soundOn) {
                                labelOffset = 1;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Items are drawn at their sliding offsets, so the hit boxes below follow the
                // animation frame by frame.
                GameScreen.textFont.drawStringIdAt(g, menuData[menuId][i + 2] + labelOffset, slotOffset + slotOffsets[i],
                                             listTop + itemSpacing * (i + 1), selectedIndex == i);
                // The boxes are filled from the text bounds the draw call leaves in textFont.
                hitBoxes[i * 5 + 1] = GameScreen.textFont.textX;
                hitBoxes[i * 5 + 2] = GameScreen.textFont.textY;
                hitBoxes[i * 5 + 3] = GameScreen.textFont.boundWidth;
                hitBoxes[i * 5 + 4] = GameScreen.textFont.boundHeight;

                int hitIndex = hitTest(i);
                if (hitIndex != -1) {
                    selectedIndex = hitIndex;
                }

                // A tap on an item becomes select (-5), which update() handles on the next tick.
                if (hitIndex != -1 && GameScreen.consumeDoubleTap()) {
                    GameScreen.pressedKey = -5;
                }
            }
            return;
        }
    }

    /**
     * Prepare the text frame for state 204: a title string followed by
     * five name/value pairs from the table selected by {@link #chosenIndex}.
     */
    private static void showHighScores() {
        // Uses the same frame geometry as the other text sub-screens.
        int frameWidth = GameScreen.SCREEN_WIDTH * 80 / 100;
        int frameHeight = GameScreen.SCREEN_HEIGHT - (headerHeight + 22);
        GameScreen.textFrame.setContentSize(frameWidth, frameHeight);
        GameScreen.textFrame.setCenteredPosition((GameScreen.SCREEN_WIDTH - frameWidth) / 2, headerHeight);
        GameScreen.textFrame.visible = true;

        BitmapFont.scrollSpeed = 0;
        BitmapFont.scrollOffset = 0;
        BitmapFont.clearWrapLines();

        textBuffer = GameScreen.getString(21).toCharArray();
        textBuffer = BitmapFont.concatChars(textBuffer, GameScreen.textFont.encode("\n\n"));

        // Only indexes 0-2 add their five name/value pairs; any other index shows the title alone.
        switch (chosenIndex) {
            case 0:
                for (int i = 0; i < 5; i++) {
                    textBuffer = BitmapFont.concatChars(textBuffer,
                            GameScreen.textFont.encode(GameScreen.scoreNames[0][i] + "\n" + GameScreen.scoreValues[0][i] + "\n\n"));
                }
                break;
            case 1:
                for (int i = 0; i < 5; i++) {
                    textBuffer = BitmapFont.concatChars(textBuffer,
                            GameScreen.textFont.encode(GameScreen.scoreNames[1][i] + "\n" + GameScreen.scoreValues[1][i] + "\n\n"));
                }
                break;
            case 2:
                for (int i = 0; i < 5; i++) {
                    textBuffer = BitmapFont.concatChars(textBuffer,
                            GameScreen.textFont.encode(GameScreen.scoreNames[2][i] + "\n" + GameScreen.scoreValues[2][i] + "\n\n"));
                }
                break;
            default:
                break;
        }

        GameScreen.textFont.wrapText(textBuffer, frameWidth);
        GameScreen.setSoftkeys(-1, 1);
    }

    /**
     * Shared exit logic used by states 200-204. When Button TWO is pressed,
     * releases the sub-screen's data and re-enters the current
     * {@link #menuId}'s menu via {@link #enterMenu(int)}.
     */
    private static void leaveScreen() {
        // Releases only what the screen loaded before re-entering the page. Re-entering replays
        // the slide-in and resets the highlight to item 0.
        if (GameScreen.isLeftSoftkeyHit()) {
            switch (state) {
                case 200:
                    BitmapFont.clearWrapLines();
                    break;
                case 202:
                    linkImage = null;
                    GameScreen.menuShown = true;
                    break;
                case 203:
                    BitmapFont.clearWrapLines();
                    break;
                case 204:
                    BitmapFont.clearWrapLines();
                    textBuffer = null;
                    break;
                default:
                    break;
            }
            enterMenu(menuId);
            state = menuId;
        }
    }

    /**
     * Paint the menu header bar. For state 202 only a plain fill is drawn.
     *
     * @param g the graphics context
     * @return pixel Y of the bottom of the header
     */
    public static int paintHeader(Graphics g) {
        // The header sits 1% of the screen height down, e.g. 3 px on a 320 px screen; the returned
        // height includes that gap.
        int headerY = GameScreen.SCREEN_HEIGHT / 100;
        int result = GameUtils.imageHeight(headerImage) + headerY;
        if (state == 202) {
            GameUtils.fillRectColor(g, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT, 0x167CFF);
        } else {
            paintBackground(g);
            GameUtils.drawImageTopCenter(g, headerImage, GameScreen.SCREEN_WIDTH, headerY);
        }
        return result;
    }

    /**
     * Fills the screen with the background colour and draws the scrolling
     * strip near the bottom, advancing it by one pixel per call.
     *
     * @param g the graphics context
     */
    public static void paintBackground(Graphics g) {
        GameUtils.setClipRect(g, 0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
        GameUtils.fillRectColor(g, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT, 0x167CFF);
        int stripWidth = GameUtils.imageWidth(stripImage);
        int stripHeight = GameUtils.imageHeight(stripImage);

        // The strip sits at the bottom of a 320 px area shifted by offsetY, or at the real bottom
        // on taller screens.
        int stripY = GameScreen.offsetY + 320 - stripHeight;
        if (GameScreen.SCREEN_HEIGHT > 320) {
            stripY = GameScreen.SCREEN_HEIGHT - stripHeight;
        }
        // Two extra tiles cover the gap left while the strip is shifted left by up to one tile
        // width.
        int tileCount = GameScreen.SCREEN_WIDTH / stripWidth + 2;
        for (int i = 0; i < tileCount; i++) {
            GameUtils.drawImage(g, stripImage, i * stripWidth - stripOffset, stripY);
        }
        // The offset runs from 0 to the strip width inclusive, then restarts at 0.
        if (stripOffset < stripWidth) {
            stripOffset++;
        } else {
            stripOffset = 0;
        }
    }

    /** Pops the last menu ID from the history stack, or returns 0 if it is empty. */
    public static int popHistory() {
        if (historyDepth > 0) {
            int result = historyStack[historyDepth - 1];
            historyDepth--;
            return result;
        }
        return 0;
    }

    /**
     * Hit-test the current pointer position against the hit-box of the
     * given menu item.
     *
     * @param elemIndex item index to test (0-based)
     * @return {@code elemIndex} on hit, {@code -1} on miss
     */
    public static int hitTest(int elemIndex) {
        // Entry 0 of each five-entry block is skipped.
        int offset = elemIndex * 5 + 1;
        int boxX = hitBoxes[offset++];
        int boxY = hitBoxes[offset++];
        int boxWidth = hitBoxes[offset++];
        int boxHeight = hitBoxes[offset];

        // Edges count as hits.
        if (GameScreen.pointerX >= boxX && GameScreen.pointerX <= boxX + boxWidth && GameScreen.pointerY >= boxY && GameScreen.pointerY <= boxY + boxHeight) {
            return elemIndex;
        }
        return -1;
    }

}
