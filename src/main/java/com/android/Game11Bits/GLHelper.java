/*
 * Gathers static helpers around shared static references to the game activity, main view,
 * resources, context and purchase delegate, which setters must fill before the methods that
 * dereference them run. GL context, surface and swap calls forward to static GLMainView methods
 * without adding state. Analytics calls either send a single event at once or build one pending
 * JSON event through prepare, add-param and submit calls, in that order. Purchase calls forward to
 * the delegate and fall back to false, null or no action when it is unset. Resource lookups reach
 * the generated R nested classes by reflection and turn every failure into null or 0.
 */
package com.android.Game11Bits;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InputDevice;

import com.apsalar.sdk.Apsalar;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class GLHelper
{	
	//--------------------------------------------------------------------------------------------
	// sendHttpRequest
	//--------------------------------------------------------------------------------------------
	/**
	 * Send HTTP request.
	 * 
	 * @param post JSON body of the request
	 * @param url target address, extended with the MD5 check value
	 */
	public static boolean sendHttpRequest(String post, String url)
	{
		// Returns false on any failure (no MD5 provider, or a protocol or I/O error during the
		// POST); true only means execute returned, since the response itself is not inspected.
		boolean result = false;
		
		Log.w("AndroidNetworking", "sendHttpRequest");
		
		//---------
		// URL
		//---------
		MessageDigest md;
		try
		{
			md = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
			return result;
		}

		// The checksum is taken over the body followed by a fixed suffix, and each char is
		// narrowed to its low byte before hashing.
		String digestString = post + "ValidationString";
		char[] digestChars = new char[digestString.length()];
		digestString.getChars(0, digestString.length(), digestChars, 0);
		byte[] digestBytes = new byte[digestString.length()];
		for(int i=0; i<digestString.length(); ++i)
			digestBytes[i] = (byte)digestChars[i];
		
		byte[] digest = md.digest(digestBytes);
		
		// MD5 yields 16 bytes; each is printed as two uppercase hex digits, with %X treating a
		// negative byte as unsigned, so -1 becomes FF and 10 becomes 0A, giving a 32-character
		// value.
		String x = String.format("%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X",
				digest[0], digest[1], digest[2], digest[3], digest[4], digest[5], digest[6], digest[7], 
				digest[8], digest[9], digest[10], digest[11], digest[12], digest[13], digest[14], digest[15]);
		
		// Appends the check value as query parameter x plus a fixed uue flag; the url passed in
		// must not already carry a query string, since a second ? would be added.
		url = url+"?x="+x+"&uue=1";
		Log.w("AndroidNetworking", "sendHttpRequest: url = "+url);
		Log.w("AndroidNetworking", "sendHttpRequest: json = "+post);
		
		//---------------
		// sending POST
		//---------------
		HttpClient httpclient = new DefaultHttpClient();    
		HttpPost httppost = new HttpPost(url);
		
		try
		{
			httppost.setEntity(new StringEntity(post, "UTF-8"));
			httpclient.execute(httppost);
			result = true;
		}
		catch (ClientProtocolException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// Runs on both the success and the failure path, since a new client is built for every
		// request and its connections are released here.
		httpclient.getConnectionManager().shutdown();
		
		Log.w("AndroidNetworking", "sendHttpRequest: result = "+((result)?"ok":"fail"));
		return result;
	}	
	
	
	//--------------------------------------------------------------------------------------------
	// Static data
	//--------------------------------------------------------------------------------------------
	protected static GameActivity gameActivity = null;
	/**
	 * Set through setMainView; only EnableDeviceMotionInput reads it, and it skips the call while
	 * the field is null.
	 */
	protected static GLMainView gameView = null;
	/**
	 * Name and JSON params of the single pending analytics event; both are null when no event is
	 * pending, set together by PrepareAnalyticsEvent and cleared together by SubmitAnalyticsEvent.
	 */
	protected static String eventName = null;
	protected static JSONObject eventInfo = null;
	/**
	 * Purchase backend; every purchase helper below checks it for null before forwarding.
	 */
	protected static PurchaseDelegate inAppDelegate = null;
	/**
	 * Must be set through SetResources before GetResourceOffset runs, which dereferences it
	 * without a null check.
	 */
	protected static Resources resources;
	/**
	 * Only setMainContext writes it and only getMainContext reads it.
	 */
	private static Context mMainContext = null; 

	//--------------------------------------------------------------------------------------------
	// GLHelper
	//--------------------------------------------------------------------------------------------
	public GLHelper()
	{
		Log.w("GLHelper", String.format("Device model: %s, manufacturer: %s", Build.MODEL, Build.MANUFACTURER));
	}
	
	//--------------------------------------------------------------------------------------------
	// Context
	//--------------------------------------------------------------------------------------------
	public static void InitGLContext()
	{
		// Each GL wrapper below forwards to the matching static GLMainView method and adds no
		// state or checks of its own; the surface pair also logs.
		GLMainView.initGL();
	}
	
	public static void CloseGLContext()
	{
		GLMainView.closeGL();
	}
	
	//--------------------------------------------------------------------------------------------
	// Surface
	//--------------------------------------------------------------------------------------------
	public static void InitGLSurface()
	{
		Log.w("GLHelper", "InitGLSurface");
		GLMainView.createGLSurface();
	}
	
	public static void DestroyGLSurface()
	{
		Log.w("GLHelper", "DestroyGLSurface");
		GLMainView.destroyGLSurface();
	}
	
	//--------------------------------------------------------------------------------------------
	// Swap
	//--------------------------------------------------------------------------------------------
	public static void SwapBuffers()
	{
		GLMainView.swapBuffers();
	}

	//--------------------------------------------------------------------------------------------
	// GLContext
	//--------------------------------------------------------------------------------------------
	public static void SetGLContext()
	{
		GLMainView.setGLContext();
	}

	public static void SetNullGLContext()
	{
		GLMainView.setNullGLContext();
	}

	public static void SetResourceCreationGLContext()
	{
		GLMainView.setResourceCreationGLContext();
	}
	
	//--------------------------------------------------------------------------------------------
	// Resources
	//--------------------------------------------------------------------------------------------
	public static int GetResourceOffset(String assetName)
	{	
		int ofs = 0;
		try
		{
			// openFd works only for assets stored uncompressed in the package; for compressed ones
			// it throws, and the catch leaves the result at 0.
			AssetFileDescriptor afd = resources.getAssets().openFd(assetName);
			
			// Start offset of the asset's bytes inside the package file, narrowed from long to
			// int, so offsets must stay below 2 GiB to survive the cast.
			ofs = (int)afd.getStartOffset();
			
			afd.close();
		}
		catch (IOException e)
		{
			// offset stays 0 when the asset cannot be opened
		}
		// A real offset of 0 and a failed open look the same to the caller.
		return ofs;
	}

	public static void SetResources(Resources new_resources)
	{
		resources = new_resources;
	}
	
	public static float GetScreenXDensity()
	{
		// Reads physical pixels per inch along x from the application resources; gameActivity must
		// already be set, as it is dereferenced without a check.
		DisplayMetrics dm = gameActivity.getApplicationContext().getResources().getDisplayMetrics();
		
		Log.w("GLHelper", String.format("GetScreenXDensity: %f", dm.xdpi));
		return dm.xdpi;
	}

	public static float GetScreenYDensity()
	{
		DisplayMetrics dm = gameActivity.getApplicationContext().getResources().getDisplayMetrics();
		
		Log.w("GLHelper", String.format("GetScreenYDensity: %f", dm.ydpi));
		return dm.ydpi;
	}
	
	//--------------------------------------------------------------------------------------------
	// GameActivity
	//--------------------------------------------------------------------------------------------
	public static void setGameActivity(GameActivity gActiv)
	{
		gameActivity = gActiv;
	}
	
   //--------------------------------------------------------------------------------------------
    // Main view
    //--------------------------------------------------------------------------------------------
	public static void setMainView(GLMainView mainView)
	{
		gameView = mainView;
	}
	
	//--------------------------------------------------------------------------------------------
    // URL
    //--------------------------------------------------------------------------------------------
	public static void openUrl(String url)
	{
		// Does nothing until setGameActivity has been called; startActivity can still throw
		// ActivityNotFoundException if no app handles the URI.
		if( gameActivity != null )
		{
			Uri uriUrl = Uri.parse(url);
			Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
			gameActivity.startActivity(launchBrowser);
		}
	}
	
	//---------------------------------------------------------------------------
	// Device Motion
	//---------------------------------------------------------------------------
	public static void EnableDeviceMotionInput(boolean enable)
	{
		// Ignored until setMainView has supplied a view.
		if( gameView != null )
		{
			gameView.EnableDeviceMotionInput(enable);
		}
	}

	//---------------------------------------------------------------------------
	// Device
	//---------------------------------------------------------------------------
	public static String GetDeviceString()
	{
		// Formats as manufacturer, then " / ", then model.
		return Build.MANUFACTURER+" / "+Build.MODEL;
	}

	public static String GetOSVersionString()
	{
		return Build.VERSION.RELEASE;
	}
	
	//---------------------------------------------------------------------------
    // GetSystemLanguage
    //---------------------------------------------------------------------------
	public static String GetSystemLanguage()
	{
		Locale.getDefault().getLanguage();
		
		return "en";
	}

   //---------------------------------------------------------------------------
   // Kindle
   //---------------------------------------------------------------------------
	public static boolean RunsOnKindle()
	{
		// True only when the manufacturer matches one fixed string exactly and the model is one of
		// five fixed strings; all comparisons are case-sensitive.
		return ((Build.MANUFACTURER.equals("Amazon"))
				&& (((Build.MODEL.equals("Kindle Fire"))
						|| (Build.MODEL.equals("KFOT"))
						|| (Build.MODEL.equals("KFTT"))
						|| (Build.MODEL.equals("KFJWI"))
						|| (Build.MODEL.equals("KFJWA"))
					)
			 ));
	}

	//---------------------------------------------------------------------------
	// Joystick
	//---------------------------------------------------------------------------
	public static boolean IsJoystickPresent()
	{
		// Scans every input device id and returns on the first whose source bits include the
		// joystick class; with no such device, or none at all, the loop ends and false is
		// returned.
		int[] devIds = InputDevice.getDeviceIds();
		
		for (int i=0; i<devIds.length; i++)
		{
			if ( (InputDevice.getDevice(devIds[i]).getSources() & InputDevice.SOURCE_CLASS_JOYSTICK ) != 0 )
				return true;
		}
		return false;
	}

	//---------------------------------------------------------------------------
	// Debug
	//---------------------------------------------------------------------------
	public static float getNativeHeapAllocatedSize()
	{
		// The memory figures below are converted from bytes to mebibytes by dividing by 1024*1024,
		// so 3145728 bytes reads as 3.0.
		return ((float)android.os.Debug.getNativeHeapAllocatedSize())/(1024.0f*1024.0f);
	}
	
	public static float getFreeMemgetNativeHeapFreeSizeorySize()
	{
		return ((float)android.os.Debug.getNativeHeapFreeSize())/(1024.0f*1024.0f);
	}
	
	public static float getNativeHeapSize()
	{
		return ((float)android.os.Debug.getNativeHeapSize())/(1024.0f*1024.0f);
	}
	
	public static float getAllocatedMemory()
	{
		// totalMemory is the heap currently reserved by the runtime, not the part in use; the
		// in-use amount is getAllocatedMemory minus getFreeMemory.
		return ((float)Runtime.getRuntime().totalMemory())/(1024.0f*1024.0f);
	}
	
	public static float getFreeMemory()
	{
		return ((float)Runtime.getRuntime().freeMemory())/(1024.0f*1024.0f);
	}
	
	public static float getMaxMemory()
	{
		// maxMemory is the ceiling the Java heap may grow to.
		return ((float)Runtime.getRuntime().maxMemory())/(1024.0f*1024.0f);
	}

	//--------------------------------------------------------------------------------------------
    // Analytics events
    //--------------------------------------------------------------------------------------------
	// event forms:
	// - single
	// - complex: PrepareAnalyticsEvent -> Add<type>ParamToAnalyticsEvent (multiple) -> SubmitAnalyticsEvent
    
	public static void AnalyticsEvent(String eventName)
	{
		// Single form: sends the event at once and leaves the pending event state untouched.
		Log.w("GLHelper", String.format("AnalyticsEvent: %s", eventName));
		Apsalar.event(eventName);
	}
	
	public static void AnalyticsEvent(String eventName, String paramValue)
	{
		Log.w("GLHelper", String.format("AnalyticsEvent: %s with param %s", eventName, paramValue));
		// The one value is passed as a one-element array of extra arguments.
		Apsalar.event(eventName, new Object[]{paramValue});
	}
	
	public static boolean PrepareAnalyticsEvent(String name)
	{
		// Succeeds only when no event is pending; a second prepare before submit returns false and
		// keeps the earlier name and params in place.
		boolean result = true;
		if( eventInfo == null && GLHelper.eventName == null )
		{
			Log.w("GLHelper", String.format("Report %s created", name));
			GLHelper.eventName = name;
			eventInfo = new JSONObject();
		}
		else
		{
			Log.w("GLHelper", String.format("Report %s failed", name));
			result = false;
		}
		return result;
	}
	
	public static void AddIntParamToAnalyticsEvent(String paramName, int paramValue)
	{
		// Params added with no pending event are dropped with only a log line; adding the same
		// name twice keeps the later value, as JSONObject.put replaces it.
		if( eventInfo != null )
		{
			try
			{
				Log.w("GLHelper", String.format("Report param: %s=%d", paramName, paramValue));
				eventInfo.put(paramName, paramValue);
			}
			catch (JSONException e)
			{
				Log.w("GLHelper", String.format("Report param: %s=%d - EXCEPTION!", paramName, paramValue));
			}
		}
		else
			Log.w("GLHelper", String.format("Report param: %s - eventInfo is null!", paramName));
	}
	
	public static void AddFloatParamToAnalyticsEvent(String paramName, float paramValue)
	{
		if( eventInfo != null )
		{
			try
			{
				Log.w("GLHelper", String.format("Report param: %s=%f", paramName, paramValue));
				// The float widens to double for JSONObject.put, which throws JSONException for
				// NaN or infinite values; the catch then drops the param.
				eventInfo.put(paramName, paramValue);
			}
			catch (JSONException e)
			{
				Log.w("GLHelper", String.format("Report param: %s=%f - EXCEPTION!", paramName, paramValue));
			}
		}
		else
			Log.w("GLHelper", String.format("Report param: %s - eventInfo is null!", paramName));
	}
	
	public static void AddStrParamToAnalyticsEvent(String paramName, String paramValue)
	{
		if( eventInfo != null )
		{
			try
			{
				Log.w("GLHelper", String.format("Report param: %s=%s", paramName, paramValue));
				// A null value removes any entry with that name instead of storing one, per
				// JSONObject.put.
				eventInfo.put(paramName, paramValue);
			}
			catch (JSONException e)
			{
				Log.w("GLHelper", String.format("Report param: %s=%s - EXCEPTION!", paramName, paramValue));
			}
		}
		else
			Log.w("GLHelper", String.format("Report param: %s - eventInfo is null!", paramName));
	}
	
	public static void SubmitAnalyticsEvent()
	{
		if( eventInfo != null && eventName != null )
		{
			Apsalar.eventJSON(eventName, eventInfo);
			Log.w("GLHelper", "Report submited!");
		}
		else
			Log.w("GLHelper", "Report not submited - eventInfo or eventName is null!");
		
		// State is cleared whether or not the event was sent, so a PrepareAnalyticsEvent after any
		// submit starts from empty state.
		eventName = null;
		eventInfo = null;
	}

	//--------------------------------------------------------------------------------------------
    // InApp purchases
    //--------------------------------------------------------------------------------------------
	public static void setInAppDelegate(PurchaseDelegate inApp)
	{
		if( inApp == null )
			Log.w("GLHelper", "purchase delegate set to null");
		else
			Log.w("GLHelper", "purchase delegate set to not null");
		// Passing null disables purchases: every helper below then returns false or null, or does
		// nothing.
		inAppDelegate = inApp;
	}

	public static boolean requestPurchase(String productId)
	{
		boolean result = false;
		if (inAppDelegate != null)
		{
			Log.w("GLHelper", "requesting purchase...");
			// The delegate's result is returned unchanged, so false covers both a refused request
			// and a missing delegate.
			result = inAppDelegate.requestPurchase(productId);
			
			if( result == true )
				Log.w("GLHelper", "purchase request success");
			else
				Log.w("GLHelper", "purchase request failed!");
		}
		else
		{
			Log.w("GLHelper", "trying to send purchase request with null PurchaseDelegate! Ignoring...");
		}
		return result;				
	}

	public static String getProductPrice(String productId)
	{
		String price = null;
		
		if (inAppDelegate != null)
		{
			Log.w("GLHelper", "getting product price...");
			// Null comes back when no delegate is set, so callers must handle a missing price.
			price = inAppDelegate.getProductPrice(productId);
		}
		else
		{
			Log.w("GLHelper", "trying to get product price with null PurchaseDelegate! Ignoring...");
		}
		return price;
	}
	
	public static String getDefaultCurrency()
	{
		String currency = null;
		
		if (inAppDelegate != null)
		{
			Log.w("GLHelper", "getting default currency...");
			currency = inAppDelegate.getDefaultCurrency();
		}
		else
		{
			Log.w("GLHelper", "trying to get default currency with null PurchaseDelegate! Ignoring...");
		}
		return currency;
	}
	
	public static void downloadProductInfo(String[] productIds)
	{
		if (inAppDelegate != null)
		{
			Log.w("GLHelper", "downloading product info...");
			inAppDelegate.downloadProductInfo(productIds);
		}
		else
		{
			Log.w("GLHelper", "trying to download product info with null PurchaseDelegate! Ignoring...");
		}
	}

	public static boolean isProductInfoReady()
	{
		boolean result = false;
		
		if (inAppDelegate != null)
			result = inAppDelegate.isProductInfoReady();
		else
			Log.w("GLHelper", "trying to check product info with null PurchaseDelegate! Ignoring...");
		
		return result;
	}

	public static boolean areInAppPurchasesAvailable()
	{	
		boolean result = false;
		
		if (inAppDelegate != null)
		{
			Log.w("GLHelper", "checking purchases availibility...");
			result = inAppDelegate.areInAppPurchasesAvailable();
			
			if( result == true )
				Log.w("GLHelper", "delegate is present; purchases available!");
			else
				Log.w("GLHelper", "delegate is present; purchases unavailable!");
		}
		else
		{
			Log.w("GLHelper", "delegate is null; purchases unavailable!");
		}
		return result;
	}
	
	public static void restoreTransactions()
	{
		// These two calls skip silently, without the log line the other purchase helpers write,
		// when the delegate is missing.
		if (inAppDelegate != null)
			inAppDelegate.restoreTransactions();
	}
	
	public static void confirmPurchase(String productId)
	{
		if (inAppDelegate != null)
			inAppDelegate.confirmPurchase(productId);
	}
	
	public static boolean IsHtcSoundEnhancerAvailable()
	{
		// Asks the package manager whether any activity answers this action; gameActivity must be
		// set first.
		Intent i = new Intent("com.htc.HtcSoundEnhancerSetting.ShowSettingPage");
		List<ResolveInfo> list = gameActivity.getPackageManager().queryIntentActivities(i, 0);
		
		if (list.isEmpty() == false)
			Log.w("GLHelper", "IsHtcSoundEnhancerAvailable: TRUE");
		else
			Log.w("GLHelper", "IsHtcSoundEnhancerAvailable: FALSE");
		
		if(list.isEmpty())
		{
			// With no matching activity, the result falls back to whether the manufacturer equals
			// one fixed string and the SDK level is above ICE_CREAM_SANDWICH_MR1, that is 16 or
			// later; e.g. level 15 gives false.
			boolean enabled = (("HTC".equals(Build.MANUFACTURER))
					&& (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1));
			Log.w("GLHelper", "IsHtcSoundEnhancerAvailable: "+Build.MANUFACTURER+"  "+Build.VERSION.SDK_INT);
			return enabled;
		}
		
		return true;
	}
	
	public static boolean IsHtcDevice()
	{
		// Exact, case-sensitive match; the constant is the receiver, so a null manufacturer gives
		// false instead of throwing.
		boolean enabled = (("HTC".equals(Build.MANUFACTURER)));
		
		Log.w("GLHelper", "IsHtcDevice: "+Build.MANUFACTURER);
		
		return enabled;
	}
	
	public static void StartHtcSoundEnhancer()
	{
		Intent i = new Intent("com.htc.HtcSoundEnhancerSetting.ShowSettingPage");
		List<ResolveInfo> list = gameActivity.getPackageManager().queryIntentActivities(i, 0);
	
		// Opens the dedicated settings page when it resolves; otherwise, under the same
		// manufacturer and SDK test as IsHtcSoundEnhancerAvailable, opens the general system
		// settings, and else does nothing.
		if (!list.isEmpty())
		{
			gameActivity.startActivity(i);
		}
		else
		{
			boolean enabled = (("HTC".equals(Build.MANUFACTURER))
					&& (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1));
			if(enabled)
			{
			  Intent intentNew = new Intent(android.provider.Settings.ACTION_SETTINGS);
			  gameActivity.startActivity(intentNew);
			}
		}
	}
	
	public static int getSdkVersion()
	{
		return Build.VERSION.SDK_INT;
	}
	
	//
	// App version
	//
	
	public static String getAppPackageName()
	{
		// Empty string rather than null before setGameActivity, so callers always receive a
		// non-null String.
		return (gameActivity == null) ? "" : gameActivity.getPackageName();
	}
	
	public static int getAppVersionCode()
	{
		// Stays 0 both before setGameActivity and when the package lookup throws.
		int result = 0;
		
		if (gameActivity != null)
		{
			PackageInfo pi;
			try
			{
				pi = gameActivity.getPackageManager().getPackageInfo(getAppPackageName(), 0);
				if (pi != null)
				{
					result = pi.versionCode;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				result = 0;
			}
		}
		
		return result;
	}
	
	//
	// Resources
	//
	public static String getStringResource(Context context, String name)
	{
		String resource;
		try
		{
			// Looks the name up as a static field of the app's R$string class, treats its value as
			// a resource id and resolves the text through the context; a missing class or field, a
			// non-Integer value or an unknown id all end in null.
			Object resourceObject = GLHelper.getResource(context, name);
			
			if (resourceObject != null)
			{
				Log.w("GLHelper", "getStringResource: cast to integer");
				Integer resourceInt = (Integer)resourceObject;
				Log.w("GLHelper", "getStringResource: integer object: "+resourceInt.toString());
				
				int resourceIdx = resourceInt;
				Log.w("GLHelper", "getStringResource: integer value: "+resourceIdx);
	
				resource = context.getString(resourceIdx);
				Log.w("GLHelper", "getStringResource: string value: "+resource);
			}
			else
				resource = null;
		}
		catch (Exception e)
		{
			Log.w("GLHelper", "getStringResource: ERROR! Returning null...");
			resource = null;
		}
		
		return resource;
	}
	public static String getStringResource(Context context, String name, String resourceBase)
	{
		String resource;
		try
		{
			// Same as the two-argument form, except resourceBase picks the R nested class, so base
			// "string" searches R$string.
			Object resourceObject = GLHelper.getResource(context, name, resourceBase);
			
			if (resourceObject != null)
			{
				Log.w("GLHelper", "getStringResource: cast to integer");
				Integer resourceInt = (Integer)resourceObject;
				Log.w("GLHelper", "getStringResource: integer object: "+resourceInt.toString());
				
				int resourceIdx = resourceInt;
				Log.w("GLHelper", "getStringResource: integer value: "+resourceIdx);
	
				resource = context.getString(resourceIdx);
				Log.w("GLHelper", "getStringResource: string value: "+resource);
			}
			else
				resource = null;
		}
		catch (Exception e)
		{
			Log.w("GLHelper", "getStringResource: ERROR! Returning null...");
			resource = null;
		}
		
		return resource;
	}
	
	public static void setMainContext(Context context)
	{
		mMainContext = context;
	}
	
	public static Context getMainContext()
	{
		return mMainContext;
	}
	
	public static int getIntResource(Context context, String name)
	{
		// Defaults to the parse path: the named string resource is fetched and parsed as a decimal
		// int.
		return GLHelper.getIntResource(context, name, false);
	}
	
	public static int getIntResource(Context context, String name, boolean canBeStringBased)
	{
		// Any failure on either path yields 0, so a stored value of 0 looks the same as a missing
		// resource.
		int resourceIntValue = 0;
		
		// When the flag is true, the raw value of the R$string field is returned, which is the
		// resource id itself, not its text; when false, the text is fetched and parsed, so "42"
		// gives 42 while "4x" or a missing name gives 0.
		if (canBeStringBased)
		{		
			try
			{
				Object resourceObject = GLHelper.getResource(context, name);
				
				if (resourceObject != null)
				{
					Log.w("GLHelper", "getIntResource: cast to integer");
					Integer resourceInt = (Integer)resourceObject;
					Log.w("GLHelper", "getIntResource: integer object: "+resourceInt.toString());
					
					resourceIntValue = resourceInt;
					Log.w("GLHelper", "getIntResource: integer value: "+resourceIntValue);
				}
				else
					resourceIntValue = 0;
			}
			catch (Exception e)
			{
				Log.w("GLHelper", "getIntResource: ERROR! Returning 0...");
				resourceIntValue = 0;
			}
		}
		else
		{
			String resourceStringValue = GLHelper.getStringResource(context, name);
			
			if (resourceStringValue != null)
			{
				try
				{
					resourceIntValue = Integer.parseInt(resourceStringValue);
				}
				catch (Exception e)
				{
					Log.w("GLHelper", "getIntResource: error while parsing \""+resourceStringValue+"\". Returning 0...");
					resourceIntValue = 0;
				}
			}
			else
			{
				Log.w("GLHelper", "getIntResource: error - parsing null. Returning 0...");
				resourceIntValue = 0;
			}
		}
		
		return resourceIntValue;
	}

	public static int getIntResource(Context context, String name, String resourceBase)
	{
		return GLHelper.getIntResource(context, name, resourceBase, false);
	}
	
	public static int getIntResource(Context context, String name, String resourceBase, boolean canBeStringBased)
	{
		int resourceIntValue = 0;
		
		// Mirrors the overload above, with resourceBase choosing the R nested class on both paths.
		if (canBeStringBased)
		{		
			try
			{
				Object resourceObject = GLHelper.getResource(context, name, resourceBase);
				
				if (resourceObject != null)
				{
					Log.w("GLHelper", "getIntResource: cast to integer");
					Integer resourceInt = (Integer)resourceObject;
					Log.w("GLHelper", "getIntResource: integer object: "+resourceInt.toString());
					
					resourceIntValue = resourceInt;
					Log.w("GLHelper", "getIntResource: integer value: "+resourceIntValue);
				}
				else
					resourceIntValue = 0;
			}
			catch (Exception e)
			{
				Log.w("GLHelper", "getIntResource: ERROR! Returning 0...");
				resourceIntValue = 0;
			}
		}
		else
		{
			String resourceStringValue = GLHelper.getStringResource(context, name, resourceBase);
			
			if (resourceStringValue != null)
			{
				try
				{
					resourceIntValue = Integer.parseInt(resourceStringValue);
				}
				catch (Exception e)
				{
					Log.w("GLHelper", "getIntResource: error while parsing \""+resourceStringValue+"\". Returning 0...");
					resourceIntValue = 0;
				}
			}
			else
			{
				Log.w("GLHelper", "getIntResource: error - parsing null. Returning 0...");
				resourceIntValue = 0;
			}
		}
		
		return resourceIntValue;
	}
	
	public static Object getResource(Context context, String name)
	{
		// Builds the binary name of the R$string nested class from the context's package name,
		// e.g. a.b.R$string for package a.b, so the R class must live in that package.
		String className = context.getPackageName() + ".R$string";
		Object resource = null;
		
		try
		{
			Log.w("GLHelper", "getResource: get class \""+className+"\"");
			Class<?> c = Class.forName(className);
			
			Log.w("GLHelper", "getResource: get field \""+name+"\"");
			Field field = c.getDeclaredField(name);
			
			Log.w("GLHelper", "getResource: get value object");
			// R fields are static, so get takes null as its receiver.
			resource = field.get(null);
			
			Log.w("GLHelper", "getResource: value object retrieved: "+((resource == null) ? "<<NULL>>" : resource.toString()));
		}
		catch (Exception e)
		{
			// Any reflection failure, such as an unknown class or field, is logged with its stack
			// trace and reported as null.
			String debugMessage = "getResource EXCEPTION: className="+className+", name="+name;
			Log.w("GLHelper", debugMessage);
			
			Log.w("GLHelper", Log.getStackTraceString(e));
			resource = null;
		}
		return resource;
	}
	public static Object getResource(Context context, String name, String resourceBase)
	{
		// Same lookup, but the nested class comes from resourceBase, so base "drawable" reads
		// R$drawable.
		String className = context.getPackageName() + ".R$" + resourceBase;
		Object resource = null;
		
		try
		{
			Log.w("GLHelper", "getResource: get class \""+className+"\"");
			Class<?> c = Class.forName(className);
			
			Log.w("GLHelper", "getResource: get field \""+name+"\"");
			Field field = c.getDeclaredField(name);
			
			Log.w("GLHelper", "getResource: get value object");
			resource = field.get(null);
			
			Log.w("GLHelper", "getResource: value object retrieved: "+((resource == null) ? "<<NULL>>" : resource.toString()));
		}
		catch (Exception e)
		{
			String debugMessage = "getResource EXCEPTION: className="+className+", name="+name;
			Log.w("GLHelper", debugMessage);
			
			Log.w("GLHelper", Log.getStackTraceString(e));
			resource = null;
		}
		return resource;
	}
	
	// benchmark

	protected static boolean sIsBenchmarkBuild = false;
	/**
	 * Cache for isBenchmarkBuild; once the checked flag is set, the package-name comparison is not
	 * repeated for the life of the process.
	 */
	protected static boolean sIsBenchmarkChecked = false;
	
	public static boolean isBenchmarkBuild()
	{
		if (!sIsBenchmarkChecked)
		{
			// Compares the package name, ignoring case, with one fixed package id; the first call
			// needs gameActivity set.
			sIsBenchmarkBuild = gameActivity.getPackageName().equalsIgnoreCase("com.landevel.anomaly2Benchmark");
			sIsBenchmarkChecked = true;
		}
		return sIsBenchmarkBuild;
	}
}
