package com.mironia.Z3DLib;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Multi-touch version: keeps per-pointer state indexed by pointer id instead of the single-pointer
 * fields of the base class.
 */
public final class TouchSurfaceView extends GameSurfaceView {
    /** how many pointers are we handling*/
    private static final int MAX_POINTERS = 256;
    
    // touch tracking between DOWN and MOVE events
    private float[] lastX = new float[MAX_POINTERS];
    /**
     * Indexed directly by MotionEvent pointer id, so ids must stay below MAX_POINTERS.
     */
    private float[] lastY = new float[MAX_POINTERS];
    
    // touch tracking between DOWN and UP events
    private float[] downX = new float[MAX_POINTERS];
    private float[] downY = new float[MAX_POINTERS];
    private long[] downTime = new long[MAX_POINTERS];
    
    // tap tracking between TAP events
    private long[] lastTapTime = new long[MAX_POINTERS];
    private float[] lastTapX = new float[MAX_POINTERS];
    private float[] lastTapY = new float[MAX_POINTERS];
    // pointer id slot; never read
    private int activePointer = -1;

    /**
     * Constructs a new <code>TouchSurfaceView</code> object.
     * @param context
     * @param renderer
	 */
	public TouchSurfaceView(Context context, SceneRenderer renderer) {
		super(context, renderer);
	}
	
    /**
     * Constructs a new <code>TouchSurfaceView</code> object with its own renderer.
     */
    public TouchSurfaceView(AppActivity context, int resources, int shaders, boolean fullUpdate, GameEventListener listener) {
        super(context, resources, shaders, fullUpdate, listener);
    }
	
    public TouchSurfaceView(AppActivity context, int resources, int shaders, boolean fullUpdate, GameEventListener listener, float eyeDistance, float eyeFOV) {
        super(context, resources, shaders, fullUpdate, listener, eyeDistance, eyeFOV);
    }

    @Override
    public final
    boolean onTouchEvent(MotionEvent event) {
        // OpenGL ES has the Y axis inverted with respect to the android touch screen.

        // dx and dy are tracked separately for every pointer id.
        
        int action = (event.getAction() & 0xff); 
        
		// Masking with 0xff strips the pointer index, so secondary-pointer actions compare equal
		// to their constants.
		int pid = 0;
		// mouse position as used for generating press/release/tap events
        float mx = -1, my = -1;
        
        if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
            // a secondary pointer went down or up; its index is in the upper bits of the action
            int pdex = (event.getAction() >> 8);
            pid = event.getPointerId(pdex);
            mx = event.getX(pdex);
            // Y is flipped to GL orientation: screen y 0 (top) maps to the renderer height.
            my = renderer.getHeight() - event.getY(pdex);
        }
        else if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
            pid = event.getPointerId(0);
            mx = event.getX(0);
            my = renderer.getHeight() - event.getY(0);
        }
        
        PooledRenderState ps;
        
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            synchronized (PooledRenderState.class) {
                ps = PooledRenderState.acquire(1); // touch down
                ps.setPosition(mx, my);
                ps.setState(pid);
            }
            downX[pid] = lastX[pid] = mx;
            downY[pid] = lastY[pid] = my;
            // The timestamp of the event just queued becomes the press timer origin.
            downTime[pid] = ps.getStartTime();
        }
        else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            synchronized (PooledRenderState.class) {
                ps = PooledRenderState.acquire(2); // touch up
                ps.setPosition(mx, my);
                ps.setState(pid);
            }
            // see if we should fire a press event (within 2000 ms and 100 pixels of the DOWN)
            if (ps.getStartTime() - downTime[pid] < 2000L) {
                float dsx = mx - downX[pid];
                float dsy = my - downY[pid];
                dsx = dsx*dsx + dsy*dsy;
                
                if (dsx < 10000.0f) {

                    synchronized (PooledRenderState.class) {
                        ps = PooledRenderState.acquire(4); // press
                        ps.setPosition(mx, my);
                        ps.setState(pid);
                    }

                    // see if we fire a tap event (within 2000 ms and 100 pixels of the last one)
                    if (ps.getStartTime() - lastTapTime[pid] < 2000L) {
                        float dtx = lastTapX[pid] - mx;
                        float dty = lastTapY[pid] - my;
                        dtx = dtx*dtx + dty*dty;

                        if (dtx < 10000.0f) {
                            synchronized (PooledRenderState.class) {
                                ps = PooledRenderState.acquire(5); // tap
                                ps.setPosition(mx, my);
                                ps.setState(pid);
                            }
                        }
                    }

                    // Updated on every press, so a tap needs two presses within the time window of
                    // each other, and it uses the tap event's own time.
                    lastTapTime[pid] = ps.getStartTime();
                }

                // Unlike lastTapTime, the position updates whenever the time check passes, even
                // when the press is rejected for distance.
                lastTapX[pid] = mx;
                lastTapY[pid] = my;
            }
        }
        else if (action == MotionEvent.ACTION_MOVE) {
            int cnt = event.getPointerCount();
            for (int i = 0; i < cnt; ++i) {
                pid = event.getPointerId(i);
                mx = event.getX(i);
                my = renderer.getHeight() - event.getY(i);
                synchronized (PooledRenderState.class) {
                    // MOVE carries every active pointer, so one move event is queued per pointer.
                    // The delta is previous minus current, which is the opposite sign of motion.
                    ps = PooledRenderState.acquire(3); // touch move
                    ps.setPosition(mx, my);
                    ps.setParams2(lastX[pid] - mx, lastY[pid] - my);
                    ps.setState(pid);
                }
                lastX[pid] = mx;
                lastY[pid] = my;
            }
        }
        
        return true;
    }

}
