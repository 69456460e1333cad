package com.torletro.spark.upnp.ssdp;

import com.torletro.spark.utilities.Logger;
import com.torletro.spark.utilities.MiscUtils;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * SSDPDevice is an agent that helps announce the device/service to others.
 */
public class SSDPDevice implements Runnable {
    /** Label string used by Log class */
    private static final String TAG = "SSDPDevice";
    
    /** Multicast target host used in the HOST field of NOTIFY messages */
    private static final String TARGET_HOST = "239.255.255.250:1900";
    
    /** multicast socket */
    private SSDPMUSocket mSocket = null;
    
    /** The unique identifier of the device/service */
    private String mDeviceUuid = null;
    
    /** protocol part of the description url, including "://" */
    private String descriptionUrlProto = null;
    
    
    /** port and path of the description url */
    private String descriptionUrlPostString = null;
    
    /** age of duration of announcement (in sec) */
    private int mMaxAge = 1800;
    
    /** server name contained in response's SERVER field */
    private String mServerString = null;
    
    /** NT of ssdp messages which indicate the service we advertise; read while other threads change it */
    private CopyOnWriteArrayList<String> mServices = new CopyOnWriteArrayList<String>();
    
    /** thread controlling periodical announcement */
    private Thread mAdvertisementThread = null;
    
    /**
     * A nested class implements ISSDPRequestHandler interface to process M-Search request
     */
    private class MSearchResponseHandler implements ISSDPRequestHandler {
        /**
         * Runs on the socket's receive thread, so the random delay below also holds up receiving
         * of further packets on that thread.
         */
        @Override
        public void handleRequest(SSDPRequest request,
                String remoteAddr, int remotePort) {
            // A search without an ST header gets no response at all.
            String st = request.getParam("ST");
            if (st == null)
                return;
            
            /* Wait for random interval */
            int mx;
            // A missing MX also lands in the catch, because Integer.valueOf(null) throws
            // NumberFormatException, so it is treated as 1.
            try {
                mx = Integer.valueOf(request.getParam("MX"));
            } catch (NumberFormatException e) {
                mx = 1;
            }
            
            /* Clamp MX to the range 1 to 5 inclusive */
            if (mx > 5)
                mx = 5;
            else if (mx < 1)
                mx = 1;
            
            /* randomly wait up to mx << 10 ms */
            int wait = MiscUtils.getRandomNumber(0, mx << 10);
            // MX 3 gives an upper bound of 3 << 10 = 3072 ms. An interrupted wait is only logged,
            // and the response is still sent.
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Logger.warning(TAG, e);
            }
            
