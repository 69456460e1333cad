/*
 * Shows an About panel as a fragment with a two-row list. The rows are the app version, read from
 * the host's util core, and a legal-notices entry with a next-arrow icon. setHost must run before
 * onActivityCreated, because both UI setup and list building are skipped while the host is null.
 * Every row shares one click listener. It reads the row position from the view holder tag and
 * passes that row's command ID to onItemClicked. The legal-notices command asks the MoreOptionView
 * given through setMoreInfoParentView to switch panels.
 */
package com.torletro.remotecontrol;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.torletro.customwidget.AutoResizeTextView;

import java.util.ArrayList;

public class AboutView extends Fragment implements FragmentControl {

	/** TAG for debug */
	private static final String TAG = AboutView.class.getSimpleName();
	private MainActivity		mHostActivity = null;
	/**
	 * Rebuilt by initData and handed to the adapter as this same list object, not a copy.
	 */
	private ArrayList<moreOptionInfo> mAboutList = new ArrayList<moreOptionInfo>();
	/**
	 * Must be set before a legal-notices row is clicked, because onItemClicked calls into it for
	 * that command.
	 */
	private MoreOptionView		mMoreOptionView = null;
	private ListViewAdapter mAboutListAdapter = null;
	
	//CMD ID
	final static int CMD_NONE=0;
	/**
	 * Stored in each row's mCmd and dispatched by onItemClicked; a CMD_NONE row does nothing when
	 * clicked.
	 */
	final static int CMD_LEGAL_NOTICES=1;
	
	public AboutView() {
		
	}
	
	public void setHost(MainActivity host) {
		mHostActivity = host;
	}
	
	/** set MoreInfoView information. */
	public void setMoreInfoParentView(MoreOptionView more) {
		mMoreOptionView = more;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.about_view, container, false);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without a host there is no context for strings or the inflater service, so the panel
		// stays empty.
		if(mHostActivity != null) {
			initUI();
			initData();
		}
	}
	
	private void initUI() {
		ListView listView = (ListView) getView().findViewById(R.id.aboutListView);
		mAboutListAdapter = new ListViewAdapter(mHostActivity, listView, getView());
		listView.setAdapter(mAboutListAdapter);
		AutoResizeTextView textview = (AutoResizeTextView)getView().findViewById(R.id.aboutText);
		textview.setTextSize(70.0F);
		textview.setMaxLines(1);		
	}
	
	private void initData() {	
		mAboutList = new ArrayList<moreOptionInfo>();
		//Version
		mAboutList.add(new moreOptionInfo(mHostActivity.getString(R.string.version), CMD_NONE, false, mHostActivity.getMainUtilCore().getVersionName()));
		// An icon row never has its second text set by getView, so the empty string here is never
		// displayed.
		mAboutList.add(new moreOptionInfo(mHostActivity.getString(R.string.legal_notices), CMD_LEGAL_NOTICES, true, ""));
		mAboutListAdapter.updateData(mAboutList);	
	}
	
	class moreOptionInfo {
		String mText = null;
		String mText2 = null;
		boolean mHasIcon = false;
		int mCmd = 0;
		public moreOptionInfo(String strShow, int cmd, boolean hasIcon, String strShow2) {
			this.mText = strShow;
			this.mCmd = cmd;
			this.mHasIcon = hasIcon;
			this.mText2 = strShow2;
		}
	}
	
	class ListViewAdapter extends BaseAdapter {		
		private final String TAG = ListViewAdapter.class.getSimpleName();
		private ArrayList<moreOptionInfo> mGroupData = new ArrayList<moreOptionInfo>();
		private ItemClickListener mItemClickListener = null;
		private ListView mView = null;
		private View mParentView = null;
		MainActivity mHufHost = null;
		
		public ListViewAdapter(MainActivity hufHost, ListView view, View parentView) {			
			mView = view;
			mParentView = parentView;
			mHufHost = hufHost;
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
		 * Clears the list held so far, then keeps a reference to the caller's list, so later
		 * changes to that list show through getCount and getItem.
		 */
		synchronized void updateData(ArrayList arrayList) {
			this.mGroupData.clear();
			this.mGroupData = arrayList;
		}		
		
		// Create a View to display the data at the specified position	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh = null;
			moreOptionInfo data = null;
			// A position past the end leaves data null, and the view is returned with no text or
			// click listener bound.
			if( mGroupData.size() > position )
				//get the item data
				data = mGroupData.get(position);

			// Only a fresh inflation builds a holder; a recycled convertView already carries one
			// in its tag, which this method and ItemClickListener both read back.
			if (convertView == null) {							
				//create a viewholder to stroe the content of the view				
				LayoutInflater inflater = (LayoutInflater) mHufHost.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.more_option_about_item, parent, false);
				convertView.setDrawingCacheEnabled(false);				
				vh = new  ViewHolder();
				vh.itemView = convertView;
				vh.imageview = (ImageView)convertView.findViewById(R.id.nextImg);
				vh.textview = (AutoResizeTextView)convertView.findViewById(R.id.showString);
				vh.textview2 = (AutoResizeTextView)convertView.findViewById(R.id.showString2);
				vh.textview.setTextSize(70.0F);
				vh.textview.setMaxLines(1);	
				vh.textview2.setTextSize(70.0F);
				vh.textview2.setMaxLines(1);	

				// Set the view holder
				convertView.setTag(vh);
			}
			else
				vh = (ViewHolder) convertView.getTag();
			
			//update the view
			if( data != null ) {
				convertView.setOnClickListener(mItemClickListener);
				// Storing the position lets the single shared click listener map a clicked view
				// back to its row.
				vh.index = position;			
				vh.textview.setText(data.mText);
				// Icon rows show the arrow and leave the second text as inflated; other rows hide
				// the arrow and fill the second text, as the version row does.
				if(data.mHasIcon)
					vh.imageview.setVisibility(View.VISIBLE);
				else {
					vh.imageview.setVisibility(View.GONE);								
					vh.textview2.setText(data.mText2);
				}
			}
			return convertView;
		}

		//View HOlder
		class ViewHolder {
			/**
			 * Stays -1 until getView binds a row to this holder.
			 */
			public int index = -1;
			public View itemView;
			public ImageView imageview;
			public AutoResizeTextView textview;
			public AutoResizeTextView textview2;
		}
		
		// Listener for the item click event
		class ItemClickListener implements View.OnClickListener {
			@Override
			public void onClick(View v) {			
				ViewHolder vh = (ViewHolder)v.getTag();
				final int index = vh.index;				
				
				// Finds the row by its stored position; for example, position 1 yields
				// CMD_LEGAL_NOTICES and opens the legal notices panel.
				onItemClicked(mGroupData.get(index).mCmd);
			}
		}
	}
	
	@Override
	public boolean onBackPressed() {
		// Never consumes a back press.
		return false;
	}
	
	/** The callback for handling click events of items */
	public void onItemClicked(int cmdId) {

		Log.e(TAG,"cmdId:"+cmdId);
		// IDs other than the two defined commands fall through with no action.
		switch (cmdId) {
			case CMD_NONE:
				break;
			case CMD_LEGAL_NOTICES:
				mMoreOptionView.changeView(MoreOptionView.VIEW_PANEL_ID_LEGAL_NOTICES);
				break;
		}
	}
}
