/*
 * Posts a feast reminder when its broadcast arrives. If reminders are on in the "settings"
 * preferences (default on), it looks ahead the configured number of days (default 1) and finds the
 * feast on that date. When that feast is religious, it posts a notification with the feast's
 * description that opens MainActivity when tapped. Any exception is caught and printed, so a
 * failing lookup posts nothing.
 */
package sk.garbedex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Calendar;
import java.util.List;

import sk.garbedex.data.Feast;
import sk.garbedex.data.FeastProvider;

public class UpdateNotification extends BroadcastReceiver
{


	@Override
	public void onReceive(Context context, Intent intent)
		{Log.d("NOTICE","Notification Broadcast Recevied!");
			try
				{SharedPreferences mSettings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
			if(mSettings.getBoolean(C.notifications_onOff,true))
			{NotificationCompat.Builder builder=new NotificationCompat.Builder(context);
			int days=mSettings.getInt(C.notifications_days,1);
				String[] dayLebels=context.getResources().getStringArray(R.array.feastTomorow);
				// days doubles as the index into the feastTomorow labels, so it must be within
				// that array's length.
				String label=dayLebels[days];
				builder.setContentTitle(label);
				Calendar feast=Calendar.getInstance();
				// The default Calendar is lenient, so a day past the year's end rolls into the
				// next year, e.g. day 365 plus 1 in a 365-day year becomes day 1 of the next, and
				// the YEAR comparison below still matches.
				feast.set(Calendar.DAY_OF_YEAR,feast.get(Calendar.DAY_OF_YEAR)+days);
				FeastProvider prov = FeastProvider.getInstacne(context);
				List<Feast> all=prov.getAllFeasts(null,0,0);
				// The provider is closed as soon as the list is loaded.
				prov.close();
				Feast actualFeast=null;
				// The first feast with the same day of year and year wins.
				for(Feast f:all)
					if(f.getDate().get(Calendar.DAY_OF_YEAR)==feast.get(Calendar.DAY_OF_YEAR)&&f.getDate().get(Calendar.YEAR)==feast.get(Calendar.YEAR))
						{actualFeast=f;
						break;}
				if(actualFeast==null||!actualFeast.isReligious())
					Log.d("NOTICE","No feast found");
				else
				{builder.setContentText(actualFeast.getDescription());
						builder.setSmallIcon(R.drawable.ic_stat_garbedex_marker);

								Intent resultIntent=new Intent(context,MainActivity.class);
								PendingIntent resultPendingIntent=PendingIntent.getActivity(context,0,resultIntent,PendingIntent.FLAG_UPDATE_CURRENT);
								builder.setContentIntent(resultPendingIntent);
							builder.setOngoing(false);
							builder.setAutoCancel(true);
							Notification mNotification=builder.build();

							// DEFAULT_ALL turns on the default sound, vibration and lights.
							mNotification.defaults=Notification.DEFAULT_ALL;


							NotificationManager mNotificationManager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

							// A fixed id means a newer reminder replaces one still shown.
							int NOTIFICATION_ID=4;
							mNotificationManager.notify(NOTIFICATION_ID,mNotification);
						}
						
						
		}
	} catch (Exception e)
	{e.printStackTrace();
	}
}
}
