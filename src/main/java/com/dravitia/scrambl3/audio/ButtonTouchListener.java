package com.dravitia.scrambl3.audio;

import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a button pressed while it is touched. It returns false, so the click still happens.
 */
public class ButtonTouchListener implements View.OnTouchListener {
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				v.setPressed(true);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				v.setPressed(false);
				break;
		}
		return false;
	}
}
