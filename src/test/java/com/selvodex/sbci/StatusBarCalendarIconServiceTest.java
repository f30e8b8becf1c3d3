/*
 * Drives StatusBarCalendarIconService under Robolectric with the extras a companion app sends,
 * then checks the foreground notification, stored preferences, scheduled alarms and receivers it
 * leaves behind. Each test builds its intent from companionIntent and overrides single extras. The
 * id extra picks the behaviour seen here: 0 is the companion's start, 1 removes the icon and
 * stops, and 2 is what the service's alarms and restarts send. Expected texts are derived from
 * today's date in the yyyy-MM-dd format that companionIntent passes.
 */
package com.selvodex.sbci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class StatusBarCalendarIconServiceTest {
	private static final String CALENDAR_APP = "com.example.calendar";

	private final Application app = RuntimeEnvironment.getApplication();
	private final Calendar today = Calendar.getInstance();
	private final String date = DateFormat.format("yyyy-MM-dd", today).toString();

	@Before
	public void installCalendarApp() throws Exception {
		StartService.installLauncher(CALENDAR_APP);
	}

	private Intent companionIntent() {
		return new Intent(app, StatusBarCalendarIconService.class)
				.putExtra("id", 0)
				.putExtra("titleName", "My Calendar")
				.putExtra("dateFormat", "yyyy-MM-dd")
				.putExtra("packageName", CALENDAR_APP);
	}

	/**
	 * Each call creates a new service instance and delivers one start with flags 0 and start id 1.
	 */
	private static ServiceController<StatusBarCalendarIconService> start(Intent intent) {
		return Robolectric.buildService(StatusBarCalendarIconService.class, intent).create().startCommand(0, 1);
	}

	/**
	 * Returns the notification given to startForeground, or null when the service never went
	 * foreground.
	 */
	private static Notification shown(ServiceController<StatusBarCalendarIconService> service) {
		return shadowOf(service.get()).getLastForegroundNotification();
	}

	/**
	 * String.valueOf turns a missing extra into the text "null" instead of throwing, so
	 * comparisons still run.
	 */
	private static String extra(Notification n, String key) {
		return String.valueOf(n.extras.getCharSequence(key));
	}

	/**
	 * Returns the first scheduled alarm whose PendingIntent carries this action, or null; null is
	 * how tests prove an alarm was cancelled.
	 */
	private ScheduledAlarm alarm(String action) {
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm;
			}
		}
		return null;
	}

	/**
	 * Both alarms and the restart receiver must start this service class with id 2.
	 */
	private void assertStartedWithId2(Intent started) {
		assertEquals(StatusBarCalendarIconService.class.getName(), started.getComponent().getClassName());
		assertEquals(2, started.getIntExtra("id", -1));
	}

	@Test
	public void showsTodaysDateIconThatOpensTheCompanionApp() {
		ServiceController<StatusBarCalendarIconService> service = start(companionIntent());

		Notification n = shown(service);
		assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());
		assertEquals("My Calendar", extra(n, Notification.EXTRA_TITLE));
		assertEquals(date, extra(n, Notification.EXTRA_TEXT));
		// Icons are laid out 31 per weekday starting at it0: on Tuesday the 15th, DAY_OF_WEEK is
		// 3, so the slot is (3-1)*31 + 15 - 1 = 76 and the icon is it076. Saturday the 31st gives
		// the highest slot, 216.
		int slot = (today.get(Calendar.DAY_OF_WEEK) - 1) * 31 + today.get(Calendar.DATE) - 1;
		// This relies on it0 onward having consecutive resource ids.
		assertEquals(R.drawable.it0 + slot, n.getSmallIcon().getResId());
		// Slot 0 is named it0, while every other slot is zero-padded to three digits.
		assertEquals("it" + (slot == 0 ? "0" : String.format("%03d", slot)),
				app.getResources().getResourceEntryName(n.getSmallIcon().getResId()));
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(CALENDAR_APP, shadowOf(n.contentIntent).getSavedIntent().getComponent().getPackageName());
	}

	@Test
	public void addsTheLunarDateInEachOfTheFourLayouts() {
		CalcCalendar lunar = new CalcCalendar();
		lunar.sol2lun(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DATE));
		int m = lunar.mMon, d = lunar.mDay;
		// With lunar month 2 and day 1 the four suffixes are " (2/1)", " (2, 1)", " (1/2)" and "
		// (1, 2)".
		String[] expected = {" (" + m + "/" + d + ")", " (" + m + ", " + d + ")", " (" + d + "/" + m + ")", " (" + d + ", " + m + ")"};
		for (int type = 1; type <= 4; type++) {
			Notification n = shown(start(companionIntent().putExtra("lunarType", type)));
			assertEquals(date + expected[type - 1], extra(n, Notification.EXTRA_TEXT));
		}
		// A lunarType outside 1..4 adds no suffix.
		assertEquals(date, extra(shown(start(companionIntent().putExtra("lunarType", 5))), Notification.EXTRA_TEXT));
	}

	@Test
	public void smallNotiUsesBigTextStyle() {
		Notification n = shown(start(companionIntent().putExtra("smallnoti", 1)));

		assertEquals("My Calendar", extra(n, Notification.EXTRA_TITLE_BIG));
		assertEquals(date, extra(n, Notification.EXTRA_SUMMARY_TEXT));
		assertEquals(Notification.BigTextStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
	}

	@Test
	public void laterStartsWithoutExtrasUseTheStoredSettings() {
		// The first start saves its extras to the default shared preferences, such as TITLE_NAME.
		start(companionIntent().putExtra("lunarType", 1));
		assertEquals("My Calendar", PreferenceManager.getDefaultSharedPreferences(app).getString("TITLE_NAME", null));

		// Only id 2 is sent, as the alarms do, so the title and the lunar suffix must come from
		// what was stored.
		Notification byAlarm = shown(start(new Intent(app, StatusBarCalendarIconService.class).putExtra("id", 2)));
		assertEquals("My Calendar", extra(byAlarm, Notification.EXTRA_TITLE));
		assertTrue(extra(byAlarm, Notification.EXTRA_TEXT).startsWith(date + " ("));

		ServiceController<StatusBarCalendarIconService> sticky = Robolectric.buildService(StatusBarCalendarIconService.class).create();
		// A null intent, as for a sticky restart, must also fall back to the stored settings and
		// produce the same text.
		sticky.get().onStartCommand(null, 0, 1);
		assertEquals(extra(byAlarm, Notification.EXTRA_TEXT), extra(shown(sticky), Notification.EXTRA_TEXT));
	}

	@Test
	public void errorsReplaceTitleAndIconAndTheLastFailureWins() {
		// Each row gives the title, date format and package, followed by the expected error title.
		// The last row fails on all three but still shows error4, so the package error overrides
		// the others.
		String[][] cases = {
			{"", "yyyy-MM-dd", CALENDAR_APP, app.getString(R.string.error3)},
			{"My Calendar", "", CALENDAR_APP, app.getString(R.string.error2)},
			{"My Calendar", "yyyy-MM-dd", "com.example.missing", app.getString(R.string.error4)},
			{"My Calendar", "yyyy-MM-dd", "", app.getString(R.string.error4)},
			{"", "", "com.example.missing", app.getString(R.string.error4)},
		};
		for (String[] c : cases) {
			Intent intent = companionIntent()
					.putExtra("titleName", c[0])
					.putExtra("dateFormat", c[1])
					.putExtra("packageName", c[2]);
			Notification n = shown(start(intent));
			assertEquals(c[3], extra(n, Notification.EXTRA_TITLE));
			// Every failure also swaps in the ierr icon.
			assertEquals(R.drawable.ierr, n.getSmallIcon().getResId());
		}
	}

	@Test
	public void iconLiteIsObeyedOnlyWhenItMatchesTheAsset() {
		// iconLite 1 leaves no foreground notification, while 0 still shows one.
		assertNull(shown(start(companionIntent().putExtra("iconLite", 1))));
		assertNotNull(shown(start(companionIntent().putExtra("iconLite", 0))));
	}

	@Test
	public void id1RemovesTheIconAndStopsLeavingNoAlarm() {
		ServiceController<StatusBarCalendarIconService> service = start(companionIntent());

		// id 1 goes to the same running service as its second start.
		service.withIntent(new Intent(app, StatusBarCalendarIconService.class).putExtra("id", 1)).startCommand(0, 2);

		assertTrue(shadowOf(service.get()).isForegroundStopped());
		assertTrue(shadowOf(service.get()).getNotificationShouldRemoved());
		// Stopping must also unregister the screen-on receiver.
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_ON)));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		// Destroying after an id 1 stop must not schedule a restart, and the day alarm must be
		// gone too.
		service.destroy();
		assertNull(alarm("com.selvodex.sbci.RESTART_ALARM"));
		assertNull(alarm("com.selvodex.sbci.DAY_ALARM"));
	}

	@Test
	public void destroyedWhileActiveRestartsThroughTheAlarmAndTheReceiver() throws Exception {
		// Destroying the service without an id 1 stop schedules RESTART_ALARM, repeating every
		// 5000 ms.
		start(companionIntent()).destroy();

		ScheduledAlarm restart = alarm("com.selvodex.sbci.RESTART_ALARM");
		assertEquals(5000L, restart.interval);
		restart.operation.send();
		// Idling the main looper runs the receiver that the alarm's broadcast reaches, which then
		// starts the service.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertStartedWithId2(started);

		// The restarted service cancels RESTART_ALARM and sets DAY_ALARM again.
		Robolectric.buildService(StatusBarCalendarIconService.class, started).create().startCommand(0, 1);
		assertNull(alarm("com.selvodex.sbci.RESTART_ALARM"));
		assertNotNull(alarm("com.selvodex.sbci.DAY_ALARM"));
	}

	@Test
	public void dayAlarmAndScreenOnRefreshTheIcon() throws Exception {
		ServiceController<StatusBarCalendarIconService> service = start(companionIntent());

		ScheduledAlarm day = alarm("com.selvodex.sbci.DAY_ALARM");
		Calendar trigger = Calendar.getInstance();
		trigger.setTimeInMillis(day.triggerAtTime);
		// today is moved to tomorrow here; nothing later in this test reads it as today.
		today.add(Calendar.DATE, 1);
		assertEquals(today.get(Calendar.DAY_OF_YEAR), trigger.get(Calendar.DAY_OF_YEAR));
		// The day alarm fires 30 seconds after midnight of the next day and then repeats daily.
		assertEquals(30, trigger.get(Calendar.HOUR_OF_DAY) * 3600 + trigger.get(Calendar.MINUTE) * 60 + trigger.get(Calendar.SECOND));
		assertEquals(AlarmManager.INTERVAL_DAY, day.interval);

		day.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		// The day alarm first restarts this service with id 2, and then starts
		// com.selvodex.sbc.StatusBarCalendarService.
		assertStartedWithId2(shadowOf(app).getNextStartedService());
		assertEquals("com.selvodex.sbc.StatusBarCalendarService", shadowOf(app).getNextStartedService().getComponent().getClassName());

		for (String action : new String[] {Intent.ACTION_SCREEN_ON, Intent.ACTION_DATE_CHANGED}) {
			Notification before = shown(service);
			app.sendBroadcast(new Intent(action));
			shadowOf(Looper.getMainLooper()).idle();
			// assertNotSame checks identity, so each broadcast must post a new Notification object
			// even if its text is unchanged.
			assertNotSame(before, shown(service));
		}
	}
}
