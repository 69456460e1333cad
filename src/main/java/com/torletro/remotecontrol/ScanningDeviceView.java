/*
 * Runs the device-search screen: it starts UPnP discovery, swaps one child panel (scanning, list,
 * password, no Wi-Fi, no device) in a single container, and decides when to connect without the
 * user. A 1.5 s short timer and a 10 s long timer, with their done flags, bound the window in
 * which a single previously paired device seen by discovery is connected to automatically. Helper
 * events reach onDeviceUpdate and the other handlers on the UI thread; the timer tasks run on
 * Timer threads and post only their panel changes.
 */
package com.torletro.remotecontrol;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class ScanningDeviceView extends Fragment implements FragmentControl{
	private static final String TAG = ScanningDeviceView.class.getSimpleName();
	private MainActivity mHostActivity;
    private MainUtilCore mMainUtilCore;
    private UPnPServiceHelper mUPnPServiceHelper;
    private PreferencesManager mPreferenceMgr;
    private DiscoveryHelperListener mDiscoveryListener;
    /**
     * Panel ids for changeView, kept in mCurrentView; an id outside these is still stored but
     * swaps no panel.
     */
    static int VIEW_PANEL_ID_SCANNING = 0;
    static int VIEW_PANEL_ID_DEVICELIST = 1;
    static int VIEW_PANEL_ID_PASSWORD = 2;
    static int VIEW_PANEL_ID_NOWIFI = 3;
    static int VIEW_PANEL_ID_NODEVICE = 4;
    private int mCurrentView = VIEW_PANEL_ID_SCANNING;
    /**
     * Last panel put in the container; onDeviceUpdate casts it to DeviceListView only while
     * mCurrentView is the list id.
     */
    private FragmentControl mCurrentFragCtrl;
    private ViewConfigHelper mViewCfgHelper;
    /**
     * Uuids of servers connected to before, reloaded from preferences on each scan with Wi-Fi and
     * matched against device list keys.
     */
    private Set <String> mPairedUuid;
    /**
     * Set once the list panel has been shown for this scan, so later updates only refresh it.
     */
    private Boolean mIsDeviceListHasShowed = false;
    /**
     * Usn of the server that asked for a password, held until the password is sent, then reset to
     * empty.
     */
    private String mWaitForPasswordUsn = "";
    Timer mTimerShort;
    Timer mTimerLong;
    /**
     * Short done but long not done is the window in which a device update may connect; both done
     * lets the first update show the list.
     */
    private Boolean mIsShortTimerDone = false;
    private Boolean mIsLongTimerDone = false;
    
    /**
     * Must run before onActivityCreated, which starts nothing without a host; the helpers copied
     * here are what the rest of this class reads.
     */
    public void setHost(MainActivity hostActivity) {
        mHostActivity = hostActivity;
        mMainUtilCore = mHostActivity.getMainUtilCore();
        mPreferenceMgr = mHostActivity.getPreferenceMgr();
        mUPnPServiceHelper = mHostActivity.getUPnPServiceHelper();
        mViewCfgHelper = mHostActivity.getViewConfigHelper();
    }
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.scanning_device_view, container, false);
        return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mHostActivity != null) {
            changeView(VIEW_PANEL_ID_SCANNING);
            initUI();
            startScanningDevice();
        }
    }
    
    private void initUI() {
        mHostActivity.showBottomBar(true);
    }
    
    /**
     * The listener is registered once per view and reused across refreshes. Without Wi-Fi only the no-Wi-Fi
     * panel is shown and discovery is not started. With no paired uuid or auto-connect off, both
     * timer flags start as done, so the first device update shows the list.
     */
    private void startScanningDevice() {
        if(mDiscoveryListener == null) {
	        mDiscoveryListener = new DiscoveryHelperListener();
		    mUPnPServiceHelper.addDeviceUpdateListener(mDiscoveryListener);
		}
        
        if(!mMainUtilCore.queryWifiStatus(mHostActivity.getString(R.string.connect_wifi))) {
        	changeView(VIEW_PANEL_ID_NOWIFI);
        } else {
        	mUPnPServiceHelper.startDeviceDiscovery();
            mIsDeviceListHasShowed = false;
        	mPairedUuid = mPreferenceMgr.getPreferencesStringSet("Paired uuid");

        	Log.e(TAG, "mPairedUuid :" + mPairedUuid.toString());
        	if(mPairedUuid.size() == 0 || !mViewCfgHelper.autoConnect) {
        		mIsShortTimerDone = true;
        		mIsLongTimerDone = true;
                // The long timer still runs, so after 10 s a scan that found nothing ends on the
                // no-device panel.
                startLongTimer();
        	} else {
        		mIsShortTimerDone = false;
        		mIsLongTimerDone = false;
                startShortTimer();
        		startLongTimer();
        	}
        }
    }
    
    /**
     * After 1.5 s: with auto-connect on and exactly one paired device present it connects; with
     * two or more it stops the long timer and shows the list; with none it leaves the decision to
     * updates and the long timer.
     */
    private void startShortTimer() {

    	// A new Timer each time, since a cancelled Timer takes no more tasks.
    	mTimerShort = new Timer();
    	mTimerShort.schedule(new TimerTask() {
			
			@Override
			public void run() {
				mIsShortTimerDone = true;
				ArrayList<String> matchedUuid = getMatchedPairedUuidList(mUPnPServiceHelper.getDeviceList());
				if(mViewCfgHelper.autoConnect && (matchedUuid.size() == 1)) {
					//connect
					Log.e(TAG, "TimerShort Done match 1 paired device");
					cancelLongTimer(); // also ends the window in which updates connect again
					connectRemoteServer(matchedUuid.get(0));
				} else if(matchedUuid.size() > 1) {
					//show device list
					Log.e(TAG, "TimerShort Done match > 1 paired device");
					if(mTimerLong != null) {
						mTimerLong.cancel();
					}
					mHostActivity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							changeView(VIEW_PANEL_ID_DEVICELIST);
						}
					});
				}
			}
		}, 1500);
    }
    
    /**
     * After 10 s decides from the current list: with auto-connect, one paired match connects and
     * more matches or any unpaired device show the list; an empty list shows the no-device panel
     * and stops discovery. E.g. auto-connect on, devices {a,b}, paired {c}: matches 0, then 2-0>0,
     * so the list shows.
     */
    private void startLongTimer() {
    	mTimerLong = new Timer();
    	mTimerLong.schedule(new TimerTask() {
			
			@Override
			public void run() {
				mIsLongTimerDone = true;
				ArrayList<String> matchedUuid = getMatchedPairedUuidList(mUPnPServiceHelper.getDeviceList());
				if(mViewCfgHelper.autoConnect && (matchedUuid.size() == 1)) {
					//connect
					Log.e(TAG, "TimerLong Done match 1 paired device");
					connectRemoteServer(matchedUuid.get(0));
				} else if(mViewCfgHelper.autoConnect && (matchedUuid.size() > 1 || mUPnPServiceHelper.getDeviceList().size() - matchedUuid.size() > 0  )) {
					//show device list
					Log.e(TAG, "TimerLong Done match > 1 paired device");
					mIsDeviceListHasShowed = true;
					mHostActivity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							changeView(VIEW_PANEL_ID_DEVICELIST);
						}
					});
				} else if(mUPnPServiceHelper.getDeviceList().size() == 0) {
					Log.e(TAG, "TimerLong Done no device found");
					mHostActivity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							changeView(VIEW_PANEL_ID_NODEVICE);
						}
					});
					mIsDeviceListHasShowed = false;
					// Discovery stays off until refresh or retryWifi starts a new scan.
					mUPnPServiceHelper.stop();
				} else {
					//show device list
					Log.e(TAG, "TimerLong Done show device list");
					// Reached only with auto-connect off and at least one device, since with it on
					// any non-empty list meets one of the first two branches.
					mIsDeviceListHasShowed = true;
					mHostActivity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							changeView(VIEW_PANEL_ID_DEVICELIST);
						}
					});
				}
			}
		}, 10000);
    }
    
    /**
     * Timer.cancel does not stop a task already running; the flag is what keeps later updates from
     * connecting.
     */
    private void cancelLongTimer() {
    	if(mTimerLong != null) {
			mTimerLong.cancel();
		}
    	mIsLongTimerDone = true;
    }
    
    /**
     * The listener and timers end with the view: a new view registers and starts them again.
     */
    @Override
    public void onDestroyView() {
        if (mUPnPServiceHelper != null) {
            mUPnPServiceHelper.removeDeviceUpdateListener(mDiscoveryListener);
        }
        mDiscoveryListener = null;
        if(mTimerShort != null) {
			mTimerShort.cancel();
		}
        if(mTimerLong != null) {
			mTimerLong.cancel();
		}
        super.onDestroyView();
    }
    
    /**
     * Swaps in a new fragment of the chosen kind, links it to the host and, except for the
     * scanning panel, back to this view; the bottom bar shows only for the list, no-Wi-Fi and
     * no-device panels. With no fragment manager, as when detached, nothing changes, mCurrentView
     * included; commitAllowingStateLoss lets posted changes commit after state is saved.
     */
    public void changeView(int viewIndex) {
        FragmentManager fragmentMgr = getFragmentManager();
        if (fragmentMgr != null) {
	        if(viewIndex == VIEW_PANEL_ID_SCANNING) {
	            ScanningView fragView = new ScanningView();
	            fragView.setHost(mHostActivity);
	            fragmentMgr.beginTransaction().replace(R.id.scanningViewContainer, fragView).commitAllowingStateLoss();
	            mCurrentFragCtrl = fragView;
	            mHostActivity.showBottomBar(false);
	        } else if(viewIndex == VIEW_PANEL_ID_DEVICELIST) {
	        	DeviceListView fragView = new DeviceListView();
	            fragView.setScanningParentView(this);
	            fragView.setHost(mHostActivity);
	            fragmentMgr.beginTransaction().replace(R.id.scanningViewContainer, fragView).commitAllowingStateLoss();
	            mCurrentFragCtrl = fragView;
	            mHostActivity.showBottomBar(true);
	        } else if(viewIndex == VIEW_PANEL_ID_PASSWORD) {
	        	PasswordView fragView = new PasswordView();
	            fragView.setHost(mHostActivity);
	            fragView.setScanningParentView(this);
	            fragmentMgr.beginTransaction().replace(R.id.scanningViewContainer, fragView).commitAllowingStateLoss();
	            mCurrentFragCtrl = fragView;
	            mHostActivity.showBottomBar(false);
	        } else if(viewIndex == VIEW_PANEL_ID_NOWIFI) {
	        	NoWifiView fragView = new NoWifiView();
	            fragView.setHost(mHostActivity);
	            fragView.setScanningParentView(this);
	            fragmentMgr.beginTransaction().replace(R.id.scanningViewContainer, fragView).commitAllowingStateLoss();
	            mCurrentFragCtrl = fragView;
	            mHostActivity.showBottomBar(true);
	        } else if(viewIndex == VIEW_PANEL_ID_NODEVICE) {
	        	NoDeviceView fragView = new NoDeviceView();
	            fragView.setHost(mHostActivity);
	            fragView.setScanningParentView(this);
	            fragmentMgr.beginTransaction().replace(R.id.scanningViewContainer, fragView).commitAllowingStateLoss();
	            mCurrentFragCtrl = fragView;
	            mHostActivity.showBottomBar(true);
	        }
	        mCurrentView = viewIndex;
        }
    }
    
    /**
     * Clears discovery data, cancels both timers and starts a new scan behind the scanning panel;
     * the listener already registered is kept.
     */
    public void refresh() {
        mIsDeviceListHasShowed = false;
        mUPnPServiceHelper.stopAndCleanData(); 
        if(mTimerShort != null) {
			mTimerShort.cancel();
		}
        if(mTimerLong != null) {
			mTimerLong.cancel();
		}
    	changeView(VIEW_PANEL_ID_SCANNING);
    	startScanningDevice();
    }
    
    /**
     * Paired uuids that are keys of the device list, in the set's order: paired {a,b} and keys
     * {b,c} give [b].
     */
    private ArrayList<String> getMatchedPairedUuidList(HashMap deviceList) {
		ArrayList<String> matchedList = new ArrayList<String>();
		String[] array = mPairedUuid.toArray(new String[0]);
		for(int i=0; i<array.length ; i++) {
			if(deviceList.containsKey(array[i])) {
				matchedList.add(array[i]);
			}
		}
		return matchedList;
	}
    
    /**
     * Runs on the UI thread via the listener; every step reads the helper's current list rather
     * than the argument.
     */
    public void onDeviceUpdate(HashMap deviceList) {
    	// Paired {a} with a appearing at 4 s connects then, without waiting for the 10 s timer.
    	if(mIsShortTimerDone && !mIsLongTimerDone) {
    		ArrayList<String> matchedUuid = getMatchedPairedUuidList(mUPnPServiceHelper.getDeviceList());
    		if(matchedUuid.size() == 1) {
    			//connect
    			Log.e(TAG, "onDeviceUpdate matched 1 paired device");
    			connectRemoteServer(matchedUuid.get(0));
    			cancelLongTimer();
    		}
    	}
    	// With both windows over, the first update shows the list unless the no-device panel is
    	// up.
    	if(mIsShortTimerDone && mIsLongTimerDone && !mIsDeviceListHasShowed) {
    		if(mCurrentView != VIEW_PANEL_ID_NODEVICE) {
    			Log.e(TAG, "onDeviceUpdate matched no paired device");
    	    	mIsDeviceListHasShowed = true;
        		changeView(VIEW_PANEL_ID_DEVICELIST);
    		}
    	}
        //if current view is device list view then update it
        if(mCurrentView == VIEW_PANEL_ID_DEVICELIST) {
            // mCurrentView is the list id only after changeView placed a DeviceListView, so this
            // cast holds.
            DeviceListView fragView = (DeviceListView)mCurrentFragCtrl;
            fragView.updateData(mUPnPServiceHelper.getDeviceList());
        }
    }
    
    public HashMap getDeviceList() {
        return mUPnPServiceHelper.getDeviceList();
    }
    
    public void changeView2PasswordInput() {
        changeView(VIEW_PANEL_ID_PASSWORD);
    }
    
    /**
     * Only the password panel uses back: it returns to the list and resumes discovery, and true
     * reports the press as used.
     */
    public boolean onBackPressed() {
        boolean ret = false;
        if(mCurrentView == VIEW_PANEL_ID_PASSWORD) {
            changeView(VIEW_PANEL_ID_DEVICELIST);
            mHostActivity.getUPnPServiceHelper().startDeviceDiscovery();
            ret = true;
        }
        return ret;
    }
    
    /**
     * Turning auto-connect off in the shared config means the next scan starts with both windows
     * closed and no longer connects on its own.
     */
    public void connectRemoteServer(String usn) {
    	if(mTimerShort != null) {
			mTimerShort.cancel();
		}
    	if(mTimerLong != null) {
			mTimerLong.cancel();
		}
    	mViewCfgHelper.autoConnect = false;
        mUPnPServiceHelper.connectRemoteServer(usn);
    }
    
    /**
     * Connects to the usn saved by onInputPasswordRequest, with the password set on the helper
     * first, then clears that usn.
     */
    public void reConnectRemoteServerWithPass(String psw) {
        mUPnPServiceHelper.setPassword(psw);
        mUPnPServiceHelper.connectRemoteServer(mWaitForPasswordUsn);
        mWaitForPasswordUsn = "";
    }
    
    /**
     * Starts over; startScanningDevice checks Wi-Fi again and shows the no-Wi-Fi panel if it is
     * still missing.
     */
    public void retryWifi() {
    	changeView(VIEW_PANEL_ID_SCANNING);
	    startScanningDevice();
    }
    
    /**
     * Places the dialog over the bounds of a placeholder in this fragment's layout, so the view
     * must exist.
     */
    public void showVersionNotSupportDialog(){
        BuyPayDialog versionDlg= new BuyPayDialog();
        versionDlg.setHost(mHostActivity);
        View container = getView().findViewById(R.id.verNotSupportDilaogPlace);
        //change here if you want to set the versionNotSupportDialog to another position
        versionDlg.setPosition((int)container.getX(),(int)container.getY(),container.getWidth(),container.getHeight());
        versionDlg.show(getFragmentManager(),"Version Not Support Dialog");
    }
    
    public void onInputPasswordRequest(String usn) {
    	mWaitForPasswordUsn = usn;
    	changeView2PasswordInput();
    }

    /**
     * Moves each helper event onto the UI thread; onConnectSuccess first saves the uuid to
     * preferences on the calling thread.
     */
    class DiscoveryHelperListener extends UPnPServiceHelperListener {
        public void onDeviceInfoUpdate(final HashMap deviceList) {
            mHostActivity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    onDeviceUpdate(deviceList);
                }
            });
        }
        public void onConnectNeedPassword(final String usn){
            mHostActivity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                	onInputPasswordRequest(usn);
                }
            });
        }
        public void onConnectSuccess(final String uuid) {
        	// Saved under the same "Paired uuid" key that startScanningDevice reads, as a new set:
        	// the one getStringSet returned must not be changed and stored again.
        	mPairedUuid = new HashSet<String>(mPairedUuid);
        	mPairedUuid.add(uuid);
            mPreferenceMgr.setPreferencesStringSet("Paired uuid",mPairedUuid);
        	mHostActivity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                	PlayerInfo pi = mHostActivity.getUPnPServiceHelper().getCurrentServicePlayerInfo();
                	// Servers with app version below 16 go to module selection; newer ones open
                	// the control panel on menu navigation.
                	if(pi.mAppVersion < 16) {
                		mHostActivity.changeView(ViewIDConstant.VIEWID_SELECT_MODULE);	
                	} else {
                		mHostActivity.getViewConfigHelper().controlPanelFirstSelectModule = ControlPanelView.VIEW_PANEL_ID_MENU_NAVIGATION;
                		mHostActivity.changeView(ViewIDConstant.VIEWID_CONTROL_PANEL);
                	}
                }
            });
        }
        public void onConnectFail(String usn) {
            mHostActivity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                	refresh();
                }
            });
        }
        public void onVersionNotSupport() {
            mHostActivity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    showVersionNotSupportDialog();
                }
            });
        }
    }
}
