/**
 * Per-frame angle steps of one wheel turn. WheelScreen applies them from the last index down to
 * index 0; they add up to 12, the angle between two icons.
 */
final class Easing {
   static final int[] steps = new int[]{1, 1, 2, 2, 2, 2, 1, 1};
}
