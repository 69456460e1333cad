/*
 * Holds one service entry from a UPnP device description: its type, id, and control,
 * event-subscription and SCPD URLs. getService builds an instance from a DOM service element,
 * making each URL absolute against a base location. It rejects entries lacking a type, id or
 * control URL by returning null. generateXmlString writes the entry back as a service element.
 */
package com.torletro.spark.upnp;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UPnPService {
    private String          mServiceType;
    private String          mServiceId;
    private String          mControlUrl;
    private String          mEventSubUrl;
    private String          mScpdUrl;
    
    /**
     * Used only by getService; fields start null so the mandatory-field check can tell which
     * elements were absent.
     */
    private UPnPService() {
        mServiceType = null;
        mServiceId = null;
        mControlUrl = null;
        mEventSubUrl = null;
        mScpdUrl = null;
    }
    
    public UPnPService(String serviceType, String serviceId, String controlUrl, String eventSubUrl, String scpdUrl) {
        mServiceType = serviceType;
        mServiceId = serviceId;
        mControlUrl = controlUrl;
        mEventSubUrl = eventSubUrl;
        mScpdUrl = scpdUrl;
    }
    
    public String getServiceType() {
        return mServiceType;
    }
    public void setServiceType(String serviceType) {
        this.mServiceType = serviceType;
    }
    public String getServiceId() {
        return mServiceId;
    }
    public void setServiceId(String serviceId) {
        this.mServiceId = serviceId;
    }
    public String getControlUrl() {
        return mControlUrl;
    }
    public void setControlUrl(String controlUrl) {
        this.mControlUrl = controlUrl;
    }
    public String getEventSubUrl() {
        return mEventSubUrl;
    }
    public void setEventSubUrl(String eventSubUrl) {
        this.mEventSubUrl = eventSubUrl;
    }
    public String getScpdUrl() {
        return mScpdUrl;
    }
    public void setScpdUrl(String scpdUrl) {
        this.mScpdUrl = scpdUrl;
    }
    
    /**
     * The output has no newlines, a tab before each child element, and no eventSubURL element.
     */
    public String generateXmlString() {
        String serviceTypeElement = "\t<serviceType>" + mServiceType + "</serviceType>";
        String serviceIdElement = "\t<serviceId>" + mServiceId + "</serviceId>";
        String controlUrlElement = "\t<controlURL>" + mControlUrl + "</controlURL>";
        String scpdUrlElement = "\t<SCPDURL>" + mScpdUrl + "</SCPDURL>";
        String serviceElement = "<service>" + serviceTypeElement +
                serviceIdElement + controlUrlElement + scpdUrlElement + "</service>";
        return serviceElement;
    }
    
    /**
     * Returns null for any node not named "service" (case-insensitive), which lets callers pass
     * every child of a serviceList, whitespace text included. If an element repeats, the last
     * occurrence wins.
     */
    public static UPnPService getService(Node node, String baseUrl) {
        UPnPService service = null;
        if (node.getNodeName().equalsIgnoreCase("service")) {
            service = new UPnPService();
            NodeList props = node.getChildNodes();
            int numProps = props.getLength();
            for (int i = 0; i < numProps; ++i) {
                Node p = props.item(i);
                if (p.getNodeName().equalsIgnoreCase("serviceType") &&
                        p.getChildNodes().getLength() > 0) {
                    service.setServiceType(p.getFirstChild().getNodeValue());
                }
                else if (p.getNodeName().equalsIgnoreCase("serviceId") &&
                        p.getChildNodes().getLength() > 0) {
                    service.setServiceId(p.getFirstChild().getNodeValue());
                }
                else if (p.getNodeName().equalsIgnoreCase("controlURL") &&
                        p.getChildNodes().getLength() > 0) {
                    service.setControlUrl(getCompleteUrl(baseUrl, p.getFirstChild().getNodeValue()));
                }
                else if (p.getNodeName().equalsIgnoreCase("eventSubURL") &&
                        p.getChildNodes().getLength() > 0) {
                    service.setEventSubUrl(getCompleteUrl(baseUrl, p.getFirstChild().getNodeValue()));
                }
                else if (p.getNodeName().equalsIgnoreCase("SCPDURL") &&
                        p.getChildNodes().getLength() > 0) {
                    service.setScpdUrl(getCompleteUrl(baseUrl, p.getFirstChild().getNodeValue()));
                }
            }
            
            // type, id and control URL are mandatory
            if (service.mServiceType == null || service.mServiceType.length() == 0 ||
                    service.mServiceId == null || service.mServiceId.length() == 0 ||
                    service.mControlUrl == null || service.mControlUrl.length() == 0)
                service = null;
        }
        return service;
    }
    
    private static String getCompleteUrl(String baseUrl, String url) {
        String completeUrl;
        if (url.startsWith("http"))
            completeUrl = url;
        else if (url.startsWith("/") && baseUrl != null && baseUrl.endsWith("/"))
            completeUrl = baseUrl + url.substring(1);   // one slash between them
        else
            completeUrl = baseUrl + url;
        return completeUrl;
    }
}
