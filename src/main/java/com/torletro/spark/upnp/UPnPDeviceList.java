/*
 * Keeps discovered devices in a list ordered by expiry time, plus a map by UDN, and runs a daemon
 * thread that drops each device once its timeout passes. Every public method except start locks
 * the instance, and callers may lock it too to group several calls. The thread sleeps until the
 * earliest timeout, then removes every expired device at the head of the list and reports each one
 * through the retiring callback as a root-device departure. add wakes the thread through a
 * separate monitor, and stop ends the loop by clearing the thread field.
 */
package com.torletro.spark.upnp;

import com.torletro.spark.utilities.Logger;
import com.torletro.spark.utilities.MiscUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class UPnPDeviceList implements Runnable{
	
	private static final String TAG = "UPnPDeviceList";
	private IUPnPRetiringDeviceCallback mRetiringDeviceCallback=null;
	/**
	 * Sorted by getTimeoutUtc ascending, so the head is the next device to expire; mMapDevices
	 * holds the same objects for lookup by UDN.
	 */
	private LinkedList<UPnPDeviceObject> mDevices=new LinkedList<UPnPDeviceObject>();
	private HashMap<String, UPnPDeviceObject> mMapDevices = new HashMap<String, UPnPDeviceObject>();
	private Thread mRetiringExpiredDeviceThread=null;
	/**
	 * A separate monitor lets the thread wait without holding the list lock, so add and stop can
	 * run in the meantime.
	 */
	private Object mWaitForDeviceObject=new Object();
	
	public UPnPDeviceList(IUPnPRetiringDeviceCallback callback) {
		mRetiringDeviceCallback = callback == null ? 
				new DummyUPnPRetiringDeviceCallback() : callback;
	}
	
	public synchronized int size() {
		return mDevices.size();
	}
	
	public synchronized void add(UPnPDeviceObject dev) {
		Logger.debug(TAG, "add device: " + dev.getUdn() + "(" + dev.getFriendlyName() + ")");
		// Inserts after every device with an equal or earlier timeout. For example, with timeouts
		// 10, 20, 20, 30 a new 20 gets p=3, ahead of 30.
		int p=0;
		for (UPnPDeviceObject d : mDevices) {
			if (dev.getTimeoutUtc() < d.getTimeoutUtc()) {
				break;
			}
			p++;
		}
		mDevices.add(p, dev);
		mMapDevices.put(dev.getUdn(), dev);
		// Wakes the thread if it is waiting on an empty list; notify reaches only a thread in wait
		// on this monitor, not one in Thread.sleep.
		synchronized(mWaitForDeviceObject) {
			Logger.debug(TAG, "try activating retiring thread");
			mWaitForDeviceObject.notify();
		}
	}
	
	public synchronized void remove(String uuid) {
		if (mMapDevices.containsKey(uuid)) {	// an unknown device is no longer listed anyway
			_remove(mMapDevices.get(uuid));
		}
	}
	
	public synchronized void remove(UPnPDeviceObject dev) {
		_remove(dev);
	}
	
	/**
	 * Finds the position by case-insensitive UDN. If there is no match, p ends equal to the size,
	 * and only the map entry is removed.
	 */
	private void _remove(UPnPDeviceObject dev) {
		int p=0;
		for (UPnPDeviceObject d : mDevices) {
			if (dev.getUdn().equalsIgnoreCase(d.getUdn())) {
				break;
			}
			p++;
		}
		if (p < mDevices.size()) {
			mDevices.remove(p);
		}
		mMapDevices.remove(dev.getUdn());
	}
	
	private synchronized void retireExpiredDevices() {
		long curr = MiscUtils.getCurrentUnixtime();
		// p starts at -1 and ends at the index of the last expired device. For example, curr=100
		// with timeouts 90, 95, 120 gives p=1, and the loop below removes the first two.
		int p=-1;
		Logger.debug(TAG, "curr=" + curr);
		dumpDevicesTimeoutUTC();
		for (UPnPDeviceObject d : mDevices) {
			if (curr > d.getTimeoutUtc()) {
				p++;
			} else {
				break;
			}
		}
		Logger.debug(TAG, "p = " + p);
		UPnPDeviceObject dev=null;
		// Because the list is sorted, the expired devices are exactly the leading ones, so
		// removing from the head is enough. Callbacks run while this lock is held.
		for(int i=0; i<=p; i++) {
			dev = mDevices.getFirst();
			mDevices.remove();
			mMapDevices.remove(dev.getUdn());
			UPnPDeviceUpdateObject duo = new UPnPDeviceUpdateObject(dev.getUdn(), 
					dev.getFriendlyName(), "upnp:rootdevice", null);
			mRetiringDeviceCallback.depart(duo);
		}
	}
	
	private void dumpDevicesTimeoutUTC() {
		for (UPnPDeviceObject d : mDevices) {
			Logger.debug(TAG, d.getUdn() + " : timeoutUTC= "+ d.getTimeoutUtc());
		}
	}
	
	public synchronized UPnPDeviceObject get(int index) {
		return mDevices.get(index);
	}
	
	public synchronized UPnPDeviceObject get(String uuid) {
		dumpDeviceMap();
		return mMapDevices.get(uuid);
	}
	
	public synchronized boolean has(String uuid) {
		return mMapDevices.containsKey(uuid);
	}
	
	private void dumpDeviceMap() {
		Iterator<Map.Entry<String, UPnPDeviceObject>> itr = mMapDevices.entrySet().iterator();
		while(itr.hasNext()) {
			Map.Entry<String, UPnPDeviceObject> e = itr.next();
			Logger.debug(TAG, e.getKey() + " (" + e.getValue().getFriendlyName() + ")");
		}
	}
	
	public void start() {
		// The thread records itself in run rather than here, and it is a daemon so it does not
		// keep the JVM alive.
		Thread t = new Thread(this);
		t.setDaemon(true);
		t.start();
	}
	
	/**
	 * Clearing the field makes the loop condition fail. notify ends a wait on an empty list, but a
	 * thread in sleep exits only after that sleep ends.
	 */
	public synchronized void stop() {
		mRetiringExpiredDeviceThread=null;
		synchronized (mWaitForDeviceObject) {
			mWaitForDeviceObject.notify();
		}
	}
	
	@Override
	public void run() {
		mRetiringExpiredDeviceThread=Thread.currentThread();
		long waitingTime=0;
		while (mRetiringExpiredDeviceThread == Thread.currentThread()) {
			UPnPDeviceObject dev;
			if(size() == 0) {
				try {
					synchronized (mWaitForDeviceObject) {
						Logger.debug(TAG, "hibernating retiring thread");
						// Waits at most 60 seconds; afterwards the loop rechecks both its exit
						// condition and the list.
						mWaitForDeviceObject.wait(60000);
						Logger.debug(TAG, "activating retiring thread");
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// The head is read under the lock. When the list is still empty, continue returns to
			// the loop condition.
			synchronized(this) {
				if (mDevices.size() == 0) {	//try to wait for new devices
					continue;
				}
				dev=mDevices.getFirst();
			}
			try {
				waitingTime = (dev.getTimeoutUtc() - MiscUtils.getCurrentUnixtime());
				if (waitingTime <=0) {
					retireExpiredDevices();
				} else {
					// The difference is treated as seconds, and shifting left by 10 multiplies it
					// by 1024 for a near-millisecond sleep, so 5 seconds left sleeps 5120 ms.
					Thread.sleep(waitingTime << 10);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Logger.debug(TAG, "retiring thread finished");
	}
	
	private class DummyUPnPRetiringDeviceCallback implements IUPnPRetiringDeviceCallback {

		@Override
		public void depart(UPnPDeviceUpdateObject duo) {}
	}
}
