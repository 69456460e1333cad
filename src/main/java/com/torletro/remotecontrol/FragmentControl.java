package com.torletro.remotecontrol;

/**
 * Lets a fragment say whether it handled a back key press.
 */
public interface FragmentControl {
	
	 /**
     * Callback method when back key is pressed.
     * @return
     * - <b>true</b> indicate a consumption of back key.
     * - <b>false</b> indicate not to stop the key pressing propagation to parent UI.
     */
    public boolean onBackPressed();
}
