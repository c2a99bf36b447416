/*
 * Hosts a UnityPlayer view full-screen and forwards lifecycle, memory, configuration, focus and
 * input events to it. A shared IsHomePressed flag can be set by onUserLeaveHint, a HOME key press
 * or SetHomeVariable. When the flag is set, onStop starts a countdown that finishes the task and
 * exits the process unless onResume or onDestroy cancels it first. onResume shortens that
 * countdown when the app is not exempt from battery optimizations. Pausing and resuming the player
 * happens either in onPause/onResume or in onStop/onStart, depending on whether resizable
 * multi-window is allowed.
 */
package com.briletia;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;
import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.MultiWindowSupport;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

public class UnityPlayerActivity extends Activity implements IUnityPlayerLifecycleEvents
{
	boolean optimization_battery = false;

	/**
	 * Countdown length in ms read by onStop: 420000 ms is 7 minutes. onResume lowers it to 210000
	 * ms (3.5 minutes) when battery optimization applies, and nothing raises it again for the life
	 * of the activity.
	 */
	long millisToRemove = 420000;
	CountDownTimer cTimer = null;

	/**
	 * Read by onStop to decide whether to start the exit countdown; cleared whenever a pending
	 * timer is cancelled.
	 */
	boolean IsHomePressed = false;

