/*
 * Hosts the game's drawing surface and passes Android surface, lifecycle and input events to the
 * native GameLib. All EGL state lives in static fields shared across instances: initGL picks a
 * config and creates a main context plus a second context that shares its objects, createGLSurface
 * binds a window surface on the holder, and swapBuffers and the set*GLContext helpers present or
 * switch contexts on that surface. The surfaceCreated, initialized and focus flags decide whether
 * a surface callback calls GameLib.init, resumes, pauses or only changes the resolution. Touch,
 * key, joystick and rotation-vector sensor input is converted and forwarded to GameLib.
 */
package com.android.Game11Bits;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

class GLMainView extends SurfaceView implements SensorEventListener, SurfaceHolder.Callback
{
	/**
	 * Static so the static EGL methods can reach it; each constructor call replaces it, so
	 * createGLSurface binds to the holder of the most recently built view.
	 */
	private static SurfaceHolder holder;

	static EGL10 mEgl;
	static EGLDisplay mEglDisplay;
	static EGLConfig mEglConfig;
	static EGLContext mEglContext;
	/**
	 * Created sharing objects with mEglContext, so textures and buffers made while it is current
	 * through setResourceCreationGLContext can also be used from the main context.
	 */
	static EGLContext mEglResourceCreationContext;
	static EGLSurface mEglSurface;
	
	/**
	 * EGL10 has no constant for this key or for the ES 2 renderable bit, so both are declared
	 * here; configAttribs is passed to eglCreateContext to ask for an OpenGL ES 2 context.
	 */
	private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	private static int EGL_OPENGL_ES2_BIT = 4;
	private static int[] configAttribs =
	{
	    EGL_CONTEXT_CLIENT_VERSION, 2,
	    EGL10.EGL_NONE
	};
	/**
	 * Filter for eglChooseConfig: at least 8 bits per color channel, 16 depth bits, 8 stencil
	 * bits, ES 2 renderable, opaque and on the main layer; EGL treats these sizes as minimums, so
	 * the scan in initGL still checks exact sizes.
	 */
	private static int[] configAttribs2 =
	{
	    	EGL10.EGL_RED_SIZE, 8,
	    	EGL10.EGL_GREEN_SIZE, 8,
	    	EGL10.EGL_BLUE_SIZE, 8,
	    	EGL10.EGL_DEPTH_SIZE, 16,
		EGL10.EGL_STENCIL_SIZE, 8,
	    	EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
	    	EGL10.EGL_TRANSPARENT_TYPE, EGL10.EGL_NONE,
	    	EGL10.EGL_LEVEL, 0,
	    	EGL10.EGL_NONE
	};
	
	/**
	 * Size and orientation recorded at init or at the last accepted resize; surfaceChanged
	 * compares new sizes against them, and being static they outlive a rebuilt view.
	 */
	private static int resX = 0, resY = 0;
	private static boolean landscapeMode = false;
	/**
	 * True from the first surfaceChanged until surfaceDestroyed; it gates GameLib calls that need
	 * a live surface.
	 */
	private static boolean surfaceCreated;
	/**
	 * Set once GameLib.init has been called and never cleared in this class, so later surfaces
	 * resume rather than init again.
	 */
	private static boolean initialized;
	/**
	 * True while the game should be running; onResume sets it and onPause and surfaceDestroyed
	 * clear it, so a new surface resumes the game only if the view was not paused in between.
	 */
	private static boolean focus;
	
	private String apkFilePath;
	private final String storageFilePath;

	private final Sensor mRotationSensor;
	private final SensorManager mSensorManager;
	private boolean enabledDeviceMotionInput;
	/**
	 * Reused output buffer for getQuaternionFromVector, which writes the components in w, x, y, z
	 * order.
	 */
	private static float[] rotationQuat = new float[4];
	

