/*
 * A borderless, transparent dialog whose window is placed at a rectangle given in advance.
 * onCreateView inflates the layout, drops the title and the default background, and makes the
 * whole content dismiss on tap. Afterwards onActivityCreated sizes and places the window from the
 * stored values, but only when a host was set.
 */
package com.torletro.remotecontrol;

import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * Tells the user that the player's edition is not supported by this app. Call setHost and
 * setPosition before showing it; a tap closes it.
 */
public class BuyPayDialog extends DialogFragment
{
    /**
     * Only tested for null; without a host the window keeps its default size and place.
     */
    private MainActivity                        mHostActivity;
    /**
     * Window height, width and top-left offsets; all zero until setPosition runs.
     */
    private int                                 mH, mW, mX, mY;
    //-----------------------------------------------------------
    public void setHost(MainActivity activity)
    {
        mHostActivity = activity;
    }
    //-----------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.buy_pay_dialog, container);

        //change the style of this Dialog, no need title bar
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Transparent, so only the inflated layout shows and not the default dialog frame.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // The listener sits on the root view, so a tap anywhere on the content closes the dialog.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
    //-----------------------------------------------------------
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if(mHostActivity != null)
        {
            Window window = getDialog().getWindow();
            window.setLayout(mW, mH);
            // With LEFT|TOP gravity, the x and y below are offsets from the left and top edges.
            window.setGravity(Gravity.LEFT | Gravity.TOP);
            WindowManager.LayoutParams params = window.getAttributes();
            params.x = mX;
            params.y = mY;
        }
    }
    //-----------------------------------------------------------
    public void setPosition(int x, int y, int w, int h)
    {
        // Stores only; the values take effect when onActivityCreated runs.
        mX = x;
        mY = y;
        mW = w;
        mH = h;
    }
}
