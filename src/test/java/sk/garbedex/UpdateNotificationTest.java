/*
 * Checks the daily notification alarm from start to end: a helper sets the notice period to two
 * days, stores one feast, sends the alarm's broadcast and returns what the notification manager
 * then holds. Only a religious feast exactly that many days ahead should give a notification, with
 * the period's title and the feast's description as its text.
 */
package sk.garbedex;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sk.garbedex.data.Feast;
import sk.garbedex.data.FeastProvider;

@RunWith(RobolectricTestRunner.class)
public class UpdateNotificationTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Stores a feast that many days ahead, then the daily alarm's broadcast arrives. */
	private List<Notification> alarmWithFeastAhead(int feastDays, boolean religious) {
		// The period of 2 is what the tests match against: a feast 2 days ahead fits it and one 1
		// day ahead does not.
		app.getSharedPreferences("settings", 0).edit().putInt(C.notifications_days, 2).commit();
		Calendar date = Calendar.getInstance();
		date.add(Calendar.DAY_OF_YEAR, feastDays);
		FeastProvider.getInstacne(app).addFeast(new Feast(date, "Narodenie Pána", religious));
		// The feast is written and the database closed before the broadcast, so the alarm's
		// handling reads from the database and not from this call's state.
		FeastProvider.getInstacne(app).close();

		app.sendBroadcast(new Intent(C.NOTIFCATION_ACTION));
		// Runs the main looper until it is idle, so the broadcast's receiver has run before the
		// notifications are read.
		shadowOf(getMainLooper()).idle();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void religiousFeastThatManyDaysAheadIsAnnounced() {
		List<Notification> posted = alarmWithFeastAhead(2, true);
		assertEquals(1, posted.size());
		// The title is the entry of the feastTomorow array at the index equal to the period, here
		// 2.
		assertEquals(app.getResources().getStringArray(R.array.feastTomorow)[2], posted.get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Narodenie Pána", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void otherDayOrNonReligiousFeastIsNotAnnounced() {
		// Both calls share one database, so the second also sees the first call's feast; neither
		// is a religious feast 2 days ahead, so both lists stay empty.
		assertTrue(alarmWithFeastAhead(1, true).isEmpty());
		assertTrue(alarmWithFeastAhead(2, false).isEmpty());
	}
}
