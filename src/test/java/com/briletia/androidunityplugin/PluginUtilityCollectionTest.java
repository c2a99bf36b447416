/*
 * Checks the PluginUtilityCollection helpers the game calls for device facts. Each is tested
 * against a value Robolectric is made to report: locale qualifiers, telephony, system settings,
 * memory info, the package manager, the SDK level and the log and toast shadows. Every test builds
 * a fresh activity, and its content resolver is where settings are written before the helper reads
 * them.
 */
package com.briletia.androidunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.briletia.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

@RunWith(RobolectricTestRunner.class)
public class PluginUtilityCollectionTest
{
	UnityPlayerActivity activity = Robolectric.setupActivity(UnityPlayerActivity.class);
	ContentResolver settings = activity.getContentResolver();

	@Test
	@Config(qualifiers = "fr-rCA")
	public void languageAndCountryComeFromTheSimThenTheNetworkThenTheLocale()
	{
		assertEquals("fr", PluginUtilityCollection.getDeviceSelectedLanguage(activity));
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setSimCountryIso("BE");
		phone.setNetworkCountryIso("DE");
		// The SIM country wins and comes back in lower case.
		assertEquals("be", PluginUtilityCollection.getCountryCode(activity));
		phone.setSimCountryIso("");
		// When the SIM country is empty, the network country is used, also in lower case.
		assertEquals("de", PluginUtilityCollection.getCountryCode(activity));
		phone.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
		// A CDMA phone skips the network country, so the locale's country is returned as the
		// locale gives it, in upper case.
		assertEquals("CA", PluginUtilityCollection.getCountryCode(activity));
	}

	@Test
	public void screenSettings()
	{
		Settings.System.putInt(settings, Settings.System.ACCELEROMETER_ROTATION, 1);
		assertTrue(PluginUtilityCollection.getOrientationFlag(activity));
		Settings.System.putInt(settings, Settings.System.ACCELEROMETER_ROTATION, 2);
		// Only the value 1 counts as auto-rotate on, so 2 reads as off.
		assertFalse(PluginUtilityCollection.getOrientationFlag(activity));

		assertEquals("missing", "portrait", PluginUtilityCollection.getScreenOrientation(activity));
		Settings.System.putInt(settings, Settings.System.USER_ROTATION, 3);
		// A missing USER_ROTATION reads as portrait, 3 (270°) as landscape and 0 as portrait.
		assertEquals("landscape", PluginUtilityCollection.getScreenOrientation(activity));
		Settings.System.putInt(settings, Settings.System.USER_ROTATION, 0);
		assertEquals("portrait", PluginUtilityCollection.getScreenOrientation(activity));

		Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS, 128);
		// Manual brightness on Android's 0–255 scale is reported as a whole percentage: 128 × 100
		// / 255 ≈ 50.2 comes back as 50.
		assertEquals(50, PluginUtilityCollection.DeviceBrightness(activity));
		Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		// In automatic mode no level is reported and -1 comes back.
		assertEquals(-1, PluginUtilityCollection.DeviceBrightness(activity));
	}

	@Test
	public void namesComeFromTheSettings()
	{
		Settings.Global.putString(settings, Settings.Global.DEVICE_NAME, "Kitchen tablet");
		Settings.Secure.putString(settings, "bluetooth_name", "Kitchen BT");
		assertEquals("Kitchen tablet", PluginUtilityCollection.DeviceName(activity));
		// The assertion message ties "<unknown>" to an SDK level above 31, even though a
		// bluetooth_name is set.
		assertEquals("above API 31", "<unknown>", PluginUtilityCollection.BluetoothDeviceName(activity));
	}

	@Test
	public void memoryAndStorageInMegabytes() throws Exception
	{
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 512 MiB free and 3 GiB total come back as 512.0 and 3072.0 MB, since both divide by
		// 2^20.
		memory.availMem = 512L << 20;
		memory.totalMem = 3L << 30;
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		assertEquals(512.0, PluginUtilityCollection.AvailableRAM(activity), 0);
		assertEquals(3072.0, PluginUtilityCollection.TotalRAM(activity), 0);

		String memTotal;
		// Reads the host's own /proc/meminfo, so the test needs a host that has that file. Its
		// first line holds MemTotal in kB, and stripping non-digits leaves just the number.
		try (BufferedReader meminfo = new BufferedReader(new FileReader("/proc/meminfo")))
		{
			memTotal = meminfo.readLine().replaceAll("\\D", "");
		}
		String ram = PluginUtilityCollection.getTotalRAM();
		assertTrue(ram, ram.matches("\\d+(\\.\\d{1,2})? GB"));
		// kB / 1048576 gives GB. A 0.005 tolerance allows for the two-decimal rounding of the
		// reported value.
		assertEquals(Long.parseLong(memTotal) / 1048576.0, Double.parseDouble(ram.split(" ")[0]), 0.005);

		File files = activity.getExternalFilesDir(null);
		String[] storage = PluginUtilityCollection.GetInternalStorageSizeinMB(activity).split("\\|");
		// The result reads as two "<n>MB" fields split on "|", and the second is the total space
		// of the external files directory in whole MB.
		assertEquals(files.getTotalSpace() / (1 << 20) + "MB", storage[1]);
		assertTrue(storage[0].matches("\\d+MB"));
	}

	@Test
	public void appInstalledOrNot()
	{
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		shadowOf(activity.getPackageManager()).installPackage(other);
		assertTrue(PluginUtilityCollection.appInstalledOrNot(activity, "com.example.other"));
		assertFalse(PluginUtilityCollection.appInstalledOrNot(activity, "com.example.missing"));
	}

	@Test
	public void checkOsVersion()
	{
		assertTrue(PluginUtilityCollection.checkOsVersion(35));
		// The boundary between 35 and 36 is the SDK level this run uses.
		assertFalse(PluginUtilityCollection.checkOsVersion(36));
	}

	@Test
	public void logAndToast()
	{
		PluginUtilityCollection.ShowLog("hello");
		// Log lines go under the tag "Android Utility" with the prefix "<><><> : ".
		assertEquals("<><><> : hello", ShadowLog.getLogsForTag("Android Utility").get(0).msg);
		PluginUtilityCollection.ShowToast("hi", activity);
		// Toasts carry the prefix "Android Utility <<>> " and use the long duration.
		assertEquals("Android Utility <<>> hi", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}
}
