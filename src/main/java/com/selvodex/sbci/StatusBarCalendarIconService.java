/*
 * Keeps an ongoing foreground notification whose small icon shows the current date. It refreshes
 * that notification on start commands, screen-on, date change and a daily alarm. onStartCommand
 * merges intent extras with saved preferences, arms the daily alarm and receiver once per active
 * run, then calls SetIcon. SetIcon reads calendartype.bin, picks a drawable by offset from it0 or
 * ir0 and builds the notification. While gServiceType is 1, onDestroy removes the icon and daily
 * alarm and arms a five-second restart alarm; the receiver turns that alarm into a new start, and
 * onCreate cancels it again.
 */
package com.selvodex.sbci;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class StatusBarCalendarIconService extends Service {

	/**
	 * Set to 1 from the first full start until a stop command or onDestroy. It gates
	 * SetRepeatAlarm so gReceiver is registered once, and it decides whether onDestroy schedules a
	 * restart.
	 */
	int		gServiceType = 0;
	int		gSmallNoti = 0;
	int		gLunarType = 0;
	String	gPackageName = "";
	String	gDateFormat = "";
	String	gTitleName = "";
	private AlarmManager	mAlarm;
	private String mChannelId;
	/**
	 * Registered by SetRepeatAlarm; it ignores the broadcast's content and rebuilds the
	 * notification for the current date.
	 */
	private BroadcastReceiver gReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context dummyContext, Intent dummyIntent) {
			SetIcon();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		if(Build.VERSION.SDK_INT >= 26)
		{
			final NotificationManager mNM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			final NotificationChannel mChannel = new NotificationChannel("cid", "Notification", NotificationManager.IMPORTANCE_MIN);

			mChannel.setShowBadge(false);
			mNM.createNotificationChannel(mChannel);
			mChannelId = mChannel.getId();
		}
		mAlarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		// A new instance is running, so any restart alarm left by an earlier onDestroy is
		// cancelled. The PendingIntent matches because its action and request code equal those
		// used in SetAlarm.
		KillAlarm();
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		if(gServiceType ==1)
		{
			RemoveIcon();
			RemoveRepeatAlarm();
		}
		super.onDestroy();
		// The restart alarm is armed only when the service was active. A stop command with id 1
		// zeroes gServiceType first, so after that stop the service does not come back.
		if(gServiceType ==1)
		{
			SetAlarm();
			gServiceType = 0;
		}
	}
	
	public void KillAlarm() {
		Intent intent = new Intent("com.selvodex.sbci.RESTART_ALARM");
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);

		try	{
			mAlarm.cancel(sender);
		} catch (Exception e) { }
	}

	public void SetAlarm() {
		Intent intent = new Intent("com.selvodex.sbci.RESTART_ALARM");
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);

		try	{
			// ELAPSED_REALTIME does not wake the device. The first broadcast comes 5000 ms from
			// now and then every 5000 ms until KillAlarm cancels it.
			mAlarm.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 5000L, 5000L, sender);
		} catch (Exception e) { }
	}

	private void RemoveIcon() {
		try {
			stopForeground(true);
		} catch(Exception e)	{ }
	}
		
	private void SetRepeatAlarm() {
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		calendar.setTimeInMillis(System.currentTimeMillis());
		// Today at 00:00:30 local time plus one day gives the next 00:00:30. For example, at 14:20
		// on the 9th the first alarm fires at 00:00:30 on the 10th, then daily.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 30);
		calendar.set(Calendar.MILLISECOND, 0);
		Intent intent = new Intent("com.selvodex.sbci.DAY_ALARM");
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
		try {
			mAlarm.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, sender);
		} catch(Exception e)	{ }
				
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_DATE_CHANGED);
		registerReceiver(gReceiver, intentFilter);
	}
	private void RemoveRepeatAlarm() {
		Intent intent = new Intent("com.selvodex.sbci.DAY_ALARM");
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
		try {
			mAlarm.cancel(sender);
			// unregisterReceiver throws if gReceiver is not registered, as on a stop command
			// before any full start; the alarm has already been cancelled by then.
			unregisterReceiver(gReceiver);
		} catch(Exception e)	{ }
				
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int serviceType;
		
		// The system passes a null intent when it restarts a sticky service, and this is handled
		// as a refresh from the saved preferences.
		if(intent == null)
		{
			intent = new Intent();
			serviceType = 0;
		}
		else
		{
			serviceType = intent.getIntExtra("id", -1);
		}
		int liteType = intent.getIntExtra("iconLite", -1);
		// When iconLite is given, it must equal the byte at offset 5 of calendartype.bin. A
		// mismatch, end of file or read error turns the command into a no-op that still returns
		// START_STICKY.
		if(liteType >= 0)
		{
			try
			{
				InputStream is=getAssets().open("calendartype.bin");
				is.skip(5);
				if(liteType != is.read())
				{
					serviceType = -1;
				}
				is.close();
			}
			catch(Exception e)
			{
				serviceType = -1;
			}
		}
		if(serviceType == -1)
		{
			return START_STICKY;
		}
		// gServiceType is cleared before stopSelf, so onDestroy neither repeats the cleanup nor
		// arms the restart alarm. START_NOT_STICKY keeps the system from restarting the service.
		if(serviceType == 1)
		{
			RemoveIcon();
			RemoveRepeatAlarm();
			gServiceType = 0;
			stopSelf();
			return START_NOT_STICKY;
		}
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Every setting follows the same rule: a non-negative int or non-null string extra is
		// saved and used, and otherwise the saved value is loaded. A start carrying only id 2
		// therefore keeps the last configuration.
		gSmallNoti = intent.getIntExtra("smallnoti", -1);
		if(gSmallNoti >= 0)	{
			S.SetIntPreference(pref, "SMALL_NOTI", gSmallNoti);
		} else {
			gSmallNoti = S.GetIntPreference(pref, "SMALL_NOTI", 0);
		}
		gLunarType = intent.getIntExtra("lunarType", -1);
		if(gLunarType >= 0)	{
			S.SetIntPreference(pref, "LUNAR_TYPE", gLunarType);
		} else {
			gLunarType = S.GetIntPreference(pref, "LUNAR_TYPE", 0);
		}
		gPackageName = intent.getStringExtra("packageName");
		if(gPackageName != null) {
			S.SetStringPreference(pref, "PACKAGE_NAME", gPackageName);
		} else {
			gPackageName = S.GetStringPreference(pref, "PACKAGE_NAME", "");
		}
		gDateFormat = intent.getStringExtra("dateFormat");
		if(gDateFormat != null) {
			S.SetStringPreference(pref, "DATE_FORMAT", gDateFormat);
		} else {
			gDateFormat = S.GetStringPreference(pref, "DATE_FORMAT", "");
		}
		gTitleName = intent.getStringExtra("titleName");
		if(gTitleName != null) {
			S.SetStringPreference(pref, "TITLE_NAME", gTitleName);
		} else {
			gTitleName = S.GetStringPreference(pref, "TITLE_NAME", "");
		}
		if(gServiceType == 0)
		{ 
			gServiceType = 1;
			SetRepeatAlarm();
		}
		SetIcon();
		
		return START_STICKY;
	}
	
	private void SetIcon()
	{
		GregorianCalendar	cal = new GregorianCalendar();
		Date	dt = cal.getTime();
		int	dayIndex;
		
		dayIndex = cal.get(Calendar.DATE)-1;

		int	calendarType = 0;
		long	baseTime = 0L;
		int	colorType = 0;
		int	errorCode = 0;
		
		// calendartype.bin: calendar type, base time in minutes (4 bytes, little endian), one skipped byte, color type
		try
		{
			InputStream is=getAssets().open("calendartype.bin");
			calendarType = is.read();
			try
			{
				int baseMinutes = 0;
				for(int	i = 0;	i <4;	i++)
				{
					// Bytes 1 to 4 are combined low byte first. For example, bytes 16, 1, 0, 0
					// give 16 + 256 = 272 minutes, which is 16,320,000 ms.
					baseMinutes |= is.read() << (i * 8);
				}
				baseTime = baseMinutes * 60000L;
				is.skip(1);
				colorType = is.read();
				try
				{
					is.close();
				}
				catch(Exception e)
				{
				}
			}
			catch(Exception e)
			{
				colorType = 0;
			}
		}
		catch(Exception e)
		{
			calendarType = 0;
		}
			
		int	resId;
		if(calendarType < 2)
		{
			int	dif;
			if(calendarType == 1)
			{
				dif = cal.get(Calendar.MONTH);
			}
			else
			{
				dif = cal.get(Calendar.DAY_OF_WEEK) - 1;
			}
			// Each row holds 31 icons, with the row set by the month (calendarType 1) or the
			// weekday from Sunday 0 (otherwise). For example, 15 March gives 2*31+14 = 76, so the
			// icon is it0+76, and the largest value, 11*31+30 = 371, stays below 372. The
			// drawables from it0 and ir0 onward must have consecutive ids.
			dif = dif * 31 + dayIndex;
			if(dif < 0 || dif >= 372)
			{
				resId = R.drawable.ierr;
				errorCode = R.string.error1;
			}
			else
			{
				if(colorType == 0)
				{
					resId = R.drawable.it0 + dif;
				}
				else
				{
					resId = R.drawable.ir0 + dif;
				}
			}
		}
		else
		{
			// This counts whole days since baseTime, truncated. For example, 3.5 days after
			// baseTime gives 3 and the icon it0+3; any time before baseTime, or 372 or more days
			// after it, gives ierr.
			int dif = (int)((cal.getTimeInMillis() - baseTime) / AlarmManager.INTERVAL_DAY);
			
			if(dif < 0 || dif >= 372)
			{
				resId = R.drawable.ierr;
				errorCode = R.string.error5;
			}
			else
			{
				if(colorType == 0)
				{
					resId = R.drawable.it0 + dif;
				}
				else
				{
					resId = R.drawable.ir0 + dif;
				}
			}
		}
		
		// Date Format
		String	s;
		// Without a pattern the locale's long date format still fills the text, but error2 is
		// raised.
		if(gDateFormat != null && gDateFormat.length() > 0) {
			s = DateFormat.format(gDateFormat, cal).toString();
		} else {
			java.text.DateFormat df = DateFormat.getLongDateFormat(this);
			s = df.format(dt);
			errorCode = R.string.error2;
		}
		
		// Lunar Date
		if(gLunarType > 0)	{
			CalcCalendar cc = new CalcCalendar();
			cc.sol2lun(dt.getYear()+1900, dt.getMonth()+1, dt.getDate());
			
			if(gLunarType == 1)	{
				// For a month of 3 and a day of 7, values 1 to 4 append " (3/7)", " (3, 7)", "
				// (7/3)" or " (7, 3)"; values above 4 append nothing.
				s += String.format(" (%d/%d)", cc.mMon, cc.mDay);
			} else if(gLunarType == 2) {
				s += String.format(" (%d, %d)", cc.mMon, cc.mDay);
			} else if(gLunarType == 3) {
				s += String.format(" (%d/%d)", cc.mDay, cc.mMon);
			} else if(gLunarType == 4) {
				s += String.format(" (%d, %d)", cc.mDay, cc.mMon);
			}
		}
		
		// Title Name
		if(gTitleName == null || gTitleName.length() == 0) {
			errorCode = R.string.error3;
		}
		
		// Launch intent of the target package
		Intent intent = null;
		if(gPackageName != null && gPackageName.length() > 0) {
			PackageManager manager = getPackageManager();
			try {
				intent = manager.getLaunchIntentForPackage(gPackageName);
			} catch(Exception e) {
			}
		}
		if(intent == null) {
			intent = new Intent();
			errorCode = R.string.error4;
		}

		// The checks run in order, so the last one that fails decides the message. Any error
		// replaces the title with that string and the icon with ierr.
		if(errorCode != 0) {
			gTitleName = getResources().getString(errorCode);
			resId = R.drawable.ierr;
		}

		NotificationCompat.Builder builder;
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// From API 26 the MIN-importance channel sets the priority. Earlier versions use
		// PRIORITY_MIN on the notification itself.
		if(Build.VERSION.SDK_INT >= 26)
		{
			builder = new NotificationCompat.Builder(this, mChannelId);
			if(gSmallNoti == 1)
			{
				NotificationCompat.BigTextStyle bts = new NotificationCompat.BigTextStyle();
				bts.setBigContentTitle(gTitleName);
				bts.setSummaryText(s);
				builder.setStyle(bts);
			}
			else
			{
				builder.setContentTitle(gTitleName);
				builder.setContentText(s);
			}
		}
		else
		{
			builder = new NotificationCompat.Builder(this);
			builder.setPriority(NotificationCompat.PRIORITY_MIN);
			builder.setContentTitle(gTitleName);
			builder.setContentText(s);
		}
		builder.setSmallIcon(resId);
		builder.setAutoCancel(false);
		builder.setOngoing(true);
		builder.setShowWhen(false);
		builder.setContentIntent(contentIntent);
		
		try	{
			// Reusing id 1 makes each SetIcon call replace the same notification, and
			// stopForeground(true) in RemoveIcon removes it.
			startForeground(1, builder.build());
		} catch (Exception e) { }
	}
	
}
