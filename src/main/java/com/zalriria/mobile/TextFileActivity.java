/*
 * Shows text downloaded from the URL passed in EXTRA_URL. Text is cached per URL in a static map,
 * so a later visit in the same process shows it at once. On a cache miss, downloadFile shows the
 * loading view and runs HttpTextDownloader. Its result is trimmed, padded, cached and displayed on
 * the UI thread, while a null or empty result shows the error layout, from which onRetry starts
 * the download again.
 */
package com.zalriria.mobile;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

public class TextFileActivity 
    extends ActionActivity
  {
    public static final String EXTRA_URL = "com.zalriria.mobile.extra.textFile.url";
    /**
     * The map is static, so entries outlive each activity instance. Only non-empty, already padded
     * text is ever stored, and nothing shown here removes entries.
     */
    private static HashMap<String,String> GmapFiles = new HashMap<String,String>(); // URL => text
    
    private String mstrUrl;
    private View mviewError;
    private LoadingView mviewLoading;
    private TextView mtextFile;

    @Override public boolean isMenuEnabled ()
      {
        return false;
      }

    @Override
    protected void onCreate (Bundle oInstance)
      {
        try
          {
            super.onCreate (oInstance);
            setContentView (R.layout.activity_text_file);
          
            // getStringExtra throws when the extra is missing. The catch below only logs it, and
            // the views are then never set up.
            mstrUrl = Util.getStringExtra (getIntent(), EXTRA_URL);
          
            mviewError = Util.getView (this, R.id.layoutError);
            mviewLoading = Util.getView (this, R.id.imgLoading);
            mtextFile = Util.getView (this, R.id.textFile);
          
            String strFile = GmapFiles.get (mstrUrl);
          
            // An empty cached value is treated like a miss and downloads again.
            if ((strFile != null) && (strFile.length() > 0))
              {
                mviewError.setVisibility (View.INVISIBLE);
                mviewLoading.hide ();
                mtextFile.setText (strFile);
              }
            else
              downloadFile ();
          }
        catch (Exception x)
          {
            Util.log ("Exception (TextFileActivity.onCreate): " + x.getMessage ());
          }
      }

    private void downloadFile ()
      {
        mviewError.setVisibility (View.INVISIBLE);
        mviewLoading.show ();
      
        new HttpTextDownloader ()
          {
            @Override
            protected void onPostExecute (final String strFile)
              {
                // The result handling is posted to the UI thread because it touches views and the
                // shared cache.
                runOnUiThread (new Runnable()
                  {
                    @Override
                    public void run()
                      {
                        try
                          {
                            mviewLoading.hide ();
                  
                            if ((strFile != null) && (strFile.length() > 0))
                              {
                                // Example: "  Terms\n" becomes "Terms" followed by four CRLF
                                // pairs, which leaves blank space below the last line.
                                String strTrimmedFile = strFile.trim() + "\r\n\r\n\r\n\r\n";
                                GmapFiles.put (mstrUrl, strTrimmedFile);
                                mtextFile.setText (strTrimmedFile);
                              }
                            else
                              {
                                // On failure the error layout shows while any earlier text stays
                                // in the text view.
                                mviewError.setVisibility (View.VISIBLE);
                              }
                          }
                        catch (Exception x)
                          {
                            Util.log ("Exception (TextFileActivity.downloadFile): " + x.getMessage ());
                          }
                      }
                  });
              }
          }.execute (mstrUrl);
      }

    public void onRetry (View view)
      {
        downloadFile ();
      }

  }
