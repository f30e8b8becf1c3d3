/*
 * Builds a start intent for StatusBarCalendarIconService from system properties, runs the service
 * under Robolectric and prints the notification it leaves. A property that is not set leaves its
 * extra out, so the service sees only what was given. installLauncher is shared with
 * StatusBarCalendarIconServiceTest, whose @Before uses it to fake the companion app.
 */
package com.selvodex.sbci;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The start: does the host's part of Android for the companion app's start of
 * StatusBarCalendarIconService, under Robolectric, and prints what the status bar then shows.
 * The extras come from -D properties of the same names, e.g.
 * mvn -q test -Dtest=StartService -DtitleName="My Calendar" -DdateFormat=yyyy-MM-dd
 * -DpackageName=com.example.calendar -DlunarType=1 -Did=0
 */
@RunWith(RobolectricTestRunner.class)
public class StartService {

	/** Makes packageName an installed app with a launcher activity, as on a device. */
	static void installLauncher(String packageName) throws Exception {
		// The MAIN/LAUNCHER filter added below is what lets a query for the package's launcher
		// activity find this component.
		ComponentName launcher = new ComponentName(packageName, packageName + ".MainActivity");
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// IfNotPresent keeps a second call for the same package from adding the activity twice.
		pm.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(launcher, filter);
	}

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, StatusBarCalendarIconService.class);
		// Integer extras go through Integer.parseInt, so a non-numeric value such as -Did=x ends
		// the run with NumberFormatException.
		for (String name : new String[] {"id", "iconLite", "smallnoti", "lunarType"}) {
			if (System.getProperty(name) != null) {
				intent.putExtra(name, Integer.parseInt(System.getProperty(name)));
			}
		}
		for (String name : new String[] {"packageName", "dateFormat", "titleName"}) {
			if (System.getProperty(name) != null) {
				intent.putExtra(name, System.getProperty(name));
			}
		}
		// With no -DpackageName nothing is installed, so the service finds no companion app to
		// open.
		String packageName = System.getProperty("packageName", "");
		if (!packageName.isEmpty()) {
			installLauncher(packageName);
		}
		// startCommand(0, 1) calls onStartCommand with flags 0 and start id 1, like a first start.
		Robolectric.buildService(StatusBarCalendarIconService.class, intent).create().startCommand(0, 1);

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		StatusBarNotification[] shown = nm.getActiveNotifications();
		// The service may post nothing at all; for example, StatusBarCalendarIconServiceTest shows
		// iconLite=1 leaving no foreground notification.
		if (shown.length == 0) {
			System.out.println("no notification");
			return;
		}
		// Only the first active notification is reported.
		Notification n = shown[0].getNotification();
		System.out.println("notification id: " + shown[0].getId());
		for (String key : new String[] {Notification.EXTRA_TITLE, Notification.EXTRA_TEXT,
				Notification.EXTRA_TITLE_BIG, Notification.EXTRA_SUMMARY_TEXT}) {
			if (n.extras.getCharSequence(key) != null) {
				System.out.println(key + ": " + n.extras.getCharSequence(key));
			}
		}
		// The resource entry name is printed, such as it0 or ierr, rather than the numeric id.
		System.out.println("icon: " + app.getResources().getResourceEntryName(n.getSmallIcon().getResId()));
		// The saved intent behind the tap action names the component it starts; its package shows
		// which app opens.
		ComponentName opens = shadowOf(n.contentIntent).getSavedIntent().getComponent();
		System.out.println("tap opens: " + (opens == null ? "nothing" : opens.getPackageName()));
	}
}
