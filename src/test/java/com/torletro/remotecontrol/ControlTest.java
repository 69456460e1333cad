/*
 * Control-panel tests against a connected player on a 411 by 820 dp screen. They cover the
 * navigation, playback, mouse and keyboard tabs, the older API 1 panel, the More menu, and a
 * locale change. connect launches the activity, taps the player and waits for either the control
 * panel or module selection. The helpers then click a view or apply a gesture and wait for the
 * matching line in the player's log, so each check goes through what the player received.
 * PhoneHost drives presses, taps and pinches on a view. withText and tapText find rows by their
 * visible text, and started reads the links the app opens.
 */
package com.torletro.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.torletro.host.PcPlayer;
import com.torletro.host.PhoneHost;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A8 to A14, A16, A17: the control panel, its hints and the More menu, against a stand-in player. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h820dp") // the phone's screen, so that the More menu shows every row
public class ControlTest extends PlayerHarness {
	/**
	 * Both fields are set by connect and used by every helper below.
	 */
	private PcPlayer mPc;
	private MainActivity mActivity;

	private void connect(int api, String version) throws Exception {
		mPc = player("Den", api, version, "ULTRA", null);
		mActivity = launch();
		tapPlayer(mActivity, "Den");
		// API 2 players land on the control panel and API 1 players on module selection, as
		// ConnectTest shows.
		waitFor("the next screen", () -> mActivity.getCurrentFragCtrl() instanceof ControlPanelView
				|| mActivity.getCurrentFragCtrl() instanceof SelectModuleView);
	}

	private long count(String line) {
		// Counts logged lines with this prefix, for checks where the number of sends matters.
		return mPc.mLog.stream().filter(l -> l.startsWith(line)).count();
	}

	private void sent(String line) throws Exception {
		// Waits until the player has logged this line.
		waitFor(line, () -> got(mPc, line));
	}

	private void click(int id, String line) throws Exception {
		mActivity.findViewById(id).performClick();
		sent(line);
	}

	private void tab(int id) throws Exception {
		mActivity.findViewById(id).performClick();
		waitFor("the tab", () -> true);
	}

	/** connected to a player 16, past the navigation hint, on this tab */
	private void connectOnTab(int id) throws Exception {
		connect(2, "16");
		// The first Back dismisses the navigation hint shown on connect.
		mActivity.onBackPressed();
		tab(id);
	}

	private int visibility(int id) {
		return mActivity.findViewById(id).getVisibility();
	}

	/** a tap on the row that shows this text, as a finger gives it */
	private void tapText(String text) throws Exception {
		// Waits for a visible view with this exact text, then taps it with a touch rather than
		// performClick.
		waitFor(text, () -> withText(mActivity.getWindow().getDecorView(), text) != null);
		PhoneHost.tap(withText(mActivity.getWindow().getDecorView(), text));
		waitFor("the tap", () -> true);
	}

