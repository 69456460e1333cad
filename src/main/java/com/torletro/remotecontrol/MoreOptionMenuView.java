/*
 * Shows the "more options" panel as two lists: a menu of commands (devices, modules, about, rate)
 * and a list of companion apps with icons. setHost must run before the fragment's activity is
 * created, because it caches the host, its util core and a version flag. onActivityCreated then
 * builds both ListViews and fills them. Each row is a moreOptionInfo carrying a command code and a
 * string parameter. ListViewAdapter renders the rows, and a shared click listener passes a row's
 * command and parameter to onItemClicked, which switches the host view, switches the parent
 * MoreOptionView panel, or calls MainUtilCore.
 */
package com.torletro.remotecontrol;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.customwidget.AutoResizeTextView;

import java.util.ArrayList;

public class MoreOptionMenuView extends Fragment implements FragmentControl {
    
    private final static String TAG = MoreOptionMenuView.class.getSimpleName();
    
    /**
     * Command codes stored in each moreOptionInfo and dispatched by onItemClicked; every
     * companion-app row shares CMD_CL_APP and is told apart by its string parameter.
     */
    static final int CMD_SELECT_DEVICES = 0;
    static final int CMD_SELECT_MODULES = 1;    
    static final int CMD_ABOUT_THIS_APP = 2;
    static final int CMD_RATE_US = 3;
    static final int CMD_CL_APP = 4;
    
    /**
     * True when the connected player's mAppVersion is 16.0 or higher; set in setHost and read by
     * initData to decide whether the modules entry is listed.
     */
    Boolean mIsPDVD16orLater = false;

    private MainActivity mHostActivity;
    private MoreOptionView mMoreOptionView;
    private ListViewAdapter mMoreListAdapter;
    private ArrayList<moreOptionInfo> mMoreList = new ArrayList<moreOptionInfo>();
    private ListViewAdapter mClAppAdapter;
    private ArrayList<moreOptionInfo> mCLappList = new ArrayList<moreOptionInfo>();
    private MainUtilCore mMainUtilCore;

    /**
     * Must be called before the fragment reaches onActivityCreated, otherwise initUI and initData
     * are skipped and both lists stay empty.
     */
    public void setHost(MainActivity hostActivity) {
        mHostActivity = hostActivity;
        mMainUtilCore = mHostActivity.getMainUtilCore();

        // Worked example: an mAppVersion of 15.5 fails the 16.0 test, so the flag is false and the
        // modules row is shown; 16.0 itself counts as later.
        mIsPDVD16orLater = !(mHostActivity.getUPnPServiceHelper().getCurrentServicePlayerInfo().mAppVersion < 16.0);
    }
    
    /**
     * Parent panel that CMD_ABOUT_THIS_APP switches to the about panel.
     */
    public void setMoreInfoParentView(MoreOptionView moreOptionView) {
        mMoreOptionView = moreOptionView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.more_option_menu_view, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Setup runs only when setHost supplied a host; getView() is already inflated here because
        // onCreateView has run.
        if (mHostActivity != null) {
            initUI();
            initData();
        }
    }

    private void initUI() {
        // Init More ListView
        ListView listView;
        listView = (ListView) getView().findViewById(R.id.moreListView);
        // Both adapters share the same row layout and click dispatch; only the data handed over in
        // initData differs.
        mMoreListAdapter = new ListViewAdapter(mHostActivity, listView, getView());
        listView.setAdapter(mMoreListAdapter);

        // Init CL app ListView
        ListView clAppListView;
        clAppListView = (ListView) getView().findViewById(R.id.clAppListView);
        mClAppAdapter = new ListViewAdapter(mHostActivity, clAppListView, getView());
        clAppListView.setAdapter(mClAppAdapter);
        // Gap between companion-app rows: 13 dp converted to pixels by
        // Utility.getAutoPixelFromDp_Height.
        clAppListView.setDividerHeight((int) Utility.getAutoPixelFromDp_Height(mHostActivity, 13));

        // Init More string
        AutoResizeTextView autoTextview;
        autoTextview = (AutoResizeTextView) getView().findViewById(R.id.moreText);
        autoTextview.setTextSize(70.0F);
        autoTextview.setMaxLines(1);

        // Init CL_app Title
        autoTextview = (AutoResizeTextView) getView().findViewById(R.id.clAppText);
        autoTextview.setTextSize(70.0F);
        autoTextview.setMaxLines(1);
    }
    
