package com.torletro.spark.upnp;

public interface IUPnPRetiringDeviceCallback {
	/** a device whose max-age ran out */
	public void depart(UPnPDeviceUpdateObject duo);
}
