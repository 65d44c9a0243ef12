package net.zensara.sdevice.aircleaner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command: runs MainActivity in Robolectric and prints what the screen shows. The
 * property "steps" plays a person, e.g. -Dsteps="type login_loginName 13900000001; tap login;
 * wait 3000": type ID TEXT, tap ID (or the text a view shows), code ID PHONE (types the SMS code the cloud stand-in issued),
 * back, wait MS. The screen is printed after each step.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Activity activity = Robolectric.setupActivity(MainActivity.class);
		show(activity, "start");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		show(activity, "after 1.5 s");
		for (String step : System.getProperty("steps", "").split(";")) {
			String[] words = step.trim().split(" ", 3);
			if (words[0].equals("type") || words[0].equals("code")) {
				String text = words.length < 3 ? "" : words[0].equals("code") ? TestSupport.smsCode(words[2]) : words[2];
				((TextView) find(activity, words[1])).setText(text);
			} else if (words[0].equals("tap")) {
				find(activity, words[1]).performClick();
			} else if (words[0].equals("back")) {
				activity.onBackPressed();
			} else if (words[0].equals("wait")) {
				for (long waited = 0; waited < Long.parseLong(words[1]); waited += 50) {
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
					Thread.sleep(50);
				}
			} else {
				continue;
			}
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
						.setup().get();
			}
			show(activity, step.trim());
		}
	}

	private static Object shownAlert;

	/** The view with this id, or else the one showing this text. */
	static View find(Activity activity, String id) {
		int res = activity.getResources().getIdentifier(id, "id", activity.getPackageName());
		return res != 0 ? activity.findViewById(res) : withText(activity.getWindow().getDecorView(), id);
	}

	static View withText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = withText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static void show(Activity activity, String title) {
		System.out.println("== " + activity.getClass().getSimpleName() + ", " + title);
		print(activity.getWindow().getDecorView(), "");
		if (ShadowDialog.getLatestDialog() != shownAlert && TestSupport.alert() != null) {
			shownAlert = ShadowDialog.getLatestDialog();
			System.out.println("   alert: " + TestSupport.alert());
		}
	}

	static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			System.out.println(indent + view.getClass().getSimpleName() + " " + id + " \"" + text.getText()
					+ "\"" + (text.getHint() != null ? " hint \"" + text.getHint() + "\"" : ""));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + (id.isEmpty() ? "" : "  "));
			}
		}
	}
}
