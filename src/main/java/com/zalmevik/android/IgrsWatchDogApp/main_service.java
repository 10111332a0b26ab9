/*
 * Runs a watchdog tick loop inside a started service. onCreate posts a runnable that, every 3000
 * ms, sends an empty message to a handler on the same looper, and that handler calls addTimer. The
 * static counter and the enable flag are shared with static methods that other code calls:
 * resetTimer on heartbeats, and EnableTimer and DisableTimer on connectivity changes. When the
 * counter reaches DOGTIMES a restart broadcast is sent, and onDestroy removes the runnable to end
 * the loop.
 */
package com.zalmevik.android.IgrsWatchDogApp;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class main_service extends Service
{
	/**
	 * Starts at 1 rather than 0, so the first restart request comes after three silent ticks (9 s)
	 * instead of four.
	 */
	private static int mTimer = 1;
	private static final int DOGTIMES = 4;
	private static final int TIMER_MILLISECONDS = 3000;
	private static final String TAG = "WatchDog Service";
	private static boolean ServiceFlg = false;
	/**
	 * Read on every tick; while false, ticks are ignored and mTimer stays unchanged.
	 */
	private static boolean IfActivateTimer = true;
	
	private Handler handler;
	private Runnable runnable;
	MainHandler mMainHandler;
	/**
	 * Static copy used by the runnable; each new onCreate overwrites it.
	 */
	static MainHandler mHandler;
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	class MainHandler extends Handler
	{
		public MainHandler()
		{
		}
		public MainHandler(Looper L)
		{
			super(L);
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			addTimer();
		}
	}
		
	
	// Counts timer ticks without an "I am active" signal; after DOGTIMES ticks a restart is requested.
	private void addTimer()
	{
		if(IfActivateTimer==false)
		{
			Log.v(TAG, "-------  close Timer    -----");
			return ;
		}
		mTimer++;
		if(mTimer >= DOGTIMES)
		{
			Log.v(TAG, "-------  server is not active, will start it-----");
			
			Intent enter_other = new Intent();
			enter_other.setAction("com.zalmevik.watchdag.SendRestartService");
			sendBroadcast(enter_other);
			
			// Back to 0, so under continued silence a restart is requested every four ticks: 0 to
			// 4 takes 12 s.
			mTimer = 0;
		}
	}
	
	public static void resetTimer()
	{
		mTimer = 0;
	}
	
	
	@Override
	public void onCreate()
	{
		Log.v(TAG, "-------  onCreate    -----");
		super.onCreate();
		
		// onCreate runs on the main thread, so this looper is the main one and every tick is
		// handled there.
		mMainHandler = new MainHandler(Looper.myLooper());
		mHandler = mMainHandler;

		handler = new Handler();
		runnable = new Runnable()
		{
			public void run()
			{
				mHandler.sendEmptyMessage(0);
				// Reposting itself makes the delay repeat; only removeCallbacks in onDestroy stops
				// it.
				handler.postDelayed(this, TIMER_MILLISECONDS);
			}
		};
		
		handler.postDelayed(runnable, TIMER_MILLISECONDS);
	}
	
	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
		// myStatus reports true from here until onDestroy.
		ServiceFlg = true;
		Log.v(TAG, "-------  onStart    -----");
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		ServiceFlg = false;
		handler.removeCallbacks(runnable);
		Log.v(TAG, "-------  kill timer    -----");
	}
		
	public static boolean myStatus()
	{
		Log.v(TAG, "-------  myStatus    -----");
		return ServiceFlg;
	}
	
	public static void EnableTimer()
	{
		Log.v(TAG, "-------  EnableTimer    -----");
		IfActivateTimer = true;
	}
	public static void DisableTimer()
	{
		Log.v(TAG, "-------  DisableTimer    -----");
		IfActivateTimer = false;
	}
	
}
