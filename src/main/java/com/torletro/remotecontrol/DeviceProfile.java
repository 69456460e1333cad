/*
 * Names a fixed set of known handsets and picks the one matching the running device once, when the
 * class loads, to drive device-specific workarounds. The first static block compares Build.PRODUCT
 * and Build.MODEL with each constant in turn and falls back to a profile built from the real Build
 * values. The second block builds the set of devices that send no INFO message on RTSP connect,
 * and isNotNotifyOnInfoOnRTSP checks the chosen profile against that set or the HTC prefix test.
 * Both blocks depend on the constants above them being set first.
 */
package com.torletro.remotecontrol;

import android.os.Build;
import android.util.Log;

import java.util.HashSet;
import java.util.Locale;

/**
 * To save the product, model, brand, manufacturer and device information of
 * devices. The information is used to do device-specific workaround.
 */
public class DeviceProfile {

	private static final String TAG = DeviceProfile.class.getSimpleName();
	/**
	 * The product name.
	 */
	@SuppressWarnings("unused")
	public final String product;

	/**
	 * The end-user-visible name for the end product.
	 */
	@SuppressWarnings("unused")
	public final String model;

	/**
	 * The consumer-visible brand with which the product/hardware will be
	 * associated.
	 */
	@SuppressWarnings("unused")
	public final String brand;

	/**
	 * The manufacturer of the product/hardware.
	 */
	@SuppressWarnings("unused")
	public final String manufacturer;

	/**
	 * The build fingerprint.
	 */
	@SuppressWarnings("unused")
	public final String fingerprint;

	/**
	 * The device name.
	 */
	@SuppressWarnings("unused")
	public final String device;

	/**
	 * Only product and model are used for matching; brand, manufacturer and device are carried for
	 * the toString log, and fingerprint is null for every constant.
	 */
	public static final DeviceProfile harmony = new DeviceProfile("harmony",
			"UPC300-2.2", "Flextronics", "malata", null, "harmony");

	public static final DeviceProfile galaxyTab = new DeviceProfile(
			"GT-P1000", "GT-P1000", null, null, null, null);
	
	public static final DeviceProfile galaxyTab_wifi = new DeviceProfile(
			"GT-P1010", "GT-P1010", null, null, null, null);

	public static final DeviceProfile galaxyTab10 = new DeviceProfile(
			"GT-P7510", "GT-P7510", null, null, null, null);

	public static final DeviceProfile htcFlyer = new DeviceProfile("htc_flyer",
			"HTC Flyer P510e", null, null, null, null);

	
	/**
	 * Shares the product "htc_flyer" with htcFlyer, so the model string alone tells them apart:
	 * "HTC Flyer P512" picks this one and "HTC Flyer P510e" picks htcFlyer.
	 */
	public static final DeviceProfile htcFlyer_wifi = new DeviceProfile("htc_flyer",
			"HTC Flyer P512", null, null, null, null);

	public static final DeviceProfile htcSensation = new DeviceProfile(
			"htc_pyramid", "HTC Sensation Z710e", null, null, null, null);

	public static final DeviceProfile htcSensationXE = new DeviceProfile(
			"htc_pyramid", "HTC Sensation XE with Beats Audio Z715e", null,
			null, null, null);

	public static final DeviceProfile htcDesireHD = new DeviceProfile(
			"htc_ace", "Desire HD", null, null, null, null);
	
	public static final DeviceProfile samsungS2 = new DeviceProfile(
			"GT-I9100", "GT-I9100", "samsung", "samsung", null, "GT-I9100");

	public static final DeviceProfile motorolaMilestone = new DeviceProfile(
			"umts_sholes", "Milestone", "MOTO_RTSEA", "motorola", null,
			"umts_sholes");

	public static final DeviceProfile lgP990 = new DeviceProfile("lge_star",
			"LG-P990", "lge", "lge", null, "p990");

	public static final DeviceProfile galaxyNote = new DeviceProfile("GT-N7000",
			"GT-N7000", "samsung", "samsung", null, "GT-N7000");
	
	public static final DeviceProfile sonyEricssonXperiaNeoV = new DeviceProfile(
			"MT15i_1249-7962", "MT15i", "SEMC", "Sony Ericsson", null, "MT15i");
	
	public static final DeviceProfile samsungGalaxyNexus = new DeviceProfile("yakjuzs",
			"Galaxy Nexus", "samsung", "samsung", null, "maguro"); 

	/**
	 * Set once by the static block below and never null after class loading.
	 */
	protected static DeviceProfile thisDevice = null;

