package com.torletro.spark.upnp;

/**
 * What a control point reports of a device that arrives, updates or departs.
 */
public class UPnPDeviceUpdateObject {
	private String mUuid;
	private String mFriendlyName;
	private String mTarget;
	private String mControlUrl;

	public UPnPDeviceUpdateObject(String uuid, String friendlyName, String target, String controlUrl) {
		mUuid = uuid;
		mFriendlyName = friendlyName;
		mTarget = target;
		mControlUrl = controlUrl;
	}

	public String getUuid() {
		return mUuid;
	}

	public String getFriendlyName() {
		return mFriendlyName;
	}

	public String getTarget() {
		return mTarget;
	}

	/** the control URL of the searched service, or null */
	public String getControlUrl() {
		return mControlUrl;
	}
}