	/**
	 * Depth-first search for a visible TextView whose text equals the argument. An invisible or
	 * gone view and its whole subtree are skipped, and the first match in child order wins.
	 */
	private static View withText(View v, String text) {
		if (v.getVisibility() == View.VISIBLE && v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v.getVisibility() == View.VISIBLE && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = withText(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private String started() {
		// The data URI of the next activity the app asked to start, or null when there is none;
		// each call consumes one.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return intent == null ? null : intent.getDataString();
	}

	@Test
	public void navigationPadSendsOneArrowPerStepTapOkAndTheKeysTheirCommands() throws Exception {
		connect(2, "16");
		// The navigation hint is up right after connecting, and a tap on it hides it.
		assertEquals(View.VISIBLE, visibility(R.id.menuNavigationTutorial));
		mActivity.findViewById(R.id.tutorialView).performClick();
		assertEquals(View.INVISIBLE, visibility(R.id.tutorialView));

		View pad = mActivity.findViewById(R.id.menuNavigateGestureView);
		PhoneHost.press(pad, 400, 0, 1000); // slow: the first step at half a step, one more after 150 dp
		// The slow move must give exactly two Rights, and the count is checked again after the
		// later presses.
		waitFor("two Rights", () -> count("COMMAND send_nav_cmd Arrow Right") == 2);
		// A short upward move gives one Up, and a press without movement gives Enter.
		PhoneHost.press(pad, 0, -20, 100);
		sent("COMMAND send_nav_cmd Arrow Up");
		PhoneHost.press(pad, 0, 0, 60);
		sent("COMMAND send_nav_cmd Enter");
		assertEquals(2, count("COMMAND send_nav_cmd Arrow Right"));

		click(R.id.infoBtn, "COMMAND send_nav_cmd Info");
		click(R.id.backBtn, "COMMAND send_nav_cmd Back");
		click(R.id.colorRed, "COMMAND send_nav_cmd ColorKey Red");
		click(R.id.colorGreen, "COMMAND send_nav_cmd ColorKey Green");
		click(R.id.colorBlue, "COMMAND send_nav_cmd ColorKey Blue");
		click(R.id.colorYellow, "COMMAND send_nav_cmd ColorKey Yellow");

		// The top info button brings the hint back, and Back hides it again.
		mActivity.findViewById(R.id.infoBtnTop).performClick();
		assertEquals(View.VISIBLE, visibility(R.id.menuNavigationTutorial));
		mActivity.onBackPressed();
		assertEquals(View.INVISIBLE, visibility(R.id.tutorialView));
	}

	@Test
	public void aDragBackTheOtherWayStartsAfresh() throws Exception {
		connect(2, "16");
		// Gestures are fed straight to the navigation fragment without touch dispatch, so the
		// deltas are exact.
		MenuNavigationView nav = (MenuNavigationView) mActivity.getFragmentManager().findFragmentById(R.id.contorlViewContainer);
		nav.onGesture(16, 0);
		sent("COMMAND send_nav_cmd Arrow Right");
		Thread.sleep(400);
		// Keeps dragging left, at most ten times, until the reversal has produced a Left.
		for (int i = 0; i < 10 && !got(mPc, "COMMAND send_nav_cmd Arrow Left"); i++) {
			nav.onGesture(-20, 0);
			Thread.sleep(60);
		}
		sent("COMMAND send_nav_cmd Arrow Left");
		// Ends the touch, so the moves below count as a new one.
		nav.onGestureFinish();
		Thread.sleep(400);
		for (int i = 0; i < 3; i++) { // a new touch: its first two moves only start the clock
			nav.onGesture(0, -6);
			Thread.sleep(20);
		}
		sent("COMMAND send_nav_cmd Arrow Up");
		Thread.sleep(400);
		// A single large downward move gives a Down.
		nav.onGesture(0, 200);
		sent("COMMAND send_nav_cmd Arrow Down");
	}

	@Test
	public void playbackPadSeeksAndSetsVolumeAndTheDialogSelectsTracks() throws Exception {
		connectOnTab(R.id.playbackTabBtn);
		// The playback hint shows on the first visit to the tab.
		assertEquals(View.VISIBLE, visibility(R.id.menuPlaybackTutorial));
		mActivity.onBackPressed();
		assertEquals(View.INVISIBLE, visibility(R.id.tutorialView));

		View pad = mActivity.findViewById(R.id.playbackGestureView);
		// Worked sequence: a still press toggles play. A rightward drag runs a trick seek from
		// Begin through SeekForward steps to End, and a leftward drag seeks backward. An upward
		// drag raises the volume and a downward one lowers it.
		PhoneHost.press(pad, 0, 0, 60);
		sent("COMMAND send_mc_cmd PlayPause");
		PhoneHost.press(pad, 200, 0, 400);
		sent("COMMAND send_mc_cmd TrickSeek End");
		assertTrue(got(mPc, "COMMAND send_mc_cmd TrickSeek Begin"));
		assertTrue(got(mPc, "COMMAND send_mc_cmd TrickSeek SeekForward_"));
		PhoneHost.press(pad, -200, 0, 400);
		sent("COMMAND send_mc_cmd TrickSeek SeekBackward_");
		PhoneHost.press(pad, 0, -200, 400);
		sent("COMMAND send_ac_cmd Volume Up");
		PhoneHost.press(pad, 0, 200, 400);
		sent("COMMAND send_ac_cmd Volume Down");
		click(R.id.back8Btn, "COMMAND send_mc_cmd SkipBackward 8000");
		click(R.id.forward30Btn, "COMMAND send_mc_cmd SkipForward 30000");

		mActivity.findViewById(R.id.audioSubBtn).performClick();
		waitFor("the dialog", () -> mActivity.getFragmentManager().findFragmentByTag("Audio Sub Dlg") != null);
		View dialog = ((DialogFragment) mActivity.getFragmentManager().findFragmentByTag("Audio Sub Dlg")).getView();
		ViewGroup audio = (ViewGroup) dialog.findViewById(R.id.audioListView);
		ViewGroup subtitles = (ViewGroup) dialog.findViewById(R.id.subListView);
		// The first row of each list starts out checked.
		assertEquals(View.VISIBLE, audio.getChildAt(0).findViewById(R.id.checkedImg).getVisibility());
		assertEquals(View.VISIBLE, subtitles.getChildAt(0).findViewById(R.id.checkedImg).getVisibility());
		// Audio row 1 selects language 1 and moves the check mark to it.
		audio.getChildAt(1).performClick();
		sent("COMMAND send_mc_cmd SelectLanguage 1");
		assertEquals(View.INVISIBLE, audio.getChildAt(0).findViewById(R.id.checkedImg).getVisibility());
		assertEquals(View.VISIBLE, audio.getChildAt(1).findViewById(R.id.checkedImg).getVisibility());
		// Subtitle rows are offset by one: row 2 sends 1 and row 0 sends -1.
		subtitles.getChildAt(2).performClick();
		sent("COMMAND send_mc_cmd SelectSubtitle 1");
		subtitles.getChildAt(0).performClick();
		sent("COMMAND send_mc_cmd SelectSubtitle -1");
		assertEquals(View.VISIBLE, subtitles.getChildAt(0).findViewById(R.id.checkedImg).getVisibility());
	}

	@Test
	public void theOldPanelSendsEachButtonsCommand() throws Exception {
		// The API 1 player opens module selection first, and Movie leads to the panel.
		connect(1, "12");
		click(R.id.movieBtn, "COMMAND SelectModule Movie");
		waitFor("the control panel", () -> mActivity.getCurrentFragCtrl() instanceof ControlPanelView);
		click(R.id.infoBtn, "COMMAND Menu");
		tab(R.id.playbackTabBtn);
		// Buttons and commands pair by index, and each line must carry a target= field.
		int[] buttons = { R.id.volumeUpBtn, R.id.volumeDownBtn, R.id.volumeBtn, R.id.playPauseBtn, R.id.stopBtn,
				R.id.prevMediaBtn, R.id.nextMediaBtn, R.id.rewindBtn, R.id.fastforawdBtn, R.id.toggleAudioBtn,
				R.id.toggleSubtitleBtn };
		String[] commands = { "VolumeUp", "VolumeDown", "Mute", "PlayPause", "Stop", "Previous", "Next", "Backward",
				"FastForward", "Language", "Subtitle" };
		for (int i = 0; i < buttons.length; i++) {
			click(buttons[i], "COMMAND " + commands[i] + " target=");
		}
	}

	@Test
	public void mousePadMovesClicksScrollsAndZooms() throws Exception {
		connectOnTab(R.id.mouseTabBtn);
		View pad = mActivity.findViewById(R.id.gestureView);
		// The move may reach the player as several lines; their x parts must add to 40 and their y
		// parts to -20.
		PhoneHost.press(pad, 40, -20, 200);
		waitFor("the whole move", () -> mPc.mLog.stream().filter(l -> l.startsWith("MOUSE move "))
				.mapToInt(l -> Integer.parseInt(l.split(" ")[2])).sum() == 40);
		assertEquals(-20, mPc.mLog.stream().filter(l -> l.startsWith("MOUSE move "))
				.mapToInt(l -> Integer.parseInt(l.split(" ")[3])).sum());
		// The short still press gives a left click and the 900 press a right click.
		PhoneHost.press(pad, 0, 0, 60);
		sent("MOUSE left-up");
		assertTrue(got(mPc, "MOUSE left-down"));
		PhoneHost.press(pad, 0, 0, 900);
		sent("MOUSE right-up");
		assertTrue(got(mPc, "MOUSE right-down"));
		// A touch that a parent cancels must not give a second right click, even after a second's
		// wait.
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 10, 10, 0)); // a parent took it
		Thread.sleep(1000);
		assertEquals(1, count("MOUSE right-down"));
		// A downward drag of 100 on the scroll strip gives one wheel line of -120.
		PhoneHost.press(mActivity.findViewById(R.id.scrollGestureView), 0, 100, 300);
		sent("MOUSE wheel -120");
		// Pinching out zooms in and pinching in zooms out.
		PhoneHost.pinch(pad, true);
		sent("COMMAND send_dc_cmd Zoom In");
		PhoneHost.pinch(pad, false);
		sent("COMMAND send_dc_cmd Zoom Out");
	}

	@Test
	public void keyboardSendsTypedTextClearsAndCloses() throws Exception {
		connectOnTab(R.id.keyboardTabBtn);
		EditText field = (EditText) mActivity.findViewById(R.id.inputEditText);
		field.setText("hello world");
		// Send passes the field's text to the player as it stands.
		click(R.id.sendBtn, "TEXT hello world");
		field.setText("junk");
		mActivity.findViewById(R.id.clearBtn).performClick();
		assertEquals("", field.getText().toString());

		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Shown first, so the close button has a keyboard to hide.
		imm.showSoftInput(field, 0);
		mActivity.findViewById(R.id.closeKeyboardBtn).performClick();
		assertEquals(false, shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void moreMenuOpensItsPagesAndStorePagesAndBackWalksOut() throws Exception {
		connect(1, "12");
		// The More button toggles the menu container's visibility.
		mActivity.findViewById(R.id.moreBtn).performClick();
		assertEquals(View.VISIBLE, visibility(R.id.MoreViewContainer));
		mActivity.findViewById(R.id.moreBtn).performClick();
		assertEquals(View.INVISIBLE, visibility(R.id.MoreViewContainer));

		mActivity.findViewById(R.id.moreBtn).performClick();
		tapText("About this app");
		// The About page lists the app's version name.
		assertTrue(withText(mActivity.getWindow().getDecorView(), mActivity.getMainUtilCore().getVersionName()) != null);
		tapText("Legal Notices");
		waitFor("legalNoticesText", () -> mActivity.findViewById(R.id.legalNoticesText) != null);
		// Back walks out one page at a time: Legal Notices, About, the menu list, and then the
		// menu closes.
		mActivity.onBackPressed();
		waitFor("aboutListView", () -> mActivity.findViewById(R.id.aboutListView) != null);
		mActivity.onBackPressed();
		waitFor("moreListView", () -> mActivity.findViewById(R.id.moreListView) != null);
		mActivity.onBackPressed();
		waitFor("the menu closed", () -> visibility(R.id.MoreViewContainer) == View.INVISIBLE);

		mActivity.findViewById(R.id.moreBtn).performClick();
		tapText("Rate this app");
		// Rating opens this app's own store page.
		assertEquals("market://details?id=com.torletro.remotecontrol", started());
		// Each row starts a market link; started consumes each intent, so they are checked one by
		// one.
		for (String app : new String[] { "Media Player", "Director", "Photo Director", "More apps" }) {
			tapText(app);
			assertTrue(app, started().startsWith("market://"));
		}
		// Modules and Devices leave the panel for module selection and scanning.
		tapText("Modules");
		waitFor("module selection", () -> mActivity.getCurrentFragCtrl() instanceof SelectModuleView);
		mActivity.findViewById(R.id.moreBtn).performClick();
		tapText("Devices");
		waitFor("scanning", () -> mActivity.getCurrentFragCtrl() instanceof ScanningDeviceView);

		// The bottom bar opens the site named by the clwebsite string.
		mActivity.findViewById(R.id.bottomBarText).performClick();
		assertEquals(mActivity.getString(R.string.clwebsite), started());
	}

	@Test
	public void aLocaleChangeKeepsTheTabTheHintAndTheMorePage() throws Exception {
		// The state before the locale change: the playback tab with its hint, and the About page.
		connectOnTab(R.id.playbackTabBtn);
		mActivity.findViewById(R.id.moreBtn).performClick();
		tapText("About this app");

		View pad = mActivity.findViewById(R.id.playbackGestureView);
		Configuration config = new Configuration(mActivity.getResources().getConfiguration());
		config.setLocale(Locale.GERMANY);
		mController.configurationChange(config);
		// The pad view is replaced on rebuild, so a new one shows the rebuild has run.
		waitFor("the rebuilt screen", () -> mActivity.findViewById(R.id.playbackGestureView) != pad);
		// After the rebuild the tab, its hint and the About page all come back.
		assertEquals(ControlPanelView.VIEW_PANEL_ID_PLAYBACK_CONTROL, ((ControlPanelView) mActivity.getCurrentFragCtrl()).getCurrentViewID());
		assertEquals(View.VISIBLE, visibility(R.id.menuPlaybackTutorial));
		waitFor("aboutListView", () -> mActivity.findViewById(R.id.aboutListView) != null);
	}
}