	static {
		// The first match wins and both fields are compared ignoring case; for example PRODUCT
		// "gt-p1000" with MODEL "GT-P1000" selects galaxyTab. A device matching by product but not
		// by model falls through to the next test.
		if (Build.PRODUCT.equalsIgnoreCase(harmony.product)
				&& Build.MODEL.equalsIgnoreCase(harmony.model)) {
			thisDevice = harmony;
		} else if (Build.PRODUCT.equalsIgnoreCase(galaxyTab.product)
				&& Build.MODEL.equalsIgnoreCase(galaxyTab.model)) {
			thisDevice = galaxyTab;
		} else if (Build.PRODUCT.equalsIgnoreCase(galaxyTab_wifi.product)
				&& Build.MODEL.equalsIgnoreCase(galaxyTab_wifi.model)) {
			thisDevice = galaxyTab_wifi;
		} else if (Build.PRODUCT.equalsIgnoreCase(galaxyTab10.product)
				&& Build.MODEL.equalsIgnoreCase(galaxyTab10.model)) {
			thisDevice = galaxyTab10;
		} else if (Build.PRODUCT.equalsIgnoreCase(htcFlyer.product)
				&& Build.MODEL.equalsIgnoreCase(htcFlyer.model)) {
			thisDevice = htcFlyer;
		} else if (Build.PRODUCT.equalsIgnoreCase(htcFlyer_wifi.product)
				&& Build.MODEL.equalsIgnoreCase(htcFlyer_wifi.model)) {
			thisDevice = htcFlyer_wifi;
		} else if (Build.PRODUCT.equalsIgnoreCase(htcSensation.product)
				&& Build.MODEL.equalsIgnoreCase(htcSensation.model)) {
			thisDevice = htcSensation;
		} else if (Build.PRODUCT.equalsIgnoreCase(htcSensationXE.product)
				&& Build.MODEL.equalsIgnoreCase(htcSensationXE.model)) {
			thisDevice = htcSensationXE;
		} else if (Build.PRODUCT.equalsIgnoreCase(htcDesireHD.product)
				&& Build.MODEL.equalsIgnoreCase(htcDesireHD.model)) {
			thisDevice = htcDesireHD;
		} else if (Build.PRODUCT.equalsIgnoreCase(samsungS2.product)
				&& Build.MODEL.equalsIgnoreCase(samsungS2.model)) {
			thisDevice = samsungS2;
		} else if (Build.PRODUCT.equalsIgnoreCase(motorolaMilestone.product)
				&& Build.MODEL.equalsIgnoreCase(motorolaMilestone.model)) {
			thisDevice = motorolaMilestone;
		} else if (Build.PRODUCT.equalsIgnoreCase(lgP990.product)
				&& Build.MODEL.equalsIgnoreCase(lgP990.model)) {
			thisDevice = lgP990;
		} else if (Build.PRODUCT.equalsIgnoreCase(galaxyNote.product)
				&& Build.MODEL.equalsIgnoreCase(galaxyNote.model)) {
			thisDevice = galaxyNote;
		} else if (Build.PRODUCT.equalsIgnoreCase(sonyEricssonXperiaNeoV.product)
				&& Build.MODEL.equalsIgnoreCase(sonyEricssonXperiaNeoV.model)) {
			thisDevice = sonyEricssonXperiaNeoV;
		} else if (Build.PRODUCT.equalsIgnoreCase(samsungGalaxyNexus.product)
				&& Build.MODEL.equalsIgnoreCase(samsungGalaxyNexus.model)) {
			thisDevice = samsungGalaxyNexus;
		} else {
			// The fallback holds the real build values, fingerprint included, and is a new object,
			// so it is never a member of the RTSP set below.
			thisDevice = new DeviceProfile(Build.PRODUCT, Build.MODEL,
					Build.BRAND, Build.MANUFACTURER, Build.FINGERPRINT,
					Build.DEVICE);
		}
	}

	private static HashSet<DeviceProfile> sNotNotifyOnInfoOnRTSPList = null;

	static {
		// DeviceProfile does not override equals or hashCode, so membership is by identity; this
		// works because thisDevice is one of these same constant instances when it matched.
		sNotNotifyOnInfoOnRTSPList = new HashSet<DeviceProfile>();
		sNotNotifyOnInfoOnRTSPList.add(DeviceProfile.samsungS2);
		sNotNotifyOnInfoOnRTSPList.add(DeviceProfile.galaxyTab);
		sNotNotifyOnInfoOnRTSPList.add(DeviceProfile.galaxyTab_wifi);
		sNotNotifyOnInfoOnRTSPList.add(DeviceProfile.galaxyNote);
		// Static initializers run in source order, so thisDevice is already set here; moving this
		// block above the one that sets it would throw a NullPointerException.
		Log.v(TAG, thisDevice.toString());
	}

	private DeviceProfile(String product, String model, String brand,
			String manufacturer, String fingerprint, String device) {
		this.product = product;
		this.model = model;
		this.brand = brand;
		this.manufacturer = manufacturer;
		this.fingerprint = fingerprint;
		this.device = device;
	}

	/**
	 * Get the DeviceProfile of current device.
	 * 
	 * @return current devices DeviceProfile
	 */
	public static DeviceProfile getThisDeviceProfile() {
		return thisDevice;
	}

	/**
	 * Check whether current product is htc family.
	 * 
	 * @return true if current product is HTC's devices
	 */
	public static boolean isHTC() {
		// Lowercasing with Locale.ENGLISH keeps the case mapping independent of the default
		// locale; "htc_pyramid" and "htc_ace" both return true.
		return Build.PRODUCT.toLowerCase(Locale.ENGLISH).startsWith("htc");
	}

	/**
	 * Some devices don't send INFO message when connect to RTSP server.
	 */
	public static boolean isNotNotifyOnInfoOnRTSP() {
		// Any HTC product returns true without being in the set, so the HTC constants need not be
		// listed there.
		return DeviceProfile.isHTC()
				|| sNotNotifyOnInfoOnRTSPList.contains(thisDevice);
	}

	/**
	 * Convert 6 variables to a string.
	 */
	@Override
	public String toString() {

		StringBuilder s = new StringBuilder();
		// Six labelled lines joined by newlines; a null field appears as the text "null".
		s.append("PRODUCT: ").append(product).append("\n").append("MODEL: ")
				.append(model).append("\n").append("BRAND: ").append(brand)
				.append("\n").append("MANUFACTURER: ").append(manufacturer)
				.append("\n").append("FINGERPRINT: ").append(fingerprint)
				.append("\n").append("DEVICE: ").append(device);

		return s.toString();
	}
}
