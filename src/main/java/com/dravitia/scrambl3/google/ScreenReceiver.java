package com.dravitia.scrambl3.google;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dravitia.scrambl3.system.Scrambl3;

/**
 * Tracks whether the device screen is on.
 */
public class ScreenReceiver extends BroadcastReceiver
{
	 public boolean screenOn;

	 /**
	  * ScreenReceiver()
	  */
	 public ScreenReceiver()
	 {
		 // Starts as on, and stays so until a SCREEN_OFF broadcast arrives.
		 screenOn = true;
	 }

	 /**
	  * onReceive()
	  * Update the screen state and notify the service when the screen goes off.
	  */
	 @Override
	 public void onReceive(Context context, Intent intent)
	 {
		 Scrambl3 app;

		 if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			 System.out.println("ScreenReceiver::onReceive() SCREEN_OFF " +
					 "received.");
			 app = (Scrambl3) context.getApplicationContext();
			 // This needs app.scrambl3Service to be set, or screen-off throws
			 // NullPointerException.
			 app.scrambl3Service.stop();
			 screenOn = false;
		 }
		 if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			 System.out.println("ScreenReceiver::onReceive() SCREEN_ON " +
					 "received.");
			 // Screen-on only updates the flag; nothing is restarted here.
			 screenOn = true;
		 }
	 }
}
