/*
 * Launches MainActivity on a prepared phone environment and drives the first-launch flow. It
 * covers the tutorial pager, its skip link and start button, Back between pages, and a locale
 * change. launch builds and sets up the activity, then drains the main looper so posted work has
 * run before any assertion. relaunch destroys the current activity first, and the new one sees the
 * preferences the first saved.
 */
package com.torletro.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.torletro.host.PhoneHost;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A1: the first launch shows the tutorial; leaving it opens scanning, also on later launches (A16: a new locale keeps the page). */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	private ActivityController<MainActivity> mController;

	@Before
	public void setUp() throws Exception {
		PhoneHost.setUpPhone();
	}

	private MainActivity launch() {
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		// Runs queued main-thread work so fragment changes have completed.
		shadowOf(Looper.getMainLooper()).idle();
		return mController.get();
	}

	private void relaunch() {
		mController.pause().stop().destroy();
		launch();
	}

	@Test
	public void skipLinkLeavesTheTutorialForGood() {
		MainActivity activity = launch();
		assertTrue(activity.getCurrentFragCtrl() instanceof TutorialPageView);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.tutorialViewPager);
		// Pages count from zero, so jumpPage(3) in the next test is the last of these four.
		assertEquals(4, pager.getAdapter().getCount());

		activity.findViewById(R.id.textSkipLink).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getCurrentFragCtrl() instanceof ScanningDeviceView);
		// Both flags default to true when absent, so false shows the skip wrote them.
		assertFalse(activity.getPreferenceMgr().getPreferencesBoolean("FirstLaunch", true));
		assertFalse(activity.getPreferenceMgr().getPreferencesBoolean("FirstTutorialGuide", true));

		// The new activity goes straight to scanning from the saved flags, with no tutorial.
		relaunch();
		assertTrue(mController.get().getCurrentFragCtrl() instanceof ScanningDeviceView);
	}

	@Test
	public void startOnTheLastPageOpensScanningAndBackWalksThePages() {
		MainActivity activity = launch();
		TutorialPageView tutorial = (TutorialPageView) activity.getCurrentFragCtrl();
		tutorial.jumpPage(3);
		shadowOf(Looper.getMainLooper()).idle();
		// Back on page 3 steps to page 2 rather than leaving the tutorial.
		activity.onBackPressed();
		assertEquals(2, tutorial.getCurrentPageNum());

		tutorial.jumpPage(3);
		shadowOf(Looper.getMainLooper()).idle();
		// The start button on the last page opens scanning.
		activity.findViewById(R.id.btnStart).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getCurrentFragCtrl() instanceof ScanningDeviceView);
	}

	@Test
	public void aLocaleChangeKeepsTheTutorialPage() {
		MainActivity activity = launch();
		((TutorialPageView) activity.getCurrentFragCtrl()).jumpPage(2);
		shadowOf(Looper.getMainLooper()).idle();
		Object pager = activity.findViewById(R.id.tutorialViewPager);
		// A copy, so only the locale differs from the running configuration.
		Configuration config = new Configuration(activity.getResources().getConfiguration());
		config.setLocale(Locale.GERMANY);
		mController.configurationChange(config);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(activity, mController.get()); // in place, not a new activity
		// The pager view was rebuilt, yet the fragment still reports page 2, so the page survives
		// the rebuild.
		assertNotSame(pager, activity.findViewById(R.id.tutorialViewPager));
		assertEquals(2, ((TutorialPageView) activity.getCurrentFragCtrl()).getCurrentPageNum());
	}
}
