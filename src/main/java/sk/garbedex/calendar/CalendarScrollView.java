/*
 * Vertical scroll view that snaps to its top or bottom and locks itself after each snap.
 * fullScroll stores the opposite direction for toogle and switches the registered text between ten
 * lines at the top and one at the bottom. Scrolling stays off until setScrollingEnabled(true).
 */
package sk.garbedex.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

public class CalendarScrollView extends ScrollView {

	private boolean mScrollable = true;
	private TextView text;
	private int direction = View.FOCUS_UP;

	public CalendarScrollView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public void setText(TextView text) {
		this.text = text;
	}

	public void setScrollingEnabled(boolean enabled) {
		this.mScrollable = enabled;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		boolean result;
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			result = mScrollable ? super.onTouchEvent(e) : false;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			result = super.onTouchEvent(e);
			// Compares the screen-relative raw Y with the view height: with height 1000, a release
			// at raw Y 700 snaps to the top.
			if (e.getRawY() > 0.6 * getHeight()) {
				fullScroll(View.FOCUS_UP);
				direction = View.FOCUS_DOWN;
			} else {
				fullScroll(View.FOCUS_DOWN);
				direction = View.FOCUS_UP;
			}
			break;
		default:
			result = super.onTouchEvent(e);
			break;
		}
		return result;
	}

	@Override
	public boolean fullScroll(int direction) {
		boolean ret = super.fullScroll(direction);
		if (text != null) {
			if (direction == View.FOCUS_UP) {
				text.setMaxLines(10);
			} else {
				text.setMaxLines(1);
			}
		}
		this.direction = direction == View.FOCUS_UP ? View.FOCUS_DOWN : View.FOCUS_UP;
		mScrollable = false;
		return ret;
	}
	
	public void toogle() {
		fullScroll(direction);
		mScrollable = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While locked, children keep every touch and no drag can start.
		return mScrollable && super.onInterceptTouchEvent(ev);
	}

}
