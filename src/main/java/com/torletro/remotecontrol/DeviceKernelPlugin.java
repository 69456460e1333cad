package com.torletro.remotecontrol;

import android.content.Context;

import com.torletro.spark.access.AccessManager;
import com.torletro.spark.directory.CLDLException;
import com.torletro.spark.directory.CLDirectoryLibrary;
import com.torletro.spark.directory.mediastore.CLDLMediaStoreHandler;
import com.torletro.spark.http.directory.PermissionCheckingProxy;
import com.torletro.spark.mediashare.kernel.DeviceKernel;
import com.torletro.spark.mediashare.kernel.MediaShareKernelExceptions;
import com.torletro.spark.upnp.IUPnPDeviceCallback;
import com.torletro.spark.upnp.UPnPExceptions;
import com.torletro.spark.utilities.Logger;

/**
 * Wraps a DeviceKernel that shares the media store library over UPnP, and exposes its access
 * control settings. It registers itself with the kernel as the device callback.
 */
class DeviceKernelPlugin implements IUPnPDeviceCallback {
	
	
	static private final String TAG = DeviceKernelPlugin.class.getSimpleName();
	
	// DeviceKernel object
	private DeviceKernel mKernel = null; 
	// AccessManager object
	private AccessManager mAccessManager = new AccessManager(true, ""); 
	// Media store browse handler object
	private CLDLMediaStoreHandler mMediaStoreBrowseHandler = null; 
	private MainActivity mHostActivity = null;

	// lock
	private Object mUpnpServiceLock = new Object(); 
	/**
	 * Device Plugin's Constructor.
	 * 
	 * @param context
	 *            A Context of Application class.
	 * @param activity
	 *            A Main Activity.
	 * @param proxy
	 *            A PermissionCheckingProxy.
	 * @exception CLDLException
	 *                Thrown when the directory library fails.
	 */
	public DeviceKernelPlugin(Context context, MainActivity activity, PermissionCheckingProxy proxy)
			throws CLDLException {
		CLDirectoryLibrary cldl = CLDirectoryLibrary.getGlobalCLDirectoryLibrary();
		mMediaStoreBrowseHandler = new CLDLMediaStoreHandler(context, // context
				CLDirectoryLibrary.MEDIA_STORE_PREFIX,
				CLDirectoryLibrary.MEDIA_STORE_NAME,
				true,
				true,
				true);

		// The media store handler is added to the global library before that library is handed to
		// the kernel.
		cldl.addSubHandler(mMediaStoreBrowseHandler);
		// Passing this makes notifyDisconnect below the kernel's device callback.
		mKernel = new DeviceKernel(context, cldl, mAccessManager, this,
				proxy);

		mHostActivity = activity;
	}

	/**
	 * Start UPnPService.
	 * 
	 * @param deviceUUID
	 *            A UUID of Device
	 * @param friendlyName
	 *            A NAME of Device
	 */
	public void startUpnpService(String deviceUUID,String friendlyName) {
		// Any exception from starting is only logged, so a caller can learn whether the start
		// worked only through isStarted.
		try {
			synchronized (mUpnpServiceLock) {
			   mKernel.startUpnpService(deviceUUID,friendlyName);
			}
		} catch (Exception exp) {
			Logger.error(TAG, exp);
		}
	}
	
	public void setToken(String token, String IPPort){
		mKernel.setToken(token, IPPort);
	}
	
	/**
	 * Stop UPnPService.
	 * 
	 */
	public void stopUpnpService() {
		// Only these two exceptions are caught, and only their stack traces are printed. Any other
		// unchecked exception reaches the caller.
		try {
			synchronized (mUpnpServiceLock) {
				mKernel.stopUpnpService();
			}
		} catch (UPnPExceptions.UPnPSocketErrorException e) {
			e.printStackTrace();
		} catch (MediaShareKernelExceptions.HttpServerStopFailedException e) {
			e.printStackTrace();
		}
	}