	/**
	 * Registers the view as its own holder callback, so the first surfaceChanged triggers
	 * GameLib.init; the rotation sensor is looked up but only registered after
	 * EnableDeviceMotionInput(true).
	 */
	public GLMainView(Context context, String apkFile)
	{
		super(context);
		
		holder = getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
		holder.setFormat(PixelFormat.TRANSLUCENT);
		
		apkFilePath = apkFile;
		File storageDir = context.getFilesDir();
		// Concatenating with an empty string turns the File into its path text through toString.
		storageFilePath = storageDir + "";
		Log.w("GLMainView", String.format("External storage state: %s", Environment.getExternalStorageState()));
		Environment.getExternalStorageDirectory();
		
		Log.w("GLMainView","initialized=false");
			
		mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		mRotationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		enabledDeviceMotionInput = false;
	}
	
	
	/**
	 * Must run before createGLSurface, swapBuffers or any set*GLContext call, since they all use
	 * the fields set here.
	 */
	public static void initGL()
	{
	    mEgl = (EGL10) EGLContext.getEGL();


	    mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
	    Log.w("initGL", "mEgl.eglInitialize");
	    int[] version = new int[2];
	    mEgl.eglInitialize(mEglDisplay, version);
	    int configsCount[] = new int[1];
	    EGLConfig[] configs;
	    Log.w("initGL", "mEgl.eglChooseConfig");
	    // First pass with a null array only reports how many configs match, so the second pass can
	    // size the array exactly.
	    mEgl.eglChooseConfig(mEglDisplay, configAttribs2, null, 0, configsCount);
	    Log.w("initGL", String.format("Config count: %d", configsCount[0]));
	    configs = new EGLConfig[configsCount[0]];
	    mEgl.eglChooseConfig(mEglDisplay, configAttribs2, configs, configsCount[0], configsCount);
	    int[] tmpArray = new int[1];
	    // Both stay 0 when nothing matches, so config 0 is the fallback. Example: if config 0 is
	    // RGBA 8888 and config 1 is RGB 888 with no alpha, both without multisampling, the loop
	    // ends with bestConfig24 = 1 and bestConfig32 = 0.
	    int bestConfig24 = 0, bestConfig32 = 0;
	    for(int i = 0; i < configsCount[0]; i++)
	    {
		mEgl.eglGetConfigAttrib(mEglDisplay, configs[i], EGL10.EGL_RED_SIZE, tmpArray);
		int r = tmpArray[0];
		mEgl.eglGetConfigAttrib(mEglDisplay, configs[i], EGL10.EGL_GREEN_SIZE, tmpArray);
		int g = tmpArray[0];
		mEgl.eglGetConfigAttrib(mEglDisplay, configs[i], EGL10.EGL_BLUE_SIZE, tmpArray);
		int b = tmpArray[0];
		mEgl.eglGetConfigAttrib(mEglDisplay, configs[i], EGL10.EGL_ALPHA_SIZE, tmpArray);
		int a = tmpArray[0];
		mEgl.eglGetConfigAttrib(mEglDisplay, configs[i], EGL10.EGL_BUFFER_SIZE, tmpArray);
		int bitsPerPixel = tmpArray[0];
		mEgl.eglGetConfigAttrib(mEglDisplay, configs[i], EGL10.EGL_STENCIL_SIZE, tmpArray);
		int stencilSize = tmpArray[0];
		mEgl.eglGetConfigAttrib(mEglDisplay, configs[i], EGL10.EGL_DEPTH_SIZE, tmpArray);
		int depthSize = tmpArray[0];
		mEgl.eglGetConfigAttrib(mEglDisplay, configs[i], EGL10.EGL_SAMPLES, tmpArray);
		int samples = tmpArray[0];
		Log.w("initGL", String.format("Config %02d - bpp: %d (%d,%d,%d,%d), depth: %d, stencil: %d, samples: %d", i, bitsPerPixel, r, g, b, a, depthSize, stencilSize, samples));
		if(samples < 2)
		{
			if((r+g+b == 24) && (a == 0) && (bestConfig24 == 0))
				bestConfig24 = i;
			if((r+g+b+a == 32) && (bestConfig32 == 0))
				bestConfig32 = i;
		}
	    }
	    Log.w("initGL", String.format("Best config 24: %d, 32: %d", bestConfig24, bestConfig32));
	    
	    // The 24-bit config is tried first; if its context cannot be made current on the window,
	    // the context is unbound, destroyed and rebuilt with the 32-bit config.
	    mEglConfig = configs[bestConfig24];
	    mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, configAttribs);
	    if(mEglContext != null)
	    {
		    if(!createGLSurface())
		    {
			    Log.w("initGL", "24 bit context doesn't seem to work. Trying 32 bit...");
			    // The failed context is unbound before it is destroyed so it is no longer current
			    // on this thread.
			    mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			    mEgl.eglDestroyContext(mEglDisplay, mEglContext);
			    mEglContext = null;
			    mEglConfig = configs[bestConfig32];
			    mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, configAttribs);
			    if(createGLSurface())
				    Log.w("initGL", "Success!!!");
			    else
				    Log.w("initGL", "Failure!!!");
		    }
	    }
	    Log.w("initGL", "Creating egl resource creation context");
	    // Passing mEglContext as the share context lets both contexts see the same objects; it
	    // uses whichever config was finally kept in mEglConfig.
	    mEglResourceCreationContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, mEglContext, configAttribs);
	    if(mEglResourceCreationContext == EGL10.EGL_NO_CONTEXT)
		    Log.w("initGL", "Failed to create resource creation context");
	}
	
	/**
	 * Destroys the shared context before the main one, then terminates the display; nulling each
	 * field makes a repeated call do nothing. The window surface is released separately by
	 * destroyGLSurface.
	 */
	public static void closeGL()
	{
	    if(mEglResourceCreationContext != null)
	    {
		    mEgl.eglDestroyContext(mEglDisplay, mEglResourceCreationContext);
		    mEglResourceCreationContext = null;
	    }
		
	    if(mEglContext != null)
	    {
		    mEgl.eglDestroyContext(mEglDisplay, mEglContext);
		    mEglContext = null;
	    }
		
	    if(mEglDisplay != null)
	    {
		    mEgl.eglTerminate(mEglDisplay);
		    mEglDisplay = null;
	    }
	}

	/**
	 * Reuses an existing surface and binds the main context to it; on failure it destroys the
	 * surface so the next call builds a new one, and returns false.
	 */
	public static Boolean createGLSurface()
	{
	    Boolean ret;
	    Log.w("initGL", "createGLSurface");
		
	    ret = true;
	    if(mEglSurface == null)
	    {
		    mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, holder, null);
	    }

	    if(!mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext))
	    {
		    ret = false;
		    destroyGLSurface();
	    }
	    return ret;
	}
	
	/**
	 * The surface is unbound before it is destroyed because it may still be current; the null
	 * check makes repeated calls harmless.
	 */
	public static void destroyGLSurface()
	{
	    Log.w("initGL", "destroyGLSurface");
	    if(mEglSurface != null)
	    {
		    mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		    mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
		    mEglSurface = null;
	    }
	}	

	public SurfaceHolder getSurfaceHolder()
	{
		return holder;
	}


	/**
	 * GameLib is paused only after init, and focus is cleared so a later surfaceChanged does not
	 * resume it. The sensor is unregistered but enabledDeviceMotionInput stays set, so onResume
	 * registers it again.
	 */
	public void onPause()
	{		
		Log.w("test", String.format("!!!!!!!!!!!!!!!!!!!!!! onPause, initialized: %d", initialized ? 1 : 0));
		if(initialized)
		{
			Log.w("test", "GameLib.pause(false)");
			GameLib.pause(false);
			focus = false;
		}
		
		if(enabledDeviceMotionInput)
			mSensorManager.unregisterListener(this);
	}

	
	/**
	 * focus is set even without a surface, so the surfaceChanged that later brings the surface
	 * resumes the game; GameLib.resume runs here only if the surface already exists.
	 */
	public void onResume()
	{
		GameLib.enableJoystick(GLHelper.IsJoystickPresent());

		focus = true;
		if(surfaceCreated)
		{
			Log.w("test", "GameLib.resume()");
			GameLib.resume();
			
			Locale.getDefault().getLanguage();
			GameLib.setLanguage("en");
		}

		Log.w("test", "!!!!!!!!!!!!!!!!!!!!!! onResume");

		if(enabledDeviceMotionInput)
		{
			mSensorManager.registerListener(this, mRotationSensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}
	
	/**
	 * Returns false before a surface exists, telling the activity the game did not handle the key.
	 */
	public boolean onBackPressed()
	{
		Log.w("test", "!!!!!!!!!!!!!!!!!!!!!! onBackPressed");
		if(surfaceCreated) 
			return GameLib.onBackPressed();
		else 
			return false;
	}
	
	/**
	 * Returns 0 inside the flat dead zone or when the device has no such axis, else rescales the
	 * part beyond the dead zone. Example with min -1, max 1, flat 0.1: v = 0.55 gives (0.55 - 0.1)
	 * / 0.9 = 0.5, and v = -0.55 gives 0.45 / -0.9 = -0.5.
	 */
	public float getAxisValue(MotionEvent event, int axis) 
	{
		final InputDevice.MotionRange range =
				event.getDevice().getMotionRange(axis, event.getSource());
		if (range != null) 
		{
			final float v = event.getAxisValue(axis);
			// ignore axis values that are within the 'flat' region of the
			// joystick axis center.
			// a joystick at rest does not always report an absolute value of
			// (0,0). Use the 'flat' value from the InputDevice.MotionRange to
			// determine the value representing the center or 'flat' region.
			if (Math.abs(v) < range.getFlat())
				return 0;
			
			if (v < 0.0f)
				return (Math.abs(v) - range.getFlat()) / (range.getMin() + range.getFlat());
			else
				return (v - range.getFlat()) / (range.getMax() - range.getFlat());
		} 
		else
		return 0;	
	}

	/**
	 * Only the current axis values are read; batched historical samples in the event are not
	 * forwarded.
	 */
	public void onJoystickEvent(MotionEvent event) {
		// Check that the event came from a joystick since a generic motion event
		// could be almost anything. API level 18 adds the useful
		// event.isFromSource() helper function.
		if((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) !=0)  
		{
			float x0 = getAxisValue(event, MotionEvent.AXIS_X);
			float y0 = getAxisValue(event, MotionEvent.AXIS_Y);

			float x1 = getAxisValue(event, MotionEvent.AXIS_HAT_X);
			float y1 = getAxisValue(event, MotionEvent.AXIS_HAT_Y);
		
			float l2 = getAxisValue(event, MotionEvent.AXIS_LTRIGGER);
			float r2 = getAxisValue(event, MotionEvent.AXIS_RTRIGGER);
		
			float z = getAxisValue(event, MotionEvent.AXIS_Z);
			float rz = getAxisValue(event, MotionEvent.AXIS_RZ);
			
			// use whichever of stick and hat is deflected further
			if(Math.abs(x0) <= Math.abs(x1))
				x0 = x1;
			// With <=, a tie goes to the hat, so a centred stick and centred hat both give the
			// hat's 0.
			if(Math.abs(y0) <= Math.abs(y1))
				y0 = y1;

			GameLib.joystickEvent(x0, y0, z, rz, l2, r2);
		}
	}
	
	/**
	 * Only the first press of a key (repeat count 0) and its release reach GameLib; auto-repeats
	 * and ACTION_MULTIPLE return false, so the activity passes them to default dispatch.
	 */
	public boolean onKeyEvent(KeyEvent event)
	{
		int keyCode = event.getKeyCode();
	        switch (event.getAction())
	        {
	        	case KeyEvent.ACTION_DOWN:
	    			if (event.getRepeatCount() == 0)
	                {
	    				return GameLib.keyEvent(keyCode, true);
	                }
	                break;
	            case KeyEvent.ACTION_UP:
	                return GameLib.keyEvent(keyCode, false);
	            	case KeyEvent.ACTION_MULTIPLE:
	            default:
	                break;
	        }
       return false;
	}
	
    /**
     * Pointer ids, not indices, are sent so the native side can follow each finger across events
     * while indices shift. Always returns true so the view keeps receiving the rest of the
     * gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
    	int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK)
        {
        	case MotionEvent.ACTION_DOWN:
        		GameLib.touchDown(event.getPointerId(0),event.getX(0), event.getY(0));
        		break;

        	case MotionEvent.ACTION_POINTER_DOWN:
        	{
        		// The pointer index sits in the action's upper bits; for example an action of
        		// 0x0105 is ACTION_POINTER_DOWN for pointer index 1.
        		int index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        		int pointerID = event.getPointerId(index);
        		GameLib.touchDown(pointerID, event.getX(index), event.getY(index));
            	break;
        	}

        	case MotionEvent.ACTION_UP:
            	GameLib.touchUp(event.getPointerId(0), event.getX(0), event.getY(0));
            	break;

            case MotionEvent.ACTION_POINTER_UP:
            {
            	int index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            	int pointerID = event.getPointerId(index);
            	GameLib.touchUp(pointerID, event.getX(index), event.getY(index));
            	break;
            }

            // A move event carries every active pointer, so each one is sent.
            case MotionEvent.ACTION_MOVE:
            	int numPointers = event.getPointerCount();
            	for(int i = 0; i < numPointers; i++)
            		GameLib.touchMove(event.getPointerId(i), event.getX(i), event.getY(i));
            	break;
        }
        return true;
    }

	/**
	 * Acts only when the state changes, so repeated calls with the same value never register the
	 * listener twice.
	 */
	public void EnableDeviceMotionInput(boolean enable)
	{
		if(enable != enabledDeviceMotionInput)
		{		
			if(enable)
				mSensorManager.registerListener(this, mRotationSensor, SensorManager.SENSOR_DELAY_GAME);
			else
				mSensorManager.unregisterListener(this);

			enabledDeviceMotionInput = enable;
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) 
	{
		SensorManager.getQuaternionFromVector(rotationQuat, event.values);
		// Reorders from the sensor's w, x, y, z layout to x, y, z, w for GameLib.
		GameLib.injectDeviceRotation(rotationQuat[1], rotationQuat[2], rotationQuat[3], rotationQuat[0]);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) 
	{
	}	
	

	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
		Log.w("test", "!!!!!!!!!!!!!!!!!!!!!! surfaceCreated");
	}
	
	
	/**
	 * Three paths: the first surface ever starts GameLib; a new surface after init may resize and
	 * then resumes only if focus is set; a change on a live surface may only resize. A resize is
	 * accepted only if orientation did not flip: after init at 1920x1080, 2400x1080 calls
	 * changeScreenResolution but 1080x1920 is ignored.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
		Log.w("test", String.format("!!!!!!!!!!!!!!!!!!!!!! surfaceChanged: %dx%d, initialized: %d, focus: %d", width, height, initialized ? 1 : 0, focus ? 1 : 0));
		
		if(!surfaceCreated)
		{			
			surfaceCreated = true;

			if(!initialized)
			{
				resX = width; resY = height;
				landscapeMode = (resX > resY);
				Log.w("test", "GameLib.init()");
				// Set before GameLib.init, so a failure inside init never leads to a second init.
				initialized = true;
				Log.w("GLMainView","initialized=true");
				GameLib.init(apkFilePath, storageFilePath, "", width, height, Build.VERSION.SDK_INT);
					
				Locale.getDefault().getLanguage();
				GameLib.setLanguage("en");
			}
			else
			{
				// Dealing with situation when screen orientation was changed while app was in background.
				boolean isLandscape = (width > height);
				// Same resize rule as the live-surface path below.
				if(((resX != width) || (resY != height)) && (landscapeMode == isLandscape))
				{
					Log.w("GLMainView","Readjusting screen size");
					resX = width;
					resY = height;
					GameLib.changeScreenResolution(width, height);
				}
				Log.w("test", "GameLib.resume()");
	    	    if(focus)
	    	    {
		    	    GameLib.resume();
		    	    Locale.getDefault().getLanguage();
		    	    GameLib.setLanguage("en");
	    	    }
			}
		}
		else
		{
			// handle on screen orientation changed
			boolean isLandscape = (width > height);
			if(((resX != width) || (resY != height)) && (landscapeMode == isLandscape))
			{
				Log.w("GLMainView","Readjusting screen size");
				resX = width;
				resY = height;
				GameLib.changeScreenResolution(width, height);
			}
		}
	}

	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		Log.w("test", "!!!!!!!!!!!!!!!!!!!!!! surfaceDestroyed");

		// GameLib.pause(true) runs only if the game is running, so there is no second pause after
		// onPause already cleared focus.
		if(surfaceCreated)
		{
			if(focus)
			{
				focus = false;
				GameLib.pause(true);
			}

	        surfaceCreated = false;
		}
	}

	
	/**
	 * Needs the surface made by createGLSurface; presents the frame drawn on the current context.
	 */
	public static void swapBuffers()
	{
		mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);
	}
	
	/**
	 * Errors are only logged with the EGL error code, so callers keep going with whatever context
	 * was current before.
	 */
	public static void setGLContext()
	{
		if (!mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext))
			Log.w("GLMainView", String.format("setGLContext error:%d", mEgl.eglGetError()));
	}
	
	/**
	 * Binds the shared context to the same window surface, so it can take the thread in place of
	 * the main context.
	 */
	public static void setResourceCreationGLContext()
	{
		if (!mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglResourceCreationContext))
			Log.w("GLMainView", String.format("setResourceCreationGLContext error:%d", mEgl.eglGetError()));
	}
	
	/**
	 * Unbinds every context and surface from the calling thread, so another thread can then make
	 * one of them current.
	 */
	public static void setNullGLContext()
	{
		if (!mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT))
			Log.w("GLMainView", String.format("setNullGLContext error:%d", mEgl.eglGetError()));
	}
}
