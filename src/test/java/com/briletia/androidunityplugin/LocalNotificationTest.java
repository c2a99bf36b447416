/*
 * Follows a local notification from start to finish under Robolectric. SetLocalNotification
 * schedules an AlarmManager alarm whose PendingIntent broadcasts to LocalNotificationReceiver, and
 * firing that alarm posts a notification. Tapping the notification starts
 * LocalNotificationActivity, which opens UnityPlayerActivity, and the game then reads the reward
 * through onStart and getRewardData. The alarm and notification manager shadows record what was
 * scheduled and posted, so alarms can be fired by hand. Before each test the static
 * NotificationList is emptied, the plugin is initialised with a fresh activity, and the process is
 * reported as in the background, where notifications are shown.
 */
package com.briletia.androidunityplugin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.briletia.UnityPlayerActivity;
import com.briletia.tap.blast.match3.puzzle.resources.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest
{
	Application app = RuntimeEnvironment.getApplication();
	ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	ShadowNotificationManager notifications = shadowOf(notificationManager);

	@Before
	public void gameStarted()
	{
		// NotificationList is static and outlives a test, so without this an earlier test's
		// entries would still be in it.
		LocalNotification.NotificationList.clear();
		// LocalNotificationActivity later opens the class named here. The last test shows it is
		// read back from the app's default preferences.
		LocalNotification.initialize(Robolectric.setupActivity(UnityPlayerActivity.class), "com.briletia.UnityPlayerActivity");
		inForeground(false);
	}

	void inForeground(boolean foreground)
	{
		// The single running process the ActivityManager shadow will report, for this package,
		// with pid 1. Its importance decides whether a fired alarm shows anything.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
		process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
	}

	Notification fire(ScheduledAlarm alarm)
	{
		alarms.fireAlarm(alarm);
		// The broadcast is delivered through the main looper, so it must idle before the
		// notification exists.
		shadowOf(getMainLooper()).idle();
		List<Notification> shown = notifications.getAllNotifications();
		// At most one notification is ever on show, because each new one replaces the last.
		assertTrue(shown.size() <= 1);
		return shown.isEmpty() ? null : shown.get(0);
	}

	@Test
	public void setLocalNotificationSetsAnAlarmThatBroadcastsTheNotesAndReward()
	{
		long before = System.currentTimeMillis();
		LocalNotification.SetLocalNotification(2.9f, "Tap Blast", "Come back", "daily", "50", "coins");
		long after = System.currentTimeMillis();
		LocalNotification.SetLocalNotification(60f, "Tap Blast", "Later", "weekly", "5", "gems");

		List<ScheduledAlarm> set = alarms.getScheduledAlarms();
		assertEquals(2, set.size());
		ScheduledAlarm first = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, first.getType());
		// The delay is cut to whole seconds: 2.9 becomes 2000 ms after the call. That falls
		// between the clock readings taken before and after it.
		assertTrue("whole seconds: 2.9 gives 2", first.getTriggerAtMs() >= before + 2000 && first.getTriggerAtMs() <= after + 2000);
		Intent broadcast = shadowOf(first.operation).getSavedIntent();
		assertTrue(shadowOf(first.operation).isBroadcast());
		assertEquals(LocalNotificationReceiver.class.getName(), broadcast.getComponent().getClassName());
		assertEquals("Tap Blast", broadcast.getStringExtra("title"));
		assertEquals("Come back", broadcast.getStringExtra("notes"));
		// The reward is built as type|kind|amount from the 4th, 6th and 5th arguments: "daily",
		// "coins", "50".
		assertEquals("daily|coins|50", broadcast.getStringExtra("Reward"));
		// PendingIntents for the same receiver that differ only in extras count as the same one.
		// Distinct request codes keep the second alarm from replacing the first.
		assertNotEquals(shadowOf(set.get(0).operation).getRequestCode(), shadowOf(set.get(1).operation).getRequestCode());
	}

	@Test
	public void aFiredAlarmShowsTheNotificationWhoseTapGivesTheGameItsReward() throws Exception
	{
		LocalNotification.SetLocalNotification(2f, "Tap Blast", "Come back", "daily", "50", "coins");
		LocalNotification.SetLocalNotification(60f, "Tap Blast", "Later", "weekly", "5", "gems");

		Notification shown = fire(alarms.peekNextScheduledAlarm());
		assertEquals("briletia_fb", shown.getChannelId());
		// The content title is the app name, not the title passed to SetLocalNotification.
		assertEquals(app.getString(R.string.app_name), shadowOf(shown).getContentTitle());
		assertEquals("Come back", shadowOf(shown).getContentText());
		assertEquals(R.drawable.icon_notification, shown.getSmallIcon().getResId());
		assertEquals("notification_main, solid orange", 0xFFFF8C00, shown.getLargeIcon().getBitmap().getPixel(0, 0));

		shown.contentIntent.send();
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals(LocalNotificationActivity.class.getName(), tap.getComponent().getClassName());
		// The first notification shown carries id "1".
		assertEquals("1", tap.getStringExtra("id"));
		LocalNotificationActivity trampoline = Robolectric.buildActivity(LocalNotificationActivity.class, tap).setup().get();
		// The trampoline's intent carries the id but no Reward extra.
		assertFalse(trampoline.getIntent().hasExtra("Reward"));
		assertEquals(UnityPlayerActivity.class.getName(), shadowOf(trampoline).getNextStartedActivity().getComponent().getClassName());
		assertTrue(trampoline.isFinishing());

		// Reporting a launch from a notification also clears shown notifications, cancels every
		// alarm and empties NotificationList.
		assertTrue("opened from a notification", LocalNotification.onStart());
		assertEquals(List.of(), notifications.getAllNotifications());
		assertEquals("every pending alarm is cancelled", List.of(), alarms.getScheduledAlarms());
		assertEquals(0, LocalNotification.NotificationList.size());
		assertEquals("daily|coins|50", LocalNotification.getRewardData());
		// The reward is handed out once, and later reads return "0".
		assertEquals("0", LocalNotification.getRewardData());
		assertFalse(LocalNotification.onStart());
	}

	@Test
	public void eachShownNotificationReplacesTheLastUnderTheNextIdAndNoneShowsInTheForeground()
	{
		LocalNotification.SetLocalNotification(1f, "Tap Blast", "One", "daily", "50", "coins");
		LocalNotification.SetLocalNotification(2f, "Tap Blast", "Two", "daily", "60", "coins");
		List<ScheduledAlarm> set = alarms.getScheduledAlarms();
		assertEquals("One", shadowOf(fire(set.get(0))).getContentText());
		Notification second = fire(set.get(1));
		assertEquals("Two", shadowOf(second).getContentText());
		// The second notification shown gets id "2", and fire() confirmed it replaced the first.
		assertEquals("2", shadowOf(second.contentIntent).getSavedIntent().getStringExtra("id"));

		// Clears the shade, so the null below can only mean nothing new was shown.
		notificationManager.cancelAll();
		inForeground(true);
		LocalNotification.SetLocalNotification(1f, "Tap Blast", "Three", "daily", "70", "coins");
		// With the process in the foreground, a fired alarm posts no notification.
		assertNull(fire(alarms.peekNextScheduledAlarm()));
	}

	@Test
	public void theTapWithoutAnIdStillOpensTheGameAndWithoutAStoredClassOnlyFinishes()
	{
		LocalNotificationActivity plain = Robolectric.buildActivity(LocalNotificationActivity.class, new Intent()).setup().get();
		assertEquals(UnityPlayerActivity.class.getName(), shadowOf(plain).getNextStartedActivity().getComponent().getClassName());
		// Without an id, onStart does not report a launch from a notification.
		assertFalse(LocalNotification.onStart());

		// Empties the default preferences file, removing the class name initialize stored, so the
		// trampoline has nothing to open and only finishes.
		app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit().clear().commit();
		LocalNotificationActivity orphan = Robolectric.buildActivity(LocalNotificationActivity.class, new Intent()).setup().get();
		assertNull(shadowOf(orphan).getNextStartedActivity());
		assertTrue(orphan.isFinishing());
	}
}
