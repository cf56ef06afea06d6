/*
 * Lets the user pick a nightly sleep time and a morning wake-up time, switch the schedule and
 * sounds on or off, and choose whether airplane mode turns Wi-Fi off. It registers two daily
 * repeating alarms that fire RadioSleepReceiver and RadioWakeUpReceiver. Settings live in the
 * default SharedPreferences and are mirrored in public static fields, which the receivers also
 * read. sheduleTasks works only from those statics, so they must be loaded before it runs. A
 * ViewSwitcher holds the main page and a page of extra options.
 */
package ua.com.sylador.radiosleep;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TimePicker;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import java.util.Calendar;

public class SettingsActivity extends Activity implements OnClickListener, OnCheckedChangeListener {
	
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	public static final int SLEEP_TIME_DIALOG = 1;
	public static final int WAKE_UP_TIME_DIALOG = 2;
	
	/**
	 * Preference keys shared with BootUpReceiver and the two radio receivers.
	 */
	public static final String SLEEP_HOUR_KEY = "SLEEP_HOUR";
	public static final String SLEEP_MINUTE_KEY = "SLEEP_MINUTE";
	public static final String WAKEUP_HOUR_KEY = "WAKEUP_HOUR";
	public static final String WAKEUP_MINUTE_KEY = "WAKEUP_MINUTE";
	public static final String ENABLED_KEY = "ENABLED";
	public static final String SOUNDS_KEY = "SOUNDS";
	
	private SharedPreferences sharedPreferences;
	
	/**
	 * Process-wide copies of the saved settings. Any caller of sheduleTasks must fill them first,
	 * as restoreUIValues and BootUpReceiver do.
	 */
	public static int sleepHour;
	public static int sleepMinute;
	public static int wakeUpHour;
	public static int wakeUpMinute;
	public static boolean sheduled;
	public static boolean sounds;
	
	private Button btnSleepTime;
	private Button btnWakeUpTime;
	private ToggleButton chkEnabled;
	private CheckBox chkIsTurnWiFi;
	private CheckBox chkSounds;
	private Button btnAdditionally;
	private ViewSwitcher switcher;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        // A window feature has to be requested before content is set, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        
    	super.onCreate(savedInstanceState);    	
    	
        setContentView(R.layout.main);
        
        btnSleepTime = (Button)findViewById(R.id.btnSleepTime);
        btnWakeUpTime = (Button)findViewById(R.id.btnWakeUpTime);
        btnAdditionally = (Button)findViewById(R.id.btnAdditionally);
        chkEnabled = (ToggleButton)findViewById(R.id.chkEnabled);
        switcher = (ViewSwitcher)findViewById(R.id.vSwitcher);
        chkIsTurnWiFi = (CheckBox)findViewById(R.id.chkNoChangeWifi);
        chkSounds = (CheckBox)findViewById(R.id.chkSounds);
        
        // Loads the statics before scheduling, so the alarms use the saved times rather than
        // zeroed fields.
        restoreUIValues();
        sheduleTasks(this);
        
