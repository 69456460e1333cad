/*
 * Kinds of failure that the SSDP code can report.
 */
package com.torletro.spark.upnp.ssdp;

public enum SSDPErrorCode {
	UNKNOWN,
	BAD_REQUEST,
	INVALID_ARGUEMENT,
	NO_AVAILABLE_ADDRESS
}
