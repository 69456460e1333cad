/*
 * Wraps Android platform calls for the MainActivity host: permission checks, a persisted device
 * ID, Wi-Fi state, screen sizes, dp/pixel conversion, store and browser links, the version name,
 * and a preference-backed rate-app countdown. Every method reads through mHost, so the constructor
 * must receive a live activity before any call. A fixed ten-thread pool is created in the
 * constructor and shut down in finalize.
 */
package com.torletro.remotecontrol;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class MainUtilCore
{
	private static final String TAG = MainUtilCore.class.getSimpleName();
	private MainActivity mHost = null;
	/**
	 * Both timeouts are 30 seconds, given in milliseconds.
	 */
	final int TIMEOUT_HTTPCONNECTION = 30*1000;
	final int TIMEOUT_SOCKET 		 = 30*1000;
	/**
	 * Ten worker threads, created once per instance and stopped with shutdownNow in finalize.
	 */
	public ExecutorService m_threadpool;
	private static final String SHARED_FOLDER_NAME = "/torletro"; 

    public static final int THRESHOLD_SHOW_RATE_APP = 5;

    public MainUtilCore(MainActivity host)
	{
        mHost = host;
        m_threadpool = Executors.newFixedThreadPool(10);
    }
    
    public boolean hasPermissionReadPhoneState()
    {
    	return checkPermission(Manifest.permission.READ_PHONE_STATE);
    }
    	
    public boolean hasPermissionWriteExternalStorage()
    {
    	return checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
    
    /**
     * checkCallingOrSelfPermission grants if either the app itself or an IPC caller holds the
     * permission, so the result can differ from a self-only check.
     */
    public boolean checkPermission(String permissionString)
    {
    	int result = mHost.checkCallingOrSelfPermission(permissionString);
    	
    	
    	if(PackageManager.PERMISSION_GRANTED == result)
    	{
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }
    
	/**
	 * The ID is made once and stored under "DeviceUUID", so later calls return the same
	 * "urn:uuid:" plus random UUID string until the preference is cleared.
	 */
	public String getDeviceID()
	{
		String uuid = mHost.getPreferenceMgr().getPreferencesString("DeviceUUID",null);
		
		if (uuid == null)
		{
			uuid = "urn:uuid:" + UUID.randomUUID();
		    mHost.getPreferenceMgr().setPreferencesString("DeviceUUID",uuid);
		}
	    
	    return uuid;
	}
	
	public String querySystemLanguage()
	{
		return mHost.mLanguageSet.checkLanguage();
	}

    /**
     * Any state other than fully enabled, including enabling, counts as off here; it also shows
     * msg as a long toast before returning false.
     */
    public boolean queryWifiStatus(String msg)
    {
        boolean rtn=true;
	    WifiManager wifiManager = (WifiManager)mHost.getSystemService(Context.WIFI_SERVICE);
	    if(wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
	    	Toast toast=Toast.makeText(mHost.getBaseContext(),msg, Toast.LENGTH_LONG);
	    	toast.show();
	    	rtn=false;
	    }
	    return rtn;
    }
    
    /**
     * Unlike queryWifiStatus, a radio still turning on counts as enabled.
     */
    public boolean queryWifiEnabled()
	{
	    WifiManager wifiManager = (WifiManager)mHost.getSystemService(Context.WIFI_SERVICE);
	    int state = wifiManager.getWifiState();
	    Log.v(TAG, "HufPalCore.queryWifiEnabled: " + state);
	    return (state==WifiManager.WIFI_STATE_ENABLED 
	    		|| state==WifiManager.WIFI_STATE_ENABLING);
	}

    public void openWifiSetting()
    {
    	Intent settingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
    	mHost.startActivity(settingsIntent);
    }

	/**
	 * finalize runs only when the collector reclaims this object; shutdownNow interrupts tasks
	 * still running in the pool.
	 */
	@Override
	protected void finalize() throws Throwable 
	{
		if(m_threadpool!=null)
		m_threadpool.shutdownNow();
		super.finalize();
    }

	/**
	 * These metrics come from the default display's getMetrics, while getScreenWidthPixels reads
	 * the Resources metrics instead.
	 */
	public int getResolutionWidth()
	{
		DisplayMetrics dm = new DisplayMetrics();
		mHost.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	public int getResolutionHeight()
	{
		DisplayMetrics dm = new DisplayMetrics();
		mHost.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}
	
	public String getDeviceModelName()
	{
		return android.os.Build.MODEL;
	}
	
	public void browseURL(String url)
    {
    	Log.v(TAG,"browseURL: " + url);
		Uri uri = Uri.parse(url);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		try
		{
			mHost.startActivity(it);
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getLocalizedMessage());
		}
    }
    
    public int getWidth()
    {
    	Display display = mHost.getWindowManager().getDefaultDisplay();  
        Point size = new Point();  
        display.getSize(size);  
        return size.x;
    }
    
    public int getHeight()
    {
    	Display display = mHost.getWindowManager().getDefaultDisplay();  
        Point size = new Point();  
        display.getSize(size);  
    	return size.y;
    }
    
	public float getScreenWidthPixels()
	{
		Resources resources = mHost.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return metrics.widthPixels;
	}
	
	public float getScreenHeightPixels()
	{
		Resources resources = mHost.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return metrics.heightPixels;
	}

	public boolean isFreeVersion()
	{
		return false;
	}

	/**
	 * Allowed while the stored count is 0 or more, starting from the default of 5. Since
	 * isFreeVersion returns false, this returns false and updateShowRateAPPCount changes nothing.
	 */
	public boolean isEnableShowRateAPP()
	{
		boolean bRet = false;
		
		if(isFreeVersion())
		{
			int iCount = mHost.getPreferenceMgr().getPreferencesInt("rateAppShowedCount"
					   , THRESHOLD_SHOW_RATE_APP);
			if(iCount >= 0)
				bRet = true;
		}
		
		return bRet;
	}

	/**
	 * Decrements the count only while it is 0 or more, so it stops at -1. From 5, six calls reach
	 * -1 and turn the prompt off.
	 */
	public void updateShowRateAPPCount()
	{
		if(isFreeVersion())
		{
			int iCount = mHost.getPreferenceMgr().getPreferencesInt("rateAppShowedCount"
					   , THRESHOLD_SHOW_RATE_APP);
			if(iCount >= 0)
			{
				mHost.getPreferenceMgr().setPreferencesInt("rateAppShowedCount", iCount - 1);
			}
		}
	}
	
	/**
	 * The market: URI needs a store app to handle it; if none is installed,
	 * ActivityNotFoundException switches to the web page for the same package.
	 */
	public void rateThisAPP()
	{

		final String appPackageName = mHost.getPackageName(); // getPackageName() from Context or Activity object
		try {
			mHost.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		} catch (android.content.ActivityNotFoundException anfe) {
            mHost.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
		}
		
    }

	public void openAppStorePage(String appPackageName)
	{
		try {
			mHost.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		} catch (android.content.ActivityNotFoundException anfe) {
			mHost.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
		}
	}

	/**
	 * Opens the developer listing rather than one app, with the same store-then-web fallback.
	 */
	public void openCLStorePage()
	{
		String clname = "TorleTro.com";
		try {
			mHost.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://developer?id=" + clname)));
		} catch (android.content.ActivityNotFoundException anfe) {
			mHost.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/developer?id=" + clname)));
		}
	}

	// convert dp to pixel
	public float convertDpToPixel(float dp)
	{
		Resources resources = mHost.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// densityDpi / DENSITY_DEFAULT (160) is the pixels-per-dp factor. At 480 dpi, 10 dp gives 30 px.
		return dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
	}

	// convert pixel to dp
	public float convertPixelToDp(float px)
	{
		Resources resources = mHost.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Divides by the same densityDpi/160 factor that convertDpToPixel multiplies by; at 480
		// dpi, 30 px gives 10 dp.
		return px / (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
	}

	/**
	 * Returns "" when the package lookup throws, and whatever versionName holds otherwise.
	 */
	public String getVersionName()
	{
		String version = "";

		try
		{
			PackageInfo pInfo = mHost.getPackageManager().getPackageInfo(mHost.getPackageName(), 0);
			version = pInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
    	return version;
	}
}
