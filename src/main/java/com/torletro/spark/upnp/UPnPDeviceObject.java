/*
 * Builds a device record from a UPnP device description XML, fetched over HTTP from a location URL
 * or read from a supplied stream. Each constructor stores the UDN and max-age before parsing,
 * because parsing checks the description's UDN against the stored one. Parsing reads the first
 * "device" element, taking its friendlyName and turning each entry of its serviceList into a
 * UPnPService keyed by service type. Relative service URLs are resolved against a base location
 * derived from the description URL, which is only known on the URL path. Parse failures surface as
 * UPnPException subtypes thrown from the constructors.
 */
package com.torletro.spark.upnp;

import com.torletro.spark.httpclient.SparkHttpClient;
import com.torletro.spark.httpclient.SparkHttpClientException;
import com.torletro.spark.utilities.Logger;
import com.torletro.spark.utilities.MiscUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class UPnPDeviceObject {
    private static final String TAG = "UPnPDeviceObject";
    
    private String              mUdn;
    private int                 mMaxAge;
    /**
     * Expiry moment set by setMaxAge as the current Unix time plus mMaxAge, so it moves forward
     * each time setMaxAge is called.
     */
    private long                mTimeoutUTC;
    private String              mRootDeviceDescLocation;
    /**
     * Scheme, host and port prefix of the description URL, ending in '/' when the URL has a path;
     * stays null when the object is built from a stream, since only setRootDeviceDescLocation
     * assigns it.
     */
    private String              mRootDeviceBaseLocation;
    
    private String              deviceType;
    private String              friendlyName;
    /**
     * A later service with the same type replaces the earlier one, because put overwrites by key.
     */
    private HashMap<String, UPnPService> mServices = new HashMap<String, UPnPService>();                // key: serviceType
    
    private String              manufacturer;
    private String              manufacturerUrl;
    private String              modelUrl;
    private String              modelName;
    private String              modelNumber;
    private String              serialNumber;
    
    /**
     * Fetches the description from location; setMaxAge runs before the fetch, so the expiry is
     * counted from construction, not from the end of parsing.
     */
    public UPnPDeviceObject(String udn, String location, int maxAge)
            throws UPnPExceptions.UPnPException {
        mUdn = udn;
        setMaxAge(maxAge);
        parse(location);
    }
    
    public UPnPDeviceObject(String udn, InputStream descIs, int maxAge)
            throws UPnPExceptions.UPnPException {
        mUdn = udn;
        setMaxAge(maxAge);
        parse(descIs);
    }
    
    public String getUdn() {
        return mUdn;
    }
    public void setUdn(String udn) {
        this.mUdn = udn;
    }
    public int getMaxAge() {
        return mMaxAge;
    }
    /**
     * Example: maxAge 1800 at Unix time 1000 gives a timeout of 2800.
     */
    public void setMaxAge(int maxAge) {
        this.mMaxAge = maxAge;
        mTimeoutUTC = MiscUtils.getCurrentUnixtime() + mMaxAge;
    }
    public long getTimeoutUtc() {
        return mTimeoutUTC;
    }
    public String getRootDeviceDescLocation() {
        return mRootDeviceDescLocation;
    }
    /**
     * descLocation must be non-null, since indexOf is called on it directly.
     */
    public void setRootDeviceDescLocation(String descLocation) {
        mRootDeviceDescLocation = descLocation;
        // base location ends after the first '/' following "http(s)://"
        int pos = descLocation.indexOf('/', 8);
        if (pos < 0)
            pos = descLocation.length();
        else
            pos++;
        mRootDeviceBaseLocation = descLocation.substring(0, pos);
    }
    public String getDeviceType() {
        return deviceType;
    }
    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }
    public String getFriendlyName() {
        return friendlyName;
    }
    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }
    
    /**
     * Returns null when no service of that type was parsed or it was removed.
     */
    public UPnPService getUPnPService(String serviceType) {
        return mServices.get(serviceType);
    }
    
    public void removeService(String serviceType) {
        mServices.remove(serviceType);
    }
    
    /**
     * The description location is set first so the base location exists before parse(InputStream)
     * resolves service URLs against it.
     */
    private void parse(String location) throws UPnPExceptions.UPnPException {
        setRootDeviceDescLocation(location);
        try {
            InputStream descIs = SparkHttpClient.sendGetRequestForStreamContent(mRootDeviceDescLocation);
            try {
                parse(descIs);
            } finally {
                descIs.close();
            }
        } catch (IOException e) {
            Logger.warning(TAG, e); // the description was read, or refused, before the close failed
        } catch (SparkHttpClientException e) {
            // Any HTTP client failure becomes a bad-URL error, distinct from the bad-content
            // errors that parse(InputStream) raises.
            throw new UPnPExceptions.UPnPBadDescriptionUrlException("cannot fetch description at " + mRootDeviceDescLocation);
        }
    }

    /**
     * UPnPBadDeviceDescriptionException thrown inside the try is not caught by the catches below,
     * so it propagates to the constructor's caller unchanged.
     */
    private void parse(InputStream descIs)
            throws UPnPExceptions.UPnPException {
        Document doc;
        try {
            Logger.debug(TAG, "start getting and parsing description");
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities from network-supplied descriptions
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // parser does not support these features
            }
            // Entity references stay as reference nodes instead of being replaced by their text.
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            InputSource inSrc = new InputSource(descIs);
            doc = builder.parse(inSrc);
            Logger.debug(TAG, "end getting and parsing description");
            
            NodeList devNodeList = doc.getElementsByTagName("device");
            // getElementsByTagName searches every descendant in document order, so item(0) is the
            // outermost device element; embedded devices are not read.
            Node devNode = devNodeList.item(0);
            if (devNode == null) {
                throw new UPnPExceptions.UPnPBadDeviceDescriptionException("no device in the description");
            }
            NodeList devProperties = devNode.getChildNodes();
            int numNodes = devProperties.getLength();
            // Only direct children are visited; whitespace text nodes match no branch and are
            // skipped.
            for (int i = 0; i < numNodes; ++i) {
                Node propNode = devProperties.item(i);
                
                // The child-count check keeps getFirstChild from returning null on an empty
                // element such as <friendlyName/>.
                if (propNode.getNodeName().equalsIgnoreCase("friendlyName") &&
                        propNode.getChildNodes().getLength() > 0) {
                    friendlyName = propNode.getFirstChild().getNodeValue();
                }
                else if (propNode.getNodeName().equalsIgnoreCase("UDN") &&
                        propNode.getChildNodes().getLength() > 0) {
                    String xmlUdn = propNode.getFirstChild().getNodeValue();
                    // mUdn must be non-null here, since equals is called on it.
                    if (!mUdn.equals(xmlUdn)) {
                        throw new UPnPExceptions.UPnPBadDeviceDescriptionException("urn is not match ssdp(" + mUdn
                                + ") + desc(" + xmlUdn + ")");
                    }
                }
                else if (propNode.getNodeName().equalsIgnoreCase("serviceList")) {
                    NodeList services = propNode.getChildNodes();
                    int numServices = services.getLength();
                    for (int j = 0; j < numServices; ++j) {
                        // getService returns null for whitespace text nodes and for services
                        // lacking a type, id or control URL, so those are dropped.
                        UPnPService upnpSvc = UPnPService.getService(services.item(j), mRootDeviceBaseLocation);
                        if (upnpSvc != null)
                            mServices.put(upnpSvc.getServiceType(), upnpSvc);
                    }
                }
            }
            
        } catch (ParserConfigurationException e) {
            // This branch only prints the trace, so the constructor returns normally with no
            // friendly name and no services.
            e.printStackTrace();
        } catch (SAXException e) {
            throw new UPnPExceptions.UPnPBadDeviceDescriptionException("bad description content");
        } catch (IOException e) {
            throw new UPnPExceptions.UPnPBadDeviceDescriptionException("bad description content");
        }
    }
}
