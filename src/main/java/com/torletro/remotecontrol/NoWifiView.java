/*
 * Shows a screen that asks the user to turn on Wi-Fi, with a retry button and a button that opens
 * the Wi-Fi settings. The host activity and the scanning view are passed in through the two
 * setters. They must be set before the activity is created, because onActivityCreated styles the
 * text and wires the buttons only when a host exists. A retry click is sent to the scanning view
 * and a settings click goes through the host's util core.
 */
package com.torletro.remotecontrol;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.torletro.customwidget.AutoResizeTextView;

public class NoWifiView extends Fragment implements FragmentControl {
	/**
	 * Stays null until setHost is called, and while it is null initUI never runs.
	 */
	private MainActivity mHostActivity = null;
	private ScanningDeviceView mScanningDeviceView = null;
	
	public void setHost(
			MainActivity hostActivity) {
		mHostActivity = hostActivity;		
	}
	
	public void setScanningParentView(
			ScanningDeviceView scanningDeviceView) {
		mScanningDeviceView = scanningDeviceView;
	}

	@Override
	public void onCreate(
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    @Override
	public View onCreateView(
			LayoutInflater inflater, 
			ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.need_wifi_view, container, false);
	}

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // If no host was set, the texts keep their layout sizes and neither button gets a click
        // listener.
        if(mHostActivity != null) {
        	initUI();
        }
    }
    
    @Override
    public boolean onBackPressed() {
    	// Reports the back press as not handled by this fragment.
    	return false;
    }
    
    private void initUI() {
    	//Setup style for wifiHintTitleText
    	AutoResizeTextView wifiHintTitleText =  (AutoResizeTextView)getView().findViewById(R.id.wifiHintTitleText);
    	wifiHintTitleText.setTextSize(70.0f);
    	wifiHintTitleText.setMaxLines(1);
    	
    	//Setup style for wifiHintDescText
    	AutoResizeTextView wifiHintDescText =  (AutoResizeTextView)getView().findViewById(R.id.wifiHintDescText);
    	wifiHintDescText.setTextSize(60.0f);
    	wifiHintDescText.setMaxLines(1);
    	
    	//Setup style for retryBtnText
    	AutoResizeTextView retryBtnText =  (AutoResizeTextView)getView().findViewById(R.id.retryBtnText);
    	retryBtnText.setTextSize(100.0f);
    	retryBtnText.setMaxLines(1);
    	
    	//Setup click event listener   	
    	View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(
					View v) {
				// One listener serves both buttons and picks the action by view id; the retry case
				// uses mScanningDeviceView without a null check.
				switch(v.getId()){
					case R.id.retryBtn:
						mScanningDeviceView.retryWifi();   
						break;
					case R.id.WifiSetting: 
						mHostActivity.getMainUtilCore().openWifiSetting();
						break;
				}
			}    		
    	};
    	
    	//Assign event listener on each button
    	int[] viewIDList = {
    			R.id.retryBtn,
    			R.id.WifiSetting
    	};
    	
    	// Each id is cast to Button, so the layout must declare both ids as Button views.
    	for(int i=0;i<viewIDList.length;i++){
    		Button btnView = (Button)getView().findViewById(viewIDList[i]);
    		btnView.setOnClickListener(clickListener);
    	}
    }
}
