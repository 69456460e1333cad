/*
 * Tracks UPnP devices found over SSDP and reports their arrival, update and departure to an
 * upper-layer callback. The SSDPControlPoint built in the constructor sends alive, update and
 * depart events into the inner SSDPDeviceUpdateCallback. That callback edits the shared device
 * list under its lock and then, after releasing it, calls the upper layer. The device list runs
 * its own thread, which drops devices whose aging has run out and reports each one through
 * UPnPRetiringDeviceCallback as a root-device departure. The search target decides which events
 * reach the upper layer; null or "upnp:rootdevice" lets every root announcement through.
 */
package com.torletro.spark.upnp;

import com.torletro.spark.upnp.ssdp.ISSDPDeviceUpdateCallback;
import com.torletro.spark.upnp.ssdp.SSDPControlPoint;
import com.torletro.spark.upnp.ssdp.SSDPException;
import com.torletro.spark.upnp.ssdp.SSDPMUSocket;
import com.torletro.spark.utilities.Logger;

public class UPnPControlPoint {
	private static final String TAG="UPnPControlPoint";
	private SSDPControlPoint mSsdpCp=null;
	private IUPnPDeviceUpdateCallback mDeviceUpdateCallback=null;
	/**
	 * While this is zero or more it replaces the max-age a device announces when that device is
	 * first seen, so with 10 every new device starts with an aging of 10.
	 */
	private int mForcedAging=10;
	private String mSearchTarget=null;
	/**
	 * The SSDP callbacks synchronize on this same object, which is also the monitor the list's own
	 * synchronized methods use, so a has/get/remove/add sequence cannot interleave with the
	 * retiring thread.
	 */
	private UPnPDeviceList mDevices=new UPnPDeviceList(new UPnPRetiringDeviceCallback());
	
	public UPnPControlPoint(SSDPMUSocket ssdpSocket, String searchTarget, 
			int waitPeriodInMillisecond, IUPnPDeviceUpdateCallback cb) throws SSDPException {
		mSearchTarget = searchTarget;
		// The wait period is passed in whole seconds as a string and truncated, so 3500 ms becomes
		// "3" and anything under 1000 becomes "0".
		mSsdpCp = new SSDPControlPoint(ssdpSocket, searchTarget, String.valueOf(waitPeriodInMillisecond / 1000), new SSDPDeviceUpdateCallback());
		// A null callback is replaced by a no-op one, so the event paths below can call it without
		// checking.
		mDeviceUpdateCallback = cb == null ? new DummyUpnpDeviceUpdateCallback() : cb;
		// Starts the retiring thread, which waits while the list is empty.
		mDevices.start();
	}
	
	public String getSearchTarget() {
		return mSearchTarget;
	}
	
	public void setSearchTarget(String target) {
		mSearchTarget = target;
	}
	
	public int numDevices() {
		return mDevices.size();
	}
	
	/**
	 * Indexes follow the list's expiry order, so index 0 is the device whose timeout comes first.
	 */
	public UPnPDeviceObject getDevice(int index) {
		return mDevices.get(index);
	}
	
	public UPnPDeviceObject getDevice(String uuid) {
		return mDevices.get(uuid);
	}

	protected void finalized() {
		mDevices.stop();
	}
	
	private class DummyUpnpDeviceUpdateCallback implements IUPnPDeviceUpdateCallback {

		@Override
		public void arrive(UPnPDeviceUpdateObject duo) {}

		@Override
		public void update(UPnPDeviceUpdateObject duo) {}

		@Override
		public void depart(UPnPDeviceUpdateObject duo) {}
	}
	
