/*
 * Hosts the month grid and a day detail panel inside a snapping scroll view, and sits between the
 * grid and an outer CalendarCallback: taps and buttons pass through it, it rewrites the headline
 * and description, then forwards the chosen day outward. onCreateView must run first, because it
 * loads the shared month and day names, inflates root and binds mCalendar. It also schedules a
 * daily notification alarm when none is registered, and it stores the notification switch in the
 * "settings" preferences. The scroll view stays invisible until normalizeHeights has sized the
 * lower container and scrolled toward desiredFocus.
 */
package sk.garbedex.calendar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import sk.garbedex.C;
import sk.garbedex.R;

public class CalendarFragment extends Fragment implements CalendarCallback {

	/**
	 * Shared by every instance; gives the headline date as two-digit day, two-digit month and
	 * four-digit year, separated by dots.
	 */
	private static final SimpleDateFormat format = new SimpleDateFormat(
			"dd.MM.yyyy");

	/**
	 * Direction applied once heights are normalized; only View.FOCUS_UP or View.FOCUS_DOWN cause a
	 * scroll, and any other value leaves the position as laid out.
	 */
	private int desiredFocus;
	private CalendarScrollView root;
	private CalendarView mCalendar;
	/**
	 * Day to show before the view exists; onCreateView hands it to mCalendar, and from then on
	 * getFragmentTime reads the view's own instance.
	 */
	private Calendar time;
	/**
	 * Outer listener. Every use is null-checked, and with none set the day buttons cross month
	 * borders inside the grid itself.
	 */
	private CalendarCallback callback;
	private SharedPreferences mSettings;
	/**
	 * Set once normalizeHeights has applied a non-zero height; it stops the layout listener, the
	 * one-second fallback and the zero-height retries from running it again.
	 */
	private boolean calendarInitSuccess;

	/**
	 * Static and loaded once. months is indexed by Calendar.MONTH (0 to 11) and days by
	 * DAY_OF_WEEK - 1.
	 */
	private static String[] months;
	private static String[] days;

	public CalendarFragment() {
		this(View.FOCUS_DOWN);
	}

	public CalendarFragment(int scroll) {
		desiredFocus = scroll;
		time = Calendar.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {


		// Check for alarm and possibly reset.
		mSettings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
		// Matches the pending intent built below by action and request code 0. FLAG_NO_CREATE
		// returns null instead of creating one, so a non-null result is taken to mean the alarm is
		// already set.
		Intent intent = new Intent(C.NOTIFCATION_ACTION);
		boolean alarmUp = (PendingIntent.getBroadcast(getActivity(), 0, intent,
                PendingIntent.FLAG_NO_CREATE) != null);

		if (alarmUp) {
			Log.d("myTag", "Alarm is already active");
		} else {
			Log.d("NOTICE", "Reactivating alarm");
			int hour = mSettings.getInt(C.notifications_hours, 11);
			AlarmManager alarmMgr = (AlarmManager) getActivity()
					.getSystemService(Context.ALARM_SERVICE);
			Calendar cal = Calendar.getInstance();
			// Fires one hour after the stored setting: with the default 11 the first run is at
			// 12:00 today, or tomorrow once that has passed. Calendar is lenient, so 23 becomes
			// 00:00 the next day.
			cal.set(Calendar.HOUR_OF_DAY, hour + 1);
			cal.set(Calendar.MINUTE, 0);
			if (cal.before(Calendar.getInstance()))
				cal.add(Calendar.DAY_OF_YEAR, 1);
			PendingIntent pi = PendingIntent.getBroadcast(getActivity(), 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			// Drops any alarm on the same pending intent, then repeats daily from cal and wakes
			// the device.
			alarmMgr.cancel(pi);
			alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
					AlarmManager.INTERVAL_DAY, pi);
		}


            // Init static values
            if (months == null || days == null) {
                months = getActivity().getResources().getStringArray(
                        R.array.months);
                days = getActivity().getResources().getStringArray(R.array.days);
            }

		// Init View
		root = (CalendarScrollView) inflater.inflate(R.layout.fragment_calendar,
				container, false);

		// With a null root all view setup is skipped, and initScrollView then does nothing.
		if (root != null) {
			// Init Calendar and Header

			mCalendar = (CalendarView) root.findViewById(R.id.calendar_view);
			mCalendar.setCallback(this);

			// Set time & header
			mCalendar.setTime(time);

			TextView month_label = (TextView) root
					.findViewById(R.id.text_month_name);
			month_label.setText(months[mCalendar.getTime().get(Calendar.MONTH)]);
			month_label.setTypeface(C.getTypeface(C.HELVETICA_NEUE_LIGHT,
					getActivity()));
			// Returning true consumes the touch at the label, so it is not handed back to the
			// parents' onTouchEvent.
			month_label.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					return true;
				}
			});

