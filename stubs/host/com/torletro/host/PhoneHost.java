/*
 * Stand-in for the phone: Robolectric hosts MainActivity, and this class plays the screen, the
 * touch, the system settings and the other apps that the app opens. It grants the app's
 * permissions as a user answering yes, turns Wi-Fi on with the address 127.0.0.1, prints the
 * screen whenever it changes (fragments, visible views with an id and their text, dialogs),
 * every toast and every activity the app starts, and reads commands from standard input.
 */
package com.torletro.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.torletro.remotecontrol.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w411dp-h820dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneHost {
	private static final String EOF = "\u0000eof";

	private ActivityController<MainActivity> mController;
	private static long mLastIdle;
	private static View mScreen;
	private static Canvas mFrame;
	private String mLastScreen = "";
	private int mToasts = 0;

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(PhoneHost.class);
		result.getFailures().forEach(f -> System.out.println("HOST FAILED: " + f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		final LinkedBlockingQueue<String> commands = new LinkedBlockingQueue<String>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				String line;
				while ((line = in.readLine()) != null) {
					commands.put(line);
				}
			} catch (Exception e) {
				// end of input
			}
			commands.add(EOF);
		});
		reader.setDaemon(true);
		reader.start();

		if (System.getenv("HOST_LOG") != null) {
			ShadowLog.stream = System.err;
		}
		setUpPhone();
		launch();
		while (true) {
			String line = commands.poll(100, TimeUnit.MILLISECONDS);
			idle();
			report();
			if (line == null || line.trim().isEmpty()) {
				continue;
			}
			if (line == EOF || line.trim().equals("quit")) {
				System.out.println("> quit");
				break;
			}
			System.out.println("> " + line.trim() + ": " + execute(line.trim().split("\\s+", 3)));
			settle(400);
		}
		mController.pause().stop().destroy();
		settle(300);
		System.out.flush();
	}

	/** the phone as a user keeps it: permissions granted, Wi-Fi on at 127.0.0.1 (also its gateway), its media */
	public static void setUpPhone() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(info.requestedPermissions);
		setWifi(true);
		String media = System.getProperty("phone.media");
		MediaStoreProvider.register(media == null ? null : new File(media));
	}

	public static void setWifi(boolean on) throws Exception {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(on);
		WifiInfo info = ShadowWifiInfo.newInstance();
		if (on) {
			shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		}
		shadowOf(wifi).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = on ? 0x0100007F : 0;
		shadowOf(wifi).setDhcpInfo(dhcp);
	}

	private void launch() {
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		mScreen = activity().getWindow().getDecorView();
		mLastIdle = SystemClock.uptimeMillis();
		settle(300);
	}

	/** runs the main looper in step with real time */
	private static void idle() {
		long now = System.nanoTime() / 1000000;
		if (mLastIdle == 0 || now < mLastIdle) {
			mLastIdle = now;
		}
		long step = Math.max(now - mLastIdle, 1);
		mLastIdle = now;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
		frame();
	}

	/** draws a frame of the screen when it asks for one, as the phone does: scrolls and animations go on */
	private static void frame() {
		View root = mScreen;
		if (root == null || !root.isDirty() || root.getWidth() == 0 || root.getHeight() == 0) {
			return;
		}
		if (mFrame == null || mFrame.getWidth() != root.getWidth() || mFrame.getHeight() != root.getHeight()) {
			mFrame = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		}
		root.draw(mFrame);
	}

	private void settle(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			sleep(20);
			idle();
		}
		report();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private Activity activity() {
		return mController.get();
	}

	// ---------------------------------------------------------------- what the phone shows
	private void report() {
		List<android.widget.Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; mToasts < toasts.size(); mToasts++) {
			System.out.println("TOAST: " + ShadowToast.getTextOfLatestToast());
		}
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			System.out.println("ACTIVITY STARTED: action=" + intent.getAction() + " data=" + intent.getDataString());
		}
		String screen = screen();
		if (!screen.equals(mLastScreen)) {
			mLastScreen = screen;
			System.out.print(screen);
		}
	}

	String screen() {
		StringBuilder sb = new StringBuilder("== screen\n");
		sb.append("fragments:");
		for (Fragment f : activity().getFragmentManager().getFragments()) {
			if (f.isAdded()) {
				sb.append(' ').append(f.getClass().getSimpleName());
			}
		}
		sb.append('\n');
		views(activity().getWindow().getDecorView(), sb, "  ");
		if (shadowOf(imm()).isSoftInputVisible()) {
			sb.append("soft keyboard shown\n");
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				sb.append("dialog:\n");
				views(dialog.getWindow().getDecorView(), sb, "  ");
			}
		}
		return sb.toString();
	}

	private InputMethodManager imm() {
		return (InputMethodManager) activity().getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	private static void views(View v, StringBuilder sb, String indent) {
		if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (v.getId() != View.NO_ID && v.getId() > 0x7f000000) {
			sb.append(indent).append(idName(v)).append(" (").append(v.getClass().getSimpleName()).append(')');
			if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
				sb.append(" \"").append(((TextView) v).getText()).append('"');
			}
			sb.append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				views(g.getChildAt(i), sb, indent);
			}
		}
	}

	private static String idName(View v) {
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (Exception e) {
			return "#" + Integer.toHexString(v.getId());
		}
	}

	// ---------------------------------------------------------------- what the user does
	private String execute(String[] cmd) throws Exception {
		switch (cmd[0]) {
		case "screen":
			mLastScreen = "";
			report();
			return "ok";
		case "shot":
			return shot(cmd[1]);
		case "back":
			// the key goes to the window on top: the last dialog still showing, else the activity
			List<Dialog> dialogs = ShadowDialog.getShownDialogs();
			for (int i = dialogs.size() - 1; i >= 0; i--) {
				if (dialogs.get(i).isShowing()) {
					dialogs.get(i).onBackPressed();
					return "ok";
				}
			}
			activity().onBackPressed();
			return "ok";
		case "wait":
			settle((long) (Double.parseDouble(cmd[1]) * 1000));
			return "ok";
		case "wifi":
			setWifi(cmd[1].equals("on"));
			return "ok";
		case "locale":
			return locale(cmd[1]);
		case "relaunch":
			mController.pause().stop().destroy();
			settle(300);
			launch();
			return "ok";
		case "tap":
		case "longpress":
		case "drag":
		case "pinch":
		case "type":
			if (cmd.length < 2) {
				return "missing view id";
			}
			View view = find(cmd[1]);
			if (view == null) {
				return "no visible view " + cmd[1];
			}
			return touch(cmd, view);
		default:
			return "unknown command";
		}
	}

	private String touch(String[] cmd, View view) {
		String[] rest = cmd.length > 2 ? cmd[2].split("\\s+") : new String[0];
		switch (cmd[0]) {
		case "tap":
			tap(view);
			return "ok";
		case "longpress":
			press(view, 0, 0, 900);
			return "ok";
		case "drag":
			float dx = Float.parseFloat(rest[0]);
			float dy = Float.parseFloat(rest[1]);
			long ms = rest.length > 2 ? Long.parseLong(rest[2]) : 400;
			press(view, dx, dy, ms);
			return "ok";
		case "pinch":
			pinch(view, rest[0].equals("out"));
			return "ok";
		case "type":
			if (!(view instanceof EditText)) {
				return "not a text field";
			}
			EditText edit = (EditText) view;
			edit.requestFocus();
			// a tap on a text field brings up the soft keyboard
			imm().showSoftInput(edit, 0);
			edit.getText().append(rest.length > 0 ? cmd[2] : "");
			return "ok";
		}
		return "unknown command";
	}

	/** a tap on the view: the click of it or of the nearest clickable view or list row holding it, else a touch */
	public static void tap(View view) {
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.hasOnClickListeners()) {
				v.performClick();
				return;
			}
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int pos = list.getPositionForView(v);
				if (list.performItemClick(v, pos, list.getItemIdAtPosition(pos))) {
					return;
				}
			}
		}
		press(view, 0, 0, 60);
	}

	/** one finger down at the view's centre, moved by dx, dy in steps over ms, then up */
	public static void press(View view, float dx, float dy, long ms) {
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		dispatch(view, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		int steps = (dx == 0 && dy == 0) ? 1 : Math.max(1, (int) (ms / 20));
		for (int i = 1; i <= steps; i++) {
			sleep(ms / steps);
			idle();
			if (dx != 0 || dy != 0) {
				dispatch(view, MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
						x + dx * i / steps, y + dy * i / steps, 0));
			}
		}
		dispatch(view, MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	/** two fingers that move apart (out) or together (in) */
	public static void pinch(View view, boolean out) {
		float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		float start = out ? 40 : 200, end = out ? 200 : 40;
		dispatch(view, twoFingers(down, MotionEvent.ACTION_DOWN, 1, cx, cy, start));
		dispatch(view, twoFingers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, start));
		for (int i = 1; i <= 10; i++) {
			sleep(20);
			idle();
			dispatch(view, twoFingers(down, MotionEvent.ACTION_MOVE, 2, cx, cy, start + (end - start) * i / 10));
		}
		dispatch(view, twoFingers(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, end));
		dispatch(view, twoFingers(down, MotionEvent.ACTION_UP, 1, cx, cy, end));
	}

	private static MotionEvent twoFingers(long down, int action, int count, float cx, float cy, float dist) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = cx + (i == 0 ? -dist / 2 : dist / 2);
			coords[i].y = cy;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static void dispatch(View view, MotionEvent event) {
		view.dispatchTouchEvent(event);
		event.recycle();
		idle();
	}

	/** a visible view by id name; ID:N is the N-th (from 1) visible view with that id */
	View find(String name) {
		int index = 1;
		int colon = name.indexOf(':');
		if (colon > 0) {
			index = Integer.parseInt(name.substring(colon + 1));
			name = name.substring(0, colon);
		}
		int id = activity().getResources().getIdentifier(name, "id", activity().getPackageName());
		if (id == 0) {
			return null;
		}
		List<View> found = new ArrayList<View>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				collect(dialog.getWindow().getDecorView(), id, found);
			}
		}
		collect(activity().getWindow().getDecorView(), id, found);
		return index >= 1 && index <= found.size() ? found.get(index - 1) : null;
	}

	private static void collect(View v, int id, List<View> found) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v.getId() == id) {
			found.add(v);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), id, found);
			}
		}
	}

	private String shot(String file) throws Exception {
		View root = activity().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				View d = dialog.getWindow().getDecorView();
				Canvas canvas = new Canvas(bitmap);
				canvas.translate(dialog.getWindow().getAttributes().x, dialog.getWindow().getAttributes().y);
				d.draw(canvas);
			}
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return "wrote " + file;
	}

	private String locale(String tag) {
		Locale locale = Locale.forLanguageTag(tag.replace('_', '-'));
		Locale.setDefault(locale);
		Configuration config = new Configuration(activity().getResources().getConfiguration());
		config.setLocale(locale);
		mController.configurationChange(config);
		return "ok";
	}
}
