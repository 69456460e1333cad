/*
 * A service's SCPD, event-subscription and control URLs.
 */
package com.torletro.spark.upnp;

public interface IHttpServiceHandler {
	public String getScpdUrl();

	public String getEventSubUrl();

	public String getControlUrl();
}
