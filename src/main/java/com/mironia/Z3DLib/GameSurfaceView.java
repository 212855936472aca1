package com.mironia.Z3DLib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * GL view that turns key and touch input into queued PooledRenderState events. Action codes: 1
 * down, 2 up, 3 move, 4 press, 5 tap, 20 key down, 21 key up.
 */
public class GameSurfaceView extends GLSurfaceView{
    /** Pointer to the thing that does all of the heavy lifting */
	protected SceneRenderer renderer = null;
	/** flag allowing the back key to be used*/
	private boolean backKeyAllowed = false;

    // some utils for generating synthetic mouse events
    /** Maximum time (ms) between DOWN & UP events to qualify as establishing a PRESS */
    private static final long PRESS_TIME_DELTA = 2000;
    /** Maximum distance (sq pixels) between DOWN & UP events to qualify as establishing a PRESS */
    private static final float PRESS_DIST_SQ = 100 * 100;
    /**
     * Maximum time (ms) between sequential PRESS events to qualify as establishing a TAP. */
    private static final long TAP_TIME_DELTA = 2000;
    /**
     * Maximum distance (sq pixels) between sequential PRESS events to qualify as establishing a TAP */
    private static final float TAP_DIST_SQ = 100 * 100;
    
    // touch tracking between DOWN and UP events
    private float downX;
    private float downY;
    private long downTime;
    
    // touch tracking between DOWN and MOVE events
    private float lastX;
    private float lastY;

    // tap tracking between DOWN/UP events
    private long lastTapTime;
    private float lastTapX;
    private float lastTapY;
	
	protected
	GameSurfaceView(Context context, SceneRenderer renderer) {
		super(context);
		this.renderer = renderer;
		initView();
	}
	
	/**
	 * Constructs a new <code>GameSurfaceView</code> object with its own renderer.
	 */
	public
	GameSurfaceView(AppActivity context, int resources, int shaders, boolean fullUpdate, GameEventListener listener) {
		super(context);
		renderer = new SceneRenderer(context, resources, shaders, fullUpdate, listener);
		initView();
	}
	
    public
    GameSurfaceView(AppActivity context, int resources, int shaders, boolean fullUpdate, GameEventListener listener, float eyeDistance, float eyeFOV) {
        super(context);
        renderer = new SceneRenderer(context, resources, shaders, fullUpdate, listener, eyeDistance, eyeFOV);
        initView();
    }

	private
	void initView() {
		// A fixed view id.
		setId(1);
		// setRenderer must follow assigning renderer; GLSurfaceView allows it only once per view.
		setRenderer(renderer);
		setFocusable(true); 
	    setFocusableInTouchMode(true);
	}
	
    private synchronized
    boolean isBackKeyAllowed() {
    	return this.backKeyAllowed;
    }
    
    protected final
    SceneRenderer getRenderer() {
        return renderer;
    }

    public final synchronized
    void setBackKeyAllowed(boolean allowed) {
    	this.backKeyAllowed = allowed;
    }
	
    public final
    void destroy() {
    	this.renderer.release();
    	// After this the view holds no renderer; touch handling that reads renderer.getHeight()
    	// would then throw.
    	this.renderer = null;
    }
    
	/**
	 * override onKeyDown here and handle keys properly</br> 
	 * @param keyCode
	 * @param event
	 * @return true handle ok false not
	 */
	@Override
	public
	boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false lets the system handle volume keys.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
	    	return false;
	    }
		
    	// Back is passed to the system unless a game has opted in via setBackKeyAllowed.
    	if (!isBackKeyAllowed() && keyCode == KeyEvent.KEYCODE_BACK) {
    		return false;
    	}

        // Acquired outside the lock that touch handlers take around acquire.
        PooledRenderState ps = PooledRenderState.acquire(20); // key down
        ps.setKind(keyCode);
		return true;
	}
	
	/**
	 * override onKeyUp here and handle keys properly</br>
	 * @param keyCode
	 * @param event
	 * @return true handle ok false not
	 */
	@Override
	public
	boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
	    	return false;
	    }
		
    	if (!isBackKeyAllowed() && keyCode == KeyEvent.KEYCODE_BACK) {
    		return false;
    	}

        PooledRenderState ps = PooledRenderState.acquire(21); // key up
        ps.setKind(keyCode);
		return true;
	}
	
	/**
	 * Handles single-pointer touch events.
	 * @param event - MotionEvent see android doc about it
	 * @return always true
	 */
    @Override
    public
    boolean onTouchEvent(MotionEvent event) {
        // OpenGL ES has the Y axis inverted with respect to the android touch screen.

        int action = event.getAction();
        float mx = event.getX();
        // Y flipped so 0 is the bottom, matching GL coordinates.
        float my = renderer.getHeight() - event.getY();
        PooledRenderState ps;
        
        // Compares the raw action, so multi-pointer actions carrying an index in the upper bits
        // match none of these branches.
        if (action == MotionEvent.ACTION_DOWN) {
            synchronized (PooledRenderState.class) {
                ps = PooledRenderState.acquire(1); // touch down
                ps.setPosition(mx, my);
            }
            downX = lastX = mx;
            downY = lastY = my;
            downTime = ps.getStartTime();
        }
        else if (action == MotionEvent.ACTION_UP) {
            synchronized (PooledRenderState.class) {
                ps = PooledRenderState.acquire(2); // touch up
                ps.setPosition(mx, my);
            }
            // see if we should fire a press event
            if (ps.getStartTime() - downTime < PRESS_TIME_DELTA) {
                float dsx = mx - downX;
                float dsy = my - downY;
                dsx = dsx*dsx + dsy*dsy;

                if (dsx < PRESS_DIST_SQ) {
                    synchronized (PooledRenderState.class) {
                        ps = PooledRenderState.acquire(4); // press
                        ps.setPosition(mx, my);
                    }

                    // see if we fire a tap event
                    if (ps.getStartTime() - lastTapTime < TAP_TIME_DELTA) {
                        float dtx = lastTapX - mx;
                        float dty = lastTapY - my;
                        dtx = dtx*dtx + dty*dty;

                        if (dtx < TAP_DIST_SQ) {
                            synchronized (PooledRenderState.class) {
                                ps = PooledRenderState.acquire(5); // tap
                                ps.setPosition(mx, my);
                            }
                        }
                    }
                    // Holds the time of the latest press or tap, so taps chain by comparing each
                    // press with the previous one.
                    lastTapTime = ps.getStartTime();
                }
                lastTapX = mx;
                lastTapY = my;
            }
        }
        else if (action == MotionEvent.ACTION_MOVE) {
            synchronized (PooledRenderState.class) {
                ps = PooledRenderState.acquire(3); // touch move
                ps.setPosition(mx, my);
                // Stores previous minus current, so moving right gives a negative x delta.
                ps.setParams2(lastX - mx, lastY - my);
            }
            lastX = mx;
            lastY = my;
        }

        return true;
    }
    
    @Override
	public
	void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
    }
}
