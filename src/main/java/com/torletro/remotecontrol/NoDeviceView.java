/*
 * Shows the no-device hint screen with a retry button and a learn-more link. setHost and
 * setScanningParentView must both be called before the fragment is attached: initUI runs only with
 * a host, and retry calls refresh on the parent ScanningDeviceView. The link sets a tutorial flag
 * on ViewConfigHelper and switches the host to the tutorial view.
 */
package com.torletro.remotecontrol;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.torletro.customwidget.AutoResizeTextView;

public class NoDeviceView extends Fragment implements FragmentControl {
    private MainActivity mHostActivity;
    private ScanningDeviceView mScanningDeviceView;

    public void setHost(MainActivity hostActivity) {
        mHostActivity = hostActivity;
    }
    
    public void setScanningParentView(ScanningDeviceView scanningDeviceView) {
        mScanningDeviceView = scanningDeviceView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.no_device_view, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mHostActivity != null) {
            initUI();
        }
    }

    /**
     * Each AutoResizeTextView gets a size and a line limit; only the description may wrap to two
     * lines.
     */
    private void initUI() {
        // Setup text resize level
        AutoResizeTextView noDeviceHintTitleText;
        noDeviceHintTitleText = (AutoResizeTextView) getView().findViewById(R.id.noDeviceHintTitleText);
        noDeviceHintTitleText.setTextSize(70.0F);
        noDeviceHintTitleText.setMaxLines(1);
        
        AutoResizeTextView noDeviceHintDescText;
        noDeviceHintDescText = (AutoResizeTextView) getView().findViewById(R.id.noDeviceHintDescText);
        noDeviceHintDescText.setTextSize(60.0F);
        noDeviceHintDescText.setMaxLines(2);
        
        AutoResizeTextView autoTextview;
        autoTextview = (AutoResizeTextView) getView().findViewById(R.id.retryBtnText);
        autoTextview.setTextSize(100.0F);
        autoTextview.setMaxLines(1);

        // One listener serves both controls and branches on the id of the clicked view.
        View.OnClickListener clickListener = new View.OnClickListener() {

            public void onClick(View view) {
                switch (view.getId()) {
                case R.id.retryBtn:
                    mScanningDeviceView.refresh();
                    break;

                case R.id.learnMoreLink:
                    // The flag is set before changeView, so the tutorial opens with it already
                    // true.
                    mHostActivity.getViewConfigHelper().tutorialPageHideWelcome = true;
                    mHostActivity.changeView(ViewIDConstant.VIEWID_TUTORIAL);
                    break;
                }
            }
        };

        AutoResizeTextView autoLinkTextView;
        autoLinkTextView = (AutoResizeTextView) getView().findViewById(R.id.learnMoreLink);
        autoLinkTextView.setTextSize(100.0F);
        autoLinkTextView.setMaxLines(1);
        autoLinkTextView.setOnClickListener(clickListener);

        Button btn = (Button) getView().findViewById(R.id.retryBtn);
        btn.setOnClickListener(clickListener);
    }

    /**
     * Returns false so the host handles back itself.
     */
    public boolean onBackPressed() {
        return false;
    }
}
