package com.zalmevik.android.IgrsWatchDogApp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class bdReceiver extends BroadcastReceiver
{
	private static final String TAG = "watch dag bdReceiver ";
    	/**
    	 * Static, so it lasts only as long as the process; once set it is never cleared here.
    	 */
    	private static boolean ifExist = false;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())){  
			Log.i(TAG,"BOOT_COMPLETED onReceive");
			
			 Intent enter_intent = new Intent(); 
			 enter_intent.setAction("com.zalmevik.android.igrs.watchdog.MY_SERVICE"); 
			 enter_intent.setPackage(context.getPackageName());
			 // Set before startService so connectivity events arriving from now on are acted on.
			 ifExist = true;
			 context.startService(enter_intent); 
		}

		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			Log.i("NetCheckReceiver", "receiver ...");
			// Connectivity broadcasts that arrive before boot handling in this process are
			// dropped, leaving the timer state untouched.
			if(ifExist == false)
			{
				Log.i("NetCheckReceiver", "watchdog service  hasn't start, exit");					
				return ;
			}
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo network = cm.getActiveNetworkInfo();
			if (network != null)
			{
				if (network.isConnected()&&network.isAvailable()) {
					Log.i("NetCheckReceiver", "net is OK now\n\n\n");
					Intent enter_other = new Intent();
					enter_other.setAction("com.zalmevik.watchdag.SendRestartService");
					// Re-enabling does not reset the counter, so counting resumes from whatever
					// mTimer already held.
					main_service.EnableTimer();
					context.sendBroadcast(enter_other);
				}
				else
				{
					Log.i("NetCheckReceiver", "net is not OK 1\n\n\n");
					Intent enter_other = new Intent();
					enter_other.setAction("com.zalmevik.watchdag.SendStopService");
					main_service.DisableTimer();
					context.sendBroadcast(enter_other);
				}
			}
			else
			{
				Log.i("NetCheckReceiver", "net is not OK 2\n\n\n");
				Intent enter_other = new Intent();
				enter_other.setAction("com.zalmevik.watchdag.SendStopService");
				main_service.DisableTimer();
				context.sendBroadcast(enter_other);
			}
		}

		// Each heartbeat zeroes the counter, so the service sends a restart request only after
		// four silent ticks of 3000 ms, which is 12 s.
		if("com.zalmevik.igrs.sendIAmActive".equals(intent.getAction()))
		{
			main_service.resetTimer();
		}
	}
}
