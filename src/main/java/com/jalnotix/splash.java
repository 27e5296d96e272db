/*
 * Shows the splash layout without a title bar, then a Timer task closes this screen and opens
 * MainActivity once the delay has passed; destroying the screen first cancels the timer.
 */
package com.jalnotix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import java.util.Timer;
import java.util.TimerTask;

//This page is designed to show a nice Welcome page to the users

public class splash extends Activity
{
	/**
	 * Delay in milliseconds passed to schedule, so 3000 means the switch happens three seconds
	 * after onCreate.
	 */
	long Delay = 3000;
	Timer RunSplash = new Timer();
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	 super.onCreate(savedInstanceState);
	 requestWindowFeature(Window.FEATURE_NO_TITLE);
	 setContentView(R.layout.splash);
	 TimerTask ShowSplash = new TimerTask()
	 {
	  @Override
	  public void run()
	  {
	   // Runs on the Timer's own thread, not the UI thread, and closes the splash before starting
	   // the next screen.
	   finish();
	   Intent myIntent = new Intent(splash.this, MainActivity.class);
	   startActivity(myIntent);
	  }
	 };
	 RunSplash.schedule(ShowSplash, Delay);
	}

	// Left before the delay, the page opens nothing
	@Override
	protected void onDestroy()
	{
	 RunSplash.cancel();
	 super.onDestroy();
	}
}
