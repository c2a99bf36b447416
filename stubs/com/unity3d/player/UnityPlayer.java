// Stand-in for the Unity engine, which is not rebuilt here: a plain view that logs, under the tag
// "Unity", each call the activity makes to the player, so that a run shows what the player was told.
package com.unity3d.player;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout
{
	static final String TAG = "Unity";

	/**
	 * Ignores lifecycleEvents, so it never calls back, unlike Unity's player on unload or quit.
	 */
	public UnityPlayer(Context context, IUnityPlayerLifecycleEvents lifecycleEvents)
	{
		super(context);
		setFocusable(true);
		Log.d(TAG, "UnityPlayer created for " + context.getClass().getName());
	}

	public static void UnitySendMessage(String gameObject, String methodName, String message)
	{
		Log.d(TAG, "UnitySendMessage " + gameObject + "." + methodName + "(" + message + ")");
	}

	public void newIntent(Intent intent) { Log.d(TAG, "newIntent " + intent); }

	public void destroy() { Log.d(TAG, "destroy"); }

	public void pause() { Log.d(TAG, "pause"); }

	public void resume() { Log.d(TAG, "resume"); }

	public void lowMemory() { Log.d(TAG, "lowMemory"); }

	public void configurationChanged(Configuration newConfig) { Log.d(TAG, "configurationChanged " + newConfig); }

	public void windowFocusChanged(boolean hasFocus) { Log.d(TAG, "windowFocusChanged " + hasFocus); }

	/** The player takes every event it is given. */
	public boolean injectEvent(InputEvent event)
	{
		Log.d(TAG, "injectEvent " + event);
		return true;
	}
}
