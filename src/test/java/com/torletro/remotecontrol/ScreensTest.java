package com.torletro.remotecontrol;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;

import com.torletro.host.PhoneHost;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Every screen of the app opens: each fragment's layout inflates with every view its code looks
 * up (a missing one fails in onActivityCreated).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private MainActivity mActivity;

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void connectedTo(float version) throws Exception {
		PlayerInfo info = new PlayerInfo();
		info.mAppVersion = version;
		Field field = UPnPServiceHelper.class.getDeclaredField("mCurrServicePlayerInfoInfo");
		field.setAccessible(true);
		field.set(mActivity.getUPnPServiceHelper(), info);
	}

	private void open(int viewId) {
		mActivity.changeView(viewId);
		idle();
		assertNotNull(((Fragment) mActivity.getCurrentFragCtrl()).getView());
	}

	@Test
	public void everyScreenOpens() throws Exception {
		PhoneHost.setUpPhone();
		mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		open(ViewIDConstant.VIEWID_SCANNING);
		ScanningDeviceView scanning = (ScanningDeviceView) mActivity.getCurrentFragCtrl();
		for (int panel = 0; panel <= 4; panel++) {
			scanning.changeView(panel);
			idle();
		}
		scanning.showVersionNotSupportDialog();
		idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		for (float version : new float[] { 12, 16 }) {
			connectedTo(version);
			open(ViewIDConstant.VIEWID_SELECT_MODULE);
			open(ViewIDConstant.VIEWID_CONTROL_PANEL);
			ControlPanelView panel = (ControlPanelView) mActivity.getCurrentFragCtrl();
			for (int tab = 3; tab >= 0; tab--) {
				panel.changeView(tab);
				idle();
				mActivity.showInfoView();
				mActivity.closeInfoView();
			}
			mActivity.showMoreView();
			idle();
			MoreOptionView more = (MoreOptionView) mActivity.getFragmentManager().findFragmentById(R.id.MoreViewContainer);
			more.changeView(MoreOptionView.VIEW_PANEL_ID_ABOUT);
			idle();
			more.changeView(MoreOptionView.VIEW_PANEL_ID_LEGAL_NOTICES);
			idle();
			mActivity.closeMoreView();
		}
		panelOfPlayback().onSubAudio(audioSubInfo());
		idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	private PlaybackControlView panelOfPlayback() {
		ControlPanelView panel = (ControlPanelView) mActivity.getCurrentFragCtrl();
		panel.changeView(ControlPanelView.VIEW_PANEL_ID_PLAYBACK_CONTROL);
		idle();
		return (PlaybackControlView) mActivity.getFragmentManager().findFragmentById(R.id.contorlViewContainer);
	}

	private static AudioSubInfo audioSubInfo() {
		AudioSubInfo info = new AudioSubInfo();
		info.mAudioList = new ArrayList<String>(Arrays.asList("English", "French"));
		info.mSubtitleList = new ArrayList<String>(Arrays.asList("English"));
		return info;
	}
}
