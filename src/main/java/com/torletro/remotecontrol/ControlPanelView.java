/*
 * Runs a tab bar whose four buttons swap child fragments into a container: menu navigation,
 * playback control, mouse control and keyboard. setHost must run before onCreate and
 * onActivityCreated, because the host supplies the preferences, the view configuration and the
 * player version check. Child fragments are created on first use and cached by view ID, so
 * returning to a tab reuses the same instance. Each switch highlights the active tab. It may show
 * an info view the first time certain tabs open, and it toggles the host's info button.
 */
package com.torletro.remotecontrol;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.torletro.customwidget.AutoResizeTextView;
import com.torletro.customwidget.AutoSizeLinearLayout;
import com.torletro.customwidget.AutoSizeRelativeLayout;

import java.util.HashMap;

/**
 * The application Control Panel View used to provide users 
 * with the Menu navigation, Playback control, Mouse control 
 * function and KeyBoard.
 */
public class ControlPanelView extends Fragment implements FragmentControl {

	/* Define the View ID */
	static int VIEW_PANEL_ID_MENU_NAVIGATION 	= 0;
	/**
	 * View IDs double as positions in tabImgBtnIDList, which updateTabBtnStatus relies on to
	 * highlight the matching tab.
	 */
	static int VIEW_PANEL_ID_PLAYBACK_CONTROL 	= 1;
	static int VIEW_PANEL_ID_MOUSE_CONTROL 		= 2;
	static int VIEW_PANEL_ID_KEYBOARD			= 3;
	
	/** A reference to MainActivity for callback */
	private MainActivity mHostActivity 			= null;
	private PreferencesManager mPreferenceMgr 	= null;
	private ViewConfigHelper mViewConfigHelper = null;
	/**
	 * Maps each boxed view ID to its cached child fragment; filled by getPanelView.
	 */
	private HashMap mControlPanelViewMap 		= new HashMap();	
	/**
	 * Also serves as the index of the highlighted tab button.
	 */
	private int mCurrentView 					= 0;
	private int mEnterAnim						= 0;
	private int mExitAnim						= 0;
	final int tabImgBtnIDList[] = new int[]{R.id.navigationTabBtn, R.id.playbackTabBtn, R.id.mouseTabBtn, R.id.keyboardTabBtn};
	/**
	 * Reset on every attach, so text balancing runs again after the fragment is re-attached.
	 */
	private Boolean mHasAdjustUI				= false;
	
	public ControlPanelView() {
		
	}
	
	public void setHost(MainActivity host) {
		mHostActivity = host;	
		mPreferenceMgr = mHostActivity.getPreferenceMgr();
		mViewConfigHelper = mHostActivity.getViewConfigHelper();
	}
	