            View weeklabels = root.findViewById(R.id.dayLabels);
            weeklabels.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });

			TextView headline = (TextView) root
					.findViewById(R.id.text_day_headline);
			headline.setTypeface(C.getTypeface(C.HELVETICA_NEUE_CONDENSED_BOLD,
					getActivity()));

			TextView desc = (TextView) root.findViewById(R.id.text_day_desc);
			desc.setTypeface(C.getTypeface(C.HELVETICA_NEUE_LIGHT,
					getActivity()));

			// Init buttons
			ImageButton prevMonth = (ImageButton) root.findViewById(R.id.button_prev_month);
			// Month paging is left wholly to the outer callback; with none set, these buttons do
			// nothing.
			prevMonth.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (callback != null) {
						callback.prevMonth();
					}
				}
			});

			ImageButton nextMonth = (ImageButton) root.findViewById(R.id.button_next_month);
			nextMonth.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (callback != null) {
						callback.nextMonth();
					}
				}
			});

			ImageButton prevDay = (ImageButton) root.findViewById(R.id.button_prev_day);
			prevDay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Works on a clone, so the view's instance changes only if the step stays
					// inside the shown month.
					Calendar day = (Calendar) mCalendar.getTime().clone();
					day.add(Calendar.DAY_OF_YEAR, -1);

					// && binds tighter than ||, so the step stays in the grid when it keeps both
					// month and year, or when there is no callback. From the 1st of January the
					// clone gives month 11, which passes >= 0 but fails the year test, so
					// prevMonth is called.
					if (day.get(Calendar.MONTH) >= mCalendar.getTime().get(
							Calendar.MONTH)
							&& day.get(Calendar.YEAR) == mCalendar.getTime()
									.get(Calendar.YEAR) || callback == null) {
						mCalendar.setTime(day);
						updateDayLabels();
					} else {
						callback.prevMonth();
					}
				}
			});

			ImageButton nextDay = (ImageButton) root.findViewById(R.id.button_next_day);
			nextDay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Calendar day = (Calendar) mCalendar.getTime().clone();
					day.add(Calendar.DAY_OF_YEAR, 1);

					// Mirrors the previous-day rule. From the 31st of December the clone gives
					// month 0, which passes <= 11 but fails the year test, so nextMonth is called.
					if (day.get(Calendar.MONTH) <= mCalendar.getTime().get(
							Calendar.MONTH)
							&& day.get(Calendar.YEAR) == mCalendar.getTime()
									.get(Calendar.YEAR) || callback == null) {
						mCalendar.setTime(day);
						updateDayLabels();
					} else {
						callback.nextMonth();
					}
				}
			});

			TextView notificationLabel = (TextView) root
					.findViewById(R.id.notification_settings_label);
			notificationLabel.setTypeface(C.getTypeface(
					C.HELVETICA_NEUE_CONDENSED_BOLD, getActivity()));

			CheckBox onOff = (CheckBox) root
					.findViewById(R.id.notification_settings_checkbox);
			// A missing preference counts as on; this only ever checks the box and never clears
			// it.
			if (mSettings.getBoolean(C.notifications_onOff, true)) {
				onOff.setChecked(true);
			}
			onOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton,
						boolean b) {
					// commit writes synchronously. Switching on also opens the settings dialog;
					// switching off only stores false.
					mSettings.edit().putBoolean(C.notifications_onOff, b)
							.commit();
					if (b) {
						DialogFragment mDialog = new SettingsDialogFragment();
						mDialog.show(getActivity().getSupportFragmentManager(),
								"settingsDialog");
					}
				}
			});

		}

		initScrollView(desiredFocus);
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("NOTICE", "Resume");
		// The listener is attached by now, so a change from unchecked to checked here also stores
		// the value and opens the settings dialog.
		CheckBox onOff = (CheckBox) root
				.findViewById(R.id.notification_settings_checkbox);
		if (mSettings.getBoolean(C.notifications_onOff, true)) {
			onOff.setChecked(true);
		}
		updateDayLabels();
	}

	public boolean isCalendarVisible() {
		return root.getScrollY() == 0;
	}

	public void hideCalendar() {
		// Goes through CalendarScrollView.fullScroll, which also cuts the description to one line
		// and locks scrolling.
		root.fullScroll(View.FOCUS_DOWN);
	}

	public Calendar getFragmentTime() {
		// Once onCreateView has run, this returns the view's live instance, not a copy.
		return mCalendar != null ? mCalendar.getTime() : time;
	}

	public void setTime(Calendar time) {
		// The field keeps a clone, but the caller's own instance is set to 00:01 and handed to the
		// view, which keeps it, so later edits by the caller reach the grid.
		this.time = (Calendar) time.clone();
		time.set(Calendar.HOUR_OF_DAY, 0);
		time.set(Calendar.MINUTE, 1);
		if (mCalendar != null) {
			mCalendar.setTime(time);
		}
		// Labels need root and an attached activity for strings; before onCreateView or after
		// detaching, only the time is stored.
		if (root != null && getActivity() != null) {
			Log.d("NOTICE", "SetTime");
			updateDayLabels();
		}
	}

	public void setCallback(CalendarCallback callback) {
		this.callback = callback;
		// invalidate redraws with the new callback's holidays and refreshes the labels, but only
		// once the view exists and is attached.
		invalidate();
	}

	private void updateDayLabels() {
		// Relies on mCalendar, months and days, all of which are set in onCreateView.
		Calendar now = Calendar.getInstance();

		String headline = "";
		boolean holiday = false;
		if (callback != null && callback.isHoliday(mCalendar.getTime())) {
			holiday = true;
		}
		// A holiday suppresses the "today" prefix. Matching uses day-of-year plus year, so the
		// same day in another year does not count.
		if (!holiday && now.get(Calendar.DAY_OF_YEAR) == mCalendar.getTime().get(Calendar.DAY_OF_YEAR)
				 && now.get(Calendar.YEAR) == mCalendar.getTime().get(Calendar.YEAR)) {
			headline += getActivity().getString(R.string.today_is) + " ";
		}

		TextView month_label = (TextView) root
				.findViewById(R.id.text_month_name);
		month_label.setText(months[mCalendar.getTime().get(Calendar.MONTH)]);

		headline += format.format(mCalendar.getTime().getTime());
		headline += ", ";
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so a Monday reads days[1].
		headline += days[mCalendar.getTime().get(Calendar.DAY_OF_WEEK) - 1];

		TextView headlineView = (TextView) root
				.findViewById(R.id.text_day_headline);
		TextView descView = (TextView) root.findViewById(R.id.text_day_desc);

		if (holiday) {
			headline += ", ";
			headline += getActivity().getString(R.string.religous);	
		}
		headlineView.setText(headline);
		
		// Reports the shown day outward. When reached through onDaySelected, the callback hears
		// the same day twice, once here and once there.
		if (callback != null) {
			descView.setText(callback.getDayDesc(mCalendar.getTime()));
			callback.onDaySelected(mCalendar.getTime());
		}
	}

	private void initScrollView(final int fullScroll) {
		if (root != null) {
			Log.d("NOTICE", "InitScrollView");
			// Kept hidden and locked until normalizeHeights sizes the lower container, so the
			// unsized first layout is not shown.
			calendarInitSuccess = false;
			root.setScrollingEnabled(false);
			root.setVisibility(View.INVISIBLE);
			// Lets the scroll view switch the description between one and ten lines as it snaps.
			root.setText((TextView) root.findViewById(R.id.text_day_desc));

			RelativeLayout handle = (RelativeLayout) root
					.findViewById(R.id.menuHandle);
			handle.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					// On press the scroll view is unlocked, the description expanded and the down
					// event forwarded so a drag can start from it. Returning false leaves the
					// handle's own touch handling running, which fires the click listener below.
					if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
						root.setScrollingEnabled(true);
						((TextView) root.findViewById(R.id.text_day_desc))
								.setMaxLines(10);
						root.onTouchEvent(motionEvent);
					}
					return false;
				}
			});

			handle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// A tap goes the way the last fullScroll stored, so repeated taps alternate
					// between top and bottom.
					root.toogle();
				}
			});

			/* Init ScrollView */
			ViewTreeObserver observer = root.getViewTreeObserver();
			// Runs once, because the listener removes itself after the first global layout;
			// releases before Jelly Bean need the older method name.
			if (observer != null) {
				observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if (!calendarInitSuccess) {
							normalizeHeights(fullScroll);
						}
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
							root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						} else {
							root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}
					}
				});
			}

			/* If not initialized in 1s, finish anyway */
			root.postDelayed(new Runnable() {
				// Fallback when no layout pass has finished normalizing within 1000 ms; the flag
				// skips it if the listener already did.
				@Override
				public void run() {
					if (!calendarInitSuccess) {
						normalizeHeights(fullScroll);
					}
				}
			}, 1000);
		}
	}

	private void normalizeHeights(final int direction) {
		final LinearLayout activityLayout = (LinearLayout) root.findViewById(R.id.containerActivity);

		int height = root.getHeight();

		// Height 0 means root is not laid out yet. The call reposts itself until a size exists or
		// another path has succeeded.
		if (height == 0) {
			root.post(new Runnable() {
				@Override
				public void run() {
					if (!calendarInitSuccess) {
						normalizeHeights(direction);
					}
				}
			});
		} else {
			if (activityLayout.getLayoutParams() != null) {
				// Change activity container height
				activityLayout.getLayoutParams().height = height -  C.getPixelsFromDp(getActivity(), 73);
			}

			// The scroll is posted so it runs after the new height applies, and it reposts until
			// the offset fits: 0 for FOCUS_UP, non-zero for FOCUS_DOWN.
			if (direction == View.FOCUS_UP || direction == View.FOCUS_DOWN) {
				activityLayout.post(new Runnable() {
					@Override
					public void run() {
						root.fullScroll(direction);
						if ((direction == View.FOCUS_UP && root.getScrollY() != 0)
								|| (direction == View.FOCUS_DOWN && root
										.getScrollY() == 0)) {
							activityLayout.post(this);
						}
					}
				});
			}
			// Set before the posted scroll runs, so later triggers stop while the scroll loop
			// finishes on its own.
			calendarInitSuccess = true;
			root.setVisibility(View.VISIBLE);
		}
	}

	public void invalidate() {
		if (root != null && getActivity() != null) {
			mCalendar.invalidate();
			updateDayLabels();
		}
	}

	@Override
	public void nextMonth() {
		if (callback != null) {
			callback.nextMonth();
		}
	}

	@Override
	public void prevMonth() {
		if (callback != null) {
			callback.prevMonth();
		}
	}

	@Override
	public void onDaySelected(Calendar day) {
		// Keeps the view's instance itself, so after a tap this fragment and the grid share one
		// object.
		this.time = day;
		updateDayLabels();
		if (callback != null) {
			callback.onDaySelected(day);
		}
	}

	@Override
	public boolean isHoliday(Calendar day) {
		// Without an outer callback no day is a holiday, and descriptions are null.
		return (callback != null) && callback.isHoliday(day);
	}

	@Override
	public String getDayDesc(Calendar day) {
		return (callback != null) ? callback.getDayDesc(day) : null;
	}

}
