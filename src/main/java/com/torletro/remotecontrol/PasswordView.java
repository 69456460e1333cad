/*
 * Collects a four-digit passcode from ten digit buttons and sends it to the scanning view once the
 * fourth digit is entered. Each digit press writes into mPasscode at index mInputCount and then
 * advances the count. Delete only lowers the count. After each change the four dot images are
 * redrawn so that the first mInputCount dots are filled. Cancel and the back key both return the
 * host to the scanning view, so setHost and setScanningParentView must be called before any input
 * arrives.
 */
package com.torletro.remotecontrol;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.torletro.customwidget.AutoResizeTextView;

import java.util.Arrays;

public class PasswordView extends Fragment implements FragmentControl{
	private MainActivity mHostActivity = null;
	private ScanningDeviceView mScanningDeviceView = null;
	/**
	 * Number of digits entered so far, from 0 to 4; it is also the index of the next slot to
	 * write.
	 */
	private int mInputCount = 0;
	/**
	 * Slots at or past mInputCount hold stale digits until a new press overwrites them.
	 */
	private int[] mPasscode = new int[4];
	
	public void setHost(
			MainActivity hostActivity){
		mHostActivity = hostActivity;		
	}
	
	public void setScanningParentView(
			ScanningDeviceView scanningDeviceView){
		mScanningDeviceView = scanningDeviceView;
	}

	@Override
	public void onCreate(
			Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}

    @Override
	public View onCreateView(
			LayoutInflater inflater, 
			ViewGroup container,
			Bundle savedInstanceState){
		return inflater.inflate(R.layout.password_view, container, false);
	}

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        if(mHostActivity != null){
        	initUI();
        	// Draws the dots from the current count; both fields live on the instance, so the
        	// count carries over if the view is created again.
        	updatePasscodeDot();
        }
    }
    
    @Override
    public boolean onBackPressed(){
    	mHostActivity.changeView(ViewIDConstant.VIEWID_SCANNING);
    	// Returning true marks the back press as consumed after switching to the scanning view.
    	return true;
    }
    
    private void initUI(){
    	//Setup click event listener   	
    	View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(
					View v) {
				// Dispatch is by view id, so the order of the id arrays below has no effect on
				// which digit a button adds.
				switch(v.getId()){
					case R.id.passImgBtn1:
						onUpdatePass(1);
						break;
					case R.id.passImgBtn2:
						onUpdatePass(2);
						break;
					case R.id.passImgBtn3:
						onUpdatePass(3);
						break;
					case R.id.passImgBtn4:
						onUpdatePass(4);
						break;
					case R.id.passImgBtn5:
						onUpdatePass(5);
						break;
					case R.id.passImgBtn6:
						onUpdatePass(6);
						break;
					case R.id.passImgBtn7:
						onUpdatePass(7);
						break;
					case R.id.passImgBtn8:
						onUpdatePass(8);
						break;
					case R.id.passImgBtn9:
						onUpdatePass(9);
						break;
					case R.id.passImgBtn0:
						onUpdatePass(0);
						break;
					case R.id.cancelText:
						mHostActivity.changeView(ViewIDConstant.VIEWID_SCANNING);
						break;
					case R.id.deleteText:
						onDelete();
						break;
				}
			}    		
    	};
    	
    	//Setup style for titleText
    	AutoResizeTextView titleText =  (AutoResizeTextView)getView().findViewById(R.id.titleText);
    	titleText.setTextSize(70.0f);
    	titleText.setMaxLines(1);
    	
    	//Setup style for hintText
    	AutoResizeTextView hintText =  (AutoResizeTextView)getView().findViewById(R.id.hintText);
    	hintText.setTextSize(50.0f);
    	hintText.setMaxLines(1);

    	//Setup style for cancelText
    	AutoResizeTextView cancelText =  (AutoResizeTextView)getView().findViewById(R.id.cancelText);
    	cancelText.setTextSize(50.0f);
    	cancelText.setMaxLines(1);
    	cancelText.setOnClickListener(clickListener);
    	
    	//Setup style for deleteText
    	AutoResizeTextView deleteText =  (AutoResizeTextView)getView().findViewById(R.id.deleteText);
    	deleteText.setTextSize(50.0f);
    	deleteText.setMaxLines(1);
    	deleteText.setOnClickListener(clickListener);
    	
    	//Assign event listener on each button
    	int[] viewIDList = {
    			R.id.passImgBtn0,
    			R.id.passImgBtn1,
    			R.id.passImgBtn2,
    			R.id.passImgBtn3,
    			R.id.passImgBtn4,
    			R.id.passImgBtn5,
    			R.id.passImgBtn6,
    			R.id.passImgBtn7,
    			R.id.passImgBtn8,
    			R.id.passImgBtn9
    	};
    	
    	for(int i=0;i<viewIDList.length;i++){
    		ImageButton numberBtn = (ImageButton)getView().findViewById(viewIDList[i]);
    		numberBtn.setOnClickListener(clickListener);
    	}
    	
    	//Setup style for each button text
    	int[] textViewIDList = {
    			R.id.passBtn0Text,
    			R.id.passBtn1Text,
    			R.id.passBtn2Text,
    			R.id.passBtn3Text,
    			R.id.passBtn4Text,
    			R.id.passBtn5Text,
    			R.id.passBtn6Text,
    			R.id.passBtn7Text,
    			R.id.passBtn8Text,
    			R.id.passBtn9Text
    	};
    	
    	for(int i=0;i<textViewIDList.length;i++){
    		//Setup style for passBtnText
    		AutoResizeTextView passBtnText =  (AutoResizeTextView)getView().findViewById(textViewIDList[i]);
    		passBtnText.setTextSize(40.0f);
    		passBtnText.setMaxLines(1);
    	}
    }
    
    private void onUpdatePass(
    		int number){
    	// A negative number resets the count to zero instead of adding a digit.
    	if(number >= 0){
    		// Once four digits are in, more presses are ignored until a delete lowers the count;
    		// the count is not reset after submitting.
    		if(mInputCount == 4){
    			return;
    		}
    		mPasscode[mInputCount] = number;
    		mInputCount++;
    		if(mInputCount==4){
    			// Flattens the array text, so a stored array of 1, 2, 3, 4 becomes "[1, 2, 3, 4]"
    			// and then "1234" once commas, brackets and spaces are removed.
    			String passcode = Arrays.toString(mPasscode).replace(",", "").replace("[", "").replace("]", "").replace(" ", ""); 
    			mScanningDeviceView.reConnectRemoteServerWithPass(passcode);
    		}
    	}else{
    		mInputCount = 0;
    	}
    	// Runs even after an ignored fifth press, which just redraws the same four filled dots.
    	updatePasscodeDot();
    }
    
    private void onDelete(){
    	if(mInputCount != 0){
    		// The deleted digit stays in mPasscode and is overwritten by the next digit press.
    		mInputCount --;
    		updatePasscodeDot();
    	}
    }
    
    private void updatePasscodeDot(){
    	int[] viewIDList = {
    			R.id.passDot1,
    			R.id.passDot2,
    			R.id.passDot3,
    			R.id.passDot4
    	};
    	
    	for(int i=0;i<viewIDList.length;i++){
    		ImageView dotView = (ImageView)getView().findViewById(viewIDList[i]);
    		// Dots with an index below the count are filled, so with mInputCount 2 the first two
    		// dots use the filled image and the last two use the empty one.
    		if(i>=mInputCount){
    			dotView.setImageResource(R.drawable.password__passcode_spot_n);
    		}else{
    			dotView.setImageResource(R.drawable.tutorial__pagedot_p);
    		}
    	}
    }
}
