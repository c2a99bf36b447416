package com.briletia;

import com.briletia.androidunityplugin.LocalNotification;
import com.briletia.androidunityplugin.PluginUtilityCollection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (README): Robolectric, as Android, launches the game's activity with the Unity
 * stand-in, the game's scripts make their first plugin calls, then the activity is closed. Not a
 * test: run it with mvn test -Dtest=LaunchGame.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchGame
{
	@Test
	public void launch()
	{
		ShadowLog.stream = System.out;
		// setup() takes the activity through create, start and resume before the script calls
		// below, as a real launch would.
		ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		UnityPlayerActivity activity = controller.get();

		// The scripts' part, as the game does when it starts.
		LocalNotification.initialize(activity, "com.briletia.UnityPlayerActivity");
		System.out.println("onStart: " + LocalNotification.onStart());
		System.out.println("getRewardData: " + LocalNotification.getRewardData());
		LocalNotification.SetLocalNotification(3600f, "Tap Blast", "Your daily reward is waiting", "daily", "50", "coins");
		System.out.println("getDeviceSelectedLanguage: " + PluginUtilityCollection.getDeviceSelectedLanguage(activity));
		System.out.println("getCountryCode: " + PluginUtilityCollection.getCountryCode(activity));
		System.out.println("getTotalRAM: " + PluginUtilityCollection.getTotalRAM());
		System.out.println("checkOsVersion(26): " + PluginUtilityCollection.checkOsVersion(26));

		// Closes in Android's order, so the player is paused before it is destroyed.
		controller.pause().stop().destroy();
	}
}
