/*
 * Hosts a remote-control UI by swapping fragments into two containers: the main container holds
 * the tutorial, scanning, module selection or control panel, and an overlay container holds the
 * more-options view. onCreate builds the shared helpers, then shows the tutorial or scanning view,
 * and then wires up the top and bottom bars. Every screen switch goes through changeView, which
 * records the active fragment and the current view ID. The flags mIsMoreViewShow and
 * mIsTutorialShow decide how the back key is handled, and they are replayed when a locale change
 * rebuilds the layout. A partial wake lock is held from onCreate to onDestroy.
 */
package com.torletro.remotecontrol;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.crashlytics.android.Crashlytics;
import com.torletro.customwidget.AutoResizeTextView;
import com.torletro.spark.directory.CLDLException;
import com.torletro.spark.directory.CLDirectoryLibrary;
import com.torletro.spark.http.directory.PermissionCheckingProxy;
import com.flurry.android.FlurryAgent;

import io.fabric.sdk.android.Fabric;

import java.util.HashSet;
import java.util.Locale;

public class MainActivity extends Activity 
{
	/**
	 * Request code that HTTPDirectoryPermissionCheckingProxy sends with any permission it asks
	 * for.
	 */
	final static int PERMISSIONS_REQUEST_READ_PHONE_STATE = 777;
	/**
	 * The only request code that onRequestPermissionsResult handles, and there the outcome is only
	 * logged.
	 */
	final static int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 778;
	private final static int REQUEST_PERMISSION_SETTING = 9999;
	
	private static final String TAG = MainActivity.class.getSimpleName();
	
	public static final int IS_FREE_VERSION = 0;
	private static final String FREE_FLURRY_KEY = "YOUR_FREE_FLURRY_KEY";
	/**
	 * Key passed to Flurry on each onStart.
	 */
	private static final String PAY_FLURRY_KEY = "YOUR_PAY_FLURRY_KEY";
	
    private MainUtilCore mMainUtilCore;
	private DeviceKernelPlugin mDeviceKernelPlugin;
	private UPnPServiceHelper mUPnPDiscoveryHelper;
	private PreferencesManager mPreferenceMgr;
	private UDPRequestSender mUDPRequestSender;
	private ViewConfigHelper mViewCfgHelper;
	
	/**
	 * Acquired in onCreate and released in onDestroy, so the CPU stays awake for as long as the
	 * activity exists.
	 */
	private PowerManager.WakeLock mWakeLock=null;
	
	/**
	 * Locale the UI was last built for; onConfigurationChanged compares against it to decide
	 * whether to rebuild.
	 */
	private Locale mCurrentLocale;

	/**
	 * Fragment in ViewContainer, set by changeView for every view ID except VIEWID_MORE_OPTION;
	 * the casts in showInfoView and refreshUIforLocaleChanged rely on it matching mCurrentView.
	 */
	private FragmentControl mCurrentFragCtrl;
	/**
	 * Fragment in MoreViewContainer; closeMoreView removes it from the fragment manager, but the
	 * field keeps the reference.
	 */
	private FragmentControl mMoreOptionFragCtrl;
	/**
	 * True from showMoreView until closeMoreView; onBackPressed checks it before anything else.
	 */
	private boolean mIsMoreViewShow=false;
	/**
	 * Set true only when showInfoView actually makes a tutorial overlay visible.
	 */
	private boolean mIsTutorialShow=false;
	
	/**
	 * Animation resources for setCustomAnimations; 0 means no animation.
	 */
	private int mEnterAnim = 0;
	private int mExitAnim = 0;
	
	/**
	 * Last view ID other than VIEWID_MORE_OPTION passed to changeView, so it keeps naming the
	 * underlying screen while the more view is open.
	 */
	private int mCurrentView = 0;
	View mContainerView = null;
	View mMoreViewContainer = null; 
	
	protected long mThreadId = 0;	// Track the thread id of the main thread.
	
