/*
 * Decodes drawable resources down-sampled to fit a target view size, returning the first resource
 * in a list that decodes. Each candidate is first measured with a bounds-only pass, and a sample
 * size is picked from its aspect ratio. The real decode is then retried at doubling sample sizes.
 * decode runs the search on the calling thread, while doInBackground runs the same search as an
 * AsyncTask.
 */
package com.zalriria.mobile;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

public class ImageDecoder extends AsyncTask<Integer, Void, Bitmap> {

	private 	Resources 	mResources;
	private 	float 		mfViewAspect;
	private		float		mfViewWidth;
	private		float 		mfViewHeight;
	
	ImageDecoder(Resources resources, int iViewWidth, int iViewHeight) {
		mResources = resources;
		mfViewWidth = iViewWidth;
		mfViewHeight = iViewHeight;
		// Stored as floats so the aspect ratio and the sample counts keep their fractions.
		mfViewAspect = mfViewWidth / mfViewHeight;
	}
	
    /**
     * Tries the ids in order and returns the first non-null bitmap, or null if all fail or an
     * exception is thrown.
     */
    public Bitmap decode(Integer ... aidResources) {
        Bitmap imgBitmap;

        try {
        	for (int i = 0; i < aidResources.length; i += 1) {
        		imgBitmap = decodeSampledBitmapFromResource(aidResources[i]);
        		if (null != imgBitmap) {
        			return imgBitmap;
        		}
        	}
        } catch (Exception oException) {
           Util.log("Exception (ImageDecoder.doInBackground): " + oException.getMessage());
        }
        return null;
    }
    
    @Override
	protected Bitmap doInBackground(Integer ... aidResources) {
        Bitmap imgBitmap;

        try {
        	for (int i = 0; i < aidResources.length; i += 1) {
        		imgBitmap = decodeSampledBitmapFromResource(aidResources[i]);
        		if (null != imgBitmap) {
        			return imgBitmap;
        		}
        	}
        } catch (Exception oException) {
           Util.log("Exception (ImageDecoder.doInBackground): " + oException.getMessage());
        }
        return null;
    }

    private Bitmap decodeSampledBitmapFromResource(int idImage) {
        // First decode with inJustDecodeBounds = true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(mResources, idImage, options);
        int iImageWidth = options.outWidth;
        float fSamplesNeeded, fImageHeight = options.outHeight, fImageWidth = options.outWidth;
        float fImageAspect = fImageWidth / fImageHeight;
        
        // Calculate inSampleSize
        if (fImageAspect > mfViewAspect) {
        	fSamplesNeeded = fImageHeight / mfViewHeight;
        } else {
        	fSamplesNeeded = fImageWidth / mfViewWidth;
        }
        options.inSampleSize = Math.max(1, Math.round(fSamplesNeeded));
        // RGB_565 stores two bytes per pixel and drops alpha, halving memory against ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        
        // Up to four decodes, at sample sizes s, 2s, 4s and 8s. A null bitmap, or one not narrower
        // than the source when s > 1, moves on to the next size.
        for (int i = 0; i < 4; i += 1) {
	        Bitmap imgBitmap = BitmapFactory.decodeResource(mResources, idImage, options);
	        if (null != imgBitmap) {
	        	if (1 == options.inSampleSize || imgBitmap.getWidth() < iImageWidth) {
	        		return imgBitmap;
	        	}
	        }
	        options.inSampleSize *= 2;
        }
        return null;
    }
}
