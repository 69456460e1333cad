/*
 * Hears of SSDP devices that appear or refresh, with location, max-age and server, and of those
 * that depart.
 */
package com.torletro.spark.upnp.ssdp;

public interface ISSDPDeviceUpdateCallback {
	public void alive(String uuid, String type, String location, int maxAge, String server);

	public void update(String uuid, String type, String location, int maxAge, String server);

	public void depart(String uuid, String type);
}
