/*
 * Shows a floating dialog with two radio-style lists, audio tracks and subtitles, built from an
 * AudioSubInfo. Before the dialog's activity is created, the caller supplies the host through
 * setHost, the AudioSubInfo through setSubAudioInfo, and placement through setPosition.
 * onActivityCreated then sizes and places the window and inflates one row per option. Clicking a
 * row sends that option's index to the current remote-control service and moves the checkmark, so
 * only the chosen row stays checked. The two row lists are kept so that each click listener can
 * walk its own list and refresh every checkmark.
 */
package com.torletro.remotecontrol;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torletro.customwidget.AutoResizeTextView;

import java.util.ArrayList;

public class AudioSubtitleDialog extends DialogFragment 
{
    private MainActivity                        mHostActivity;
    /**
     * Window size and top-left offset, given by setPosition and applied in initUI; each stays 0 if
     * setPosition is never called.
     */
    private int                                 mH, mW, mX, mY;
    /**
     * Rows in display order; the click listeners walk these lists to refresh the checkmarks.
     */
    private ArrayList<View>                     mAudioRadioViewArray = new ArrayList<View>();
    private ArrayList<View>                     mSubRadioViewArray = new ArrayList<View>();
    private LayoutInflater                      mInflater;
    private AudioSubInfo                        mAudioSubInfo;
    //-----------------------------------------------------------

    class RadioTag {
    	RadioTag(int idx, ImageView imgView) {
    		mIndex = idx;
    		mImgView = imgView;
    	}
    	public int 		mIndex = 0;
    	public ImageView mImgView = null;
    }
    
    public void setHost(MainActivity activity)
    {
        mHostActivity = activity; 
        // The inflater comes from the host's base context, so createRadioButton depends on setHost
        // having run first.
        mInflater = (LayoutInflater)mHostActivity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }
    //-----------------------------------------------------------
    public ServiceRemoteControl getServiceRemoteCtrl()
    {
        // Resolved on every call, so each click goes to whichever service is current at click
        // time.
        return mHostActivity.getUPnPServiceHelper().getCurrentServiceRemoteControl();
    }
    //-----------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    }
    //-----------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        // Inflate the layout container
        View view = inflater.inflate(R.layout.audio_subtitle_dialog, container);
       
