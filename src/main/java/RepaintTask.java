import java.util.TimerTask;

/**
 * Timer task that repaints the owning canvas and waits for the paint to finish.
 */
final class RepaintTask extends TimerTask {
   private final GameCanvasView owner;

   RepaintTask(GameCanvasView owner) {
      this.owner = owner;
   }

   public final void run() {
      if(GameCanvasView.isRunning(this.owner)) {
         // In tick phase 4, a run that starts a full period or more late is dropped rather than
         // painted.
         if(GameCanvasView.getTickPhase(this.owner) == 4 && System.currentTimeMillis() - this.scheduledExecutionTime() >= GameCanvasView.getTickPeriod(this.owner)) {
            return;
         }

         // With both values positive, only the strip below scratchA and the strip right of scratchB
         // above it are repainted instead of the whole canvas.
         if(GameCanvasView.scratchA > 0 && GameCanvasView.scratchB > 0) {
            if(GameCanvasView.scratchA < this.owner.getHeight()) {
               this.owner.repaint(0, GameCanvasView.scratchA, this.owner.getWidth(), this.owner.getHeight() - GameCanvasView.scratchA);
               this.owner.serviceRepaints();
            }

            if(GameCanvasView.scratchB < this.owner.getWidth()) {
               this.owner.repaint(GameCanvasView.scratchB, 0, this.owner.getWidth() - GameCanvasView.scratchB, GameCanvasView.scratchA);
               this.owner.serviceRepaints();
            }
         } else {
            // serviceRepaints blocks until the paint completes, so one run never overlaps the
            // next.
            this.owner.repaint();
            this.owner.serviceRepaints();
            return;
         }
      }

   }
}
