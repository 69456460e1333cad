/*
 * Presents a module picker whose five buttons send a module choice to the connected player and
 * then open the control panel. setHost must run before onCreate: with no host, no layout listener
 * is registered and initUI never runs. onCreate hooks a listener on the host's bottom bar that
 * balances the five module captions once, and onAttach clears the flag so a re-created view is
 * balanced again. The player's reported app version decides which control panel page opens first,
 * and whether the back key jumps to the control panel.
 */
package com.torletro.remotecontrol;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;

import com.torletro.customwidget.AutoResizeTextView;
import com.torletro.customwidget.AutoSizeRelativeLayout;

public class SelectModuleView extends Fragment implements FragmentControl
{
    private MainActivity mHostActivity = null;
    /**
     * Set once the caption sizes have been balanced and checked on every layout pass, so balancing
     * succeeds at most once per attach.
     */
    private Boolean mHasAdjustUI = false;

    public void setHost(MainActivity app)
    {
        mHostActivity = app;
    }

    public ServiceRemoteControl getServiceRemoteCtrl()
    {
        // The current remote control is looked up through the host on each call, so it follows
        // whichever service the helper holds at that moment. It needs setHost to have run.
        return mHostActivity.getUPnPServiceHelper().getCurrentServiceRemoteControl();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        mHasAdjustUI = false; //reconstruct view

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        if(mHostActivity != null)
        {
            AutoSizeRelativeLayout autoSizeRelativeLayout = (AutoSizeRelativeLayout)mHostActivity.findViewById(R.id.bottomBar);
            ViewTreeObserver vto = autoSizeRelativeLayout.getViewTreeObserver();
            // This runs in onCreate, before this fragment's view exists, and listens on the host's
            // bottomBar. The flag is set only on a true result, so a false result is retried on
            // the next layout pass. After that the listener lets itself go.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    if(!mHasAdjustUI)
                    {
                        // This list leaves out rateThisAppText, so only the five module captions
                        // are balanced against each other.
                        int[] textViewIDList = {
                                R.id.moduleMovieText, R.id.moduleVideoText, R.id.modulePhotoText, R.id.moduleMusicText,
                                R.id.moduleDeviceText
                        };
                        if(Utility.BalanceTextSize(SelectModuleView.this.getView(), textViewIDList))
                        {
                            mHasAdjustUI = true;
                            mHostActivity.findViewById(R.id.bottomBar).getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                }

            });

        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.module_select_view, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        if(mHostActivity != null)
        {
            initUI();
        }
    }

    private void initUI()
    {
        View.OnClickListener clickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onSelectModule(v.getId());
            }
        };
        int[] btnViewIDList = {R.id.movieBtn, R.id.videoBtn, R.id.photoBtn, R.id.musicBtn, R.id.deviceBtn};
        // All five buttons share one listener that dispatches on the clicked view's ID.
        for(int i = 0; i < btnViewIDList.length; i++)
        {
            ImageButton btn = (ImageButton)getView().findViewById(btnViewIDList[i]);
            btn.setOnClickListener(clickListener);
        }

        int[] textViewIDList = {
                R.id.moduleMovieText, R.id.moduleVideoText, R.id.modulePhotoText, R.id.moduleMusicText,
                R.id.moduleDeviceText, R.id.rateThisAppText
        };
        for(int i = 0; i < textViewIDList.length; i++)
        {
            AutoResizeTextView textView = (AutoResizeTextView)getView().findViewById(textViewIDList[i]);
            // All six captions start at size 100 with up to two lines, including the rate-app
            // text, which is sized even when it stays hidden.
            textView.setTextSize(100f);
            textView.setMaxLines(2);
        }

        // The rate-app icon and text are made visible only when the core allows it, and both then
        // trigger the same rating action. Otherwise they keep the visibility set in the layout.
        if (mHostActivity.getMainUtilCore().isEnableShowRateAPP())
        {
            int [] rateViewIDList = {
                    R.id.rateThisAppIcon, R.id.rateThisAppText
            };
            for(int i = 0; i < rateViewIDList.length; i++)
            {
                View view = getView().findViewById(rateViewIDList[i]);
                view.setVisibility(View.VISIBLE);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mHostActivity.getMainUtilCore().rateThisAPP();
                    }
                });
            }
        }
    }

    /**
     * Sends the module name, records which control-panel page opens first, and switches to the
     * control panel. ServiceRemoteControl queues the send on a worker thread, so the view change
     * does not wait for it.
     */
    private void onSelectModule(int viewID)
    {
        switch(viewID)
        {
            case R.id.movieBtn:
                getServiceRemoteCtrl().selectModule("Movie");
                break;

            case R.id.videoBtn:
                getServiceRemoteCtrl().selectModule("Video");
                break;

            case R.id.deviceBtn:
                getServiceRemoteCtrl().selectModule("Device");
                break;

            case R.id.photoBtn:
                getServiceRemoteCtrl().selectModule("Photo");
                break;

            case R.id.musicBtn:
                getServiceRemoteCtrl().selectModule("Music");
                break;
        }

        PlayerInfo playerInfo = mHostActivity.getUPnPServiceHelper().getCurrentServicePlayerInfo();
        // Players at app version 16.0 or later always start on menu navigation, and older players
        // do so only for Movie. Example: at version 15.0 the Photo button sends "Photo" and opens
        // on mouse control, while at 16.0 the same button opens on menu navigation.
        if(playerInfo.mAppVersion >= 16.0)
        {
            mHostActivity.getViewConfigHelper().controlPanelFirstSelectModule = ControlPanelView.VIEW_PANEL_ID_MENU_NAVIGATION;
        }
        else
        {
            if(viewID == R.id.movieBtn)
            {
                mHostActivity.getViewConfigHelper().controlPanelFirstSelectModule = ControlPanelView.VIEW_PANEL_ID_MENU_NAVIGATION;
            }
            else
            {
                mHostActivity.getViewConfigHelper().controlPanelFirstSelectModule = ControlPanelView.VIEW_PANEL_ID_MOUSE_CONTROL;
            }

        }

        mHostActivity.changeView(ViewIDConstant.VIEWID_CONTROL_PANEL);

    }

    @Override
    public boolean onBackPressed()
    {
        boolean result = false;

        PlayerInfo playerInfo = mHostActivity.getUPnPServiceHelper().getCurrentServicePlayerInfo();
        // The back key is handled only for players at version 16.0 or later, which switch to the
        // control panel and return true. For older players this method returns false and does
        // nothing.
        if(playerInfo.mAppVersion >= 16.0)
        {
            mHostActivity.changeView(ViewIDConstant.VIEWID_CONTROL_PANEL);
            result = true;
        }

        return result;
    }
}
