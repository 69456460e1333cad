package com.torletro.spark.utilities;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Random;

public class MiscUtils {
	private static final Random sRandom = new Random();

	/** seconds since the epoch */
	public static long getCurrentUnixtime() {
		return System.currentTimeMillis() / 1000;
	}

	/** the extension of a path, without its dot; null when it has none */
	public static String getExtension(String path) {
		if (path == null) {
			return null;
		}
		int dot = path.lastIndexOf('.');
		if (dot < 0 || dot < path.lastIndexOf('/') || dot == path.length() - 1) {
			return null;
		}
		return path.substring(dot + 1);
	}

	public static String eliminateExtension(String path) {
		if (getExtension(path) == null) {
			return path;
		}
		return path.substring(0, path.lastIndexOf('.'));
	}

	// the encoded text is used as a URL path segment: URL-safe alphabet, no line breaks
	public static String Base64EncodeString(String str) {
		return Base64.getUrlEncoder().encodeToString(str.getBytes(StandardCharsets.UTF_8));
	}

	public static String Base64DecodeString(String str) {
		return new String(Base64.getUrlDecoder().decode(str), StandardCharsets.UTF_8);
	}

	/** a number from min up to but not including max */
	public static int getRandomNumber(int min, int max) {
		return max <= min ? min : min + sRandom.nextInt(max - min);
	}
}
