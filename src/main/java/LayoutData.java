/**
 * Layout tables of the three games, in the 240x320 design frame. Dada (GameState, GameScreen)
 * draws its board 37/11 at (0, 92): the track is a Ludo cross on a 15x15 grid of 12x12 squares
 * whose top-left corner is at (7, 100), so square (col, row) has its centre at (13 + 12col,
 * 106 + 12row) and a horse standing on it has its feet at the bottom of the square. Yams
 * (YamsGame) values are relative to the score sheet 28/10 at (-3, 67).
 */
final class LayoutData {
   // Dada: horse spot of [colour][square*3 + k], k 0 x, 1 y, 2 horse frame column; drawn at (1+x, 95+y).
   // Squares 0..51 are the ring, shared by the colours (colour c starts 13 squares after c-1),
   // 52..56 the colour's own lane, 57 its finish beside the centre. Filled below.
   public static final int[][] trackCoords = new int[4][174];
   // Dada: the 4 start spots of [colour][slot*3 + k], a 2x2 cluster in the colour's corner yard; drawn at (1+x, 95+y).
   public static final int[][] homeCoords = new int[4][12];
   // Dada: where captured horses of [capturer][victim*3 + k] sit, a row along the bottom of the
   // capturer's yard; drawn at (x, 92+y). The diagonal (victim = capturer) is never read.
   public static final int[][] capturedCoords = new int[4][12];
   // HUD panel 61/13 per player count - 1: panel part srcX,srcY,w,h at (0,0); bottom edge srcX,srcY,w,h
   // and its destination (drawn below the bars when fewer than 4 players); 62/13 destination; die face destination.
   public static final int[][] hudLayouts = new int[][]{{0, 0, 64, 8, 0, 32, 64, 4, 0, 8, 66, 2, 76, 12}, {0, 0, 64, 16, 0, 32, 64, 4, 0, 16, 66, 2, 76, 12}, {0, 0, 64, 24, 0, 32, 64, 4, 0, 24, 66, 2, 76, 12}, {0, 0, 64, 36, 0, 32, 64, 4, 0, 32, 66, 2, 76, 12}};
   // x,y of each player's score bar 63/13 inside the HUD panel, one row of 8 px per player.
   public static final int[] meterCoords = new int[]{2, 2, 2, 10, 2, 18, 2, 26};
   // Frame sequence of the Dada path highlight 44/11.
   public static final int[] pathMarkFrames = new int[]{0, 1, 2, 3, 4};
   // y lift of a hopping Dada horse at hop sub-steps 0..3 (tripled when it hops over a horse).
   public static final int[] raiseSteps = new int[]{0, -2, -3, -2};
   // Frame sequence (0..2) of the pulsing selector 67/13; GameBoard relies on exactly 7 entries.
   public static final int[] pulseFrames = new int[]{0, 1, 2, 2, 1, 0, 0};
   // Bounce in px of the arrows 66/13, one entry per blink frame 0..5.
   public static final int[] wobble = new int[]{0, 1, 2, 3, 2, 1};
   // Yams: [category*3 + k] top-left x,y of the lowest die of the category's stack and its dice sprite row.
   // Ones..fours along the top left, fives/sixes and max/min in two pairs right of the bonus, carre and
   // full under the roll button, the straights bottom left, yams right of the rolling row.
   public static final int[] rowPositions = new int[]{10, 62, 2, 31, 62, 2, 52, 62, 2, 73, 62, 2, 127, 40, 2, 165, 40, 2, 127, 100, 3, 165, 100, 3, 203, 110, 3, 203, 170, 3, 14, 146, 3, 36, 146, 3, 170, 160, 3};
   // Yams: x,y of the hundreds, tens and ones of the current player's total, above the bonus badge.
   public static final int[] totalDigitPositions = new int[]{94, 44, 104, 44, 114, 44};
   // Yams: x,y (bottom centre) of the five set-aside dice, a row under the rolling row.
   public static final int[] dicePositions = new int[]{70, 193, 92, 193, 114, 193, 136, 193, 158, 193};
   // Yams: [category*5 + k] tens x,y, ones x,y and digit set of the category's score; under the stack,
   // or beside its lowest die where another stack sits below.
   public static final int[] categoryDigitPositions = new int[]{12, 83, 20, 83, 0, 33, 83, 41, 83, 0, 54, 83, 62, 83, 0, 75, 83, 83, 83, 0, 148, 45, 156, 45, 0, 186, 45, 194, 45, 0, 148, 105, 156, 105, 1, 186, 105, 194, 105, 1, 224, 115, 232, 115, 1, 224, 175, 232, 175, 1, 16, 167, 24, 167, 1, 38, 167, 46, 167, 1, 172, 181, 180, 181, 1};
   // Yams max - min readout under the bonus badge, left of the max stack: symbol, minus (two digits),
   // minus (one digit), tens, ones.
   public static final int[] differencePositions = new int[]{94, 95, 102, 95, 110, 95, 110, 95, 118, 95};

