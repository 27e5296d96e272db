/*
 * Reads an HTTP stream on a background AsyncTask, cuts it into JPEG images by their start and end
 * markers and hands each decoded image to the UI thread, which shows it in the ImageView mv. The
 * title says connecting before the read and disconnected when the task ends by itself. Closing the
 * page cancels the task, and the loop checks for that before each byte.
 */
package com.jalnotix;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

// This page shows the live video of the raspberry's camera (MJPEG stream)

public class camera extends Activity
{
	ImageView mv;
	StreamTask stream;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera);
		mv = (ImageView)findViewById(R.id.mv);
		// Own executor: a stalled stream must not hold toto's tasks
		stream = new StreamTask();
		stream.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "http://images-host.example:8080/?action=stream");
	}

	@Override
	protected void onDestroy()
	{
		// cancel(true) also interrupts the worker. A cancelled task gets onCancelled rather than
		// onPostExecute, so the title is left as it was.
		stream.cancel(true);
		super.onDestroy();
	}

	// Reads the stream and cuts out each JPEG frame, from FF D8 to FF D9
	private class StreamTask extends AsyncTask<String, Bitmap, Void>
	{
		@Override
		protected void onPreExecute()
		{
			setTitle(R.string.title_connecting);
		}

		@Override
		protected Void doInBackground(String... urls)
		{
			try
			{
				InputStream inputStream = new BufferedInputStream(new URL(urls[0]).openStream());
				ByteArrayOutputStream frame = new ByteArrayOutputStream();
				// previous starts at 0, so a first byte of D8 or D9 is never taken for a marker.
				int previous = 0, current;
				while (!isCancelled() && (current = inputStream.read()) != -1)
				{
					if (previous == 0xFF && current == 0xD8)
					{
						// Clearing the buffer drops the part headers between images. The FF was
						// already written to the old buffer, so it is written again to begin the
						// new image.
						frame.reset();
						frame.write(previous);
					}
					frame.write(current);
					if (previous == 0xFF && current == 0xD9)
						publishProgress(BitmapFactory.decodeByteArray(frame.toByteArray(), 0, frame.size()));
					previous = current;
				}
				inputStream.close();
			}
			catch (IOException e)
			{
				Log.d("camera", e.toString());
			}
			return null;
		}

		// Shows each frame as it comes
		@Override
		protected void onProgressUpdate(Bitmap... frames)
		{
			mv.setImageBitmap(frames[0]);
		}

		@Override
		protected void onPostExecute(Void result)
		{
			setTitle(R.string.title_disconnected);
		}
	}
}
