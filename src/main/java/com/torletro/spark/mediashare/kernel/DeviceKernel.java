/*
 * Runs the device side of a UPnP media-share service. startUpnpService starts an HTTP server,
 * opens an SSDP socket on the first host address, and builds a UPnPDevice over both with one
 * directory service, whose HTTP handler is registered in a MediaShareCommander under the
 * "directoryService" prefix. stopUpnpService stops the ping thread, the device, the socket and the
 * server, in that order. When the kernel is built with a Context, it also holds Wi-Fi and
 * multicast locks while running and pings the DHCP gateway every 30 seconds. stopUpnpService and
 * getLocation use objects that only a start creates, so they need a prior start.
 */
package com.torletro.spark.mediashare.kernel;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.torletro.http.server.CLHttpServer;
import com.torletro.spark.access.AccessManager;
import com.torletro.spark.directory.ICLDLBrowseHandler;
import com.torletro.spark.http.directory.HttpDirectoryHandler;
import com.torletro.spark.http.directory.PermissionCheckingProxy;
import com.torletro.spark.upnp.IUPnPDeviceCallback;
import com.torletro.spark.upnp.UPnPDevice;
import com.torletro.spark.upnp.UPnPExceptions;
import com.torletro.spark.upnp.UPnPService;
import com.torletro.spark.upnp.ssdp.SSDPMUSocket;
import com.torletro.spark.utilities.HostInterface;
import com.torletro.spark.utilities.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class DeviceKernel {
    private final static String TAG = "DeviceKernel";
    /**
     * First port tried when a Context is given. Each successful start advances it by one.
     */
    private static final int HTTP_SERVER_DEFAULT_PORT = 8119;
    
    private static final String DIR_SERVICE_TYPE =
        "urn:schemas-torletro-com:service:mediashare:1";
    private static final String DIR_SERVICE_ID =
        "urn:schemas-torletro-com:service:mediashare";
    /**
     * Used both as the commander's routing key and as the handler's own prefix, so requests under
     * this path reach the directory handler.
     */
    private final static String HTTP_SERVER_DIR_HANDLER_PREFIX = "directoryService";
    
    private ICLDLBrowseHandler mCdsBrowseHandler = null;    
    private SSDPMUSocket mMuSocket = null;
    private UPnPDevice mUpnpDev = null;
    private CLHttpServer mHttpServer = null;
    private MediaShareCommander mHttpCommander = null;
    private AccessManager mAccessManager = null;
    /**
     * Set only after every start step has run. It is cleared only after the HTTP server stops
     * without error, so a failed stop leaves it true and the locks held.
     */
    private boolean mStarted = false;
    private Context mContext = null;
    private PermissionCheckingProxy mPermissionCheckingProxy = null;
    private WifiManager mWifiManager = null;
    private WifiManager.WifiLock mWifiLock = null;
    private WifiManager.MulticastLock mMulticastLock = null;
    private PingGateway mPingGateway = null;
    private IUPnPDeviceCallback mUPnPDeviceCallback = null;
    private int mPort=0;

    public DeviceKernel() {
    }
    
    
    public DeviceKernel(ICLDLBrowseHandler dirBrowseHandler, AccessManager accessManager, PermissionCheckingProxy permissionCheckingProxy) {
        // With a null context there are no Wi-Fi locks and no ping thread, and mPort stays 0 (any
        // free port).
        this(null, dirBrowseHandler, accessManager, null, permissionCheckingProxy);
    }
    
    public DeviceKernel(Context context, ICLDLBrowseHandler dirBrowseHandler, AccessManager accessManager, IUPnPDeviceCallback deviceCallback,
                                                                                PermissionCheckingProxy permissionCheckingProxy) {

        // Every context-dependent member is set only on this branch.
        if(context != null) {
            mContext = context;
            mWifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            // Android Wi-Fi and multicast locks are reference-counted by default, so each acquire
            // in keepWifiAwake needs a matching release.
            mWifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "DeviceKernel");
            mMulticastLock = mWifiManager.createMulticastLock("DeviceKernel");
            mPingGateway = new PingGateway();
            mPort=HTTP_SERVER_DEFAULT_PORT; // set to default port
        }
        mPermissionCheckingProxy = permissionCheckingProxy;
        mUPnPDeviceCallback = deviceCallback;
        mCdsBrowseHandler = dirBrowseHandler;
        mAccessManager = accessManager;
    }
    
    /**
     * Does nothing until a start has created the UPnP device.
     */
    public void setToken(String token, String IPPort){
    	if (mUpnpDev != null)
    		mUpnpDev.setToken(token, IPPort);
    }
    
    public void startUpnpService(final String uuid, final String friendlyName)
        throws MediaShareKernelExceptions.HttpServerStartFailedException,
        UPnPExceptions.UPnPException {
        startUpnpService(uuid, friendlyName, mCdsBrowseHandler, mAccessManager);
    }
    
    /**
     * Allow to use different browse handler from initial kernel creation.
     * 
    */
    public void startUpnpService(final String uuid, final String friendlyName,
                                  ICLDLBrowseHandler dirBrowseHandler, AccessManager accessManager)
        throws UPnPExceptions.UPnPException,
        MediaShareKernelExceptions.HttpServerStartFailedException
    {
        Logger.debug(TAG, "[startUpnpService]");
        // Locks are taken before the server starts, so both failure paths below can release them.
        keepWifiAwake(true);

        // Starting HTTP Server first to prepare the port number
        Logger.debug(TAG, "[startUpnpService] starting http server");
        // Each start makes a new commander, but the handler table in MediaShareCommander is
        // static, so the registration below replaces the previous one.
        mHttpCommander = new MediaShareCommander();
        try {
            mHttpServer = new CLHttpServer(mPort, mHttpCommander);
            mHttpServer.start();
            // Advanced only after a successful start, so a stop and restart binds the next port:
            // 8119 first, then 8120. Port 0 (any free port) stays 0.
            if (mPort != 0) mPort++;
        }
        catch(IOException e) {
            e.printStackTrace();
            keepWifiAwake(false);
            throw new MediaShareKernelExceptions.HttpServerStartFailedException("Server cannot be started");
        }
        
        // decide the binding address
        String[] bindAddrs;
        // The first host address is the one the SSDP socket binds to.
        int nHostAddrs = HostInterface.getNHostAddresses();
        bindAddrs = new String[nHostAddrs];
        for (int i = 0; i < nHostAddrs; i++) {
            bindAddrs[i] = HostInterface.getHostAddress(i);
            Logger.debug(TAG, bindAddrs[i]);
        }

        // At this point the HTTP server is already running and the Wi-Fi locks are held: both
        // are let go when there is no address.
        if (bindAddrs.length == 0) {
            try {
                mHttpServer.stop();
            }
            catch(IOException e) {
                e.printStackTrace();
            }
            keepWifiAwake(false);
            throw new UPnPExceptions.UPnPNoAvailableAddressException("No Available Address to Bind");
        }
        
        Logger.debug(TAG, "[startUpnpService] starting musocket");
        // mContext is null when the kernel was built without one.
        mMuSocket = new SSDPMUSocket(bindAddrs[0], mContext);
        mMuSocket.start();

        Logger.debug(TAG, "[startUpnpService] initiate upnp device");
        mUpnpDev = new UPnPDevice(mMuSocket, mHttpServer, uuid, friendlyName,
                                  900, "2.2", false, mUPnPDeviceCallback);

        Logger.debug(TAG, "[startUpnpService] adding dir service");
        HttpDirectoryHandler httpDirHandler =
            new HttpDirectoryHandler(HTTP_SERVER_DIR_HANDLER_PREFIX, dirBrowseHandler, accessManager, mPermissionCheckingProxy);
        // Registered under the same prefix the handler was given, which is how MediaShareCommander
        // finds it for incoming requests.
        mHttpCommander.addHandler(HTTP_SERVER_DIR_HANDLER_PREFIX, httpDirHandler);

        // The service's control, event and description URLs come from the handler, so they point
        // at this server under the same prefix.
        UPnPService dirService = new UPnPService(DIR_SERVICE_TYPE,
                                                 DIR_SERVICE_ID,
                                                 httpDirHandler.getControlUrl(),
                                                 httpDirHandler.getEventSubUrl(),
                                                 httpDirHandler.getScpdUrl());

        // add services
        mUpnpDev.addService(dirService);
        
        // Setup all input done, initiate the device
        Logger.debug(TAG, "[startUpnpService] starting upnp device");
        mUpnpDev.start();

        if (mPingGateway != null) mPingGateway.start();

        mStarted = true;

        Logger.debug(TAG, "[startUpnpService] done");
    }
    
    /**
     * Needs a prior start, because the device, socket and server fields are used without null
     * checks. If the HTTP server fails to stop, the exception leaves mStarted true and the Wi-Fi
     * locks unreleased.
     */
    public void stopUpnpService()
        throws UPnPExceptions.UPnPSocketErrorException,
            MediaShareKernelExceptions.HttpServerStopFailedException {
        Logger.debug(TAG, "[stopUpnpService]");
        
        // Stop runnables
        Logger.debug(TAG, "[stopUpnpService] stopping PingGateway");
        if (mPingGateway != null) {
            mPingGateway.stop();
        }
        
        Logger.debug(TAG, "[stopUpnpService] stopping upnp device");
        mUpnpDev.stop(); 
        
        Logger.debug(TAG, "[stopUpnpService] stopping musocket ...");
        mMuSocket.stop();

        try {
            Logger.debug(TAG, "[stopUpnpService] stopping http server ...");
            mHttpServer.stop(); 
        }
        catch(IOException e) {
            e.printStackTrace();
            throw new MediaShareKernelExceptions.HttpServerStopFailedException("Server cannot be stopped");
        }

        mStarted = false;
        keepWifiAwake(false);
        
        Logger.debug(TAG, "[stopUpnpService] done");
    }
    
    public boolean isStarted() {
        return mStarted;
    }
    
    /**
     * Walks the same host-address list as startUpnpService and returns its first entry, or "" when
     * there is none.
     */
    public String getPrimaryAddress() {
        String[] bindAddrs;
        int nHostAddrs = HostInterface.getNHostAddresses();
        bindAddrs = new String[nHostAddrs];
        for (int i = 0; i < nHostAddrs; i++) {
            bindAddrs[i] = HostInterface.getHostAddress(i);
            Logger.debug(TAG, bindAddrs[i]);
        }

        return nHostAddrs > 0 ? bindAddrs[0] : "";
    }
    
    /**
     * A no-op when no Context was given, because the locks then do not exist.
     */
    private void keepWifiAwake(boolean awake) {
        if(mContext != null) {
            if(awake) {
                mWifiLock.acquire();
                mMulticastLock.acquire();
            }
            else {
                mWifiLock.release();
                mMulticastLock.release();
            }
        }
    }
    
    /**
     * Every 30 seconds, probes the DHCP gateway with isReachable and a 3-second limit; the result
     * is not used.
     */
    private class PingGateway implements Runnable {
        /**
         * Volatile so that the ping thread sees the null that stop() writes.
         */
        private volatile Thread mThread = null;
        private final static int INTERVAL = 30 * 1000; // 30 seconds
        
        public void start() {
            // The new thread is claimed in mThread before it runs, so a stop() at any time ends it.
            // A later start() therefore takes over, and the previous thread exits at its next check.
            Thread t = new Thread(this);
            t.setDaemon(true);
            mThread = t;
            t.start();
        }
        
        public void stop() {
            mThread = null;
        }
        
        @Override
        public void run() {
            if(mWifiManager != null) {
                // Loop until stop() clears the running thread
                while (mThread == Thread.currentThread()) {
                    DhcpInfo di = mWifiManager.getDhcpInfo();
                    byte[] quads = new byte[4];
                    // DhcpInfo.gateway is taken low byte first. Example: 0x0101A8C0 gives the
                    // bytes C0, A8, 01, 01, which is 192.168.1.1.
                    for (int i = 0; i < 4; i++)
                        quads[i] = (byte) ((di.gateway >> i * 8) & 0xFF);
                    try {
                        Logger.debug(TAG,"[PingGateway] pinging gateway ... " +
                                quads[0] + "." + quads[1] + "." + quads[2] + "." + quads[3] +"." );
                        InetAddress.getByAddress(quads).isReachable(3000);
                    }
                    catch (UnknownHostException e) {
                        // An UnknownHostException ends the thread for good. Other IOExceptions are
                        // only printed, and the loop carries on.
                        Logger.error(TAG, "PingGateway Thread Died.");
                        Logger.error(TAG, e);
                        break;
                    }
                    catch(IOException e) {
                        e.printStackTrace();
                    }
                    
                    try {
                        Thread.sleep(INTERVAL);
                    }
                    catch (InterruptedException e) {
                        // An interrupt only logs, and the loop continues while mThread still names
                        // this thread.
                        Logger.error(TAG, "Sleep failed, break PingGateway loop");
                        Logger.error(TAG, e);
                    }
                }
            }
        }
    }
    
    /**
     * Throws NullPointerException unless startUpnpService has created the device.
     */
    public String getLocation() {
        return mUpnpDev.getLocation();
    }
}
