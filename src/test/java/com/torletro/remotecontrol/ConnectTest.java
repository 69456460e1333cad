/*
 * Connect-flow tests that run MainActivity against players set up with a name, API level, version
 * string, edition and passcode. tapPlayer picks a player by name, and waitFor polls a condition
 * until it holds. Assertions read what each player logged through got. The tests cover both API
 * levels, the passcode panel, a rejected edition, no player or no Wi-Fi, a player whose reply
 * breaks the connect, a search restarted at once, and the accepted editions.
 */
package com.torletro.remotecontrol;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;

import com.torletro.host.PcPlayer;
import com.torletro.host.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A2 to A7, A15: finding stand-in players and connecting to them, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends PlayerHarness {
	@Test
	public void connectsToAnApi2PlayerAndAutoConnectsOnTheNextLaunch() throws Exception {
		PcPlayer pc = player("Den", 2, "16", "ULTRA", null);
		MainActivity activity = launch();
		tapPlayer(activity, "Den");
		waitFor("the control panel", () -> activity.getCurrentFragCtrl() instanceof ControlPanelView);
		// An API 2 player is started with a custom launch command and given a location URL.
		assertTrue(got(pc, "COMMAND send_custom_cmd LaunchApp FullScreen"));
		assertTrue(got(pc, "CONNECT location=http://"));

		// Closing the activity must disconnect from the player.
		mController.pause().stop().destroy();
		waitFor("disconnect on close", () -> got(pc, "DISCONNECT"));
		// Cleared so the checks below see only what the later launches send.
		pc.mLog.clear();
		launch();
		mController.pause().stop().destroy(); // closed before its scan's timers ran out
		// After the wait, no app-list request shows the closed launch's scan never went on to
		// connect.
		Thread.sleep(2000);
		assertFalse(got(pc, "GET_APP_LIST"));
		MainActivity again = launch();
		// The third launch connects without a tap, to the player used last.
		waitFor("auto-connect", () -> again.getCurrentFragCtrl() instanceof ControlPanelView);
		assertTrue(got(pc, "GET_CONTROL_INFO"));

		again.onBackPressed(); // the navigation hint
		// The second Back leaves the panel, disconnects and returns to scanning.
		again.onBackPressed();
		waitFor("disconnect on Back", () -> got(pc, "DISCONNECT"));
		assertTrue(again.getCurrentFragCtrl() instanceof ScanningDeviceView);
	}

	/**
	 * The passcode fragment in the scanning container, or null until its view exists, so waitFor
	 * can poll it.
	 */
	private static PasswordView passcodePanel(MainActivity activity) {
		Object panel = activity.getFragmentManager().findFragmentById(R.id.scanningViewContainer);
		return panel instanceof PasswordView && ((PasswordView) panel).getView() != null ? (PasswordView) panel : null;
	}

	/**
	 * Clicks the views in the given order, like a run of key presses.
	 */
	private static void press(MainActivity activity, int... ids) {
		for (int id : ids) {
			activity.findViewById(id).performClick();
		}
	}

	@Test
	public void passcodePanelSendsFourDigitsAndAsksAgainWhenWrong() throws Exception {
		PcPlayer pc = player("Study", 2, "12", "PRO", "1234");
		MainActivity activity = launch();
		tapPlayer(activity, "Study");
		waitFor("the passcode panel", () -> passcodePanel(activity) != null);
		// Kept so the panel shown after the refusal can be told apart from this one.
		Object first = passcodePanel(activity);
		press(activity, R.id.passImgBtn9, R.id.passImgBtn9, R.id.passImgBtn9, R.id.passImgBtn9);
		waitFor("the wrong code", () -> got(pc, "AUTHENTICATION pass=9999 refused"));
		waitFor("a new passcode panel", () -> passcodePanel(activity) != null && passcodePanel(activity) != first);
		// Worked: 1, 2, 5, delete, 3, 4 leaves 1234, so delete removes the last digit.
		press(activity, R.id.passImgBtn1, R.id.passImgBtn2, R.id.passImgBtn5, R.id.deleteText, R.id.passImgBtn3, R.id.passImgBtn4);
		waitFor("module selection", () -> activity.getCurrentFragCtrl() instanceof SelectModuleView);
		assertTrue(got(pc, "AUTHENTICATION pass=1234 accepted"));
	}

	@Test
	public void aRejectedEditionShowsTheVersionNotSupportedDialog() throws Exception {
		player("Office", 2, "16", "OEM", null);
		MainActivity activity = launch();
		tapPlayer(activity, "Office");
		// The rejected edition shows the dialog under this tag.
		waitFor("the dialog", () -> activity.getFragmentManager().findFragmentByTag("Version Not Support Dialog") instanceof DialogFragment);
		// isFreeVersion stays false after the rejection.
		assertFalse(activity.getMainUtilCore().isFreeVersion());
	}

	@Test
	public void connectsToAnApi1PlayerAndSelectsAModule() throws Exception {
		PcPlayer pc = player("Old PC", 1, "12", "ULTRA", null);
		MainActivity activity = launch();
		tapPlayer(activity, "Old PC");
		waitFor("module selection", () -> activity.getCurrentFragCtrl() instanceof SelectModuleView);
		// An API 1 player gets START_SERVER and StartApplication instead of the custom launch
		// command.
		assertTrue(got(pc, "START_SERVER location=http://"));
		assertTrue(got(pc, "COMMAND StartApplication"));
		activity.findViewById(R.id.musicBtn).performClick();
		waitFor("SelectModule", () -> got(pc, "COMMAND SelectModule Music"));
		// Selecting a module leads on to the control panel.
		assertTrue(activity.getCurrentFragCtrl() instanceof ControlPanelView);
	}

	@Test
	public void noPlayerShowsTheNoDevicePanelAndWifiOffTheNoWifiPanel() throws Exception {
		MainActivity activity = launch();
		waitFor("the no-device panel", () -> activity.findViewById(R.id.noDeviceHintTitleText) != null);
		// With Wi-Fi off, the retry shows the Wi-Fi hint instead of the no-device hint.
		PhoneHost.setWifi(false);
		activity.findViewById(R.id.retryBtn).performClick();
		waitFor("the no-Wi-Fi panel", () -> activity.findViewById(R.id.wifiHintTitleText) != null);
	}

	@Test
	public void aPlayerWhoseReplyBreaksTheConnectLeavesTheNextConnectFree() throws Exception {
		PcPlayer broken = player("Broken", 2, "", "ULTRA", null); // no app version
		PcPlayer pc = player("Den", 2, "16", "ULTRA", null);
		MainActivity activity = launch();
		tapPlayer(activity, "Broken");
		waitFor("the broken reply", () -> got(broken, "GET_APP_LIST"));
		// The pause lets the broken connect end. The second tap must still reach the other player,
		// so the failure leaves nothing blocking.
		Thread.sleep(500);
		tapPlayer(activity, "Den");
		waitFor("the connect", () -> got(pc, "GET_APP_LIST"));
	}

	@Test
	public void aSearchStartedAgainWithinItsIntervalSendsItsOwnTarget() throws Exception {
		PcPlayer pc = player("Den", 2, "16", "ULTRA", null);
		PhoneHost.setUpPhone();
		SSDPClient client = new SSDPClient(RuntimeEnvironment.getApplication());
		try {
			// The second start follows the stop at once and must send its own search target, not
			// the first one.
			client.start("urn:schemas-torletro-com:service:Other:1", "3", null);
			client.stop();
			client.start("urn:schemas-torletro-com:service:RemoteControl:1", "3", null);
			waitFor("the second search", () -> got(pc, "M-SEARCH st=urn:schemas-torletro-com:service:RemoteControl:1"));
		} finally {
			// In finally, so the client is stopped even when the wait fails.
			client.stop();
		}
	}

	@Test
	public void thePaidAppAcceptsOnlyItsEditions() {
		UPnPServiceHelper helper = launch().getUPnPServiceHelper();
		// Seven editions are accepted and three refused.
		for (String edition : new String[] { "ULTRA", "PRO", "STANDARD", "OEM_STANDARD", "TRIAL", "EXPRESS", "Others" }) {
			assertTrue(edition, helper.isAcceptedVersion(edition));
		}
		for (String edition : new String[] { "OEM", "CORPORATE", "HOME" }) {
			assertFalse(edition, helper.isAcceptedVersion(edition));
		}
	}
}