  protected UnityPlayer mUnityPlayer;

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before any content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		Log.d("UNITY_ACTIVITY", "<><> onCreate");
		// The "unity" extra is passed through the overridable hook and written back into the
		// intent before the player is constructed.
		String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
		getIntent().putExtra("unity", cmdLine);
		mUnityPlayer = new UnityPlayer(this, this);
		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();
	}

	/**
	 * Returns the input unchanged; subclasses override it to alter the arguments, and a null extra
	 * stays null.
	 */
	protected String updateUnityCommandLineArguments(String cmdLine)
	{
		return cmdLine;
	}

	@Override
	public void onUnityPlayerUnloaded()
	{
		Log.d("UNITY_ACTIVITY", "<><> onUnityPlayerUnloaded");
		// Sends the whole task to the background instead of finishing the activity.
		moveTaskToBack(true);
	}

	@Override
	public void onUnityPlayerQuitted()
	{
		Log.d("UNITY_ACTIVITY", "<><> onUnityPlayerQuitted");
	}

	@Override protected void onNewIntent(Intent intent)
	{
    // Keep the latest intent so the player can read it after launch.
		setIntent(intent);
		mUnityPlayer.newIntent(intent);
	}

  @Override
  protected void onDestroy()
	{
		// Cancelling here keeps onFinish from calling System.exit after the activity is already
		// gone.
		if (cTimer != null)
		{
			IsHomePressed = false;
			Log.d("UNITY_ACTIVITY", "<><> Cancel Timer onDestroy");
			cTimer.cancel();
		}

		Log.d("UNITY_ACTIVITY", "<><> Destroy");
		// The player's views are detached before it is destroyed, and super.onDestroy runs last.
		mUnityPlayer.removeAllViews();
		mUnityPlayer.destroy();
		super.onDestroy();
	}

	@Override protected void onStop()
	{
		super.onStop();
		Log.d("UNITY_ACTIVITY", "<><> Stop");

		if (IsHomePressed)
		{
			Log.d("UNITY_ACTIVITY", "<><> Stop From Home");

			// Ticks every 10000 ms, and onTick logs the remaining time divided by 10000. For
			// example, 400000 ms left logs 40.
			cTimer = new CountDownTimer(millisToRemove, 10000)
			{
				public void onTick(long millisUntilFinished)
				{
					Log.d("UNITY_ACTIVITY", "<><> timer : onTick : " + millisUntilFinished / 10000);
				}

				public void onFinish()
				{
					Log.d("UNITY_ACTIVITY", "<><> : Finish");
					// finishAndRemoveTask needs API 21. Older versions fall back to
					// finishAffinity, and both branches then end the process.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					{
						finishAndRemoveTask();
						System.exit(0);
					}
					else
					{
						finishAffinity();
						System.exit(0);
					}
				}
			};
			cTimer.start();
		}
		
    // With resizable windows the player stays running while visible and is paused only here;
    // otherwise onPause has already paused it.
    if (!MultiWindowSupport.getAllowResizableWindow(this)) return;
    mUnityPlayer.pause();
  }

	@Override protected void onStart()
	{
		super.onStart();
		Log.d("UNITY_ACTIVITY", "<><> Start");

    if (!MultiWindowSupport.getAllowResizableWindow(this)) return;
    mUnityPlayer.resume();
  }

  @Override protected void onPause()
	{
    super.onPause();
		Log.d("UNITY_ACTIVITY", "<><> Pause");
		
    // The current multi-window mode is saved here so that the check in onResume can compare
    // against it.
    MultiWindowSupport.saveMultiWindowMode(this);
    if (MultiWindowSupport.getAllowResizableWindow(this)) return;
    mUnityPlayer.pause();
  }

  @Override protected void onResume()
	{
    super.onResume();

		// This runs before the early return below, so a pending exit timer is cancelled on every
		// resume.
		if (cTimer != null)
		{
			IsHomePressed = false;
			Log.d("UNITY_ACTIVITY", "<><> Cancel Timer on Resume");
			cTimer.cancel();
		}

    // If onStart already resumed the player and multi-window mode did not just change, return; the
    // battery check below is then skipped too.
    if (MultiWindowSupport.getAllowResizableWindow(this) && !MultiWindowSupport.isMultiWindowModeChangedToTrue(this))
			return;

		Log.d("UNITY_ACTIVITY", "<><> Resume");
      mUnityPlayer.resume();

		// Not ignoring optimizations halves the countdown that onStop will use next.
		optimization_battery = isIgnoringBatteryOptimizations();
		if (optimization_battery == false)
		{
			millisToRemove = 210000;
		}
		Log.d("UNITY_ACTIVITY", "<><> Battery Optimization : " + optimization_battery);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		Log.d("UNITY_ACTIVITY", "<><> onLowMemory");
		mUnityPlayer.lowMemory();
	}

	@Override
	public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);
		Log.d("UNITY_ACTIVITY", "<><> onTrimMemory ");
		String message = String.valueOf(level);
		// The trim level goes to the script object as a decimal string; for example,
		// TRIM_MEMORY_RUNNING_CRITICAL (15) becomes "15".
		UnityPlayer.UnitySendMessage("TrimMemoryController", "OnTrimMemory", message);

		if (level == TRIM_MEMORY_RUNNING_CRITICAL)
			mUnityPlayer.lowMemory();
	}

	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		Log.d("UNITY_ACTIVITY", "<><> onConfigurationChanged");
		mUnityPlayer.configurationChanged(newConfig);
	}

	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		Log.d("UNITY_ACTIVITY", "<><> onWindowFocusChanged");
		mUnityPlayer.windowFocusChanged(hasFocus);
	}

	@Override
	protected void onUserLeaveHint()
	{
		super.onUserLeaveHint();
		IsHomePressed = true;
		Log.d("UNITY_ACTIVITY", "<><> onUserLeaveHint Interrupt Ads , Calls etc.  " + IsHomePressed);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Only ACTION_MULTIPLE events are injected directly. Others go through normal dispatch,
		// which reaches onKeyDown or onKeyUp and injects them there.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
			return mUnityPlayer.injectEvent(event);
		return super.dispatchKeyEvent(event);
	}

	@Override public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}

	@Override public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Sets the same flag as onUserLeaveHint, and the event still goes to the player.
		if (keyCode == KeyEvent.KEYCODE_HOME)
		{
			IsHomePressed = true;
			Log.d("UNITY_ACTIVITY", "<><> Home Click " + IsHomePressed);
		}
		return mUnityPlayer.injectEvent(event);
	}

	@Override public boolean onTouchEvent(MotionEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}

	@Override public boolean onGenericMotionEvent(MotionEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}

	private boolean isIgnoringBatteryOptimizations()
	{
		// Defaults to true below API 23, where the check does not exist, so those devices keep the
		// 420000 ms countdown.
		boolean isIgnoring = true;
		PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
		String name = getApplicationContext().getPackageName();
		Log.d("UNITY_ACTIVITY", "<><> isIgnoringBatteryOptimizations " + name);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			isIgnoring = powerManager.isIgnoringBatteryOptimizations(name);
		}
		return isIgnoring;
	}

	public void SetUnityWatchDogANR(final int timeOutInterval)
	{
		// Handler() binds to the calling thread's Looper, so this must be called on a thread that
		// has one. The watchdog is created 500 ms later with timeOutInterval passed straight to
		// ANRWatchDog.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				ANRWatchDog watchDog = new ANRWatchDog(timeOutInterval);
				// Reports stalls even while a debugger is attached.
				watchDog.setIgnoreDebugger(true);
				watchDog.setANRListener(new ANRWatchDog.ANRListener() {
					public void onAppNotResponding(ANRError error) {
						// The stalled main thread's stack (the error's cause) is sent to the script as
						// one string from Arrays.toString.
						UnityPlayer.UnitySendMessage("UnityWatchDogController", "OnANRTrigger", Arrays.toString(error.getCause().getStackTrace()));
					}
				});
				watchDog.start();
			}
		}, 500);
	}

	public void SetHomeVariable()
	{
		IsHomePressed = true;
		Log.d("UNITY_ACTIVITY", "<><> SetHomeVariable  " + IsHomePressed);
	}

	public boolean doSomethingMemoryIntensive()
	{
		// Returns the inverse of the system's lowMemory flag from MemoryInfo.
		boolean hasEnoughMemory = !getAvailableMemory().lowMemory;
		Log.d("UNITY_ACTIVITY", "<><> doSomethingMemoryIntensive  " + hasEnoughMemory);
		return hasEnoughMemory;
	}

	private ActivityManager.MemoryInfo getAvailableMemory()
	{
		ActivityManager activityManager = ( ActivityManager ) getSystemService(ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo( memoryInfo );
		return memoryInfo;
	}
}
