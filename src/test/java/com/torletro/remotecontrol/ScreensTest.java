/*
 * Checks that every screen and panel of the app opens, and that the AutoSize layouts scale and
 * keep the params they are given. everyScreenOpens walks the scanning panels and the
 * unsupported-version dialog. Then, for two player versions, it walks module selection, each
 * control panel tab with the info view, and the more view's pages, and finally opens the playback
 * audio dialog. connectedTo injects a PlayerInfo so screens see a connected player without a
 * network. idle runs pending main-thread work after each switch, so fragments inflate before they
 * are checked.
 */
package com.torletro.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torletro.customwidget.AutoSizeFrameLayout;
import com.torletro.customwidget.AutoSizeLinearLayout;
import com.torletro.customwidget.AutoSizeRelativeLayout;

import com.torletro.host.PhoneHost;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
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

	/**
	 * Reflection sets the helper's private current-player field, so screens read the given version
	 * as if a player were connected; the field name must match the one declared in
	 * UPnPServiceHelper.
	 */
	private void connectedTo(float version) throws Exception {
		PlayerInfo info = new PlayerInfo();
		info.mAppVersion = version;
		Field field = UPnPServiceHelper.class.getDeclaredField("mCurrServicePlayerInfo");
		field.setAccessible(true);
		field.set(mActivity.getUPnPServiceHelper(), info);
	}

	private void open(int viewId) {
		mActivity.changeView(viewId);
		idle();
		// The fragment's view is non-null only once its layout has inflated.
		assertNotNull(((Fragment) mActivity.getCurrentFragCtrl()).getView());
	}

	@Test
	public void everyScreenOpens() throws Exception {
		PhoneHost.setUpPhone();
		mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		open(ViewIDConstant.VIEWID_SCANNING);
		ScanningDeviceView scanning = (ScanningDeviceView) mActivity.getCurrentFragCtrl();
		// Switches the scanning screen to each of its panels 0 through 4 in turn.
		for (int panel = 0; panel <= 4; panel++) {
			scanning.changeView(panel);
			idle();
		}
		scanning.showVersionNotSupportDialog();
		idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// Each version set by connectedTo reopens module selection and the control panel, so both
		// inflate under both versions.
		for (float version : new float[] { 12, 16 }) {
			connectedTo(version);
			open(ViewIDConstant.VIEWID_SELECT_MODULE);
			open(ViewIDConstant.VIEWID_CONTROL_PANEL);
			ControlPanelView panel = (ControlPanelView) mActivity.getCurrentFragCtrl();
			// Goes through tabs 3 down to 0, opening and closing the info view over each one.
			for (int tab = 3; tab >= 0; tab--) {
				panel.changeView(tab);
				idle();
				mActivity.showInfoView();
				mActivity.closeInfoView();
			}
			mActivity.showMoreView();
			idle();
			// The more view sits in its own container, so it is found by id rather than as the
			// current fragment.
			MoreOptionView more = (MoreOptionView) mActivity.getFragmentManager().findFragmentById(R.id.MoreViewContainer);
			more.changeView(MoreOptionView.VIEW_PANEL_ID_ABOUT);
			idle();
			more.changeView(MoreOptionView.VIEW_PANEL_ID_LEGAL_NOTICES);
			idle();
			mActivity.closeMoreView();
		}
		// After the loop the control panel is still current; its playback tab gets two audio
		// tracks and one subtitle, and a dialog must then show.
		panelOfPlayback().onSubAudio(audioSubInfo());
		idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/** the AutoSize layouts of the screens: with a design size, and with children added in code */
	@Test
	@Config(qualifiers = "w640dp-h360dp-land-mdpi")
	public void designSizedLayoutsScaleInLandscapeAndChildrenAddedInCodeKeepTheirParams() {
		// The qualifiers give a 640 by 360 dp landscape screen at mdpi, where one px is one dp.
		Context context = RuntimeEnvironment.getApplication();
		// A design size of 320 by 480 dp; each layout then scales a 100px child to 70.
		AttributeSet design = Robolectric.buildAttributeSet().addAttribute(R.attr.sourceWDP, "320")
				.addAttribute(R.attr.sourceHDP, "480").build();
		AttributeSet child = Robolectric.buildAttributeSet().addAttribute(android.R.attr.layout_width, "100px")
				.addAttribute(android.R.attr.layout_height, "100px").build();
		// 600 dp for 320 wide; 600 dp scaled by the screen's 360/640, 337, for 480 high: the smaller, 0.70
		assertEquals(70, new AutoSizeFrameLayout(context, design).generateLayoutParams(child).width);
		assertEquals(70, new AutoSizeLinearLayout(context, design).generateLayoutParams(child).width);
		assertEquals(70, new AutoSizeRelativeLayout(context, design).generateLayoutParams(child).width);

		// Each params object is its layout's own subclass with a non-default field (gravity and
		// margin, weight, rule). This shows addView keeps the given params and their values.
		FrameLayout.LayoutParams framed = new FrameLayout.LayoutParams(50, 60, Gravity.END);
		framed.topMargin = 7;
		LinearLayout.LayoutParams weighted = new LinearLayout.LayoutParams(50, 60, 2f);
		RelativeLayout.LayoutParams ruled = new RelativeLayout.LayoutParams(50, 60);
		ruled.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		View[] views = { new View(context), new View(context), new View(context) };
		new AutoSizeFrameLayout(context).addView(views[0], framed);
		new AutoSizeLinearLayout(context).addView(views[1], weighted);
		new AutoSizeRelativeLayout(context).addView(views[2], ruled);
		FrameLayout.LayoutParams kept = (FrameLayout.LayoutParams) views[0].getLayoutParams();
		assertEquals(50, kept.width);
		assertEquals(7, kept.topMargin);
		assertEquals(Gravity.END, kept.gravity);
		assertEquals(2f, ((LinearLayout.LayoutParams) views[1].getLayoutParams()).weight, 0);
		assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) views[2].getLayoutParams())
				.getRule(RelativeLayout.ALIGN_PARENT_RIGHT));
	}

	/**
	 * Switches the current control panel to its playback tab and returns the fragment held in its
	 * control container.
	 */
	private PlaybackControlView panelOfPlayback() {
		ControlPanelView panel = (ControlPanelView) mActivity.getCurrentFragCtrl();
		panel.changeView(ControlPanelView.VIEW_PANEL_ID_PLAYBACK_CONTROL);
		idle();
		return (PlaybackControlView) mActivity.getFragmentManager().findFragmentById(R.id.contorlViewContainer);
	}

	/**
	 * Two audio tracks and one subtitle.
	 */
	private static AudioSubInfo audioSubInfo() {
		AudioSubInfo info = new AudioSubInfo();
		info.mAudioList = new ArrayList<String>(Arrays.asList("English", "French"));
		info.mSubtitleList = new ArrayList<String>(Arrays.asList("English"));
		return info;
	}
}
