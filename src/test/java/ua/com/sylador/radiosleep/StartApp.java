package ua.com.sylador.radiosleep;

import android.app.Activity;
import android.app.Application;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts Radio Sleep in its host, Robolectric, as the launcher does, and prints its settings screen. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The device's airplane-mode radios: a device always has them, the host has none until they are put.
		Settings.System.putString(app.getContentResolver(), Settings.System.AIRPLANE_MODE_RADIOS, "cell,bluetooth,wifi,nfc,wimax");
		// The radios must be put first, as in RadioSleepTest, because the screen reads them on
		// open.
		Activity activity = RadioSleepTest.open(app);
		System.out.println(app.getString(R.string.app_name) + ": " + activity.getClass().getName());
		print(activity.findViewById(R.id.vSwitcher), "");
	}

	private static void print(View view, String indent) {
		// getResourceEntryName throws for a view without an id, so every view under vSwitcher
		// needs one.
		String line = indent + view.getClass().getSimpleName() + " " + view.getResources().getResourceEntryName(view.getId());
		if (view instanceof TextView) line += " \"" + ((TextView) view).getText() + "\"";
		if (view instanceof CompoundButton) line += ((CompoundButton) view).isChecked() ? " [x]" : " [ ]";
		System.out.println(line);
		if (view instanceof ViewGroup) {
			// Children print two spaces deeper than their parent.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) print(((ViewGroup) view).getChildAt(i), indent + "  ");
		}
	}
}
