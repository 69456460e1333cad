package com.torletro.remotecontrol;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.customwidget.AutoResizeTextView;

/**
 * The Legal Notices page of the More menu: the outside libraries the app carries and their
 * licence. Back returns to About through MoreOptionView.
 */
public class LegalNoticesView extends Fragment implements FragmentControl {
	private MainActivity		mHostActivity = null;
	private MoreOptionView		mMoreOptionView = null;

	public LegalNoticesView() {

	}

	public void setHost(MainActivity host) {
		mHostActivity = host;
	}

	/** set MoreInfoView information. */
	public void setMoreInfoParentView(MoreOptionView more) {
		mMoreOptionView = more;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.legal_notices_view, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(mHostActivity != null) {
			AutoResizeTextView textview = (AutoResizeTextView)getView().findViewById(R.id.legalNoticesTitleText);
			textview.setTextSize(70.0F);
			textview.setMaxLines(1);
		}
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}
}
