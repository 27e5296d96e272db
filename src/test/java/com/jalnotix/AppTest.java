package com.jalnotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.Raspberry;

// The app's jobs, run under Robolectric against the Raspberry stand-in of stubs/
@RunWith(RobolectricTestRunner.class)
public class AppTest
{
	/**
	 * The page that reports the alarm state. The switch test reads it through toto.GET to see what
	 * the Pi now holds, not what the button shows.
	 */
	static final String ETAT = "http://alarm-host.example/Rpi/lire_etat_alarme.php";
	/**
	 * The toast the app gives when a state change cannot be sent.
	 */
	static final String FAILED = "Échec de l'envoi, alarme inchangée";

	@BeforeClass
	public static void startRaspberry() throws IOException
	{
		Raspberry.start();
	}

	@AfterClass
	public static void stopRaspberry() throws IOException
	{
		Raspberry.stop();
	}

	// Runs the main looper until the background work has given its result
	static void await(BooleanSupplier done) throws InterruptedException
	{
		// Polls for at most 10 s, running the main looper's pending work every 20 ms. If done is
		// already true it returns without idling. On timeout it returns quietly, so the assertion
		// that follows reports the failure.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle();
	}

	static int colour(View view)
	{
		// A background that is not a plain colour throws ClassCastException here, which fails the
		// test.
		return ((ColorDrawable)view.getBackground()).getColor();
	}

	@Test
	public void splashOpensMainActivityWhichOpensToto() throws InterruptedException
	{
		splash welcome = Robolectric.setupActivity(splash.class);
		// splash starts the next page only after its delay, so the test waits for an intent to
		// appear.
		await(() -> shadowOf(welcome).peekNextStartedActivity() != null);
		// getNextStartedActivity consumes the intent that peek only looked at.
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(welcome.isFinishing());

		// Built with the splash's own intent, so the chain runs as it does in the app.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertEquals(toto.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());

		// left before its delay, the welcome page opens nothing
		ActivityController<splash> left = Robolectric.buildActivity(splash.class).setup().pause().stop().destroy();
		// Sleeping 500 ms past Delay makes sure the delay has passed, and idle then runs anything
		// that was posted for it.
		Thread.sleep(left.get().Delay + 500);
		shadowOf(Looper.getMainLooper()).idle();
		// null shows that destroying the page dropped its pending start.
		assertNull(shadowOf(left.get()).getNextStartedActivity());
	}

	@Test
	public void alarmStateIsReadAtStart() throws InterruptedException, IOException
	{
		// Set before the page is created, so the read at start gets "on".
		Raspberry.alarm = "on";
		toto page = Robolectric.setupActivity(toto.class);
		Button alarm = (Button)page.findViewById(R.id.button_commande);
		// "Chargement..." is the button's text until the state has been read.
		await(() -> !alarm.getText().equals("Chargement..."));
		TextView bar = (TextView)page.findViewById(R.id.champ_connexion);
		assertEquals("Connexion réseau", bar.getText().toString());
		// Opaque green in ARGB.
		assertEquals(0xff00CC00, colour(bar));
		assertEquals("ALARME ON", alarm.getText().toString());

		// the Pi does not answer: the state is unknown, not OFF
		Raspberry.stop();
		try
		{
			Button unknown = (Button)Robolectric.setupActivity(toto.class).findViewById(R.id.button_commande);
			await(() -> !unknown.getText().equals("Chargement..."));
			assertEquals("Statut inconnu", unknown.getText().toString());
		}
		finally
		{
			// start makes new servers and a new temporary WORKAREA, while the static alarm value
			// is kept.
			Raspberry.start();
		}
	}

