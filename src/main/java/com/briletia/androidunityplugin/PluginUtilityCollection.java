/*
 * Static helpers that read device state through a passed activity or context. They cover locale
 * language and country, rotation settings, screen brightness, device and Bluetooth names, RAM and
 * storage sizes, and whether a package is installed. Several return a fallback such as "NA",
 * "portrait", -1 or "<unknown>" when a value is unavailable or an exception occurs. getCountryCode
 * tries telephony first and falls back to the locale country. ShowLog and ShowToast prefix
 * messages with a fixed tag.
 */
package com.briletia.androidunityplugin;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Surface;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PluginUtilityCollection {
	
	/**
	 * Takes the language of the first configured locale, using the locale list on API 24+; any
	 * exception leaves "NA".
	 */
	public static String getDeviceSelectedLanguage(Activity activity)
	{
		String language = "NA";
		
		try 
		{
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N )
				language = activity.getApplicationContext().getResources().getConfiguration().getLocales().get(0).getLanguage();
			else
				language = activity.getApplicationContext().getResources().getConfiguration().locale.getLanguage();
		} 
		catch (Exception ignored) { }
		
		return language;
	}
	
	public static String getCountryCode(Activity activity)
	{
		String cc;
		cc = GetCountryCodeFromTelePhony(activity.getApplicationContext());
		// Falls back to the locale country, which is usually uppercase ("US"), while the telephony
		// path returns lowercase ("us").
		if (cc.isEmpty() || cc.equals("NA"))
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				cc = activity.getApplicationContext().getResources().getConfiguration().getLocales().get(0).getCountry();
			else
				cc = activity.getApplicationContext().getResources().getConfiguration().locale.getCountry();
		}
		return cc;
	}
	
	static String GetCountryCodeFromTelePhony(Context context) 
	{
		// Prefer the SIM country, then the network country (not reliable on CDMA)
		String CountryCodeValue = "NA";

		try 
		{
			TelephonyManager telephonyManager = ( TelephonyManager ) context.getSystemService(Context.TELEPHONY_SERVICE);
			if(telephonyManager != null) 
			{
				String sim = telephonyManager.getSimCountryIso();
				// Only exact two-letter codes are accepted. Anything else, or an exception, falls
				// through to "NA".
				if (sim != null && sim.length() == 2)
					return sim.toLowerCase(Locale.US);
				else if( telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA )
					{
					String network = telephonyManager.getNetworkCountryIso();
					if (network != null && network.length() == 2)
						return network.toLowerCase (Locale.US);
				}
			}
		} 
		catch (Exception e) {}
		return CountryCodeValue;
	}
	
	public static boolean getOrientationFlag(Activity activity)
	{
		// A setting of 1 means auto-rotate is on; a missing setting defaults to 0, giving false.
		return Settings.System.getInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
	}
	
	public static String getScreenOrientation(Activity activity)
	{
		String orientation = "portrait";
		try
		{
			// Rotations of 90 and 270 degrees count as landscape; if the setting is missing the
			// default "portrait" is returned.
			int state = Settings.System.getInt(activity.getContentResolver(), Settings.System.USER_ROTATION);
			// USER_ROTATION holds a Surface rotation constant.
			if(state == Surface.ROTATION_90 || state == Surface.ROTATION_270)
				orientation = "landscape";
		}
		catch (Settings.SettingNotFoundException e)
		{
			e.printStackTrace();
		}
		return orientation;
	}
	
	/**
	 * Returns -1 in automatic mode or on error.
	 */
	public static int DeviceBrightness(Activity activity)
	{
		int brightness = -1;
		try 
		{
			int brightness_mode = Settings.System.getInt(activity.getApplicationContext().getContentResolver(), 
					Settings.System.SCREEN_BRIGHTNESS_MODE);

			if (brightness_mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
			{
				ShowLog("Brightness SCREEN_BRIGHTNESS_MODE_AUTOMATIC");
				return brightness;
			}
			// If the brightness setting is missing, the mode value (manual, 0) is used as the
			// default.
			brightness = Settings.System.getInt(activity.getApplicationContext().getContentResolver(), Settings.System.
					SCREEN_BRIGHTNESS, brightness_mode);

			// Scales 0–255 to a percentage with integer division. For example, 128 gives 12800 /
			// 255 = 50.
			brightness = brightness * 100 / 255;
			ShowLog("Brightness SCREEN_BRIGHTNESS_MODE_MANUAL : " + brightness);
		}
		catch (Exception e) { ShowLog(e.toString()); }
		return brightness;
	}
	
	public static String DeviceName(Activity activity)
	{
		String device = "";
		// API 25+ reads the global device name, while older versions read a system key; either can
		// yield null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
			device = Settings.Global.getString(activity.getContentResolver(), Settings.Global.DEVICE_NAME);
		else
			device = Settings.System.getString(activity.getContentResolver(), "device_name");
		return device;
	}
	
	public static String BluetoothDeviceName(Activity activity)
	{
		String bluetooth = "<unknown>";
		// The secure key is read only up to API 31; newer versions return "<unknown>".
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S)
			bluetooth = Settings.Secure.getString(activity.getContentResolver(), "bluetooth_name");
		return bluetooth;
		
	}
	
	public static boolean checkOsVersion(int targetAPI)
	{
		boolean canProceed = false;
		if (Build.VERSION.SDK_INT >= targetAPI)
			canProceed = true;
		return canProceed;
	}
	
	public static void ShowLog(String message)
	{
		Log.i("Android Utility", "<><><> : " + message);
	}
	
	public static void ShowToast(String message, Context ctx)
	{
		Toast.makeText(ctx, "Android Utility <<>> " + message, Toast.LENGTH_LONG).show();
	}
	
	
	public static double AvailableRAM(Activity activity)
	{
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		// Converts bytes to MiB (1024 × 1024). For example, 2147483648 bytes gives 2048.0.
		double availableMegs = mi.availMem / 1048576.0;
	    return availableMegs;
	}
	
	public static String getTotalRAM() 
	{
	    RandomAccessFile reader;
	    String mem = "";
	    String value = "";
	    String lastValue = "";
	    DecimalFormat df = new DecimalFormat("#.##");
	    
	    try
	    {
	        // Reads only the first line, expected to be the total memory in kB. The loop keeps the
	        // last run of digits on that line.
	        reader = new RandomAccessFile("/proc/meminfo", "r");
	        mem = reader.readLine();
	        Pattern p = Pattern.compile("(\\d+)");
	        Matcher m = p.matcher(mem);

	        while(m.find())
	            value = m.group(1);

	        reader.close();
	        double totRam = Double.parseDouble(value);
	        // The value is in kB, e.g. 3906250 kB gives gb
	        // about 3.73 and is shown as "3.73 GB".
	        double mb = totRam / 1024.0;
	        double gb = totRam / 1048576.0;
	        double tb = totRam / 1073741824.0;
	        // Picks the largest unit whose value exceeds 1, and "#.##" keeps at most two decimals.
	        if (tb > 1)
	        	lastValue = df.format(tb).concat(" TB");
	        else if (gb > 1)
	        	lastValue = df.format(gb).concat(" GB");
	        else if (mb > 1)
	        	lastValue = df.format(mb).concat(" MB");
	        else
	        	lastValue = df.format(totRam).concat(" KB");
	        
	        return lastValue;
		} 
	    catch (IOException e) 
	    {
	        e.printStackTrace();
	    }
	    return lastValue;
	}
	
	public static double TotalRAM(Activity activity) 
	{
	    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		// Total bytes converted to MiB, the same way as AvailableRAM.
		double totalMegs = mi.totalMem / 1048576.0;
		return totalMegs;
	}
	
	public static String GetInternalStorageSizeinMB(Activity activity) 
	{
		// Measures the volume holding the app's external files directory. The casts truncate to
		// whole MiB, giving output like "10240MB|32768MB".
		int free = (int) (new File(activity.getExternalFilesDir(null).toString()).getFreeSpace() / (1024*1024));
		int total = (int) (new File(activity.getExternalFilesDir(null).toString()).getTotalSpace() / (1024*1024));
		return (free + "MB|" + total + "MB");
	}
	
	public static boolean appInstalledOrNot(Activity activity, String uri) 
	{
	    PackageManager pm = activity.getPackageManager();
	    boolean app_installed = false;
	    try 
	    {
	        // Only whether the lookup succeeds matters: the uri argument is treated as a package
	        // name, and NameNotFoundException gives false.
	        pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
	        app_installed = true;
	    }
	    catch (PackageManager.NameNotFoundException e) 
	    {
	        app_installed = false;
	    }
	    return app_installed;
	}
}
