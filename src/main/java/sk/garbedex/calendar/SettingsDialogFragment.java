/*
 * Shows a dialog for picking a daily notification option and hour, each from a string array read
 * from resources, starting from the indices last stored in the "settings" preferences. The arrow
 * buttons step the two index fields cyclically and refresh the labels, and the listeners share
 * these fields. Cancel switches notifications off, while submit stores both indices and schedules
 * a repeating daily broadcast through the alarm service. onCreateDialog must run before either
 * button listener fires, because both use the mSettings and dialog fields it sets.
 */
package sk.garbedex.calendar;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;

import sk.garbedex.C;
import sk.garbedex.R;

public class SettingsDialogFragment extends DialogFragment {
	private SharedPreferences mSettings;
	private String[] days;
	private String[] hours;
	private Dialog dialog;
	/**
	 * These defaults match the fallback values read from preferences in onCreateDialog, so a first
	 * run without stored values shows the same selection.
	 */
	private int day = 1;
	private int hour = 11;
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		mSettings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
		days = getActivity().getResources().getStringArray(R.array.notificationSettings);
		hours = getActivity().getResources().getStringArray(R.array.hours);
		
		// Both values are indices into the days and hours arrays, not a day count or a clock hour,
		// and each is used directly as the label index.
		day = mSettings.getInt(C.notifications_days, 1);
		hour = mSettings.getInt(C.notifications_hours, 11);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		View vv = getActivity().getLayoutInflater().inflate(R.layout.dialog_notification, null);
		
		// If inflation yields no view, the dialog is still created, just without content or
		// listeners.
		if (vv != null) {
			TextView title = ((TextView)vv.findViewById(R.id.notification_popup_title));
			title.setTypeface(C.getTypeface(C.HELVETICA_NEUE_CONDENSED_BOLD, getActivity()));
			
			final TextView hours_label = ((TextView)vv.findViewById(R.id.notification_popup_hours_label));
			hours_label.setText(hours[hour]);
			final TextView days_label = ((TextView)vv.findViewById(R.id.notification_popup_days_label));
			days_label.setText(days[day]);
			
			Button dismiss = (Button)vv.findViewById(R.id.notification_popup_cancel);
			dismiss.setTypeface(C.getTypeface(C.HELVETICA_NEUE_CONDENSED_BOLD, getActivity()));
			dismiss.setOnClickListener(onDismiss);
			Button submit = (Button)vv.findViewById(R.id.notification_popup_submit);
			submit.setOnClickListener(onSubmit);
			
			vv.findViewById(R.id.popup_button_next_day).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {					
					// The index wraps forward: with three entries, index 2 goes back to 0.
					day = (day +1) % days.length;
					days_label.setText(days[day]);
				}
			});
			vv.findViewById(R.id.popup_button_prev_day).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The index wraps backward, so with 24 entries index 0 becomes 23.
					day = (day == 0) ? days.length -1 : day - 1;
					days_label.setText(days[day]);
				}
			});
			vv.findViewById(R.id.popup_button_next_hour).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hour = (hour +1) % hours.length;
					hours_label.setText(hours[hour]);
				}
			});
			vv.findViewById(R.id.popup_button_prev_hour).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hour = (hour == 0) ? hours.length - 1 : hour - 1;
					hours_label.setText(hours[hour]);
				}
			});
			
			
			submit.setTypeface(C.getTypeface(C.HELVETICA_NEUE_CONDENSED_BOLD, getActivity()));
		}
		
		builder.setView(vv);

		dialog = builder.create();

		return dialog;
	}
	
	/**
	 * This field is initialised when the fragment is constructed, but it only reads dialog and
	 * mSettings when clicked, and by then onCreateDialog has set them.
	 */
	View.OnClickListener onDismiss = new View.OnClickListener() {			
		@Override
		public void onClick(View v) {
			dialog.dismiss();
			mSettings.edit().putBoolean(C.notifications_onOff, false).commit();			
		}
	};
	
	View.OnClickListener onSubmit = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			// commit writes synchronously, so both indices are persisted before the alarm is set.
			mSettings.edit()
					 .putInt(C.notifications_days, day)
					 .putInt(C.notifications_hours, hour)
					 .commit();
			
			Intent i = new Intent(C.NOTIFCATION_ACTION);
			AlarmManager mgr = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);

			// Only the hour and minute are replaced, so the seconds and milliseconds stay as they
			// were at the moment of submit.
			Calendar newCal = Calendar.getInstance();
			// The stored hour index is shifted by one here: index 11 sets hour 12, minute 0, today or,
			// once that has passed, tomorrow.
			newCal.set(Calendar.HOUR_OF_DAY, hour + 1);
			newCal.set(Calendar.MINUTE, 0);
			if (newCal.before(Calendar.getInstance()))
				newCal.add(Calendar.DAY_OF_YEAR, 1);

			// The same action and request code 0 identify one PendingIntent across submits, so
			// cancel removes the alarm set by an earlier submit and only one repeating alarm
			// remains.
			PendingIntent pending = PendingIntent.getBroadcast(getActivity(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
			mgr.cancel(pending);			
			mgr.setRepeating(AlarmManager.RTC_WAKEUP, newCal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pending);
			
			dialog.dismiss();
		}
	};

}
