/*
 * Runs an SSDP search on a multicast socket and turns what comes back into JSON strings for a
 * callback. start() tears down any earlier search, opens a new SSDPMUSocket, registers one handler
 * for NOTIFY messages and one for "HTTP/1.1 200 OK" responses, then launches a sender thread that
 * multicasts an M-SEARCH every 3 s. Both handlers share one dispatch: a status line beginning with
 * HTTP counts as alive, otherwise the NTS header picks alive, update or depart. The socket, the
 * callback and the sender field are shared by start(), stop(), the handlers and the sender thread.
 */
package com.torletro.remotecontrol;

import android.content.Context;
import android.util.Log;

import com.torletro.spark.upnp.ssdp.ISSDPRequestHandler;
import com.torletro.spark.upnp.ssdp.SSDPException;
import com.torletro.spark.upnp.ssdp.SSDPMUSocket;
import com.torletro.spark.upnp.ssdp.SSDPRequest;
import com.torletro.spark.utilities.Logger;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class SSDPClient {
    private static final String TAG = SSDPClient.class.getSimpleName();
    private SSDPMUSocket mSocket = null;
    /**
     * Never null after start(): a null callback is swapped for one that ignores every event, so
     * handlers call it without checks.
     */
    private ISSDPPacketRspCallback mSSDPRspCallback = null;
    /**
     * Non-null while a sender runs; initMsearch starts a sender only when it is null.
     */
    private Thread mMSearchSenderThread = null;
    private Context mContext = null;
    public SSDPClient(Context context){
        mContext = context;
    }
    /**
     * Leaves the context null; it is passed unchanged to each SSDPMUSocket.
     */
    public SSDPClient(){
        this(null);
    }
    private boolean initMUSocket(){
        mSocket = new SSDPMUSocket(mContext);
        mSocket.start();
        return true;
    }
    /**
     * st and mx become the ST and MX headers of the repeated M-SEARCH; the two handler keys
     * registered here are the ones stop() removes.
     */
    public void start(String st, String mx, ISSDPPacketRspCallback callback) throws SSDPException{
        stop(); // a search still running ends before this one
        if(initMUSocket()){
            if(callback==null){
                callback = new DummySSDPRspCallback();
            }
            mSSDPRspCallback = callback;
            mSocket.addSSDPRequestHandler("NOTIFY * HTTP/1.1", new NotifyHandler());
            mSocket.addSSDPRequestHandler("HTTP/1.1 200 OK", new PassiveRspHandler());
            initMsearch(st,mx);
        }
    }
    /**
     * Handlers are removed before the socket stops; with no socket yet only the sender field is
     * cleared.
     */
    public void stop(){
        if(mSocket!=null){
            mSocket.removeSSDPRequestHandler("NOTIFY * HTTP/1.1");
            mSocket.removeSSDPRequestHandler("HTTP/1.1 200 OK");
            mSocket.stop();
        }
        // The sender ends with its socket; a start from now on sends its own request at once.
        mMSearchSenderThread = null;
    }
    private class DummySSDPRspCallback implements ISSDPPacketRspCallback{
        @Override
        public void alive(String jsonStr) {
        }
        @Override
        public void depart(String jsonStr) {
        }
        @Override
        public void update(String jsonStr) {
        }
    }
    /**
     * A status line starting with HTTP, in any case, counts as alive; otherwise NTS ssdp:alive,
     * ssdp:update or ssdp:byebye maps to alive, update or depart, and a missing or other NTS is
     * only logged.
     */
    private class NotifyHandler extends PacketToJSON implements ISSDPRequestHandler{
        @Override
        public void handleRequest(SSDPRequest request, String remoteAddr,
                int remotePort) {
            String statusLine = request.getStatusLine();
            if(statusLine.toUpperCase().startsWith("HTTP")){
                mSSDPRspCallback.alive(toJSON(request));
            }else{
                String nts = request.getParam("NTS");
                Logger.debug(TAG, "receive request from " + remoteAddr + ":" + remotePort + " - nts=" + nts);
                if(nts!=null){
                    if(nts.equals("ssdp:alive")){
                        mSSDPRspCallback.alive(toJSON(request));
                    } else if(nts.equals("ssdp:update")){
                        mSSDPRspCallback.update(toJSON(request));
                    } else if(nts.equals("ssdp:byebye")){
                        mSSDPRspCallback.depart(toJSON(request));
                    }
                }
            }
        }
    }
    /**
     * Same dispatch as NotifyHandler; search responses start with HTTP, so they reach alive.
     */
    private class PassiveRspHandler extends PacketToJSON implements ISSDPRequestHandler{
        @Override
        public void handleRequest(SSDPRequest request, String remoteAddr,
                int remotePort) {
            String statusLine = request.getStatusLine();
            if(statusLine.toUpperCase().startsWith("HTTP")){
                mSSDPRspCallback.alive(toJSON(request));
            }else{
                String nts = request.getParam("NTS");
                Logger.debug(TAG, "receive request from " + remoteAddr + ":" + remotePort + " - nts=" + nts);
                if(nts!=null){
                    if(nts.equals("ssdp:alive")){
                        mSSDPRspCallback.alive(toJSON(request));
                    } else if(nts.equals("ssdp:update")){
                        mSSDPRspCallback.update(toJSON(request));
                    } else if(nts.equals("ssdp:byebye")){
                        mSSDPRspCallback.depart(toJSON(request));
                    }
                }
            }
        }
    }
	/**
	 * Builds a flat JSON object with one string member per header, keys lowercased in the English
	 * locale and both sides escaped, in the map's iteration order: NTS: ssdp:alive and LOCATION: x
	 * give {"nts":"ssdp:alive","location":"x"}, and no headers give {}.
	 */
	class PacketToJSON{
        public String toJSON(SSDPRequest packet){
            Iterator<Map.Entry<String, String>> entries = packet.getParams().entrySet().iterator();
            int i=0;
            String jsonStr ="{";
            while (entries.hasNext()) {
                Map.Entry<String, String> entry = entries.next();
                String headerTmp = entry.getKey();
                String valueTmp =  entry.getValue();
                if(i>0) jsonStr+=",";
                jsonStr +="\""+escapeJson(headerTmp.toLowerCase(Locale.ENGLISH))+"\":\""+escapeJson(valueTmp)+"\"";
                i++;
            }
            jsonStr +="}";
            Log.i(TAG, "jsonStr:" + jsonStr);
            return jsonStr;
        }
    }
    /**
     * Quote, backslash, newline, carriage return and tab get short escapes; any other character
     * below 0x20 becomes a backslash, the letter u and four lowercase hex digits, so 0x01 gives
     * u0001 after the backslash. The rest, non-ASCII included, is copied, and null gives null.
     */
    private static String escapeJson(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format(Locale.ENGLISH, "\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }
    /**
     * Resends the same request until its socket reports closed. That check runs only after each 3
     * s sleep, so stop() ends the loop within about 3 s; the socket of a later start is not its own.
     */
    class MSearchSender extends Thread{
        String mRequestData = null;
        public MSearchSender(String data){
            mRequestData = data;
        }
        @Override
        public void run() {
            try {
                // A sender with no socket opens its own, which has no handlers registered.
                if(mSocket==null){
                    initMUSocket();
                }
                SSDPMUSocket socket = mSocket;
                while(true){
                    // Sent to the SSDP multicast group and port that the HOST header names.
                    socket.msend("239.255.255.250", 1900, mRequestData);
                    Thread.sleep(3000);
                    if(socket.isClosed()){
                        break;
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Clearing the field, while it still names this sender, lets a later initMsearch start
            // a new one.
            if(mMSearchSenderThread == this){
                mMSearchSenderThread = null;
            }
        }
    }
    private void initMsearch(String st, String mx){
        SSDPRequest request = new SSDPRequest();
        request.setStatusLine("M-SEARCH * HTTP/1.1");
        try {
            request.setParam("MX", mx);
            request.setParam("HOST", "239.255.255.250:1900");
            request.setParam("MAN", "\"ssdp:discover\"");
            request.setParam("ST", st);
        } catch (SSDPException e) {
            e.printStackTrace();
        }
        String data = request.getData();
        Logger.debug(TAG, data);
        // Only one sender runs at a time; stop() lets the next start send its own st/mx.
        if(mMSearchSenderThread==null){
            mMSearchSenderThread = new MSearchSender(data);
            mMSearchSenderThread.start();
        }
    }
    @Override
    protected void finalize() throws Throwable {
        if(mSocket!=null){
            mSocket.removeSSDPRequestHandler("NOTIFY * HTTP/1.1");
            mSocket.removeSSDPRequestHandler("HTTP/1.1 200 OK");
            mSocket.stop();
        }
        super.finalize();
    }
}