            responseMSearch(st, remoteAddr, remotePort);
        }
        
    }

    
    /**
     * The handler is keyed by status line on the socket, which holds one handler per key. A second
     * device registered on the same socket replaces this one's M-SEARCH handler. stop() removes it
     * and start() registers it again.
     */
    public SSDPDevice(SSDPMUSocket socket, String uuid, String rootDescriptionUrl, int maxAge, String serverString) {
        mSocket = socket;
        mDeviceUuid = uuid;
        setDescriptionUrl(rootDescriptionUrl);
        mMaxAge = maxAge;
        mServerString = serverString;
        mSocket.addSSDPRequestHandler("M-SEARCH * HTTP/1.1", new MSearchResponseHandler());
    }

    public String getUuid() { return mDeviceUuid; }
    
    private void setDescriptionUrl(String url) {
        int pos = url.indexOf("://");
        pos += 3;
        descriptionUrlProto = url.substring(0, pos);
        // Searches only after the scheme, so the scheme's own colon is skipped. With no port the
        // split is at the first '/', and with neither the suffix is empty.
        int pos2 = url.indexOf(':', pos);
        if (pos2 < 0)
            pos2 = url.indexOf('/', pos);
        if (pos2 < 0)
            pos2 = url.length();
        descriptionUrlPostString = url.substring(pos2);
    }
    
    /**
     * Uses the socket's current local address, so LOCATION follows the interface in use when each
     * message is built.
     */
    private String getDescriptionUrl(String currentAddress) {
        return (descriptionUrlProto + currentAddress + descriptionUrlPostString);
    }
    
    @Override
    protected void finalize() {
        mSocket.removeSSDPRequestHandler("M-SEARCH * HTTP/1.1");
    }
    
    @Override
    public void run() {
        Thread thisThread = Thread.currentThread();
        
        // stop() only clears mAdvertisementThread and does not interrupt. The loop notices after
        // its current sleep, so byebye can come up to mMaxAge seconds later.
        while (thisThread == mAdvertisementThread) {
            try {
                announce("ssdp:alive");
            } catch (SSDPException e) {
                Logger.warning(TAG, e);
            }
            
            try {
                // This is int arithmetic in milliseconds. The default 1800 gives 1,800,000 ms, and
                // alive is repeated once per max-age.
                Thread.sleep(mMaxAge * 1000);
            } catch (InterruptedException e) {
                Logger.warning(TAG, e);
            }
        }
        
        // Sent once, after the loop ends, for the root device and every service still listed.
        try {
            announce("ssdp:byebye");
        } catch (SSDPException e) {
            Logger.warning(TAG, e);
        }
    }
    
    public void start() {
        Logger.debug(TAG, "[start]");
        /* Thread name */
        StringBuffer name = new StringBuffer("SSDP Device Advertiser/");
        
        // The address, port and group are added to the thread name only when a non-empty local
        // address is known.
        String localAddr = mSocket.getLocalAddress(); 
        if (localAddr != null && localAddr.length() > 0) {
            name.append(mSocket.getLocalAddress()).append(':');
            name.append(mSocket.getLocalPort()).append(" -> ");
            name.append(mSocket.getMulticastGroup());
        }
        
        mSocket.addSSDPRequestHandler("M-SEARCH * HTTP/1.1", new MSearchResponseHandler());
        Logger.debug(TAG, "[start] starting handler thread");
        mAdvertisementThread = new Thread(this, name.toString());

        mAdvertisementThread.start();

        Logger.debug(TAG, "[start] done");
    }
    
    public void stop() {
        mAdvertisementThread = null;
        mSocket.removeSSDPRequestHandler("M-SEARCH * HTTP/1.1"); // a stopped device answers no search
    }
    
    /**
     * Duplicates are kept, so a service added twice is announced twice per round. An alive is sent
     * at once rather than waiting for the next round.
     */
    public void addService(String st) {
        Logger.debug(TAG, "[addService]");
        mServices.add(st);
        try {
            Logger.debug(TAG, "[addService] msending ...");
            mSocket.msend("239.255.255.250", 1900, getAnnounceString(st, "ssdp:alive"));
        } catch (SSDPException e) {
            e.printStackTrace();
        }
        Logger.debug(TAG, "[addService] done");
    }
    
    /**
     * Removes one occurrence only, then sends byebye for it even if it was not listed.
     */
    public void removeService(String st) {
        mServices.remove(st);
        try {
            mSocket.msend("239.255.255.250", 1900, getAnnounceString(st, "ssdp:byebye"));
        } catch (SSDPException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * All messages are built before any is sent, so a build failure sends none. An msend failure
     * stops the remaining sends. The root device always goes first.
     */
    private void announce(String nts) throws SSDPException {
        int index = 0;
        String[] services = mServices.toArray(new String[0]); // one snapshot for the count and the loop
        String[] serviceAnnounces = new String[services.length + 1]; 

        serviceAnnounces[index++] = getAnnounceString("upnp:rootdevice", nts);
        
        for (String service : services)
            serviceAnnounces[index++] = getAnnounceString(service, nts);

        for (String announce : serviceAnnounces) {
            if (announce != null) {
                mSocket.msend("239.255.255.250", 1900, announce);
            }
        }
    }
    
    private String getAnnounceString(String nt, String nts) throws SSDPException {
        SSDPRequest rootDeviceNotify = new SSDPRequest();
        rootDeviceNotify.setStatusLine("NOTIFY * HTTP/1.1");
        rootDeviceNotify.setParam("HOST", TARGET_HOST);
        // the same forms as the search response: control points read both
        rootDeviceNotify.setParam("CACHE-CONTROL", "max-age=" + mMaxAge);
        rootDeviceNotify.setParam("SERVER", mServerString);
        rootDeviceNotify.setParam("LOCATION", getDescriptionUrl(getCurrentHostAddress()));
        rootDeviceNotify.setParam("NT", nt);
        rootDeviceNotify.setParam("NTS", nts);
        // USN is uuid::NT, for example "uuid::upnp:rootdevice".
        rootDeviceNotify.setParam("USN", mDeviceUuid + "::" + nt);
        
        return rootDeviceNotify.getData();
    }
    
    private void responseMSearch(String st, String remoteAddr, int remotePort) {
        // ssdp:all gets one response for the root device plus one per service. Any other ST gets
        // at most one.
        if (st.equals("ssdp:all")) {
            _responseMSearch("upnp:rootdevice", remoteAddr, remotePort);
            for (String service : mServices) {
                _responseMSearch(service, remoteAddr, remotePort);
            }
        }
        else {
            _responseMSearch(st, remoteAddr, remotePort);
        }
    }
    
    private void _responseMSearch(String st, String remoteAddr, int remotePort) {
        // Unknown search targets are ignored silently.
        if (st.equals("upnp:rootdevice")
 || mServices.contains(st)) {
            try {
                SSDPMSearchResponse resp = new SSDPMSearchResponse(
                        st, mDeviceUuid, getDescriptionUrl(getCurrentHostAddress()),
                        mMaxAge, mServerString, "");
                mSocket.send(remoteAddr, remotePort, resp.getData());
            } catch (SSDPException e) {
                e.printStackTrace();
            }
        }
    }
    
    private String getCurrentHostAddress() {
        return mSocket.getLocalAddress();
    }    
}
