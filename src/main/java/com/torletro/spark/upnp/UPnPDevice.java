/*
 * Publishes this Android device as a UPnP device. It serves an XML device description and three
 * command endpoints through an HTTP server and can also announce itself over SSDP. The constructor
 * registers a commander under the "upnp" prefix on the given server and builds the description
 * URL. start and stop only drive the SSDP announcer. Incoming requests reach DescriptionHandler,
 * which picks a command response or the description by the request's path prefix. Services added
 * here are listed in the description and also advertised by the SSDP device when SSDP is enabled.
 * setToken supplies the address and token that an invoke_disconnect request uses.
 */
package com.torletro.spark.upnp;

import android.os.Build;

import com.torletro.http.server.AbsSimpleStringRequestHandler;
import com.torletro.http.server.CLHttpServer;
import com.torletro.http.server.HttpException;
import com.torletro.http.server.HttpRequest;
import com.torletro.spark.upnp.ssdp.SSDPDevice;
import com.torletro.spark.upnp.ssdp.SSDPMUSocket;
import com.torletro.spark.utilities.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class UPnPDevice {
	private static final String TAG="UPnPDevice";

	private static final String UPNP_DEV_COMMANDER_PREFIX="upnp";
	private static final String HTTP_SERVER_DESC_HANDLER_PREFIX="desc.xml";
	private static final String DEVICE_TYPE="urn:schemas-torletro-com:device:sparkdevice:1";
	private static final String MODEL_NAME="MediaShare";
	private static final String MODEL_NUMBER="1.0";
	private static final String MODEL_URL="http://www.vendor.example/products/mediashare";
	private static final String MODEL_DESCRIPTION="MediaShare Description";
	private static final String MANUFACTURER="ExampleVendor";
	private static final String MANUFACTURER_URL="http://www.vendor.example";
	private static final String SSDP_SERVER_STRING="UPnP/1.0 sparkdevice/1.0";

	private SSDPDevice mSsdpDevice=null; 
	private String mFriendlyName=null;
	private UPnPHttpCommander mUPnPHttpCommander=null;
	private IUPnPDeviceCallback mUPnPDeviceCallback=null;
	private String mUUID="";
	private String mLocalAddress="";
	private String mToken = "";
	private String mIPPort = "";
	/**
	 * Keyed by service type, so adding a second service with the same type replaces the first.
	 */
	private HashMap<String, UPnPService> mServices=new HashMap<String, UPnPService>();

	public UPnPDevice(SSDPMUSocket ssdpSocket, CLHttpServer hs, String uuid,
			String friendlyName, int aging, String androidVersion) throws UPnPExceptions.UPnPException {
		this(ssdpSocket, hs, uuid, friendlyName, aging, androidVersion, true, null);
	}
	
	public UPnPDevice(SSDPMUSocket ssdpSocket, CLHttpServer hs,
			String uuid, String friendlyName, int aging, String androidVersion,
			boolean enableSSDP, IUPnPDeviceCallback callback) 
			throws UPnPExceptions.UPnPException 
	{
		/*
		 * 0. create http commander and add http handlers to http server
		 * 1. create ssdp device
		 */
		mUUID=uuid;
		// Kept so getLocation can put the socket's local address into the description URL.
		mLocalAddress = ssdpSocket.getLocalAddress();
		mUPnPHttpCommander = new UPnPHttpCommander(UPNP_DEV_COMMANDER_PREFIX);
		// All four paths use the same handler class. DescriptionHandler chooses the response by
		// comparing the prefix with these same names, so a name changed here must also change
		// there.
		mUPnPHttpCommander.addHandler(HTTP_SERVER_DESC_HANDLER_PREFIX, new DescriptionHandler());
		mUPnPHttpCommander.addHandler("get_device_info", new DescriptionHandler()); 
		mUPnPHttpCommander.addHandler("heart_beat", new DescriptionHandler()); 
		mUPnPHttpCommander.addHandler("invoke_disconnect", new DescriptionHandler()); 
		// Registered under the same prefix used in the URL built below, so a request for
		// /upnp/desc.xml reaches this commander.
		hs.addCommander(UPNP_DEV_COMMANDER_PREFIX, mUPnPHttpCommander);
		StringBuilder descUrl=new StringBuilder();
		descUrl.append("http://abc:").append(hs.getPort()).append("/").
			append(UPNP_DEV_COMMANDER_PREFIX).append("/").append(HTTP_SERVER_DESC_HANDLER_PREFIX);
		setDescriptionUrl(descUrl.toString());
		if (enableSSDP) {
			// The server string sent in SSDP is "Android/" plus the given version, followed by
			// SSDP_SERVER_STRING.
			mSsdpDevice=new SSDPDevice(ssdpSocket, uuid, descUrl.toString(), aging, 
					"Android/" + androidVersion + " " + SSDP_SERVER_STRING);
		}
		mUPnPDeviceCallback = callback;
		mFriendlyName=friendlyName;
	}
	
	public void start() throws UPnPExceptions.UPnPSocketErrorException {
		if (mSsdpDevice != null) {
			mSsdpDevice.start();
		}
	}
	
	public void stop() throws UPnPExceptions.UPnPSocketErrorException {
		if (mSsdpDevice != null) {
			mSsdpDevice.stop();
		}
	}
	
	/**
	 * Builds the whole description with CRLF line ends. DescriptionHandler passes the request's
	 * local root URL as urlBase, so URLBase names the address the client actually used.
	 */
	public String generateDeviceDescription(String urlBase) {
		StringBuilder sb=new StringBuilder();
		sb.append("<?xml version=\"1.0\"?>").append("\r\n");
		sb.append("<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\r\n");
		//specVersion begin
		sb.append("<specVersion>\r\n");
		sb.append("\t<major>").append("1").append("</major>\r\n");
		sb.append("\t<minor>").append("0").append("</minor>\r\n");
		sb.append("</specVersion>\r\n");
		//specVersion end
		sb.append("<URLBase>").append(urlBase).append("</URLBase>\r\n");
		//device begin
		sb.append("<device>\r\n");
		sb.append("\t<deviceType>").append(DEVICE_TYPE).append("</deviceType>\r\n");
		sb.append("\t<friendlyName>").append(mFriendlyName).append("</friendlyName>\r\n");
		sb.append("\t<manufacturer>").append(MANUFACTURER).append("</manufacturer>\r\n");
		sb.append("\t<manufacturerURL>").append(MANUFACTURER_URL).append("</manufacturerURL>\r\n");
		sb.append("\t<modelDescription>").append(MODEL_DESCRIPTION).append("</modelDescription>\r\n");
		sb.append("\t<modelName>").append(MODEL_NAME).append("</modelName>\r\n");
		sb.append("\t<modelNumber>").append(MODEL_NUMBER).append("</modelNumber>\r\n");
		sb.append("\t<modelURL>").append(MODEL_URL).append("</modelURL>\r\n");
		sb.append("\t<UDN>").append(mUUID).append("</UDN>\r\n");
		// This is an empty string when no service is registered, so the serviceList element is
		// left out.
		sb.append(generateServiceListXml());
		//device end
		sb.append("</device>\r\n");
		sb.append("</root>\r\n");
		return sb.toString();
	}
	
	public void setToken(String token, String IPPort) {
		mToken = token;
		mIPPort = IPPort;
	}
	
	/**
	 * Only get_device_info gets a JSON body. heart_beat, invoke_disconnect and any other type
	 * return an empty string.
	 */
	public String generateCommandResponse(String type) {
		StringBuilder sbJSON = new StringBuilder();
		
		if (type.equals("get_device_info")) {
			String vendor = Build.MANUFACTURER;
			String model = Build.MODEL;
			// This produces a body like {"os": "Android", "model": "<model>", "vendor":
			// "<vendor>"}.
			sbJSON.append("{");
			sbJSON.append("\"os\": ").append("\"Android\", ");
			sbJSON.append("\"model\": ").append("\"" + model + "\", ");
			sbJSON.append("\"vendor\": ").append("\"" + vendor + "\"");
			sbJSON.append("}");
		} else if (type.equals("heart_beat")) {
			// empty response
		} else if (type.equals("invoke_disconnect")) {
			HttpClient client = new DefaultHttpClient();
			String strURI = mIPPort + "/agent/disconnect?apiver=2.0&token=" + mToken;
			HttpGet getMethod = new HttpGet(strURI);
			
			// A failed request is only printed; the disconnect callback below still runs.
			try {
				client.execute(getMethod);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// The callback is optional and is null when the short constructor is used.
			if (mUPnPDeviceCallback != null) {
				mUPnPDeviceCallback.notifyDisconnect();
			}
			
		}
		
		return sbJSON.toString();
	}
	
	/**
	 * Builds a UPnPService from its parts and registers it through the public overload.
	 */
	private void addService(String serviceType, String serviceId, 
			String controlUrl, String eventSubUrl, String scpdUrl) {
		UPnPService upnpService = new UPnPService(serviceType, serviceId, 
				controlUrl, eventSubUrl, scpdUrl);
		addService(upnpService);
	}
	
	/**
	 * When SSDP is disabled the service appears only in the description.
	 */
	public void addService(UPnPService upnpService) {
		Logger.debug(TAG, "[addService]");
		mServices.put(upnpService.getServiceType(),	upnpService);
		if (mSsdpDevice != null) {
			mSsdpDevice.addService(upnpService.getServiceType());
		}
	}
	
	/**
	 * Undoes addService: stops advertising the type, then drops it from the description.
	 */
	private void removeService(String serviceType) {
		if (mSsdpDevice != null) {
			mSsdpDevice.removeService(serviceType);
		}
		mServices.remove(serviceType);
	}
	
	/**
	 * Services appear in HashMap iteration order, so their order in the XML is not fixed.
	 */
	private String generateServiceListXml() {
		Iterator<Map.Entry<String, UPnPService>> itemItr=mServices.entrySet().iterator();
		if (!itemItr.hasNext())
			return "";
		StringBuilder ret=new StringBuilder();
		ret.append("\t<serviceList>\r\n");
		while (itemItr.hasNext()) {
			Map.Entry<String, UPnPService> entry=itemItr.next();
			ret.append("\t\t<service>\r\n");
			ret.append("\t\t\t<serviceType>").
				append(entry.getValue().getServiceType()).
				append("</serviceType>\r\n");
			ret.append("\t\t\t<serviceId>").
				append(entry.getValue().getServiceId()).
				append("</serviceId>\r\n");
			ret.append("\t\t\t<controlURL>").
				append(entry.getValue().getControlUrl()).
				append("</controlURL>\r\n");
			// Null event and SCPD URLs become empty elements rather than the text "null".
			ret.append("\t\t\t<eventSubURL>").
				append((entry.getValue().getEventSubUrl() == null) ? "" : entry.getValue().getEventSubUrl()).
				append("</eventSubURL>\r\n");
			ret.append("\t\t\t<SCPDURL>").
				append((entry.getValue().getScpdUrl() == null) ? "" : entry.getValue().getScpdUrl()).
				append("</SCPDURL>\r\n");
			ret.append("\t\t</service>\r\n");
		}
		ret.append("\t</serviceList>\r\n");
		return ret.toString();
	}
	
	private class DescriptionHandler extends AbsSimpleStringRequestHandler {
		
		public DescriptionHandler() {
			super(null);
		}
		
		@Override
		public String getRequestResponseString(HttpRequest httpReq,
				String reqBody) throws HttpException.HttpStatusException {
			String prefix = httpReq.getPrefixFromURI();
			String ret = null;
			// Any prefix other than the three command names, including desc.xml, gets the device
			// description.
			if (prefix.equals("get_device_info") || prefix.equals("invoke_disconnect") || prefix.equals("heart_beat")) {
				ret = generateCommandResponse(prefix);
			} else {
				ret = generateDeviceDescription(httpReq.localRootUrl);
			}
			
			return ret;
		}
	}
	
	private String descriptionUrlProto = null;
	private String descriptionUrlPostString = null;
	
	private void setDescriptionUrl(String descriptionUrl) {
		int bi = descriptionUrl.indexOf("://") + 3;	// begin index
		descriptionUrlProto = descriptionUrl.substring(0, bi);
		int ei = descriptionUrl.indexOf(':', bi);	// end index
		if (ei < 0)
			ei = descriptionUrl.indexOf('/');
		if (ei < 0)
			ei = descriptionUrl.length();
		descriptionUrlPostString = descriptionUrl.substring(ei);
	}
	
	private String getDescriptionUrl(String currentAddress) {
		return descriptionUrlProto + currentAddress + descriptionUrlPostString;
	}
	
	public String getLocation() {
		return getDescriptionUrl(mLocalAddress);
	}
}
