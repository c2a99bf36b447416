/*
 * Drives UnityPlayerActivity through Robolectric's ActivityController and checks, from the log,
 * what the activity passed on to the UnityPlayer and what its exit timer did. The UnityPlayer used
 * here writes each call it receives under the tag "Unity", so player() turns those lines into an
 * ordered list and then clears the log. Each assertion therefore sees only the calls made since
 * the previous read. ticks() reads the timer's countdown lines under "UNITY_ACTIVITY", and idle()
 * moves the main looper's clock forward so scheduled ticks run without real waiting.
 */
package com.briletia;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest
{
	/**
	 * Built but not yet created, and fresh for each test. Each test picks how far to drive the
	 * lifecycle, and setup() goes as far as resumed and visible.
	 */
	ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class);

	/** What the Unity stand-in was told since the last call, in order. */
	static List<String> player()
	{
		List<String> calls = ShadowLog.getLogsForTag("Unity").stream().map(l -> l.msg).collect(Collectors.toList());
		// Clearing makes every read a fresh window. ShadowLog.clear empties every tag, so it also
		// resets what ticks() will see.
		ShadowLog.clear();
		return calls;
	}

	/**
	 * Keeps only the timer's countdown lines and cuts the 22-character prefix "<><> timer : onTick
	 * : ", so each entry is the remaining count as logged, e.g. "21". Unlike player(), it leaves
	 * the log as it is.
	 */
	static List<String> ticks()
	{
		return ShadowLog.getLogsForTag("UNITY_ACTIVITY").stream().map(l -> l.msg)
				.filter(m -> m.startsWith("<><> timer : onTick : ")).map(m -> m.substring(22)).collect(Collectors.toList());
	}

	static void idle(int seconds)
	{
		// Runs every message and delayed post on the main looper that falls due within the given
		// span.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void launchSetsUpAndResumesThePlayerAndDestroyDestroysIt()
	{
		UnityPlayerActivity activity = controller.setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The player view is the first child of the window's content view.
		assertSame(activity.mUnityPlayer, content.getChildAt(0));
		assertTrue(activity.mUnityPlayer.hasFocus());
		// Only membership is checked, because setup also logs the player's construction and any
		// other calls before resume.
		assertTrue(player().contains("resume"));

		controller.pause().stop().destroy();
		// In this mode stop sends nothing, so pause and destroy are the only calls.
		assertEquals(List.of("pause", "destroy"), player());
	}

	@Test
	public void withoutResizableWindowsThePlayerPausesInOnPause()
	{
		controller.setup();
		// Discards the calls made during setup, so the next read holds only what pause sends.
		player();
		controller.pause();
		assertEquals(List.of("pause"), player());
		controller.stop().restart();
		assertEquals(List.of(), player());
		controller.resume();
		assertEquals(List.of("resume"), player());
	}

	@Test
	public void withResizableWindowsThePlayerPausesInOnStop()
	{
		controller.setup().pause().stop();
		// Turned on only after stop, so the window comes back already in multi-window mode.
		shadowOf(controller.get()).setInMultiWindowMode(true);
		player();
		controller.restart();
		assertEquals(List.of("resume"), player());
		controller.resume();
		// MultiWindowSupport.isMultiWindowModeChangedToTrue compares the last saved mode with the
		// current one, and that change makes resume send a second "resume" after the one from
		// restart.
		assertEquals("multi-window mode just turned on", List.of("resume"), player());
		controller.pause();
		assertEquals(List.of(), player());
		controller.stop();
		// With resizable windows the pause moves from onPause to onStop.
		assertEquals(List.of("pause"), player());
		controller.restart().resume();
		assertEquals(List.of("resume"), player());
	}

	@Test
	public void leavingViaHomeStartsTheExitTimerOnStop()
	{
		controller.setup().userLeaving().pause().stop();
		idle(200);
		List<String> ticks = ticks();
		// Ticks fall at 0, 10, …, 200 s, which makes 21 of them, counting from 21 down to 1. The
		// activity is still not finishing at that point.
		assertEquals("210 s, a tick each 10 s", 21, ticks.size());
		assertEquals("21", ticks.get(0));
		assertEquals("1", ticks.get(20));
		assertFalse(controller.get().isFinishing());
	}

	@Test
	public void comingBackCancelsTheTimerAndClearsTheMark()
	{
		shadowOf((PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE))
				.setIgnoringBatteryOptimizations(RuntimeEnvironment.getApplication().getPackageName(), true);
		controller.setup();
		// Sets the mark by hand, and the stop that follows starts the timer, as the first check
		// shows.
		controller.get().SetHomeVariable();
		controller.pause().stop();
		idle(100);
		// With the optimisations ignored the timer runs 420 s, so its first tick reports 42.
		assertEquals("420 s while optimisations are ignored", "42", ticks().get(0));
		controller.restart().resume();
		// Drops the cancelled timer's ticks, so the next check sees only new ones.
		ShadowLog.clear();
		controller.pause().stop();
		idle(300);
		assertEquals("no timer without the mark", List.of(), ticks());

		controller.restart().resume();
		shadowOf(controller.get()).setInMultiWindowMode(true);
		// A full leave-and-return round trip in multi-window mode. The clear and 100 s of idling
		// then show that no timer is left running.
		controller.userLeaving().pause().stop().restart().resume();
		ShadowLog.clear();
		idle(100);
		assertEquals("resizable windows cancel it too", List.of(), ticks());
	}

	@Test
	public void theHomeKeyMarksAndDestroyCancels()
	{
		controller.setup();
		KeyEvent home = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME);
		controller.get().onKeyDown(KeyEvent.KEYCODE_HOME, home);
		controller.pause().stop();
		idle(100);
		// 100 s gives ticks at 0, 10, …, 100 s, which is 11. The same count after destroy and
		// another 100 s shows that destroy cancelled the timer.
		assertEquals(11, ticks().size());
		controller.destroy();
		idle(100);
		assertEquals(11, ticks().size());
	}

	@Test
	public void inputGoesToThePlayerWhichAnswers()
	{
		UnityPlayerActivity activity = controller.setup().get();
		player();
		long now = SystemClock.uptimeMillis();
		KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
		MotionEvent touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
		// The string constructor builds a multiple-character key event, which dispatchKeyEvent
		// also hands to the player.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(now, "ab", 0, 0)));
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_A, key));
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_A, KeyEvent.changeAction(key, KeyEvent.ACTION_UP)));
		assertTrue(activity.onTouchEvent(touch));
		assertTrue(activity.onGenericMotionEvent(touch));
		// Five handlers produce five injectEvent lines. Each handler returned true because the
		// player's injectEvent always returns true.
		assertEquals(5, player().stream().filter(m -> m.startsWith("injectEvent")).count());
	}

	@Test
	public void memoryWarningsReachThePlayerAndTheScript()
	{
		UnityPlayerActivity activity = controller.setup().get();
		player();
		activity.onLowMemory();
		activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
		// TRIM_MEMORY_RUNNING_LOW (10) only forwards the level to the script, with no lowMemory
		// call.
		assertEquals(List.of("lowMemory", "UnitySendMessage TrimMemoryController.OnTrimMemory(10)"), player());
		activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
		// TRIM_MEMORY_RUNNING_CRITICAL (15) forwards the level first and then also calls
		// lowMemory, in that order.
		assertEquals(List.of("UnitySendMessage TrimMemoryController.OnTrimMemory(15)", "lowMemory"), player());

		assertTrue(activity.doSomethingMemoryIntensive());
		ActivityManager.MemoryInfo low = new ActivityManager.MemoryInfo();
		low.lowMemory = true;
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(low);
		// Once the ActivityManager reports lowMemory, doSomethingMemoryIntensive answers false.
		assertFalse(activity.doSomethingMemoryIntensive());
	}

	@Test
	public void aStalledMainThreadSendsItsStackToTheScript() throws Exception
	{
		controller.setup().get().SetUnityWatchDogANR(200);
		// The test runs on the main looper's thread, so while it sleeps below, nothing posted to
		// that looper runs. That is the stall the 200 ms watchdog reports, and its stack names
		// this test method.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
		String sent = null;
		// Polls for at most 100 × 50 ms = 5 s.
		for (int i = 0; i < 100 && sent == null; i++)
		{
			Thread.sleep(50);
			sent = player().stream().filter(m -> m.startsWith("UnitySendMessage UnityWatchDogController.OnANRTrigger(")).findFirst().orElse(null);
		}
		// Interrupts the watchdog thread before asserting, so a failed assertion does not skip
		// this step.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("|ANR-WatchDog|"))
				t.interrupt();
		assertTrue(String.valueOf(sent), sent != null && sent.contains("UnityPlayerActivityTest.aStalledMainThreadSendsItsStackToTheScript"));
	}

	@Test
	public void playerCallbacksAndEventsReachTheirTargets()
	{
		UnityPlayerActivity activity = controller.setup().get();
		activity.onUnityPlayerUnloaded();
		// An unloaded player sends the task to the back rather than finishing the activity.
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		player();
		Intent intent = new Intent("open");
		controller.newIntent(intent);
		// newIntent makes the new intent the activity's current intent.
		assertSame(intent, activity.getIntent());
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);
		controller.windowFocusChanged(false);
		List<String> calls = player();
		assertTrue(calls.stream().anyMatch(m -> m.startsWith("newIntent Intent { act=open")));
		assertTrue(calls.contains("windowFocusChanged false"));
		assertTrue(calls.stream().anyMatch(m -> m.startsWith("configurationChanged")));
	}
}
