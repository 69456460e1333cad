package com.torletro.customwidget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.torletro.remotecontrol.R;

public class AutoSizeRelativeLayout extends RelativeLayout {
	private static final String TAG = "AutoSizeRelativeLayout";
	/**
	 * Shared by every instance of this class. Each constructor overwrites them with the current
	 * display metrics, and LayoutParams reads them when it is built.
	 */
	private static int DisplayDPI = 0;
	private static int DisplayWidthPixels = 0;
	private static int DisplayHeightPixels = 0;
	
	// density the layout was designed for
	private boolean useDeviceDP = false;
	private int sourceWDP = 0; // unit: DP.
	private int sourceHDP = 0; // unit: DP.
	
	public AutoSizeRelativeLayout(Context context) {
		super(context);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		DisplayDPI = dm.densityDpi;
		DisplayWidthPixels = dm.widthPixels;
		DisplayHeightPixels = dm.heightPixels;
		useDeviceDP = false;
		sourceWDP = 0;
		sourceHDP = 0;
		
	}

	public AutoSizeRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		DisplayDPI = dm.densityDpi;
		DisplayWidthPixels = dm.widthPixels;
		DisplayHeightPixels = dm.heightPixels;
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutoResizeLayout);
		sourceWDP = a.getInteger(R.styleable.AutoResizeLayout_sourceWDP, 0);	// sourceWDP=0 means no width scale needed		
		sourceHDP = a.getInteger(R.styleable.AutoResizeLayout_sourceHDP, 0);	// sourceHDP=0 means no height scale needed
		useDeviceDP = a.getBoolean(R.styleable.AutoResizeLayout_useDeviceDP, false);  // false: scale to the closest supported DP instead of the device DP.
		a.recycle();
	}
		
	public AutoSizeRelativeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		DisplayDPI = dm.densityDpi;
		DisplayWidthPixels = dm.widthPixels;
		DisplayHeightPixels = dm.heightPixels;
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutoResizeLayout);
		sourceWDP = a.getInteger(R.styleable.AutoResizeLayout_sourceWDP, 0);	// sourceWDP=0 means no width scale needed		
		sourceHDP = a.getInteger(R.styleable.AutoResizeLayout_sourceHDP, 0);	// sourceHDP=0 means no height scale needed
		useDeviceDP = a.getBoolean(R.styleable.AutoResizeLayout_useDeviceDP, false);  // false: scale to the closest supported DP instead of the device DP.
		a.recycle();
	}
	
	// Override to allow type-checking of LayoutParams. 
    @Override 
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) { 
        // When params are of any other type, ViewGroup replaces them through
        // generateLayoutParams(ViewGroup.LayoutParams).
        return p instanceof AutoSizeRelativeLayout.LayoutParams; 
    } 
 
    @Override 
    protected  LayoutParams generateDefaultLayoutParams() { 
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); 
    } 
 
    @Override 
    public AutoSizeRelativeLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
    	// Children take this layout's design size, so they are scaled against the parent's
    	// sourceWDP/sourceHDP. Only useDeviceDP can be overridden per child.
    	return new AutoSizeRelativeLayout.LayoutParams(getContext(), attrs, sourceWDP, sourceHDP, useDeviceDP);
    }  
    
    @Override
    protected  LayoutParams generateLayoutParams(
    ViewGroup.LayoutParams p) {
    	// The sizes, margins and relative rules of p are carried over, unscaled.
    	if (p instanceof RelativeLayout.LayoutParams) {
    		return new LayoutParams((RelativeLayout.LayoutParams) p);
    	}
    	return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }
    
    public static class LayoutParams extends RelativeLayout.LayoutParams {
    	private int mSourceWDP = 0;
		private int mSourceHDP = 0;
		private int[] ignoredSizes = {ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT};
		private int[] SupportDPList = {320, 360, 480, 600, 800}; // supported Density Pixels for scaling different devices.
		
        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
 
        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }
 
        public LayoutParams(RelativeLayout.LayoutParams source) {
            // the fields that the platform's own copy constructor (API 19) would copy
            super((ViewGroup.MarginLayoutParams) source);
            int[] rules = source.getRules();
            for (int verb = 0; verb < rules.length; verb++) {
                addRule(verb, rules[verb]);
            }
        }
 
        public LayoutParams(int width, int height) {
            super(width, height);
        }
        
        public LayoutParams(Context context, AttributeSet attrs, int sourceWDP, int sourceHDP, boolean useDeviceDP) {
            super(context, attrs);        
            // assign sourceWDP according to xml statement.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutoResizeLayout);
            // default: useDeviceDP from layout size setting, or xml file.
            // set useDeviceDP=true for designing real size of view with l,t,r,b.
            boolean useDeviceDPFromXml = a.getBoolean(R.styleable.AutoResizeLayout_useDeviceDP, useDeviceDP);  // false: scale to the closest supported DP instead of the device DP.
            // The child's own attribute overrides the parent's useDeviceDP for this child only.
            if( useDeviceDP != useDeviceDPFromXml) { //changed from layout.xml
                useDeviceDP = useDeviceDPFromXml;
            }
            a.recycle();

            mSourceWDP = sourceWDP;
            mSourceHDP = sourceHDP; 
            float ratio = 1.0f; 
            float ratioW = 1.0f;
            float ratioH = 1.0f;
            if( mSourceWDP != 0){ // scaling
                // get target device dp:
                int deviceDP = (int)( (float) DisplayWidthPixels/ ((float) DisplayDPI/DisplayMetrics.DENSITY_DEFAULT) );
                int targetDP = useDeviceDP ? deviceDP : getTargetDP(deviceDP);
                ratioW = (float)targetDP/mSourceWDP;
                ratio = ratioW;
                if( mSourceHDP != 0) {  // make sure the layout stays within the window.
                    // use the smaller of the width and height ratios
                    deviceDP = (int)( (float) DisplayHeightPixels/ ((float) DisplayDPI/DisplayMetrics.DENSITY_DEFAULT) );
                    targetDP = useDeviceDP ? deviceDP : getTargetHDP(deviceDP); 
                    ratioH = (float)targetDP/mSourceHDP;
                    // The smaller ratio keeps both axes within the screen. For example, a 360x640
                    // design on a 480x800 target gives 1.33 and 1.25, so 1.25 is used.
                    ratio = ratioW > ratioH ? ratioH : ratioW;
                }
                // A ratio of 0 comes from a target of 0, and it leaves every size and margin as
                // inflated.
                if( ratio > 0.0f){
                    // set values for LayoutParams:
                    // check Special values for width and height
                    width = ignoreSize(width) ? width : checkZero(width, Math.round(width*ratio) );
                    height = ignoreSize(height) ? height : checkZero(height, Math.round(height*ratio) );
                    // set Margin values
                    leftMargin = checkZero(leftMargin, Math.round(leftMargin*ratio) );
                    topMargin = checkZero(topMargin, Math.round(topMargin*ratio) );
                    rightMargin = checkZero(rightMargin, Math.round(rightMargin*ratio) );
                    bottomMargin = checkZero(bottomMargin, Math.round(bottomMargin*ratio) );
                }
            } else {
            	// This is logged for every child inflated while the parent has no sourceWDP.
            	Log.d(TAG, "sourceWDP is 0!!!, wrong value");
            }
        }
        
        /**
         * The ignored values are the negative sentinels MATCH_PARENT/FILL_PARENT and WRAP_CONTENT.
         * Multiplying them would give other numbers the layout would misread.
         */
        private boolean ignoreSize (int size){
        	boolean ignore = false;
        	for(int i=0; i<ignoredSizes.length; i++){
        		if(size == ignoredSizes[i]) ignore = true;
        	}        	
        	return ignore;
        }
        
        /**
         * Returns the largest list entry not above deviceDP, or 320 when deviceDP is below every
         * entry. This relies on the list being ascending. For example, 400 gives 360 and 1000
         * gives 800.
         */
        private int getTargetDP(int deviceDP){
            int targetDP = SupportDPList[0];
            for( int i=0; i< SupportDPList.length; i++ ){
                targetDP = ( deviceDP >= SupportDPList[i] ) ? SupportDPList[i] : targetDP;
            }
            return targetDP;
        }
           
        // supported DPs scaled by the screen's height/width ratio
        private int getTargetHDP(int deviceHDP){
            int targetDP = SupportDPList[0];
            int sourceHDP = 0;
            for( int i=0; i< SupportDPList.length; i++ ){
            	// e.g. 1920/1080 scales each entry by 1.78, and 1080/1920 (landscape) by 0.56
            	sourceHDP = (int)( SupportDPList[i]*( (float) DisplayHeightPixels/ DisplayWidthPixels) );
                targetDP = ( deviceHDP >= sourceHDP ) ? sourceHDP : targetDP;
            }
            return targetDP;
        } 	 
        
        // keeps a non-zero value from being rounded down to zero
        private int checkZero(int source, int target){
        	int ret = target;
        	int defaultValue = source > 0 ? 1 : -1;
        	if( target == 0 ){
        		ret = source != 0 ? defaultValue : source;
        		
        	}
        	return ret;
        }
    }
}
