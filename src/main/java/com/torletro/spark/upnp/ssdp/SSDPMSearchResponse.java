/*
 * Builds the 200 OK reply to an M-SEARCH. ST echoes the search target, USN joins the uuid and the
 * target with "::", and CACHE-CONTROL gives max-age in seconds.
 */
package com.torletro.spark.upnp.ssdp;

public class SSDPMSearchResponse extends SSDPPacket {

    public SSDPMSearchResponse(String st, String uuid, String location, int maxAge,
            String server, String ext ) throws SSDPException {
        setStatusLine("HTTP/1.1 200 OK");
        setParam("ST", st);
        setParam("USN", uuid + "::" + st);
        setParam("LOCATION", location);
        setParam("CACHE-CONTROL", "max-age=" + maxAge);
        setParam("SERVER", server);
        setParam("EXT", ext);
    }
}
