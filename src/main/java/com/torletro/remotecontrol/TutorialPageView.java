/*
 * Runs a swipeable first-launch tutorial of three or four prebuilt pages, with page dots, a skip
 * link and a learn-more link. setHost must be called before onActivityCreated, or the fragment
 * returns early and builds no pages. initViewPager inflates every page up front into
 * tutorialViewArray, and ViewPagerAdapter hands those same views to the pager by position. Each
 * page selection goes through ViewPagerChangeListener to updateUIComponent, which redraws the dots
 * and shows or hides the learn-more link. Both ways out of the tutorial, the skip link and the
 * start button, call changeView2ScanningDeviceView, which also clears the first-launch
 * preferences.
 */
package com.torletro.remotecontrol;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.customwidget.AutoResizeTextView;

import java.util.ArrayList;
import java.util.List;

public class TutorialPageView extends Fragment implements FragmentControl{
	private MainActivity mHostActivity = null;
	private PreferencesManager mPreferenceMgr = null;
	/**
	 * Reset in onAttach so that text balancing runs again after a re-attach; it becomes true only
	 * once Utility.BalanceTextSize reports success.
	 */
	private Boolean mHasAdjustUI = false;
	/**
	 * Recomputed in initViewPager; updateUIComponent reads it to decide whether dot4 is hidden and
	 * the link indexes shift.
	 */
	private int mTotalPage = 4;
	
	private ViewPager mViewPager;
	/**
	 * Pager position i shows element i, so when the welcome page is hidden, index 0 holds the
	 * tutorial_1 layout.
	 */
	private ArrayList<View> tutorialViewArray = new ArrayList<View>();
	
	/**
	 * The preference manager fetched here is what changeView2ScanningDeviceView writes to.
	 */
	public void setHost(MainActivity host) {
		mHostActivity = host;
		mPreferenceMgr = mHostActivity.getPreferenceMgr();
	}
	
