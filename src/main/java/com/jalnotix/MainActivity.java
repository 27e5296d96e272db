/*
 * Starts the toto page and finishes at once, so Back from toto leaves the app instead of returning
 * to this blank page.
 */
package com.jalnotix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

// splash hands on to this page, which opens the alarm page

public class MainActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, toto.class));
		finish();
	}
}
