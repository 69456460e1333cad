/*
 * A header-style map that keeps insertion order and matches keys case-sensitively. set replaces a
 * value and add appends to it, so adding "a" then "b" under one key gives "a,b".
 */
package com.torletro.http.server;

import java.util.LinkedHashMap;
import java.util.Map;

public class HttpProperties {
	protected Map<String, String> mMap = new LinkedHashMap<String, String>();

	public HttpProperties() {
	}

	public void set(String key, String value) {
		mMap.put(key, value);
	}

	public String get(String key) {
		return mMap.get(key);
	}

	// a repeated field keeps its values, comma separated
	public void add(String key, String value) {
		String old = mMap.get(key);
		mMap.put(key, old == null ? value : old + "," + value);
	}

	public boolean has(String key) {
		return mMap.containsKey(key);
	}
}
