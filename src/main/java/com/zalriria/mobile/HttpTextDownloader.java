/*
 * Background task that fetches one URL and returns the whole response body as a string. The URL is
 * logged first when URL logging is on. On any exception it logs the error and returns an empty
 * string, so callers see a failure and an empty body the same way. Callers override onPostExecute
 * to use the text.
 */
package com.zalriria.mobile;

import android.os.AsyncTask;

import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

public class HttpTextDownloader extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... astrUrls) {
        String strRet;
        
        try {
        	assert 1 == astrUrls.length : "HttpTextDownloader.doInBackground expecting exactly one URL, but found " + astrUrls.length;
			if (Settings.getLogUrls()) {
				Util.log(astrUrls[0]);
			}
			URL url = new URL(astrUrls[0]);
			URLConnection connection = url.openConnection();
			// Delimiting on the start of input reads the whole stream as one token.
			Scanner s = new Scanner(connection.getInputStream()).useDelimiter("\\A");
		    // An empty stream has no token, so it returns an empty string rather than throwing.
		    strRet = s.hasNext() ? s.next() : "";
		    s.close();
        } catch (Exception oException) {
        	Util.log("Exception (HttpTextDownloader.doInBackground): " + oException.getMessage());
        	strRet = "";
        }
        
        return strRet;
    }
}
