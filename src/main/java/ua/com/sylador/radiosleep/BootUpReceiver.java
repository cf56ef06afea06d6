/*
 * On the boot-completed broadcast, reloads the saved sleep and wake-up times and the enabled flag
 * into SettingsActivity's static fields, using the same defaults as the activity. It then
 * registers both daily alarms again, since the alarm manager drops alarms on reboot.
 */
package ua.com.sylador.radiosleep;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BootUpReceiver extends BroadcastReceiver {
	static final String ACTION = "android.intent.action.BOOT_COMPLETED";
	private SharedPreferences sharedPreferences;
	  
	  @Override
	  public void onReceive(Context context, Intent intent) {
		  
	      if (intent.getAction().equals(ACTION)) {
	    	  
	    	  	sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	    	  	
	    	  	SettingsActivity.sleepHour = sharedPreferences.getInt(SettingsActivity.SLEEP_HOUR_KEY, 22);
				SettingsActivity.sleepMinute = sharedPreferences.getInt(SettingsActivity.SLEEP_MINUTE_KEY, 0);
				SettingsActivity.wakeUpHour = sharedPreferences.getInt(SettingsActivity.WAKEUP_HOUR_KEY, 7);
				SettingsActivity.wakeUpMinute = sharedPreferences.getInt(SettingsActivity.WAKEUP_MINUTE_KEY, 0);
				SettingsActivity.sheduled = sharedPreferences.getBoolean(SettingsActivity.ENABLED_KEY, false);	
	    	  	
	    	  	// This must run after the fields are loaded, because sheduleTasks reads them. When
	    	  	// sheduled is false it cancels both alarms instead.
	    	  	SettingsActivity.sheduleTasks(context);
	      }    
	  }
}
