/*
 * Hosts the more-options area and swaps one of three child panels (main menu, about or legal
 * notices) into its container. setHost must come first. onActivityCreated then opens the panel
 * named by ViewConfigHelper.moreOptionFirstView and resets that field to 0, so the next opening
 * starts at the main menu. mCurrentView records the last requested panel and drives back
 * navigation.
 */
package com.torletro.remotecontrol;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MoreOptionView extends Fragment implements FragmentControl {
    
    private MainActivity mHostActivity;
    private ViewConfigHelper mViewConfigHelper;
    /**
     * Last panel id passed to changeView; 0 is the main menu.
     */
    private int mCurrentView = 0; 
    
    static int VIEW_PANEL_ID_MAIN_MENU = 0;
    static int VIEW_PANEL_ID_ABOUT = 1;
    static int VIEW_PANEL_ID_LEGAL_NOTICES = 2;

    public void setHost(MainActivity hostActivity) {
        mHostActivity = hostActivity;
        mViewConfigHelper = mHostActivity.getViewConfigHelper();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.more_option_view, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mHostActivity != null) {
            changeView(mViewConfigHelper.moreOptionFirstView);
            mViewConfigHelper.moreOptionFirstView = 0;
        }
    }

    public int getCurrentViewID() {
        return mCurrentView;
    }
    
    public void changeView(int viewID) {
        FragmentManager fragmentMgr = this.getFragmentManager();
        // Each branch creates a new fragment, so panel state is not kept across switches. The
        // parent link is set after commit, which still precedes the child's lifecycle callbacks
        // because the transaction runs later on the main thread.
        if (viewID == VIEW_PANEL_ID_MAIN_MENU) {
            MoreOptionMenuView fragView = new MoreOptionMenuView();
            fragView.setHost(mHostActivity);
            fragmentMgr.beginTransaction().replace(R.id.moreOptionViewContainer, fragView).commitAllowingStateLoss();
            fragView.setMoreInfoParentView(this);
        } else if (viewID == VIEW_PANEL_ID_ABOUT) {
            AboutView fragView = new AboutView();
            fragView.setHost(mHostActivity);
            fragmentMgr.beginTransaction().replace(R.id.moreOptionViewContainer, fragView).commitAllowingStateLoss();
            fragView.setMoreInfoParentView(this);
        } else if (viewID == VIEW_PANEL_ID_LEGAL_NOTICES) {
            LegalNoticesView fragView = new LegalNoticesView();
            fragView.setHost(mHostActivity);
            fragmentMgr.beginTransaction().replace(R.id.moreOptionViewContainer, fragView).commitAllowingStateLoss();
            fragView.setMoreInfoParentView(this);
        }
        // Recorded even for an id that matches no branch; in that case the container is left
        // unchanged.
        mCurrentView = viewID;
    }
    
    /**
     * Back walks from legal notices to about, then from about to the main menu; from the main menu
     * it returns false so the caller handles back.
     */
    public boolean onBackPressed() {
        boolean isConsumed = true;
        
        if (mCurrentView == VIEW_PANEL_ID_ABOUT) {
            changeView(VIEW_PANEL_ID_MAIN_MENU);
        } else if (mCurrentView == VIEW_PANEL_ID_LEGAL_NOTICES) {
            changeView(VIEW_PANEL_ID_ABOUT);
        } else {
            isConsumed = false;
        }
        
        return isConsumed;
    }

}
