/*
 * Discovers devices that offer the RemoteControl service over SSDP, keeps them in a map keyed by
 * USN, and connects to the one the user picks. The SSDP callbacks alive, update and depart parse
 * each announcement's JSON and fetch and parse the XML description at its location. They store the
 * resulting UPnPDeviceInfo and pass the whole map to every registered listener.
 * connectRemoteServer runs the handshake on a worker thread: it stops discovery and takes the
 * chosen device. It then follows either the version-2 chain (app list, authentication, connect,
 * control info) or the version-1 chain, and reports one ConnectResult through the matching
 * listener callback. The current device, player info and remote-control object are shared fields
 * filled in step by step, so each step relies on the earlier ones having set them.
 */
package com.torletro.remotecontrol;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class UPnPServiceHelper implements ISSDPPacketRspCallback {
	private static final String TAG = UPnPServiceHelper.class.getSimpleName();
	/**
	 * Matched as a substring against each service's serviceType in the description; only a service
	 * whose type contains it produces a control URL.
	 */
	private static final String mStrSpecifiedService = "RemoteControl";

	private ArrayList<UPnPServiceHelperListener> listenerList = new ArrayList<UPnPServiceHelperListener>();
	private MainActivity mHostActivity;

	/**
	 * Raw map from USN string to UPnPDeviceInfo. An entry is replaced on each alive or update for
	 * the same USN, and the map is handed as is to listeners and to getDeviceList and read by the
	 * connect thread.
	 */
	private HashMap mDeviceHashMap = new HashMap();
	private SSDPClient m_client = null;

	/**
	 * Set by the connect thread before the handshake starts; every handshake step reads its
	 * control URL and USN.
	 */
	private UPnPDeviceInfo mCurrServiceDeviceInfo = null;
	/**
	 * Built by GenPlayerObjectV1 or GenPlayerObjectV2, then filled in further by connect and
	 * getControlInfo with the token, relative path and UDP data.
	 */
	private PlayerInfo mCurrServicePlayerInfo = null;
	/**
	 * Created only once a handshake reaches the step that launches the remote app; null until
	 * then.
	 */
	private ServiceRemoteControl mCurrentServiceRemoteCtrl = null;

	private MainUtilCore mMainUtilCore;
	private PreferencesManager mPreferenceMgr;

	public UPnPServiceHelper(MainActivity host) {
		mHostActivity = host;
		m_client = new SSDPClient();

		mMainUtilCore = mHostActivity.getMainUtilCore();
		mPreferenceMgr = mHostActivity.getPreferenceMgr();
	}

	public DeviceKernelPlugin getDeviceKernelPlugin() {
		return mHostActivity.getDeviceKernelPlugin();
	}

	public ServiceRemoteControl getCurrentServiceRemoteControl() {
		return mCurrentServiceRemoteCtrl;
	}

	public PlayerInfo getCurrentServicePlayerInfo() {
		return mCurrServicePlayerInfo;
	}

	public void startDeviceDiscovery() {
		// Discovery starts only when queryWifiStatus returns true; otherwise nothing is sent and
		// no callback follows. The arguments reach start as MX first, then the search target.
		if (mMainUtilCore.queryWifiStatus(mHostActivity.getString(R.string.connect_wifi))) {
			start("3", "urn:schemas-torletro-com:service:RemoteControl:1");
		}
	}

	public void addDeviceUpdateListener(UPnPServiceHelperListener listener) {
		listenerList.add(listener);
	}

	public void removeDeviceUpdateListener(UPnPServiceHelperListener listener) {
		listenerList.remove(listener);
	}

	/**
	 * All invokeListener methods lock this object, the same monitor the connect thread uses for
	 * its busy check. Notifications from SSDP callbacks and from the connect thread therefore
	 * never interleave, and each runs on the caller's thread.
	 */
	synchronized public void invokeListenerDeviceUpdate() {
		for (int i = 0; i < listenerList.size(); i++) {
			UPnPServiceHelperListener listener = listenerList.get(i);
			listener.onDeviceInfoUpdate(mDeviceHashMap);
		}
	}

	synchronized public void invokeListenerNeedPassword(String usn) {
		for (int i = 0; i < listenerList.size(); i++) {
			UPnPServiceHelperListener listener = listenerList.get(i);
			listener.onConnectNeedPassword(usn);
		}
	}

	synchronized public void invokeListenerConnectSuccess(String usn) {
		for (int i = 0; i < listenerList.size(); i++) {
			UPnPServiceHelperListener listener = listenerList.get(i);
			listener.onConnectSuccess(usn);
		}
	}

	synchronized public void invokeListenerConnectFail(String usn) {
		for (int i = 0; i < listenerList.size(); i++) {
			UPnPServiceHelperListener listener = listenerList.get(i);
			listener.onConnectFail(usn);
		}
	}

	synchronized public void invokeListenerNeedWifi() {
		for (int i = 0; i < listenerList.size(); i++) {
			UPnPServiceHelperListener listener = listenerList.get(i);
			listener.onNeedWifi();
		}
	}

	synchronized public void invokeListenerVersionNotSupport() {
		for (int i = 0; i < listenerList.size(); i++) {
			UPnPServiceHelperListener listener = listenerList.get(i);
			listener.onVersionNotSupport();
		}
	}

	public HashMap getDeviceList() {
		return mDeviceHashMap;
	}

	/* 開始搜尋裝置 */
	private void start(String MX, String ST) {
		try {
			// SSDPClient calls back into alive, depart and update on this object; a failure to
			// start is only logged.
			m_client.start(ST, MX, this);
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage());
		}
	}

	/* 停止搜尋裝置 */
	public void stop() {
		m_client.stop();
	}

	/* 停止搜尋裝置並且把所有儲存的裝置資料都給清空 */
	public void stopAndCleanData() {
		stop();
		// Listeners are not told about the clearing; they see the empty map on the next update.
		mDeviceHashMap.clear();
	}

	@Override
	public void alive(String jsonStr) {
		// An announcement is stored only if its description could be fetched and parsed. On any
		// failure parseDeviceInfo returns null, and the map and listeners are left untouched.
		UPnPDeviceInfo deviceInfo = parseDeviceInfo(jsonStr);
		if (deviceInfo != null) {
			mDeviceHashMap.put(deviceInfo.mUsn, deviceInfo);
			invokeListenerDeviceUpdate();
		}
	}

	@Override
	public void depart(String jsonStr) {
		JSONObject jsonObj = null;

		try {
			jsonObj = new JSONObject(jsonStr);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			return;
		}

		// Listeners are notified even when the USN was not in the map.
		String usn = Utility.getJsonString(jsonObj, "usn");
		if (mDeviceHashMap.containsKey(usn)) {
			mDeviceHashMap.remove(usn);
		}

		invokeListenerDeviceUpdate();
	}

	@Override
	public void update(String jsonStr) {
		// Handled the same way as alive: a fresh description replaces the entry with the same USN.
		UPnPDeviceInfo deviceInfo = parseDeviceInfo(jsonStr);
		if (deviceInfo != null) {
			mDeviceHashMap.put(deviceInfo.mUsn, deviceInfo);
			invokeListenerDeviceUpdate();
		}
	}

	private UPnPDeviceInfo parseDeviceInfo(String jsonStr) {
		JSONObject jsonObj = null;

		try {
			jsonObj = new JSONObject(jsonStr);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			return null;
		}

		UPnPDeviceInfo deviceInfo = new UPnPDeviceInfo();

		// parse basic Info
		String locationIP = "";

		String location = Utility.getJsonString(jsonObj, "location");
		// Without a location there is nothing to fetch, so the announcement is dropped.
		if (location == null)
			return null;

		int offset = location.lastIndexOf(":");
		if (offset < 0)
			offset = location.length() - 1;

		try {
			// If the location is shorter than 7 characters, or its colon comes before index 7,
			// substring throws and the device is dropped.
			locationIP = location.substring(7, offset);
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage());
			Log.e(TAG, "location:" + location);
			return null;

		}

		String usn = Utility.getJsonString(jsonObj, "usn");

		try {
			// parse external location info
			// parse device info
			String deviceName = "";
			String iconUrl = "";
			String controlURL = "";

			HttpRequestInfo httpRequestInfo = Utility.performHttpRequest(location, "GET");

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				// External entity resolution is turned off where the parser supports it; an
				// unsupported feature is ignored and parsing goes on with the defaults.
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new ByteArrayInputStream(httpRequestInfo.getResultString().getBytes("UTF-8")));

			Element docEle = doc.getDocumentElement();
			// Every device element is scanned, so if several carry a friendlyName, the last one
			// found wins.
			NodeList deviceNodeList = docEle.getElementsByTagName("device");

			for (int i = 0; i < deviceNodeList.getLength(); i++) {
				Node deviceNode = deviceNodeList.item(i);
				NodeList propertyNodeList = deviceNode.getChildNodes();

				for (int j = 0; j < propertyNodeList.getLength(); j++) {
					Node propertyNodeItem = propertyNodeList.item(j);
					String strProperty = propertyNodeItem.getNodeName();

					if (strProperty.equalsIgnoreCase("friendlyName"))
						deviceName = propertyNodeItem.getFirstChild().getNodeValue();
				}

			}

			NodeList iconNodeList = docEle.getElementsByTagName("icon");
			for (int i = 0; i < iconNodeList.getLength(); i++) {
				Node deviceNode = iconNodeList.item(i);
				NodeList propertyNodeList = deviceNode.getChildNodes();

				for (int j = 0; j < propertyNodeList.getLength(); j++) {
					Node propertyNodeItem = propertyNodeList.item(j);
					String strProperty = propertyNodeItem.getNodeName();

					if (strProperty.equalsIgnoreCase("url")) {
						// The icon URL is the full location string with the icon's url text
						// appended. Scanning stops at the first icon that yields a non-empty
						// value.
						iconUrl = location + propertyNodeItem.getFirstChild().getNodeValue();
					}
					if (iconUrl.length() > 0)
						break;
				}
				if (iconUrl.length() > 0)
					break;
			}

			String tmpServiceType = "";
			String tmpControlURL = "";
			String tmpControlProtocol = "";
			String tmpControlPort = "";

			NodeList serviceNodeList = docEle.getElementsByTagName("service");
			for (int i = 0; i < serviceNodeList.getLength(); i++) {
				Node deviceNode = serviceNodeList.item(i);
				NodeList propertyNodeList = deviceNode.getChildNodes();

				for (int j = 0; j < propertyNodeList.getLength(); j++) {
					Node propertyNodeItem = propertyNodeList.item(j);
					String strProperty = propertyNodeItem.getNodeName();

					if (strProperty.equalsIgnoreCase("serviceType")) {
						tmpServiceType = propertyNodeItem.getFirstChild().getNodeValue();
					} else if (strProperty.equalsIgnoreCase("controlURL")) {
						tmpControlURL = propertyNodeItem.getFirstChild().getNodeValue();
					} else if (strProperty.equalsIgnoreCase("controlProtocol")) {
						tmpControlProtocol = propertyNodeItem.getFirstChild().getNodeValue();
					} else if (strProperty.equalsIgnoreCase("controlPort")) {
						tmpControlPort = propertyNodeItem.getFirstChild().getNodeValue();
					}
				}

				if (tmpServiceType.contains(mStrSpecifiedService) && !tmpControlURL.contains("http://")) {
					if (tmpControlProtocol.length() == 0)
						tmpControlProtocol = "http";

					controlURL = tmpControlProtocol + "://" + locationIP + ":" + tmpControlPort + tmpControlURL;
					break;
				}
			}

			deviceInfo.mLocationIP = locationIP;
			deviceInfo.mLocation = location;
			deviceInfo.mDeviceName = deviceName;
			deviceInfo.mIconUrl = iconUrl;
			deviceInfo.mControlUrl = controlURL;
			deviceInfo.mUsn = usn;
			// A control URL containing "agent", like the example above, marks API version 2. Any
			// other URL, including the empty one left when no service matched, gives version 1.
			if(deviceInfo.mControlUrl.contains("agent")) {
				deviceInfo.mAPIVersion = 2;
			} else {
				deviceInfo.mAPIVersion = 1;
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			deviceInfo = null;
		} catch (SAXException e) {
			e.printStackTrace();
			deviceInfo = null;
		} catch (IOException e) {
			e.printStackTrace();
			deviceInfo = null;
		} catch (Exception e) {
			deviceInfo = null;
		}
		return deviceInfo;
	}

	public void startMediaShare() {
		// Works only while the kernel plugin is not started. It starts the local UPnP service
		// under this device's ID and model name and turns on image and video library sharing. The
		// plugin's location is later sent to the remote side by startPlayer1 and connect.
		if (!getDeviceKernelPlugin().isStarted()) {

			String strDeviceID = mMainUtilCore.getDeviceID();
			String strFriendlyName = mMainUtilCore.getDeviceModelName();

			getDeviceKernelPlugin().startUpnpService(strDeviceID, strFriendlyName);
			if (!getDeviceKernelPlugin().isImageLibraryShared()) {
				getDeviceKernelPlugin().shareImageLibrary(true);
			}
			if (!getDeviceKernelPlugin().isVideoLibraryShared()) {
				getDeviceKernelPlugin().shareVideoLibrary(true);
			}
		}
	}
	
	/**
	 * Busy flag for the connect thread, checked and set under this object's monitor and cleared in
	 * finally. A second connect request made while one is running returns without any listener
	 * callback.
	 */
	private volatile boolean mIsConnecting = false;

	public void connectRemoteServer(final String usn) {
		// The USN is saved as the last server and media sharing starts on the caller's thread,
		// before the busy check. Both happen even if the worker thread later skips the connection.
		mPreferenceMgr.setPreferencesString("LastConnectServerUsn", usn);
		startMediaShare();

		// 開始連線
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (UPnPServiceHelper.this) {
					if(mIsConnecting == true) return;
					mIsConnecting = true;
				}
				try {
					// An unknown USN fails at once, without stopping discovery.
					if (!mDeviceHashMap.containsKey(usn)) {
						invokeListenerConnectFail(usn);
					} else {
						// 停掉裝置搜尋
						stop();
						mCurrServiceDeviceInfo = (UPnPDeviceInfo) mDeviceHashMap.get(usn);
						// Everything from here on, including the listener callbacks, runs on this
						// worker thread.
						connectRemoteServerImpl();
					}
				} finally {
					mIsConnecting = false;
				}
			}
		});

		t.start();
	}

	/* 連線至遠端裝置的實作 */
	private void connectRemoteServerImpl() {
		Log.e(TAG, "connectRemoteServerImpl deviceName:" + mCurrServiceDeviceInfo.mDeviceName);
		Log.e(TAG, "connectRemoteServerImpl usn:" + mCurrServiceDeviceInfo.mUsn);
		Log.e(TAG, "connectRemoteServerImpl controlUrl:" + mCurrServiceDeviceInfo.mControlUrl);

		ConnectResult connectResult;
		// The API version set in parseDeviceInfo selects the handshake, and each ConnectResult
		// maps to exactly one listener call.
		if(mCurrServiceDeviceInfo.mAPIVersion == 2) { //New version
			connectResult = connectRemoteServerImplV2();
		} else { //Old version
			connectResult = connectRemoteServerImplV1();
		}

		switch (connectResult) {
		case RETURN_FALSE:
			invokeListenerConnectFail(mCurrServiceDeviceInfo.mUsn);
			break;
		case RETURN_TRUE:
			invokeListenerConnectSuccess(mCurrServiceDeviceInfo.mUsn);
			break;
		case NEED_PASSWORD:
			invokeListenerNeedPassword(mCurrServiceDeviceInfo.mUsn);
			break;
		case VERSION_NOT_SUPPORT:
			invokeListenerVersionNotSupport();
			break;
		case NEED_WIFI:
			invokeListenerNeedWifi();
			break;
		}
	}
	
	private ConnectResult connectRemoteServerImplV2() {
		ConnectResult connectResult = GenPlayerObjectV2();
		// Any result other than RETURN_TRUE, including VERSION_NOT_SUPPORT, ends the handshake
		// here.
		if (connectResult.equals(ConnectResult.RETURN_FALSE))
			return connectResult;

		if (!connectResult.equals(ConnectResult.RETURN_TRUE))
			return connectResult;

		// The password stored for this device, or an empty string, is used for both authentication
		// and connect. A 401 from authentication becomes NEED_PASSWORD, after which setPassword
		// can store a new one before the next attempt.
		String strPassword = getPassword();
		mCurrServicePlayerInfo.mPasskey = strPassword;
		Boolean bReturn = false;

		connectResult = authentication(strPassword);
		if (!connectResult.equals(ConnectResult.RETURN_TRUE))
			return connectResult;

		connectResult = connect(strPassword);
		if (!connectResult.equals(ConnectResult.RETURN_TRUE))
			return connectResult;

		mCurrentServiceRemoteCtrl = new ServiceRemoteControl(mHostActivity, mCurrServicePlayerInfo,
				mCurrServiceDeviceInfo);

		// 啟動PC端RemoteControl
		mCurrentServiceRemoteCtrl.launchApp();

		// 接新版的RemoteControl
		connectResult = getControlInfo();
		// Failing to read control info does not fail the connection; the result is forced back to
		// RETURN_TRUE.
		bReturn = connectResult.equals(ConnectResult.RETURN_TRUE);
		if (!bReturn) {
			connectResult = ConnectResult.RETURN_TRUE;
		}

		return connectResult;
	}

	private ConnectResult connectRemoteServerImplV1() {
		ConnectResult connectResult = GenPlayerObjectV1();
		if (!connectResult.equals(ConnectResult.RETURN_TRUE))
			return connectResult;

		String strPassword = getPassword();
		mCurrServicePlayerInfo.mPasskey = strPassword;

		// In version 1, a 401 from StartServer is a plain failure; this path never returns
		// NEED_PASSWORD.
		connectResult = startPlayer1(strPassword);
		if (connectResult.equals(ConnectResult.RETURN_TRUE)) {
			mCurrentServiceRemoteCtrl = new ServiceRemoteControl(mHostActivity, mCurrServicePlayerInfo,
					mCurrServiceDeviceInfo);

			// 啟動遠端 Media2PC app
			mCurrentServiceRemoteCtrl.startApplication();

			return ConnectResult.RETURN_TRUE;
		}

		return connectResult;
	}

	// 由ConnectResult返回值可以Deligate事件handler
	/* 連接到遠端裝置，舊版本連線協定 */
	private ConnectResult startPlayer1(String strPassword) {
		String cmd = "StartServer";

		String localLocation = getDeviceKernelPlugin().getLocation();
		String usn = mMainUtilCore.getDeviceID() + "::upnp:rootdevice";

		String controlURL = mCurrServiceDeviceInfo.mControlUrl;
		// The query carries the local plugin location and a USN made of this device's ID plus
		// "::upnp:rootdevice". Only the password is URI-encoded.
		String urlBase = controlURL + "?app=Media2PC&cmd=" + cmd + "&LOCATION=" + localLocation + "&USN=" + usn;

		String url = urlBase + "&passKey=" + Utility.encodeURIComponent(strPassword);
		HttpRequestInfo httpRequestInfo = Utility.performHttpRequest(url, "POST");
		int result = httpRequestInfo.getResponseCode();

		// Any status other than 401, including server errors, counts as success.
		if (result == 401) {
			return ConnectResult.RETURN_FALSE;
		} else {
			return ConnectResult.RETURN_TRUE;
		}
	}

	/* 連接到遠端裝置，取得遠端裝置的密碼處理 */
	private String getPassword() {
		// get device UUID
		int usnSepOffset = mCurrServiceDeviceInfo.mUsn.indexOf("::");
		// The UUID is the USN from index 5 up to "::". For example, "uuid:abc::upnp:rootdevice"
		// has "::" at 8, which gives "abc".
		if (usnSepOffset < 0)
			usnSepOffset = 42;
		String deviceUUID = mCurrServiceDeviceInfo.mUsn.substring(5, usnSepOffset);

		// Passwords are stored per device UUID, so each remote device keeps its own; the result is
		// an empty string when none was saved.
		String strPassword = mPreferenceMgr.getTargetPreferencesString(deviceUUID, "password", "");
		return strPassword;
	}

	/* 連接到遠端裝置，儲存遠端裝置的密碼處理 */
	public void setPassword(String strPassword) {
		// get device UUID
		int usnSepOffset = mCurrServiceDeviceInfo.mUsn.indexOf("::");
		// Uses the same UUID rule as getPassword, so the saved password is found on the next
		// connect. It needs mCurrServiceDeviceInfo from an earlier connect attempt.
		if (usnSepOffset < 0)
			usnSepOffset = 42;
		String deviceUUID = mCurrServiceDeviceInfo.mUsn.substring(5, usnSepOffset);

		// save Password
		mPreferenceMgr.setTargetPreferencesString(deviceUUID, "password", strPassword);
	}

	/* 連接到遠端裝置，取得遠端裝置資訊 media2pc */
	private ConnectResult GenPlayerObjectV1() {
		String url = mCurrServiceDeviceInfo.mControlUrl + "?query=GetApplication";
		HttpRequestInfo httpRequestInfo = Utility.performHttpRequest(url, "GET");
		String strResult = httpRequestInfo.getResultString();

		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject(strResult);
		} catch (JSONException e) {
			e.printStackTrace();
			return ConnectResult.RETURN_FALSE;
		}
		// Only the first SupportedAPPList entry is used. That entry is itself a JSON string and is
		// parsed again, and an empty list fails the handshake.
		ArrayList<String> arrayOfSupportedAPP = Utility.getStringListFromJsonArray(Utility.getJsonArray(jsonObj,
				"SupportedAPPList"));
		PlayerInfo playerInfo = new PlayerInfo();

		// 支援多個Services，但只抓取第一個
		if (arrayOfSupportedAPP.size() > 0) {
			String infoString = arrayOfSupportedAPP.get(0);

			// 找出所支援的application
			JSONObject itemObj = null;
			try {
				itemObj = new JSONObject(infoString);
			} catch (JSONException e) {
				e.printStackTrace();
				return ConnectResult.RETURN_FALSE;
			}
			
			String strUdpPort = Utility.getJsonString(itemObj, "UDP");
			String strAPPID = Utility.getJsonString(itemObj, "APPID");
			ArrayList<String> moduleList = Utility.getStringListFromJsonArray(Utility.getJsonArray(itemObj, "Modules"));

			// The free build requires RemoteControl among SupportedFeatures; the paid build skips
			// this check.
			if (mMainUtilCore.isFreeVersion()) {
				ArrayList<String> supportedFeatures = Utility.getStringListFromJsonArray(Utility.getJsonArray(itemObj,"SupportedFeatures"));
				if(!supportedFeatures.contains("RemoteControl"))  return ConnectResult.VERSION_NOT_SUPPORT;
			}
			
			playerInfo.mUdpPort = strUdpPort;
			playerInfo.mModuleArray = moduleList;
			playerInfo.mAppID = strAPPID;
			playerInfo.mApiVersion = mCurrServiceDeviceInfo.mAPIVersion;
		} else {
			return ConnectResult.RETURN_FALSE;
		}
		mCurrServicePlayerInfo = playerInfo;
		return ConnectResult.RETURN_TRUE;
	}

	/* 連接到遠端裝置，取得遠端裝置資訊 */
	private ConnectResult GenPlayerObjectV2() {
		String controlURL = mCurrServiceDeviceInfo.mControlUrl;
		String url = controlURL + "get_app_list?apiver=2.0";

		HttpRequestInfo httpRequestInfo = Utility.performHttpRequest(url, "GET");
		String strResult = httpRequestInfo.getResultString();
		JSONObject jsonObj = null;
		try {
			// The first and last characters of the reply are removed before parsing, so a single
			// object wrapped in one outer pair such as brackets parses. A reply too short for this
			// is caught and fails.
			strResult = strResult.substring(1, strResult.length() - 1);

			jsonObj = new JSONObject(strResult);
		} catch (JSONException e) {
			e.printStackTrace();
			return ConnectResult.RETURN_FALSE;
		} catch (Exception e) {
			e.printStackTrace();
			return ConnectResult.RETURN_FALSE;
		}
		String strAPPVersion = Utility.getJsonString(jsonObj, "app_version");
		String strAPPName = Utility.getJsonString(jsonObj, "app_name");
		String strAPPID = Utility.getJsonString(jsonObj, "app_id");
		String strAPPVersionType = Utility.getJsonString(jsonObj, "app_version_type");

		ArrayList<String> serviceList = Utility.getStringListFromJsonArray(Utility.getJsonArray(jsonObj,
				"supported_services"));

		// serviceList 不支援 MediaSync
		if(serviceList.contains("MediaSync")) {
			serviceList.remove("MediaSync");
		}

		PlayerInfo playerInfo = new PlayerInfo();
		playerInfo.mAppVersion = Float.parseFloat(strAPPVersion);
		playerInfo.mAppName = strAPPName;
		playerInfo.mAppID = strAPPID;
		playerInfo.mAppVersionType = strAPPVersionType;
		playerInfo.mSupportServiceArray = serviceList;
		playerInfo.mApiVersion = mCurrServiceDeviceInfo.mAPIVersion;

		//Set Low mode
		if (mMainUtilCore.isFreeVersion()) {
			playerInfo.mLowEndApp = true;
			for (int i = 0; i < playerInfo.mSupportServiceArray.size(); ++i) {
				if (playerInfo.mSupportServiceArray.get(i).compareTo("RemoteControl") == 0) {
					playerInfo.mLowEndApp = false;
				}
			}
		}
		
		// Check whether current version of remote server can access
		Boolean version_accept = false;
		// This method is called only from the version-2 handshake, where mAPIVersion is 2, so
		// acceptance there comes from the version-type table in isAcceptedVersion.
		if(mCurrServiceDeviceInfo.mAPIVersion == 1 && playerInfo.mLowEndApp) {
			version_accept = false;
		} else if(mCurrServiceDeviceInfo.mAPIVersion == 2) {
			version_accept = isAcceptedVersion(playerInfo.mAppVersionType);
		} else {
			version_accept = true;
		}
		
		if(!version_accept)
			return ConnectResult.VERSION_NOT_SUPPORT;

		mCurrServicePlayerInfo = playerInfo;
		return ConnectResult.RETURN_TRUE;
	}

	/* 連接到遠端裝置後，需再進行驗證 */
	private ConnectResult authentication(String strPassword) {
		String deviceAppid = getFreePaidDeviceAppID();

		String controlURL = mCurrServiceDeviceInfo.mControlUrl;
		String urlBase = controlURL + "authentication?apiver=2.0&pass=";

		// The password, device ID and app ID are URI-encoded. The log line below prints only the
		// base URL, without the query.
		String url = urlBase + Utility.encodeURIComponent(strPassword)
				+ "&uuid="+ Utility.encodeURIComponent(mMainUtilCore.getDeviceID())
				+ "&deviceappid="+ Utility.encodeURIComponent(deviceAppid);

		Log.e(TAG, "authentication url:" + controlURL + "authentication");

		HttpRequestInfo httpRequestInfo = Utility.performHttpRequest(url, "GET");
		int result = httpRequestInfo.getResponseCode();

		// A 401 means the stored password was refused and yields NEED_PASSWORD; any other status
		// counts as success.
		if (result == 401)
			return ConnectResult.NEED_PASSWORD;
		else
			return ConnectResult.RETURN_TRUE;
	}

	/* 連接到遠端裝置，通知遠端裝置連接結果 */
	private ConnectResult connect(String strPassword) {
		String strService = "";
		String strAppID = "";

		String localLocation = getDeviceKernelPlugin().getLocation();

		// Each supported service becomes its own parameter. For example, [RemoteControl, Foo]
		// gives "&service=RemoteControl&service=Foo".
		for (int i = 0; i < mCurrServicePlayerInfo.mSupportServiceArray.size(); i++) {
			strService += "&service=";
			strService += mCurrServicePlayerInfo.mSupportServiceArray.get(i);
		}
		
		strAppID = mCurrServicePlayerInfo.mAppID;
		
		String connectUrlBase = "connect?uuid=" + Utility.encodeURIComponent(mMainUtilCore.getDeviceID())
				+ "&pass=" + Utility.encodeURIComponent(strPassword) + "&apiver=2.0" + "&app="+ Utility.encodeURIComponent(strAppID)
				+ "&location=" + Utility.encodeURIComponent(localLocation)
				+ strService + "&deviceappid=" + Utility.encodeURIComponent(getFreePaidDeviceAppID());
		
		String connectUrl = mCurrServiceDeviceInfo.mControlUrl + connectUrlBase;
		Log.e(TAG, "connectUrl:" + mCurrServiceDeviceInfo.mControlUrl + "connect");
		
		HttpRequestInfo httpRequestInfo = Utility.performHttpRequest(connectUrl, "GET");
		String result = httpRequestInfo.getResultString();
		Log.e(TAG, "result:" + result);

		// A reply that is not JSON fails the handshake.
		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject(result);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			return ConnectResult.RETURN_FALSE;
		}

		String token = Utility.getJsonString(jsonObj, "token");
		JSONArray serviceArray = Utility.getJsonArray(jsonObj, "services");
		for (int i = 0; i < serviceArray.length(); i++) {
			JSONObject service = Utility.getJSONObjectFromArray(serviceArray, i);
			String serviceID = Utility.getJsonString(service, "service_id");

			// 如果是 RemoteControl，必須要取得relative_path放到mCurrServicePlayerInfo裡
			if (serviceID.contains("RemoteControl")) {
				String relativePath = Utility.getJsonString(service, "relative_path");
				if (relativePath != null && relativePath.compareTo("") != 0) {
					mCurrServicePlayerInfo.mServiceID = serviceID;
					mCurrServicePlayerInfo.mRelativePath = relativePath;
				}
			}
		}
		
		mCurrServicePlayerInfo.mToken = token;
		// setToken takes the player's "scheme://ip:port"; UPnPDevice appends /agent/disconnect.
		String controlUrl = mCurrServiceDeviceInfo.mControlUrl;
		getDeviceKernelPlugin().setToken(token, controlUrl.substring(0, controlUrl.indexOf('/', controlUrl.indexOf("://") + 3)));
		return ConnectResult.RETURN_TRUE;

	}

	/* 取得遠端裝置控制資訊 */
	private ConnectResult getControlInfo() {
		String controlURL = mCurrServiceDeviceInfo.mControlUrl;

		// The URL is the control URL, then the relative path from connect, then the endpoint, with
		// the connect token URI-encoded.
		String url = controlURL + mCurrServicePlayerInfo.mRelativePath + "/get_control_info?apiver=2.0"
				+ "&token=" + Utility.encodeURIComponent(mCurrServicePlayerInfo.mToken);

		HttpRequestInfo httpRequestInfo = Utility.performHttpRequest(url, "GET");
		String strResult = httpRequestInfo.getResultString();

		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject(strResult);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			return ConnectResult.RETURN_FALSE;
		}

		// These fields are filled after ServiceRemoteControl was built with this same PlayerInfo
		// object.
		mCurrServicePlayerInfo.mUdpToken = Utility.getJsonString(jsonObj, "udp_token");
		mCurrServicePlayerInfo.mUdpPort = Utility.getJsonString(jsonObj, "udp_port");

		JSONArray arrayOfSupportedFeature = Utility.getJsonArray(jsonObj, "supported_features");
		mCurrServicePlayerInfo.mSupportControlFeature = Utility.getStringListFromJsonArray(arrayOfSupportedFeature);

		return ConnectResult.RETURN_TRUE;
	}

	/**
	 * Outcome of a handshake step; connectRemoteServerImpl turns each value into one listener
	 * call.
	 */
	enum ConnectResult {
		RETURN_FALSE, RETURN_TRUE, NEED_PASSWORD, VERSION_NOT_SUPPORT, NEED_WIFI
	}

	public String getFreePaidDeviceAppID() {
		// Returns one of two fixed app identifiers depending on the build; the value is sent as
		// deviceappid by authentication and connect.
		if (mMainUtilCore.isFreeVersion()) {
			return "urn:uuid:8eb08d9e-c8a1-11e0-8577-e0cb4e9e02da";
		} else {
			return "urn:uuid:8f3219ae-c8a1-11e0-b1c3-e0cb4e9e02da";
		}
	}

	public Boolean isAcceptedVersion(String remoteAPPVersionType) {
		class VersionUnit {
			String mFreeState = "";
			String mPaidState = "";

			public VersionUnit(String freeState, String paidState) {
				mFreeState = freeState;
				mPaidState = paidState;
			}
		}

		// Each version type has a free-build state and a paid-build state. For example, PRO gives
		// false in the free build and true in the paid build, while OEM and CORPORATE are rejected
		// in both. A type not in the table, including null, is rejected.
		HashMap<String, VersionUnit> hashMapVersionType = new HashMap<String, VersionUnit>();
		hashMapVersionType.put("ULTRA", new VersionUnit("Accept", "Accept"));
		hashMapVersionType.put("PRO", new VersionUnit("Reject", "Accept"));
		hashMapVersionType.put("STANDARD", new VersionUnit("Reject", "Accept"));
		hashMapVersionType.put("OEM", new VersionUnit("Reject", "Reject"));
		hashMapVersionType.put("OEM_STANDARD", new VersionUnit("Reject", "Accept"));
		hashMapVersionType.put("CORPORATE", new VersionUnit("Reject", "Reject"));
		hashMapVersionType.put("TRIAL", new VersionUnit("Accept", "Accept"));
		hashMapVersionType.put("EXPRESS", new VersionUnit("Reject", "Accept"));
		hashMapVersionType.put("Others", new VersionUnit("Reject", "Accept"));

		if (!hashMapVersionType.containsKey(remoteAPPVersionType))
			return false;

		VersionUnit unit = hashMapVersionType.get(remoteAPPVersionType);
		if(mMainUtilCore.isFreeVersion()) {
			if(unit.mFreeState.compareTo("Accept") == 0)
				return true;
		} else {
			if(unit.mPaidState.compareTo("Accept") == 0)
				return true;
		}
		return false;
	}
}
