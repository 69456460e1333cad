/*
 * Turns drag movement on a GestureView into discrete Up, Down, Left and Right remote commands, and
 * wires the info, back and four color buttons to the current remote-control service. setHost must
 * be called before the fragment's activity is created, because onActivityCreated builds the UI
 * only when a host is set. GestureListener feeds each move delta to onGesture, a tap to onOk, and
 * a finger lift to onGestureFinish. Those methods share the accumulated dp distance, owed
 * overflow, timestamps, speeds and last drag direction, which onGestureFinish resets at the end of
 * every gesture.
 */
package com.torletro.remotecontrol;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

public class MenuNavigationView extends Fragment
{
	private static final String TAG = MenuNavigationView.class.getSimpleName();
	
	/**
	 * Distance in dp per step when dragging fast, or before the first command of a gesture. Half
	 * of it is enough when no direction is set yet.
	 */
	private static final float X_MOVE_DP_THRESHOLD = 31;
	private static final float Y_MOVE_DP_THRESHOLD = 28;
	/**
	 * After the first slow command of a gesture, a further slow step needs this much accumulated
	 * distance in dp.
	 */
	private static final float X_KEEP_MOVE_DP_THRESHOLD = 150.0f;
	private static final float Y_KEEP_MOVE_DP_THRESHOLD = 140.0f;
	/**
	 * Speed in dp per millisecond above which the fast path sends several steps at once.
	 */
	private static final float MOVE_SPEED_THRESHOLD = 6f;
	private static final float MOVE_FAST_OFFSET = 1.0f;
	/**
	 * Minimum milliseconds between slow-path commands.
	 */
	private static final long  GESTURE_INTERVAL_TIME = 350l;
	
	// fields
	private MainActivity mHostActivity;
	private MainUtilCore mMainUtilCore;
	private float mTouchAccDpMoveX = 0;
	private float mTouchAccDpMoveY = 0;
	/**
	 * Negative for right or down and positive for left or up: distance still owed after a short
	 * first step. Later movement in the same direction pays it off before it counts.
	 */
	private float mTouchAccDpMoveX_overFlow = 0;
	private float mTouchAccDpMoveY_overFlow = 0;
	private long  mLastTimeStamp = 0;
	private long  mNewTimeStamp = 0;
	private long mLastSendCmdTimeStamp = 0;
	private boolean mHasSendGesture = false;
	private float mSpeedX = 0;
	private float mSpeedY = 0;

	/**
	 * 0 means none, 1 up, 2 down, 3 left, 4 right, as set where Up, Down, Left and Right are sent.
	 */
	private int mLastDragDirection = 0;

	//set Host Object
	public void setHost(MainActivity hostActivity)
	{
		mHostActivity = hostActivity;
		mMainUtilCore = mHostActivity.getMainUtilCore();
	}
	
