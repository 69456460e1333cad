/*
 * Fragment that turns button taps and touch drags into playback commands, sent through the host
 * activity's current remote-control service. setHost must run before onCreate and
 * onActivityCreated, because both skip all setup while the host is null. The player's app version
 * then picks one of two panels: version 16 or later gets a few buttons and a gesture area, while
 * older versions get a button pad that a layout listener spreads out once. Drag updates from
 * GestureListener go to onGesture, which locks each drag to seek or volume after three matching
 * moves. From then on it feeds onSeekGesture or onVolumeGesture with travel accumulated in dp.
 */
package com.torletro.remotecontrol;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;

import com.torletro.customwidget.AutoResizeTextView;
import com.torletro.customwidget.AutoSizeRelativeLayout;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaybackControlView extends Fragment {

    private final static String TAG = PlaybackControlView.class.getSimpleName();
    private MainActivity mHostActivity;
    private ControlPanelView mParentView;

    /**
     * Set once the old-style layout listener has moved the buttons or balanced the two labels;
     * onAttach clears both so that a re-attached fragment adjusts again.
     */
    private Boolean mHasAdjustUI = false;
    private Boolean mHasAdjustUIText = false;

    /**
     * True from one ACTION_UP until the next ACTION_DOWN.
     */
    boolean mIsGestureSeekFinish;
    /**
     * Once set, the current drag stays locked to seek or to volume until ACTION_UP. Both never
     * lock in the same drag, because each lock needs the other flag to be false.
     */
    private boolean mIsGestureSeek;
    private boolean mIsGestureVolume;

    /**
     * Time of the previous seek update, or of ACTION_DOWN, which onSeekGesture uses to measure
     * drag speed.
     */
    long mOldTimeStamp = 0;
    long mCurTimeStamp = 0;
    private MainUtilCore mMainUtilCore;
    /**
     * Gesture values in dp: Acc* is the running sum of updates since ACTION_DOWN, Last* is that
     * sum before the latest update, and the plain New* fields hold the latest update itself.
     */
    private float mTouchMoveNewX = 0.0f;
    private float mTouchMoveNewY = 0.0f;
    private float mTouchLastMoveNewX = 0.0f;
    private float mTouchLastMoveNewY = 0.0f;
    private float mTouchAccMoveNewX = 0.0f;
    private float mTouchAccMoveNewY = 0.0f;

    /**
     * Slopes are |dy|/|dx|: at most 0.5 counts toward seek, at least 2 counts toward volume, and
     * anything in between counts toward neither.
     */
    private final float ADJUST_VOLUME_SLOPE = 2.0f;
    private final float SEEK_SLOPE = 0.5f;

    /**
     * Count qualifying moves for each kind; a kind locks in on the move after its count reaches
     * mMeetConditionTimes.
     */
    int mMeetSeekTimes = 0;
    int mMeetVolumeTimes = 0;
    private final int mMeetConditionTimes = 3;

    private int mSeekSpeed = 0;
    /**
     * Set in initUI to half the screen width from MainUtilCore and compared with the drag speed in
     * onSeekGesture.
     */
    private int mMoveHighSpeed = 0;

    //for continuous swipe
    private long mLastFastSeekTimeStamp = 0;
    /**
     * 2 after a fast forward seek, 1 after a fast backward seek, 0 after a normal-speed seek;
     * together with the timestamp it decides the flick seek on ACTION_UP.
     */
    private int mLastFastSeekDirection = 0;
    private final long SWIPE_THRESHOLD_TIME = 15;
    //seek speed
    private final int SEEK_TIME_NORMAL_SPEED = 1;
    private final int SEEK_TIME_HIGH_SPEED = 2;
    //filter
    private final int VER_HORI_SLOPE_LIMIT = 5;
    /**
     * Null until onCreate or onActivityCreated reads the player version; true when mAppVersion is
     * 16 or more.
     */
    private Boolean mPDVD16orLater;
    /**
     * Accumulated dp needed per seek step (2) and per volume step (10); mToSeekOffsetAmp scales
     * the amount each seek step sends.
     */
    private float mToSeekOffset = 2;
    private float mToVolumeOffset = 10;
    private float mToSeekOffsetAmp = 1;
    private float mToVolumeOffsetAmp = 2;
    private float mWidthPixel = 0;
    private float mHeightPixel = 0;

    public PlaybackControlView() {

    }

    /**
     * Must run before the fragment is created; caches MainUtilCore and the screen size from the
     * host.
     */
    public void setHost(MainActivity activity, ControlPanelView parentView) {
        mHostActivity = activity;
        mParentView = parentView;
        mMainUtilCore = mHostActivity.getMainUtilCore();
        mWidthPixel = mHostActivity.getMainUtilCore().getWidth();
        mHeightPixel = mHostActivity.getMainUtilCore().getHeight();
    }

    /**
     * Looked up again for every command, so each command goes to whichever service is current at
     * that moment.
     */
    public ServiceRemoteControl getServiceRemoteCtrl() {
        return mHostActivity.getUPnPServiceHelper().getCurrentServiceRemoteControl();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mHasAdjustUIText = false;
        mHasAdjustUI = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a host from setHost, no layout listener is registered.
        if (null != mHostActivity) {
            PlayerInfo playerInfo = mHostActivity.getUPnPServiceHelper().getCurrentServicePlayerInfo();
            mPDVD16orLater = !(playerInfo.mAppVersion < 16);

            // Only the old-style panel spreads its buttons after layout. The listener runs on every
            // global layout until both adjustments have succeeded once, then lets itself go.
            if (!mPDVD16orLater) {
                AutoSizeRelativeLayout relativeLayout = (AutoSizeRelativeLayout) mHostActivity.findViewById(R.id.bottomBar);
                ViewTreeObserver vto = relativeLayout.getViewTreeObserver();

                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // BalanceTextSize is retried on each layout pass until it reports success.
                        if (!mHasAdjustUIText) {
                            if (Utility.BalanceTextSize(getView(), new int[]{R.id.toggleAudioText, R.id.toggleSubtitleText})) {
                                mHasAdjustUIText = true;
                            }
                        }
                        if (!mHasAdjustUI) {
                            View view;
                            // getView() is null until onCreateView has returned, so early layout
                            // passes return here and wait for a later one.
                            try {
                                view = getView().findViewById(R.id.oldStyleControlBG);
                                if (null == view)
                                    return;
                            } catch (NullPointerException e) {
                                return;
                            }

                            float height = view.getHeight();
                            float width = view.getWidth();
                            // Example: a 300x240 background gives minSide 240. The four corner
                            // buttons then move 240/4.5 ≈ 53.3 px outward on both axes, and the
                            // stop button rises 240/3.5 ≈ 68.6 px.
                            float minSide = (height > width) ? width : height;
                            float moveDistanceVertical = minSide / 3.5f;//Offset UI
                            float moveDistance = minSide / 4.5f;//Offset UI

                            view = getView().findViewById(R.id.prevMediaBtn);
                            // Targets are computed from getLeft/getTop, which translation does not
                            // change, so the offset is applied against the laid-out position.
                            view.setX(view.getLeft() - moveDistance);
                            view.setY(view.getTop() - moveDistance);

                            view = getView().findViewById(R.id.nextMediaBtn);
                            view.setX(view.getLeft() + moveDistance);
                            view.setY(view.getTop() - moveDistance);

                            view = getView().findViewById(R.id.rewindBtn);
                            view.setX(view.getLeft() - moveDistance);
                            view.setY(view.getTop() + moveDistance);

                            view = getView().findViewById(R.id.fastforawdBtn);
                            view.setX(view.getLeft() + moveDistance);
                            view.setY(view.getTop() + moveDistance);

                            view = getView().findViewById(R.id.stopBtn);
                            view.setY(view.getTop() - moveDistanceVertical);

                            mHasAdjustUI = true;
                        }
                        // The listener is removed only after both steps succeed, so a text balance
                        // that keeps failing leaves it running after the buttons have moved.
                        if (mHasAdjustUIText && mHasAdjustUI) {
                            mHostActivity.findViewById(R.id.bottomBar).getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                });
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.playback_control_view, container, false);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (null != mHostActivity) {
            PlayerInfo playerInfo = mHostActivity.getUPnPServiceHelper().getCurrentServicePlayerInfo();
            // initUI branches on this flag, so it is set before the call.
            mPDVD16orLater = !(playerInfo.mAppVersion < 16);
            initUI();
        }
    }

    private void initUI() {
        if (mPDVD16orLater) {
            getView().findViewById(R.id.newStyleControlPanel).setVisibility(View.VISIBLE);
            GestureView gestureView = (GestureView) getView().findViewById(R.id.playbackGestureView);
            gestureView.setThreshold(0);
            gestureView.setGestureListener(new GestureListener());
            // onSeekGesture compares a speed in dp per second against this value.
            mMoveHighSpeed = (int) (mMainUtilCore.getWidth() * 0.5);

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.backBtn:
                            getServiceRemoteCtrl().back();
                            break;
                        case R.id.audioSubBtn:
                            // The reply arrives in RemoteCmdListener, which opens the
                            // audio/subtitle dialog.
                            getServiceRemoteCtrl().AudioSubInfo(new RemoteCmdListener());
                            break;
                        case R.id.back8Btn:
                            getServiceRemoteCtrl().skipBackward(8000);
                            break;
                        case R.id.forward30Btn:
                            getServiceRemoteCtrl().skipForward(30000);
                            break;
                        default:
                            break;
                    }
                }
            };

            int[] btnIdList = {R.id.backBtn, R.id.audioSubBtn, R.id.back8Btn, R.id.forward30Btn};
            for (int i = 0; i < btnIdList.length; i++) {
                ImageButton btn = (ImageButton) getView().findViewById(btnIdList[i]);
                btn.setOnClickListener(onClickListener);
            }

            int[] textIdList = {R.id.toggleAudioText, R.id.toggleSubtitleText};
            for (int i = 0; i < textIdList.length; i++) {
                AutoResizeTextView textView = (AutoResizeTextView) getView().findViewById(textIdList[i]);
                textView.setTextSize(80.0f);
                textView.setMaxLines(1);
            }
        } else {
            // Old-style pad: each of the eleven buttons below maps to one service command.
            getView().findViewById(R.id.oldStyleControlPanel).setVisibility(View.VISIBLE);
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.volumeBtn:
                            getServiceRemoteCtrl().mute();
                            break;
                        case R.id.playPauseBtn:
                            getServiceRemoteCtrl().playPause();
                            break;
                        case R.id.prevMediaBtn:
                            getServiceRemoteCtrl().previous();
                            break;
                        case R.id.nextMediaBtn:
                            getServiceRemoteCtrl().next();
                            break;
                        case R.id.stopBtn:
                            getServiceRemoteCtrl().stop();
                            break;
                        case R.id.rewindBtn:
                            getServiceRemoteCtrl().backward();
                            break;
                        case R.id.fastforawdBtn:
                            getServiceRemoteCtrl().fastForward();
                            break;
                        case R.id.volumeDownBtn:
                            getServiceRemoteCtrl().volumeDown();
                            break;
                        case R.id.volumeUpBtn:
                            getServiceRemoteCtrl().volumeUp();
                            break;
                        case R.id.toggleAudioBtn:
                            getServiceRemoteCtrl().language();
                            break;
                        case R.id.toggleSubtitleBtn:
                            getServiceRemoteCtrl().subtitle();
                            break;
                        default:
                            break;
                    }
                }
            };
            int[] btnIdList = {R.id.volumeUpBtn, R.id.volumeDownBtn, R.id.volumeBtn, R.id.toggleAudioBtn,
                    R.id.toggleSubtitleBtn, R.id.playPauseBtn, R.id.stopBtn, R.id.prevMediaBtn, R.id.nextMediaBtn,
                    R.id.rewindBtn, R.id.fastforawdBtn};
            for (int i = 0; i < btnIdList.length; i++) {
                ImageButton btn = (ImageButton) getView().findViewById(btnIdList[i]);
                btn.setOnClickListener(onClickListener);
            }
        }
    }

    /**
     * Turns the audio/subtitle reply into an AudioSubInfo; a reply that is not valid JSON is
     * logged and no dialog opens.
     */
    class RemoteCmdListener extends RemoteCmdResponseHandler {
        @Override
        public void onRemoteCmdResponse(String cmd, String action, String response) {
            JSONObject jsonObj = null;
            try {
                jsonObj = new JSONObject(response);
            } catch (JSONException ex) {
                Log.e(TAG, ex.getMessage());
                return;
            }

            String audIdx = Utility.getJsonString(jsonObj, "audioIdx");
            ArrayList<String> audioList;
            // Without audioIdx the audio list is not read; the index becomes 0 and the list is
            // empty.
            if (audIdx != null) {
                audioList = Utility.getStringListFromJsonArray(Utility.getJsonArray(jsonObj, "audioList"));
            } else {
                audIdx = "0";
                audioList = new ArrayList<String>();
            }
            String subIdx = Utility.getJsonString(jsonObj, "subtitleIdx");
            ArrayList<String> subtitleList;
            if (subIdx != null) {
                subtitleList = Utility.getStringListFromJsonArray(Utility.getJsonArray(jsonObj, "subtitleList"));
            } else {
                // A missing subtitle index becomes -1, unlike the audio default of 0.
                subIdx = "-1";
                subtitleList = new ArrayList<String>();
            }

            AudioSubInfo audioSubInfo = new AudioSubInfo();
            // Both indexes arrive as strings and are parsed here, so they must hold decimal
            // integers.
            audioSubInfo.mAudioIdx = Integer.valueOf(audIdx);
            audioSubInfo.mSubtitleIdx = Integer.valueOf(subIdx);
            audioSubInfo.mAudioList = audioList;
            audioSubInfo.mSubtitleList = subtitleList;
            PlaybackControlView.this.onSubAudio(audioSubInfo);
        }
    }

    /**
     * Anchors the dialog at audioSubPlace and stretches it by the height of the parent panel's
     * audioSubBottomPlace. Example: a 200x300 place at (40,100) with a 120-tall bottom place gives
     * a 200x420 dialog at (40,100).
     */
    public void onSubAudio(AudioSubInfo audioSubInfo) {
        AudioSubtitleDialog audioSubDlg = new AudioSubtitleDialog();
        audioSubDlg.setHost(mHostActivity);
        audioSubDlg.setSubAudioInfo(audioSubInfo);

        View targetView = getView().findViewById(R.id.audioSubPlace);
        View targetBottomView = mParentView.getView().findViewById(R.id.audioSubBottomPlace);

        audioSubDlg.setPosition((int) targetView.getX(), (int) targetView.getY(),
                targetView.getWidth(), targetView.getHeight() + targetBottomView.getHeight());

        audioSubDlg.show(getFragmentManager(), "Audio Sub Dlg");
    }

    /**
     * Pixels are converted to dp first, so every threshold below is in dp. GestureListener passes
     * 0,0 for down and up, so the running sums restart at zero on each touch.
     */
    public void onGesture(int motionEventType, float touchX, float touchY) {
        float dpX = mMainUtilCore.convertPixelToDp(touchX);
        float dpY = mMainUtilCore.convertPixelToDp(touchY);
        switch (motionEventType) {
            case MotionEvent.ACTION_DOWN:

                mOldTimeStamp = System.currentTimeMillis();
                mIsGestureSeek = false;
                mIsGestureVolume = false;

                mMeetSeekTimes = 0;
                mMeetVolumeTimes = 0;

                mIsGestureSeekFinish = false;

                mTouchAccMoveNewX = dpX;
                mTouchAccMoveNewY = dpY;
                break;
            case MotionEvent.ACTION_MOVE:
                mTouchLastMoveNewX = mTouchAccMoveNewX;
                mTouchLastMoveNewY = mTouchAccMoveNewY;
                mTouchAccMoveNewX += dpX;
                mTouchAccMoveNewY += dpY;
                mTouchMoveNewX = dpX;
                mTouchMoveNewY = dpY;
                // These deltas compare this update with the running sum before it, not with the
                // previous update.
                float deltaX = Math.abs(mTouchMoveNewX - mTouchLastMoveNewX);
                float deltaY = Math.abs(mTouchMoveNewY - mTouchLastMoveNewY);
                float slope = -1;
                if (deltaX > 0.0f) {
                    slope = deltaY / deltaX;
                }
                //Filter gesture
                if (((slope <= SEEK_SLOPE && slope > 0) || (deltaY == 0.0f && deltaX > VER_HORI_SLOPE_LIMIT)) && mMeetSeekTimes < mMeetConditionTimes && mIsGestureSeek != true) {
                    mMeetSeekTimes++;
                } else if ((mMeetSeekTimes == mMeetConditionTimes && mIsGestureVolume != true) || mIsGestureSeek == true) {
                    if (mIsGestureSeek != true)
                        getServiceRemoteCtrl().seekBegin();
                    mIsGestureSeek = true;
                    mMeetSeekTimes = 0;
                    mMeetVolumeTimes = 0;
                    onSeekGesture(dpX);
                } else if (((slope >= ADJUST_VOLUME_SLOPE) || (deltaX == 0.0f && deltaY > VER_HORI_SLOPE_LIMIT)) && mMeetVolumeTimes < mMeetConditionTimes && mIsGestureVolume != true) {
                    mMeetVolumeTimes++;
                } else if ((mMeetVolumeTimes == mMeetConditionTimes && mIsGestureSeek != true) || mIsGestureVolume == true) {
                    mIsGestureVolume = true;
                    mMeetSeekTimes = 0;
                    mMeetVolumeTimes = 0;
                    onVolumeGesture();
                }
                break;
            case MotionEvent.ACTION_UP:
                mIsGestureSeekFinish = true;
                if (mIsGestureSeek) {
                    Log.e(TAG, "Seek End");
                    // seekEnd is sent only when this drag sent seekBegin.
                    getServiceRemoteCtrl().seekEnd();
                }
                mTouchAccMoveNewX = 0;
                mTouchAccMoveNewY = 0;
                mIsGestureSeek = false;
                mIsGestureVolume = false;
                mSeekSpeed = 0;

                // A flick adds a seek of 70 in the last fast direction, but only when that fast
                // seek came within SWIPE_THRESHOLD_TIME (15 ms) of lift-off.
                if (System.currentTimeMillis() - mLastFastSeekTimeStamp < SWIPE_THRESHOLD_TIME) {
                    if (mLastFastSeekDirection > 0) {
                        if (mLastFastSeekDirection == 2) {
                            Log.e(TAG, "Swipe ----------->");
                            getServiceRemoteCtrl().seekForward(70);
                        } else {
                            getServiceRemoteCtrl().seekBackward(70);
                            Log.e(TAG, "Swipe <--------------");
                        }
                    }
                }
                break;
        }
    }

    /**
     * Sends at most one volume command per update, however far the finger moved, and removes whole
     * 10 dp steps from the running sum, keeping the remainder. Example: a sum of 27 dp gives value
     * 2, one volumeDown and 7 dp left over. A negative sum sends volumeUp instead.
     */
    private void onVolumeGesture() {

        int value = (int) (Math.abs(mTouchAccMoveNewY) / mToVolumeOffset);
        if (value >= 1) {
            if (mTouchAccMoveNewY > 0) {
                getServiceRemoteCtrl().volumeDown();
                mTouchAccMoveNewY -= (value * mToVolumeOffset);
            } else {
                getServiceRemoteCtrl().volumeUp();
                mTouchAccMoveNewY += (value * mToVolumeOffset);
            }
        }
    }

    /**
     * Speed is this update's x in dp divided by the seconds since the previous seek update or
     * ACTION_DOWN. Above mMoveHighSpeed the step amount doubles, and the time and direction are
     * stored for the flick. Two updates in the same millisecond give a duration of 0, so any
     * nonzero x yields infinity and counts as fast.
     */
    private void onSeekGesture(float touchX) {
        mCurTimeStamp = System.currentTimeMillis();

        float timeDuration = (mCurTimeStamp - mOldTimeStamp) / 1000.0f;

        double moveXSpeed = Math.abs(touchX) / timeDuration;

        mOldTimeStamp = mCurTimeStamp;
        if (moveXSpeed > mMoveHighSpeed)
            mSeekSpeed = SEEK_TIME_HIGH_SPEED;
        else
            mSeekSpeed = SEEK_TIME_NORMAL_SPEED;

        // Example: a running x sum of 7 dp gives value 3. A normal step sends seekForward(3) and a
        // fast step sends seekForward(6); either way 6 dp is removed and 1 dp is left. Unlike
        // volume, the amount sent grows with value.
        int value = (int) (Math.abs(mTouchAccMoveNewX) / mToSeekOffset);

        if (value >= 1) {
            //Seek +
            if (mTouchAccMoveNewX > 0) {
                if (mSeekSpeed == SEEK_TIME_HIGH_SPEED) {
                    getServiceRemoteCtrl().seekForward((int) (value * mToSeekOffsetAmp * 2));//Right
                    mLastFastSeekTimeStamp = System.currentTimeMillis();
                    mLastFastSeekDirection = 2;
                } else {
                    getServiceRemoteCtrl().seekForward((int) (value * mToSeekOffsetAmp));//Right
                    // A normal-speed step clears the direction, so a slow last move cancels the
                    // flick.
                    mLastFastSeekDirection = 0;
                }
                mTouchAccMoveNewX -= (value * mToSeekOffset);
            } else {
                if (mSeekSpeed == SEEK_TIME_HIGH_SPEED) {
                    getServiceRemoteCtrl().seekBackward((int) (value * mToSeekOffsetAmp * 2));//Left
                    mLastFastSeekTimeStamp = System.currentTimeMillis();
                    mLastFastSeekDirection = 1;
                } else {
                    getServiceRemoteCtrl().seekBackward((int) (value * mToSeekOffsetAmp));//Left
                    mLastFastSeekDirection = 0;
                }
                mTouchAccMoveNewX += (value * mToSeekOffset);
            }
        }
    }

    public void onPlayPause() {
        getServiceRemoteCtrl().playPause();//Click
    }

    /**
     * Adapts GestureView callbacks: a tap toggles play/pause, a long press does nothing, and down,
     * up and update events feed onGesture.
     */
    class GestureListener extends GestureViewListener {
        public void onClick() {
            onPlayPause();
        }

        public void onLongClick() {
        }

        public void onActionDown() {
            onGesture(MotionEvent.ACTION_DOWN, 0, 0);
        }

        public void onActionUp() {
            onGesture(MotionEvent.ACTION_UP, 0, 0);
        }

        public void onGestureUpdate(float x, float y) {
            onGesture(MotionEvent.ACTION_MOVE, x, y);
        }
    }
}
