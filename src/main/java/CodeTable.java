/**
 * Holds a constant table of 36 integers, read by other code; nothing else is declared here.
 */
public final class CodeTable {
   public static final int[] touchButtons = new int[]{1, 0, 0, 61, 40, -6, 183, 0, 57, 40, -7, 62, 0, 60, 40, -1, 166, 41, 74, 39, -4, 123, 0, 59, 40, -2, 0, 41, 81, 39, -3, 82, 41, 83, 39, -5};
}
