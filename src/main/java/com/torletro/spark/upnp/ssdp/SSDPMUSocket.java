/*
 * Multicast socket for SSDP that decodes incoming datagrams into SSDPRequest objects and
 * dispatches each one by its status line to a registered handler. Two threads do the receiving.
 * One reads through receive(), the other through lreceive(), and both feed the same handleRequest
 * and handler map. start() must run before any packet is handled. stop() retires both threads and
 * closes the socket. Handlers are added and removed by key at any time, for example by SSDPDevice
 * for "M-SEARCH * HTTP/1.1".
 */
package com.torletro.spark.upnp.ssdp;

import android.content.Context;

import com.torletro.spark.utilities.Logger;

import java.net.DatagramPacket;
import java.util.HashMap;

/**
 * SSDPMUSocket is a multicast class dedicated to SSDP communication.
 */
public class SSDPMUSocket extends MUSocket implements Runnable {
    private static final String TAG = "SSDPMUSocket";
    
    /** bind address */
    private String mBindAddress = null;
    
    /** bind port */
    private int mBindPort = 1900;
    
    /** request handlers keyed by upper-case status line */
    private HashMap<String, ISSDPRequestHandler> mMapRequestHandler
                                        = new HashMap<String, ISSDPRequestHandler>();
    
    /** thread controlling the socket */
    private Thread mSearchResponderThread = null;
    
    /** thread controlling the UniRequest listen*/
    private Thread mSSDPListenThread = null;
    
    /**
     * Passes only the port and group to MUSocket, so mBindAddress stays null and mBindPort keeps
     * its default of 1900.
     */
    public SSDPMUSocket(Context aContext) {
        super(1900, "239.255.255.250",
                    aContext);
    }
    
    public SSDPMUSocket(String bindAddr, int port, String multicastGroup,
                                                        Context aContext) {
        super(bindAddr, port, multicastGroup, aContext);
        mBindAddress = bindAddr;
        mBindPort = port;
    }

    /**
     * Uses the standard SSDP port and group and passes a null Context.
     */
    public SSDPMUSocket(String bindAddr) {
        this(bindAddr, 
                1900,
                "239.255.255.250",
                null
             );
    }
    
    public SSDPMUSocket(String bindAddr, Context aContext) {
        this(bindAddr,
            1900,
            "239.255.255.250",
            aContext);
        Logger.debug(TAG, "ip:" + bindAddr);
    }
    
    /**
     * Keys are upper-cased here and in handleRequest, so status-line matching ignores case. A
     * second put with the same key replaces the earlier handler.
     */
    public void addSSDPRequestHandler(String requestType, ISSDPRequestHandler handler) {
        mMapRequestHandler.put(requestType.toUpperCase(), handler);
    }
    
    public void removeSSDPRequestHandler(String requestType) {
        mMapRequestHandler.remove(requestType.toUpperCase());
    }

    @Override
    public void run() {
        Thread thisThread = Thread.currentThread();
        
        // The loop continues only while the field still points at this thread. stop() sets it to
        // null, so the loop exits once the current receive returns.
        while (mSearchResponderThread == thisThread) {
            Thread.yield();
            Logger.debug(TAG, "[searchResponderThread] receiving datagram packet ... ");
            // A null packet is taken to mean the socket is closed, and it ends the loop.
            DatagramPacket dp = receive();
            if (null != dp) {
                try {
                    // The whole datagram buffer is decoded with the platform charset. If the
                    // status line lacks three tokens, SSDPRequest throws, and the packet is logged
                    // and dropped.
                    SSDPRequest request = new SSDPRequest(new String(dp.getData()));
                    // The sender's address and port go to the handler so that it can reply by
                    // unicast.
                    handleRequest(request, dp.getAddress().getHostAddress(), dp.getPort());
                } catch (SSDPException e) {
                    Logger.warning(TAG, e);
                }
            }
            else {
                /* The socket has been closed, leave current thread */
                Logger.warning(TAG, "[searchResponderThread] receiving datagram packet ... ");
                break;
            }
        }
        Logger.debug(TAG, "[searchResponderThread] left ");
    }
    
    /**
     * Runs on whichever receive thread got the packet, and the handler is called synchronously. A
     * handler that sleeps, such as the M-SEARCH one with its random delay, holds up that thread's
     * next receive.
     */
    private void handleRequest(SSDPRequest request, String addr, int port) {
        String upperStatusLine = request.getStatusLine().toUpperCase();
        Logger.debug(TAG, "receive ssdp package: statue line = "+upperStatusLine);
        
        
        ISSDPRequestHandler handler = mMapRequestHandler.get(upperStatusLine);
        if (handler == null) {            
            Logger.warning(TAG, "cannot get handler, status line is "+request.getStatusLine()+", ip="+addr);
        } else {
            handler.handleRequest(request, addr, port);   
        }
    }
    
    /* start the thread handling the socket */
    public void start() {
        /* Thread name */
        StringBuffer name = new StringBuffer("SSDP Device Search Responder/");
        
        // The thread name gets the address, port and group only when a local address is known.
        String localAddr = this.getLocalAddress(); 
        if (localAddr != null && localAddr.length() > 0) {
            name.append(getLocalAddress()).append(':');
            name.append(getLocalPort()).append(" -> ");
            name.append(getMulticastGroup());
        }
        
        // The responder thread runs this object's run() and reads through receive().
        mSearchResponderThread = new Thread(this, name.toString());
        mSearchResponderThread.start();
        
        // The second thread reads through lreceive() and shares handleRequest and the handler map
        // with the first thread.
        mSSDPListenThread = new Thread(new Runnable() {

            @Override
            public void run() {
                Thread thisThread = Thread.currentThread();

                while (mSSDPListenThread == thisThread) {
                    Thread.yield();
                    Logger.debug(TAG, "[SSDPListenThread] receiving datagram packet ... ");
                    DatagramPacket dp = SSDPMUSocket.this.lreceive();
                    if (null != dp) {
                        try {
                            SSDPRequest request = new SSDPRequest(new String(dp.getData()));
                            handleRequest(request, dp.getAddress().getHostAddress(), dp.getPort());
                        } catch (SSDPException e) {
                            Logger.warning(TAG, e);
                        }
                    }
                    else {
                        /* The socket has been closed, leave current thread */
                        Logger.warning(TAG, "[SSDPListenThread] receiving datagram packet ... ");
                        break;
                    }
                }
                Logger.debug(TAG, "[searchResponderThread] left ");
            }
            
        });
        mSSDPListenThread.start();
        
    }
    
    /* stop the thread handling the socket */
    public void stop() {
        // The fields are cleared before close() so that each loop sees it has been retired,
        // whether it wakes from a null packet or reaches its next check.
        mSearchResponderThread = null;
        mSSDPListenThread = null;
        close();
    }
    
    @Override
    public boolean open(String bindAddr, int port, String multicastGroup) {
        return super.open(bindAddr, port, multicastGroup);
    }
}