    private void initData() {
        // Lists are rebuilt from scratch on each call, so running it again does not add duplicate
        // rows.
        mMoreList = new ArrayList<moreOptionInfo>();
        mMoreList.add(new moreOptionInfo(mHostActivity.getString(R.string.devices), CMD_SELECT_DEVICES, false, 0, ""));
        if (!mIsPDVD16orLater) {
            mMoreList.add(new moreOptionInfo(mHostActivity.getString(R.string.modules), CMD_SELECT_MODULES, false, 0, ""));
        }
        mMoreList.add(new moreOptionInfo(mHostActivity.getString(R.string.about_this_app), CMD_ABOUT_THIS_APP, false, 0, ""));
        mMoreList.add(new moreOptionInfo(mHostActivity.getString(R.string.rateText), CMD_RATE_US, false, 0, ""));
        // The adapter adopts this list object itself rather than copying its items.
        mMoreListAdapter.updateData(mMoreList);
        
        mCLappList = new ArrayList<moreOptionInfo>();
        // The parameter strings on these rows must match the comparisons in onItemClicked exactly,
        // or a tap does nothing.
        mCLappList.add(new moreOptionInfo(mHostActivity.getString(R.string.pmp), CMD_CL_APP, true, R.drawable.moreoption__pmp_icon, "PMP"));
        mCLappList.add(new moreOptionInfo(mHostActivity.getString(R.string.pdr), CMD_CL_APP, true, R.drawable.moreoption__pdr_icon, "PDR"));
        mCLappList.add(new moreOptionInfo(mHostActivity.getString(R.string.phd), CMD_CL_APP, true, R.drawable.moreoption__phd_icon, "PHD"));
        mCLappList.add(new moreOptionInfo(mHostActivity.getString(R.string.more_apps), CMD_CL_APP, true, 0, "More"));
        mClAppAdapter.updateData(mCLappList);
    }
    
    /**
     * Receives the command and parameter of a tapped row from ListViewAdapter. Codes outside the
     * five constants, and companion-app parameters other than the four known strings, fall through
     * without any action.
     */
    public void onItemClicked(int cmd, String param) {
        switch (cmd) {
        case CMD_SELECT_DEVICES:
            mHostActivity.changeView(ViewIDConstant.VIEWID_SCANNING);
            break;
            
        case CMD_SELECT_MODULES:
            mHostActivity.changeView(ViewIDConstant.VIEWID_SELECT_MODULE);
            break;
            
        case CMD_ABOUT_THIS_APP:
            mMoreOptionView.changeView(MoreOptionView.VIEW_PANEL_ID_ABOUT);
            break;
            
        case CMD_RATE_US:
            mMainUtilCore.rateThisAPP();
            break;
            
        case CMD_CL_APP:
            // A null param would throw on compareTo; every CMD_CL_APP row built in initData
            // carries a non-null one.
            if (param.compareTo("PMP") == 0) {
                mMainUtilCore.openAppStorePage("com.torletro.powerdvd.PMA140804_01");
            } else if (param.compareTo("PDR") == 0) {
                mMainUtilCore.openAppStorePage("com.torletro.powerdirector.DRA140225_01");
            } else if (param.compareTo("PHD") == 0) {
                mMainUtilCore.openAppStorePage("com.torletro.photodirector");
            } else if (param.compareTo("More") == 0) {
                mMainUtilCore.openCLStorePage();
            }
            break;
        }
    }
    
    public boolean onBackPressed() {
        // Back handling is left to the enclosing view.
        return false;
    }
    
