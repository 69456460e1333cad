/*
 * Runs SSDP discovery over a shared SSDPMUSocket. The constructor registers a handler for NOTIFY
 * messages and one for search responses, each keyed by its start line, then multicasts an M-SEARCH
 * with the given ST and MX. Each handler requires a set of headers, splits USN at "::" into a uuid
 * and a type that must equal NT or ST, reads the max-age from CACHE-CONTROL, and reports alive,
 * update or depart to the callback. finalize unregisters both handlers with the same keys.
 * getMsearchResult is a separate static probe that sends its own fixed search on a fresh socket
 * and returns the first reply as text.
 */
package com.torletro.spark.upnp.ssdp;

import com.torletro.spark.utilities.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class SSDPControlPoint
{
    private static final String TAG = "SSDPControlPoint";
    private SSDPMUSocket mSocket = null;
    /**
     * Never null after construction: a missing callback is replaced by the no-op one, so the
     * handlers call it without checks.
     */
    private ISSDPDeviceUpdateCallback mDeviceUpdateCallback = null;
    
    public SSDPControlPoint(SSDPMUSocket muSocket, String st, String mx, ISSDPDeviceUpdateCallback callback) throws SSDPException
    {
        mSocket = muSocket;
        mDeviceUpdateCallback = callback != null ? callback : new DummySSDPDeviceUpdateCallback();
        // Both handlers are registered before the M-SEARCH goes out, so they are in place before
        // any reply can come back.
        mSocket.addSSDPRequestHandler("NOTIFY * HTTP/1.1", new NotifyHandler());
        mSocket.addSSDPRequestHandler("HTTP/1.1 200 OK", new SearchResponseHandler());
        initMsearch(st, mx);
    }
    
    @Override
    protected void finalize() throws Throwable
    {
        mSocket.removeSSDPRequestHandler("NOTIFY * HTTP/1.1");
        mSocket.removeSSDPRequestHandler("HTTP/1.1 200 OK");
        super.finalize();
    }
    
    private void initMsearch(String st, String mx)
    {
        SSDPRequest request = new SSDPRequest();
        request.setStatusLine("M-SEARCH * HTTP/1.1");
        
        // @todo: default value, should not be here
        try {
            request.setParam("HOST", "239.255.255.250:1900");
            request.setParam("ST", st);
            request.setParam("MX", mx);
            request.setParam("MAN", "\"ssdp:discover\"");
        } catch (SSDPException e) {
            e.printStackTrace();
        }
        String requestData = request.getData();
        Logger.debug(TAG, requestData);
        mSocket.msend("239.255.255.250", 1900, requestData);
    }
    
    private class DummySSDPDeviceUpdateCallback implements ISSDPDeviceUpdateCallback
    {
        @Override
        public void alive(String uuid, String upnpType, String deviceDescUrl, int expiredTime, String serverInfo)
        {
            // do nothing
        }

        @Override
        public void update(String uuid, String upnpType, String deviceDescUrl, int expiredTime, String serverInfo)
        {
            // do nothing
        }

        @Override
        public void depart(String uuid, String upnpType)
        {
            // do nothing
        }
    }
    
    private class NotifyHandler implements ISSDPRequestHandler
    {
        @Override
        public void handleRequest(SSDPRequest request, String srcIP, int port)
        {
            String nts = request.getParam("NTS");
            Logger.debug(TAG, "receive request from " + srcIP + ":" + port + " - nts=" + nts);
            // Only alive, update and byebye are acted on; any other NTS value is ignored.
            if (nts.equals("ssdp:alive"))
            {
                doAliveUpdateNotification(true, request);
            }
            else if (nts.equals("ssdp:update"))
            {
                doAliveUpdateNotification(false, request);
            }
            else if (nts.equals("ssdp:byebye"))
            {
                // A byebye needs only HOST, NT and USN, since it carries no location or lifetime.
                if (!request.hasParam("HOST") || !request.hasParam("NT") || !request.hasParam("USN"))
                {
                    // incomplete NOTIFY for "ssdp:byebye"
                    return;
                }
                String usn = request.getParam("USN");
                // For "uuid:abc::urn:schemas-upnp-org:device:MediaServer:1", index is 8, giving
                // uuid "uuid:abc" and the type after "::". A USN without "::", or one starting
                // with it, yields no callback.
                int index = usn.indexOf("::");
                if (index > 0)
                {
                    String uuid = usn.substring(0, index);
                    String upnpType = usn.substring(index+2);
                    if (upnpType.equals(request.getParam("NT")))
                    {
                        mDeviceUpdateCallback.depart(uuid, upnpType);
                    }
                }
            }
        }
        
        private void doAliveUpdateNotification(boolean isAlive, SSDPRequest request)
        {
            // All six headers must be present; a NOTIFY missing any of them is dropped silently.
            if (!request.hasParam("CACHE-CONTROL") || !request.hasParam("HOST") || !request.hasParam("LOCATION") 
                    || !request.hasParam("NT") || !request.hasParam("USN") || !request.hasParam("SERVER"))
            {
                // incomplete NOTIFY for "ssdp:alive" or "ssdp:update"
                return;
            }
            
            String usn = request.getParam("USN");
            int index = usn.indexOf("::");
            if (index > 0)
            {
                String uuid = usn.substring(0, index);
                String upnpType = usn.substring(index+2);
                if (!upnpType.equals(request.getParam("NT")))
                {   // type in USN does not match NT
                    return;
                }
                
                // For "max-age=1800", "=" sits at index 7 and the remainder parses to 1800. A
                // value such as "max-age = 1800" fails to parse, and that exception, like any
                // thrown by the callback, is swallowed, so no report is made.
                try
                {
                    String maxAge = request.getParam("CACHE-CONTROL");
                    index = maxAge.indexOf("=");
                    if (index > 0)
                    {
                        int expiredTime = Integer.valueOf(maxAge.substring(index+1));
                        if (isAlive)
                        {
                            mDeviceUpdateCallback.alive(
                                    uuid, upnpType,
                                    request.getParam("LOCATION"), 
                                    expiredTime, 
                                    request.getParam("SERVER"));
                        }
                        else
                        {
                            mDeviceUpdateCallback.update(
                                    uuid, upnpType,
                                    request.getParam("LOCATION"), 
                                    expiredTime, 
                                    request.getParam("SERVER"));
                        }
                    }
                } catch (Throwable e)
                {
                    
                }
            }
        }
    }

    private class SearchResponseHandler implements ISSDPRequestHandler
    {
        @Override
        public void handleRequest(SSDPRequest request, String remoteAddr, int remotePort)
        {
            // Search responses are checked for EXT and ST instead of HOST and NT.
            if (!request.hasParam("CACHE-CONTROL") || !request.hasParam("EXT") || !request.hasParam("LOCATION") 
                    || !request.hasParam("ST") || !request.hasParam("USN") || !request.hasParam("SERVER"))
            {
                // incomplete SEARCH response
                return;
            }
            
            String usn = request.getParam("USN");
            int index = usn.indexOf("::");
            if (index > 0)
            {
                String uuid = usn.substring(0, index);
                String st = usn.substring(index+2);
                if (!st.equals(request.getParam("ST")))
                {   // type in USN does not match ST
                    return;
                }
                
                try
                {
                    String maxAge = request.getParam("CACHE-CONTROL");
                    index = maxAge.indexOf("=");
                    if (index > 0)
                    {
                        int expiredTime = Integer.valueOf(maxAge.substring(index+1));
                        // A search response is always reported through alive, never update.
                        mDeviceUpdateCallback.alive(
                                uuid, st,
                                request.getParam("LOCATION"), 
                                expiredTime, 
                                request.getParam("SERVER"));
                    }
                } catch (Throwable e)
                {
                    
                }
            }
        }
    }
    
    /**
     * Independent of any instance socket: sends a fixed ContentDirectory search with MX 3 from an
     * ephemeral port and returns only the first reply, or null.
     */
    public static String getMsearchResult()
    {
        DatagramSocket ds = null;
        try {
            String strReq = "M-SEARCH * HTTP/1.1\r\n" +
            "HOST: 239.255.255.250:1900\r\n" +
            "ST:urn:schemas-upnp-org:service:ContentDirectory:1\r\n" +
            "MAN:\"ssdp:discover\"\r\n" +
            "MX:3\r\n" +
            "\r\n";

            byte[] reqBuf = strReq.getBytes();
            byte[] respBuf = new byte[1024];

            ds = new DatagramSocket();

            InetAddress ia = InetAddress.getByName("239.255.255.250");
            DatagramPacket dp = new DatagramPacket(reqBuf, reqBuf.length, ia, 1900);

            // The address and port given here are replaced by the sender's when receive fills the
            // packet.
            DatagramPacket dr = new DatagramPacket(respBuf, respBuf.length, ia, 1900);

            ds.send(dp);
            // The timeout is set before receive; with no reply within 3000 ms a
            // SocketTimeoutException reaches the IOException branch and null is returned.
            ds.setSoTimeout(3000);
            ds.receive(dr);
            
            // The whole 1024-byte buffer is converted, not just dr.getLength() bytes, and a longer
            // reply is cut off.
            return new String(respBuf);
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on both the reply path and the error path, so the socket is released in either
            // case.
            if (ds != null)
            {
                ds.close();
            }
        }
        return null;
    }
}
