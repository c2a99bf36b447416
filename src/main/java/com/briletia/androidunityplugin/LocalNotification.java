/*
 * Schedules delayed local notifications with AlarmManager and keeps them in memory so they can be
 * cancelled when the app returns to the front. initialize must run first, since every other method
 * uses the static activity; it also saves the class name that LocalNotificationActivity later
 * opens. SetLocalNotification sends a delayed broadcast to LocalNotificationReceiver and records
 * the alarm in NotificationList. onStart clears shown notifications and pending alarms and reports
 * whether the launch came from a notification, and getRewardData hands over the stored reward.
 * State is shared with the receiver and activity only through the default SharedPreferences keys
 * "Reward", "startedFromNotification", "id" and "className".
 */
package com.briletia.androidunityplugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class LocalNotification {
    static String Reward;
    static Activity activity;
    static Runnable runnable ; 
    /**
     * Request code for the next PendingIntent, incremented per alarm so each alarm gets its own
     * PendingIntent and keeps its own extras.
     */
    static int notificationCounter = 0;
    /**
     * In-memory only, so alarms set by an earlier process are not in it and cannot be cancelled by
     * onStart.
     */
    public static List<NotificationList> NotificationList = new ArrayList<NotificationList>();

    /**
     * Returns the stored reward and then resets it to "0", clears the notification-launch flag and
     * restarts the notification id counter at 1, so a second call returns "0".
     */
    public static String getRewardData() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor edit = pref.edit();
        String CurrentReward=pref.getString("Reward", "0");
        edit.putString("Reward","0");
        edit.putBoolean("startedFromNotification",false);
        edit.putInt("id",1);
        edit.commit();
        PluginUtilityCollection.ShowLog("Reward Data : "+CurrentReward);
        return CurrentReward;
    } 

    public static void initialize(Activity ac, String className) {
        activity = ac;
        PluginUtilityCollection.ShowLog("Initialize : Activity : "+activity+" : ClassName : "+className);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("className", className);
        edit.commit();
    }

    /**
     * Both cancelAll and the per-id loop run; with a stored id of 4 the loop cancels ids 0 through
     * 3, covering every id the receiver has used since the last reset.
     */
    public static boolean onStart() {
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        try {
            SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(activity);
            int id = shared.getInt("id", 1);
            for (int j = 0; j < id; j++) {
                notificationManager.cancel(j);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
		if(NotificationList!=null)
		{
			for (int i = 0; i < NotificationList.size(); i++) {
				PendingIntent pi = NotificationList.get(i).mAlarmSender;
				// The PendingIntent is cancelled and also removed from its AlarmManager, so the
				// alarm neither fires nor keeps a usable intent.
				pi.cancel();
				NotificationList.get(i).am.cancel(pi);
			}
		}
        NotificationList.clear();
        // The flag is read but not reset here; getRewardData resets it.
        boolean result = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("startedFromNotification", false);
        PluginUtilityCollection.ShowLog("OnStart Local Notification : Result : "+result);
        return result;
    }

    public static void SetLocalNotification(float timeToRun, String title, String message, String tag, String Reward, String RewardType) {
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(activity, LocalNotificationReceiver.class);
        Bundle b = new Bundle();

        b.putString("title", title);
        b.putString("notes", message);
        // Packs three values into one string, e.g. tag "daily", type "coins", reward "50" gives
        // "daily|coins|50"; the same string later comes back from getRewardData.
        b.putString("Reward", tag+"|"+RewardType+"|"+ Reward);
        i.putExtras(b);

        // The post-increment gives each alarm a distinct request code.
        PendingIntent mAlarmSender = PendingIntent.getBroadcast(activity, notificationCounter++, i, 0);
        PluginUtilityCollection.ShowLog("SetLocalNotification : Reward : "+Reward+" : RewardType : "+RewardType);

        NotificationList nl = new NotificationList(title, message, activity, timeToRun, tag, Reward,RewardType,am, mAlarmSender);
        nl.startTimer();
        NotificationList.add(nl);
    }

    /**
     * One scheduled alarm; onStart needs am and mAlarmSender to cancel it, and the other fields
     * are only carried along.
     */
    public static class NotificationList {
        String title;
        String message;
        float timeToRun;
        Activity activity;
        String tag;
        String reward;
        String rewardType;
        AlarmManager am;
        PendingIntent mAlarmSender;

        public NotificationList(String Title, String msg, Activity act, float Time, String Tag, String Reward,String RewardType, AlarmManager alarmManager, PendingIntent pendingIntent) {
            title = Title;
            message = msg;
            timeToRun = Time;
            activity = act;
            reward = Reward;
            rewardType=RewardType;
            am = alarmManager;
            mAlarmSender = pendingIntent;
            tag = Tag;

        }

        public void startTimer() {
            Calendar c = Calendar.getInstance();
            // The float delay is cut to whole seconds, so 90.7 becomes 90 seconds from now.
            c.add(Calendar.SECOND, (int) timeToRun);

            PluginUtilityCollection.ShowLog("Inside Settimer For Jar : " + c.getTime());
            // RTC uses wall-clock time and does not wake a sleeping device; the broadcast is
            // delivered when the device next wakes.
            am.set(AlarmManager.RTC, c.getTimeInMillis(), mAlarmSender);

        }

    }
}
