/*
 * Provides a VideoView whose measured size comes only from the parent's measure specs, not from
 * the video's own dimensions. Key events and the prepared listener are passed unchanged to
 * VideoView.
 */
package com.brareto.calligraphy.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.VideoView;

public class CustomVideoView extends VideoView {
	public CustomVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomVideoView(Context context) {
		super(context);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return super.onKeyDown(keyCode, event);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// fill the space given by the parent, ignoring the video's aspect ratio
		int width = getDefaultSize(0, widthMeasureSpec);
		// getDefaultSize with 0 returns the spec size for EXACTLY and AT_MOST, and 0 for an
		// UNSPECIFIED spec, so a wrap_content parent that gives no limit measures this view as
		// zero.
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		super.setOnPreparedListener(l);

	}

}
