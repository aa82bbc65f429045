import javax.microedition.lcdui.Graphics;

/**
 * Static state for the player set-up screen. drawMenu both paints the screen and rebuilds the
 * pointer hit boxes, then moves selectedIndex to whatever the pointer hits.
 */
public final class OptionsMenu {
   static int selectedGame;
   static int menuMode;
   static int humanCount;
   static int computerCount;
   static int selectedIndex;
   static int firstComputerRow;
   static int computerCountRow;
   static String[] labels;
   static int[] itemOrder;
   static int[] nameCursor;
   static boolean showLeftArrow;
   static boolean showRightArrow;
   static boolean showComputerLeftArrow;
   static boolean showComputerRightArrow;

   public static void drawMenu(Graphics graphics) {
      int hitCount = 0;
      // Mode 2 draws a fixed four-row prompt: a heading, string 13, and two selectable choices
      // (strings 18 and 17).
      if(menuMode == 2) {
         int headerHeight = WheelScreen.paintHeader(graphics);
         int available = GameScreen.SCREEN_HEIGHT - headerHeight - 22;
         // Rows are 120% of the line height, rounded down; a line height of 15 gives 18.
         int rowHeight = GameScreen.textFont.lineHeight * 120 / 100;
         // Centres four rows between the header and the bottom 22 pixels: height 320, header 40
         // and row 24 give top = 40 + (258 - 96) / 2 = 121.
         int top = headerHeight + (available - (rowHeight << 2)) / 2;
         GameScreen.textFont.drawStringById(graphics, 34 + GameScreen.gameSelect, 0, headerHeight + rowHeight, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT, false);
         GameScreen.textFont.drawStringById(graphics, 13, 0, top + rowHeight, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT, false);
         GameScreen.textFont.drawStringById(graphics, 18, 0, top + (rowHeight << 1), GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT, selectedIndex == 0);
         // Each hit box takes five ints, and entry n fills slots 5n+1 to 5n+4 with x, y, width and
         // height. Copy them right after each draw, because textFont keeps only the bounds of
         // the last string drawn.
         WheelScreen.hitBoxes[1] = GameScreen.textFont.textX;
         WheelScreen.hitBoxes[2] = GameScreen.textFont.textY;
         WheelScreen.hitBoxes[3] = GameScreen.textFont.boundWidth;
         WheelScreen.hitBoxes[4] = GameScreen.textFont.boundHeight;
         GameScreen.textFont.drawStringById(graphics, 17, 0, top + rowHeight * 3, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT, selectedIndex == 1);
         WheelScreen.hitBoxes[6] = GameScreen.textFont.textX;
         WheelScreen.hitBoxes[7] = GameScreen.textFont.textY;
         WheelScreen.hitBoxes[8] = GameScreen.textFont.boundWidth;
         WheelScreen.hitBoxes[9] = GameScreen.textFont.boundHeight;

         // A hit replaces the selection with that box's index, so box 0 is string 18 and box 1 is
         // string 17.
         for(int item = 0; item < 2; ++item) {
            int hit = WheelScreen.hitTest(item);
            if(hit != -1) {
               selectedIndex = hit;
            }

            // The short-circuit means the tap flag is consumed only over a choice; such a tap acts
            // as key -5.
            if(hit != -1 && GameScreen.consumeDoubleTap()) {
               GameScreen.pressedKey = -5;
            }
         }

      } else {
         // Layout: human count row, a name row per human, the computer count row, then computers.
         int itemCount = 2 + humanCount + computerCount;
         // itemOrder needs room for 2 + humanCount + computerCount entries: 0 for the human count row,
         // 1 to humanCount for the names, 5 for the computer count row, then 6 and up for computers.
         int position = 0;
         itemOrder[position++] = 0;

         for(int player = 0; player < humanCount; ++player) {
            itemOrder[position++] = player + 1;
         }

         computerCountRow = position;
         itemOrder[position++] = 5;

         for(int computer = 0; computer < computerCount; ++computer) {
            itemOrder[position++] = computer + 6;
         }

         // With humanCount 3 and computerCount 2: itemCount 7, computer count at row 4, computers at
         // rows 5 and 6.
         firstComputerRow = itemCount - computerCount;
         int headerHeight = WheelScreen.paintHeader(graphics);
         int available = GameScreen.SCREEN_HEIGHT - headerHeight - 22;
         int rowHeight = GameScreen.textFont.lineHeight * 120 / 100;
         // Centres itemCount + 1 rows. Row r is drawn at top + rowHeight * (r + 1), so row 0 sits
         // one row below top.
         int top = headerHeight + (available - (itemCount + 1) * rowHeight) / 2;
         GameScreen.textFont.drawStringById(graphics, 34 + GameScreen.gameSelect, 0, headerHeight + rowHeight / 2, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT, false);

         for(int row = 0; row < itemCount; ++row) {
            if(row == 0) {
               // The human count row shows its label followed by humanCount, for example label
               // plus " 3".
               char[] text = GameUtils.concatChars(GameScreen.textFont.encode(labels[itemOrder[row]]), GameScreen.textFont.encode(" " + humanCount));
               GameScreen.textFont.drawCharsCentered(graphics, text, 0, top + rowHeight * (row + 1), GameScreen.SCREEN_WIDTH, row == selectedIndex);
               if(row == selectedIndex) {
                  // drawArrows reads textFont's last bounds, so it must follow this draw
                  // directly.
                  drawArrows(graphics, 0);
               }

               // Hit boxes are numbered in row order and computers come last with no box. A box index
               // therefore equals its row index, which lets hitTest results be used as
               // selectedIndex.
               hitCount = 0;
               WheelScreen.hitBoxes[1] = GameScreen.textFont.textX;
               WheelScreen.hitBoxes[2] = GameScreen.textFont.textY;
               WheelScreen.hitBoxes[3] = GameScreen.textFont.boundWidth;
               WheelScreen.hitBoxes[4] = GameScreen.textFont.boundHeight;
               ++hitCount;
            } else if(row == computerCountRow) {
               char[] text = GameUtils.concatChars(GameScreen.textFont.encode(labels[itemOrder[row]]), GameScreen.textFont.encode(" " + computerCount));
               GameScreen.textFont.drawCharsCentered(graphics, text, 0, top + rowHeight * (row + 1), GameScreen.SCREEN_WIDTH, row == selectedIndex);
               WheelScreen.hitBoxes[hitCount * 5 + 1] = GameScreen.textFont.textX;
               WheelScreen.hitBoxes[hitCount * 5 + 2] = GameScreen.textFont.textY;
               WheelScreen.hitBoxes[hitCount * 5 + 3] = GameScreen.textFont.boundWidth;
               WheelScreen.hitBoxes[hitCount * 5 + 4] = GameScreen.textFont.boundHeight;
               ++hitCount;
               if(row == selectedIndex) {
                  drawArrows(graphics, 1);
               }
            } else {
               // In mode 1, 240 sets the cursor-enable nibble. Name rows add their own cursor
               // position from nameCursor; computer rows keep cursor 0.
               int flags = 0;
               if(menuMode == 1) {
                  flags = 240;
                  if(row < humanCount + 1) {
                     flags = 240 | nameCursor[row - 1];
                  }
               }

               if(row < humanCount + 1) {
                  // Name row r shows playerNames entry r - 1, since itemOrder[r - 1] equals r - 1
                  // for r from 1 to humanCount.
                  GameScreen.fontBank.drawIndices(graphics, GameScreen.playerNames[selectedGame][itemOrder[row - 1]], top + rowHeight * (row + 1), row == selectedIndex, flags);
                  // TextRenderer's last* fields give the left edge, y, width and height of the
                  // glyph row just drawn.
                  WheelScreen.hitBoxes[hitCount * 5 + 1] = TextRenderer.lastLeft;
                  WheelScreen.hitBoxes[hitCount * 5 + 2] = TextRenderer.lastY;
                  WheelScreen.hitBoxes[hitCount * 5 + 3] = TextRenderer.lastWidth;
                  WheelScreen.hitBoxes[hitCount * 5 + 4] = TextRenderer.lastHeight;
                  ++hitCount;
               } else {
                  GameScreen.fontBank.drawText(graphics, labels[itemOrder[row]], top + rowHeight * (row + 1), row == selectedIndex, flags);
               }
            }
         }

         // The footer (string 33) appears only while a name row is selected. A pointer press on
         // it becomes key -5 and clears tapArmed, so it fires once.
         if(selectedIndex > 0 && selectedIndex <= humanCount) {
            int bottom = GameScreen.SCREEN_HEIGHT - GameScreen.textFont.lineHeight - 2;
            GameScreen.textFont.drawStringById(graphics, 33, 0, bottom, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT, true);
            if(GameScreen.tapArmed && GameUtils.isPointerIn(GameScreen.textFont.textX, GameScreen.textFont.textX + GameScreen.textFont.boundWidth, GameScreen.textFont.textY, GameScreen.textFont.textY + GameScreen.textFont.boundHeight)) {
               GameScreen.pressedKey = -5;
               GameScreen.tapArmed = false;
            }
         }

         // Pointer selection is applied after drawing, so the highlight moves on the next frame.
         for(int item = 0; item < hitCount; ++item) {
            int hit = WheelScreen.hitTest(item);
            if(hit != -1) {
               selectedIndex = hit;
            }
         }

      }
   }

