/*
 * Switches the camera torch on and off through the legacy Camera API. Both the helper and the open
 * Camera are held in static fields, so the torch state outlives any one helper instance. Building
 * a helper runs initialize on the activity's UI thread: it adds a 1x1 SurfaceView to the activity
 * as a preview target and checks whether a freshly opened camera already reports torch mode.
 * toggleFlashlight either releases the held camera, or opens one, sets torch mode and starts a
 * preview on the holder. The surface callbacks reattach the preview display when the surface is
 * created and stop the preview when it is destroyed.
 */
package com.lanrodex.terrain;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.utils.Analytics;
import com.torvorio.R;

import java.io.IOException;

public class FlashlightHelper implements SurfaceHolder.Callback {
	/* Global Variables */
    public static final String TAG = FlashlightHelper.class
			.getSimpleName();
	
	/**
	 * Records whether sCamera holds a camera in torch mode; it is static, so every helper instance
	 * shares it.
	 */
	private static boolean sOn = false;
	private static FlashlightHelper sHelper;
	
	private static Camera sCamera;
    private SurfaceHolder mHolder;
    private SurfaceView mSurfaceView;
    private static Context sContext;
    private final Activity mActivity;
    
    /**
     * Singleton instance method. The helper of a destroyed activity is replaced, so the next
     * activity gets its own preview surface.
     */
    public static FlashlightHelper getInstance(Context context, Activity activity) {
    	if (sHelper == null || sHelper.mActivity.isDestroyed()) {
    		sHelper = new FlashlightHelper(context, activity);
    	}
    	
    	return sHelper;
    }
    
    private FlashlightHelper(final Context context, final Activity activity) {
    	mActivity = activity;
    	// runOnUiThread posts the work when called from another thread, so mHolder and
    	// mSurfaceView can still be null right after getInstance returns.
    	activity.runOnUiThread(new Runnable() {
    		public void run() {
    	    	Log.d(TAG, "FlashlightHelper() -- running on UI thread");
    	    	initialize(context, activity);
    		}
    	});
    }
    
    private void initialize(Context context, Activity activity) {
        Camera camera = null;
        boolean on = false;
        
        try {
            sContext = context;
            
            mSurfaceView = (SurfaceView) LayoutInflater.from(sContext).inflate(R.layout.flashlight_surfaceview,
                    null);
            mHolder = mSurfaceView.getHolder();
            
            mHolder.addCallback(this);
            // The camera needs a real surface attached to the window for its preview, and a 1x1
            // size keeps that surface practically invisible.
            ViewGroup.LayoutParams layoutParamsControl = new ViewGroup.LayoutParams(1, 1);
            activity.addContentView(mSurfaceView, layoutParamsControl);
            
            // Starting from the stored state means a failure before the flash mode is known leaves
            // sOn unchanged.
            on = sOn;
            // Camera.open throws if the camera is already held, for example by sCamera in this
            // process; the catch below then keeps the earlier state.
            camera = Camera.open();
            Camera.Parameters param = camera.getParameters();
            
            // getFlashMode can return null on devices without a flash, and the
            // NullPointerException that follows is handled by the catch.
            if (param.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                on = true;
                sCamera = camera;
            } else {
                on = false;
                camera.stopPreview();
                camera.release();
            }
        } catch (Exception e) {
            Crashlytics.log("Problem controlling flashlight " + e);
            Crashlytics.logException(e);
            Log.w(TAG, "Problem controlling flashlight", e);
            // A camera that was opened but not kept as the torch is released so the next
            // Camera.open can succeed.
            if (camera != null && !on) {
                camera.stopPreview();
                camera.release();
            }
        }
        sOn = on;
    }

    /**
     * Turns the camera flash on/off.
     */
    public void toggleFlashlight() {
		// The toggle direction depends on whether sCamera is held, not on sOn.
		if (sCamera != null) {
			sCamera.stopPreview();
			sCamera.release();
			sCamera = null;
			sOn = false;
			Log.i(TAG, "toggleFlash() -- Stopped flashlight");
		} else {
			try {
				sCamera = Camera.open();
				Camera.Parameters param = sCamera.getParameters();			
				param.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				sCamera.setParameters(param);
				sCamera.setPreviewDisplay(mHolder);
	            sCamera.startPreview();
	        	sOn = true;
	        	Log.i(TAG, "toggleFlash() -- Started flashlight");
	        } catch (Exception e) {
	            Toast.makeText(sContext, R.string.flash_not_supported, Toast.LENGTH_SHORT).show();
	            Log.e(TAG, "toggleFlash() -- Cannot start flashlight", e);
	            Analytics.trackError(sContext, "toggleFlash() -- toolbox_flash", "Flash did not work, got exception", e);
	            // A camera that was opened but could not be set up is released, so a later attempt
	            // can open it again.
	            if (sCamera != null) {
	                sCamera.release();
	                sCamera = null;
	            }
	        }
		}
	}
    
    public boolean isFlashlightOn() {
    	return sOn;
    }

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.SurfaceHolder.Callback#surfaceChanged(android.view.SurfaceHolder,
	 * int, int, int)
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.view.SurfaceHolder.Callback#surfaceCreated(android.view.SurfaceHolder)
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated() -- START");
		mHolder = holder;
        try {
			// When the flash is off sCamera is null, and the NullPointerException is caught as the
			// expected case.
			sCamera.setPreviewDisplay(mHolder);
		} catch (IOException e) {
			Log.e(TAG, "surfaceCreated() -- io exception with flashlight", e);
		} catch (NullPointerException e) {
			Log.d(TAG, "surfaceCreated() -- flash off");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.SurfaceHolder
	 * )
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "surfaceDestroyed() -- START");
        // Only the preview is stopped: the camera stays open and sOn is left as it was.
        if (sCamera != null) {
        	sCamera.stopPreview();
        }
    	mHolder = null;
	}
}