        // Listeners are attached only after restoreUIValues, so the setChecked calls there do not
        // trigger onCheckedChanged, a save, or a write to system settings.
        btnSleepTime.setOnClickListener(this);
        btnWakeUpTime.setOnClickListener(this);
        btnAdditionally.setOnClickListener(this);
        chkEnabled.setOnCheckedChangeListener(this);
        chkIsTurnWiFi.setOnCheckedChangeListener(this);
        chkSounds.setOnCheckedChangeListener(this);
    }
    
    private void restoreUIValues(){
    	// Defaults are 22:00 for sleep and 07:00 for wake-up, with the schedule and sounds off.
    	sleepHour = sharedPreferences.getInt(SLEEP_HOUR_KEY, 22);
    	sleepMinute = sharedPreferences.getInt(SLEEP_MINUTE_KEY, 0);
    	wakeUpHour = sharedPreferences.getInt(WAKEUP_HOUR_KEY, 7);
    	wakeUpMinute = sharedPreferences.getInt(WAKEUP_MINUTE_KEY, 0);
    	sheduled = sharedPreferences.getBoolean(ENABLED_KEY, false);
    	sounds = sharedPreferences.getBoolean(SOUNDS_KEY, false);
    	
    	btnSleepTime.setText(formatTime(sleepHour, sleepMinute));
    	btnWakeUpTime.setText(formatTime(wakeUpHour, wakeUpMinute));
        chkEnabled.setChecked(sheduled);
        // The box is ticked when "wifi" is absent from the radios that airplane mode turns off.
        // This value is not kept in preferences and is read back from the system each time.
        chkIsTurnWiFi.setChecked(!android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.System.AIRPLANE_MODE_RADIOS).contains("wifi"));
        chkSounds.setChecked(sounds);
    }
    
    /**
     * The overload with no argument always reschedules.
     */
    private void saveUIValues(){
    	saveUIValues(true);
    }
    
    /**
     * Writes all six values whatever changed. commit writes synchronously before returning, and
     * rescheduling then reads the statics, not the preferences.
     */
    private void saveUIValues(boolean sheduleUpdate){
		Editor sharedPrefsEditor = sharedPreferences.edit();    	
		sharedPrefsEditor.putBoolean(ENABLED_KEY, sheduled);
		sharedPrefsEditor.putInt(SLEEP_HOUR_KEY, sleepHour);
		sharedPrefsEditor.putInt(SLEEP_MINUTE_KEY, sleepMinute);
		sharedPrefsEditor.putInt(WAKEUP_HOUR_KEY, wakeUpHour);
		sharedPrefsEditor.putInt(WAKEUP_MINUTE_KEY, wakeUpMinute);
		sharedPrefsEditor.putBoolean(SOUNDS_KEY, sounds);
		sharedPrefsEditor.commit();
		if (sheduleUpdate) sheduleTasks(this);
    }
    
    /**
     * Pads each part to two digits: (7,5) gives "07:05" and (22,30) gives "22:30".
     */
    private String formatTime(int hours, int mins){
    	String h = (hours>9)? Integer.toString(hours): "0"+Integer.toString(hours);
    	String m = (mins>9)? Integer.toString(mins): "0"+Integer.toString(mins);
    	return h+":"+m;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
        // Back on the extra-options page returns to the main page instead of leaving the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) 
                && (switcher.getCurrentView().getId() == R.id.layout2)) {
        	switcher.showPrevious();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public void onCheckedChanged(CompoundButton view, boolean isChecked) {
		
		switch (view.getId()){
		
		case R.id.chkEnabled:
			sheduled = isChecked;
			// Saving with a reschedule either sets both alarms or, when unchecked, cancels them.
			saveUIValues();
			break;
			
		case R.id.chkNoChangeWifi:
			
			// Changes which radios airplane mode switches off for the whole system. Ticked leaves
			// wifi out of the list, so Wi-Fi stays on.
			android.provider.Settings.System.putString(getContentResolver(), 
			android.provider.Settings.System.AIRPLANE_MODE_RADIOS,
			(isChecked)?"cell,bluetooth":"cell,bluetooth,wifi");
			break;
			
		case R.id.chkSounds:
			sounds = isChecked;
			// No reschedule is needed, because the receivers read SOUNDS_KEY themselves each time
			// they fire.
			saveUIValues(false);
			break;
			
		default:
			saveUIValues(false);
			break;
		}
	}

	@Override
	public void onClick(View view) {
		
		if (view.getId() == R.id.btnAdditionally){
			switcher.showNext();
			return;
		}
    	
    	// Any click other than btnAdditionally opens a time picker. btnSleepTime gets the sleep
    	// dialog and every other view gets the wake-up one.
    	showDialog((view.getId() == R.id.btnSleepTime)?SLEEP_TIME_DIALOG:WAKE_UP_TIME_DIALOG);
	}
	
	/**
	 * Stores the picked time in the statics, updates the button label, then saves and reschedules
	 * so the alarm moves to the new time.
	 */
	private TimePickerDialog.OnTimeSetListener mSleepTimeSetListener =
        new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            	sleepHour = hourOfDay;
            	sleepMinute = minute;
            	btnSleepTime.setText(formatTime(sleepHour, sleepMinute));
            	saveUIValues();
            }
        };
        
    private TimePickerDialog.OnTimeSetListener mWakeUpTimeSetListener =
        new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            	wakeUpHour = hourOfDay;
            	wakeUpMinute = minute;
            	btnWakeUpTime.setText(formatTime(wakeUpHour, wakeUpMinute));
            	saveUIValues();
            }
        };
        
        @Override
        protected Dialog onCreateDialog(int id) {
        	// Returns null for unknown ids. The picker starts at the times current when the dialog
        	// is first created, because showDialog reuses that dialog afterwards.
        	Dialog rValue = null;

        	switch(id) {
        	case SLEEP_TIME_DIALOG:
        		rValue = new TimePickerDialog(
        	            this,
        	            mSleepTimeSetListener, sleepHour, sleepMinute, true);
        	        break;
        	case WAKE_UP_TIME_DIALOG:
        		rValue = new TimePickerDialog(
        	            this,
        	            mWakeUpTimeSetListener, wakeUpHour, wakeUpMinute, true);
        	        break;
        	}
        	return rValue;
        }
        
        /**
         * Sets or cancels two daily RTC_WAKEUP alarms. Each PendingIntent targets a fixed receiver
         * with request code 0, so a new setRepeating replaces that receiver's earlier alarm and
         * cancel removes it.
         */
        public static void sheduleTasks(Context context){
			//Установка таймера для запуска сна по расписанию
			AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    	Intent i = new Intent(context, RadioSleepReceiver.class);
	    	PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
    		
	    	if (SettingsActivity.sheduled) {
	    		Calendar calendar = Calendar.getInstance(); 
		        calendar.setTimeInMillis(System.currentTimeMillis());		        
		        // Steps forward one minute at a time from now until the hour and minute match,
		        // which finds the next occurrence within a day; the current seconds are kept. A
		        // time equal to the current minute matches at once. For example, at 23:10 with
		        // sleep at 22:00 it takes 1370 steps, landing on 22:00 tomorrow.
		        while (calendar.get(Calendar.HOUR_OF_DAY) != sleepHour ||
		        		calendar.get(Calendar.MINUTE) != sleepMinute) {
		        	calendar.add(Calendar.MINUTE, 1);
		        }
		        // The interval of 24*60*60*1000 = 86400000 ms repeats the alarm daily.
		        mgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 24*60*60*1000, pi);
	    	}
	    	else mgr.cancel(pi);
		
			//Установка таймера для запуска пробуждения по расписанию
	    	i = new Intent(context, RadioWakeUpReceiver.class);
	    	// This uses the same request code 0 but a different component, so it stays separate
	    	// from the sleep alarm.
	    	pi = PendingIntent.getBroadcast(context, 0, i, 0);
			if (SettingsActivity.sheduled) {
		        Calendar calendar = Calendar.getInstance(); 
		        calendar.setTimeInMillis(System.currentTimeMillis());		        
		        // The same minute-by-minute search, this time for the wake-up time. At 23:10 with
		        // wake-up at 07:00 it takes 470 steps.
		        while (calendar.get(Calendar.HOUR_OF_DAY) != wakeUpHour ||
		        		calendar.get(Calendar.MINUTE) != wakeUpMinute) {
		        	calendar.add(Calendar.MINUTE, 1);
		        }
		        mgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 24*60*60*1000, pi);
	    	}
	    	else mgr.cancel(pi);
        }
}
