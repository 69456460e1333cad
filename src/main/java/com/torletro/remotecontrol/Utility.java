package com.torletro.remotecontrol;

import android.content.Context;
import android.view.View;

import com.torletro.customwidget.AutoResizeTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * HTTP, JSON and layout helpers shared by the app's classes.
 */
public class Utility {
	private static final int TIMEOUT_HTTPCONNECTION = 30 * 1000;

	public static HttpRequestInfo performHttpRequest(String url, String method) {
		return performHttpRequest(url, method, null);
	}

	/**
	 * Never null: a request that fails before an answer gives a result with no connection and
	 * response code -1.
	 */
	public static HttpRequestInfo performHttpRequest(String url, String method, String body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method);
			conn.setConnectTimeout(TIMEOUT_HTTPCONNECTION);
			conn.setReadTimeout(TIMEOUT_HTTPCONNECTION);
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			return new HttpRequestInfo(conn, conn.getResponseCode());
		} catch (IOException e) {
			e.printStackTrace();
			return new HttpRequestInfo(null, -1);
		}
	}

	/** encodes as JavaScript's encodeURIComponent does */
	public static String encodeURIComponent(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("%21", "!")
					.replace("%27", "'").replace("%28", "(").replace("%29", ")").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/** null when the key is missing */
	public static String getJsonString(JSONObject obj, String key) {
		return obj != null && obj.has(key) ? obj.optString(key, null) : null;
	}

	public static JSONArray getJsonArray(JSONObject obj, String key) {
		return obj == null ? null : obj.optJSONArray(key);
	}

	/** the items as text: object items come back as their JSON text; empty for null */
	public static ArrayList<String> getStringListFromJsonArray(JSONArray array) {
		ArrayList<String> list = new ArrayList<String>();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				list.add(array.optString(i));
			}
		}
		return list;
	}

	public static JSONObject getJSONObjectFromArray(JSONArray array, int index) {
		try {
			return array.getJSONObject(index);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Gives the listed text views the smallest of their fitted sizes, so they read alike.
	 * False while any of them is not laid out yet.
	 */
	public static boolean BalanceTextSize(View root, int[] ids) {
		if (root == null) {
			return false;
		}
		float minSize = Float.MAX_VALUE;
		for (int id : ids) {
			View view = root.findViewById(id);
			if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
				return false;
			}
			minSize = Math.min(minSize, ((AutoResizeTextView) view).getTextSize());
		}
		for (int id : ids) {
			((AutoResizeTextView) root.findViewById(id)).setTextSize(minSize);
		}
		return true;
	}

	public static float getAutoPixelFromDp_Height(Context context, int dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}
}