	@Override
	public void onAttach(Activity activity){	
		super.onAttach(activity);
        mHasAdjustUI = false;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.tutorial_page_view, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a host there is no view config or inflater, so the pager is left unset.
        if (mHostActivity == null)
        	return;
       
		initViewPager();
		// Runs after initViewPager because updateUIComponent depends on mTotalPage and mViewPager
		// set there.
		updateUIComponent(mViewPager.getCurrentItem());

        //Adjust text size
        View viewBottom = this.getView().findViewById(R.id.tutorialBottom);
        ViewTreeObserver vto = viewBottom.getViewTreeObserver(); 
        // The listener stays registered and fires on every layout pass, but it does no work once
        // balancing has succeeded.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {			
			public void onGlobalLayout() {
				if (!mHasAdjustUI){	
					if(Utility.BalanceTextSize(getView(), new int[] {R.id.textTutorialLink, R.id.textSkipLink}))
						mHasAdjustUI = true;		
				}			
			}
		});
	}
	
	private void initViewPager(){
	    mTotalPage = mHostActivity.getViewConfigHelper().tutorialPageHideWelcome ? 3 : 4;
	    tutorialViewArray.clear(); // a recreated view builds its pages anew

		// The pager is looked up through the host activity rather than this fragment's view.
		mViewPager = (ViewPager) mHostActivity.findViewById(R.id.tutorialViewPager);
		mViewPager.setAdapter(new ViewPagerAdapter(mTotalPage));		
		mViewPager.addOnPageChangeListener(new ViewPagerChangeListener());
		
		//Text Click Listener
		View.OnClickListener clickListener = new View.OnClickListener(){
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.textSkipLink:
                    	changeView2ScanningDeviceView();
                        break;
                    case R.id.textTutorialLink:
    					mHostActivity.getMainUtilCore().browseURL(mHostActivity.getString(R.string.learn_more_website));
                        break;                    
                    default:
                    	break;
                }
            }
		};
		int[] viewIDList = {
			R.id.textSkipLink,
			R.id.textTutorialLink
		};		
		TextView textView = null;
		for (int i = 0; i < viewIDList.length; i++){
			textView = (TextView) this.getView().findViewById(viewIDList[i]);
			// Both links start at 60 on a single line; the layout listener later passes these same
			// two ids to Utility.BalanceTextSize.
			textView.setTextSize(60);
            textView.setMaxLines(1);
			textView.setOnClickListener(clickListener);
		}	

		AutoResizeTextView autoText = null;
		LayoutInflater inflater = mHostActivity.getLayoutInflater();	
		
		float screenWidth = mHostActivity.getMainUtilCore().getScreenWidthPixels();

        //---------------------------------Page 1---------------------------------//
        if(!mHostActivity.getViewConfigHelper().tutorialPageHideWelcome){
		    View tutorialView_1 = inflater.inflate(R.layout.tutorial_0,null);

            // Logo offset in pixels, computed in float: a 1080 px width gives 1080 * 809 / 713 /
            // 13 ≈ 94.3. The title text and the logo are both moved down by this amount.
            float imgLogoH = screenWidth * 809 / 713 / 13.0f;


            autoText  = (AutoResizeTextView) tutorialView_1.findViewById(R.id.tutorialText0_0);
            autoText.setY(autoText.getY() + imgLogoH);
            autoText.setTextSize(80);
            autoText.setMaxLines(1);

            ImageView linkLOGO = (ImageView)tutorialView_1.findViewById(R.id.logoTitle);
            linkLOGO.setY(linkLOGO.getY() + imgLogoH);
            autoText = (AutoResizeTextView) tutorialView_1.findViewById(R.id.tutorialText0_1);
            autoText.setTextSize(80);
            autoText.setMinTextSize(10);
            tutorialViewArray.add(tutorialView_1);
        }
			
		//---------------------------------Page 2---------------------------------//
		View tutorialView_2 = inflater.inflate(R.layout.tutorial_1,null);
		autoText = (AutoResizeTextView) tutorialView_2.findViewById(R.id.tutorialText1_0);
		autoText.setTextSize(80);	
		
		autoText = (AutoResizeTextView) tutorialView_2.findViewById(R.id.tutorialText1_1);
		autoText.setTextSize(70);
		autoText.setMinTextSize(10);
		
		autoText = (AutoResizeTextView) tutorialView_2.findViewById(R.id.tutorialText1_2);
		autoText.setTextSize(70);	
		
		autoText = (AutoResizeTextView) tutorialView_2.findViewById(R.id.tutorialText1_3);
		autoText.setTextSize(70);			
		
		autoText = (AutoResizeTextView) tutorialView_2.findViewById(R.id.tutorialText1_4);
		autoText.setMaxLines(1);
		autoText.setTextSize(50);	
		autoText.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View view) {
				mHostActivity.runOnUiThread(new Runnable() {					
					public void run() {
						mHostActivity.getMainUtilCore().browseURL("http://www.vendor.example/products/player");
					}
				});
			}
		});
		tutorialViewArray.add(tutorialView_2);
		
		//---------------------------------Page 3---------------------------------//
		View tutorialView_3 = inflater.inflate(R.layout.tutorial_2,null);
		
		autoText = (AutoResizeTextView) tutorialView_3.findViewById(R.id.tutorialText2_0);
		autoText.setTextSize(80);		
		
		autoText = (AutoResizeTextView) tutorialView_3.findViewById(R.id.tutorialText2_1);
		autoText.setTextSize(70);		
		
		tutorialViewArray.add(tutorialView_3);

		//---------------------------------Page 4---------------------------------//
		View tutorialView_4 = inflater.inflate(R.layout.tutorial_3,null);
		
		autoText = (AutoResizeTextView) tutorialView_4.findViewById(R.id.tutorialText3_0);
		autoText.setTextSize(80);
        autoText.setMaxLines(2);

		autoText = (AutoResizeTextView) tutorialView_4.findViewById(R.id.tutorialText3_1);
		
		autoText.setTextSize(150);		
		autoText.setMinTextSize(10);
		
		AutoResizeTextView btnView = (AutoResizeTextView) tutorialView_4.findViewById(R.id.btnStartText);
		btnView.setTextSize(70);

		Button btnStart = (Button) tutorialView_4.findViewById(R.id.btnStart);
		btnStart.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View view) {
				mHostActivity.runOnUiThread(new Runnable() {					
					public void run() {
						changeView2ScanningDeviceView();						
					}
				});
			}
		});

		tutorialViewArray.add(tutorialView_4);

		// A pending jump request on the shared view config is used once and then reset to -1, so a
		// recreated view does not jump again. The index counts pages in the current three- or
		// four-page set.
		if(mHostActivity.getViewConfigHelper().tutorialPageJumpPage >= 0){
			jumpPage(mHostActivity.getViewConfigHelper().tutorialPageJumpPage);
			mHostActivity.getViewConfigHelper().tutorialPageJumpPage = -1;
		}
	}
	
	/**
	 * Throws if pageNum is past the list; the adapter's count is mTotalPage, which matches the
	 * number of pages added.
	 */
	private View getPagerView(int pageNum){
		return tutorialViewArray.get(pageNum);
	}
	
	public void changeView2ScanningDeviceView() {
		mHostActivity.changeView(ViewIDConstant.VIEWID_SCANNING);
		// Both flags are cleared after the view change, so the tutorial is not shown as the
		// first-launch guide again.
		mPreferenceMgr.setPreferencesBoolean("FirstLaunch",false);
		mPreferenceMgr.setPreferencesBoolean("FirstTutorialGuide",false);
	}
	
	public int getCurrentPageNum(){
	   return mViewPager.getCurrentItem();	
	}
	
	public void jumpPage(int pageNum){
		mViewPager.setCurrentItem(pageNum);
		updateUIComponent(pageNum);
	}
	
	/**
	 * Creates no views itself; it only attaches and detaches the ones prebuilt in
	 * tutorialViewArray.
	 */
	class ViewPagerAdapter extends PagerAdapter {
		private List<View> mListViews;
		private int totalPager = 0;

		public ViewPagerAdapter(int viewCount) {
			totalPager = viewCount;
		}

		/**
		 * Detaching keeps the view in tutorialViewArray, so the same instance is reattached when
		 * the page comes back into range.
		 */
		public void destroyItem(View container, int position, Object object) {
			View view = (View) object;
			((ViewPager) container).removeView(view);			
		}

		public void finishUpdate(View container) {
		}

		public int getCount() {
			return totalPager;
		}

		public Object instantiateItem(View container, int position) {
			// The page view itself serves as the key object, which is why isViewFromObject
			// compares by identity.
			View pagerService = getPagerView(position);
			((ViewPager) container).addView(pagerService, 0);
			return pagerService;
		}

		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		public void startUpdate(View container) {
		}
	}
	
	/**
	* Moves back one tutorial page if possible.
	* @return true if the back press was handled by going to the previous page
	*/
	public boolean onBackPressed(){
	   // On the first page this returns false, leaving the back press to the caller.
	   int pageNum = getCurrentPageNum();
	   if (pageNum > 0){
		   mViewPager.setCurrentItem(pageNum - 1, true);   
           return true;
	   }

       return false;
	}
	
	public void updateUIComponent(int pageNum){
		int offset = 0;
        // With three pages the welcome page is absent, so dot4 is hidden and page indexes shift
        // down by one.
        if(mTotalPage == 3){
            this.getView().findViewById(R.id.dot4).setVisibility(View.GONE);
            offset = 1;
        }

		// A dot is drawn as selected when its index equals pageNum; with three pages pageNum never
		// reaches 3, so the hidden dot4 stays unselected.
		int[] viewIDList = {
			R.id.dot1,
			R.id.dot2,
			R.id.dot3,
			R.id.dot4
		};		
		ImageView imageView = null;
		for (int i = 0; i < viewIDList.length; i++){
			imageView = (ImageView) this.getView().findViewById(viewIDList[i]);
			if (i == pageNum){				
				imageView.setImageResource(R.drawable.tutorial__pagedot_p);
			} else {			
				imageView.setImageResource(R.drawable.tutorial__pagedot_n);
			}
		}
		TextView tutorialText = (TextView) this.getView().findViewById(R.id.textTutorialLink);
		// The link shows only on the last two pages: pages 2 and 3 with four pages, or pages 1 and
		// 2 with three (offset 1). Either way these are the tutorial_2 and tutorial_3 layouts.
		if (pageNum == 2-offset || pageNum == 3-offset){
			tutorialText.setVisibility(View.VISIBLE);
		} else {			
			tutorialText.setVisibility(View.INVISIBLE);
		}
	}
	
	class ViewPagerChangeListener implements ViewPager.OnPageChangeListener {
		public void onPageScrollStateChanged(int state) {
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		/**
		 * Every selection change, whether from a swipe or from setCurrentItem in onBackPressed,
		 * refreshes the dots and link visibility here.
		 */
		public void onPageSelected(int position) {
			updateUIComponent(position);
		}
	}
}
