/*
 * Background task that fetches one image URL and decodes the response into a Bitmap. The URL is
 * logged first when URL logging is on. Any exception is logged and gives a null result, and
 * callers override onPostExecute to use the bitmap.
 */
package com.zalriria.mobile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class HttpImageDownloader extends AsyncTask<String, Void, Bitmap> {
	
	@Override
	protected Bitmap doInBackground(String... astrUrls) {
		Bitmap	imgBitmap;
		
		try {
			// Checked only when assertions are enabled; otherwise any extra URLs are ignored and
			// only the first is used.
			assert 1 == astrUrls.length : "HttpImageDownloader.doInBackground expecting exactly one URL, but found " + astrUrls.length;
			if (Settings.getLogUrls()) {
				Util.log(astrUrls[0]);
			}
	         URL url = new URL(astrUrls[0]);
	         URLConnection connection = url.openConnection();
	         InputStream input = connection.getInputStream();
	         // decodeStream returns null for data it cannot decode, so null means either a failed
	         // download or an undecodable image.
	         imgBitmap = BitmapFactory.decodeStream(input);
	         input.close();
        } catch (Exception oException) {
	         Util.log("Exception (HttpImageDownloader.doInBackground): " + oException.getMessage());
	         imgBitmap = null;
        }
        return imgBitmap;
    }
}
