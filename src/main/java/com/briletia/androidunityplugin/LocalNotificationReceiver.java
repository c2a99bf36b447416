/*
 * Receives the alarm broadcasts set by LocalNotification and, only when the app has no foreground
 * process, posts a notification whose tap opens LocalNotificationActivity. Each posted
 * notification uses the stored "id" counter as both its notification id and its tap-intent request
 * code, then raises the counter, which lets LocalNotification.onStart cancel by id. The packed
 * reward string is written to preferences and also sent along in the tap intent. From Android O a
 * high-importance channel is created and used; older versions build through NotificationCompat
 * with the sound set on the notification.
 */
package com.briletia.androidunityplugin;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.briletia.tap.blast.match3.puzzle.resources.R;

import java.util.List;

public class LocalNotificationReceiver extends BroadcastReceiver {
    /**
     * Both set afresh on each showNotification call.
     */
    SharedPreferences shared ;
    SharedPreferences.Editor editor;
    public void onReceive(Context context, Intent intent) {
        PluginUtilityCollection.ShowLog("Local Notification On Receive");
        // When the app is in the foreground the alarm is dropped and nothing is shown.
        if (!checkIfAppRunning(context)) {
            showNotification(context, intent);
        }
    }

    /**
     * Returns true only when some running process has the package's own name and foreground
     * importance; a null process list counts as not running.
     */
    public boolean checkIfAppRunning(Context localContext) {
        ActivityManager activityManager = (ActivityManager) localContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

        if (appProcesses == null) {
            return false;
        }

        final String packageName = localContext.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                return true;

            }
        }
        return false;
    }

    @SuppressLint("NewApi")
    @SuppressWarnings({ "deprecation", "static-access" })
    public void showNotification(Context localContext, Intent intent) {
        CharSequence message = intent.getStringExtra("notes");
        CharSequence Reward = intent.getStringExtra("Reward");
        Resources res = localContext.getResources();
        Intent notificationIntent = new Intent(localContext, LocalNotificationActivity.class);
        shared = PreferenceManager.getDefaultSharedPreferences(localContext);
        editor = shared.edit();
        // E.g. a stored 3 makes this notification id 3 and leaves 4 for the next one.
        int id = shared.getInt("id", 1);
        editor.putString("Reward",Reward.toString());
        editor.putInt("id", id + 1);
        editor.commit();
        // Passed as a string because LocalNotificationActivity checks this extra for null to tell
        // a tap from other launches.
        notificationIntent.putExtra("id", String.valueOf(id));
        notificationIntent.putExtra("Reward",Reward);

        // Falls back to 0 when the broadcast has no "color" extra.
        int color = intent.getIntExtra("color", 0);

        // Using id as the request code keeps each tap intent separate, with its own reward extra.
        PendingIntent pendingIntent = PendingIntent.getActivity(localContext, id, notificationIntent, 0);

        NotificationManager nm = (NotificationManager) localContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing first means only the newest notification is visible at a time.
        nm.cancelAll();
        // The shown title is the app name resource, not a value from the broadcast.
        String mTitle = res.getString(R.string.app_name);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create a NotificationChannel
            String CHANNEL_ID = "briletia_fb";
            CharSequence name = "Fruit Cube Blast";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Creating a channel that already exists does not change its sound, vibration or
            // importance, so these settings only take effect the first time.
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            AudioAttributes audioBuilder = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            mChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioBuilder);
            nm.createNotificationChannel(mChannel);

            Notification.Builder mBuilder = new Notification.Builder(localContext, CHANNEL_ID);
            mBuilder.setContentIntent(pendingIntent);
            mBuilder.setAutoCancel(true);
            mBuilder.setContentTitle(mTitle);
            mBuilder.setContentText(message);
            mBuilder.setColor(color);
            // Icons are looked up by name at run time; getIdentifier returns 0 when the drawable
            // is missing.
            mBuilder.setSmallIcon(res.getIdentifier("icon_notification", "drawable", localContext.getPackageName()));
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(res, res.getIdentifier("notification_main", "drawable", localContext.getPackageName())));
            mBuilder.setTicker(message);
            mBuilder.setWhen(System.currentTimeMillis());
            mBuilder.setStyle(new Notification.BigTextStyle().bigText(message));
            Notification notification = mBuilder.build();
            nm.notify(id , notification);
        } else {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(localContext);
            mBuilder.setContentIntent(pendingIntent).setAutoCancel(true);
            mBuilder.setContentTitle(mTitle)
                    .setContentText(message);

            // The accent color is applied only on Lollipop and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBuilder.setColor(color);
            }
            mBuilder.setSmallIcon(res.getIdentifier("icon_notification", "drawable", localContext.getPackageName()));
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(res, res.getIdentifier("notification_main", "drawable", localContext.getPackageName())));
            mBuilder.setTicker(message);
            mBuilder.setWhen(System.currentTimeMillis());
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            // Before O the sound belongs to the notification itself; from O the channel's sound is
            // used instead.
            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            Notification notification = mBuilder.build();
            nm.notify(id , notification);

        }
    }
}