   /**
    * countRow 0 (the human count) uses the left/right flags, and 1 (the computer count) uses
    * up/down. The arrows are hidden during ticks 4 to 7 of every 8.
    */
   private static void drawArrows(Graphics graphics, int countRow) {
      // Arrows blink with the tick counter.
      if((GameScreen.tickCounter & 7) > 3) {
         return;
      }

      int backgroundHeight = GameUtils.imageHeight(GameScreen.fontBank.background);
      // These are the bounds of the last string drawn by textFont, so the caller must draw the
      // row first.
      int left = GameScreen.textFont.textX;
      int top = GameScreen.textFont.textY;
      int arrowWidth = GameScreen.fontBank.arrowSprites.frameWidth;
      int width = GameScreen.textFont.boundWidth;
      if(countRow == 0) {
         if(showLeftArrow) {
            GameScreen.fontBank.arrowSprites.drawFrame(graphics, 0, left - arrowWidth, top + (backgroundHeight >> 1), 2);
         }

         if(showRightArrow) {
            GameScreen.fontBank.arrowSprites.drawFrame(graphics, TextRenderer.rightArrowFrame, left + width, top + (backgroundHeight >> 1), 2);
            return;
         }
      } else {
         if(showComputerLeftArrow) {
            GameScreen.fontBank.arrowSprites.drawFrame(graphics, 0, left - arrowWidth, top + (backgroundHeight >> 1), 2);
         }

         if(showComputerRightArrow) {
            GameScreen.fontBank.arrowSprites.drawFrame(graphics, TextRenderer.rightArrowFrame, left + width, top + (backgroundHeight >> 1), 2);
         }
      }
   }

   /**
    * Name letters are glyph indices passed to drawIndices, so they wrap over the 41 characters of
    * TextRenderer's charset.
    */
   static void shiftNameLetter(int player, int letter, int delta) {
      int glyph = GameScreen.playerNames[selectedGame][player][letter];
      // Wrap into the range 0..40.
      int shifted = (glyph + delta) % 41;
      // Java's % keeps the dividend's sign: 2 - 5 gives -3, which becomes 38, and -50 % 41 gives
      // -9, which becomes 32.
      if(shifted < 0) {
         shifted += 41;
      }

      GameScreen.playerNames[selectedGame][player][letter] = shifted;
   }
}
