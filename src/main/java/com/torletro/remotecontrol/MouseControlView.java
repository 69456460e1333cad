/*
 * Turns touch gestures on two GestureView areas into remote mouse commands. setHost must be called
 * before onActivityCreated. initUI then attaches one listener to the main pad, which moves the
 * pointer, clicks, zooms and rotates, and another to the scroll strip, which sends wheel steps.
 * Each command looks up the current ServiceRemoteControl through the host at the moment it is
 * sent.
 */
package com.torletro.remotecontrol;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MouseControlView extends Fragment {
    @SuppressWarnings("unused")
    private final static String TAG = MouseControlView.class.getSimpleName();
    private MainActivity mHostActivity;

    /**
     * Wheel step size sent on each scroll update; only its sign changes with direction.
     */
    private int mScrollOffset = 120;

    public MouseControlView() {
    }

    public void setHost(MainActivity hostActivity) {
        mHostActivity = hostActivity;
    }
    
    public ServiceRemoteControl getServiceRemoteCtrl() {
        return mHostActivity.getUPnPServiceHelper().getCurrentServiceRemoteControl();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mouse_control_view, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mHostActivity != null) {
            initUI();
        }
    }

    private void initUI() {
        GestureView gestureView;
        gestureView = (GestureView) getView().findViewById(R.id.gestureView);
        gestureView.setGestureListener(new GestureListener());

        GestureView scrollGestureView;
        scrollGestureView = (GestureView) getView().findViewById(R.id.scrollGestureView);
        scrollGestureView.setGestureListener(new ScrollGestureListener());
    }

    class ScrollGestureListener extends GestureViewListener {

        @Override
        public void onGestureUpdate(float x, float y) {
            // Worked example: an update with y = 5 sends -120, while y = -3 or y = 0 sends +120;
            // the size of y never scales the step.
            int offset = (y > 0) ? (-1 * mScrollOffset) : mScrollOffset;
            getServiceRemoteCtrl().sendMouseWheel(offset);
        }
    }

    class GestureListener extends GestureViewListener {

        @Override
        public void onGestureUpdate(float x, float y) {
            // Coordinates are truncated toward zero by the int cast, so a movement of 0.7 sends 0.
            getServiceRemoteCtrl().sendMouseMove((int) x, (int) y);
        }

        @Override
        public void onClick() {
            getServiceRemoteCtrl().sendMouseLClick();
        }

        @Override
        public void onLongClick() {
            getServiceRemoteCtrl().sendMouseRClick();
        }

        @Override
        public void onZoom(int type) {
            // Type 0 zooms out and any other value zooms in; onRotate uses the same 0-versus-other
            // split for left and right.
            if (type == 0) {
                getServiceRemoteCtrl().zoomOut();
            } else {
                getServiceRemoteCtrl().zoomIn();
            }
        }

        @Override
        public void onRotate(int type) {
            if (type == 0) {
                getServiceRemoteCtrl().rotateLeft();
            } else {
                getServiceRemoteCtrl().rotateRight();
            }
        }
    }
}
