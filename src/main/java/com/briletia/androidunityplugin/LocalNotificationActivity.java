/*
 * Opened by tapping a notification, it saves the notification's reward, marks the launch as coming
 * from a notification, then starts the activity class saved by LocalNotification.initialize. When
 * no class name is stored it falls back to the default Unity player activity. It finishes itself
 * in every path so it never stays on the back stack.
 */
package com.briletia.androidunityplugin;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class LocalNotificationActivity extends Activity {
    
    Intent newIntent = null;
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    protected void onStart() {
        super.onStart();
        PluginUtilityCollection.ShowLog("Local Notification Activity onStart");
        newIntent = getIntent();
        String clickId = newIntent.getStringExtra("id");
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);
        // Only intents built by LocalNotificationReceiver carry an "id" extra, so other launches
        // skip the reward step.
        if (clickId != null) {
            SharedPreferences.Editor edit = shared.edit();
            String Reward= newIntent.getStringExtra("Reward");
            edit.putString("Reward",Reward);
            edit.putBoolean("startedFromNotification", true);
            edit.commit();
            
            PluginUtilityCollection.ShowLog("Reward Activity : "+Reward);
            // Extras are removed so that a later onStart with the same intent does not store the
            // reward or set the flag again.
            getIntent().removeExtra("id");
            getIntent().removeExtra("Reward");
        }
        
        Class<?> activityClass = null;
        try {
            activityClass = Class.forName(shared.getString("className", "com.unity3d.player.UnityPlayerActivity"));
        } catch (ClassNotFoundException ex) {
            // With an unknown class name the activity just closes and nothing is opened.
            finish();
            ex.printStackTrace();
        }
        PluginUtilityCollection.ShowLog("Reward Class Name : "+activityClass);
        if (activityClass != null) {
            Intent i = new Intent(this, activityClass);            
            // finish comes before startActivity so the forwarded activity replaces this one rather
            // than stacking above it.
            finish();
            startActivity(i);
        }
    }
    
    protected void onPause() {
        super.onPause();
        // Closes the activity if it is left before forwarding completes.
        finish();
    }
    
}
