/*
 * Runs the map's redraw loop on a surface: while the running flag is set, it draws whenever the
 * view is active and has asked for a redraw, and otherwise polls every millisecond. Drawing locks
 * the surface canvas, calls the view's threadDraw while holding the holder's monitor, and always
 * posts the canvas back. Stopping is done by clearing the flag with setRunning(false); the loop
 * exits at its next check.
 */
package map;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * {@link DrawingThread} thread redessinant le map à l'écran.
 * 
 *
 */
public class DrawingThread extends Thread{
	private static final String TAG = "DrawingThread";	
	/**
	 * Volatile so that a setRunning(false) from another thread is seen by the loop.
	 */
	private volatile boolean _run = false;	
    private SurfaceHolder _surfaceHolder;
    private MapView _view;
    
    public DrawingThread(SurfaceHolder surfaceHolder, MapView view)
    {
    	this._surfaceHolder = surfaceHolder;
    	this._view=view;        
    }

    public boolean isRunning()
    {
        return _run;
    }

    public void setRunning(boolean run)
    {
        _run= run;
    }

    public SurfaceHolder getSurfaceHolder() 
    {
        return _surfaceHolder;
    }

    @Override
    public void run()
    {
        Canvas canvas;
        while (_run) 
        {
            canvas = null;
            // Both flags live on the view and are read without a lock; needRedraw is set elsewhere
            // to ask for a frame.
            if (_view._active && _view.needRedraw)
            {
                try
                { 
                    canvas = _surfaceHolder.lockCanvas(null);
                    // Cleared before drawing, even when no canvas was obtained, so requests made during the draw are kept.
                    _view.needRedraw = false;
                    if (canvas!=null)
                    {
                        // Drawing happens under the holder's monitor, so other code holding it
                        // cannot change the surface during a frame.
                        synchronized(_surfaceHolder)
                        {
                            _view.threadDraw(canvas);
                        }
                        try {
                            // Pause after each frame, which limits how often the loop can draw.
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                catch(Exception ex)
                {
                    debug("main draw exception %s", ex.getMessage());
                    ex.printStackTrace();
                }
                finally
                {
                    // Posted in finally so that a locked canvas is released even if threadDraw
                    // throws.
                    if (canvas != null) 
                    {
                        _surfaceHolder.unlockCanvasAndPost(canvas); 
                    }
                }
            }
        	else
        	{
                try {
                    // Idle poll while there is nothing to draw.
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
        	}
        }
    }
    
    private void debug(String text,  Object... args)
    {
    }


}
