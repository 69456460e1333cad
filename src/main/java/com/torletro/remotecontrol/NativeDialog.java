/*
 * Builds a custom dialog with a title, an optional message, up to two buttons and a text field,
 * finding its resources by name at run time. Callers set fields on Builder and call createDialog.
 * That method inflates the layout and wires each button to its DialogInterface listener. It also
 * attaches a key listener that forwards a backspace at the start of the field as a remote keyboard
 * command through UDPRequestSender. getText and cleanText then read or clear that field on the
 * returned dialog.
 */
package com.torletro.remotecontrol;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class NativeDialog extends Dialog {
	/**
	 * Set only by Builder.createDialog; getText and cleanText need a dialog built that way.
	 */
	private EditText editText;
	public NativeDialog(Context context) {
		super(context);
	}
	
	public NativeDialog(Context context, int theme) {
	    super(context, theme);
    }
	
	public String getText() {
		return editText.getText().toString();
	}
	
	public void cleanText() {
		editText.setText("");
	}
	
	MainActivity m_host = null;
	public void setHost(MainActivity host) {
		m_host = host;
	}
	
	/**
	 * Back closes the dialog directly without calling the negative-button listener.
	 */
	@Override
    public void onBackPressed() {
    	this.dismiss();
    }

	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private String text;
		private String positiveButtonText;
		private String negativeButtonText;
		private OnClickListener positiveButtonClickListener;
		private OnClickListener negativeButtonClickListener;
		/**
		 * A null value is treated like false by createDialog.
		 */
		private Boolean isWarning;
		/**
		 * Used by the backspace handler in createDialog; set it with SetUDPRequestSender before
		 * the dialog takes key input.
		 */
		private UDPRequestSender mUDPRequestSender = null;

		public Builder(Context context) {
			this.context = context;
		}
		
		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}
		
		public Builder setMessage(String message, Boolean isWarning) {
			this.message = message;
			this.isWarning = isWarning;
			return this;
		}

		public Builder setText(String text) {
			this.text = text;
			return this;
		}
		
		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText, OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText, OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			negativeButtonClickListener = listener;
			return this;
		}

		/**
		 * Returns void, unlike the other setters, so it cannot be chained.
		 */
		public void SetUDPRequestSender(UDPRequestSender u) {
			mUDPRequestSender = u;
		}

		public NativeDialog createDialog() {
	    	Resources resources = this.context.getResources();
	    	String packageName = this.context.getPackageName();
	    	
			// Resource ids are looked up by name in the application's own package; getIdentifier
			// returns 0 when a name is not found.
			final int R_style_Dialog = resources.getIdentifier("Dialog", "style",packageName);	
			final int R_layout_dialog = resources.getIdentifier("dialog", "layout", packageName);
			final int R_id_title = resources.getIdentifier("title", "id", packageName);
	    	final int R_id_positiveButton = resources.getIdentifier("positiveButton", "id", packageName);
	    	final int R_id_negativeButton = resources.getIdentifier("negativeButton", "id", packageName);
	    	final int R_id_message = resources.getIdentifier("message", "id", packageName);
	    	final int R_id_editText = resources.getIdentifier("editText", "id", packageName);
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final NativeDialog dialog = new NativeDialog(context, R_style_Dialog);
			View layout = inflater.inflate(R_layout_dialog, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			((TextView) layout.findViewById(R_id_title)).setText(title);

			// A button with null text is hidden, and one with text but no listener is shown but
			// does nothing on tap. Listeners receive the dialog and BUTTON_POSITIVE or
			// BUTTON_NEGATIVE, and must dismiss the dialog themselves if needed.
			if (positiveButtonText != null) {
				((Button) layout.findViewById(R_id_positiveButton)).setText(positiveButtonText);
				if (positiveButtonClickListener != null) {
					((Button) layout.findViewById(R_id_positiveButton)).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
						}
					});
				}
			} else {
				layout.findViewById(R_id_positiveButton).setVisibility(View.GONE);
			}

			if (negativeButtonText != null) {
				((Button) layout.findViewById(R_id_negativeButton)).setText(negativeButtonText);
				if (negativeButtonClickListener != null) {
					((Button) layout.findViewById(R_id_negativeButton)).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
						}
					});
				}
			} else {
				layout.findViewById(R_id_negativeButton).setVisibility(View.GONE);
			}
            if (message != null) {
                ((TextView) layout.findViewById(R_id_message)).setText(message);
                // Warning messages are drawn in opaque red; a null or false isWarning keeps the
                // layout's color.
                if (isWarning != null && isWarning) {
	                ((TextView) layout.findViewById(R_id_message)).setTextColor(Color.argb(255,255, 0, 0));
                }
            }
           
            dialog.editText = (EditText)layout.findViewById(R_id_editText);
            dialog.editText.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Backspace is forwarded only when the cursor sits at position 0, with nothing
                    // before it to delete locally. It is forwarded only on key-down, so one press
                    // sends one command.
                    int i = dialog.editText.getSelectionStart();
                    if ((i == 0) && ((KeyEvent.KEYCODE_DEL == keyCode))) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
        	                Log.e("VirtualKeyboard", "Send BackSpace");
        	                mUDPRequestSender.sendRemoteKeyboardCommandV2(0x4B4D, 32, 0, 1, 8, event.getScanCode(), 0, 0);	    	                	            
        	                // Returning false on every path lets the EditText still handle the key
        	                // itself.
        	                return false;    
            	        	
                        }
                  
                    }	
                    return false;
                }
            });
			
			// Initial contents of the field; when text is null, the layout's own content stays.
			if(text != null) {
				dialog.editText.setText(text);
			}
		
			dialog.setContentView(layout);
			return dialog;
		}
	}
	
}