	public ServiceRemoteControl getServiceRemoteCtrl()
	{
		return mHostActivity.getUPnPServiceHelper().getCurrentServiceRemoteControl();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		return inflater.inflate(R.layout.menu_navigation_view,container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		if(mHostActivity!=null)
		{
			initUI();
		}
	}
	
	/*----------------------------------------------------------------------------------------------------
	 * Initial UI 
	 *-----------------------------------------------------------------------------------------------------*/
	private void initUI()
	{
		GestureView gestureView = (GestureView) getView().findViewById(R.id.menuNavigateGestureView);
		gestureView.setGestureListener(new GestureListener());
		gestureView.setThreshold(0);
		
		View.OnClickListener basicUIClickListener = new View.OnClickListener() {
		 public void onClick(View v)  
		 {
			 switch(v.getId())
			 {
			 case R.id.infoBtn:
				 // Players whose mAppVersion is below 16 get menu() for the info button and have
				 // the back button hidden below.
				 if(mHostActivity.getUPnPServiceHelper().getCurrentServicePlayerInfo().mAppVersion<16)
				 	getServiceRemoteCtrl().menu();
				 else
					 getServiceRemoteCtrl().info();
				 break;
			 case R.id.backBtn:
				 getServiceRemoteCtrl().back();
				 break;
			 case R.id.colorRed:
				 getServiceRemoteCtrl().red();
				 break;
			 case R.id.colorGreen:
				 getServiceRemoteCtrl().green();
				 break;
			 case R.id.colorBlue:
				 getServiceRemoteCtrl().blue();
				 break;
			 case R.id.colorYellow:
				 getServiceRemoteCtrl().yellow();
				 break;
			 }
			}
		};
		

		 		
		int[] basicUIBtnIdList =new int[]{
				R.id.backBtn,
				R.id.infoBtn,
				R.id.colorRed,
				R.id.colorGreen,
				R.id.colorBlue,
				R.id.colorYellow,
				};
		
		for(int i=0;i<basicUIBtnIdList.length;i++)
		{				
			ImageButton btn = (ImageButton)getView().findViewById(basicUIBtnIdList[i]);
			btn.setOnClickListener(basicUIClickListener);
		}
		PlayerInfo playerInfo = mHostActivity.getUPnPServiceHelper().getCurrentServicePlayerInfo();
		getView().findViewById(R.id.backBtn).setVisibility(playerInfo.mAppVersion<16 ? View.INVISIBLE:View.VISIBLE);
	}
	
	/**
	 * Deltas arrive in pixels and are turned into dp, so the thresholds behave the same at every
	 * screen density.
	 */
	public void onGesture(float dx, float dy)
	{
		float tdx = mMainUtilCore.convertPixelToDp(dx);
		float tdy = mMainUtilCore.convertPixelToDp(dy);

		// A move of more than 1 dp against the last direction drops that axis's
		// accumulated distance and owed distance, so the new direction starts fresh.
		if ((Math.abs(tdy) > 1) && ((mLastDragDirection == 1 && tdy > 0) || (mLastDragDirection == 2 && tdy < 0)))
		{
			mTouchAccDpMoveY = 0;
			mLastDragDirection = 0;
			mTouchAccDpMoveY_overFlow = 0;
		}
		else if ((Math.abs(tdx) > 1) && ((mLastDragDirection == 3 && tdx > 0) || (mLastDragDirection == 4 && tdx < 0)))
		{
			mTouchAccDpMoveX = 0;
			mTouchAccDpMoveX_overFlow = 0;
			mLastDragDirection = 0;
		}

		// reduce a bit of over-flow
		if (mLastDragDirection == 4 && mTouchAccDpMoveX_overFlow < 0)
		{
			if (mTouchAccDpMoveX_overFlow + tdx > 0)
			{
				tdx += mTouchAccDpMoveX_overFlow;
				mTouchAccDpMoveX_overFlow = 0;
			}
			else
			{
				mTouchAccDpMoveX_overFlow += tdx;
				tdx = 0;
			}
		}
		else if (mLastDragDirection == 3 && mTouchAccDpMoveX_overFlow > 0)
		{
			if (mTouchAccDpMoveX_overFlow + tdx < 0)
			{
				tdx += mTouchAccDpMoveX_overFlow;
				mTouchAccDpMoveX_overFlow = 0;
			}
			else
			{
				mTouchAccDpMoveX_overFlow += tdx;
				tdx = 0;
			}
		}
		else if (mLastDragDirection == 2 && mTouchAccDpMoveY_overFlow < 0)
		{
			if (mTouchAccDpMoveY_overFlow + tdy > 0)
			{
				tdy += mTouchAccDpMoveY_overFlow;
				mTouchAccDpMoveY_overFlow = 0;
			}
			else
			{
				mTouchAccDpMoveY_overFlow += tdy;
				tdy = 0;
			}
		}
		else if (mLastDragDirection == 1 && mTouchAccDpMoveY_overFlow > 0)
		{
			if (mTouchAccDpMoveY_overFlow + tdy < 0)
			{
				tdy += mTouchAccDpMoveY_overFlow;
				mTouchAccDpMoveY_overFlow = 0;
			}
			else
			{
				mTouchAccDpMoveY_overFlow += tdy;
				tdy = 0;
			}
		}

		// The first event of a gesture only stamps mLastTimeStamp. Speed is computed only once
		// mNewTimeStamp has been set on a later event.
		long currentTime = System.currentTimeMillis();
		if(mLastTimeStamp==0)
		{
			mLastTimeStamp = System.currentTimeMillis();
		}
		else
		{
			mLastTimeStamp = mNewTimeStamp;
			mNewTimeStamp  = System.currentTimeMillis();
		}

		if(mNewTimeStamp>0)
		{
			mSpeedX = Math.abs(tdx)/(mNewTimeStamp-mLastTimeStamp);
			mSpeedY = Math.abs(tdy)/(mNewTimeStamp-mLastTimeStamp);
		}
		
		mTouchAccDpMoveX += tdx;
		mTouchAccDpMoveY += tdy;

		// Crossing the horizontal threshold clears the vertical accumulator, so a single pass acts
		// on one axis at a time.
		if( (mLastDragDirection == 0 && Math.abs(mTouchAccDpMoveX) > X_MOVE_DP_THRESHOLD/2.0f)
			|| (Math.abs(mTouchAccDpMoveX) > X_MOVE_DP_THRESHOLD) )
		{
			mTouchAccDpMoveY = 0;
			int totalStep = (int)((Math.abs(mTouchAccDpMoveX)/X_MOVE_DP_THRESHOLD));
			// Fast path: send floor(|acc|/31) steps and keep the remainder. For example, 70 dp
			// gives 2 Right commands and leaves 8 dp. MOVE_FAST_OFFSET of 1.0 leaves the step
			// count unchanged.
			if(mSpeedX>MOVE_SPEED_THRESHOLD)
			{
				totalStep = (int)(totalStep*MOVE_FAST_OFFSET);
				if(mTouchAccDpMoveX > 0)
				{
					mLastDragDirection = 4;
					mTouchAccDpMoveX -= totalStep * X_MOVE_DP_THRESHOLD;
					while(totalStep>0)
					{
						getServiceRemoteCtrl().Right();
						totalStep--;
					}
					mLastSendCmdTimeStamp = currentTime;
				}
				else
				{
					mLastDragDirection = 3;
					mTouchAccDpMoveX += totalStep * X_MOVE_DP_THRESHOLD;
					while(totalStep>0)
					{
						getServiceRemoteCtrl().Left();
						totalStep--;
					}
					mLastSendCmdTimeStamp = currentTime;
				}
			}
			else if(mLastSendCmdTimeStamp==0 || (mNewTimeStamp-mLastSendCmdTimeStamp)>GESTURE_INTERVAL_TIME)
			{
				if(mTouchAccDpMoveX > 0)
				{
					mLastDragDirection = 4;
					if(!mHasSendGesture || (mHasSendGesture && Math.abs(mTouchAccDpMoveX)>X_KEEP_MOVE_DP_THRESHOLD))
					{
						getServiceRemoteCtrl().Right();
						if(!mHasSendGesture)
						{
							mHasSendGesture = true;
							// A first step shorter than 150 dp records the shortfall as overflow,
							// so the next step still needs the full 150 dp in total.
							if(X_KEEP_MOVE_DP_THRESHOLD > Math.abs(mTouchAccDpMoveX))
								mTouchAccDpMoveX_overFlow = mTouchAccDpMoveX-X_KEEP_MOVE_DP_THRESHOLD;
							mTouchAccDpMoveX=0;
						}
						else
						{
							if(Math.abs(mTouchAccDpMoveX)<X_KEEP_MOVE_DP_THRESHOLD)
								mTouchAccDpMoveX=0;
							else
								mTouchAccDpMoveX -= X_KEEP_MOVE_DP_THRESHOLD;
						}

						mLastSendCmdTimeStamp = currentTime;

					}
				}
				else
				{
					mLastDragDirection = 3;
					if(!mHasSendGesture || (mHasSendGesture && Math.abs(mTouchAccDpMoveX)>X_KEEP_MOVE_DP_THRESHOLD))
					{
						getServiceRemoteCtrl().Left();
						if(!mHasSendGesture)
						{
							if(X_KEEP_MOVE_DP_THRESHOLD > Math.abs(mTouchAccDpMoveX))
								mTouchAccDpMoveX_overFlow = mTouchAccDpMoveX+X_KEEP_MOVE_DP_THRESHOLD;

							mHasSendGesture = true;
							mTouchAccDpMoveX = 0;
						}
						else
						{
							if(Math.abs(mTouchAccDpMoveX)<X_KEEP_MOVE_DP_THRESHOLD)
								mTouchAccDpMoveX=0;
							else
								mTouchAccDpMoveX += X_KEEP_MOVE_DP_THRESHOLD;
						}
						mLastSendCmdTimeStamp = currentTime;
					}
				}
			}
		}
		

		// Mirrors the horizontal handling for the vertical axis, with 28 and 140 dp and Down for
		// positive, Up for negative.
		if( (mLastDragDirection == 0 && Math.abs(mTouchAccDpMoveY) > Y_MOVE_DP_THRESHOLD/2.0f)
				|| (Math.abs(mTouchAccDpMoveY) > Y_MOVE_DP_THRESHOLD) )
		{
			mTouchAccDpMoveX = 0;
			int totalStep = ((int)(Math.abs(mTouchAccDpMoveY)/Y_MOVE_DP_THRESHOLD));
			if(mSpeedY>MOVE_SPEED_THRESHOLD)
			{
				totalStep = (int)(totalStep*MOVE_FAST_OFFSET);
				
				if(mTouchAccDpMoveY > 0)
				{
					mLastDragDirection = 2;
					mTouchAccDpMoveY -= totalStep *Y_MOVE_DP_THRESHOLD;
					while(totalStep>0)
					{
						getServiceRemoteCtrl().Down();
						totalStep--;
					}
					
					mLastSendCmdTimeStamp = currentTime;
				}
				else
				{
					mLastDragDirection = 1;
					mTouchAccDpMoveY += totalStep *Y_MOVE_DP_THRESHOLD;
					while(totalStep>0)
					{
						getServiceRemoteCtrl().Up();
						totalStep--;
					}
					
					mLastSendCmdTimeStamp = currentTime;
				}
						
			}
			else if(mLastSendCmdTimeStamp==0 || (mNewTimeStamp-mLastSendCmdTimeStamp)>GESTURE_INTERVAL_TIME)
			{
				// The command time is stamped before any command is checked, so even a pass that
				// sends nothing restarts the 350 ms interval.
				mLastSendCmdTimeStamp = currentTime;

				if(mTouchAccDpMoveY > 0)
				{
					mLastDragDirection = 2;
					if(!mHasSendGesture || (mHasSendGesture && Math.abs(mTouchAccDpMoveY)>Y_KEEP_MOVE_DP_THRESHOLD))
					{
						getServiceRemoteCtrl().Down();
						if(!mHasSendGesture)
						{
							if(Y_KEEP_MOVE_DP_THRESHOLD > Math.abs(mTouchAccDpMoveY))
								mTouchAccDpMoveY_overFlow = mTouchAccDpMoveY-Y_KEEP_MOVE_DP_THRESHOLD;
							mTouchAccDpMoveY=0;
							mHasSendGesture = true;
						}
						else
						{
							if(Math.abs(mTouchAccDpMoveY)<Y_KEEP_MOVE_DP_THRESHOLD)
								mTouchAccDpMoveY=0;
							else
								mTouchAccDpMoveY -= Y_KEEP_MOVE_DP_THRESHOLD;
						}
						
						mLastSendCmdTimeStamp = currentTime;
					}
				}
				else
				{
					mLastDragDirection = 1;
					if(!mHasSendGesture || (mHasSendGesture && Math.abs(mTouchAccDpMoveY)>Y_KEEP_MOVE_DP_THRESHOLD))
					{
						getServiceRemoteCtrl().Up();
						if(!mHasSendGesture)
						{
							if(Y_KEEP_MOVE_DP_THRESHOLD > Math.abs(mTouchAccDpMoveY))
								mTouchAccDpMoveY_overFlow = mTouchAccDpMoveY+Y_KEEP_MOVE_DP_THRESHOLD;
							mHasSendGesture = true;
							mTouchAccDpMoveY = 0;
						}
						else
						{
							if(Math.abs(mTouchAccDpMoveY)<Y_KEEP_MOVE_DP_THRESHOLD)
								mTouchAccDpMoveY=0;
							else
								mTouchAccDpMoveY += Y_KEEP_MOVE_DP_THRESHOLD;
						}
						
						mLastSendCmdTimeStamp = currentTime;
					}
				}
				
				// Unlike the horizontal branch, the vertical accumulator is cleared after every
				// slow-path pass, whether or not a command went out.
				mTouchAccDpMoveY = 0;
			}
		}
	}

	public void onOk()
	{
		getServiceRemoteCtrl().Ok();
	}

	/**
	 * Called on finger lift. mLastSendCmdTimeStamp is kept, so the 350 ms interval still applies
	 * to the start of the next gesture.
	 */
	public void onGestureFinish()
	{
		mHasSendGesture = false;
		mLastDragDirection = 0;
		mTouchAccDpMoveX = 0;
		mTouchAccDpMoveY = 0;
		mTouchAccDpMoveX_overFlow = 0;
		mTouchAccDpMoveY_overFlow = 0;
		mLastTimeStamp = 0;
		mNewTimeStamp = 0;
		mSpeedX = 0;
		mSpeedY = 0;
	}

	class GestureListener extends GestureViewListener
	{

		@Override
		public void onGestureUpdate(float dx, float dy)
		{
			onGesture(dx,dy);
		}

		@Override
		public void onClick()
		{
			onOk();
		}

		@Override
		public void onLongClick()
		{
		}

		@Override
		public void onActionUp()
		{
			onGestureFinish();
		}
	}
	
}
