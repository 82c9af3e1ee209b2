/*
 * Draws a month as a Monday-first grid of week rows and turns taps into day choices. time is both
 * the shown month and the selected day. numOfWeeks sets the row count, and onMeasure derives the
 * cell size from the width before onDraw and onTouchEvent use it. A tap inside the month replaces
 * time and reports onDaySelected, while a tap on a neighbouring month's day asks the callback to
 * page instead. The callback also marks holidays, which get a green underline.
 */
package sk.garbedex.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;

import sk.garbedex.C;
import sk.garbedex.R;

public class CalendarView extends View {

	/**
	 * Not copied: setTime keeps the caller's instance, and a tap inside the month replaces it with
	 * a new one.
	 */
	private Calendar time;
	private int numOfWeeks;
	private Paint dividerPaint;
	private Paint normalTextPaint;
	private Paint grayTextPaint;
	private Paint lightRed;
	private Paint green;
	private Paint whiteTextPaint;

	/**
	 * Zero until the first onMeasure, so setTime writes a height of 0 before then.
	 */
	private int dayHeight;
	private int dayWidth;

	private CalendarCallback callback;

	public CalendarView(Context context) {
		super(context);
		time = Calendar.getInstance();
		numOfWeeks = C.getNumOfWeeks(time);
		initDrawCache(context);
	}

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		time = Calendar.getInstance();
		numOfWeeks = C.getNumOfWeeks(time);
		initDrawCache(context);
	}

	public CalendarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		time = Calendar.getInstance();
		numOfWeeks = C.getNumOfWeeks(time);
		initDrawCache(context);
	}

	private void initDrawCache(Context ctx) {
		Resources res = ctx.getResources();
		dividerPaint = new Paint();
		dividerPaint.setColor(res.getColor(R.color.gray));
		dividerPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		normalTextPaint = new Paint();
		normalTextPaint.setColor(res.getColor(R.color.text));
		normalTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		normalTextPaint.setTextAlign(Paint.Align.CENTER);
		normalTextPaint.setTextSize(C.getPixelsFromDp(ctx, 14));
		normalTextPaint.setAntiAlias(true);
		normalTextPaint.setTypeface(C.getTypeface(C.HELVETICA_NEUE_LIGHT, ctx));

		grayTextPaint = new Paint();
		grayTextPaint.setColor(res.getColor(R.color.bgDarker));
		grayTextPaint.setTextAlign(Paint.Align.CENTER);
		grayTextPaint.setTextSize(C.getPixelsFromDp(ctx, 14));
		grayTextPaint.setAntiAlias(true);
		grayTextPaint.setTypeface(C.getTypeface(C.HELVETICA_NEUE_LIGHT, ctx));

		whiteTextPaint = new Paint();
		whiteTextPaint.setColor(Color.WHITE);
		whiteTextPaint.setTextAlign(Paint.Align.CENTER);
		whiteTextPaint.setTextSize(C.getPixelsFromDp(ctx, 14));
		whiteTextPaint.setAntiAlias(true);
		whiteTextPaint.setTypeface(C.getTypeface(C.HELVETICA_NEUE_LIGHT, ctx));

		lightRed = new Paint();
		lightRed.setStyle(Paint.Style.FILL_AND_STROKE);
		lightRed.setColor(res.getColor(R.color.lightRed));

		green = new Paint();
		green.setStyle(Paint.Style.FILL_AND_STROKE);
		green.setColor(res.getColor(R.color.green));
		green.setStrokeWidth(C.getPixelsFromDp(ctx, 2));
	}

	public void setTime(Calendar time) {
		this.time = time;
		numOfWeeks = C.getNumOfWeeks(time);
		Log.d("NOTICE", "Num of weeks: " + numOfWeeks);
		if (getLayoutParams() != null) {
			getLayoutParams().height = C.getNumOfWeeks(time) * dayHeight;
		}
		invalidate();
	}

	public Calendar getTime() {
		return time;
	}

	public void setCallback(CalendarCallback callback) {
		this.callback = callback;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		// A width of 1080 gives dayWidth ceil(154.3) = 155 and dayHeight (int) 139.5 = 139. The
		// height spec is ignored, so a six-row month measures 834.
		dayWidth = (int) Math.ceil(parentWidth / 7.0f);
		dayHeight = (int) (dayWidth * 0.9);
		int parentHeight = C.getNumOfWeeks(time) * dayHeight;

		setMeasuredDimension(parentWidth, parentHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Calendar today = Calendar.getInstance();

		Calendar day = (Calendar) time.clone();
		// Finds the Monday of the week holding the 1st. clear() leaves 00:00, and WEEK_OF_YEAR
		// with YEAR resolves to that week's first day; one minimal day in the first week keeps
		// the 1st of January in week 1 of its own year whatever the locale.
		day.setFirstDayOfWeek(Calendar.MONDAY);
		day.setMinimalDaysInFirstWeek(1);
		day.set(Calendar.DAY_OF_MONTH, 1);
		Calendar start = Calendar.getInstance();
		start.clear();
		start.setFirstDayOfWeek(Calendar.MONDAY);
		start.setMinimalDaysInFirstWeek(1);
		start.set(Calendar.WEEK_OF_YEAR, day.get(Calendar.WEEK_OF_YEAR));
		start.set(Calendar.YEAR, day.get(Calendar.YEAR));
		day = start;

		// x is the row and y the column; day moves forward one day per cell from the Monday found
		// above.
		for (int x = 0; x < numOfWeeks; x++) {
			for (int y = 0; y < 7; y++) {
				// Days outside the shown month are grey. The selected cell gets a gray fill, and
				// today's red fill with white text is drawn over it when both fall on the same
				// cell.
				Paint font = (day.get(Calendar.MONTH) == time.get(Calendar.MONTH)) ? normalTextPaint
						: grayTextPaint;
				if (day.get(Calendar.DAY_OF_YEAR) == time.get(Calendar.DAY_OF_YEAR)
						 && day.get(Calendar.YEAR) == time.get(Calendar.YEAR)) {
					canvas.drawRect(dayWidth * y, dayHeight * x, dayWidth
							* (y + 1), dayHeight * (x + 1), dividerPaint);
				}

				if (day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)
						 && day.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
					canvas.drawRect(dayWidth * y, dayHeight * x, dayWidth
							* (y + 1), dayHeight * (x + 1), lightRed);
					font = whiteTextPaint;
				}
				// Centred horizontally, with the baseline at 60% of the cell height.
				canvas.drawText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)),
						dayWidth * y + dayWidth / 2, dayHeight * x + dayHeight
								* 0.6f, font);
				// The holiday underline sits at 75% of the cell height and spans 31% to 69% of its
				// width.
				if (callback != null && callback.isHoliday(day)) {
					canvas.drawLine(dayWidth * y + dayWidth * 0.31f, dayHeight
							* x + dayHeight * 0.75f, dayWidth * (y + 1)
							- dayWidth * 0.31f, dayHeight * x + dayHeight
							* 0.75f, green);
				}
				day.add(Calendar.DAY_OF_YEAR, 1);
			}
		}

		// Lines between rows only. The vertical loop starts at 0, so it draws the left edge but
		// not the right.
		for (int i = 1; i < numOfWeeks; i++) {
			canvas.drawLine(0, dayHeight * i, canvas.getWidth(),
					dayHeight * i, dividerPaint);
		}

		// Draw vertical lines.
		for (int i = 0; i < 7; i++) {
			canvas.drawLine(dayWidth * i, 0, dayWidth * i, canvas.getHeight(),
					dividerPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// As in onDraw, x is the row and y the column. With 155x139 cells, a release at (400,
			// 300) gives row 2, column 2, which is 16 days after the grid's first Monday.
			int x = (int) (event.getY() / dayHeight);
			int y = (int) (event.getX() / dayWidth);

			Calendar day = (Calendar) time.clone();
			day.setFirstDayOfWeek(Calendar.MONDAY);
			day.setMinimalDaysInFirstWeek(1);
			day.set(Calendar.DAY_OF_MONTH, 1);
			Calendar start = Calendar.getInstance();
			start.clear();
			start.setFirstDayOfWeek(Calendar.MONDAY);
			start.setMinimalDaysInFirstWeek(1);
			start.set(Calendar.WEEK_OF_YEAR, day.get(Calendar.WEEK_OF_YEAR));
			start.set(Calendar.YEAR, day.get(Calendar.YEAR));
			day = start;
			day.add(Calendar.DAY_OF_YEAR, (x * 7) + y);

			// A day in the shown month becomes the new time, as a fresh instance no longer shared
			// with the caller of setTime.
			if (day.get(Calendar.MONTH) == time.get(Calendar.MONTH)) {
				time = day;
				if (callback != null) {
					callback.onDaySelected(day);
				}
			} else {
				if (callback != null) {
					// An earlier year, or the same year with an earlier month, pages back. A
					// late-December cell in a January grid has the earlier year.
					if ((day.get(Calendar.YEAR) == time.get(Calendar.YEAR) && day
							.get(Calendar.MONTH) < time.get(Calendar.MONTH))
							|| day.get(Calendar.YEAR) < time.get(Calendar.YEAR)) {
						callback.prevMonth();
					} else {
						callback.nextMonth();
					}
				}
			}

			invalidate();
		}
		// Every event is consumed, so the view keeps receiving the gesture through ACTION_UP.
		return true;
	}
}