    /**
     * One row of either list: display text, command code, whether the icon view is shown, the
     * drawable id for that icon, and the parameter handed to onItemClicked.
     */
    class moreOptionInfo {
        String mText;
        int mCmd;
        boolean mHasIcon;
        int mIconID;
        String mParam;

        public moreOptionInfo (String strShow, int cmd, boolean hasIcon, int iconId, String param) {
            mText = strShow;
            mCmd = cmd;
            mHasIcon = hasIcon;
            mIconID = iconId;
            mParam = param;
        }
    }
    
    /**
     * Adapter for both lists; it inflates more_option_item rows, reuses them through a ViewHolder
     * tag, and routes taps back to the enclosing fragment's onItemClicked.
     */
    class ListViewAdapter extends BaseAdapter {

        private final String TAG = ListViewAdapter.class.getSimpleName();

        private ArrayList<moreOptionInfo> mGroupData = new ArrayList<moreOptionInfo>();
        ListView mView;
        private View mParentView;
        MainActivity mHufHost;

        public ListViewAdapter(MainActivity host, ListView view, View parentView) {
            this.mView = view;
            this.mParentView = parentView;
            mHufHost = host;
            // The mItemClickListener field below has a null initializer, but field initializers
            // run before the constructor body, so this assignment is the value that remains.
            mItemClickListener = new ItemClickListener();
        }

        @Override
        public int getCount() {
            return mGroupData.size();
        }

        @Override
        public Object getItem(int position) {
            return mGroupData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Replaces the rows with the caller's list object. The previous list is emptied first,
         * which also empties it for any other holder of that same object.
         */
        synchronized void updateData(ArrayList list) {
            mGroupData.clear();
            mGroupData = list;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            moreOptionInfo obj = null;

            // A position past the end leaves obj null, and the row is returned without being
            // rebound or given a click listener.
            if (mGroupData.size() > position)
                obj = mGroupData.get(position);

            // Rows are inflated only when the ListView has none to recycle; the holder is stored
            // as the tag so reused rows skip findViewById.
            if (itemView == null) {
                LayoutInflater inflater = (LayoutInflater) mHufHost.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                itemView = inflater.inflate(R.layout.more_option_item, parent, false);

                itemView.setDrawingCacheEnabled(false);
                ViewHolder holder = new ViewHolder();
                holder.itemView = itemView;

                holder.imageview = (ImageView) itemView.findViewById(R.id.appIconImg);
                holder.imageviewArrow = (ImageView) itemView.findViewById(R.id.arrowImg);
                holder.textview = (AutoResizeTextView) itemView.findViewById(R.id.showString);
                holder.textview.setTextSize(70.0F);
                holder.textview.setMaxLines(1);

                itemView.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) itemView.getTag();

            if (obj != null) {
                itemView.setOnClickListener(mItemClickListener);
                // ItemClickListener reads this stored position, so it is refreshed on every bind
                // because recycled rows move between positions.
                holder.index = position;
                holder.textview.setText(obj.mText);
                // Visibility is set in both branches because a recycled row may still show an icon
                // from a previous item.
                if (obj.mHasIcon) {
                    holder.imageview.setVisibility(View.VISIBLE);
                    holder.imageview.setImageResource(obj.mIconID);
                } else {
                    holder.imageview.setVisibility(View.GONE);
                }
            }

            return itemView;
        }

        private ItemClickListener mItemClickListener = null;

        /**
         * One listener instance serves every row and learns which row was tapped from the
         * ViewHolder tag on the clicked view. Example: tapping the third menu row reads index 2
         * and forwards that item's mCmd and mParam.
         */
        class ItemClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                ViewHolder holder = (ViewHolder) v.getTag();
                int index = holder.index;
                onItemClicked(mGroupData.get(index).mCmd, mGroupData.get(index).mParam);
            }
        }

        class ViewHolder {
            public ImageView imageview;
            public ImageView imageviewArrow;
            public TextView textview;
            public View itemView;
            /**
             * Stays -1 until the row is bound to an item.
             */
            public int index = -1;
        }

    }
}
