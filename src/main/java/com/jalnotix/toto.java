/*
 * Shows and changes the alarm state kept on a remote server, and asks a remote device for a camera
 * capture. On creation, if the phone has a connected network, HttpAsyncTask reads the state with a
 * GET and sets the button label and the shared position flag. A tap flips position and the label
 * at once, then MyAsyncTask posts "on" or "off" and flips them back if the post threw. The capture
 * button reads an address from preferences, and MyClientTask sends a command over a socket and
 * takes the reply as an image name. LoadImage then downloads that name and shows it, using the
 * shared bitmap and pDialog fields.
 */
package com.jalnotix;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

// This is a page where you can get the actual status of the alarme and change it
// this project is based on AsyncTask


public class toto extends Activity
{

	//Declaration of the variables
	Button alarm;
	TextView champ_connexion;
	TextView champ_reception;
	/**
	 * True when the button last showed the alarm as on. The click handler, HttpAsyncTask and
	 * MyAsyncTask's rollback all write it, and all of them run on the UI thread.
	 */
	private boolean position = false;
	private String message = "";
	TextView textResponse;

	Button button_capture_camera;
       ImageView  capture_image;
	Bitmap bitmap;
	/**
	 * Each LoadImage puts its own dialog here in onPreExecute, and onPostExecute dismisses
	 * whatever the field holds at that moment.
	 */
	ProgressDialog pDialog;
	/**
	 * Holds the last socket reply, used unchanged as the image file name.
	 */
	String nom_image="";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.toto);

		//ActionBar
		final ActionBar actionBar = getActionBar();
		actionBar.show();

		// Bind the views
		alarm = (Button)findViewById(R.id.button_commande);
		// The label stays until HttpAsyncTask.onPostExecute replaces it. When there is no network
		// the button is hidden instead.
		alarm.setText("Chargement...");
		champ_connexion = (TextView)findViewById(R.id.champ_connexion);
		champ_reception = (TextView)findViewById(R.id.champ_reception);
		button_capture_camera	= (Button)findViewById(R.id.button_capture_camera);
		capture_image = (ImageView)findViewById(R.id.img);
       	       textResponse = (TextView) findViewById(R.id.response);

			// Checks only that the device has an active, connected network, not that the server
			// answers. A server that does not answer shows up as a null result in HttpAsyncTask.
			if(isConnected())// This test the connection of the phone
			{
				// if connection, we set a nice green bar
				champ_connexion.setBackgroundColor(0xff00CC00);
				champ_connexion.setText("Connexion réseau");
				// execute returns at once, so the listeners below are attached before the state
				// arrives. A tap made before then starts from position false and sends "on".
				new HttpAsyncTask().execute("http://alarm-host.example/Rpi/lire_etat_alarme.php");
			}
			else
			{
				// No connection, then we show an error and hide the button
				champ_connexion.setText("Probléme avec le réseau");
				alarm.setVisibility(View.GONE);
				champ_connexion.setBackgroundColor(Color.RED);
			}
		// Toggles the alarm and sends the new state to the server through MyAsyncTask
		alarm.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
			// The state and label change before the POST is sent. For example, with position false
			// a tap shows ALARME ON, sets true and sends "on". If the post throws, MyAsyncTask
			// sets position back to false and shows ALARME OFF.
			if(position == false)
					{
						alarm.setText("ALARME ON");
						position = true;
						message = "Alarme active";
						new MyAsyncTask().execute("on");

					}
			else
					{
						alarm.setText("ALARME OFF");
						position = false;
						message = "Alarme désactivée";
						new MyAsyncTask().execute("off");
					}
				// Show which state was sent
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();

			}
		});


