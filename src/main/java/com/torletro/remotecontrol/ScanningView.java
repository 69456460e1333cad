/*
 * Shows the scanning screen: inflates its layout, starts a frame animation on the scanning image
 * and sizes two auto-resizing captions. The UI is set up in onActivityCreated, and only if setHost
 * ran first.
 */
package com.torletro.remotecontrol;

import android.app.Fragment;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torletro.customwidget.AutoResizeTextView;

public class ScanningView extends Fragment implements FragmentControl
{
    private MainActivity mHostActivity;

    public void setHost(MainActivity app)
    {
        mHostActivity = app;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.scanning_view, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Without a host set through setHost, the layout is inflated but the animation never
        // starts and the captions keep their layout sizes.
        if(mHostActivity != null)
        {
            initUI();
        }
    }

    private void initUI()
    {
        ImageView imageView = (ImageView)getView().findViewById(R.id.scanningImg);
        imageView.setBackgroundResource(R.drawable.scanning_anim);

        // The cast holds only because the background was just set from scanning_anim, so that
        // resource must be a frame animation.
        AnimationDrawable frameAnimation = (AnimationDrawable) imageView.getBackground();
        //start the frame animation once the view is attached
        imageView.post(new Runnable()
        {
            @Override
            public void run()
            {
                frameAnimation.start();
            }
        });

        AutoResizeTextView textview = (AutoResizeTextView)getView().findViewById(R.id.lookingText);
        // Both captions start at size 70. The looking caption is held to one line and the guide
        // caption to two.
        textview.setTextSize(70f);
        textview.setMaxLines(1);

        AutoResizeTextView textview1 = (AutoResizeTextView)getView().findViewById(R.id.guideText);
        textview1.setTextSize(70f);
        textview1.setMaxLines(2);

    }

    @Override
    public boolean onBackPressed()
    {
        // Returns false in every case, and nothing else is done on back.
        return false;
    }

}
