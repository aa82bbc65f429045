/**
 * A mutable pair of public ints named as an origin; since the class is final, its protected
 * constructor lets only same-package code create one.
 */
public final class IntPair {
   public int originX;
   public int originY;

   protected IntPair() {
   }
}
