/*
 * Sets the splash picture each time the view's size changes, decoding it with ImageDecoder to fit
 * the new width and height from the two splash drawables. If decoding gives null or throws, the
 * failure is logged and the current image stays. decodeSampledBitmapFromResource is a separate
 * decoder: it reads the image bounds, picks a sample size from the aspect ratios, and retries with
 * larger samples.
 */
package com.zalriria.mobile;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

    @Override
    protected void onSizeChanged (int iNewWidth, int iNewHeight, int iOldWidth, int iOldHeight)
      {
        try
          {
            super.onSizeChanged (iNewWidth, iNewHeight, iOldWidth, iOldHeight);
            // A new bitmap is decoded for every size change, so rotation or relayout decodes again
            // at the new size.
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

    /**
     * Returns a bitmap reduced by a power-of-two style sample in RGB_565, or null after four
     * rejected attempts or on any exception.
     */
    private Bitmap decodeSampledBitmapFromResource (int idImage, int iViewWidth, int iViewHeight)
      {
        try
          {
            // First decode with inJustDecodeBounds=true to check dimensions
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only decoding fills outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true;
            Resources resources = getResources ();
            BitmapFactory.decodeResource (resources, idImage, options);
          
            // The full width is kept so the loop can tell whether sampling really shrank the
            // result.
            int iImageWidth = options.outWidth;
            // The view's width and height are used swapped here
            float fViewAspect = ((float) iViewHeight) / iViewWidth;
            float fImageAspect = ((float) options.outWidth) / options.outHeight;
            float fSampleSize;
            
            // Example: a 2000x1000 image has aspect 2, and a 400x800 view gives a swapped aspect
            // of 800/400 = 2. Since 2 is not greater than 2, the sample is 2000/800 = 2.5, which
            // rounds to 3.
            if (fImageAspect > fViewAspect)
              fSampleSize = ((float) options.outHeight) / iViewWidth;
            else 
              fSampleSize = ((float) options.outWidth) / iViewHeight;

            // Calculate inSampleSize; never below 1, or a view over twice the image's size gives 0,
            // which every try below rejects and doubling leaves at 0.
            options.inSampleSize = Math.max (1, Math.round (fSampleSize));
          
            // Decode bitmap with inSampleSize set
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inJustDecodeBounds = false;
            
            // Each rejected result doubles the sample. Starting from 3, the tries are 3, 6, 12 and
            // 24.
            for (int i = 0; i < 4; ++i)
              {
                Bitmap bmResult = BitmapFactory.decodeResource (resources, idImage, options);
                // A result is accepted when no sampling was asked for or when it is narrower than
                // the original. A null result never passes.
                if ((bmResult != null) && ((1 == options.inSampleSize) || (bmResult.getWidth() < iImageWidth)))
                    return (bmResult);
                options.inSampleSize *= 2;
              }
          }
        catch (Exception x)
          {
            Util.log ("Exception (SplashImageView.decodeSampledBitmapFromResource): " + x.getMessage ());
          }
        
        return (null);
      }

  }
