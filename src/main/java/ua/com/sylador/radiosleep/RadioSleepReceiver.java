/*
 * Fired by the daily sleep alarm, this turns airplane mode on if it is off. It writes the system
 * setting, shows a toast, broadcasts the airplane-mode change, and plays the falling alarm sound
 * when sounds are enabled.
 */
package ua.com.sylador.radiosleep;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class RadioSleepReceiver extends BroadcastReceiver {

	private SharedPreferences sharedPreferences;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);		
		// Read from preferences on every alarm rather than relying on the static copy; the default
		// here is false.
		SettingsActivity.sounds = sharedPreferences.getBoolean(SettingsActivity.SOUNDS_KEY, false);
		
		boolean isEnabled = android.provider.Settings.System.getInt(
                context.getContentResolver(),
                android.provider.Settings.System.AIRPLANE_MODE_ON, 0) == 1;
		
		// Does nothing when airplane mode is already on, so no toast, broadcast or sound follows.
		if (!isEnabled){
			Toast.makeText(context, context.getString(R.string.turning_off), Toast.LENGTH_LONG).show();
			android.provider.Settings.System.putInt(context.getContentResolver(), android.provider.Settings.System.AIRPLANE_MODE_ON, 1);
			
			Intent mIntent = new Intent("android.intent.action.AIRPLANE_MODE");
			mIntent.putExtra("state", true);
			context.sendBroadcast(mIntent);
			
			if (SettingsActivity.sounds) new AlarmSound(false);
		}
	}
}