        //change the style of this Dialog, no need title bar
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);                
        // A transparent window background lets only the inflated layout's own background show.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        return view;
    }
    //-----------------------------------------------------------
    @Override
    public void onActivityCreated(Bundle savedInstanceState)  
    {
        super.onActivityCreated(savedInstanceState);

        // Without a host there is no inflater or strings, so neither list is built.
        if(mHostActivity != null) 
        {
            initUI();
            initDialogInfo();
        }
    }
    //-----------------------------------------------------------
    private void initUI()
    {
        //Set size            
        getDialog().getWindow().setLayout(mW, mH);
        setDialogPosition();
    }
    //-----------------------------------------------------------
    private void initDialogInfo()
    {
        initAudioTrackOptions();
        initSubtitleOptions();
    }
    //-----------------------------------------------------------
    private void setDialogPosition()
    {
        Window window = getDialog().getWindow();
        // With LEFT|TOP gravity, params.x and params.y act as offsets from the screen's top-left
        // corner rather than from its centre.
        window.setGravity(Gravity.LEFT | Gravity.TOP);
        
        WindowManager.LayoutParams params = window.getAttributes(); 
        
        params.x = mX;
        params.y = mY;

    }
    //-----------------------------------------------------------
    public void setSubAudioInfo(AudioSubInfo audioSubInfo)
    {
        mAudioSubInfo = audioSubInfo;
    }
    //-----------------------------------------------------------
    public void setPosition(int x, int y, int w, int h)
    {
        mX = x;
        mY = y;
        mW = w;
        mH = h;
    }
    //-----------------------------------------------------------
    private void initAudioTrackOptions() 
    {
        ArrayList<String>                       list = mAudioSubInfo.mAudioList;
        // With no tracks, a single default row is added and shown checked; it gets no tag or
        // listener, so clicking it sends nothing.
        if(list.size()<1) {
            //--- create default audio
            View radioButton = createRadioButton(mHostActivity.getString(R.string.audio_language_default));
            
            mAudioRadioViewArray.add(radioButton);
            
            ImageView                           imgView = (ImageView)radioButton.findViewById(R.id.checkedImg);
            imgView.setVisibility(View.VISIBLE);
            
            LinearLayout                        radioGroupAudioTrack = (LinearLayout)getView().findViewById(R.id.audioListView);
            radioGroupAudioTrack.addView(radioButton);
        }
        else 
        {

            View.OnClickListener clickListener = new View.OnClickListener() {
                public void onClick(View v) {
                    int                             idx = ((RadioTag)(v.getTag())).mIndex;

                    getServiceRemoteCtrl().SelectLanguage(idx);

                    for(int i= 0; i< mAudioRadioViewArray.size(); i++) {
                        View                        view = mAudioRadioViewArray.get(i);
                        RadioTag                    rtag = (RadioTag)view.getTag();
                        // Comparing list position to idx works because rows were added and tagged
                        // in the same order; for example, clicking idx 2 checks row 2 and clears
                        // all the others.
                        rtag.mImgView.setVisibility(i==idx?View.VISIBLE:View.INVISIBLE);
                    }
                } // onClick 
            };

            LinearLayout                        radioGroupAudioTrack = (LinearLayout)getView().findViewById(R.id.audioListView);

            for(int i = 0; i < list.size(); ++i) {
            
                View radioButton = createRadioButton((String)list.get(i));
                
                mAudioRadioViewArray.add(radioButton);
                
                ImageView                           imgView = (ImageView)radioButton.findViewById(R.id.checkedImg);
                // Only the row matching mAudioIdx starts checked; an index outside the list leaves
                // no row checked.
                imgView.setVisibility(i==mAudioSubInfo.mAudioIdx?View.VISIBLE:View.INVISIBLE);
                
                radioButton.setOnClickListener(clickListener);
                radioButton.setTag(new RadioTag(i, imgView));
                radioGroupAudioTrack.addView(radioButton);
            }
        }
    }
    //-----------------------------------------------------------
    private void initSubtitleOptions() 
    {
    	ArrayList<String> subList = mAudioSubInfo.mSubtitleList;
        
        View.OnClickListener clickListener = new View.OnClickListener() {
            public void onClick(View v) {
                int                             idx = ((RadioTag)(v.getTag())).mIndex;

                getServiceRemoteCtrl().SelectSubtitle(idx);

                for(int i= 0; i< mSubRadioViewArray.size(); i++) {
                    View                        view = mSubRadioViewArray.get(i);
                    RadioTag                    rtag = (RadioTag)view.getTag();
                    // Compares tags rather than positions, because position 0 holds the Off row
                    // tagged -1 and each subtitle sits one position after its own index.
                    rtag.mImgView.setVisibility(rtag.mIndex==idx?View.VISIBLE:View.INVISIBLE);
                }
            } // onClick 
        };

        LinearLayout radioGroupSubTrack = (LinearLayout)getView().findViewById(R.id.subListView);
        
        // The Off row always comes first; its tag -1 is what SelectSubtitle receives when it is
        // clicked, and it starts checked when mSubtitleIdx is -1.
        View radioButton = createRadioButton(mHostActivity.getString(R.string.off));
        ImageView imgView = (ImageView)radioButton.findViewById(R.id.checkedImg);
        imgView.setVisibility((mAudioSubInfo.mSubtitleIdx == -1)?View.VISIBLE:View.INVISIBLE);
        radioButton.setOnClickListener(clickListener);
        radioButton.setTag(new RadioTag(-1, imgView));
        mSubRadioViewArray.add(radioButton);
        radioGroupSubTrack.addView(radioButton);

        for(int i = 0; i < subList.size(); ++i) 
        {
            radioButton = createRadioButton((String)subList.get(i));
            imgView = (ImageView)radioButton.findViewById(R.id.checkedImg);
            // Subtitle i sits at position i+1 but is tagged i; for example, mSubtitleIdx 0 checks
            // the first row below Off.
            imgView.setVisibility(i==mAudioSubInfo.mSubtitleIdx?View.VISIBLE:View.INVISIBLE);
            radioButton.setOnClickListener(clickListener);
            radioButton.setTag(new RadioTag(i, imgView));
            mSubRadioViewArray.add(radioButton);
            radioGroupSubTrack.addView(radioButton);
        }
    }
    //-----------------------------------------------------------
    private View createRadioButton(String option)
    {
        // Inflated with no parent, so layout params on the item's root are not applied; the caller
        // adds the row to a list layout itself.
        View radioButton = mInflater.inflate(R.layout.audiosubs_radio_item, null);
        AutoResizeTextView textview = (AutoResizeTextView)radioButton.findViewById(R.id.showString);
        textview.setTextSize(70.0F);        
        textview.setText(option);
        return radioButton;
    }
    //-----------------------------------------------------------
}  // AudioSubtitleDialog class