	public LanguageSet mLanguageSet = new LanguageSet();
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		
		// Locales are compared by their string form, so the layout is rebuilt only when the name
		// changes, for example en_US to fr_FR.
		if(newConfig.locale.toString().compareTo(mCurrentLocale.toString()) != 0)
		{
			mCurrentLocale = getResources().getConfiguration().locale;
		
			refreshUIforLocaleChanged();
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, PAY_FLURRY_KEY);
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onDestroy()
	{
		disconnectServiceRemoteCtrl();
		
		if(mDeviceKernelPlugin != null)
		{
			try {
				if(mDeviceKernelPlugin.isStarted())
					mDeviceKernelPlugin.stopUpnpService();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if(mWakeLock != null)
			mWakeLock.release();
		
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
        // Crashlytics is started first so that failures in the rest of setup are reported.
        Fabric.with(this, new Crashlytics());
		
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// PARTIAL_WAKE_LOCK keeps the CPU running even with the screen off; the tag string only
		// labels the lock.
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PowerDVD Remote");
		mWakeLock.acquire();
		
		mCurrentLocale = getResources().getConfiguration().locale;
		
		mMainUtilCore = new MainUtilCore(this);
		mPreferenceMgr = new PreferencesManager(this);
	
	   	// The permission proxy built in initModule calls getMainUtilCore(), so mMainUtilCore must
	   	// already be assigned at this point.
	   	initModule();

	   	mUPnPDiscoveryHelper = new UPnPServiceHelper(this);
	   	mUDPRequestSender = new UDPRequestSender();
	   	mViewCfgHelper = new ViewConfigHelper();
		
        // requestWindowFeature must come before setContentView, or Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        mThreadId = Thread.currentThread().getId();
        
        mMainUtilCore.updateShowRateAPPCount(); 
        setContentView(R.layout.main);
        // Both containers must be looked up before changeView runs, because it sets their
        // visibility.
        mContainerView = findViewById(R.id.ViewContainer);
        mMoreViewContainer = findViewById(R.id.MoreViewContainer);
        
        // Both flags default to true, so a fresh install shows the tutorial; scanning is shown
        // only when both are stored as false.
        if(mPreferenceMgr.getPreferencesBoolean("FirstLaunch", true)  
    			|| mPreferenceMgr.getPreferencesBoolean("FirstTutorialGuide", true) )
        {
        	changeView(ViewIDConstant.VIEWID_TUTORIAL);
        }
        else
        {
        	changeView(ViewIDConstant.VIEWID_SCANNING);
        }
    	
        initUI();
	}   
	
	private void initModule(){
		
		// The directory library is global, so it is initialised once per process, while the plugin
		// is created once per activity instance.
		if(!CLDirectoryLibrary.isGlobalCLDirectoryLibraryInitiated())
		{
			CLDirectoryLibrary.initGlobalCLDirectoryLibrary(MainActivity.this, false);
		}
		
		if(mDeviceKernelPlugin == null)
		{
			try
			{
				mDeviceKernelPlugin = new DeviceKernelPlugin(this, this, new HTTPDirectoryPermissionCheckingProxy());
			}
			catch (CLDLException e) 
			{
				// If construction fails, mDeviceKernelPlugin stays null, and getDeviceKernelPlugin
				// returns null to its callers.
				Log.e(TAG, e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Locale names for which the app is localised.
	 */
	public class LanguageSet
    {
    	HashSet<String>localizationSet = new HashSet<String>();
    	public LanguageSet()
    	{
    		localizationSet.add("de_DE");
    		localizationSet.add("en_US");
    		localizationSet.add("es_ES");
    		localizationSet.add("fr_FR");
    		localizationSet.add("it_IT");
    		localizationSet.add("ja_JP");
    		localizationSet.add("pt_BR");
    		localizationSet.add("ko_KR");
    		localizationSet.add("ru_RU");
    		localizationSet.add("zh_CN");
    		localizationSet.add("zh_TW");
    	}
    	
    	/**
    	 * Returns the default locale string when it matches a supported name, ignoring case, and
    	 * otherwise falls back to en_US; for example ja_JP gives ja_JP, and de_AT gives en_US.
    	 */
    	public String checkLanguage()
    	{
    		String language = Locale.getDefault().toString();
    		for(String localeName : localizationSet)
            {
            	if(language.equalsIgnoreCase(localeName))
            	{
            		// The default locale string is returned as it is, not in the casing stored in
            		// the set.
            		return language;
            	}
            }
    		return "en_US";
    	}
    }
	
	 @SuppressWarnings("deprecation")
	private void initUI()
	{
		AutoResizeTextView textBottom =  (AutoResizeTextView)findViewById(R.id.bottomBarText);
		textBottom.setTextSize(70);
		textBottom.setMaxLines(1);
	 
		 
		 // Tapping the bottom bar text opens the clwebsite string resource through MainUtilCore.
		 textBottom.setOnClickListener(new View.OnClickListener() 	
		 {
			 @Override
			 public void onClick(View view) 
			 {
				 mMainUtilCore.browseURL(getString(R.string.clwebsite));	
			 }
		 });
		 
		 AutoResizeTextView topBarTitle =  (AutoResizeTextView)findViewById(R.id.topBarTitleText);
		 topBarTitle.setTextSize(70);
		 topBarTitle.setMaxLines(1);
		  
		 // One listener serves both top-bar buttons, so each tap is told apart by its view ID.
		 View.OnClickListener btnClickListener = new View.OnClickListener() 	
		 {
			 @Override
			 public void onClick(View v) 
			 {
				 // The info button is ignored while the more view is shown.
				 if (v.getId() == R.id.infoBtnTop && (mMoreViewContainer.getVisibility() == View.VISIBLE))
					 return;
				 
				 // While the more view is visible, the more button acts as a toggle and closes it.
				 if (v.getId() == R.id.moreBtn && (mMoreViewContainer.getVisibility() == View.VISIBLE))
				 {
					 closeMoreView();
				 }
				 else
				 {
					 switch (v.getId()) 
					 {
					 	case R.id.infoBtnTop:
					 		showInfoView();
						 break;
						 
					 	case R.id.moreBtn:
					 		showMoreView();
					 		break;
					 }
				 }
			 }
		 };
		 
		 Button btn = (Button) findViewById(R.id.moreBtn);
		 btn.setOnClickListener(btnClickListener);
		 
		 btn = (Button) findViewById(R.id.infoBtnTop);
		 btn.setOnClickListener(btnClickListener);
		 
		 View tutorialMainView = findViewById(R.id.tutorialView);
		 // A tap anywhere on the tutorial overlay dismisses it.
		 tutorialMainView.setOnClickListener(new View.OnClickListener() 	
		 {
			 
			 @Override
			 public void onClick(View view) 
			 {
				 closeInfoView();
			 }
		 }
		 );
		 
		 // Every tutorial label is given the same text size as the bar titles.
		 int[] navigationTutorialTextID = new int[] { R.id.navigationTutorialBackText,
				                                      R.id.navigationTutorialInfoText,
				                                      R.id.navigationTutorialInfoGesture};
		 
		 for (int i = 0; i < navigationTutorialTextID.length; ++i)
		 {
			 AutoResizeTextView textTutorial =  (AutoResizeTextView)findViewById(navigationTutorialTextID[i]);
			 textTutorial.setTextSize(70);
		 }
		 
		 
		 int[] playbackTutorialTextID = new int[] { R.id.playbackTutorialAudiosubText,
                 R.id.playbackTutorialGestureText};

		 for (int i = 0; i < playbackTutorialTextID.length; ++i)
		 {
			 AutoResizeTextView textTutorial =  (AutoResizeTextView)findViewById(playbackTutorialTextID[i]);
			 textTutorial.setTextSize(70);
		 }
		 
	}
	
	private void refreshUIforLocaleChanged()
	{ 	
		// Re-inflating the layout picks up strings for the new locale, and it leaves the old view
		// references stale, so the containers and listeners are set up again.
		setContentView(R.layout.main);
		mContainerView = findViewById(R.id.ViewContainer);
        mMoreViewContainer = findViewById(R.id.MoreViewContainer);
		initUI();
			
		// Captured first, because changeView calls closeMoreView, which clears mIsMoreViewShow.
		Boolean needShowMoreView = mIsMoreViewShow;
		
		if(mCurrentView == ViewIDConstant.VIEWID_TUTORIAL)
		{
			// The page number is read from the old fragment and placed in the shared
			// ViewConfigHelper before the replacement fragment is created.
			mViewCfgHelper.tutorialPageJumpPage = ((TutorialPageView)mCurrentFragCtrl).getCurrentPageNum();
			changeView(ViewIDConstant.VIEWID_TUTORIAL); 
		}
		else if(mCurrentView == ViewIDConstant.VIEWID_SCANNING)
			changeView(ViewIDConstant.VIEWID_SCANNING);
		else if(mCurrentView == ViewIDConstant.VIEWID_SELECT_MODULE)
			changeView(ViewIDConstant.VIEWID_SELECT_MODULE);
		else if(mCurrentView == ViewIDConstant.VIEWID_CONTROL_PANEL)
		{
			mViewCfgHelper.controlPanelFirstSelectModule = ((ControlPanelView)mCurrentFragCtrl).getCurrentViewID();
			// showInfoView runs before changeView, while mCurrentFragCtrl is still the old
			// ControlPanelView whose view ID it reads.
			if(mIsTutorialShow)
			{
				showInfoView();
			}
			
			changeView(ViewIDConstant.VIEWID_CONTROL_PANEL); 
		}
		
		if(needShowMoreView)
		{
			// Read from the old MoreOptionView before showMoreView replaces it; this fragment is
			// non-null whenever the flag was set.
			mViewCfgHelper.moreOptionFirstView = ((MoreOptionView)mMoreOptionFragCtrl).getCurrentViewID();
			
			showMoreView();
		}
	}
	  
	public void showInfoViewBtn(Boolean show)
	{
		// INVISIBLE rather than GONE, so the button still takes up its space in the top bar.
		findViewById(R.id.infoBtnTop).setVisibility(show?View.VISIBLE:View.INVISIBLE);
	 }
	
	 /**
	  * Acts only on the control panel. The navigation panel always shows its overlay, with the
	  * back and info hints visible only when the player's mAppVersion is 16 or higher, so version
	  * 15 shows the overlay without them. The playback panel shows its overlay only for version 16
	  * or higher.
	  */
	 public void showInfoView()
	{
		 if (mCurrentView == ViewIDConstant.VIEWID_CONTROL_PANEL)
		 {
			 int currentViewID = ((ControlPanelView)mCurrentFragCtrl).getCurrentViewID();
			 if (currentViewID == ControlPanelView.VIEW_PANEL_ID_MENU_NAVIGATION)
			 {
				 findViewById(R.id.tutorialView).setVisibility(View.VISIBLE);
				 findViewById(R.id.menuNavigationTutorial).setVisibility(View.VISIBLE);
				 
				 Boolean is16OrLater = getUPnPServiceHelper().getCurrentServicePlayerInfo().mAppVersion >= 16;
				 
				 findViewById(R.id.backArrow).setVisibility(is16OrLater?View.VISIBLE:View.INVISIBLE);
				 findViewById(R.id.navigationTutorialBackText).setVisibility(is16OrLater?View.VISIBLE:View.INVISIBLE);
				 
				 findViewById(R.id.infoArrow).setVisibility(is16OrLater?View.VISIBLE:View.INVISIBLE);
				 findViewById(R.id.navigationTutorialInfoText).setVisibility(is16OrLater?View.VISIBLE:View.INVISIBLE);
				 
				 mIsTutorialShow = true;
			 }
			 else if(currentViewID == ControlPanelView.VIEW_PANEL_ID_PLAYBACK_CONTROL)
			 {
				 if (getUPnPServiceHelper().getCurrentServicePlayerInfo().mAppVersion >= 16)
				 {
			     View tutorialMainView = findViewById(R.id.tutorialView);
			     tutorialMainView.setVisibility(View.VISIBLE);
				 
			     View subView = findViewById(R.id.menuPlaybackTutorial);
			     subView.setVisibility(View.VISIBLE);
			     
			     mIsTutorialShow = true;
				 }
			 }
		 }
	 }
	 
	 
	 public void closeInfoView()
	 {
		 // Both sub-overlays are hidden, whichever one was showing.
		 mIsTutorialShow = false;
		 
		 View view = findViewById(R.id.tutorialView);
		 view.setVisibility(View.INVISIBLE);
		 
		 findViewById(R.id.menuNavigationTutorial).setVisibility(View.INVISIBLE);
		 findViewById(R.id.menuPlaybackTutorial).setVisibility(View.INVISIBLE);
	 }
	 
	 public void showMoreView()
	 {
		 // Moves the hint to the info button and highlights the more button before the options
		 // fragment is shown.
		 mIsMoreViewShow = true;
		 
		 findViewById(R.id.moreBtnHint).setVisibility(View.INVISIBLE);
		 findViewById(R.id.infoBtnHint).setVisibility(View.VISIBLE);
		 
		 findViewById(R.id.infoBtnTop).setBackgroundResource(R.drawable.state_info_btn);
		 findViewById(R.id.moreBtn).setBackgroundResource(R.drawable.state_option_btn_focussed);
		 
		 changeView(ViewIDConstant.VIEWID_MORE_OPTION); 
	 }
	 
	 /**
	  * Also called by changeView on each switch to a main view, so it runs even when the more view
	  * was not open.
	  */
	 public void closeMoreView()
	 {
		 mIsMoreViewShow = false;
		 
		 findViewById(R.id.moreBtnHint).setVisibility(View.INVISIBLE);
		 findViewById(R.id.infoBtnHint).setVisibility(View.INVISIBLE);
		 
		 findViewById(R.id.infoBtnTop).setBackgroundResource(R.drawable.state_info_btn);
		 findViewById(R.id.moreBtn).setBackgroundResource(R.drawable.state_option_btn);
		 
		 mContainerView.setVisibility(View.VISIBLE);
		 mMoreViewContainer.setVisibility(View.INVISIBLE);
		 
		 if(mMoreOptionFragCtrl!=null)
		 {
			 FragmentManager fragmentMgr = getFragmentManager();
			 // commitAllowingStateLoss lets the removal go ahead even after onSaveInstanceState,
			 // though the change is then not kept in the saved state.
			 fragmentMgr.beginTransaction().remove((MoreOptionView)mMoreOptionFragCtrl).commitAllowingStateLoss();
		 }
	 }
	 
	 public void showBottomBar(Boolean show)
	 {
		View viewBottom = findViewById(R.id.bottomBar);
		 
		if(show)
			viewBottom.setVisibility(View.VISIBLE);
		else
			viewBottom.setVisibility(View.INVISIBLE);
	 }
	 
	 public void showTopBar(Boolean show)
	 {
		View viewBottom = findViewById(R.id.topBar);
		viewBottom.setVisibility(show?View.VISIBLE:View.INVISIBLE);
	 }

	 
	 @Override
	 public void onBackPressed() 
	 {
		 // The order of checks sets the priority: the more view, then the tutorial overlay, then
		 // the current screen. A fragment's onBackPressed returning true means it used the key
		 // press.
		 if(mIsMoreViewShow)
		 {
			 // The options fragment gets the key press first; the view closes only if the fragment
			 // does not use it.
			 if(!mMoreOptionFragCtrl.onBackPressed())
				 closeMoreView();
		 }
		 else if(mIsTutorialShow)
		 {
			 closeInfoView();
		 }
		 else
		 {
			  if(mCurrentView == ViewIDConstant.VIEWID_TUTORIAL)
			  {
				  if(mCurrentFragCtrl.onBackPressed())
					 return;
			  }
			  else if(mCurrentView == ViewIDConstant.VIEWID_CONTROL_PANEL)
			  {
				  // Players at version 16 or higher return to scanning with LastConnectServerUsn
				  // cleared, and older ones return to module selection.
				  PlayerInfo playerInfo = getUPnPServiceHelper().getCurrentServicePlayerInfo();
				  Boolean PDVD16orLater = playerInfo.mAppVersion >= 16;
					
				  if(PDVD16orLater)
				  {
					  // PDVD 16 or later.
					  getPreferenceMgr().setPreferencesString("LastConnectServerUsn", "");
					  changeView(ViewIDConstant.VIEWID_SCANNING);
				  }
				  else
				  {
					  // Lower than 16.
					  changeView(ViewIDConstant.VIEWID_SELECT_MODULE);
				  }
				  
				  return;
			  }
			  else if(mCurrentView == ViewIDConstant.VIEWID_SCANNING)
			  {
				  if(mCurrentFragCtrl.onBackPressed())
					  	return;
			  }
			  else if(mCurrentView == ViewIDConstant.VIEWID_SELECT_MODULE)
			  {
				  // If the fragment does not use the key press, the stored server is cleared and
				  // scanning is shown; either way the activity stays open.
				  if(!mCurrentFragCtrl.onBackPressed())
				  {
					  getPreferenceMgr().setPreferencesString("LastConnectServerUsn", "");
					  changeView(ViewIDConstant.VIEWID_SCANNING);
				  }
				  return;
			  }
			  // Reached only from the tutorial or scanning view when the fragment did not use the
			  // key press, or from any other view; the default behaviour then finishes the
			  // activity.
			  super.onBackPressed();
		 }
	 }

	public MainUtilCore getMainUtilCore()
	{
		return mMainUtilCore;
	}

	public PreferencesManager getPreferenceMgr()
	{
		return mPreferenceMgr;
	}
	
	public DeviceKernelPlugin getDeviceKernelPlugin()
	{
		return mDeviceKernelPlugin;
	}
	
	public UPnPServiceHelper getUPnPServiceHelper()
	{
		return mUPnPDiscoveryHelper;
	}
	
	public FragmentControl getCurrentFragCtrl()
	{
		return mCurrentFragCtrl;
	}
	
	public UDPRequestSender getUDPRequestSender()
	{
		return mUDPRequestSender;
	}
	
	public ViewConfigHelper getViewConfigHelper()
	{
		return mViewCfgHelper;
	}

	/**
	 * Each call creates a new fragment and replaces the container's content with it. The bars are
	 * shown or hidden for that screen, and the two containers' visibility is switched.
	 */
	public void changeView(int viewID)
	{	
		FragmentManager fragmentMgr = getFragmentManager();
		
		if(viewID == ViewIDConstant.VIEWID_TUTORIAL)
		{
			TutorialPageView fragView = new TutorialPageView();
			fragView.setHost(this);
			
			fragmentMgr.beginTransaction().setCustomAnimations(mEnterAnim, mExitAnim).replace(R.id.ViewContainer, fragView).commitAllowingStateLoss();
			mCurrentFragCtrl = fragView;
			
			showBottomBar(false);
			showTopBar(false);
		}
		else if(viewID == ViewIDConstant.VIEWID_SELECT_MODULE)
		{
			SelectModuleView fragView = new SelectModuleView();
			fragView.setHost(this);
			
			fragmentMgr.beginTransaction().setCustomAnimations(mEnterAnim, mExitAnim).replace(R.id.ViewContainer, fragView).commitAllowingStateLoss();
			mCurrentFragCtrl = fragView;
			
			showBottomBar(true);
			showTopBar(true);
		}
		else if(viewID == ViewIDConstant.VIEWID_SCANNING)
		{
			// The current remote-control connection is dropped before the scanning screen is
			// shown.
			disconnectServiceRemoteCtrl();
			
			ScanningDeviceView fragView = new ScanningDeviceView();  
			fragView.setHost(this);
			
			fragmentMgr.beginTransaction().setCustomAnimations(mEnterAnim, mExitAnim).replace(R.id.ViewContainer, fragView).commitAllowingStateLoss();
			mCurrentFragCtrl = fragView;
			
			// The bottom bar is left in whatever state the previous screen set.
			showTopBar(false);
		}
		else if(viewID == ViewIDConstant.VIEWID_CONTROL_PANEL)
		{
			ControlPanelView  fragView = new ControlPanelView();
			fragView.setHost(this);	
			
			fragmentMgr.beginTransaction().setCustomAnimations(mEnterAnim, mExitAnim).replace(R.id.ViewContainer, fragView).commitAllowingStateLoss();
			mCurrentFragCtrl = fragView;
			
			showBottomBar(false);
			showTopBar(true);
		}
		else if(viewID == ViewIDConstant.VIEWID_MORE_OPTION)
		{
			MoreOptionView  fragView = new MoreOptionView();
			fragView.setHost(this);	
			
			fragmentMgr.beginTransaction().setCustomAnimations(mEnterAnim, mExitAnim).replace(R.id.MoreViewContainer, fragView).commitAllowingStateLoss();
			mMoreOptionFragCtrl = fragView;
			
			// Set here as well, so that a direct call with VIEWID_MORE_OPTION keeps the flag in
			// step with what is on screen.
			mIsMoreViewShow = true;
			
			showBottomBar(false);
			showTopBar(true);
		}
		
		// Exactly one container is visible: MoreViewContainer for the options view, and
		// ViewContainer for every other view.
		mContainerView.setVisibility((viewID==ViewIDConstant.VIEWID_MORE_OPTION)?View.INVISIBLE:View.VISIBLE);
		mMoreViewContainer.setVisibility((viewID!=ViewIDConstant.VIEWID_MORE_OPTION)?View.INVISIBLE:View.VISIBLE);
		
		// Switching to any main view closes the more view; only these switches update
		// mCurrentView, so the options view never becomes the current view.
		if(viewID != ViewIDConstant.VIEWID_MORE_OPTION)
		{
			closeMoreView();
			mCurrentView = viewID;
		}
	}
	
	/**
	 * Disconnects the current service's remote control when one exists; called from onDestroy and
	 * before the scanning view is shown.
	 */
	private void disconnectServiceRemoteCtrl()
	{
		UPnPServiceHelper uPnPServiceHelper = getUPnPServiceHelper();
		ServiceRemoteControl serviceRemoteControl = uPnPServiceHelper.getCurrentServiceRemoteControl();
		
		if(uPnPServiceHelper==null)
			return;
		
		if(serviceRemoteControl==null)
			return;

		serviceRemoteControl.disConnect();
	}
	
	/**
	 * An inner, non-static class, so it can reach the activity and its MainUtilCore through
	 * getInstance().
	 */
	class HTTPDirectoryPermissionCheckingProxy extends PermissionCheckingProxy 
	{

		/**
		 * This returns false at once when the permission is missing. The user's answer arrives
		 * later through onRequestPermissionsResult under PERMISSIONS_REQUEST_READ_PHONE_STATE,
		 * whatever the permission was.
		 */
		@Override
		public boolean checkPermission(String permission) {
			boolean result = true;
			// The permission check is done by MainUtilCore, and the request is made on the
			// enclosing activity.
			if (!getInstance().getMainUtilCore().checkPermission(permission)) {
				ActivityCompat.requestPermissions(getInstance(),
						new String[]{permission},
						PERMISSIONS_REQUEST_READ_PHONE_STATE);
				result = false;
			}
			return result;
		}
		
	}
	
	/**
	 * Lets inner classes reach the activity itself, since this there refers to the inner object.
	 */
	public MainActivity getInstance() {
		return this;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// Only the WRITE_EXTERNAL_STORAGE code is handled; for any other code the method does
		// nothing.
		switch (requestCode) {
			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					Log.e(TAG, "onRequestPermissionsResult WRITE_EXTERNAL_STORAGE user ok");
				} else {
					// After a denial, a false result here means the user chose not to be asked
					// again.
					if (ActivityCompat.shouldShowRequestPermissionRationale(this,
							android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
					{
						Log.e(TAG, "onRequestPermissionsResult WRITE_EXTERNAL_STORAGE user deny");

					}
					else {
						Log.e(TAG, "onRequestPermissionsResult WRITE_EXTERNAL_STORAGE user deny forevert");
					}
				}
				return;
			}

		}
	}
}