   static {
      // Dada ring squares 0..12 as col,row; squares 13..51 are the same quarter turned clockwise
      // about the grid centre, (col, row) -> (14 - row, col), once, twice and three times.
      int[] quarter = new int[]{0, 6, 1, 6, 2, 6, 3, 6, 4, 6, 5, 6, 6, 5, 6, 4, 6, 3, 6, 2, 6, 1, 6, 0, 7, 0};
      // Centre of each colour's finish spot in grid pixels, beside the centre square.
      int[] finish = new int[]{76, 78, 104, 78, 104, 102, 76, 102};
      // Top-left of each colour's 72x72 yard in grid pixels.
      int[] yard = new int[]{0, 0, 108, 0, 108, 108, 0, 108};
      // Feet of the 4 home horses inside a yard, and x of the 3 prisoner spots (feet at 68).
      int[] home = new int[]{27, 30, 51, 30, 27, 48, 51, 48};
      int[] prison = new int[]{15, 39, 63};
      int[] ring = new int[104];

      for(int q = 0; q < 4; q++) {
         for(int i = 0; i < 13; i++) {
            int col = quarter[i * 2];
            int row = quarter[i * 2 + 1];
            for(int t = 0; t < q; t++) {
               int c = col;
               col = 14 - row;
               row = c;
            }
            ring[(q * 13 + i) * 2] = col;
            ring[(q * 13 + i) * 2 + 1] = row;
         }
      }

      for(int colour = 0; colour < 4; colour++) {
         for(int square = 0; square < 57; square++) {
            int col;
            int row;
            if(square < 52) {
               int ringSquare = (square + 13 * colour) % 52;
               col = ring[ringSquare * 2];
               row = ring[ringSquare * 2 + 1];
            } else {
               // Colour 0's lane runs along row 7 from the left edge, turned like the ring.
               col = square - 51;
               row = 7;
               for(int t = 0; t < colour; t++) {
                  int c = col;
                  col = 14 - row;
                  row = c;
               }
            }
            trackCoords[colour][square * 3] = 12 + 12 * col;
            trackCoords[colour][square * 3 + 1] = 17 + 12 * row;
         }
         trackCoords[colour][171] = 6 + finish[colour * 2];
         trackCoords[colour][172] = 11 + finish[colour * 2 + 1];

         for(int slot = 0; slot < 4; slot++) {
            homeCoords[colour][slot * 3] = 6 + yard[colour * 2] + home[slot * 2];
            homeCoords[colour][slot * 3 + 1] = 5 + yard[colour * 2 + 1] + home[slot * 2 + 1];
         }

         for(int k = 1; k < 4; k++) {
            int victim = (colour + k) % 4;
            capturedCoords[colour][victim * 3] = 7 + yard[colour * 2] + prison[k - 1];
            capturedCoords[colour][victim * 3 + 1] = 76 + yard[colour * 2 + 1];
         }
      }
   }
}
