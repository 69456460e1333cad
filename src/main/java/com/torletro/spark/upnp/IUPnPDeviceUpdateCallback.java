/*
 * Receives device reports as devices arrive, change and leave.
 */
package com.torletro.spark.upnp;

public interface IUPnPDeviceUpdateCallback {
	public void arrive(UPnPDeviceUpdateObject duo);

	public void update(UPnPDeviceUpdateObject duo);

	public void depart(UPnPDeviceUpdateObject duo);
}
