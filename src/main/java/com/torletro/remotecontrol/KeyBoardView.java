/*
 * Fragment with a text field and send, clear and close buttons. Send passes the typed text to the
 * host activity's current remote-control service, then empties the field. setHost must be called
 * before onActivityCreated; otherwise initUI is skipped and no button gets a listener. Each
 * handler looks up its view again through getView(), so the handlers need the inflated layout.
 */
package com.torletro.remotecontrol;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.torletro.customwidget.AutoResizeTextView;

public class KeyBoardView extends Fragment {
	
	public void setHost(MainActivity activity) {
		mHostActivity = activity;
    }
    
    /**
     * Reads through the host activity, so it needs setHost to have been called first.
     */
    public ServiceRemoteControl getServiceRemoteCtrl() {
    	return mHostActivity.getUPnPServiceHelper().getCurrentServiceRemoteControl();
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.keyboard_view, container, false);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
        if (mHostActivity != null) {
        	initUI();
        }
	}
	
	private void initUI() {
		// UI
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.closeKeyboardBtn:
					onCloseKeyboardClick();
					break;
					
				case R.id.sendBtn:
					onSendClick();
					break;
					
				case R.id.clearBtn:
					onClearClick();
					break;
					
				default:
					break;
				}
			}
		};
		
		for(int i = 0, ids[] = {R.id.clearBtn, R.id.sendBtn}; i < ids.length; i++) {
			Button btn = (Button)getView().findViewById(ids[i]);
			btn.setOnClickListener(clickListener);
		}

		// Special Button for Close keyboardView
		ImageButton btn = (ImageButton)getView().findViewById(R.id.closeKeyboardBtn);
		btn.setOnClickListener(clickListener);
		
		EditText editText = (EditText) getView().findViewById(R.id.inputEditText);
		editText.requestFocus();
		
		for(int i = 0, ids[] = {R.id.sendBtnText, R.id.clearBtnText}; i < ids.length; i++) {
			AutoResizeTextView textview = (AutoResizeTextView)getView().findViewById(ids[i]);
			// Both labels get size 70 and a single line.
			textview.setTextSize(70);
			textview.setMaxLines(1);
		}
		
	}
	
	public void onClearClick() {
		EditText editText = (EditText) getView().findViewById(R.id.inputEditText);
		editText.setText("");
	}
	
	public void onSendClick() {
		EditText editText = (EditText) getView().findViewById(R.id.inputEditText);
		String inputText = editText.getText().toString();
		
		ServiceRemoteControl srvCtrl = getServiceRemoteCtrl();
		srvCtrl.sendKeyboardText(inputText);
		// Emptied only after the send call returns, so a failing send leaves the text in the
		// field.
		editText.setText("");
	}
	
	public void onCloseKeyboardClick() {
		InputMethodManager imm = (InputMethodManager)mHostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput shows the keyboard if it is hidden and hides it if it is shown, so this
		// is a toggle rather than a pure close.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
	
	private MainActivity mHostActivity;
}
