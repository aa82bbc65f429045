import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Runs the repaint timer and handles all key/touch event dispatch to AppCore.
public final class GameCanvasView extends GameCanvas
{
    private AppCore game;

    // Set by showNotify/startTicker, cleared by hideNotify/stopTicker
    private boolean running;
    private Timer tickTimer;
    private TimerTask tickTask;

    // Timer state: period in ms, and a phase value
    private int tickPeriod;
    private int tickPhase;

    // Offscreen buffer used when the canvas is not double buffered
    private Image backBuffer;
    private Graphics backGraphics;

    // The first paint call is skipped
    private boolean firstPaint = true;

    // Public static values
    public static int fixedAreaHeight = 0;
    public static int fixedAreaWidth = 0;
    public static int scratchC = 0;
    public static int scratchD = 0;

    public GameCanvasView( AppCore core )
    {
        super( false ); // false = do not suppress system key events

        // The offscreen buffer is only created when the platform does not double buffer;
        // sizeChanged sizes it anew.
        if ( !isDoubleBuffered() )
        {
            backBuffer = Image.createImage( getWidth(), getHeight() );
            backGraphics = backBuffer.getGraphics();
        }

        game = core;
    }

    public final void paint( Graphics g )
    {
        if ( firstPaint )
        {
            firstPaint = false;
            return;
        }

        if ( isDoubleBuffered() )
        {
            // System has provided double buffering
            game.paint( g );
            return;
        }

        // Render to offscreen then blit
        game.paint( backGraphics );
        g.drawImage( backBuffer, 0, 0, 20 ); // 20 = top|left anchor
    }

    protected final void keyPressed( int keyCode )
    {
        try
        {
            // Exceptions thrown by the game handler are swallowed here.
            game.onKeyDown( keyCode );
            getGameAction( keyCode );
        }
        catch ( Exception e )
        {
        }
    }

    protected final void keyRepeated( int keyCode )
    {
    }

    protected final void keyReleased( int keyCode )
    {
        try
        {
            game.onKeyUp();
            getGameAction( keyCode );
        }
        catch ( Exception e )
        {
        }
    }

    // Touch routing
    protected final void pointerPressed( int x, int y )
    {
        game.onPointerDown( x, y );
    }

    protected final void pointerReleased( int x, int y )
    {
        game.onPointerUp();
    }

    // Pointer drag: forward to game's pointer-move routing
    protected final void pointerDragged( int x, int y )
    {
        game.onPointerDrag( x, y );
    }

    protected final void hideNotify()
    {
        try
        {
            // running is cleared only if onHideNotify returns normally.
            game.onHideNotify();
            running = false;
        }
        catch ( Exception e )
        {
        }
    }

    protected final void showNotify()
    {
        try
        {
            // running is set before onShowNotify, so it stays true even if onShowNotify throws.
            running = true;
            game.onShowNotify();
        }
        catch ( Exception e )
        {
        }
    }

    // Size change is forwarded to the game
    protected final void sizeChanged( int width, int height )
    {
        if ( backBuffer != null )
        {
            backBuffer = Image.createImage( width, height );
            backGraphics = backBuffer.getGraphics();
        }
        game.onSizeChange();
    }

    public final void setFullScreenMode( boolean fullScreen )
    {
        super.setFullScreenMode( fullScreen );
    }

    // Timer control

    // Start the repaint timer. If a timer is already running it is stopped first.
    public final void startTicker()
    {
        // Stopping first keeps at most one timer alive.
        if ( tickTask != null )
        {
            stopTicker();
        }

        tickPhase = 1;
        // 70 ms gives about 14 ticks per second; the first tick fires immediately.
        tickPeriod = 70;
        running = true;
        tickTask = new RepaintTask( this );
        tickTimer = new Timer();
        tickTimer.schedule( tickTask, 0L, 70L );
    }

    public final void stopTicker()
    {
        if ( tickTimer != null )
        {
            tickTimer.cancel();
        }

        if ( tickTask != null )
        {
            tickTask.cancel();
        }

        // tickTask is not cleared, so each later startTicker calls this again; cancelling a task
        // twice has no effect.
        running = false;
        tickTimer = null;
    }

    public final int getHeight()
    {
        return super.getHeight();
    }

    // Fast accessors for the tick timer

    static boolean isRunning( GameCanvasView canvas )
    {
        // Static accessors expose private timer state to other classes in the package.
        return canvas.running;
    }

    static int getTickPhase( GameCanvasView canvas )
    {
        return canvas.tickPhase;
    }

    static int getTickPeriod( GameCanvasView canvas )
    {
        return canvas.tickPeriod;
    }
}
