// Stand-in for the Unity engine, which is not rebuilt here: answers from the activity's own
// multi-window state, as recorded by saveMultiWindowMode.
package com.unity3d.player;

import android.app.Activity;

public class MultiWindowSupport
{
	static boolean s_LastMultiWindowMode = false;

	public static boolean getAllowResizableWindow(Activity activity)
	{
		return activity.isInMultiWindowMode();
	}

	public static void saveMultiWindowMode(Activity activity)
	{
		s_LastMultiWindowMode = activity.isInMultiWindowMode();
	}

	public static boolean isMultiWindowModeChangedToTrue(Activity activity)
	{
		return !s_LastMultiWindowMode && activity.isInMultiWindowMode();
	}
}
