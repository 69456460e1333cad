package com.torletro.spark.utilities;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The IPv4 addresses of this host: those of the interfaces that are up, loopback last, so that a
 * host with only loopback still has an address to serve on.
 */
public class HostInterface {
	private static List<String> getAddresses() {
		List<String> addrs = new ArrayList<String>();
		List<String> loopback = new ArrayList<String>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp()) {
					continue;
				}
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					if (addr instanceof Inet4Address) {
						(addr.isLoopbackAddress() ? loopback : addrs).add(addr.getHostAddress());
					}
				}
			}
		} catch (SocketException e) {
			Logger.warning("HostInterface", e);
		}
		addrs.addAll(loopback);
		return addrs;
	}

	public static int getNHostAddresses() {
		return getAddresses().size();
	}

	public static String getHostAddress(int index) {
		List<String> addrs = getAddresses();
		return index < addrs.size() ? addrs.get(index) : null;
	}
}
