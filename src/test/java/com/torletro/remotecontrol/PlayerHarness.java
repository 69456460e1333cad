/*
 * Base for app tests: before each test it prepares the phone environment, and after each test it
 * destroys the activity and then stops every player it started. player() starts and tracks
 * players, and launch() opens MainActivity on the scanning screen. waitFor advances the main
 * looper and real time together, so main-thread work and background threads both progress. row and
 * tapPlayer find and click a player in the device list once it appears.
 */
package com.torletro.remotecontrol;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.torletro.host.PcPlayer;
import com.torletro.host.PhoneHost;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The app on the phone stand-in, with stand-in players in the test's namespace. */
public abstract class PlayerHarness {
	/**
	 * Every player started through player() is kept here, so tearDown stops it even when the test
	 * fails.
	 */
	protected final List<PcPlayer> mPlayers = new ArrayList<PcPlayer>();
	protected ActivityController<MainActivity> mController;

	@Before
	public void setUp() throws Exception {
		PhoneHost.setUpPhone();
	}

	@After
	public void tearDown() {
		if (mController != null) {
			// Takes the activity through pause, stop and destroy in lifecycle order before the
			// players are stopped.
			mController.pause().stop().destroy();
		}
		mPlayers.forEach(PcPlayer::stop);
	}

	protected PcPlayer player(String name, int api, String version, String edition, String pass) throws Exception {
		PcPlayer player = new PcPlayer(name, api, version, edition, pass);
		player.start();
		mPlayers.add(player);
		return player;
	}

	protected MainActivity launch() {
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = mController.get();
		// Both first-launch flags are cleared and the view is switched to scanning, so tests start
		// at the device list.
		activity.getPreferenceMgr().setPreferencesBoolean("FirstLaunch", false);
		activity.getPreferenceMgr().setPreferencesBoolean("FirstTutorialGuide", false);
		activity.changeView(ViewIDConstant.VIEWID_SCANNING);
		return activity;
	}

	/** idles the main looper in step with real time until the condition holds */
	protected static void waitFor(String what, BooleanSupplier condition) throws Exception {
		// At most 300 checks, each followed by 50 ms of real sleep, so a wait lasts about 15
		// seconds of real time before failing.
		for (int i = 0; i < 300; i++) {
			// Advances the looper clock so posted main-thread work runs; the sleep below gives
			// other threads, such as the player's, real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/**
	 * Matches by prefix, so "CONNECT location=" finds the line whatever URL follows.
	 */
	protected static boolean got(PcPlayer player, String line) {
		return player.mLog.stream().anyMatch(l -> l.startsWith(line));
	}

	protected View row(MainActivity activity, String name) {
		ListView list = (ListView) activity.findViewById(R.id.deviceListView);
		// The list can be null before the layout exists; only its current child rows are searched,
		// and null means not found yet.
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (name.equals(((android.widget.TextView) row.findViewById(R.id.deviceName)).getText().toString())) {
				return row;
			}
		}
		return null;
	}

	protected void tapPlayer(MainActivity activity, String name) throws Exception {
		// The list fills asynchronously, so this waits for the row; the row is looked up again
		// because the lambda's result is not kept.
		waitFor("the list with " + name, () -> row(activity, name) != null);
		row(activity, name).performClick();
	}

}