	public boolean isStarted() {
		synchronized (mUpnpServiceLock) {
			return mKernel.isStarted();
		}
	}

	/**
	 * Get device's current IP address.
	 * 
	 * @return the current IP address
	 */
	public String getPrimaryAddress() {
		return mKernel.getPrimaryAddress();
	}

	/**
	 * Notify plugin the current API version under requested;
	 * 
	 * @param bAPI20
	 *            is set to true when current API version is 2.0
	 */
	public void setAPIVersion20(boolean bAPI20) {
		mMediaStoreBrowseHandler.setAPIVersion20(bAPI20);
	}

	/**
	 * Image library is shared if 'shared' is true.
	 * 
	 * @param shared
	 */
	public void shareImageLibrary(boolean shared) {
		// The handler is switched only when its state differs, so repeating the same value does
		// nothing.
		if (shared) {
			if (!mMediaStoreBrowseHandler.isImageHandlerLoaded()) {
				mMediaStoreBrowseHandler.enableImageHandler();
			}
		} else {
			if (mMediaStoreBrowseHandler.isImageHandlerLoaded()) {
				mMediaStoreBrowseHandler.disableImageHandler();
			}
		}
	}

	/**
	 * Return status of sharing image.
	 * 
	 * @return true if image library is shared.
	 */
	public boolean isImageLibraryShared() {
		return mMediaStoreBrowseHandler.isImageHandlerLoaded();
	}

	/**
	 * Video library is shared if 'shared' is true.
	 * 
	 * @param shared
	 */
	public void shareVideoLibrary(boolean shared) {
		// Same rule as for images: the handler is toggled only on a real change.
		if (shared) {
			if (!mMediaStoreBrowseHandler.isVideoHandlerLoaded()) {
				mMediaStoreBrowseHandler.enableVideoHandler();
			}
		} else {
			if (mMediaStoreBrowseHandler.isVideoHandlerLoaded()) {
				mMediaStoreBrowseHandler.disableVideoHandler();
			}
		}
	}

	/**
	 * Return status of sharing video.
	 * 
	 * @return true if video library is shared.
	 */
	public boolean isVideoLibraryShared() {
		return mMediaStoreBrowseHandler.isVideoHandlerLoaded();
	}

	/**
	 * Set AlwaysAllow to false and this means enable Access Control.
	 * 
	 */
	public void enableAccessControl() {
		mAccessManager.setAlwaysAllow(false);
	}

	/**
	 * Set the password of loginAccessKey to mAccessManager.
	 * 
	 * @param loginAccessKey
	 *            The key of Password.
	 */
	public void setAccessControlKey(String loginAccessKey) {
		mAccessManager.setPassword(loginAccessKey);
	}

	/**
	 * Set AlwaysAllow to true and this means disable Access Control.
	 * 
	 */
	public void disableAccessControl() {
		mAccessManager.setAlwaysAllow(true);
	}

	/**
	 * To get the status of AccessControl
	 * 
	 * @return boolean value either enabled or disabled. Enabled when
	 *         AlwaysAllow is false.
	 * @see com.torletro.spark.access.AccessManager
	 */
	public boolean getAccessControlStatus() {
		// Access control counts as enabled exactly when always-allow is false.
		boolean status = !mAccessManager.isAlwaysAllow();
		Logger.debug(TAG,
				"access control: " + (status ? "eabled" : "disabled"));
		return status;
	}

	/**
	 * To get the current AccessControlKey.
	 * 
	 * @return the AccessControlKey.
	 */
	public String getAccessControlKey() {
		return mAccessManager.getPassword();
	}

	/**
	 * Get Location
	 * 
	 * @return location of the device description
	 */
	public String getLocation(){
		return mKernel.getLocation();
	}
	
	/**
	 * A disconnect is only logged and changes no state here.
	 */
	@Override
	public void notifyDisconnect() {
		Logger.debug(TAG, "notifyDisconnect");
	}
}
