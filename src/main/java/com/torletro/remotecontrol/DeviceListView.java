/*
 * Shows the devices found by a scanning view as a clickable list and lets the user start a
 * connection to one of them. The host activity and the scanning view must both be set before the
 * activity is created; initUI then builds the list, fills it from the scanning view's current map
 * and wires the refresh button back to that view. Later changes arrive through updateData, which
 * replaces the adapter's list and redraws it. A tap or long press on a row sends that row's USN to
 * the scanning view's connectRemoteServer.
 */
package com.torletro.remotecontrol;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.customwidget.AutoResizeTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class DeviceListView extends Fragment implements FragmentControl{
	private MainActivity mHostActivity;
	private PreferencesManager mPreferenceMgr;
	private ListView mDeviceListView = null;
	private DeviceListViewAdapter mDeviceListViewAdapter = null;
	private ScanningDeviceView mScanningDeviceView;

	/**
	 * Must be called before onActivityCreated; otherwise initUI is skipped, the adapter stays null
	 * and every later updateData call is silently dropped.
	 */
	public void setHost(MainActivity host) {
		mHostActivity = host;
		mPreferenceMgr = mHostActivity.getPreferenceMgr();
	}
	
	/**
	 * Also required before onActivityCreated: initUI reads the initial device list from this view,
	 * and the refresh button and row clicks call back into it.
	 */
	public void setScanningParentView(ScanningDeviceView view){
		mScanningDeviceView = view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.devicelist_view, container,
				false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without a host there is no preference manager or activity context, so the UI is left
		// unbuilt rather than failing.
		if (mHostActivity != null) {
			initUI();
		}
	}
	
	/**
	 * Returning false never consumes the back key, so it always propagates to the parent UI.
	 */
	@Override
	public boolean onBackPressed() {
		return false;
	}
	
	private void initUI(){
		
        mDeviceListView = (ListView) getView().findViewById(R.id.deviceListView);
		mDeviceListViewAdapter = new DeviceListViewAdapter(mHostActivity, mDeviceListView);
		mDeviceListView.setAdapter(mDeviceListViewAdapter);
		// Seeds the list with devices already found, so the list is not empty until the next
		// updateData call.
		mDeviceListViewAdapter.updateData(mScanningDeviceView.getDeviceList());
		
		AutoResizeTextView textview = (AutoResizeTextView)getView().findViewById(R.id.serverListTitleText);
		textview.setTextSize(70);
		textview.setMaxLines(1);
		
		AutoResizeTextView textview1 = (AutoResizeTextView)getView().findViewById(R.id.guideText);
		textview1.setTextSize(70);
		textview1.setMaxLines(2);
		
		AutoResizeTextView textview2 = (AutoResizeTextView)getView().findViewById(R.id.learnMoreText);
		textview2.setTextSize(70);
		textview2.setMaxLines(1);
		textview2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mHostActivity.getMainUtilCore().browseURL(mHostActivity.getString(R.string.learn_more_website));
			}
		});
		
		AutoResizeTextView textview3 = (AutoResizeTextView)getView().findViewById(R.id.btnRefreshText);
		textview3.setTextSize(70);
		
		Button btn = (Button)getView().findViewById(R.id.btnRefresh);
		btn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Only starts a rescan; the list changes when the scanning view later calls
				// updateData.
				mScanningDeviceView.refresh();
				
			}
        	
        });
		
	}

	/**
	 * Update list view's content.
	 */
	public void updateData(HashMap deviceList) {
		// Before initUI has run there is no adapter and the update is ignored; initUI reads the
		// full list itself, so nothing is lost.
		if (mDeviceListViewAdapter != null) {
			mDeviceListViewAdapter.updateData(deviceList);
			// Needed after replacing the contents so the ListView asks again for the count and the
			// row views.
			mDeviceListViewAdapter.notifyDataSetChanged();
		}
	}

	class DeviceListViewAdapter extends BaseAdapter {

		private final String TAG = DeviceListViewAdapter.class.getSimpleName();
		private ListView mView;
		private MainActivity mHufHost;
		private ArrayList<UPnPDeviceInfo> mGroupData = new ArrayList<UPnPDeviceInfo>();
		
		private ItemClickListener mItemClickListener = null;
		private ItemLongClickListener mItemLongClickListener = null;

		/**
		 * Stored as the row view's tag; index and usn are rewritten on each getView, so a recycled
		 * row reports the device it shows now.
		 */
		class ViewHolder {
			public int index = -1;
			public String usn = "";
			public View itemView = null;
			public TextView deviceName = null;
		}

		class ItemClickListener implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				onHandleClickOnListView(v);
			}
		}

		class ItemLongClickListener implements View.OnLongClickListener {
			@Override
			public boolean onLongClick(View v) {
				// A long press does the same as a tap, and returning true consumes it so no tap
				// follows.
				onHandleClickOnListView(v);
				return true;
			}
		}

		private void onHandleClickOnListView(View v) {
			// The USN comes from the row's tag rather than from a position lookup, so the device
			// is found even if the list changed after the row was drawn.
			ViewHolder vh = (ViewHolder) v.getTag();
			int index = vh.index;
			String usn = vh.usn;
			mScanningDeviceView.connectRemoteServer(usn);
			Log.d(TAG, "click position:" + index);
			Log.d(TAG, " usn:" + usn);

		}

		public int getCount() {
			return mGroupData.size();
		}

		public Object getItem(int position) {
			return mGroupData.get(position);
		}

		public long getItemId(int position) {
			// The id is only the position, so it does not stay tied to one device when the list is
			// rebuilt.
			return position;
		}

		/**
		 * Copies the map's values in HashMap iteration order, which is not defined, so a device
		 * may move to another row between updates. Keys must be Strings and values UPnPDeviceInfo,
		 * or the casts throw ClassCastException.
		 */
		synchronized void updateData(HashMap deviceHashMap) {
			mGroupData.clear();
			Set keys = deviceHashMap.keySet();
			Iterator i = keys.iterator();
			while(i.hasNext()){
				String key = (String)i.next();
				UPnPDeviceInfo deviceInfo = (UPnPDeviceInfo)deviceHashMap.get(key);
				mGroupData.add(deviceInfo);
			}
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			
			UPnPDeviceInfo data = null;
			// Guards against a position past the end, for example when the list shrank to 2
			// entries while row 3 was still being drawn; data then stays null.
			if(mGroupData.size() > position) {
				data = mGroupData.get(position);
			}
			ViewHolder vh = null;

			// Inflates and builds the holder only when no recycled view is given; a recycled view
			// already carries its holder as its tag.
			if (convertView == null) {

				LayoutInflater inflater = (LayoutInflater) mHufHost
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.device_listview_item,
						parent, false);
				convertView.setDrawingCacheEnabled(false);

				vh = new ViewHolder();
				vh.deviceName = (TextView) convertView
						.findViewById(R.id.deviceName);
				vh.itemView = convertView;
				convertView.setTag(vh);
			}

			vh = (ViewHolder) convertView.getTag();

			// With no data the row keeps its old text, listeners and usn.
			if(data != null) {
				convertView.setOnClickListener(mItemClickListener);
				convertView.setOnLongClickListener(mItemLongClickListener);
				
				vh.deviceName.setText(data.mDeviceName);
			
				
				vh.index = position;
				vh.usn = data.mUsn;
			}
			
			return convertView;
		}

		public DeviceListViewAdapter(MainActivity hufHost, ListView view) {
			mView = view;
			mHufHost = hufHost;
			mItemClickListener = new ItemClickListener();
			mItemLongClickListener = new ItemLongClickListener();
			mView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
				}

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {

				}
			});
		}
	}
}
