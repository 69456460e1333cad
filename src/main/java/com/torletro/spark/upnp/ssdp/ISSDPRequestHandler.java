/*
 * Handles one parsed SSDP request with the sender's address and port.
 */
package com.torletro.spark.upnp.ssdp;

public interface ISSDPRequestHandler {
	public void handleRequest(SSDPRequest request, String remoteAddr, int remotePort);
}
