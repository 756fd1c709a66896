/*
 * Spinner image that is shown either centred in its RelativeLayout parent or centred on a given
 * point, and then rotates until hidden. Both show methods rewrite the layout rules and call
 * startAnimation, which brings the view to the front and starts an endless rotation. hide stops
 * the rotation and makes the view invisible. A parent that is not a RelativeLayout makes the cast
 * fail, and show only logs the exception.
 */
package com.zalriria.mobile;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class LoadingView extends ImageView {

	LoadingView(Context oContext) {
		super(oContext);
	}

	/**
	 * The attribute constructors are the ones the framework calls when the view is inflated from a
	 * layout.
	 */
	public LoadingView(Context oContext, AttributeSet oAttributes) {
		super(oContext, oAttributes);
	}

	public LoadingView(Context oContext, AttributeSet oAttributes, int iStyle) {
		super(oContext, oAttributes, iStyle);
	}
	
	public void show() {
		try {
	    	RelativeLayout.LayoutParams pos = (RelativeLayout.LayoutParams)getLayoutParams();
	    	// Passing 0 removes a rule, so the top-left alignment from show(x, y) does not
	    	// conflict with centring.
	    	pos.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
	    	pos.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
	    	pos.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    	pos.addRule(RelativeLayout.CENTER_VERTICAL);
	    	setLayoutParams(pos);
			startAnimation();
		} catch (Exception oException) {
           Util.log("Exception (LoadingView.show): " + oException.getMessage());
        }
	}

	public void show(float fX, float fY) {
		try {
	    	RelativeLayout.LayoutParams pos = (RelativeLayout.LayoutParams)getLayoutParams();
	    	pos.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
	    	pos.addRule(RelativeLayout.CENTER_VERTICAL, 0);
	    	pos.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	    	pos.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    	// Margins put the view's centre on the point; for example, a 48-pixel-wide view at x =
	    	// 200 gets a left margin of 176. Before the first layout the width is 0, so the margin
	    	// equals x.
	    	pos.leftMargin = (int)fX - getWidth() / 2;
	    	pos.topMargin = (int)fY - getHeight() / 2;
	    	setLayoutParams(pos);
			startAnimation();
		} catch (Exception oException) {
           Util.log("Exception (LoadingView.show(x, y)): " + oException.getMessage());
        }
	}
	
	private void startAnimation() {
        bringToFront();
		setVisibility(View.VISIBLE);
		RotateAnimation rotate;
	    // Rotates about the view's own centre, a full turn every Util.MS_PER_SEC milliseconds at
	    // constant speed, repeating without end.
	    rotate = new RotateAnimation(0.0f, 360.0f,
	    		Animation.RELATIVE_TO_SELF, 0.5f,
	    		Animation.RELATIVE_TO_SELF, 0.5f);
	    rotate.setInterpolator(new LinearInterpolator());
	    rotate.setRepeatCount(Animation.INFINITE);
	    rotate.setDuration(Util.MS_PER_SEC);
	    startAnimation(rotate);
	}

	public void hide() {
		try {
			clearAnimation();
			// INVISIBLE keeps the view's space in the layout, so showing it again does not shift
			// its siblings.
			setVisibility(View.INVISIBLE);
		} catch (Exception oException) {
           Util.log("Exception (LoadingView.hide): " + oException.getMessage());
        }
	}
}