	@Override 
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mHasAdjustUI = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The bottom bar is looked up in the host activity, so the host's layout must already be
		// inflated by now.
		if(mHostActivity != null) {
			AutoSizeRelativeLayout layout = (AutoSizeRelativeLayout) mHostActivity.findViewById(R.id.bottomBar);
			ViewTreeObserver vto = layout.getViewTreeObserver();	
			// Runs on every layout pass of the bottom bar until BalanceTextSize reports success,
			// then lets itself go.
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if(!mHasAdjustUI && Utility.BalanceTextSize(getView(), new int[]{ R.id.tabNavigationText, R.id.tabPlaybackText, R.id.tabMouseText, R.id.tabKeyboardText })) {
						mHasAdjustUI = true;
						// Removal uses a fresh lookup of the bar's observer rather than vto,
						// because a captured ViewTreeObserver can stop being alive, and removing
						// from a dead one throws.
						mHostActivity.findViewById(R.id.bottomBar).getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				}
			});
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.control_panel_view, container, false);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(mHostActivity != null) {
			initUI();
		}
	}
	
	private void initUI() {
		//text as button
		final int[] textviewIDList = {R.id.tabNavigationText, R.id.tabPlaybackText, R.id.tabMouseText, R.id.tabKeyboardText};
		AutoResizeTextView textview = null;
		// All four tab labels get the same starting size and a single line.
		for(int i = 0; i < textviewIDList.length; ++i) {
			textview =(AutoResizeTextView) getView().findViewById(textviewIDList[i]);		
			textview.setTextSize(70.0F);
			textview.setMaxLines(1);
		}
		
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switch(view.getId()) {
				case R.id.navigationTabBtn:
					changeView(VIEW_PANEL_ID_MENU_NAVIGATION);
					break;
				case R.id.playbackTabBtn:
					changeView(VIEW_PANEL_ID_PLAYBACK_CONTROL);
					break;
				case R.id.mouseTabBtn:
					changeView(VIEW_PANEL_ID_MOUSE_CONTROL);
					break;
				case R.id.keyboardTabBtn:
					changeView(VIEW_PANEL_ID_KEYBOARD);
					break;
				// Clicks from any other view are ignored.
				default:
					break;
				}
			}
		};
		
		for(int i = 0; i < tabImgBtnIDList.length; ++i) {
			AutoSizeLinearLayout btn = (AutoSizeLinearLayout)getView().findViewById(tabImgBtnIDList[i]);
			btn.setOnClickListener(clickListener);
		}
		
		// The tab shown first comes from the view configuration rather than always being
		// navigation.
		changeView(mViewConfigHelper.controlPanelFirstSelectModule);
		updateTabBtnStatus();
	}

	public int getCurrentViewID() {
		return mCurrentView;
	}
	
	/**
	* Gets a specific Control Panel View according to the given view ID.
	* 
	* @param viewID The desired View ID.
	* 
	* @return The requested View.
	*/
	private Fragment getPanelView(int viewID) {
		Fragment view = null;
		// The int argument autoboxes to an Integer equal to the key stored by put, so the lookup
		// finds the cached fragment.
		if(mControlPanelViewMap.containsKey(viewID)) {
			view = (Fragment)mControlPanelViewMap.get(viewID);
		}
		else {
			if(viewID == VIEW_PANEL_ID_MENU_NAVIGATION) {
				MenuNavigationView menuNav = new MenuNavigationView();
				view = menuNav;
				menuNav.setHost(mHostActivity);
				mControlPanelViewMap.put(viewID, view);
			}
			else if(viewID == VIEW_PANEL_ID_PLAYBACK_CONTROL) {
				PlaybackControlView pbCV = new PlaybackControlView();				
				view = pbCV;			
				// Only the playback view receives this panel in addition to the host.
				pbCV.setHost(mHostActivity, this);
				mControlPanelViewMap.put(viewID, view);
			}
			else if(viewID == VIEW_PANEL_ID_MOUSE_CONTROL) {
				MouseControlView msCV = new MouseControlView();				
				view = msCV;
				msCV.setHost(mHostActivity);
				mControlPanelViewMap.put(viewID, view);
			}
			else {
				KeyBoardView keyBoard = new KeyBoardView();
				view = keyBoard;
				keyBoard.setHost(mHostActivity);
				mControlPanelViewMap.put(viewID, view);
			}			
		}
		return view;
	}
	
	private void updateTabBtnStatus() {
		AutoSizeLinearLayout imgView = null;
		for(int i = 0; i < tabImgBtnIDList.length; ++i) {
			imgView = (AutoSizeLinearLayout)getView().findViewById(tabImgBtnIDList[i]);
			// Tab i is highlighted only when i equals mCurrentView; for example, view 2 highlights
			// mouseTabBtn, and the others get resource 0, which clears their background.
			if(i == mCurrentView) {
				imgView.setBackgroundResource(R.drawable.controlpanel__tabs_bg_s);
			}
			else {
				imgView.setBackgroundResource(0);
			}

		}
	}

	/**
	* Change the current view to the specified view according to the given ID.
	* 
	* @param viewID The view ID of the view that you want to change.
	* 
	*/
	public void changeView(int viewID) {
		//do view transition
		FragmentManager fragmentMgr = getFragmentManager();
		Fragment fragView = getPanelView(viewID);
		
		// commitAllowingStateLoss lets the swap go ahead even after the activity has saved its
		// state, though the transaction may then be lost on restore.
		fragmentMgr.beginTransaction().replace(R.id.contorlViewContainer, fragView).commitAllowingStateLoss();

		mCurrentView = viewID;	
		updateTabBtnStatus();
		
		// True when the player's app version is 16.0 or higher; for example, 15.5 gives false.
		Boolean PDVD16orLater = !(mHostActivity.getUPnPServiceHelper().getCurrentServicePlayerInfo().mAppVersion < 16.0);
		
		// Each info view shows once per preference key: the flag reads true when unset and is
		// written false right after showing. At most one info view appears per switch.
		if (mCurrentView == VIEW_PANEL_ID_MENU_NAVIGATION && mPreferenceMgr.getPreferencesBoolean("FirstLaunchNavigationCtrl", true)) {
			mHostActivity.showInfoView();
			mPreferenceMgr.setPreferencesBoolean("FirstLaunchNavigationCtrl", false);	
		}
		else if (PDVD16orLater && mCurrentView == VIEW_PANEL_ID_PLAYBACK_CONTROL && mPreferenceMgr.getPreferencesBoolean("FirstLaunchPlaybackCtrl", true)) {
			mHostActivity.showInfoView();
			mPreferenceMgr.setPreferencesBoolean("FirstLaunchPlaybackCtrl", false);	
		}
		
		// && binds tighter than ||, so the button always shows for navigation but shows for
		// playback only at version 16 or later; for example, playback on version 15 hides it.
		mHostActivity.showInfoViewBtn(mCurrentView == VIEW_PANEL_ID_MENU_NAVIGATION || mCurrentView == VIEW_PANEL_ID_PLAYBACK_CONTROL && PDVD16orLater);
	}

	@Override
	public boolean onBackPressed() {
		// Never consumes a back press.
		return false;
	}
}
