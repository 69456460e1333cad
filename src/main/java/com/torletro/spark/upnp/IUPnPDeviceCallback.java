package com.torletro.spark.upnp;

public interface IUPnPDeviceCallback {
	/** the control point asked this device to disconnect (invoke_disconnect) */
	public void notifyDisconnect();
}
