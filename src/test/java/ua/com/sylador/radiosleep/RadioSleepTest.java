/*
 * Runs the app's jobs in the Robolectric host and checks what each one leaves behind: saved
 * preferences, scheduled alarms, view state, airplane-mode settings, toasts, broadcasts and
 * written audio. Setup puts a radios list into system settings. It also registers a listener that
 * records every track and its 16-bit samples. Settings tests open the manifest's launcher
 * activity, tap views and then read preferences or the shadow alarm manager. Alarm tests schedule
 * both alarms, fire one, and drain the main looper before asserting. The last test analyses an
 * AlarmSound buffer directly by loudness and zero crossings.
 */
package ua.com.sylador.radiosleep;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ua.com.sylador.radiosleep.SettingsActivity.*;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioTrack;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The app's jobs, each started as the host starts it: the launcher activity, alarms and broadcasts through the manifest. */
@RunWith(RobolectricTestRunner.class)
public class RadioSleepTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final ShadowAlarmManager alarmManager = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));
	/**
	 * Filled only by the audio listener, in step with tones, so entry i here is the track that
	 * wrote tones entry i.
	 */
	private final List<AudioTrack> tracks = new ArrayList<AudioTrack>();
	private final List<short[]> tones = new ArrayList<short[]>();
	private Activity activity;

	@Before
	public void deviceRadiosAndAudioOutput() {
		// The host has no airplane-mode radios until they are put; the keep-wifi test compares
		// what the app writes against these.
		Settings.System.putString(app.getContentResolver(), Settings.System.AIRPLANE_MODE_RADIOS, "cell,bluetooth,wifi,nfc,wimax");
		ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
			// Two bytes per 16-bit sample, so 4 bytes give 2 samples; an odd trailing byte is
			// dropped by the integer division.
			short[] samples = new short[bytes.length / 2];
			ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
			tracks.add(track);
			tones.add(samples);
		});
	}

	/** Opens the app as the launcher does: the manifest's MAIN/LAUNCHER activity. */
	static Activity open(Application app) throws Exception {
		// The activity class comes from the launch intent rather than being named, so the test
		// follows whatever the manifest marks as launcher.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() drives the activity through create, start and resume; asSubclass fails at once
		// if the component is not an Activity.
		return Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean checked(int id) {
		return ((CompoundButton) activity.findViewById(id)).isChecked();
	}

	private String radios() {
		return Settings.System.getString(app.getContentResolver(), Settings.System.AIRPLANE_MODE_RADIOS);
	}

	private void tap(int id) {
		activity.findViewById(id).performClick();
	}

	private void save(int sleepHour, int sleepMinute, int wakeUpHour, int wakeUpMinute, boolean enabled) {
		prefs.edit().putInt(SLEEP_HOUR_KEY, sleepHour).putInt(SLEEP_MINUTE_KEY, sleepMinute).putInt(WAKEUP_HOUR_KEY, wakeUpHour)
				.putInt(WAKEUP_MINUTE_KEY, wakeUpMinute).putBoolean(ENABLED_KEY, enabled).commit();
	}

	private static boolean isFor(ScheduledAlarm alarm, Class<?> receiver) {
		// Matches on the component class in the intent saved inside the alarm's PendingIntent.
		return shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName());
	}

	/** The schedule: a daily alarm to each receiver, at the next sleep and wake-up times. */
	private void assertSchedule(int sleepHour, int sleepMinute, int wakeUpHour, int wakeUpMinute) {
		// Exactly two alarms must exist, one per receiver; any extra or missing one fails here.
		assertEquals(2, alarmManager.getScheduledAlarms().size());
		for (ScheduledAlarm alarm : alarmManager.getScheduledAlarms()) {
			boolean sleep = isFor(alarm, RadioSleepReceiver.class);
			Calendar at = Calendar.getInstance();
			at.setTimeInMillis(alarm.triggerAtTime);
			// Calendar.getInstance uses the default time zone, so hour and minute are compared in
			// local time.
			assertEquals(sleep ? sleepHour : wakeUpHour, at.get(Calendar.HOUR_OF_DAY));
			assertEquals(sleep ? sleepMinute : wakeUpMinute, at.get(Calendar.MINUTE));
			// Requires the next occurrence: sleep at 23:05 set at 10:00 is about 13 hours away,
			// under the 24-hour interval, while a day-later trigger would fail.
			assertTrue(alarm.triggerAtTime - System.currentTimeMillis() < alarm.interval);
			// One day in milliseconds, 86,400,000, so each alarm repeats daily.
			assertEquals(24 * 60 * 60 * 1000, alarm.interval);
		}
	}

	@Test
	public void opensWithDefaultsWhenNothingIsSaved() throws Exception {
		activity = open(app);

		assertTrue(activity instanceof SettingsActivity);
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertEquals("22:00", text(R.id.btnSleepTime));
		assertEquals("07:00", text(R.id.btnWakeUpTime));
		assertEquals(app.getString(R.string.shedule_disabled), text(R.id.chkEnabled));
		assertFalse(checked(R.id.chkNoChangeWifi));
		assertFalse(checked(R.id.chkSounds));
		assertTrue(alarmManager.getScheduledAlarms().isEmpty());
	}

	@Test
	public void opensWithSavedValuesAndSetsTheAlarms() throws Exception {
		save(23, 5, 6, 30, true);
		prefs.edit().putBoolean(SOUNDS_KEY, true).commit();
		// Wifi is left out of the radios list, so the keep-wifi box is expected checked on open.
		Settings.System.putString(app.getContentResolver(), Settings.System.AIRPLANE_MODE_RADIOS, "cell,bluetooth");

		activity = open(app);

		assertEquals("23:05", text(R.id.btnSleepTime));
		assertEquals("06:30", text(R.id.btnWakeUpTime));
		assertEquals(app.getString(R.string.shedule_enabled), text(R.id.chkEnabled));
		assertTrue(checked(R.id.chkNoChangeWifi));
		assertTrue(checked(R.id.chkSounds));
		assertSchedule(23, 5, 6, 30);
	}

	/** Taps the button: a 24-hour picker opens at the shown time; on Set the button shows the new one and it is saved. */
	private void setTime(int buttonId, String shown, int hour, int minute, String hourKey, String minuteKey) throws Exception {
		// The schedule is saved enabled so that changing a time must also move the alarms checked
		// afterwards.
		save(22, 0, 7, 0, true);
		activity = open(app);
		tap(buttonId);
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(dialog).getIs24HourView());
		// The picker's time is padded like the button text, so 5 and 9 read "05:09".
		assertEquals(shown, String.format("%02d:%02d", shadowOf(dialog).getHourOfDay(), shadowOf(dialog).getMinute()));
		dialog.updateTime(hour, minute);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(String.format("%02d:%02d", hour, minute), text(buttonId));
		// The -1 default makes a missing key fail rather than match.
		assertEquals(hour, prefs.getInt(hourKey, -1));
		assertEquals(minute, prefs.getInt(minuteKey, -1));
	}

	@Test
	public void setsTheSleepTimeThroughItsDialog() throws Exception {
		setTime(R.id.btnSleepTime, "22:00", 23, 45, SLEEP_HOUR_KEY, SLEEP_MINUTE_KEY);
		assertSchedule(23, 45, 7, 0);
	}

	@Test
	public void setsTheWakeUpTimeThroughItsDialog() throws Exception {
		setTime(R.id.btnWakeUpTime, "07:00", 5, 9, WAKEUP_HOUR_KEY, WAKEUP_MINUTE_KEY);
		assertSchedule(22, 0, 5, 9);
	}

	@Test
	public void switchesTheDailyScheduleOnAndOff() throws Exception {
		activity = open(app);

		tap(R.id.chkEnabled);
		assertTrue(prefs.getBoolean(ENABLED_KEY, false));
		assertSchedule(22, 0, 7, 0);

		// The second tap must both clear the flag and cancel both alarms.
		tap(R.id.chkEnabled);
		assertFalse(prefs.getBoolean(ENABLED_KEY, true));
		assertTrue(alarmManager.getScheduledAlarms().isEmpty());
	}

	private void back() {
		// A key press reaches the activity as a down event followed by an up event, so both are
		// sent.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void additionallyPanelAndBack() throws Exception {
		activity = open(app);
		ViewSwitcher switcher = (ViewSwitcher) activity.findViewById(R.id.vSwitcher);

		tap(R.id.btnAdditionally);
		assertEquals(R.id.layout2, switcher.getCurrentView().getId());
		// The first back only switches the panel back and must not finish the activity; the second
		// back finishes it.
		back();
		assertEquals(R.id.layout1, switcher.getCurrentView().getId());
		assertFalse(activity.isFinishing());
		back();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void keepWifiWritesTheAirplaneModeRadios() throws Exception {
		activity = open(app);
		tap(R.id.btnAdditionally);

		// Checking the box writes the list without wifi; unchecking writes it with wifi. Both
		// exact strings are asserted.
		tap(R.id.chkNoChangeWifi);
		assertEquals("cell,bluetooth", radios());
		tap(R.id.chkNoChangeWifi);
		assertEquals("cell,bluetooth,wifi", radios());
	}

	@Test
	public void soundsChoiceIsSaved() throws Exception {
		activity = open(app);
		tap(R.id.btnAdditionally);

		tap(R.id.chkSounds);
		assertTrue(prefs.getBoolean(SOUNDS_KEY, false));
		tap(R.id.chkSounds);
		assertFalse(prefs.getBoolean(SOUNDS_KEY, true));
	}

	/** Switches the daily schedule on as the settings screen does, and fires the alarm set for the receiver. */
	private void fireAlarm(Class<?> receiver, boolean airplaneMode) {
		// Sets the airplane state the receiver will see before the alarm fires.
		Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, airplaneMode ? 1 : 0);
		// Mirrors switching the schedule on: the static flag from SettingsActivity is set, then
		// sheduleTasks registers the alarms.
		sheduled = true;
		sheduleTasks(app);
		for (ScheduledAlarm alarm : alarmManager.getScheduledAlarms()) {
			// Only the alarm aimed at the given receiver is fired.
			if (isFor(alarm, receiver)) alarmManager.fireAlarm(alarm);
		}
		// Runs queued main-thread work, so the receiver's toast, broadcast and tone exist before
		// the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Airplane mode, the latest toast, the latest AIRPLANE_MODE broadcast's state and the tone, null where none. */
	private void assertAlarmDid(boolean airplaneMode, String toast, Boolean broadcastState, Boolean risingTone) {
		// An unset value reads as 0, which counts as airplane mode off.
		assertEquals(airplaneMode, Settings.System.getInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		Boolean state = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			// The last matching broadcast wins. A missing extra yields the opposite of the
			// expected mode, which fails in every test here, since each expects the state to equal
			// the mode.
			if ("android.intent.action.AIRPLANE_MODE".equals(intent.getAction())) state = intent.getBooleanExtra("state", !airplaneMode);
		}
		assertEquals(broadcastState, state);
		// Counts tones across everything fired in the test, so at most one may have been written.
		assertEquals(risingTone == null ? 0 : 1, tones.size());
		if (risingTone != null) {
			// Rising means the last quarter is louder on average than the first quarter.
			assertEquals(risingTone, loudness(tones.get(0), 0.75, 1) > loudness(tones.get(0), 0, 0.25));
			assertEquals(AudioTrack.PLAYSTATE_PLAYING, tracks.get(0).getPlayState());
		}
	}

	@Test
	public void sleepAlarmTurnsAirplaneModeOnWithTheFallingTone() {
		prefs.edit().putBoolean(SOUNDS_KEY, true).commit();
		fireAlarm(RadioSleepReceiver.class, false);
		assertAlarmDid(true, app.getString(R.string.turning_off), true, false);
	}

	@Test
	public void wakeUpAlarmTurnsAirplaneModeOffWithTheRisingToneByDefault() {
		fireAlarm(RadioWakeUpReceiver.class, true);
		// SOUNDS_KEY is never saved here, yet a rising tone is expected.
		assertAlarmDid(false, app.getString(R.string.turning_on), false, true);
	}

	@Test
	public void alarmsDoNothingWhenAirplaneModeIsAlreadySo() {
		prefs.edit().putBoolean(SOUNDS_KEY, true).commit();
		fireAlarm(RadioSleepReceiver.class, true);
		// Null on every channel means no toast, no AIRPLANE_MODE broadcast and no tone.
		assertAlarmDid(true, null, null, null);
		fireAlarm(RadioWakeUpReceiver.class, false);
		assertAlarmDid(false, null, null, null);
	}

	@Test
	public void alarmsPlayNoToneWhenSoundsAreOff() {
		prefs.edit().putBoolean(SOUNDS_KEY, false).commit();
		fireAlarm(RadioWakeUpReceiver.class, true);
		fireAlarm(RadioSleepReceiver.class, false);
		// Two alarms fire in this test, but only the last one's state is checked; a tone count of
		// zero shows neither alarm played.
		assertAlarmDid(true, app.getString(R.string.turning_off), true, null);
	}

	@Test
	public void bootSetsTheSavedScheduleAgain() {
		save(23, 30, 6, 15, true);
		// An implicit boot broadcast, delivered to whichever receiver the manifest registers for
		// it.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertSchedule(23, 30, 6, 15);
	}

	@Test
	public void bootReceiverIgnoresOtherActions() {
		save(23, 30, 6, 15, true);
		// Explicitly addressed to BootUpReceiver with another action; the schedule must stay empty
		// even though it is saved enabled.
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED).setClass(app, BootUpReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(alarmManager.getScheduledAlarms().isEmpty());
	}

	/** Mean loudness of the samples from one fraction of the tone to another: rising for wake-up, falling for sleep. */
	private static double loudness(short[] samples, double from, double to) {
		double sum = 0;
		// Bounds are truncated to whole indices: with 48000 samples, 0.75 to 1 covers indices
		// 36000 up to 47999.
		for (int i = (int) (from * samples.length); i < (int) (to * samples.length); ++i) sum += Math.abs(samples[i]);
		// Divides by the window's width in samples, 12000 in that example, giving the mean
		// absolute amplitude.
		return sum / ((to - from) * samples.length);
	}

	/** Sign changes from one fraction of the tone to another: the higher the pitch, the more. */
	private static int signChanges(short[] samples, double from, double to) {
		int changes = 0, sign = 0;
		for (int i = (int) (from * samples.length); i < (int) (to * samples.length); ++i) {
			int s = Integer.signum(samples[i]);
			// Counts a change only when a nonzero sample has the opposite sign to the last nonzero
			// one, so 3, 0, -2 counts one.
			if (s * sign < 0) ++changes;
			// Zero samples leave the remembered sign unchanged.
			if (s != 0) sign = s;
		}
		return changes;
	}

	@Test
	public void toneRisesInLoudnessAndPitchForWakeUpAndFallsForSleep() {
		for (boolean rising : new boolean[] { true, false }) {
			AlarmSound sound = new AlarmSound(rising);
			// 16000 times 3 samples, 48000 in all.
			assertEquals(16000 * 3, sound.buffer.length);
			// Stricter than the alarm check: the last quarter must be more than twice as loud as
			// the first quarter.
			assertEquals(rising, loudness(sound.buffer, 0.75, 1) > 2 * loudness(sound.buffer, 0, 0.25));
			// Compares crossings in the 30 to 40 percent window with the 60 to 70 percent window,
			// so pitch must rise for wake-up and fall for sleep.
			assertEquals(rising, signChanges(sound.buffer, 0.6, 0.7) > signChanges(sound.buffer, 0.3, 0.4));
			assertEquals(AudioTrack.PLAYSTATE_PLAYING, sound.track.getPlayState());
		}
	}
}
