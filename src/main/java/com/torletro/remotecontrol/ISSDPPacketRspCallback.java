package com.torletro.remotecontrol;

/**
 * One callback per SSDP notification type, each given the device uuid.
 */
public interface ISSDPPacketRspCallback {
	/**
	 * When receive NT:alive status
	 */
	void alive(final String uuid);

	/**
	 * When receive NT:update status
	 */
	void update(final String uuid);


	/**
	 * When receive NT:depart status
	 */
	void depart(final String uuid);

}