	@Test
	public void alarmSwitchSendsTheNewState() throws InterruptedException, IOException
	{
		Raspberry.alarm = "off";
		toto page = Robolectric.setupActivity(toto.class);
		Button alarm = (Button)page.findViewById(R.id.button_commande);
		await(() -> alarm.getText().equals("ALARME OFF"));

		// The toast comes at once on click, before the send ends, so the test then polls the Pi
		// until its state changes.
		alarm.performClick();
		assertEquals("Alarme active", ShadowToast.getTextOfLatestToast());
		await(() -> toto.GET(ETAT).equals("on"));
		assertEquals("on", toto.GET(ETAT));

		alarm.performClick();
		assertEquals("Alarme désactivée", ShadowToast.getTextOfLatestToast());
		await(() -> toto.GET(ETAT).equals("off"));
		assertEquals("off", toto.GET(ETAT));

		// the Pi does not answer: the button goes back and says so
		Raspberry.stop();
		try
		{
			alarm.performClick();
			// The failure toast comes only after the request has failed, so the test waits for it.
			await(() -> FAILED.equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
			assertEquals("ALARME OFF", alarm.getText().toString());
		}
		finally
		{
			Raspberry.start();
		}
		// Still "off": the failed send never reached the Pi.
		assertEquals("off", toto.GET(ETAT));
	}

	@Test
	public void noNetworkShowsARedBarAndHidesTheAlarm()
	{
		ConnectivityManager network = (ConnectivityManager)RuntimeEnvironment.getApplication().getSystemService(Activity.CONNECTIVITY_SERVICE);
		// With no active network set before creation, the page sees no connection from its first
		// check.
		shadowOf(network).setActiveNetworkInfo(null);
		toto page = Robolectric.setupActivity(toto.class);
		TextView bar = (TextView)page.findViewById(R.id.champ_connexion);
		assertEquals("Probléme avec le réseau", bar.getText().toString());
		// Opaque red in ARGB.
		assertEquals(0xffff0000, colour(bar));
		assertEquals(View.GONE, page.findViewById(R.id.button_commande).getVisibility());
	}

	@Test
	public void menuEntriesToastAndCameraOpensTheCameraPage()
	{
		toto page = Robolectric.setupActivity(toto.class);
		// The menu the activity built for its action bar.
		Menu menu = shadowOf(page).getOptionsMenu();
		page.onOptionsItemSelected(menu.findItem(R.id.GPIO));
		assertEquals("Selection GPIO", ShadowToast.getTextOfLatestToast());
		page.onOptionsItemSelected(menu.findItem(R.id.capteur));
		assertEquals("Selection capteur", ShadowToast.getTextOfLatestToast());
		page.onOptionsItemSelected(menu.findItem(R.id.camera));
		assertEquals("Selection Camera", ShadowToast.getTextOfLatestToast());
		// Of the three entries, only the camera entry starts another page.
		assertEquals(camera.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void captureShowsThePhotoThePiTookOrTheError() throws InterruptedException
	{
		// The app takes the Pi's address from the default preferences under "adress", so changing
		// it there redirects the next capture.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		toto page = Robolectric.setupActivity(toto.class);
		ImageView img = (ImageView)page.findViewById(R.id.img);
		String error = "Image Does Not exist or Network Error";

		// nothing answers at 127.0.0.2: the stand-in listens on 127.0.0.1 alone
		settings.edit().putString("adress", "127.0.0.2").commit();
		page.findViewById(R.id.button_capture_camera).performClick();
		await(() -> error.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(error, ShadowToast.getTextOfLatestToast());
		assertNull(img.getDrawable());

		settings.edit().putString("adress", "127.0.0.1").commit();
		page.findViewById(R.id.button_capture_camera).performClick();
		await(() -> img.getDrawable() != null);
		String name = ((TextView)page.findViewById(R.id.response)).getText().toString();
		assertTrue(name, new File(Raspberry.workarea, name).isFile());
		assertEquals(64, ((BitmapDrawable)img.getDrawable()).getBitmap().getWidth());

		// a failure after a photo is still told, not hidden by the old photo
		settings.edit().putString("adress", "127.0.0.2").commit();
		page.findViewById(R.id.button_capture_camera).performClick();
		await(() -> error.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(error, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cameraPageShowsTheStream() throws InterruptedException
	{
		ActivityController<camera> controller = Robolectric.buildActivity(camera.class).setup();
		ImageView mv = (ImageView)controller.get().findViewById(R.id.mv);
		await(() -> mv.getDrawable() != null);
		// the stand-in's 64 x 48 photo, cut whole out of the stream
		assertEquals(64, ((BitmapDrawable)mv.getDrawable()).getBitmap().getWidth());
		controller.destroy();
	}
}
