/*
 * Runs as a timer task that repaints the owning canvas while it is running. It skips late ticks in
 * phase 4, and when a fixed top-left area is set it repaints only the strips outside that area.
 * Each repaint is followed by serviceRepaints, so painting finishes before the task returns.
 */
import java.util.TimerTask;

final class RepaintTask extends TimerTask {
   private final GameCanvasView owner;

   RepaintTask(GameCanvasView owner) {
      this.owner = owner;
   }

   public final void run() {
      if(GameCanvasView.isRunning(this.owner)) {
         // scheduledExecutionTime is when this run was meant to start. In phase 4, a run that is
         // at least one tick period late is dropped instead of drawn, so delayed ticks do not pile
         // up.
         if(GameCanvasView.getTickPhase(this.owner) == 4 && System.currentTimeMillis() - this.scheduledExecutionTime() >= GameCanvasView.getTickPeriod(this.owner)) {
            return;
         }

         // With both values positive, only the strip below fixedAreaHeight and the strip right of fixedAreaWidth
         // above it are repainted instead of the whole canvas.
         if(GameCanvasView.fixedAreaHeight > 0 && GameCanvasView.fixedAreaWidth > 0) {
            // Example: on a 240x320 canvas with fixed area 200x100, this repaints (0,100,240,220)
            // and then (200,0,40,100).
            if(GameCanvasView.fixedAreaHeight < this.owner.getHeight()) {
               this.owner.repaint(0, GameCanvasView.fixedAreaHeight, this.owner.getWidth(), this.owner.getHeight() - GameCanvasView.fixedAreaHeight);
               this.owner.serviceRepaints();
            }

            if(GameCanvasView.fixedAreaWidth < this.owner.getWidth()) {
               // The right strip covers only the rows above fixedAreaHeight, because the strip
               // below was already repainted.
               this.owner.repaint(GameCanvasView.fixedAreaWidth, 0, this.owner.getWidth() - GameCanvasView.fixedAreaWidth, GameCanvasView.fixedAreaHeight);
               this.owner.serviceRepaints();
            }
         } else {
            this.owner.repaint();
            this.owner.serviceRepaints();
            return;
         }
      }

   }
}
