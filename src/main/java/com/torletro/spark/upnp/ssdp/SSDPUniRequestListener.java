/*
 * Process-wide, reference-counted SSDP socket. The first getInstance creates it on the first host
 * address and starts its receive threads. Each later call returns the same object and increments
 * the count. finalizeInstance decrements the count, and at zero it stops the socket and drops it,
 * so the next getInstance builds a new one. Calls must be paired one to one.
 */
package com.torletro.spark.upnp.ssdp;

import com.torletro.spark.utilities.HostInterface;
import com.torletro.spark.utilities.Logger;

/**
 * Shared, reference-counted SSDP socket bound to the first available host address.
 */

public class SSDPUniRequestListener  extends SSDPMUSocket{
    private static final String TAG = "SSDPUniRequestListener";
    private static Object sInstanceLock = new Object();
    private static SSDPUniRequestListener sInstance = null;
    private static int sReferenceCount = 0;
    
    public static final SSDPUniRequestListener getInstance() throws SSDPException {
        synchronized (sInstanceLock) {
            if (null == sInstance) {
                // All host addresses are collected, but only index 0 is used for binding.
                int nHostAddrs = HostInterface.getNHostAddresses(); 
                String[] bindAddresses = new String[nHostAddrs];
                for (int n=0; n<nHostAddrs; ++n) {
                    bindAddresses[n] = HostInterface.getHostAddress(n);
                    Logger.debug(TAG, bindAddresses[n]);
                }
                if (0 == nHostAddrs) {
                    throw new SSDPException(TAG, SSDPErrorCode.NO_AVAILABLE_ADDRESS,
                            "Cannot find available address to bind");
                }
                
                sInstance = new SSDPUniRequestListener(bindAddresses[0]);
                sInstance.start();
            }
            // The count rises on every call, including the one that created the instance.
            ++sReferenceCount;
            return sInstance;
        }
    }
    
    public static final void finalizeInstance() {
        synchronized (sInstanceLock) {
            // The count and the instance are changed only under sInstanceLock, the same lock
            // getInstance uses.
            --sReferenceCount;
            if (0 == sReferenceCount) {
                sInstance.stop();
                sInstance = null;
            }
        }
    }
    
    /**
     * Private constructor, so instances come only from getInstance. It binds the address with port
     * 1900, the standard group and a null Context.
     */
    private SSDPUniRequestListener(String address) {
        super(address);
    }
    
}