	/**
	 * Each handler first updates mDevices and only then builds a UPnPDeviceUpdateObject for the
	 * upper layer.
	 */
	private class SSDPDeviceUpdateCallback implements ISSDPDeviceUpdateCallback {
		@Override
		public void alive(String uuid, String target, String location,
				int maxAge, String serverString) {
			/*
			 * 1. create device object and add to device list
			 * 2. call upper layer
			 */
			UPnPDeviceObject dev=null;
			synchronized(mDevices){
				if (mDevices.has(uuid)) {	// known device, refresh its aging
					dev = mDevices.get(uuid);
					mDevices.remove(dev);
					dev.setMaxAge(maxAge);
					mDevices.add(dev);	// takes its sorted place again
				} else {
					// If building the object fails, the warning is logged, dev stays null and no
					// arrive is reported.
					try {
						dev = new UPnPDeviceObject(uuid, 
								location, 
								mForcedAging >= 0 ? mForcedAging : maxAge);
						mDevices.add(dev);
					} catch (UPnPExceptions.UPnPException e) {
						Logger.warning(TAG, e);
					}
				}
			}
			if (dev == null) {
				return;
			}
			UPnPService usvc;
			UPnPDeviceUpdateObject duo=null;
			
			// With no specific target, root announcements are reported without a control URL, and
			// service announcements are reported with their control URL only if the device object
			// lists that service type.
			if (mSearchTarget == null || mSearchTarget.equals("upnp:rootdevice")) {
				if (target.equals("upnp:rootdevice")) {
					duo = new UPnPDeviceUpdateObject(uuid, dev.getFriendlyName(), 
							target, null);
				} else {
					usvc = dev.getUPnPService(target);	// the announced service
					if (usvc != null) {
						duo = new UPnPDeviceUpdateObject(uuid, dev.getFriendlyName(), 
								target, usvc.getControlUrl());
					}
				}
			} else {
				// With a specific search target, only announcements for exactly that target are
				// reported.
				if (mSearchTarget.equals(target)) {
					usvc = dev.getUPnPService(mSearchTarget);
					if (usvc != null) {
						duo = new UPnPDeviceUpdateObject(uuid, dev.getFriendlyName(), 
								target, usvc.getControlUrl());
					}
				}
			}
			// arrive is called after the lock is released, for a refreshed known device as well as
			// a new one.
			if (duo != null) {
				mDeviceUpdateCallback.arrive(duo);
			}
		}
		
		@Override
		public void depart(String uuid, String target) {
			/*
			 * 1. remove device object or the departed service from device list
			 * 2. call upper layer
			 */
			UPnPDeviceObject dev=null;
			// A root-device byebye removes the whole device; any other target only drops that
			// service from the device object.
			if (target.equalsIgnoreCase("upnp:rootdevice")) {
				synchronized(mDevices){
					dev = mDevices.get(uuid);
					if (dev != null)
						mDevices.remove(uuid);
				}
			} else {
				synchronized(mDevices) {
					dev = mDevices.get(uuid);
					if (dev != null)
						dev.removeService(target);
				}
			}
			// The upper layer hears of a departure only if the device was listed, and only for the
			// root target or the searched target.
			if (dev != null && 
					(target.equals("upnp:rootdevice") || (mSearchTarget != null && target.equals(mSearchTarget)))) {
				UPnPDeviceUpdateObject duo = new UPnPDeviceUpdateObject(uuid, dev.getFriendlyName(), target, null);
				mDeviceUpdateCallback.depart(duo);
			}
		}
		
		@Override
		public void update(String uuid, String target, String newLocation,
				int newMaxAge, String serverString) {
			UPnPDeviceObject dev=null;
			synchronized(mDevices) {
				dev = mDevices.get(uuid);
			}
			// An update for a uuid that is not listed is ignored.
			if (dev != null) {
				try {
					// The replacement is built from the new location and the announced max-age,
					// without the forced aging used in alive.
					UPnPDeviceObject newDevObj = new UPnPDeviceObject(uuid, newLocation, newMaxAge);
					if (newDevObj != null) {
						synchronized(mDevices) {
							mDevices.remove(dev);	// the new object replaces the old one
							mDevices.add(newDevObj);
						}
						UPnPDeviceUpdateObject duo=null;
						UPnPService usvc;
						// Filtering matches alive, but the upper layer receives update instead of
						// arrive.
						if ((mSearchTarget == null) || (mSearchTarget.equals("upnp:rootdevice"))) {
							if (target.equals("upnp:rootdevice")) {
								duo = new UPnPDeviceUpdateObject(uuid, dev.getFriendlyName(), 
										target, null);
							} else {
								usvc = dev.getUPnPService(target);	// the announced service
								if (usvc != null) {
									duo = new UPnPDeviceUpdateObject(uuid, dev.getFriendlyName(), 
											target, usvc.getControlUrl());
								}
							}
						} else {
							if (mSearchTarget.equals(target)) {
								usvc = dev.getUPnPService(mSearchTarget);
								if (usvc != null) {
									duo = new UPnPDeviceUpdateObject(uuid, dev.getFriendlyName(), 
											target, usvc.getControlUrl());
								}
							}
						}
						if (duo != null) {
							mDeviceUpdateCallback.update(duo);
						}
					}
				} catch (UPnPExceptions.UPnPException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Called on the list's retiring thread while that thread holds the list lock, so the upper
	 * layer's depart runs under that lock.
	 */
	private class UPnPRetiringDeviceCallback implements IUPnPRetiringDeviceCallback {
		@Override
		public void depart(UPnPDeviceUpdateObject duo) {
			mDeviceUpdateCallback.depart(duo);
		}
	}	
}
