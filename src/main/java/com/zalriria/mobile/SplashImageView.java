package com.zalriria.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SplashImageView
    extends ImageView
  {
    //Implement one of the constructors of ImageView
    SplashImageView (Context oContext)
      {
        super (oContext);
      }

    public SplashImageView (Context oContext, AttributeSet oAttributes)
      {
        super (oContext, oAttributes);
      }

    public SplashImageView (Context oContext, AttributeSet oAttributes, int nDefaultStyle)
      {
        super (oContext, oAttributes, nDefaultStyle);
      }

    /**
     * Tries splash_high first and falls back to splash_low. If both fail to decode, the view keeps
     * whatever image it had.
     */
    @Override
    protected void onSizeChanged (int iNewWidth, int iNewHeight, int iOldWidth, int iOldHeight)
      {
        try
          {
            super.onSizeChanged (iNewWidth, iNewHeight, iOldWidth, iOldHeight);
            Bitmap bmpScaled = new ImageDecoder (getResources (), iNewWidth, iNewHeight)
                .decode (R.drawable.splash_high, R.drawable.splash_low);
            if (bmpScaled != null)
              {
                setImageBitmap (bmpScaled);
                return;
              }
            
            Util.log ("SplashImageView.onSizeChanged: Error decoding splash screen image");
          }
        catch (Exception x)
          {
            Util.log ("Exception (SplashImageView.onSizeChanged): " + x.getMessage ());
          }
      }

  }
