// Stand-in for the Unity engine, which is not rebuilt here: the callbacks the player makes to its activity.
package com.unity3d.player;

public interface IUnityPlayerLifecycleEvents
{
	void onUnityPlayerUnloaded();

	void onUnityPlayerQuitted();
}