//This is the listener on the capture button, calling the socket
		button_capture_camera.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				capture_cameraClick();
			}

		});

	}


	// Set menu and function on items
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.items,menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		// The super result is ignored, and true is always returned, so every selection counts as
		// handled, including ids the switch does not list.
		super.onOptionsItemSelected(item);

		switch (item.getItemId())
		{
			case R.id.GPIO:
				Toast.makeText(getBaseContext(), "Selection GPIO",Toast.LENGTH_SHORT).show();
				break;
			case R.id.capteur:
				Toast.makeText(getBaseContext(), "Selection capteur", Toast.LENGTH_SHORT).show();
				break;
			case R.id.camera:
				Toast.makeText(getBaseContext(), "Selection Camera", Toast.LENGTH_SHORT).show();
				// Only the camera entry opens another screen. The other entries only show a toast.
				Intent cameraIntent = new Intent(this, camera.class);
				startActivity(cameraIntent);
				break;
		}
		return true;
	}

	// Sends the alarm state to the server in the background
	private class MyAsyncTask extends AsyncTask<String, Integer, Double>
	{
		/**
		 * Each tap creates a new task, so this flag starts false for every send.
		 */
		boolean envoye = false;
		@Override
		protected Double doInBackground(String... params)
		{
			// Send data to the servor
			postData(params[0]);
			// The Double result is never used. onPostExecute decides from envoye instead.
			return null;
		}

		// The new state could not be sent: the button goes back and says so
		protected void onPostExecute(Double result)
		{
			// Runs on the UI thread after the post. Any HTTP status counts as sent, because the
			// response is never examined.
			if(!envoye)
			{
				// Toggles rather than restoring a saved value, so it assumes position still holds
				// what this task's tap set.
				position = !position;
				alarm.setText(position ? "ALARME ON" : "ALARME OFF");
				Toast.makeText(getApplicationContext(), "Échec de l'envoi, alarme inchangée", Toast.LENGTH_LONG).show();
			}
		}
		// not used
		protected void onProgressUpdate(Integer... progress)
		{
		}
		// this is the sending part
		public void postData(String valueIWantToSend)
		{
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("http://alarm-host.example/Rpi/mise_a_jour_alarme.php");
			try
			{
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// The server receives the state as the URL-encoded form field HttpData with the
				// value "on" or "off".
				nameValuePairs.add(new BasicNameValuePair("HttpData", valueIWantToSend));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				httpclient.execute(httppost);
				// Reached only when execute returns normally. Either exception skips it and leaves
				// envoye false.
				envoye = true;
			}
			catch (ClientProtocolException e)
			{
			}
			catch (IOException e)
			{
			}
		}
	}

	//Test the data connection
	public boolean isConnected()
	{
		ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Activity.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when there is no active network, so that case also
		// returns false.
		if (networkInfo != null && networkInfo.isConnected())
			return true;
		else
			return false;
	}

	// Checks whether a remote host answers a ping
	public void liaison_raspberry()
	{
		// Création d'une InetAddress, qui nous permet d'effectuer un ping
		InetAddress in = null;
		try
		{
			in = InetAddress.getByName("www.google.fr");
		}
		catch (UnknownHostException e)
		{
			e.printStackTrace();
			// Stops when the name cannot be resolved, since there is no address to ping.
			return;
		}

		try
		{
			// Waits at most 100 ms. The boolean result is discarded, so the caller learns nothing
			// from this method.
			in.isReachable(100);
		}
		catch (IOException e)
		{
			// Problème lors de la tentative de ping
		}
	}

	// Test connection to something from phone
	public void test()
	{
		String result = "";
		try
		{
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(new HttpGet("http://www.google.fr"));
			InputStream inputStream = httpResponse.getEntity().getContent();
			// Reports only that a body stream came back; the body itself is never read.
			if(inputStream != null)
			{
				result = "Communication ";
				Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
			}
			else
			{
				result = "Did not work!";
				Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
			}
		}
		catch(Exception e)
		{
			// Every exception, including one from the network call, ends in this same toast.
			Toast.makeText(getApplicationContext(), "Did not work!", Toast.LENGTH_LONG).show();
		}
	}

	// Reads the current alarm state from the server
	private class HttpAsyncTask extends AsyncTask<String, Void, String>
	{
		
    		@Override
    		protected String doInBackground(String... urls)
    		{
			// GET gives null only when an exception occurred, which onPostExecute treats as an
			// unreachable server.
			return GET(urls[0]);
		}

    		// onPostExecute displays the results of the AsyncTask.
    		@Override
    		protected void onPostExecute(String result)
    		{
			champ_reception.setText("");

			// There are three outcomes. A null result shows unknown status, an exact "on" shows
			// on, and anything else, including an empty body or an error page, shows off. A body
			// of "on\n" still matches, because readLine drops the line end.
			if(result == null)
			{
				alarm.setText("Statut inconnu");
				Toast.makeText(getApplicationContext(), "Serveur injoignable", Toast.LENGTH_LONG).show();
			}
			else if(result.equals("on"))
			{
				alarm.setText("ALARME ON");
				position = true;
				Toast.makeText(getApplicationContext(), "Statut actuel", Toast.LENGTH_LONG).show();
			}

			else
			{
				alarm.setText("ALARME OFF");
				position = false;
				Toast.makeText(getApplicationContext(),"Statut actuel", Toast.LENGTH_LONG).show();
			}
    		}
	}

	// Performs an HTTP GET and returns the body as a string, or null when it fails
	public static String GET(String url)
	{
        		InputStream inputStream = null;
			String result = null;
		try	{
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(new HttpGet(url));
			inputStream = httpResponse.getEntity().getContent();

			// A null content stream gives a fixed text rather than null, so HttpAsyncTask displays
			// it as off.
			if(inputStream != null)
				result = convertInputStreamToString(inputStream);
			else
				result = "Probleme mon gars!";

			}
		catch (Exception e)
			{
				// String.valueOf turns a null exception message into the text "null". result stays
				// null, which the caller relies on.
				Log.d("InputStream", String.valueOf(e.getLocalizedMessage()));
			}
		return result;
    	}

	// Reads the whole stream into one string
	private static String convertInputStreamToString(InputStream inputStream) throws IOException
    	{
        		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        		String line = "";
			String result = "";
			// readLine strips line terminators and the lines are joined with no separator, so
			// "a\nb" becomes "ab".
			while ((line = bufferedReader.readLine()) != null)
				result += line;

			// The stream is closed only on success. An IOException skips the close and reaches
			// GET's catch.
			inputStream.close();
			return result;

			}


	// Downloads an image and displays it
	private class LoadImage extends AsyncTask<String, String, Bitmap>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			pDialog = new ProgressDialog(toto.this);
				pDialog.setMessage("Loading Image ....");
			pDialog.show();
		}
		protected Bitmap doInBackground(String... args)
		{
			try
				{
					// Download and decode the image
				InputStream in = (InputStream)new URL(args[0]).getContent();
				// decodeStream gives null for data that is not a decodable image, which leads to
				// the same error toast as an exception.
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				bitmap = null;
			}
		// Returns the shared field, which onPostExecute receives as image.
		return bitmap;
		}

		protected void onPostExecute(Bitmap image)
		{
			// The dialog is dismissed in both branches, so a failed load does not leave it
			// showing.
			if(image != null)
			{
				capture_image.setImageBitmap(image);
				pDialog.dismiss();
			}
		else
			{
				pDialog.dismiss();
				Toast.makeText(toto.this, "Image Does Not exist or Network Error",Toast.LENGTH_SHORT).show();
			}
		}
	}

	// Opens a socket to the raspberry, sends the capture command
	// and reads the reply
	public class MyClientTask extends AsyncTask<Void, Void, Void>
	{
		String dstAddress;
           	int dstPort;
	           String response = "";

		MyClientTask(String addr, int port)
			{
                    		dstAddress = addr;
	              		dstPort = port;
			}

		//This is the background work that will call the raspberry
		@Override
 	        protected Void doInBackground(Void... arg0)
		{
				Socket socket = null;//socket null

				try
					{
						// Phone raspberry will communicate on a specific port,
						// in an open raspberry's port ==> 8081
						socket = new Socket(dstAddress,dstPort);
						// Sending method will be printer
						// the first command will be image capture
						PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
						// The writer was created with autoflush on, so println sends the command
						// line right away.
						out.println("cmd_capture_image");

						// From there we store the reply into a buffer
						ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024);
						byte[] buffer = new byte[1024];

						int bytesRead;
						InputStream inputStream = socket.getInputStream();

					/*
						 * notice: inputStream.read() will block if no data return
					*/
						while ((bytesRead = inputStream.read(buffer)) != -1)
						{
							byteArrayOutputStream.write(buffer, 0, bytesRead);
							response = byteArrayOutputStream.toString("UTF-8");
						}
					}
				catch (UnknownHostException e)
						{
							e.printStackTrace();
							// The error text becomes response, and onPostExecute then uses it as
							// an image name like any other reply.
							response = "UnknownHostException: " + e.toString();
						}
				catch (IOException e)
					{
						e.printStackTrace();
						response = "IOException: " + e.toString();
					}
				finally
					{
						// socket stays null when the constructor threw, so there is nothing to
						// close.
						if (socket != null)
						{
								try
								{
									socket.close();
								}
						catch (IOException e)
							{
								e.printStackTrace();
						}
					}
			}
			return null;
		}

		//This is what's happened at the end of the thread
		@Override
		protected void onPostExecute(Void result)
		{
			// The response will be the name of the image
			// we have now to downloading it and display it
			// on dedicated section

			textResponse.setText(response);
			// The reply is used exactly as received, including any trailing newline. For example,
			// a reply of img1.jpg is appended to the fixed base path as WORKAREA/img1.jpg.
			nom_image = response;
			String cmd = "http://images-host.example/WORKAREA/"+nom_image;

			Toast.makeText(toto.this, cmd,Toast.LENGTH_SHORT).show();
			// The image load starts only after the socket exchange has finished, which chains the
			// two tasks.
			new LoadImage().execute(cmd);
			super.onPostExecute(result);
		}
	}

	// Asks the raspberry for a capture; MyClientTask then loads the image
	public void capture_cameraClick()
	{
	// The port is fixed. Only the address can be set, through preferences.
	int port = 8081;
	// Reads the "adress" key from the default shared preferences, and falls back to the given
	// address when the key is unset.
	String adress=PreferenceManager.getDefaultSharedPreferences(this).getString("adress", "203.0.113.10");
	MyClientTask myClientTask = new MyClientTask(adress,port);
	myClientTask.execute();
	}

}
